package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Decoders;
import standin.ProviderServer;

/**
 * J11: OK on a channel stops at the access check; behind it, the player's parts play the provider
 * stand-in's live TS and HLS, hold to the connection limit, and a failing copy counts against its
 * source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveTvTest {
    static ProviderServer provider;
    static String base;

    @BeforeClass public static void startProvider() throws Exception {
        if (!Files.isRegularFile(Paths.get("target/standin-media/live.ts"))) {
            assertEquals(0, new ProcessBuilder("bash", "stubs/make-media.sh").inheritIO().start().waitFor());
        }
        provider = new ProviderServer(Paths.get("stubs/provider-data"), Paths.get("target/standin-media"));
        base = "http://127.0.0.1:" + provider.start(0);
    }

    @AfterClass public static void stopProvider() {
        provider.stop();
    }

    @Rule public final FreshApp fresh = new FreshApp();

    @Before public void decoders() {
        Decoders.install();
    }

    /** A provider login and its saved lineup, as the source setup leaves them. */
    static SharedPreferences lineup(String... idNumberName) throws Exception {
        JSONArray channels = new JSONArray();
        for (int i = 0; i < idNumberName.length; i += 3) {
            channels.put(new JSONObject().put("id", idNumberName[i]).put("number", idNumberName[i + 1])
                    .put("name", idNumberName[i + 2]).put("epg", "").put("ext", "ts"));
        }
        SharedPreferences prefs = SplitPreferences.of(RuntimeEnvironment.getApplication());
        prefs.edit().putString("channels", channels.toString()).commit();
        ProviderCredentials.open(RuntimeEnvironment.getApplication(), prefs)
                .save(new CredentialStore.Credentials(base, "demo", "demo-pass"));
        return prefs;
    }

    /** Starts the app, leaves the account page, as a user does on a TV without access, and waits for the guide. */
    static MainActivity guide() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog account = FullScreenDialog.top(activity);
        account.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        account.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        waitFor(() -> !activity.guideLoading);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test public void okOnAChannelStopsAtTheAccessCheck() throws Exception {
        lineup("101", "1", "Stand-in News 24", "102", "2", "World Report");
        MainActivity activity = guide();
        assertEquals(2, activity.lineup.size());

        // OK on what's on now in the second row would play it in the preview.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog check = FullScreenDialog.top(activity);
        assertNotNull("OK asks the access check", check);
        String shown = Screens.text(check.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Access needed"));
        assertTrue(shown, shown.contains(HouseholdClient.get(activity).accessMessage()));
        assertEquals(1, activity.selected);
        assertNull("nothing starts", activity.player);
        assertEquals("", activity.previewId);
        assertEquals("", activity.prefs.getString("last_channel", ""));
    }

    @Test public void chainPlaysLiveTsAndHlsWithinTheConnectionLimit() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.applyConnectionLimits();
        String ts = base + "/live/demo/demo-pass/101.ts", hls = base + "/live/demo/demo-pass/102.m3u8";
        MainActivity.Pipeline first = play(activity, ts, false);
        MainActivity.Pipeline second = null;
        try {
            waitFor(() -> first.player.getPlaybackState() == Player.STATE_READY || first.player.getPlayerError() != null);
            assertEquals(Player.STATE_READY, first.player.getPlaybackState());
            assertEquals(1280, first.player.getVideoFormat().width);
            assertTrue(first.sources.trackInputEvidence(), first.sources.trackInputEvidence().matches(".* inputTracks=[2-9] .*"));
            assertTrue(first.load.decisionEvidence().contains("loadDecision=continue")
                    || first.load.decisionEvidence().contains("loadDecision=time_or_hysteresis"));
            assertTrue("the payload was sniffed as TS", !PlaybackResponseDataSource.isPlaylist(ts));
            // The provider's budget is one stream: a background connection gets no slot.
            MainActivity.Pipeline refused = second = play(activity, hls, true);
            waitFor(() -> refused.player.getPlayerError() != null);
            assertTrue(String.valueOf(second.player.getPlayerError().getCause()),
                    String.valueOf(second.player.getPlayerError().getCause()).contains("No free connection for iptv"));
        } finally {
            first.player.release();
            if (second != null) second.player.release();
        }
        MainActivity.Pipeline again = play(activity, hls, true);
        try {
            waitFor(() -> again.player.getPlaybackState() == Player.STATE_READY || again.player.getPlayerError() != null);
            assertNull(again.player.getPlayerError());
            assertEquals(Player.STATE_READY, again.player.getPlaybackState());
            assertTrue("the HLS list was sniffed", PlaybackResponseDataSource.isPlaylist(hls));
        } finally {
            again.player.release();
        }
    }

    private static MainActivity.Pipeline play(MainActivity activity, String url, boolean warm) {
        MainActivity.Pipeline pipeline = activity.newPlayer(url, true, new HashMap<>(), "iptv", warm, false);
        pipeline.player.setMediaItem(MediaItem.fromUri(url));
        pipeline.player.prepare();
        pipeline.player.play();
        return pipeline;
    }

    @Test public void aFailingCopyCountsAgainstItsSourceAndTheOtherCopyIsChosen() throws Exception {
        SharedPreferences prefs = lineup("203", "12", "Motor Racing", "202", "11", "Motor Racing Backup");
        prefs.edit().putString("smart_backups", new JSONObject().put("203", new JSONArray().put("202")).toString())
                .putInt("connection_budget", 2).commit();
        MainActivity activity = guide();
        MainActivity.Channel primary = activity.lineup.get(activity.indexOf("203"));
        assertEquals(2, activity.copies(primary).size());
        assertEquals("the channel itself wins a tie", "203", activity.bestCopy(primary, null).id);
        activity.applyConnectionLimits();

        activity.warm(primary, 0, false, 0);
        waitFor(() -> activity.warmPlayer == null);
        assertNull("the failed warm copy was released", activity.warmPlayer);
        assertEquals(1, activity.healthStats("203").failureStreak, 0);
        assertEquals("202", activity.bestCopy(primary, null).id);
        activity.recordSourceFailure("203");
        activity.recordSourceFailure("203");
        assertTrue("three failures in a row quarantine the source",
                SourceHealthPolicy.quarantined(activity.healthStats("203"), System.currentTimeMillis()));
    }
}
