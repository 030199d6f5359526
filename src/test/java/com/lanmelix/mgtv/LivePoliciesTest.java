/*
 * Exercises the live playback policies with explicit millisecond timestamps, so no real time has
 * to pass. It covers PlaybackRecoveryPolicy escalation, LiveStartupDeadline limits, AddressRefresh
 * and ExpiredAddressPolicy timing, and the ChannelHandoff cover shown across a channel switch. The
 * last two tests build a MainActivity and call the picture-check callback directly with
 * solid-color bitmaps to decide when the cover is revealed.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.PixelCopy;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lanmelix.mgtv.PlaybackRecoveryPolicy.Action;

/** The rules live playback rests on: recovery steps, the start deadline, address refresh, the picture check. */
@RunWith(RobolectricTestRunner.class)
public class LivePoliciesTest {
    @Rule public final FreshApp fresh = new FreshApp();

    @Test public void recoveryClimbsFromReconnectToBackupToGivingUp() {
        PlaybackRecoveryPolicy policy = new PlaybackRecoveryPolicy();
        // reset(0) starts from time 0, and each failed call climbs one step: two reconnects, then
        // one backup, then exhausted.
        policy.reset(0);
        assertEquals(Action.RECONNECT, policy.failed(0));
        assertEquals(Action.RECONNECT, policy.failed(0));
        assertEquals(Action.BACKUP, policy.failed(0));
        assertEquals(Action.EXHAUSTED, policy.failed(0));

        // A full stall of 15 s climbs the same ladder; before that a stall only asks to resume.
        policy.reset(0);
        // Only the first argument advances here: at 0 nothing happens, at 6 s the stall asks to
        // resume, and at 15 s it reconnects.
        assertEquals(Action.NONE, policy.observe(0, 1_000, 10, true));
        assertEquals(Action.RESUME, policy.observe(6_000, 1_000, 10, true));
        assertEquals(Action.RECONNECT, policy.observe(15_000, 1_000, 10, true));

        // Moving position with frozen frames: a rebuild, then a video decoder restart.
        policy.reset(0);
        policy.observe(0, 0, 10, true);
        // Now the second argument moves with the first while the third stays at 10: that gives a
        // rebuild at 6 s and a video restart at 9 s. When the third argument rises to 40, the
        // repair ends.
        assertEquals(Action.REBUILD, policy.observe(6_000, 6_000, 10, true));
        assertEquals(Action.RESTART_VIDEO, policy.observe(9_000, 9_000, 10, true));
        assertEquals("frames again end the repair", Action.NONE, policy.observe(10_000, 10_000, 40, true));
    }

    @Test public void startDeadlineWaitsLongerForASourceThatAnswers() {
        // 16 000 ms is the first deadline: 15 999 has not expired, and 16 000 has.
        assertFalse(LiveStartupDeadline.expired(true, false, false, 15_999));
        assertTrue(LiveStartupDeadline.expired(true, false, false, 16_000));
        // A source counted as answering raises the limit, so the same 16 000 ms no longer expires.
        long limit = LiveStartupDeadline.nextLimit(LiveStartupDeadline.FIRST_MS, LiveStartupDeadline.answering(1, 500));
        assertFalse(LiveStartupDeadline.expired(true, false, false, 16_000, limit));
        assertFalse("no bytes: no reopen", LiveStartupDeadline.reopenOnce(false, 0));
        // The ids match and the times 1 000 and 61 000 are a minute apart; that allows one reopen
        // even with no bytes.
        assertTrue("a channel shown a minute ago may reopen", LiveStartupDeadline.reopenOnce(false, 0,
                LiveStartupDeadline.playedRecently("101", "101", 1_000, 61_000)));
    }

    @Test public void missingAnswersRefreshTheAddressOncePerGap() {
        AddressRefresh refresh = new AddressRefresh();
        Object connection = new Object();
        // Two misses on the same connection are needed before a refresh may start.
        refresh.missing(connection, false);
        assertFalse("one miss is not enough", refresh.shouldStart(0, true, connection));
        refresh.missing(connection, false);
        assertTrue(refresh.shouldStart(0, true, connection));
        // After a start, a further miss at 10 s is held back by the 30 s spacing.
        refresh.missing(connection, true);
        assertFalse("within 30 s of the last start", refresh.shouldStart(10_000, true, connection));
        refresh.fresh("http://a/live/1.ts", "http://b/live/1.ts", 10_000);
        // The new address is recorded at 10 000 ms; take hands it out at 40 000, 30 s later, and
        // returns null at 40 001.
        assertEquals("http://b/live/1.ts", refresh.take("http://a/live/1.ts", 40_000));
        assertNull(refresh.take("http://a/live/1.ts", 40_001));

        ExpiredAddressPolicy expiry = new ExpiredAddressPolicy();
        // Play is marked ready at 0. A 403 gives a fresh reconnect only from 10 000 ms on, and a
        // 500 gives none even at 60 s.
        expiry.ready(0);
        assertFalse("not after 10 s of play yet", expiry.freshReconnect(403, 9_999));
        assertTrue(expiry.freshReconnect(403, 10_000));
        assertFalse(expiry.freshReconnect(500, 60_000));
    }

    @Test public void theHandoffCoverStaysUntilACopyShowsAPictureOrTheDeadline() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExoPlayer player = new ExoPlayer.Builder(activity).build();
        activity.player = player;
        // now anchors both deadlines: now + 1 000 is still ahead, while now - 1 below has already
        // passed.
        long now = SystemClock.elapsedRealtime();
        activity.handoff.begin(activity.playerFrame, null, "News");
        long stamp = activity.handoff.serial();
        // A black frame copied successfully is not accepted as a picture, so the cover stays; the
        // gray frame on the next attempt reveals it.
        activity.lambdaConfirmPictureThenRevealCopy(frame(Color.BLACK), stamp, null, player, now + 1_000, now,
                activity.playerView, 0, PixelCopy.SUCCESS);
        assertTrue("a black frame is checked again", activity.handoff.active());
        activity.lambdaConfirmPictureThenRevealCopy(frame(Color.GRAY), stamp, null, player, now + 1_000, now,
                activity.playerView, 1, PixelCopy.SUCCESS);
        assertFalse(activity.handoff.active());

        activity.handoff.begin(activity.playerFrame, null, "News");
        // With the deadline already past, even a black frame ends the cover.
        activity.lambdaConfirmPictureThenRevealCopy(frame(Color.BLACK), activity.handoff.serial(), null, player,
                now - 1, now, activity.playerView, 5, PixelCopy.SUCCESS);
        assertFalse("revealed anyway at the deadline", activity.handoff.active());
        // The player built here is released explicitly once the checks are done.
        player.release();
    }

    @Test public void aCapturedStillStaysWholeWhileTheCoverFades() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap still = frame(Color.GRAY);
        // The still is marked done before beginCaptured, which is the state in which the handoff
        // reports a healthy frame and can be revealed.
        ChannelHandoff.PendingStill captured = new ChannelHandoff.PendingStill(still);
        captured.done = true;
        activity.handoff.beginCaptured(activity.playerFrame, captured, "News");
        assertTrue(activity.handoff.showingHealthyFrame());
        assertTrue(activity.handoff.reveal(activity.handoff.serial()));
        assertFalse("the fading cover still draws it", still.isRecycled());
    }

    /**
     * 32 by 18 keeps a 16:9 shape at a tiny size; eraseColor fills every pixel with the one color.
     */
    private static Bitmap frame(int color) {
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        return frame;
    }
}
