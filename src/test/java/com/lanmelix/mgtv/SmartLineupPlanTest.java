/*
 * Builds a MainActivity.SmartLineupPlan from provider rows of id, name, category and guide id, and
 * checks the order, display names and backups it derives. The plan() helper turns each row into a
 * JSONObject, creates the plan for a market key and calls prepare before any field is read. It
 * runs under Robolectric.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The smart lineup a TV-service login starts with. */
@RunWith(RobolectricTestRunner.class)
public class SmartLineupPlanTest {
    /**
     * Rows cover a duplicate ESPN, an adult channel, a local station with a guide id, a game-pass
     * event, a talk channel, and East and West HBO feeds.
     */
    private static final String[][] PROVIDER = {
            {"1", "US: ESPN HD", "Sports", ""},
            {"2", "ESPN", "Sports", ""},
            {"3", "ESPN 2", "Sports", ""},
            {"4", "CNN", "News", ""},
            {"5", "XXX Hot", "Adult", ""},
            {"6", "WSB-TV Atlanta", "Locals", "WSB.us"},
            {"7", "NFL 01: Bears vs Packers", "NFL Game Pass", ""},
            {"8", "Weekend Talk", "Entertainment", ""},
            {"10", "HBO East", "Movies", ""},
            {"11", "HBO West", "Movies", ""},
    };

    @Test public void networksComeOnceUnderTheirNamesWithLocalsOfTheHomeMarketFirst() throws Exception {
        MainActivity.SmartLineupPlan plan = plan("atlanta-ga", PROVIDER);
        // With market "atlanta-ga" the Atlanta local 6 leads. Row 2 drops as a copy of 1, and 5,
        // 7, 8 and 11 are left out of the order.
        assertEquals(Arrays.asList("6", "4", "1", "3", "10"), plan.order);
        assertEquals("ESPN", plan.names.getString("1"));
        assertEquals("ESPN 2", plan.names.getString("3"));
        assertEquals("HBO", plan.names.getString("10"));
        // Another copy of a network backs it up; a West feed is no backup for East.
        assertEquals("{\"1\":[\"2\"]}", plan.backups.toString());

        // With no market the local 6 is not placed at all, while the rest keep the same order.
        assertEquals(Arrays.asList("4", "1", "3", "10"), plan("", PROVIDER).order);
    }

    @Test public void withoutRecommendedNetworksEveryEligibleChannelStays() throws Exception {
        MainActivity.SmartLineupPlan plan = plan("", new String[][] {
                {"101", "Stand-in News 24", "News", "news24.standin"},
                {"102", "XXX Hot", "Adult", ""},
                {"103", "24/7 Cartoons", "Kids", ""},
                {"104", "Music Hits", "Music", "hits.standin"}});
        // With no known network here, the adult and 24/7 rows go, the other two keep their order,
        // and no names are set.
        assertEquals(Arrays.asList("101", "104"), plan.order);
        assertEquals(0, plan.names.length());
    }

    private static MainActivity.SmartLineupPlan plan(String market, String[][] rows) throws Exception {
        List<JSONObject> channels = new ArrayList<>();
        for (String[] row : rows) {
            channels.add(new JSONObject().put("id", row[0]).put("name", row[1]).put("category", row[2]).put("epg", row[3]));
        }
        MainActivity.SmartLineupPlan plan = new MainActivity.SmartLineupPlan(market);
        plan.prepare(channels, new ProviderSetupRequest(60_000));
        return plan;
    }
}
