/*
 * Listens to one player with its index and source, setting the activity's warmReady flag when that
 * player reaches STATE_READY and, on error, passing the source to recordSourceFailure and
 * releasing the warm player.
 */
package com.lanmelix.mgtv;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

class WarmSourceListener implements Player.Listener {

        final MainActivity activity;
        final ExoPlayer candidate;
        final int candidateIndex;
        final String source;

        WarmSourceListener(final MainActivity activity, final ExoPlayer candidate, final int candidateIndex, final String source) {
            this.activity = activity;
            this.candidate = candidate;
            this.candidateIndex = candidateIndex;
            this.source = source;
        }

        @Override public void onPlaybackStateChanged(final int state) {
            // Only READY counts; buffering or ended states leave warmReady as it was, and this
            // listener never sets it back to false.
            if (candidate == activity.warmPlayer && candidateIndex == activity.warmIndex && state == Player.STATE_READY) {
                activity.warmReady = true;
            }
        }

        @Override public void onPlayerError(final PlaybackException error) {
            // The index is not consulted on error, only whether this player is still
            // activity.warmPlayer.
            if (candidate == activity.warmPlayer) {
                activity.recordSourceFailure(source);
                activity.releaseWarmPlayer();
            }
        }
    }
