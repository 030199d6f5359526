/*
 * Plain JUnit tests, with no activity, of the rules the channel features rest on. CategoryEdits
 * keeps only the user's overrides of the automatic category answer, and ChannelPicker merges
 * copies of a channel and ranks search hits. LineupHistory keeps recent lineups per profile, and
 * LineupRemovals tracks removed ids per source. ProviderCatalog filters and numbers a catalog,
 * VoiceCommand parses phrases, and RemoteChannelPick resolves a spoken number. Every input is
 * built inline, so each expected value can be traced from the literals.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/** The rules search, categories, lineups, the selector and voice rest on. */
public class ChannelRulesTest {

    @Test public void categoryEditsKeepOnlyWhereTheUserDisagrees() {
        // Text that is not JSON gives an empty set of edits rather than an error.
        CategoryEdits edits = CategoryEdits.parse("not json");
        // The third argument is the user's answer and the fourth is the automatic one. So a is
        // taken out of news and b is added. For c the two answers agree, so no entry is kept.
        edits.set("news", "a", false, true);
        edits.set("news", "b", true, false);
        edits.set("news", "c", true, true);
        assertFalse(edits.in("news", "a", true));
        assertTrue(edits.in("news", "b", false));
        // An edit in one category leaves other categories on their automatic answer.
        assertTrue(edits.in("sports", "a", true));
        // Only b is reported as added: a is a removal, and c holds no edit.
        assertEquals(Collections.singleton("b"), edits.added("news"));

        // The edits survive a round trip through json().
        CategoryEdits again = CategoryEdits.parse(edits.json());
        // Going back to the automatic answer drops the entry; an emptied category is no edit.
        again.set("news", "a", true, true);
        again.set("news", "b", false, false);
        // Setting a and b back to their automatic answers removes both entries, so news counts as
        // unedited.
        assertFalse(again.edited("news"));
        // reset() clears the category, so a follows its automatic answer again.
        edits.reset("news");
        assertTrue(edits.in("news", "a", true));
    }

    @Test public void extrasOfferOneCopyOfChannelsNotYetShown() {
        List<CategoryEdits.Candidate> candidates = Arrays.asList(
                new CategoryEdits.Candidate("1", "US: CNN HD", true, false),
                new CategoryEdits.Candidate("2", "Fox News", true, true),
                new CategoryEdits.Candidate("3", "MSNBC", false, false),
                new CategoryEdits.Candidate("4", "CNBC (East)", true, false),
                new CategoryEdits.Candidate("5", "CNBC West", true, false),
                new CategoryEdits.Candidate("6", "Newsmax", true, false));
        // Id 1 is left out by the shown key passed in, id 2 by its second flag and id 3 by its
        // first flag. Id 5 is left out as a second copy of id 4's channel. That leaves 4 and 6,
        // and a limit of 1 keeps only 4.
        assertEquals(Arrays.asList("4", "6"), CategoryEdits.extras(candidates, Collections.singleton("cnn"), 5));
        assertEquals(Collections.singletonList("4"), CategoryEdits.extras(candidates, Collections.singleton("cnn"), 1));
    }

    @Test public void thePickerMergesCopiesAndAddsTheBestOne() {
        List<ChannelPicker.Entry> rows = ChannelPicker.build(Arrays.asList(
                new ChannelPicker.Source("1", "US| CNN SD", "News", ""),
                new ChannelPicker.Source("2", "US: CNN FHD", "News", ""),
                new ChannelPicker.Source("3", "CNN", "News", ""),
                new ChannelPicker.Source("4", "24 Kitchen", "Food", ""),
                new ChannelPicker.Source("5", "ABC News", "News", "wabc"),
                new ChannelPicker.Source("6", "Newsmax", "News", "")));
        // Sources 1 and 2 merge into one C row, while source 3 keeps a row of its own. The name
        // starting with a digit goes under "#", after the letters.
        assertEquals(Arrays.asList("A", "C", "C", "N", "#"), Arrays.asList(rows.get(0).letter, rows.get(1).letter,
                rows.get(2).letter, rows.get(3).letter, rows.get(4).letter));
        // The test does not fix the order of the two C rows, so the merged row is found by its two
        // ids.
        ChannelPicker.Entry copies = rows.get(1).ids.size() == 2 ? rows.get(1) : rows.get(2);
        // The label counts the copies and lists their quality tags.
        assertEquals("2 copies \u00b7 SD, FHD", copies.copiesLabel());

        Set<String> selected = new HashSet<>(Collections.singleton("1"));
        // With one copy selected, toggling removes every copy and returns false. Toggling again
        // adds back only the better copy, id 2.
        assertFalse(ChannelPicker.toggle(copies, selected));
        assertTrue(selected.isEmpty());
        assertTrue(ChannelPicker.toggle(copies, selected));
        assertEquals(Collections.singleton("2"), selected);

        // Starts of a name rank before starts of a word; the extra text is searched too.
        List<ChannelPicker.Entry> news = ChannelPicker.filter(rows, "news", null, null);
        // "newsmax" starts with the query, so it ranks before "abc news", where the query only
        // starts a word.
        assertEquals(Arrays.asList("newsmax", "abc news"), Arrays.asList(news.get(0).sortKey, news.get(1).sortKey));
        // "wabc" appears only in source 5's extra text, and that text is searched too.
        assertEquals(1, ChannelPicker.filter(rows, "wabc", null, null).size());
        // With an empty query and the selected set {2}, only the row that holds id 2 remains.
        assertEquals(1, ChannelPicker.filter(rows, "", null, selected).size());
        // No row starts with D, so the position is 3, the N row that comes next.
        assertEquals(3, ChannelPicker.letterPosition(rows, "D"));
        assertEquals(4, ChannelPicker.letterPosition(rows, "#"));
        assertEquals(Integer.valueOf(2), ChannelPicker.countByLetter(rows).get("C"));
    }

