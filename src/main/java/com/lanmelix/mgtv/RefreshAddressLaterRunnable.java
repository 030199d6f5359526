/*
 * Runnable holding a header map, address, label, generation value, player and channel, and
 * forwarding them to MainActivity.lambdaRefreshAddressLater when run.
 */
package com.lanmelix.mgtv;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.HashMap;

public final class RefreshAddressLaterRunnable implements Runnable {

        public final MainActivity activity;
        /**
         * The map is shared, not copied, so header changes made before run executes reach the
         * activity method.
         */
        public final HashMap headers;
        public final String address;
        public final String label;
        /**
         * Fixed when the runnable is built, unlike the map.
         */
        public final long generation;
        public final ExoPlayer player;
        public final MainActivity.Channel channel;

        public RefreshAddressLaterRunnable(MainActivity activity, HashMap headers, String address, String label, long generation, ExoPlayer player, MainActivity.Channel channel) {
            this.activity = activity;
            this.headers = headers;
            this.address = address;
            this.label = label;
            this.generation = generation;
            this.player = player;
            this.channel = channel;
        }

        @Override
        public final void run() {
            activity.lambdaRefreshAddressLater(headers, address, label, generation, player, channel);
        }
    }
