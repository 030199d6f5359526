/*
 * Runnable that captures a player, a channel, an address, a label, a note and a long generation
 * value, and forwards them to MainActivity.lambdaRefreshAddressEarly when run.
 */
package com.lanmelix.mgtv;

import androidx.media3.exoplayer.ExoPlayer;

public final class RefreshAddressEarlyRunnable implements Runnable {

            public final MainActivity activity;
            /**
             * A primitive copy taken at construction, so the method receives the value current
             * when this runnable was created, not when it runs.
             */
            public final long generation;
            public final ExoPlayer player;
            public final MainActivity.Channel channel;
            public final String address;
            public final String label;
            public final String note;

            public RefreshAddressEarlyRunnable(MainActivity activity, long generation, ExoPlayer player, MainActivity.Channel channel, String address, String label, String note) {
                this.activity = activity;
                this.generation = generation;
                this.player = player;
                this.channel = channel;
                this.address = address;
                this.label = label;
                this.note = note;
            }

            @Override
            public final void run() {
                activity.lambdaRefreshAddressEarly(generation, player, channel, address, label, note);
            }
        }
