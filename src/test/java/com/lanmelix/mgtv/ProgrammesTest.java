/*
 * Robolectric UI tests that start MainActivity against the StandIn provider server. Each starts
 * from the four-channel lineup that start seeds, with their guide ids and archive days. The tests
 * cover the programme page and its schedule, catch-up through the access check and then directly
 * through catchupAddress, the Tonight cards, a reminder that counts down and switches, and guide
 * listings matched by hand. The provider rule is shared by the whole class, while FreshApp runs
 * around each test.
 */
package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.await;
import static com.lanmelix.mgtv.Screens.click;
import static com.lanmelix.mgtv.Screens.decor;
import static com.lanmelix.mgtv.Screens.first;
import static com.lanmelix.mgtv.Screens.idle;
import static com.lanmelix.mgtv.Screens.idleFor;
import static com.lanmelix.mgtv.Screens.press;
import static com.lanmelix.mgtv.StandIn.channel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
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
import java.util.List;
import java.util.TimeZone;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the app's start on the provider stand-in: programme pages and the channel's
 * schedule, catch-up, Tonight, reminders and fixing guide listings by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ProgrammesTest {
    /**
     * As a ClassRule, one provider serves every test in the class, whereas FreshApp wraps each
     * test on its own.
     */
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();
    private static final long HALF_HOUR = 1_800_000, DAY = 86_400_000;

    @Test public void aProgrammePageActsAndTheScheduleLoadsEarlier() throws Exception {
        MainActivity activity = start();
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right moves focus to the next programme cell, and the cell's tag is the Program it
        // shows.
        MainActivity.Program later = (MainActivity.Program) activity.guideFocusView().getTag();
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        View page = decor(FullScreenDialog.top(activity));

        // Record stops at the access check, with its message on the page.
        click(page, "Record");
        // The expected text comes from the client's own access message, so the test does not
        // hard-code it.
        String refused = HouseholdClient.get(activity).accessMessage();
        await(() -> Screens.text(page).contains(refused));

        click(page, "Remind me");
        // Reminders are keyed as the channel id, "@", then the programme start in milliseconds.
        assertTrue(activity.reminders().has("101@" + later.start));
        assertTrue(Screens.text(page).contains("Cancel reminder"));

        // The schedule marks the reminder; "Load earlier" adds what News 24's archive keeps.
        click(page, "Schedule");
        ListView list = first(decor(FullScreenDialog.top(activity)), ListView.class);
        // Schedule rows are the adapter items' strings, so the reminder shows as the " · Reminder"
        // suffix on the title.
        assertTrue(rows(list), rows(list).contains(later.title + " \u00b7 Reminder"));
        assertFalse(rows(list).contains("Catch-up"));
        // Before the click nothing in the list is marked as catch-up. Clicking the first row loads
        // the earlier programmes, and afterwards the list still opens with the Load earlier row.
        list.performItemClick(null, 0, 0);
        await(() -> rows(list).contains("\u00b7 Catch-up"));
        assertTrue(rows(list).startsWith("\u2039 Load earlier programmes"));
    }

    @Test public void catchUpAsksTheAccessCheckAndItsAddressPlays() throws Exception {
        MainActivity activity = start();
        long now = System.currentTimeMillis();
        // Starting one hour before the current window, the programme ended at least half an hour
        // ago.
        long start = GuideDay.floorHalfHour(now) - 2 * HALF_HOUR;
        MainActivity.Program past = new MainActivity.Program("101", "News at the Hour", "", start, start + HALF_HOUR);
        activity.showProgramme(activity.indexOf("101"), past);
        idle();
        click(activity, "Catch-up");
        // Through the UI, catch-up stops at the access check.
        assertTrue(Screens.screen(activity).contains("Access needed"));

        // Behind the check: the provider's catch-up days and zone (get_live_streams, server_info) make an address that plays.
        CredentialStore.Credentials login = activity.providerCredentials.current();
        MainActivity.Channel news = activity.lineup.get(activity.indexOf("101"));
        // catchupAddress is called directly with the saved login, skipping the check, and the
        // address it returns is fetched from the provider.
        HttpURLConnection stream = (HttpURLConnection) new URL(activity.catchupAddress(login, news, past, now)).openConnection();
        try (InputStream in = stream.getInputStream()) {
            assertEquals("video/mp2t", stream.getContentType());
            // A transport stream begins each packet with the sync byte 0x47, so this first byte
            // shows that real stream data came back.
            assertEquals(0x47, in.read());
        } finally {
            stream.disconnect();
        }
        // Building the address stores the catch-up index under CATCHUP_INDEX. It holds 101's 7
        // archive days, 0 for 202, and the provider's UTC zone.
        CatchupIndex index = CatchupIndex.decode(activity.prefs.getString(MainActivity.CATCHUP_INDEX, ""));
        assertEquals(7, index.daysFor("101"));
        assertEquals(0, index.daysFor("202"));
        assertEquals("UTC", index.timeZone);
        // Channel 102 was seeded with 3 archive days, so a programme from 4 days ago must be
        // refused with an IOException.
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
        press(activity, KeyEvent.KEYCODE_MENU);
        click(activity, "Tonight");
        AlertDialog tonight = FullScreenDialog.top(activity);
        String text = Screens.text(tonight);
        assertTrue(text, text.contains("Tonight") && text.contains("Stand-in News 24") && text.contains("Sports One"));
        View card = decor(tonight).findFocus();
        // The title is the second child of the focused card, and the programme page that opens
        // must show it.
        String title = ((TextView) ((ViewGroup) card).getChildAt(1)).getText().toString();
        click(card);
        assertTrue(Screens.screen(activity).contains("Remind me"));
        assertTrue(Screens.screen(activity).contains(title));
    }

    @Test public void aReminderCountsDownThenSwitches() throws Exception {
        MainActivity activity = start();
        MainActivity.Channel sports = activity.lineup.get(activity.indexOf("201"));
        long now = System.currentTimeMillis();
        // The programme starts 1.5 s from now, so the reminder is due within the sleep below.
        MainActivity.Program soon = new MainActivity.Program("201", "Goals of the Week", "", now + 1_500, now + 3_600_000);
        assertTrue(activity.toggleReminder(sports, soon));
        List<String[]> rows = activity.reminderRows();
        assertEquals(1, rows.size());
        assertEquals("Goals of the Week", rows.get(0)[1]);
        assertEquals("201", rows.get(0)[3]);

        // At its start the card counts down and the reminder leaves the list.
        Thread.sleep(1_600);
        idleFor(1_600);
        String card = Screens.screen(activity);
        // The card's countdown begins at the text ReminderSwitch.label(10) gives, and the reminder
        // has already left the list.
        assertTrue(card, card.contains("Goals of the Week") && card.contains(ReminderSwitch.label(10)));
        assertTrue(activity.reminderRows().isEmpty());

        // Then the switch: tune and its access check.
        idleFor((ReminderSwitch.SECONDS + 1) * 1_000L);
        assertTrue(Screens.screen(activity).contains("Access needed"));
        assertEquals(activity.indexOf("201"), activity.selected);
        // A channel id that is not in the lineup gets the lineup message from reminderSwitch.
        assertEquals("This channel isn't in your lineup right now.", activity.reminderSwitch("777"));
    }

    @Test public void aHandMadeGuideMatchSticksAfterARefresh() throws Exception {
        MainActivity activity = start();
        assertEquals("", activity.guideMappings.optString("999"));
        press(activity, KeyEvent.KEYCODE_9);
        press(activity, KeyEvent.KEYCODE_9);
        // Typing 9 and 9 and then waiting DIGITS_MS tunes the channel numbered "99", Local Access,
        // which was seeded with no guide id.
        idleFor(MainActivity.DIGITS_MS);
        press(activity, KeyEvent.KEYCODE_MENU);
        click(activity, "Channel details");
        View details = decor(FullScreenDialog.top(activity));
        await(() -> Screens.text(details).contains("No guide station carries the name or guide id of Local Access."));

        // The search by the channel's own name finds nothing, and says so.
        click(details, "Fix guide listings");
        AlertDialog fix = FullScreenDialog.top(activity);
        // The first search uses the channel's own name and finds no station.
        await(() -> Screens.text(fix).contains("No guide station found."));
        ListView list = first(decor(fix), ListView.class);
        first(decor(fix), EditText.class).setText("Music Hits");
        await(() -> rows(list).contains("(hits.standin)"));
        list.performItemClick(null, 0, 0);
        click(fix, "Save");
        await(() -> !fix.isShowing());
        // The chosen station is saved as the channel's mapping, and the channel id goes into the
        // set of mappings made by hand.
        assertEquals("hits.standin", activity.guideMappings.optString("999"));
        assertTrue(activity.prefs.getStringSet("manual_guide_mapping_ids", null).contains("999"));

        // A forced guide refresh must keep the hand-made match, and the row then shows a programme
        // from that station.
        activity.refreshGuide(true);
        await(() -> !activity.guideLoading);
        assertEquals("hits.standin", activity.guideMappings.optString("999"));
        assertTrue(Screens.text(activity.guideRows).contains("Top 20 Countdown"));
    }

    @Test public void aStationChosenByHandIsWhatTheGuideShows() throws Exception {
        MainActivity activity = start();
        // Waiting GUIDE_INTEREST_MS lets the guide load 101's listings into guideCache before the
        // rows are read.
        idleFor(MainActivity.GUIDE_INTEREST_MS);
        await(() -> !activity.guideCache.optString("101", "").isEmpty());
        assertTrue(row(activity, "101").contains("News Review"));
        press(activity, KeyEvent.KEYCODE_MENU);
        click(activity, "Channel details");
        toggleWorldReport(activity);
        // The details page names the station and marks the match as chosen by hand.
        assertTrue(Screens.text(FullScreenDialog.top(activity)).contains("Listings: world.standin \u00b7 chosen by hand"));
        String shown = row(activity, "101");
        assertTrue(shown, shown.contains("Global Business") && !shown.contains("News Review"));

        // Save with none chosen gives the channel back to automatic matching.
        toggleWorldReport(activity);
        // The second toggle unchecks World Report, and saving with nothing checked returns 101 to
        // "news24.standin", the guide id it was seeded with.
        assertEquals("news24.standin", activity.guideMappings.optString("101"));
        assertTrue(row(activity, "101").contains("News Review"));
    }

    /** From the channel's details: Fix guide listings, search World Report, OK on its row (checks or unchecks it), Save. */
    private static void toggleWorldReport(MainActivity activity) {
        click(decor(FullScreenDialog.top(activity)), "Fix guide listings");
        AlertDialog fix = FullScreenDialog.top(activity);
        ListView list = first(decor(fix), ListView.class);
        first(decor(fix), EditText.class).setText("World Report");
        // The search has settled only once World Report is the first row, which is the row the
        // click below takes.
        await(() -> rows(list).startsWith("World Report (world.standin)"));
        list.performItemClick(null, 0, 0);
        click(fix, "Save");
        await(() -> !fix.isShowing());
    }

    /** The titles the guide shows in a channel's row. */
    private static String row(MainActivity activity, String channelId) {
        StringBuilder out = new StringBuilder();
        for (View cell : Screens.all(activity.guideRows, View.class)) {
            Object tag = cell.getTag();
            // Only cells tagged with a Program of the given channel are gathered, so titles from
            // other rows stay out.
            if (tag instanceof MainActivity.Program && channelId.equals(((MainActivity.Program) tag).channelId)) {
                out.append(Screens.text(cell)).append('\n');
            }
        }
        return out.toString();
    }

    /** Seeds the lineup and the provider login as a saved provider source keeps them, starts the app and waits for the guide. */
    private static MainActivity start() throws Exception {
        // The last argument is the channel's archive days, as the catch-up test shows: 7 for 101,
        // 3 for 102 and 0 for the local channel.
        return provider.guide(channel("101", "Stand-in News 24", "news24.standin", "1", "News", 7),
                channel("102", "World Report", "", "2", "News", 3),
                channel("201", "Sports One", "sports1.standin", "10", "Sports", 2),
                channel("999", "Local Access", "", "99", "Local", 0));
    }

    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        // The rows are the adapter items' toString values, one per line, which is the form the
        // schedule and search checks match against.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(list.getAdapter().getItem(i)).append('\n');
        return out.toString();
    }
}
