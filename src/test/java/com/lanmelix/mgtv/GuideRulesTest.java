/*
 * Robolectric tests that call the guide's static rules and small policy objects directly, with
 * times built from a fixed UTC midnight and no activity started. Each test builds its input
 * (millisecond times, JSON listing rows, Program lists, channels and stations), calls the rule and
 * checks the result against numbers traced by hand. The helpers at the end build encoded JSON
 * rows, Program lists from hour triples, and title lists for comparing order. One test changes the
 * default Locale and puts it back in a finally block, so later tests in the JVM see the locale
 * they started with.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the guide rests on: its window, boxes, chips, downloads, listings and matches. */
@RunWith(RobolectricTestRunner.class)
public class GuideRulesTest {
    private static final long HOUR = 3_600_000L, MINUTE = 60_000L;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * A UTC midnight 20,000 days after the epoch, so every time below is a whole number of hours
     * or minutes past midnight; HOUR is long, so the product does not overflow int.
     */
    private static final long DAY = 20_000 * 24 * HOUR;

    @Test public void theWindowSlidesByHalfHoursWithinTheDay() {
        // 10:10 on that day floors to the 10:00 window.
        long now = DAY + 10 * HOUR + 10 * MINUTE;
        long start = GuideDay.nowWindow(now);
        assertEquals(DAY + 10 * HOUR, start);
        assertEquals(DAY + 12 * HOUR, GuideDay.jump(start, true, now, UTC, 0));
        // A two-hour jump from 21:00 would pass midnight, so the result stops at the 22:00 window,
        // whose end is midnight.
        assertEquals("never past the window that ends at midnight", DAY + 22 * HOUR,
                GuideDay.jump(DAY + 21 * HOUR, true, now, UTC, 0));
        assertEquals("back to midnight without catch-up", DAY, GuideDay.jump(DAY + HOUR, false, now, UTC, 0));
        long catchup = CatchupGuide.earliestWindow(now, 2);
        // Moving focus to one millisecond before the window start slides the window back by one
        // half hour.
        assertEquals(start - GuideDay.HALF_HOUR_MS, GuideDay.slide(start, start - 1, now, UTC, catchup));
        // 19:00 on the day before is kept only because the catch-up limit reaches back that far.
        assertEquals("catch-up reaches into earlier days", DAY - 5 * HOUR, GuideDay.clamp(DAY - 5 * HOUR, now, UTC, catchup));
    }

    @Test public void shortShowsShareABoxShowingWhatIsOn() {
        List<GuideShare.Item> items = Arrays.asList(
                new GuideShare.Item(0, 5 * MINUTE, true, 300, 120),
                new GuideShare.Item(5 * MINUTE, 10 * MINUTE, true, 300, 120),
                new GuideShare.Item(10 * MINUTE, 40 * MINUTE, true, 100, 60));
        // 200 pixels per half hour, so each five-minute show is about 33 pixels wide.
        float px = 200f / (30 * MINUTE);
        List<int[]> cards = GuideShare.plan(items, px, 8);
        assertEquals("the five-minute shows fold into the next box", 1, cards.size());
        assertEquals(2, cards.get(0)[1]);
        // At minute 6 the box shows item 1, the show running from minute 5 to minute 10.
        assertEquals(1, GuideShare.shown(items, cards.get(0), 6 * MINUTE));
    }

    @Test public void chipsPagesAndPosition() {
        int sports = GuideFilters.mask(ChannelCategories.classify("Sports One", null, "Sports").key,
                ChannelCategories.key("Sports"), false);
        assertTrue(GuideFilters.allows(GuideFilters.SPORTS, sports, false, false));
        assertFalse(GuideFilters.allows(GuideFilters.NEWS, sports, false, false));
        assertTrue(GuideFilters.allows(GuideFilters.FAVORITES, sports, true, false));
        // Only the chips whose slots hold a nonzero count appear after "all".
        assertEquals(Arrays.asList("all", "sports", "kids"), GuideFilters.visible(new int[] {5, 0, 0, 2, 0, 0, 0, 0}, "kids"));
        assertEquals(11, GuideFilters.page(9, 12, 5, true));
        // Indices 0 to 4 are zero-based and are shown one-based.
        assertEquals("Channels 1\u20135 of 12", GuideFilters.position(0, 4, 12));
    }

    @Test public void quietDownloadsHoldTheGuideBack() {
        // A guide exactly GUIDE_EVERY_MS old counts as due, which isolates the other conditions
        // checked below.
        long age = QuietDownloads.GUIDE_EVERY_MS;
        // 10,000 ms since start is inside the start grace; 60,000 ms is past it.
        assertFalse("not in the start grace", QuietDownloads.guideAllowed(false, false, 10_000, age, false, 0));
        assertTrue(QuietDownloads.guideAllowed(false, false, 60_000, age, false, 0));
        assertFalse("not while full screen", QuietDownloads.guideAllowed(true, true, 60_000, age, false, 60_000));
        assertFalse("a fresh guide waits", QuietDownloads.guideAllowed(false, false, 60_000, HOUR, false, 0));
        assertTrue("running out, with the buffer ahead", QuietDownloads.guideAllowed(true, false, 60_000, HOUR, true, 9_000));
    }

