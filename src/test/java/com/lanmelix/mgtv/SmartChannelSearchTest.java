/*
 * Checks channel-search scoring tiers, whole-number matching, the normalizing helpers the category
 * rules share, spoken channel picks, and that cached search entries score the same after a write
 * and read. Most tests go through the score helper, which builds a Query and a Prepared entry from
 * plain strings. Each assertion then reads as query, channel name, metadata and tags against the
 * expected score.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class SmartChannelSearchTest {
    /**
     * Passes display as both Prepared name arguments and turns the varargs tags into a HashSet, so
     * giving no tags means an empty set.
     */
    private static int score(String query, String display, String metadata, String... tags) {
        return SmartChannelSearch.score(new SmartChannelSearch.Query(query), new SmartChannelSearch.Prepared(
                display, display, metadata, new java.util.HashSet<>(Arrays.asList(tags))));
    }

    /**
     * Expected scores step down by 100, from 1000 for an exact name to 300 for a tag-only hit. A
     * partial word match lands between 100 and 500, and no match or a blank query scores 0.
     */
    @Test public void scoresRankNameIdentityWordsMetadataAndTags() {
        assertEquals(1000, score("espn", "ESPN", ""));
        // Country tag, quality marker and a known alias fold into the network identity.
        assertEquals(900, score("espn", "US| ESPN FHD", ""));
        assertEquals(900, score("fox sports 1", "FS1 HD", ""));
        assertEquals(800, score("fox sp", "Fox Sports 2", ""));
        assertEquals(700, score("sports 2", "Fox Sports 2", ""));
        assertEquals(600, score("wild geo", "Nat Geo Wild East", ""));
        assertEquals(500, score("foxnews", "Fox News Channel", ""));
        // "waga atlanta" matches only through the metadata string, not the display name "FOX 5",
        // which gives the 400 tier.
        assertEquals(400, score("waga atlanta", "FOX 5", "WAGA-TV Atlanta"));
        assertEquals(300, score("news", "CNN", "", "news"));
        // A feed word is not part of the identity: "HBO West" finds "HBO East" when it is all there is.
        assertEquals(900, score("hbo west", "HBO East", ""));
        // Only "fox" of "fox soccer" is in the name, so the test pins a range rather than an exact
        // score.
        int partial = score("fox soccer", "Fox Sports East", "");
        assertTrue(partial >= 100 && partial < 500);
        assertEquals(0, score("hbo", "CNN", ""));
        // A whitespace-only query scores 0 instead of matching every channel.
        assertEquals(0, score("  ", "CNN", ""));
    }

    /**
     * "2" does not match the "24" in "Fox 24/7", and "fox2" matches "Fox 2" exactly but not "Fox
     * 24/7". The glued "espn2" gets the same 500 as the joined "foxnews" case.
     */
    @Test public void aNumberMatchesOnlyAWholeNumber() {
        assertEquals(0, score("2", "Fox 24/7", ""));
        assertEquals(0, score("fox2", "Fox 24/7", ""));
        assertEquals(1000, score("fox2", "Fox 2", ""));
        assertEquals(500, score("espn2", "ESPN 2 Deportes", ""));
    }

    @Test public void normalAndIdentityFeedTheCategoryRules() {
        // Expected result: lowercase, with "&" and the middle dot dropped and single spaces
        // between words.
        assertEquals("games ppv nfl", SmartChannelSearch.normal("Games & PPV \u00b7 NFL"));
        assertEquals(ChannelCategories.LOOPS, ChannelCategories.key("24/7 Channels"));
        // The country prefix and the bracketed feed are stripped, leaving the lowercased network
        // name.
        assertEquals("espn", SmartChannelSearch.identityName("USA: ESPN (East)"));
        assertEquals(ChannelCategories.SPORTS, ChannelCategories.classify("US| ESPN FHD", null, "").key);
    }

    @Test public void spokenPicksUseThePickAndMatchThresholds() {
        // The last Channel argument runs 0 to 3 in list order; the HBO pair and the Fox Sports
        // pair give one same-identity case and one tie.
        List<RemoteChannelPick.Channel> lineup = Arrays.asList(
                new RemoteChannelPick.Channel("1", "HBO East", "501", "", "", 0),
                new RemoteChannelPick.Channel("2", "HBO West", "502", "", "", 1),
                new RemoteChannelPick.Channel("3", "Fox Sports 1", "83", "", "", 2),
                new RemoteChannelPick.Channel("4", "Fox Sports 2", "84", "", "", 3));
        // One identity counts once: the first in lineup order is chosen.
        assertEquals("1", RemoteChannelPick.pick("hbo", lineup).chosen.id);
        // "fox sports" fits Fox Sports 1 and 2 equally, so nothing is chosen and both are offered
        // as choices.
        RemoteChannelPick.Result tied = RemoteChannelPick.pick("fox sports", lineup);
        assertNull(tied.chosen);
        assertEquals(2, tied.choices.size());
        // A partial match ranks but is never picked.
        assertNull(RemoteChannelPick.pick("fox soccer", lineup).chosen);
        assertEquals(2, RemoteChannelPick.rank("fox soccer", lineup, 5).size());
    }

    /**
     * Writes one Prepared entry with SearchIndexCache under the build's schema, keyed "waga", and
     * reads it back. Each query (metadata, name prefix, tag, name) must then score the same on the
     * restored entry as on the original.
     */
    @Test public void restoredEntriesScoreAsPreparedOnes() throws Exception {
        Set<String> tags = Collections.singleton("news");
        SmartChannelSearch.Prepared prepared =
                new SmartChannelSearch.Prepared("FOX 5", "US: FOX 5 Atlanta", "WAGA-TV, Atlanta!", tags);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SearchIndexCache.write(out, BuildConfig.SEARCH_INDEX_SCHEMA,
                Collections.singletonList(new SearchIndexCache.Record("waga", "sig", prepared)));
        Map<String, SmartChannelSearch.Prepared> back = SearchIndexCache.readAll(
                new ByteArrayInputStream(out.toByteArray()), BuildConfig.SEARCH_INDEX_SCHEMA);
        for (String query : new String[] {"waga", "fox 5 atl", "news", "fox"}) {
            SmartChannelSearch.Query q = new SmartChannelSearch.Query(query);
            // The query is the assertion message, so a failure names the query that scored
            // differently.
            assertEquals(query, SmartChannelSearch.score(q, prepared),
                    SmartChannelSearch.score(q, back.get("waga")));
        }
    }
}
