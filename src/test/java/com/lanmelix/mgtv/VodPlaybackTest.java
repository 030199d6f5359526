package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.MoviesAndSeriesTest.decor;
import static com.lanmelix.mgtv.MoviesAndSeriesTest.episode;
import static com.lanmelix.mgtv.MoviesAndSeriesTest.find;
import static com.lanmelix.mgtv.MoviesAndSeriesTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.Decoders;
import standin.ProviderServer;

/**
 * J36 behind the access check: a started episode offers Up next, keeps its place and gives the
 * screen back to its series; the resume rules of "mgtv_vod_resume".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class VodPlaybackTest {
    @Rule public final FreshApp fresh = new FreshApp();
    static ProviderServer provider;
    static String base;

    @BeforeClass public static void startProvider() throws Exception {
        if (!Files.isRegularFile(Paths.get("target/standin-media/vod.mp4"))) {
            assertEquals(0, new ProcessBuilder("bash", "stubs/make-media.sh").inheritIO().start().waitFor());
        }
        provider = new ProviderServer(Paths.get("stubs/provider-data"), Paths.get("target/standin-media"));
        base = "http://127.0.0.1:" + provider.start(0);
    }

    @AfterClass public static void stopProvider() { provider.stop(); }

    @Before public void fresh() {
        Decoders.install();
    }

    @Test public void anEpisodeOffersUpNextKeepsItsPlaceAndGivesBackItsSeries() throws Exception {
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class), base);
        activity.showVod("series");
        AlertDialog browser = MoviesAndSeriesTest.waitForText(activity, "Browse all series");
        find(decor(browser), Button.class, "Explore series").performClick();
        AlertDialog details = MoviesAndSeriesTest.waitForText(activity, "Season 1 · 3 episodes");

        // Where play() goes on once the access check (and a kids allowance) let it: eight seconds
        // before the end of the stand-in's 20-second episode.
        VodCatalog catalog = new VodCatalog(activity.getCacheDir(), activity.providerCredentials.current());
        activity.vodOrigin = catalog;
        activity.vodEpisode = true;
        VodCatalog.Item third = episode("30003", "2001");
        activity.startVod(third, "Open House", base + "/series/demo/demo-pass/30003.mp4", 12_000L, false);
        assertFalse(details.isShowing());
        waitFor(() -> activity.upNextCard != null);
        String card = Screens.text(activity.upNextCard);
        assertTrue(card, card.startsWith("Up next\nS2 E1 · ") && card.contains("A Year Later\nPress OK to play"));

        // OK takes Up next: the next episode's start asks the access check, which refuses it here.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog refused = MoviesAndSeriesTest.waitForText(activity, "Access needed");
        key(refused, KeyEvent.KEYCODE_BACK);
        assertSame(third, activity.vodItem);

        // Back leaves it: this close to the end it counts as watched, and the series comes back.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertNull(activity.player);
        SharedPreferences resume = activity.getSharedPreferences("mgtv_vod_resume", Context.MODE_PRIVATE);
        String key = MainActivity.vodResumeKey(catalog.namespace, "default", true, "30003");
        assertEquals(0, resume.getLong(key, -1));
        assertTrue(resume.getBoolean(MainActivity.vodWatchedKey(key), false));
        MoviesAndSeriesTest.waitForText(activity, "✓ Watched");
    }

    @Test public void aPlaceIsKeptUntilTheLastTenSeconds() {
        SharedPreferences resume = RuntimeEnvironment.getApplication()
                .getSharedPreferences("mgtv_vod_resume", Context.MODE_PRIVATE);
        String key = MainActivity.vodResumeKey("ns", "p_1", false, "1001");
        MainActivity.keepVodPlace(resume, key, 1_200_000L, 6_300_000L);
        assertEquals(1_200_000L, resume.getLong(key, -1));
        assertFalse(resume.getBoolean(MainActivity.vodWatchedKey(key), false));
        // Left in its first ten seconds (length unknown), it starts over.
        MainActivity.keepVodPlace(resume, key, 9_000L, 0);
        assertEquals(0, resume.getLong(key, -1));
        MainActivity.keepVodPlace(resume, key, 6_295_000L, 6_300_000L);
        assertEquals(0, resume.getLong(key, -1));
        assertTrue(resume.getBoolean(MainActivity.vodWatchedKey(key), false));
    }

    /** Signs in to the provider stand-in, starts the app and leaves the pages it opens with. */
    static MainActivity start(ActivityController<MainActivity> controller, String base) {
        try {
            Context app = RuntimeEnvironment.getApplication();
            CredentialStore store = ProviderCredentials.open(app, SplitPreferences.of(app));
            store.initialize();
            store.save(new CredentialStore.Credentials(base, "demo", "demo-pass"));
        } catch (Exception unsaved) {
            throw new AssertionError(unsaved);
        }
        MainActivity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int page = 0; page < 2 && FullScreenDialog.top(activity) != null; page++) {
            key(FullScreenDialog.top(activity), KeyEvent.KEYCODE_BACK);
        }
        return activity;
    }

    /** A remote key on the player's screen. */
    static void press(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the player, the background work and the app's timers run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
