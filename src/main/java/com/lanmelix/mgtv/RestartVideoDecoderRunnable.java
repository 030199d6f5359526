/*
 * Runnable that keeps a player, a position and a generation value and, when run, hands them to
 * MainActivity.lambdaRestartVideoDecoder.
 */
package com.lanmelix.mgtv;

import androidx.media3.exoplayer.ExoPlayer;

public final class RestartVideoDecoderRunnable implements Runnable {

        public final MainActivity activity;
        public final ExoPlayer player;
        /**
         * Both longs are copies taken at construction, not read from the player at run time.
         */
        public final long position;
        public final long generation;

        public RestartVideoDecoderRunnable(MainActivity activity, ExoPlayer player, long position, long generation) {
            this.activity = activity;
            this.player = player;
            this.position = position;
            this.generation = generation;
        }

        @Override
        public final void run() {
            activity.lambdaRestartVideoDecoder(player, position, generation);
        }
    }
