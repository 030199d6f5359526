/*
 * Runnable that keeps a programme, a start time and a channel, and forwards them to
 * MainActivity.lambdaShowNewTonight when run.
 */
package com.lanmelix.mgtv;

public final class ShowNewTonightRunnable implements Runnable {

            public final MainActivity activity;
            public final MainActivity.Program program;
            /**
             * A long copied at construction; the method gets this value even if run executes well
             * after it.
             */
            public final long startAt;
            public final MainActivity.Channel channel;

            public ShowNewTonightRunnable(MainActivity activity, MainActivity.Program program, long startAt, MainActivity.Channel channel) {
                this.activity = activity;
                this.program = program;
                this.startAt = startAt;
                this.channel = channel;
            }

            @Override
            public final void run() {
                activity.lambdaShowNewTonight(program, startAt, channel);
            }
        }
