/*
 * Carries a dialog, two text views, a channel, a flag array, a programme list and a callback, and
 * on run hands them to MainActivity.lambdaManualMatchesDone on whichever thread runs it.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.widget.TextView;

import java.util.ArrayList;

public final class ManualMatchesDoneRunnable implements Runnable {

        public final MainActivity activity;
        public final AlertDialog dialog;
        public final TextView status;
        public final MainActivity.Channel channel;
        public final Runnable onDone;
        /**
         * Shared mutable holder; the creator and the activity method see the same array.
         */
        public final boolean[] flags;
        public final TextView summary;
        /**
         * Kept by reference, so the list seen at run time is the creator's current list.
         */
        public final ArrayList programmes;

        public ManualMatchesDoneRunnable(MainActivity activity, AlertDialog dialog, TextView status, MainActivity.Channel channel, Runnable onDone, boolean[] flags, TextView summary, ArrayList programmes) {
            this.activity = activity;
            this.dialog = dialog;
            this.status = status;
            this.channel = channel;
            this.onDone = onDone;
            this.flags = flags;
            this.summary = summary;
            this.programmes = programmes;
        }

        @Override
        public final void run() {
            activity.lambdaManualMatchesDone(dialog, status, channel, onDone, flags, summary, programmes);
        }
    }