    /**
     * Entry times are the numbers passed to push(), so the oldest surviving time can be checked
     * exactly.
     */
    @Test public void lineupHistoryKeepsFiveDistinctLineupsPerProfile() {
        String history = LineupHistory.push(null, "kids", Collections.singleton("k"), 1);
        for (int i = 0; i < 7; i++) history = LineupHistory.push(history, "default", Collections.singleton("c" + i), 10 + i);
        // Pushing c6 again, a lineup already kept, adds nothing new: the entry keeps time 16
        // rather than 99.
        history = LineupHistory.push(history, "default", Collections.singleton("c6"), 99);
        List<LineupHistory.Entry> mine = LineupHistory.entries(history, "default");
        // Eight lineups were pushed for the default profile, and five are kept.
        assertEquals(5, mine.size());
        assertEquals(Collections.singleton("c6"), mine.get(0).channels);
        assertEquals(16, mine.get(0).time);
        assertEquals(1, LineupHistory.entries(history, "kids").size());
        // An empty lineup is not recorded: the history string comes back unchanged.
        assertEquals(history, LineupHistory.push(history, "default", Collections.emptySet(), 100));
    }

    @Test public void removalsFollowReAdds() throws Exception {
        JSONObject all = LineupRemovals.apply(new JSONObject(), "src", new HashSet<>(Arrays.asList("a", "b")),
                Collections.emptySet());
        // apply() changes the object passed in. Here c is removed and a is re-added, which leaves
        // b and c.
        LineupRemovals.apply(all, "src", Collections.singleton("c"), Collections.singleton("a"));
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), LineupRemovals.of(all, "src"));
        // A source with no removals gives an empty set.
        assertTrue(LineupRemovals.of(all, "other").isEmpty());
    }

    @Test public void browseAllFiltersGroupsAndNumbers() {
        ProviderCatalog catalog = new ProviderCatalog(Arrays.asList(
                new ProviderCatalog.Entry("1", "US: CNN HD", "News", false),
                new ProviderCatalog.Entry("2", "CNN FHD", "News", false),
                new ProviderCatalog.Entry("3", "UK: BBC One", "UK", true),
                new ProviderCatalog.Entry("4", "ESPN", "", false)));
        ProviderCatalog.Filter everything = new ProviderCatalog.Filter("", ProviderCatalog.ALL, false, false);
        // Entry 4's blank group is reported as NO_GROUP.
        assertEquals(4, catalog.groups(everything).size());
        assertEquals(ProviderCatalog.NO_GROUP, catalog.channels(everything).get(3).group);
        // The padded query and the two flags leave only entry 1, even though entry 2's name
        // matches too.
        ProviderCatalog.Filter narrow = new ProviderCatalog.Filter(" cnn ", ProviderCatalog.ALL, true, true);
        assertEquals(2, catalog.groups(narrow).size());
        assertEquals("1", catalog.channels(narrow).get(0).id);
        assertEquals(1, catalog.channels(narrow).size());
        // The flags that narrowed the earlier query leave the UK group with no channels.
        assertEquals(0, catalog.channels(new ProviderCatalog.Filter("", "UK", true, false)).size());
        // "abc" is skipped, and the next number after 4 and 12.5 is 13. An empty list starts at 1.
        assertEquals("13", ProviderCatalog.nextNumber(Arrays.asList("4", "12.5", "abc")));
        assertEquals("1", ProviderCatalog.nextNumber(Collections.emptyList()));
    }

    @Test public void voicePhrasesParseToTheirKinds() {
        String[][] said = {
                {"channel seven", "channel_number:7"},
                {"five five nine", "channel_number:559"},
                {"ok please open the guide now", "open:guide"},
                {"show me movies", "open:movies"},
                {"search for the news hour", "search:the news hour"},
                {"play hbo us", "channel:hbo[us]"},
                {"cnn international", "channel:cnn[intl]"},
                {"turn captions off", "captions:off"},
                {"sleep in half an hour", "sleep:30"},
                {"turn off the tv after this show", "sleep:show"},
                {"cancel the sleep timer", "sleep:0"},
                {"turn off the tv", "none:tv_power"},
                {"make it louder", "action:volup"},
                {"stop it", "action:pause"},
                {"go back to the last channel", "action:last"},
                {"thanks", "none:empty"},
        };
        // Each result prints as kind:value, and the phrase serves as the failure message. Fillers
        // such as "ok please" and "now" do not change the result "open:guide".
        for (String[] phrase : said) assertEquals(phrase[0], phrase[1], VoiceCommand.parse(phrase[0]).toString());
    }

    @Test public void aSpokenNumberPicksByNumberFirst() {
        List<RemoteChannelPick.Channel> lineup = Arrays.asList(
                new RemoteChannelPick.Channel("a", "Fox 5", "5", "", "", 0),
                new RemoteChannelPick.Channel("b", "Channel 5", "7", "", "", 1));
        // "5" matches entry a's number rather than entry b's name "Channel 5", so the number wins.
        assertEquals("a", RemoteChannelPick.pick("5", lineup).chosen.id);
        // A number that nothing carries yields no chosen channel rather than a guess.
        assertNull(RemoteChannelPick.pick("9", lineup).chosen);
    }
}
