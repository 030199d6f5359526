package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.await;
import static com.lanmelix.mgtv.Screens.click;
import static com.lanmelix.mgtv.Screens.idle;
import static com.lanmelix.mgtv.Screens.idleFor;
import static com.lanmelix.mgtv.Screens.press;
import static com.lanmelix.mgtv.StandIn.channel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The guide from the app's start, on a lineup and the XMLTV guide of the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class GuideTest {
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();

    @Test public void browseTheGuide() throws Exception {
        MainActivity activity = start();
        long now = System.currentTimeMillis();
        assertEquals(GuideDay.floorHalfHour(now), activity.guideStart);
        String rows = Screens.text(activity.guideRows);
        assertTrue(rows, rows.contains("Stand-in News 24") && rows.contains("Sports One"));
        assertTrue("a channel without listings says so", rows.contains(MetadataFill.NO_GUIDE_TITLE));

        // What's on now on News 24 (30-minute shows from midnight UTC) sits in its half-hour cell.
        View cell = activity.guideFocusView();
        MainActivity.Program program = (MainActivity.Program) cell.getTag();
        assertEquals("101", program.channelId);
        assertEquals(program.start / 1_800_000 % 2 == 0 ? "News at the Hour" : "News Review", program.title);
        assertTrue(program.start <= now && now < program.end + 60_000);
        float px = activity.guidePxPerMs();
        View next = ((FrameLayout) cell.getParent()).getChildAt(1);
        assertEquals(Math.round((program.end - activity.guideStart) * px), leftMargin(next));

        // Left from the first cell pages back half an hour; Guide returns to now.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(GuideDay.floorHalfHour(now) - GuideDay.HALF_HOUR_MS, activity.guideStart);
        press(activity, KeyEvent.KEYCODE_GUIDE);
        assertEquals(GuideDay.floorHalfHour(now), activity.guideStart);

        // A chip narrows the rows.
        activity.guideOptions.findViewWithTag(GuideFilters.SPORTS).performClick();
        idle();
        rows = Screens.text(activity.guideRows);
        assertTrue(rows, rows.contains("Sports One") && !rows.contains("Stand-in News 24"));
        activity.guideOptions.findViewWithTag(GuideFilters.ALL).performClick();
        idle();

        // A number jumps to its channel.
        press(activity, KeyEvent.KEYCODE_1);
        idleFor(MainActivity.DIGITS_MS);
        assertEquals("101", ((MainActivity.Program) activity.guideFocusView().getTag()).channelId);

        // OK on what's on now tunes the preview: the access check comes first (refused here).
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog access = FullScreenDialog.top(activity);
        assertTrue(Screens.text(access).contains("Access needed"));
        access.cancel();
        idle();
        assertEquals("", activity.previewId);

        // OK on a later programme opens its page.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        MainActivity.Program later = (MainActivity.Program) activity.guideFocusView().getTag();
        assertTrue(later.start > now);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog page = FullScreenDialog.top(activity);
        assertTrue(Screens.text(page).contains(later.title));
        page.dismiss();
        idle();

        // With News 24 in the preview, OK again goes full screen; Back returns to the guide there.
        activity.previewId = "101";
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.guideFullScreen);
        assertEquals(View.GONE, activity.guide.getVisibility());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, activity.guide.getVisibility());
        assertEquals("101", ((MainActivity.Program) activity.guideFocusView().getTag()).channelId);
    }

    @Test public void loadMatchRefreshAndHealth() throws Exception {
        // The day's saved schedule (MetadataFill.dailyRefresh) has an airing of Local Access's network.
        long now = System.currentTimeMillis();
        MediaDb.get(RuntimeEnvironment.getApplication()).saveLookups(Map.of("tvn:" + MetadataFill.scheduleDay(now)
                + ":local access", new JSONArray().put(new JSONObject().put("air", now - 600_000)
                .put("end", now + 1_200_000).put("name", "Town Hall")).toString()), now);
        MainActivity activity = start();
        assertTrue("a channel without listings shows its network's airings",
                Screens.text(activity.guideRows).contains("Town Hall"));
        assertTrue(MediaDb.get(activity).programCount() > 0);
        assertEquals("the channel without a guide id is matched by name",
                "world.standin", activity.guideMappings.optString("102"));
        assertEquals("", activity.guideMappings.optString("999"));

        // Within the start grace QuietDownloads holds the timer's download back.
        activity.refreshGuide(false);
        assertFalse(activity.guideLoading);

        // The rows in view fetch the provider's own listings (with catch-up where kept).
        idleFor(MainActivity.GUIDE_INTEREST_MS);
        await(() -> activity.guideCache.has("101") && !activity.guideInterestBusy);
        // While the picture fills the screen they wait an hour after the last fetch (QuietDownloads).
        activity.guideFullScreen = true;
        activity.refreshGuideInterest(0, 3, false, false);
        assertFalse(activity.guideInterestBusy);
        activity.guideFullScreen = false;

        // Menu › Guide health lists the stations.
        press(activity, KeyEvent.KEYCODE_MENU);
        AlertDialog options = FullScreenDialog.top(activity);
        click(options, "Guide health");
        await(() -> FullScreenDialog.top(activity) != null && FullScreenDialog.top(activity) != options);
        String text = Screens.text(FullScreenDialog.top(activity));
        assertTrue(text, text.contains("from 12 stations") && text.contains("news24.standin")
                && text.contains("world.standin"));
    }

    /** Seeds the lineup (as a saved provider source keeps it) and the provider login, starts the app, leaves the account page and waits for the guide. */
    private static MainActivity start() throws Exception {
        return provider.guide(channel("101", "Stand-in News 24", "news24.standin", "1", "News", 7),
                channel("102", "World Report", "", "2", "News", 3),
                channel("201", "Sports One", "sports1.standin", "10", "Sports", 2),
                channel("401", "Cartoon Corner", "cartoons.standin", "30", "Kids", 1),
                channel("999", "Local Access", "", "99", "Local", 0));
    }

    private static int leftMargin(View view) {
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin;
    }
}
