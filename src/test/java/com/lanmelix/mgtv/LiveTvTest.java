/*
 * Plays the StandIn provider's live channels through MainActivity under Robolectric, with
 * Decoders.install run before each test. One test presses OK in the guide and checks that the
 * access dialog appears and nothing starts. The other tests call playback methods directly, as
 * tune would for a channel that passed the check. They cover TS and HLS playback within the
 * connection budget, failure counting and quarantine across a channel's copies, moving to a
 * verified backup after repeated decoder failures, and the conditions under which a channel's HLS
 * address may be used.
 */
package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.awaitInTime;
import static com.lanmelix.mgtv.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Decoders;

/**
 * OK on a channel stops at the access check; behind it, the player's parts play the provider
 * stand-in's live TS and HLS, hold to the connection limit, a failing copy counts against its
 * source, and a decoder that keeps failing moves to the channel's verified backup copy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveTvTest {
    /**
     * The provider is a class rule shared by every test, while FreshApp resets the app for each
     * test.
     */
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();

    @Before public void decoders() {
        Decoders.install();
    }

    @Test public void okOnAChannelStopsAtTheAccessCheck() throws Exception {
        // lineup takes id, number and name triples and returns the app preferences, which later
        // tests edit to add backups and formats.
        provider.lineup("101", "1", "Stand-in News 24", "102", "2", "World Report");
        MainActivity activity = Screens.guide();
        assertEquals(2, activity.lineup.size());

        // OK on what's on now in the second row would play it in the preview.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog check = FullScreenDialog.top(activity);
        assertNotNull("OK asks the access check", check);
        String shown = Screens.text(check);
        assertTrue(shown, shown.contains("Access needed"));
        assertTrue(shown, shown.contains(HouseholdClient.get(activity).accessMessage()));
        // selected is 1 after one move down. No player, preview id or last channel is set because
        // the check refused the start.
        assertEquals(1, activity.selected);
        assertNull("nothing starts", activity.player);
        assertEquals("", activity.previewId);
        assertEquals("", activity.prefs.getString("last_channel", ""));
    }

    @Test public void chainPlaysLiveTsAndHlsWithinTheConnectionLimit() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The provider's connection budget is applied first, which is what lets the background
        // connection be refused below.
        activity.applyConnectionLimits();
        String ts = provider.live("101", "ts"), hls = provider.live("102", "m3u8");
        MainActivity.Pipeline first = Watching.play(activity, ts, true, false);
        MainActivity.Pipeline second = null;
        try {
            // Once ready, the first pipeline reports 1280-wide video and two or more input tracks
            // from the TS stream.
            Watching.ready(first);
            assertEquals(1280, first.player.getVideoFormat().width);
            // The evidence is matched as text; the load decision may be either continue or
            // time_or_hysteresis.
            assertTrue(first.sources.trackInputEvidence(), first.sources.trackInputEvidence().matches(".* inputTracks=[2-9] .*"));
            assertTrue(first.load.decisionEvidence().contains("loadDecision=continue")
                    || first.load.decisionEvidence().contains("loadDecision=time_or_hysteresis"));
            assertTrue("the payload was sniffed as TS", !PlaybackResponseDataSource.isPlaylist(ts));
            // The provider's budget is one stream: a background connection gets no slot.
            MainActivity.Pipeline refused = second = Watching.play(activity, hls, true, true);
            awaitInTime(() -> refused.player.getPlayerError() != null);
            assertTrue(String.valueOf(second.player.getPlayerError().getCause()),
                    String.valueOf(second.player.getPlayerError().getCause()).contains("No free connection for iptv"));
        } finally {
            // Releasing both players in finally frees the connection slot even when an assertion
            // fails.
            first.player.release();
            if (second != null) second.player.release();
        }
        // With both earlier players released, the slot is free and the same HLS address now plays
        // without error.
        MainActivity.Pipeline again = Watching.play(activity, hls, true, true);
        try {
            Watching.ready(again);
            assertNull(again.player.getPlayerError());
            assertTrue("the HLS list was sniffed", PlaybackResponseDataSource.isPlaylist(hls));
        } finally {
            again.player.release();
        }
    }

    @Test public void aFailingCopyCountsAgainstItsSourceAndTheOtherCopyIsChosen() throws Exception {
        SharedPreferences prefs = provider.lineup("203", "12", "Motor Racing", "202", "11", "Motor Racing Backup");
        // Channel 203 lists 202 as its backup, and the budget is raised to two connections.
        prefs.edit().putString("smart_backups", new JSONObject().put("203", new JSONArray().put("202")).toString())
                .putInt("connection_budget", 2).commit();
        MainActivity activity = Screens.guide();
        MainActivity.Channel primary = activity.lineup.get(activity.indexOf("203"));
        assertEquals(2, activity.copies(primary).size());
        // Before any failure the two copies tie, and bestCopy keeps the channel itself.
        assertEquals("the channel itself wins a tie", "203", activity.bestCopy(primary, null).id);
        activity.applyConnectionLimits();

        // The warm attempt on 203 is expected to fail. The test waits for warmPlayer to clear,
        // then sees a failure streak of 1 and 202 preferred.
        activity.warm(primary, 0, false, 0);
        awaitInTime(() -> activity.warmPlayer == null);
        assertNull("the failed warm copy was released", activity.warmPlayer);
        assertEquals(1, activity.healthStats("203").failureStreak, 0);
        assertEquals("202", activity.bestCopy(primary, null).id);
        // Two more recorded failures make three in a row, and quarantine is checked against the
        // current wall-clock time.
        activity.recordSourceFailure("203");
        activity.recordSourceFailure("203");
        assertTrue("three failures in a row quarantine the source",
                SourceHealthPolicy.quarantined(activity.healthStats("203"), System.currentTimeMillis()));
    }

    @Test public void aSecondDecoderFailureTriesTheVerifiedBackupCopy() throws Exception {
        SharedPreferences prefs = provider.lineup("101", "1", "Stand-in News 24", "102", "2", "Stand-in News 24 Backup");
        prefs.edit().putString("smart_backups", new JSONObject().put("101", new JSONArray().put("102")).toString()).commit();
        MainActivity activity = Screens.guide();
        assertEquals(2, activity.copies(activity.lineup.get(0)).size());
        // Behind the access check, as tune starts a channel that passed it.
        activity.startChannel(activity.lineup.get(0), false);
        PlaybackException decoder = new PlaybackException("decoder", null, PlaybackException.ERROR_CODE_DECODING_FAILED);
        ExoPlayer first = activity.player;
        // The first decoding failure reconnects copy 101 with a new player.
        activity.playerFailed(decoder);
        assertEquals("the first decoder failure reconnects the same copy", "101", activity.current.id);
        assertNotSame(first, activity.player);

        // With an attempt spent, a decoder restart takes a new player.
        ExoPlayer second = activity.player;
        // The action is passed directly, as the recovery policy would request for frozen video; it
        // replaces the player again but keeps copy 101.
        activity.act(PlaybackRecoveryPolicy.Action.RESTART_VIDEO, "frozen_video");
        assertNotSame(second, activity.player);
        assertEquals("101", activity.current.id);

        // The second decoding failure moves to 102, and that channel's TS address becomes the
        // current address.
        activity.playerFailed(decoder);
        assertEquals("the second tries the verified backup copy", "102", activity.current.id);
        assertEquals(provider.live("102", "ts"), activity.currentAddress);
        activity.stopPlayback();
    }

    @Test public void aFailingChannelTriesItsHlsVersionUnlessTsIsChosenOrTheProviderLeavesHlsOut() throws Exception {
        SharedPreferences prefs = provider.lineup("101", "1", "Stand-in News 24", "102", "2", "World Report");
        MainActivity activity = Screens.guide();
        activity.startChannel(activity.lineup.get(0), false);
        // backup(false) on channel 101, which has no listed backup here, switches to the same
        // channel's m3u8 address.
        activity.backup(false);
        assertEquals(provider.live("101", "m3u8"), activity.currentAddress);
        activity.stopPlayback();

        // hlsBlocked is checked for channel 102's HLS address at one fixed time. It is open by
        // default, blocked when live_formats lists only ts, and blocked again when direct TS play
        // is on even though m3u8 is listed.
        long now = System.currentTimeMillis();
        String hls = provider.live("102", "m3u8");
        assertFalse(activity.hlsBlocked(hls, now));
        prefs.edit().putString("live_formats", "ts").commit();
        assertTrue("the provider's formats leave HLS out", activity.hlsBlocked(hls, now));
        prefs.edit().putString("live_formats", "m3u8,ts").putBoolean("live_direct_ts", true).commit();
        assertTrue("Play live channels as TS", activity.hlsBlocked(hls, now));
    }
}
