/*
 * Runnable that keeps an action, a title, a dialog, a status view and a completion callback, and
 * forwards them to MainActivity.lambdaProgrammeDetails when run.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.widget.TextView;

public final class ProgrammeDetailsRunnable implements Runnable {

        public final MainActivity activity;
        public final CinemaUi.Action action;
        public final String title;
        public final AlertDialog dialog;
        public final TextView status;
        /**
         * Handed on as given; this class never calls it itself.
         */
        public final Runnable onDone;

        public ProgrammeDetailsRunnable(MainActivity activity, CinemaUi.Action action, String title, AlertDialog dialog, TextView status, Runnable onDone) {
            this.activity = activity;
            this.action = action;
            this.title = title;
            this.dialog = dialog;
            this.status = status;
            this.onDone = onDone;
        }

        @Override
        public final void run() {
            // Construction order and call order match here, so a new field needs adding in both
            // places.
            activity.lambdaProgrammeDetails(action, title, dialog, status, onDone);
        }
    }
