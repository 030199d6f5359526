/*
 * Runnable that holds a channel, title, programme and source string and, when run, passes them to
 * MainActivity.lambdaRecordLocalProgramme without checking any of them.
 */
package com.lanmelix.mgtv;

public final class RecordLocalProgrammeRunnable implements Runnable {

            public final MainActivity activity;
            public final MainActivity.Channel channel;
            public final String title;
            public final MainActivity.Program program;
            public final String source;

            public RecordLocalProgrammeRunnable(MainActivity activity, MainActivity.Channel channel, String title, MainActivity.Program program, String source) {
                this.activity = activity;
                this.channel = channel;
                this.title = title;
                this.program = program;
                this.source = source;
            }

            @Override
            public final void run() {
                // Because nothing is validated, a null captured at construction reaches the
                // activity method as null.
                activity.lambdaRecordLocalProgramme(channel, title, program, source);
            }
        }
