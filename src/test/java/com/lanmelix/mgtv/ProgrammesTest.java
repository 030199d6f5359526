package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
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

/**
 * J22-J26 from the app's start on the provider stand-in: programme pages and the channel's
 * schedule, catch-up, Tonight, reminders and fixing guide listings by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ProgrammesTest {
    @Rule public final FreshApp fresh = new FreshApp();
    private static final long HALF_HOUR = 1_800_000, DAY = 86_400_000;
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

    @Test public void aProgrammePageActsAndTheScheduleLoadsEarlier() throws Exception {
        MainActivity activity = start();
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        MainActivity.Program later = (MainActivity.Program) activity.guideFocusView().getTag();
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        View page = FullScreenDialog.top(activity).getWindow().getDecorView();

        // Record stops at the access check, with its message on the page.
        click(find(page, "Record"));
        String refused = HouseholdClient.get(activity).accessMessage();
        waitFor(() -> Screens.text(page).contains(refused));

        click(find(page, "Remind me"));
        assertTrue(activity.reminders().has("101@" + later.start));
        assertTrue(Screens.text(page).contains("Cancel reminder"));

        // The schedule marks the reminder; "Load earlier" adds what News 24's archive keeps.
        click(find(page, "Schedule"));
        ListView list = list(FullScreenDialog.top(activity).getWindow().getDecorView());
        assertTrue(rows(list), rows(list).contains(later.title + " \u00b7 Reminder"));
        assertFalse(rows(list).contains("Catch-up"));
        list.performItemClick(null, 0, 0);
        waitFor(() -> rows(list).contains("\u00b7 Catch-up"));
        assertTrue(rows(list).startsWith("\u2039 Load earlier programmes"));
    }

    @Test public void catchUpAsksTheAccessCheckAndItsAddressPlays() throws Exception {
        MainActivity activity = start();
        long now = System.currentTimeMillis();
        long start = GuideDay.floorHalfHour(now) - 2 * HALF_HOUR;
        MainActivity.Program past = new MainActivity.Program("101", "News at the Hour", "", start, start + HALF_HOUR);
        activity.showProgramme(activity.indexOf("101"), past);
        idle();
        click(find(FullScreenDialog.top(activity).getWindow().getDecorView(), "Catch-up"));
        assertTrue(Screens.text(FullScreenDialog.top(activity).getWindow().getDecorView()).contains("Access needed"));

        // Behind the check: the provider's catch-up days and zone (get_live_streams, server_info) make an address that plays.
        CredentialStore.Credentials login = activity.providerCredentials.current();
        MainActivity.Channel news = activity.lineup.get(activity.indexOf("101"));
        HttpURLConnection stream = (HttpURLConnection) new URL(activity.catchupAddress(login, news, past, now)).openConnection();
        try (InputStream in = stream.getInputStream()) {
            assertEquals("video/mp2t", stream.getContentType());
            assertEquals(0x47, in.read());
        } finally {
            stream.disconnect();
        }
        CatchupIndex index = CatchupIndex.decode(activity.prefs.getString(MainActivity.CATCHUP_INDEX, ""));
        assertEquals(7, index.daysFor("101"));
        assertEquals(0, index.daysFor("202"));
        assertEquals("UTC", index.timeZone);
        MainActivity.Program old = new MainActivity.Program("102", "World Report", "", now - 4 * DAY, now - 4 * DAY + HALF_HOUR);
        try {
            activity.catchupAddress(login, activity.lineup.get(activity.indexOf("102")), old, now);
            fail("World Report keeps 3 days");
        } catch (IOException refusedOld) {
            assertEquals("This programme is no longer in the catch-up archive.", refusedOld.getMessage());
        }
    }

    @Test public void tonightShowsCardsAndACardOpensItsProgramme() throws Exception {
        // Midday here, so every card of tonight is still to come.
        int hour = (int) (System.currentTimeMillis() / 3_600_000 % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
        MainActivity activity = start();
        key(activity, KeyEvent.KEYCODE_MENU);
        click(find(FullScreenDialog.top(activity).getWindow().getDecorView(), "Tonight"));
        AlertDialog tonight = FullScreenDialog.top(activity);
        String text = Screens.text(tonight.getWindow().getDecorView());
        assertTrue(text, text.contains("Tonight") && text.contains("Stand-in News 24") && text.contains("Sports One"));
        View card = tonight.getWindow().getDecorView().findFocus();
        String title = ((TextView) ((ViewGroup) card).getChildAt(1)).getText().toString();
        click(card);
        assertTrue(Screens.text(FullScreenDialog.top(activity).getWindow().getDecorView()).contains("Remind me"));
        assertTrue(Screens.text(FullScreenDialog.top(activity).getWindow().getDecorView()).contains(title));
    }

    @Test public void aReminderCountsDownThenSwitches() throws Exception {
        MainActivity activity = start();
        MainActivity.Channel sports = activity.lineup.get(activity.indexOf("201"));
        long now = System.currentTimeMillis();
        MainActivity.Program soon = new MainActivity.Program("201", "Goals of the Week", "", now + 1_500, now + 3_600_000);
        assertTrue(activity.toggleReminder(sports, soon));
        List<String[]> rows = activity.reminderRows();
        assertEquals(1, rows.size());
        assertEquals("Goals of the Week", rows.get(0)[1]);
        assertEquals("201", rows.get(0)[3]);

        // At its start the card counts down and the reminder leaves the list.
        Thread.sleep(1_600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_600));
        String card = Screens.text(FullScreenDialog.top(activity).getWindow().getDecorView());
        assertTrue(card, card.contains("Goals of the Week") && card.contains(ReminderSwitch.label(10)));
        assertTrue(activity.reminderRows().isEmpty());

        // Then the switch: tune and its access check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ReminderSwitch.SECONDS + 1));
        assertTrue(Screens.text(FullScreenDialog.top(activity).getWindow().getDecorView()).contains("Access needed"));
        assertEquals(activity.indexOf("201"), activity.selected);
        assertEquals("This channel isn't in your lineup right now.", activity.reminderSwitch("777"));
    }

    @Test public void aHandMadeGuideMatchSticksAfterARefresh() throws Exception {
        MainActivity activity = start();
        assertEquals("", activity.guideMappings.optString("999"));
        key(activity, KeyEvent.KEYCODE_9);
        key(activity, KeyEvent.KEYCODE_9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.GUIDE_DIGIT_MS));
        key(activity, KeyEvent.KEYCODE_MENU);
        click(find(FullScreenDialog.top(activity).getWindow().getDecorView(), "Channel details"));
        View details = FullScreenDialog.top(activity).getWindow().getDecorView();
        waitFor(() -> Screens.text(details).contains("No guide station carries the name or guide id of Local Access."));

        // The search by the channel's own name finds nothing, and says so.
        click(find(details, "Fix guide listings"));
        AlertDialog fix = FullScreenDialog.top(activity);
        waitFor(() -> Screens.text(fix.getWindow().getDecorView()).contains("No guide station found."));
        ListView list = list(fix.getWindow().getDecorView());
        editText(fix.getWindow().getDecorView()).setText("Music Hits");
        waitFor(() -> rows(list).contains("(hits.standin)"));
        list.performItemClick(null, 0, 0);
        click(find(fix.getWindow().getDecorView(), "Save"));
        waitFor(() -> !fix.isShowing());
        assertEquals("hits.standin", activity.guideMappings.optString("999"));
        assertTrue(activity.prefs.getStringSet("manual_guide_mapping_ids", null).contains("999"));

        activity.refreshGuide(true);
        waitFor(() -> !activity.guideLoading);
        assertEquals("hits.standin", activity.guideMappings.optString("999"));
        assertTrue(Screens.text(activity.guideRows).contains("Top 20 Countdown"));
    }

    /** Seeds the lineup and the provider login as a saved provider source keeps them, starts the app and waits for the guide. */
    private static MainActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SplitPreferences.of(context);
        prefs.edit().putString("channels", new JSONArray()
                .put(channel("101", "Stand-in News 24", "news24.standin", "1", "News", 7))
                .put(channel("102", "World Report", "", "2", "News", 3))
                .put(channel("201", "Sports One", "sports1.standin", "10", "Sports", 2))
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

    private static void click(View view) {
        view.performClick();
        idle();
    }

    /** The view named text: an action's or a button's. */
    private static View find(View view, String text) {
        if (text.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof android.widget.Button && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(list.getAdapter().getItem(i)).append('\n');
        return out.toString();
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
