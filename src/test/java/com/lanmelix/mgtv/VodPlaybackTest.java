package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.MoviesAndSeriesTest.episode;
import static com.lanmelix.mgtv.Screens.awaitInTime;
import static com.lanmelix.mgtv.Screens.awaitPage;
import static com.lanmelix.mgtv.Screens.click;
import static com.lanmelix.mgtv.Screens.decor;
import static com.lanmelix.mgtv.Screens.find;
import static com.lanmelix.mgtv.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Decoders;

/**
 * Behind the access check: a started episode offers Up next, keeps its place and gives the
 * screen back to its series; the resume rules of "mgtv_vod_resume".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class VodPlaybackTest {
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();

    @Before public void decoders() {
        Decoders.install();
    }

    @Test public void anEpisodeOffersUpNextKeepsItsPlaceAndGivesBackItsSeries() throws Exception {
        MainActivity activity = provider.signedIn();
        activity.showVod("series");
        AlertDialog browser = awaitPage(activity, "Browse all series");
        click(find(decor(browser), Button.class, "Explore series"));
        AlertDialog details = awaitPage(activity, "Season 1 · 3 episodes");

        // Where play() goes on once the access check (and a kids allowance) let it: eight seconds
        // before the end of the stand-in's 20-second episode.
        VodCatalog catalog = new VodCatalog(activity.getCacheDir(), activity.providerCredentials.current());
        activity.vodOrigin = catalog;
        activity.vodEpisode = true;
        VodCatalog.Item third = episode("30003", "2001");
        activity.startVod(third, "Open House", provider.base + "/series/demo/demo-pass/30003.mp4", 12_000L, false);
        assertFalse(details.isShowing());
        awaitInTime(() -> activity.upNextCard != null);
        String card = Screens.text(activity.upNextCard);
        assertTrue(card, card.startsWith("Up next\nS2 E1 · ") && card.contains("A Year Later\nPress OK to play"));

        // OK takes Up next: the next episode's start asks the access check, which refuses it here.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog refused = awaitPage(activity, "Access needed");
        press(refused, KeyEvent.KEYCODE_BACK);
        assertSame(third, activity.vodItem);

        // Back leaves it: this close to the end it counts as watched, and the series comes back.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertNull(activity.player);
        SharedPreferences resume = activity.getSharedPreferences("mgtv_vod_resume", Context.MODE_PRIVATE);
        String key = MainActivity.vodResumeKey(catalog.namespace, "default", true, "30003");
        assertEquals(0, resume.getLong(key, -1));
        assertTrue(resume.getBoolean(MainActivity.vodWatchedKey(key), false));
        awaitPage(activity, "✓ Watched");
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
}
