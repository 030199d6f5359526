/*
 * Click listener that keeps a programme, a start time, a dialog array, a channel and a callback,
 * and on each click passes them plus the clicked view to MainActivity.lambdaShowTonight.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.view.View;

public final class ShowTonightClickListener implements View.OnClickListener {

        public final MainActivity activity;
        public final MainActivity.Program program;
        public final long startTime;
        /**
         * An array slot lets the creator set the dialog after building this listener; the value is
         * read on click.
         */
        public final AlertDialog[] dialogs;
        public final MainActivity.Channel channel;
        public final Runnable onDone;

        public ShowTonightClickListener(MainActivity activity, MainActivity.Program program, long startTime, AlertDialog[] dialogs, MainActivity.Channel channel, Runnable onDone) {
            this.activity = activity;
            this.program = program;
            this.startTime = startTime;
            this.dialogs = dialogs;
            this.channel = channel;
            this.onDone = onDone;
        }

        @Override
        public final void onClick(View view) {
            activity.lambdaShowTonight(program, startTime, dialogs, channel, onDone, view);
        }
    }
