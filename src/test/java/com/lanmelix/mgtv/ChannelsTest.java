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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowToast;

import standin.ProviderServer;

/** J27-J30 from the app's start, on the lineup of the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ChannelsTest {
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

    @Test public void aTypedSearchFindsChannelsAndWatchReachesTheAccessCheck() throws Exception {
        MainActivity activity = start();
        // No recognizer on this TV: the Search key says so and opens the typed search.
        key(activity, KeyEvent.KEYCODE_SEARCH);
        assertEquals(MainActivity.NO_VOICE, ShadowToast.getTextOfLatestToast());
        ChannelSearchPanel panel = activity.channelSearch;
        assertTrue(text(panel.dialog).contains("Browse categories"));

        type(activity, panel, "sports");
        String rows = Screens.text(panel.list);
        assertTrue(rows, rows.indexOf("Sports One") < rows.indexOf("Sports Two") && rows.contains("Motor Racing"));
        assertTrue(text(panel.dialog), text(panel.dialog).contains("Networks · 3"));

        // Watch on Sports One (in the lineup) tunes it: the access check answers first.
        panel.list.getChildAt(0).findViewWithTag("search_watch_action").performClick();
        idle();
        assertTrue(text(FullScreenDialog.top(activity)).contains("Access needed"));
        assertEquals(activity.indexOf("201"), activity.selected);
        FullScreenDialog.top(activity).cancel();
        idle();

        type(activity, panel, "zzzz");
        assertTrue(text(panel.dialog).contains("No matching channels. Search another name or category."));
    }

    @Test public void categoryEditsBrowseAllAndEarlierLineups() throws Exception {
        MainActivity activity = start();
        AlertDialog settings = SettingsTest.openSettings(activity);
        SettingsTest.find(settings, "Channels & Guide").requestFocus();
        SettingsTest.click(SettingsTest.find(settings, "Categories"));
        SettingsTest.click(SettingsTest.find(FullScreenDialog.top(activity), "News"));
        SettingsTest.click(SettingsTest.find(FullScreenDialog.top(activity), "2  World Report"));
        FullScreenDialog.dismissOthers(activity, null);

        // The edit outlives a refresh of the lineup: the News tile leaves World Report out.
        activity.loadLineup();
        activity.showChannelSearch("News", "");
        waitFor(() -> !activity.channelSearch.isLoading());
        String news = Screens.text(activity.channelSearch.list);
        assertTrue(news, news.contains("Stand-in News 24") && news.contains("Business Today") && !news.contains("World Report"));

        // Browse all › Music › Music Hits joins the lineup on its own number.
        activity.channelSearch.dialog.findViewById(android.R.id.content).findViewWithTag("search_bar_browse_all").performClick();
        idle();
        AlertDialog browse = FullScreenDialog.top(activity);
        List<ListView> lists = lists(browse.getWindow().getDecorView());
        click(lists.get(0), "Music");
        click(lists.get(1), "Music Hits");
        assertTrue(activity.indexOf("601") >= 0);
        assertEquals("Added Music Hits as channel 50.", ShadowToast.getTextOfLatestToast());

        // Earlier lineups brings back the lineup before Music Hits.
        FullScreenDialog.dismissOthers(activity, null);
        settings = SettingsTest.openSettings(activity);
        SettingsTest.find(settings, "Channels & Guide").requestFocus();
        SettingsTest.click(SettingsTest.find(settings, "Earlier lineups"));
        AlertDialog earlier = FullScreenDialog.top(activity);
        SettingsTest.click(SettingsTest.find(earlier, "4 channels"));
        SettingsTest.click(SettingsTest.find(FullScreenDialog.top(activity), "Restore"));
        assertEquals(-1, activity.indexOf("601"));
        assertEquals(4, activity.lineup.size());
    }

    @Test public void theSelectorSavesAChosenSet() throws Exception {
        MainActivity activity = start();
        AlertDialog settings = SettingsTest.openSettings(activity);
        SettingsTest.find(settings, "Channels & Guide").requestFocus();
        assertEquals("4", SettingsTest.value(settings, "Choose channels"));
        SettingsTest.click(SettingsTest.find(settings, "Choose channels"));
        AlertDialog selector = FullScreenDialog.top(activity);
        ListView list = lists(selector.getWindow().getDecorView()).get(0);
        assertEquals(12, list.getCount());

        // Typing narrows the rows; OK checks Cartoon Corner off and Learning Kids on.
        EditText field = (EditText) find(selector.getWindow().getDecorView(), EditText.class);
        field.setText("kids");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.SELECTOR_TYPING_MS));
        assertEquals(2, list.getCount());
        click(list, "\u2611  Cartoon Corner");
        click(list, "\u2610  Learning Kids");
        SettingsTest.click(SettingsTest.find(selector, "Save & close (or press Menu)"));
        assertEquals(new HashSet<>(Arrays.asList("101", "102", "201", "402")),
                activity.prefs.getStringSet("selected_channels", null));
        assertEquals(-1, activity.indexOf("401"));
        assertTrue(activity.indexOf("402") >= 0);
    }

    @Test public void spokenPhrasesDoWhatTheySay() throws Exception {
        MainActivity activity = start();
        activity.voice("channel ten");
        idle();
        assertEquals(activity.indexOf("201"), activity.selected);
        assertTrue(text(FullScreenDialog.top(activity)).contains("Access needed"));
        FullScreenDialog.top(activity).cancel();

        activity.voice("cartoon corner please");
        idle();
        assertEquals(activity.indexOf("401"), activity.selected);
        FullScreenDialog.top(activity).cancel();

        activity.enterFullScreen();
        activity.voice("open the guide");
        idle();
        assertFalse(activity.guideFullScreen);
        assertEquals(View.VISIBLE, activity.guide.getVisibility());

        activity.voice("search for sports two");
        waitFor(() -> !activity.channelSearch.isLoading());
        assertTrue(Screens.text(activity.channelSearch.list).startsWith("Sports Two"));
    }

    /** Seeds the stand-in's lineup as a saved provider source keeps it, four channels chosen, and starts the app past the account page. */
    private static MainActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SplitPreferences.of(context);
        String api = base + "/player_api.php?username=demo&password=demo-pass&action=";
        Map<String, String> groups = new HashMap<>();
        JSONArray categories = new JSONArray(get(api + "get_live_categories"));
        for (int i = 0; i < categories.length(); i++) {
            groups.put(categories.getJSONObject(i).getString("category_id"), categories.getJSONObject(i).getString("category_name"));
        }
        JSONArray streams = new JSONArray(get(api + "get_live_streams")), channels = new JSONArray();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.getJSONObject(i);
            channels.put(new JSONObject().put("id", s.getString("stream_id")).put("name", s.getString("name"))
                    .put("epg", s.getString("epg_channel_id")).put("number", s.getString("num"))
                    .put("logo", s.getString("stream_icon")).put("category", groups.get(s.getString("category_id")))
                    .put("category_id", s.getString("category_id")).put("ext", "ts")
                    .put("archive", s.getInt("tv_archive_duration")));
        }
        // The guide counts as loaded: these jobs need none.
        prefs.edit().putString("channels", channels.toString())
                .putStringSet("selected_channels", new HashSet<>(Arrays.asList("101", "102", "201", "401")))
                .putLong("xmltv_updated", System.currentTimeMillis()).commit();
        ProviderCredentials.open(context, prefs).save(new CredentialStore.Credentials(base, "demo", "demo-pass"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        FullScreenDialog.top(activity).cancel();
        idle();
        return activity;
    }

    private static String get(String address) throws Exception {
        try (InputStream in = new URL(address).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Types a query on the search's keyboard and submits it, then waits for the results. */
    private static void type(MainActivity activity, ChannelSearchPanel panel, String query) throws Exception {
        panel.input.performClick();
        idle();
        AlertDialog keyboard = FullScreenDialog.top(activity);
        View decor = keyboard.getWindow().getDecorView();
        ((EditText) decor.findViewWithTag("search_draft")).setText(query);
        SettingsTest.click(SettingsTest.find(keyboard, "Search"));
        waitFor(() -> !panel.isLoading());
        // Rows are laid out before their buttons are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** OK on the row of a list whose first line is title. */
    private static void click(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Screens.text(row).startsWith(title + "\n")) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + list.getCount());
    }

    private static List<ListView> lists(View view) {
        List<ListView> out = new ArrayList<>();
        if (view instanceof ListView) out.add((ListView) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(lists(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(AlertDialog dialog) {
        return Screens.text(dialog.getWindow().getDecorView());
    }

    private static void key(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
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
