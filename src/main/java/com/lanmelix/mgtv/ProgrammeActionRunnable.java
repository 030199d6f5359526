/*
 * Runnable that binds a channel, programme, action, recording entry, dialog and status view with a
 * catch-up flag, then passes them to MainActivity.lambdaProgrammeDetailsAction when run.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.widget.TextView;

public final class ProgrammeActionRunnable implements Runnable {

        public final MainActivity activity;
        public final MainActivity.Channel channel;
        /**
         * A primitive, so its value is fixed at construction even if the creator's variable
         * changes later.
         */
        public final boolean catchUp;
        public final CinemaUi.Action action;
        public final RecordingSchedules.Entry entry;
        public final AlertDialog dialog;
        public final TextView status;
        public final MainActivity.Program program;

        public ProgrammeActionRunnable(MainActivity activity, MainActivity.Channel channel, boolean catchUp, CinemaUi.Action action, RecordingSchedules.Entry entry, AlertDialog dialog, TextView status, MainActivity.Program program) {
            this.activity = activity;
            this.channel = channel;
            this.catchUp = catchUp;
            this.action = action;
            this.entry = entry;
            this.dialog = dialog;
            this.status = status;
            this.program = program;
        }

        @Override
        public final void run() {
            // Arguments go out in a different order from the constructor's; keep the two in step
            // when either signature changes.
            activity.lambdaProgrammeDetailsAction(channel, catchUp, action, entry, dialog, status, program);
        }
    }
