/*
 * Checks each way of changing channel. These are CH+ and CH- wrapping round the lineup, digits
 * that tune after DIGITS_MS, a spoken number, and the quick-tune strip with its favorite toggle.
 * Each change that tunes ends at the "Access needed" dialog, which closeAccessCheck checks and
 * closes with Back. A plain test pins down the ChannelNumbers and ChannelFlip rules underneath.
 * Time is advanced with idleFor just past SETTLE_MS or DIGITS_MS, since those delays gate the
 * change.
 */
package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.idleFor;
import static com.lanmelix.mgtv.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** CH+/CH-, digits and the quick-tune strip change the selected channel, each through the access check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ChannelChangeTest {
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();

    @Test public void channelKeysDigitsAndQuickTuneChangeTheChannel() throws Exception {
        // The three channels carry the numbers 1, 2 and 10, and the recent list holds 102 and then
        // 101.
        provider.lineup("101", "1", "Stand-in News 24", "102", "2", "World Report", "201", "10", "Sports One")
                .edit().putString("recent_channels", new JSONArray().put("102").put("101").toString()).commit();
        MainActivity activity = Screens.guide();
        assertEquals(0, activity.selected);

        press(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(1, activity.selected);
        press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        // From index 1, the first CH- gives 0 and the second wraps to index 2, the last of three.
        assertEquals("CH- wraps to the end", 2, activity.selected);
        // The access check appears only after the flip has settled.
        idleFor(ChannelFlip.SETTLE_MS + 50);
        closeAccessCheck(activity);

        // Watching full screen, a number tunes its channel (over the guide it only jumps there).
        activity.watchFullScreen();
        press(activity, KeyEvent.KEYCODE_2);
        // Digit 2 alone, once DIGITS_MS has passed, tunes the channel numbered 2, which is at
        // index 1.
        idleFor(MainActivity.DIGITS_MS + 50);
        assertEquals(1, activity.selected);
        closeAccessCheck(activity);
        press(activity, KeyEvent.KEYCODE_7);
        press(activity, KeyEvent.KEYCODE_7);
        idleFor(MainActivity.DIGITS_MS + 50);
        // The digits 7 and 7 make 77, which no channel has, so a toast is shown and the selection
        // stays.
        assertEquals("Channel 77 isn't in your lineup.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.selected);

        // Left opens the strip one card back from the channel watched.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(activity.quickTune.visible());
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Down and then OK on the strip makes 101 a favorite without tuning it.
        assertEquals(Collections.singleton("101"), activity.prefs.getStringSet("favorites", null));
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(activity.quickTune.visible());
        // Up and then OK tunes that card, and tuning closes the strip.
        assertEquals(0, activity.selected);
        closeAccessCheck(activity);
    }

    @Test public void aSpokenUnitThenTensNumberTunesThatChannel() throws Exception {
        // The numbers 23 and 320 share the digits "3" and "2", so the spoken phrase has to be read
        // as 320.
        provider.lineup("101", "23", "Stand-in News 24", "102", "320", "World Report");
        MainActivity activity = Screens.guide();
        activity.voice("channel three twenty");
        idleFor(MainActivity.DIGITS_MS + 50);
        assertEquals(activity.indexOf("102"), activity.selected);
    }

    @Test public void numbersAndFlipsFollowTheLineup() {
        // Blank numbers are filled from the position: the 2nd and 3rd entries become "2" and "3",
        // while "7" is kept.
        assertEquals(Arrays.asList("7", "2", "3"),
                ChannelNumbers.forLineup(Arrays.asList("7", "", ""), Arrays.asList("A", "B", "C")));
        // "007-01" still finds "7.1", so leading zeros and the separator do not matter.
        assertEquals(0, ChannelNumbers.indexFor(Arrays.asList("7.1", "8"), "007-01"));
        // "5" and "05" both match, so the ambiguous number returns -1 rather than the first match.
        assertEquals("a shared number picks none", -1, ChannelNumbers.indexFor(Arrays.asList("5", "05"), "5"));
        // With five channels, stepping forward from index 4 wraps to 0.
        assertEquals(0, ChannelFlip.next(4, 1, 5));
        assertEquals("no channel yet: back lands on the last", 4, ChannelFlip.next(-1, -1, 5));
    }

    /** The change reached the access check: it shows, and Back closes it. */
    static void closeAccessCheck(MainActivity activity) {
        // The check is whatever dialog is on top after the change.
        AlertDialog check = FullScreenDialog.top(activity);
        assertTrue(Screens.text(check).contains("Access needed"));
        // Back is sent to the dialog itself, as the remote would send it.
        press(check, KeyEvent.KEYCODE_BACK);
    }
}
