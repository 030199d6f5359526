package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ProviderServer;

/** J20-J21: the guide from the app's start, on a lineup and the XMLTV guide of the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class GuideTest {
    private static ProviderServer provider;
    private static String base;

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
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(GuideDay.floorHalfHour(now) - GuideDay.HALF_HOUR_MS, activity.guideStart);
        key(activity, KeyEvent.KEYCODE_GUIDE);
        assertEquals(GuideDay.floorHalfHour(now), activity.guideStart);

        // A chip narrows the rows.
        activity.guideOptions.findViewWithTag(GuideFilters.SPORTS).performClick();
        idle();
        rows = Screens.text(activity.guideRows);
        assertTrue(rows, rows.contains("Sports One") && !rows.contains("Stand-in News 24"));
        activity.guideOptions.findViewWithTag(GuideFilters.ALL).performClick();
        idle();

        // A number jumps to its channel.
        key(activity, KeyEvent.KEYCODE_1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.GUIDE_DIGIT_MS));
        assertEquals("101", ((MainActivity.Program) activity.guideFocusView().getTag()).channelId);

        // OK on what's on now tunes the preview: the access check comes first (refused here).
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog access = FullScreenDialog.top(activity);
        assertTrue(Screens.text(access.getWindow().getDecorView()).contains("Access needed"));
        access.cancel();
        idle();
        assertEquals("", activity.previewId);

        // OK on a later programme opens its page.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        MainActivity.Program later = (MainActivity.Program) activity.guideFocusView().getTag();
        assertTrue(later.start > now);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog page = FullScreenDialog.top(activity);
        assertTrue(Screens.text(page.getWindow().getDecorView()).contains(later.title));
        page.dismiss();
        idle();

        // With News 24 in the preview, OK again goes full screen; Back returns to the guide there.
        activity.previewId = "101";
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.guideFullScreen);
        assertEquals(View.GONE, activity.guide.getVisibility());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, activity.guide.getVisibility());
        assertEquals("101", ((MainActivity.Program) activity.guideFocusView().getTag()).channelId);
    }

    @Test public void loadMatchRefreshAndHealth() throws Exception {
        MainActivity activity = start();
        assertTrue(MediaDb.get(activity).programCount() > 0);
        assertEquals("the channel without a guide id is matched by name",
                "world.standin", activity.guideMappings.optString("102"));
        assertEquals("", activity.guideMappings.optString("999"));

        // Within the start grace QuietDownloads holds the timer's download back.
        activity.refreshGuide(false);
        assertFalse(activity.guideLoading);

        // The rows in view fetch the provider's own listings (with catch-up where kept).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.GUIDE_INTEREST_MS));
        waitFor(() -> activity.guideCache.has("101") && !activity.guideInterestBusy);

        // Menu › Guide health lists the stations.
        key(activity, KeyEvent.KEYCODE_MENU);
        AlertDialog options = FullScreenDialog.top(activity);
        View health = find(options.getWindow().getDecorView(), "Guide health");
        health.performClick();
        waitFor(() -> FullScreenDialog.top(activity) != null && FullScreenDialog.top(activity) != options);
        String text = Screens.text(FullScreenDialog.top(activity).getWindow().getDecorView());
        assertTrue(text, text.contains("from 12 stations") && text.contains("news24.standin")
                && text.contains("world.standin"));
    }

    /** Seeds the lineup (as a saved provider source keeps it) and the provider login, starts the app, leaves the account page and waits for the guide. */
    private static MainActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SplitPreferences.of(context);
        prefs.edit().putString("channels", new JSONArray()
                .put(channel("101", "Stand-in News 24", "news24.standin", "1", "News", 7))
                .put(channel("102", "World Report", "", "2", "News", 3))
                .put(channel("201", "Sports One", "sports1.standin", "10", "Sports", 2))
                .put(channel("401", "Cartoon Corner", "cartoons.standin", "30", "Kids", 1))
                .put(channel("999", "Local Access", "", "99", "Local", 0)).toString()).commit();
        ProviderCredentials.open(context, prefs).save(new CredentialStore.Credentials(base, "demo", "demo-pass"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        FullScreenDialog.top(activity).cancel();
        idle();
        waitFor(() -> !activity.guideLoading);
        return activity;
    }

    private static JSONObject channel(String id, String name, String epg, String number, String category,
                                      int archive) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("epg", epg).put("number", number)
                .put("category", category).put("ext", "ts").put("archive", archive);
    }

    private static void key(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    private static int leftMargin(View view) {
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin;
    }

    private static View find(View view, String text) {
        if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }
}