    @Test public void okOpensLaterProgrammesAndTheGuideReturnsWithinItsWindow() {
        assertTrue(GuideOk.opensDetails(2 * HOUR, 3 * HOUR, 2 * HOUR, HOUR));
        assertFalse("on now: it plays", GuideOk.opensDetails(0 + 1, 2 * HOUR, HOUR, HOUR));
        GuideReturnPolicy policy = new GuideReturnPolicy();
        policy.open(0, "101");
        // The policy was opened at 0; after an interaction at 15,000 ms it is still not due at
        // 30,000 ms but is due at 35,000 ms.
        policy.interact(15_000);
        assertTrue(policy.matches("101") && !policy.due(30_000));
        assertTrue(policy.due(35_000));
        assertFalse(policy.matches("102"));
    }

    @Test public void listingsDecodeBlendAndKeepCatchup() throws Exception {
        // Timestamps are in seconds; Morning keeps catch-up, while the last row has a plain,
        // unencoded title.
        JSONArray rows = new JSONArray()
                .put(row("Morning", 1, 2, 1))
                .put(row("Noon", 2, 3, 0))
                .put(new JSONObject().put("title", "Plain text").put("start_timestamp", 3 * 3600).put("stop_timestamp", 4 * 3600));
        ArrayList<MainActivity.Program> live = new ArrayList<>(), archived = new ArrayList<>();
        MainActivity.readListings("1", new JSONObject().put("epg_listings", rows).toString(), HOUR, live, archived);
        assertEquals("Morning", archived.get(0).title);
        // Morning starts at hour 1, and the HOUR shift moves it to hour 2.
        assertEquals("moved by the shift", 2 * HOUR, archived.get(0).start);
        assertEquals(Arrays.asList("Noon", "Plain text"), Arrays.asList(live.get(0).title, live.get(1).title));

        ArrayList<MainActivity.Program> main = programs("News", 0, 1, "Sport", 1, 2, "Film", 3, 4);
        ArrayList<MainActivity.Program> same = programs("News", 0, 1, "Weather", 2, 3);
        List<MainActivity.Program> kept = MainActivity.blendListings(main, same, false);
        // Sport and Film come from the station row; Weather fills the empty 2–3 slot.
        assertEquals("the station wins and the own row fills its gap",
                Arrays.asList("News", "Sport", "Weather", "Film"), titles(kept));
        ArrayList<MainActivity.Program> other = programs("Cooking", 0, 1, "Travel", 1, 2);
        // The own row's Cooking and Travel replace News and Sport, and Film still fills the 3–4
        // slot.
        assertEquals("own listings that disagree win; the station fills their gaps",
                Arrays.asList("Cooking", "Travel", "Film"), titles(MainActivity.blendListings(main, other, false)));
    }

    @Test public void rescueFindsTheSameNetworkInTheChannelsOwnSource() {
        GuideMatcher.Station scripps = new GuideMatcher.Station("import:a/ScrippsNews.us");
        scripps.originalId = "ScrippsNews.us";
        scripps.scope = "import:a";
        scripps.names.add("Scripps News");
        List<GuideMatcher.Station> stations = Collections.singletonList(scripps);
        // Its source, import:a, is the station's scope, so the rescue may search that source's
        // stations.
        MainActivity.Channel newsy = new MainActivity.Channel("import:a:7", "Newsy", "Newsy", "", "7", "import:a",
                "", "", "", "", 0, Collections.emptyMap());
        assertEquals("import:a/ScrippsNews.us", MainActivity.guideRescue(newsy,
                new GuideMatcher.Catalog<>(stations), stations, Collections.emptySet(), "us"));
        MainActivity.Channel provider = new MainActivity.Channel("7", "Newsy", "Newsy", "", "7", "", "", "", "",
                "", 0, Collections.emptyMap());
        // Same number and name, but an empty source, so stations scoped to import:a are not
        // offered.
        assertEquals("another source's stations are not the provider's", null, MainActivity.guideRescue(provider,
                new GuideMatcher.Catalog<>(stations), stations, Collections.emptySet(), "us"));
    }

    @Test public void aCoastFeedIsPreferredOnlyWhereThereAreCoastFeeds() {
        MainActivity.Channel bbc = new MainActivity.Channel("5", "BBC One", "BBC One", "", "5", "", "", "", "", "", 0,
                Collections.emptyMap());
        // Kept so that the finally block can restore it for the rest of the JVM.
        Locale here = Locale.getDefault();
        try {
            Locale.setDefault(Locale.UK);
            assertEquals("a TV in the UK has no coast feed to prefer", "", MainActivity.guideChannel(bbc).preferredFeed);
            Locale.setDefault(Locale.US);
            assertFalse(MainActivity.guideChannel(bbc).preferredFeed.isEmpty());
        } finally {
            Locale.setDefault(here);
        }
    }

    /**
     * Titles are encoded with epgBase64 as the decoder expects, and hours are turned into seconds.
     */
    private static JSONObject row(String title, int fromHour, int toHour, int archive) throws Exception {
        return new JSONObject().put("title", MainActivity.epgBase64(title)).put("start_timestamp", fromHour * 3600L)
                .put("stop_timestamp", toHour * 3600L).put("has_archive", archive);
    }

    /**
     * Reads the specs as title, start hour, end hour triples, all on channel "1".
     */
    private static ArrayList<MainActivity.Program> programs(Object... spec) {
        ArrayList<MainActivity.Program> out = new ArrayList<>();
        for (int i = 0; i < spec.length; i += 3) {
            out.add(new MainActivity.Program("1", (String) spec[i], "", (Integer) spec[i + 1] * HOUR, (Integer) spec[i + 2] * HOUR));
        }
        return out;
    }

    private static List<String> titles(List<MainActivity.Program> programs) {
        ArrayList<String> out = new ArrayList<>();
        for (MainActivity.Program program : programs) out.add(program.title);
        return out;
    }
}
