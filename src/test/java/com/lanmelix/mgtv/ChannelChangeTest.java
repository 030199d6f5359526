package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J12: CH+/CH-, digits and the quick-tune strip change the selected channel, each through the access check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ChannelChangeTest {
    @Rule public final FreshApp fresh = new FreshApp();

    @Test public void channelKeysDigitsAndQuickTuneChangeTheChannel() throws Exception {
        LiveTvTest.lineup("101", "1", "Stand-in News 24", "102", "2", "World Report", "201", "10", "Sports One")
                .edit().putString("recent_channels", new JSONArray().put("102").put("101").toString()).commit();
        MainActivity activity = LiveTvTest.guide();
        assertEquals(0, activity.selected);

        LiveTvTest.press(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(1, activity.selected);
        LiveTvTest.press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        LiveTvTest.press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("CH- wraps to the end", 2, activity.selected);
        settle(ChannelFlip.SETTLE_MS);
        closeAccessCheck(activity);

        // Watching full screen, a number tunes its channel (over the guide it only jumps there).
        activity.watchFullScreen();
        LiveTvTest.press(activity, KeyEvent.KEYCODE_2);
        settle(MainActivity.DIGITS_MS);
        assertEquals(1, activity.selected);
        closeAccessCheck(activity);
        LiveTvTest.press(activity, KeyEvent.KEYCODE_7);
        LiveTvTest.press(activity, KeyEvent.KEYCODE_7);
        settle(MainActivity.DIGITS_MS);
        assertEquals("Channel 77 isn't in your lineup.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.selected);

        // Left opens the strip one card back from the channel watched.
        LiveTvTest.press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(activity.quickTune.visible());
        LiveTvTest.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        LiveTvTest.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Collections.singleton("101"), activity.prefs.getStringSet("favorites", null));
        LiveTvTest.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        LiveTvTest.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(activity.quickTune.visible());
        assertEquals(0, activity.selected);
        closeAccessCheck(activity);
    }

    @Test public void numbersAndFlipsFollowTheLineup() {
        assertEquals(Arrays.asList("7", "2", "3"),
                ChannelNumbers.forLineup(Arrays.asList("7", "", ""), Arrays.asList("A", "B", "C")));
        assertEquals(0, ChannelNumbers.indexFor(Arrays.asList("7.1", "8"), "007-01"));
        assertEquals("a shared number picks none", -1, ChannelNumbers.indexFor(Arrays.asList("5", "05"), "5"));
        assertEquals(0, ChannelFlip.next(4, 1, 5));
        assertEquals("no channel yet: back lands on the last", 4, ChannelFlip.next(-1, -1, 5));
    }

    static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 50));
    }

    /** The change reached the access check: it shows, and Back closes it. */
    static void closeAccessCheck(MainActivity activity) {
        AlertDialog check = FullScreenDialog.top(activity);
        assertTrue(Screens.text(check.getWindow().getDecorView()).contains("Access needed"));
        check.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        check.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        LiveTvTest.idle();
    }
}
