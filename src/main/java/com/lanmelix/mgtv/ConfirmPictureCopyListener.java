/*
 * Carries the playback context of one PixelCopy request until the copy ends, then hands it with
 * the outcome to MainActivity.lambdaConfirmPictureThenRevealCopy. Every field is final and set
 * once, so each instance serves one request.
 */
package com.lanmelix.mgtv;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/**
 * PixelCopy completion callback. It forwards the copy result code together with the values fixed
 * at construction. It runs on the Handler given to the PixelCopy request.
 */
public final class ConfirmPictureCopyListener implements PixelCopy.OnPixelCopyFinishedListener {

            public final MainActivity activity;
            /**
             * frame is passed by reference, so the handler receives this same Bitmap object and
             * not a copy of it.
             */
            public final Bitmap frame;
            public final long stamp;
            public final MainActivity.Channel channel;
            public final ExoPlayer player;
            public final long deadline;
            public final long revealAt;
            public final PlayerView playerView;
            public final int attempt;

            public ConfirmPictureCopyListener(MainActivity activity, Bitmap frame, long stamp, MainActivity.Channel channel, ExoPlayer player, long deadline, long revealAt, PlayerView playerView, int attempt) {
                this.activity = activity;
                this.frame = frame;
                this.stamp = stamp;
                this.channel = channel;
                this.player = player;
                this.deadline = deadline;
                this.revealAt = revealAt;
                this.playerView = playerView;
                this.attempt = attempt;
            }

            @Override
            public final void onPixelCopyFinished(int result) {
                // result is the PixelCopy status code, such as PixelCopy.SUCCESS. It is passed
                // last with no check here, so the handler receives failure codes as well.
                activity.lambdaConfirmPictureThenRevealCopy(frame, stamp, channel, player, deadline, revealAt, playerView, attempt, result);
            }
        }
