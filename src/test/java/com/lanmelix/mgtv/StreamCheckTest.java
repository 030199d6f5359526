/*
 * Runs the stream check against a two-channel lineup from the provider rule and reads the result
 * page. The page must show the done message, a note that the speed could not be measured, and one
 * verdict per channel, with the channel that failed above the one that plays.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Stream check from the app tests each lineup channel and lists a verdict per channel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StreamCheckTest {
    @Rule public final FreshApp fresh = new FreshApp();
    @Rule public final StandIn provider = new StandIn();

    @Test public void listsAVerdictPerChannelRiskiestFirst() throws Exception {
        // Channel 12 is the one expected to fail with http 502 below, so its entry must sort ahead
        // of channel 1's.
        provider.lineup(new JSONObject().put("id", "101").put("name", "Stand-in News 24").put("number", "1").put("ext", "m3u8"),
                new JSONObject().put("id", "203").put("name", "Motor Racing").put("number", "12").put("ext", "m3u8"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.showStreamCheck();
        activity.streamCheckAction.performClick();
        // The click only starts the check, so the page is read only once StreamCheck.running()
        // turns false.
        Screens.await("the check", () -> !StreamCheck.running());

        String page = Screens.text(activity.streamCheckPage);
        assertTrue(page, page.contains("Checked. The channels most likely to buffer come first."));
        assertTrue(page, page.contains("This TV's internet speed could not be measured."));
        int motor = page.indexOf("12  Motor Racing\nDid not play: http 502");
        int news = page.indexOf("1  Stand-in News 24\nShould play smoothly\nHLS · H.264 1280×720");
        // motor >= 0 proves the failing entry exists, and news > motor proves that the playing
        // entry exists and that it comes after.
        assertTrue(page, motor >= 0 && news > motor);
    }
}
