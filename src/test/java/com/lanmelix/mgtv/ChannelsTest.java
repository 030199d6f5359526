/*
 * End-to-end tests from app start on the provider rule's lineup. They cover typed channel search
 * and its D-pad focus path, category edits that survive a lineup reload, adding a channel from
 * Browse all, restoring an earlier lineup, the channel selector, channel order modes and voice
 * phrases. start() fetches the provider's live categories and streams over HTTP. It rewrites them
 * as saved channel records, chooses four channels and marks the guide as fresh before the app
 * starts. type() and pick() drive the keyboard and list rows as a user does. Most tuning steps end
 * at the "Access needed" dialog, which is cancelled so the test can go on.
 */
package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.all;
import static com.lanmelix.mgtv.Screens.await;
import static com.lanmelix.mgtv.Screens.click;
import static com.lanmelix.mgtv.Screens.decor;
import static com.lanmelix.mgtv.Screens.find;
import static com.lanmelix.mgtv.Screens.first;
import static com.lanmelix.mgtv.Screens.idle;
import static com.lanmelix.mgtv.Screens.idleFor;
import static com.lanmelix.mgtv.Screens.openRow;
import static com.lanmelix.mgtv.Screens.openSettings;
import static com.lanmelix.mgtv.Screens.press;
import static com.lanmelix.mgtv.Screens.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Channel search, the lineup and its categories, choosing channels and voice, from the app's
 * start, on the lineup of the provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ChannelsTest {
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();

    @Test public void aTypedSearchFindsChannelsAndWatchReachesTheAccessCheck() throws Exception {
        // The app starts with channels 101, 102, 201 and 401 chosen.
        MainActivity activity = start();
        // No recognizer on this TV: the Search key says so and opens the typed search.
        press(activity, KeyEvent.KEYCODE_SEARCH);
        assertEquals(MainActivity.NO_VOICE, ShadowToast.getTextOfLatestToast());
        ChannelSearchPanel panel = activity.channelSearch;
        // Before any typing, the panel offers "Browse categories".
        assertTrue(Screens.text(panel.dialog).contains("Browse categories"));

        type(activity, panel, "sports");
        String rows = Screens.text(panel.list);
        // Sports One must rank above Sports Two, and Motor Racing must appear even though its name
        // does not contain the query.
        assertTrue(rows, rows.indexOf("Sports One") < rows.indexOf("Sports Two") && rows.contains("Motor Racing"));
        // The dialog's Networks tab shows how many networks matched.
        assertTrue(Screens.text(panel.dialog), Screens.text(panel.dialog).contains("Networks · 3"));

        // Watch on Sports One (in the lineup) tunes it: the access check answers first.
        click(panel.list.getChildAt(0).findViewWithTag("search_watch_action"));
        assertTrue(Screens.text(FullScreenDialog.top(activity)).contains("Access needed"));
        // The channel is selected even though the access check is still open.
        assertEquals(activity.indexOf("201"), activity.selected);
        FullScreenDialog.top(activity).cancel();
        // idle() lets the cancel finish before the next search is typed.
        idle();

        type(activity, panel, "zzzz");
        assertTrue(Screens.text(panel.dialog).contains("No matching channels. Search another name or category."));
    }

    @Test public void rightOnAResultReachesItsWatchAndLineupButtons() throws Exception {
        MainActivity activity = start();
        press(activity, KeyEvent.KEYCODE_SEARCH);
        ChannelSearchPanel panel = activity.channelSearch;
        type(activity, panel, "sports");
        // Down from the field passes the Networks tab to the first result.
        press(panel.dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        // The first Down reaches the Networks tab and the second reaches the results list.
        press(panel.dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(panel.list, panel.dialog.getCurrentFocus());
        press(panel.dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("search_watch_action", panel.dialog.getCurrentFocus().getTag());
        press(panel.dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Each Right moves across the row's buttons, first Watch and then Lineup, as their tags
        // show.
        assertEquals("search_lineup_action", panel.dialog.getCurrentFocus().getTag());
        // Left, Left returns to the row itself, where OK still acts on the row.
        press(panel.dialog, KeyEvent.KEYCODE_DPAD_LEFT);
        press(panel.dialog, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(panel.list, panel.dialog.getCurrentFocus());
    }

    @Test public void categoryEditsBrowseAllAndEarlierLineups() throws Exception {
        MainActivity activity = start();
        openRow(activity, "Channels & Guide", "Categories");
        // News is opened, and then clicking World Report takes it out of that category.
        click(find(FullScreenDialog.top(activity), "News"));
        click(find(FullScreenDialog.top(activity), "2  World Report"));
        // Every dialog is closed, so later steps start from the plain screen.
        FullScreenDialog.dismissOthers(activity, null);

        // The edit outlives a refresh of the lineup: the News tile leaves World Report out.
        activity.loadLineup();
        // The News category is searched with an empty query, after the lineup has been reloaded.
        activity.showChannelSearch("News", "");
        await(() -> !activity.channelSearch.isLoading());
        String news = Screens.text(activity.channelSearch.list);
        // Business Today is outside the chosen lineup but still lists under News, while the edit
        // keeps World Report out.
        assertTrue(news, news.contains("Stand-in News 24") && news.contains("Business Today") && !news.contains("World Report"));

        // Browse all › Music › Music Hits joins the lineup on its own number.
        click(activity.channelSearch.dialog.findViewById(android.R.id.content).findViewWithTag("search_bar_browse_all"));
        AlertDialog browse = FullScreenDialog.top(activity);
        // The first list holds the groups and the second holds the group's channels.
        List<ListView> lists = all(decor(browse), ListView.class);
        pick(lists.get(0), "Music");
        pick(lists.get(1), "Music Hits");
        assertTrue(activity.indexOf("601") >= 0);
        // The toast states the number the added channel was given.
        assertEquals("Added Music Hits as channel 50.", ShadowToast.getTextOfLatestToast());

        // Earlier lineups brings back the lineup before Music Hits.
        FullScreenDialog.dismissOthers(activity, null);
        openRow(activity, "Channels & Guide", "Earlier lineups");
        AlertDialog earlier = FullScreenDialog.top(activity);
        // The entry for 4 channels is the lineup from before Music Hits was added.
        click(find(earlier, "4 channels"));
        click(find(FullScreenDialog.top(activity), "Restore"));
        assertEquals(-1, activity.indexOf("601"));
        // After the restore, 601 is gone and the lineup is back to four channels.
        assertEquals(4, activity.lineup.size());
    }

    @Test public void theSelectorSavesAChosenSet() throws Exception {
        MainActivity activity = start();
        AlertDialog settings = openSettings(activity);
        // Focus on the category row shows its settings alongside, so the value of Choose channels
        // can be read.
        find(settings, "Channels & Guide").requestFocus();
        assertEquals("4", value(settings, "Choose channels"));
        click(find(settings, "Choose channels"));
        AlertDialog selector = FullScreenDialog.top(activity);
        ListView list = first(decor(selector), ListView.class);
        // The selector lists the provider's 12 channels, not just the four chosen.
        assertEquals(12, list.getCount());

        // Typing narrows the rows; OK checks Cartoon Corner off and Learning Kids on.
        EditText field = first(decor(selector), EditText.class);
        field.setText("kids");
        // The filter applies only after SELECTOR_TYPING_MS, so the test advances that much before
        // counting rows.
        idleFor(MainActivity.SELECTOR_TYPING_MS);
        assertEquals(2, list.getCount());
        // A row starts with ☑ when its channel is chosen and ☐ when it is not, so each pick flips
        // that channel.
        pick(list, "\u2611  Cartoon Corner");
        pick(list, "\u2610  Learning Kids");
        click(find(selector, "Save & close (or press Menu)"));
        // Saving replaces 401 with 402 in selected_channels and in the lineup.
        assertEquals(new HashSet<>(Arrays.asList("101", "102", "201", "402")),
                activity.prefs.getStringSet("selected_channels", null));
        assertEquals(-1, activity.indexOf("401"));
        assertTrue(activity.indexOf("402") >= 0);
    }

    @Test public void channelOrderCyclesNumberAToZAndSaved() throws Exception {
        MainActivity activity = start();
        // The saved order is stored before the reload, so the Saved order mode later has something
        // to follow.
        activity.prefs.edit().putString("lineup_order", new JSONArray(Arrays.asList("201", "101", "401", "102")).toString()).commit();
        activity.loadLineup();
        openRow(activity, "Channels & Guide", "Channel order");
        assertEquals("By number", value(FullScreenDialog.top(activity), "Channel order"));
        // By number, 401 sits last as channel 30.
        assertEquals(Arrays.asList("1", "2", "10", "30"), activity.lineupNumbers());

        // A to Z numbers the channels from 1; a channel added meanwhile keeps its own number for the saved order.
        click(find(FullScreenDialog.top(activity), "Channel order"));
        assertEquals(Arrays.asList("Cartoon Corner", "Sports One", "Stand-in News 24", "World Report"),
                Arrays.asList(activity.lineup.get(0).name, activity.lineup.get(1).name, activity.lineup.get(2).name,
                        activity.lineup.get(3).name));
        assertEquals(Arrays.asList("1", "2", "3", "4"), activity.lineupNumbers());
        click(find(FullScreenDialog.top(activity), "Choose channels"));
        AlertDialog selector = FullScreenDialog.top(activity);
        first(decor(selector), EditText.class).setText("business");
        idleFor(MainActivity.SELECTOR_TYPING_MS);
        pick(first(decor(selector), ListView.class), "\u2610  Business Today");
        click(find(selector, "Save & close (or press Menu)"));
        // Business Today (103), added while A to Z is active, sorts first.
        assertEquals(0, activity.indexOf("103"));

        click(find(FullScreenDialog.top(activity), "Channel order"));
        assertEquals("Saved order", value(FullScreenDialog.top(activity), "Channel order"));
        // Saved order follows lineup_order: 201, 101, 401, 102 give 10, 1, 30, 2. Business Today,
        // missing from that order, comes last on its own number 3.
        assertEquals(Arrays.asList("10", "1", "30", "2", "3"), activity.lineupNumbers());
    }

    @Test public void spokenPhrasesDoWhatTheySay() throws Exception {
        MainActivity activity = start();
        // "channel ten" resolves to number 10, which is channel 201.
        activity.voice("channel ten");
        idle();
        assertEquals(activity.indexOf("201"), activity.selected);
        assertTrue(Screens.text(FullScreenDialog.top(activity)).contains("Access needed"));
        FullScreenDialog.top(activity).cancel();

        // The filler word "please" does not stop a name from matching Cartoon Corner.
        activity.voice("cartoon corner please");
        idle();
        assertEquals(activity.indexOf("401"), activity.selected);
        FullScreenDialog.top(activity).cancel();

        activity.enterFullScreen();
        activity.voice("open the guide");
        idle();
        // Opening the guide by voice while watching full screen shows the guide without making it
        // full screen.
        assertFalse(activity.guideFullScreen);
        assertEquals(View.VISIBLE, activity.guide.getVisibility());

        activity.voice("search for sports two");
        await(() -> !activity.channelSearch.isLoading());
        // The best match leads (its row's text may start with the logo's stand-in initials while the logo loads).
        assertEquals("Sports Two", ((ChannelSearchPanel.Row) activity.channelSearch.list.getItemAtPosition(0)).label);
    }

    /** Seeds the stand-in's lineup as a saved provider source keeps it, four channels chosen, and starts the app past the account page. */
    private static MainActivity start() throws Exception {
        // Every request shares this base and differs only in its action parameter.
        String api = provider.base + "/player_api.php?username=demo&password=demo-pass&action=";
        // Category ids map to names, because each stream carries only its category id.
        Map<String, String> groups = new HashMap<>();
        JSONArray categories = new JSONArray(get(api + "get_live_categories"));
        for (int i = 0; i < categories.length(); i++) {
            groups.put(categories.getJSONObject(i).getString("category_id"), categories.getJSONObject(i).getString("category_name"));
        }
        JSONArray streams = new JSONArray(get(api + "get_live_streams"));
        JSONObject[] channels = new JSONObject[streams.length()];
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.getJSONObject(i);
            // Each stream becomes the record the app keeps for a channel, with "ts" as its
            // extension and the archive duration as an int.
            channels[i] = new JSONObject().put("id", s.getString("stream_id")).put("name", s.getString("name"))
                    .put("epg", s.getString("epg_channel_id")).put("number", s.getString("num"))
                    .put("logo", s.getString("stream_icon")).put("category", groups.get(s.getString("category_id")))
                    .put("category_id", s.getString("category_id")).put("ext", "ts")
                    .put("archive", s.getInt("tv_archive_duration"));
        }
        // The guide counts as loaded: these jobs need none.
        provider.lineup(channels).edit()
                .putStringSet("selected_channels", new HashSet<>(Arrays.asList("101", "102", "201", "401")))
                .putLong("xmltv_updated", System.currentTimeMillis()).commit();
        // The app is started only once the seeded preferences are committed.
        return Screens.start();
    }

    private static String get(String address) throws Exception {
        // try-with-resources closes the stream even when reading fails, and the body is decoded as
        // UTF-8.
        try (InputStream in = new URL(address).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Types a query on the search's keyboard and submits it, then waits for the results. */
    private static void type(MainActivity activity, ChannelSearchPanel panel, String query) {
        click(panel.input);
        // The query is entered on the search's own keyboard rather than set on the field directly.
        Screens.type(activity, query);
        await(() -> !panel.isLoading());
        // Rows are laid out before their buttons are reached.
        idleFor(100);
    }

    /** OK on the row of a list whose first line is title. */
    private static void pick(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built from the adapter, so rows that are off screen can be matched too.
            View row = list.getAdapter().getView(i, null, list);
            // Matching the first line plus the line break stops "Music" from matching "Music
            // Hits".
            if (Screens.text(row).startsWith(title + "\n")) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        // A row that is not found fails the test and reports how many rows there were.
        throw new AssertionError("no row " + title + " in " + list.getCount());
    }
}
