/*
 * Listener tied to one player and its index: it sets warmReady, or records a failure and releases
 * the player, only while that player is still activity.warmPlayer.
 */
package com.lanmelix.mgtv;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

class WarmCandidateListener implements Player.Listener {

        final MainActivity activity;
        final ExoPlayer candidate;
        final int candidateIndex;
        final String candidateSource;

        WarmCandidateListener(final MainActivity activity, final ExoPlayer candidate, final int candidateIndex, final String candidateSource) {
            this.activity = activity;
            this.candidate = candidate;
            this.candidateIndex = candidateIndex;
            this.candidateSource = candidateSource;
        }

        @Override public void onPlaybackStateChanged(final int state) {
            // Identity and index checks drop events from a player that has since been replaced, so
            // a stale READY cannot set warmReady for a newer candidate.
            if (candidate == activity.warmPlayer && candidateIndex == activity.warmIndex && state == Player.STATE_READY) {
                activity.warmReady = true;
            }
        }

        @Override public void onPlayerError(final PlaybackException error) {
            // Errors from a player no longer current are ignored, so a replaced candidate cannot
            // release its successor.
            if (candidate == activity.warmPlayer) {
                activity.recordSourceFailure(candidateSource);
                activity.releaseWarmPlayer();
            }
        }
    }
