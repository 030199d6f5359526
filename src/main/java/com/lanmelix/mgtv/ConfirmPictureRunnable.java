/*
 * Scheduled step that carries a channel, player, view and three long values plus an attempt
 * counter, and forwards them to MainActivity.lambdaConfirmPictureThenReveal when run.
 */
package com.lanmelix.mgtv;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public final class ConfirmPictureRunnable implements Runnable {

        public final MainActivity activity;
        public final MainActivity.Channel channel;
        public final ExoPlayer player;
        public final long stamp;
        public final long deadline;
        public final PlayerView playerView;
        public final long revealAt;
        /**
         * Fixed per instance; a follow-up with a different attempt value needs a new
         * ConfirmPictureRunnable, since every field is final.
         */
        public final int attempt;

        public ConfirmPictureRunnable(MainActivity activity, MainActivity.Channel channel, ExoPlayer player, long stamp, long deadline, PlayerView playerView, long revealAt, int attempt) {
            this.activity = activity;
            this.channel = channel;
            this.player = player;
            this.stamp = stamp;
            this.deadline = deadline;
            this.playerView = playerView;
            this.revealAt = revealAt;
            this.attempt = attempt;
        }

        @Override
        public final void run() {
            activity.lambdaConfirmPictureThenReveal(channel, player, stamp, deadline, playerView, revealAt, attempt);
        }
    }
