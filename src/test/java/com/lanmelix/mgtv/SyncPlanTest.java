/*
 * Unit tests for SyncPlan. A Book holds per-setting times and favorites; scan dates changes in a
 * local state, message wraps a book and state, valid checks a message, and apply merges an
 * incoming message into a local book. Helpers build single-profile states and call apply with a
 * one-profile registry, source src, and the fixed arguments 500 and 12. With those arguments, 13
 * channel removals are held and 2 are applied.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SyncPlanTest {
    /**
     * Builds a Book from five empty JSON objects and the given baseline. The first test shows that
     * a first scan dates newly seen values at this baseline rather than at the scan time.
     */
    private static SyncPlan.Book book(long baseline) {
        return new SyncPlan.Book(new JSONObject(), new JSONObject(), new JSONObject(), new JSONObject(), new JSONObject(), baseline);
    }

    private static JSONObject typed(String type, Object value) throws Exception {
        return new JSONObject().put("type", type).put("value", value);
    }

    /** A sync state with one profile whose settings are given as key, typed value pairs. */
    private static JSONObject state(String profile, Object... settings) throws Exception {
        JSONObject values = new JSONObject();
        // Settings come as alternating key and value arguments; an odd count would throw on
        // settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) values.put((String) settings[i], settings[i + 1]);
        // Top-level values and channels start empty, and contentSource is fixed to src, matching
        // the source that apply is given.
        return new JSONObject().put("values", new JSONObject()).put("channels", new JSONObject())
                .put("contentSource", "src").put("profiles", new JSONObject()
                        .put(profile, new JSONObject().put("name", profile).put("settings", values)));
    }

    private static JSONObject message(SyncPlan.Book b, JSONObject state, String pin) throws Exception {
        // Wraps the state with a sender and provider; SyncPlan.message then adds the book's data,
        // including the times that valid requires, and the given pin.
        return SyncPlan.message(b, new JSONObject().put("from", "Den").put("provider", "p").put("state", state), pin);
    }

    /**
     * Maps each id to itself, as when both sides use the same channel ids.
     */
    private static Map<String, String> identity(String... ids) {
        Map<String, String> map = new HashMap<>();
        for (String id : ids) map.put(id, id);
        return map;
    }

    private static Set<String> channels(int from, int to) {
        Set<String> out = new HashSet<>();
        for (int i = from; i < to; i++) out.add("c" + i);
        return out;
    }

    private static SyncPlan.Result apply(SyncPlan.Book local, JSONObject message, Set<String> favorites,
            Set<String> selected, boolean sameProvider, Map<String, String> idMap) throws Exception {
        JSONObject registry = new JSONObject().put("default", new JSONObject().put("name", "Default"));
        // The registry holds only the default profile, and default is also passed as the profile
        // in use.
        return SyncPlan.apply(local, message, registry, "default", "src", favorites, selected, sameProvider, idMap, 500, 12);
    }

    @Test public void scanDatesTheFirstSightAtTheBaselineAndLaterEditsAtNow() throws Exception {
        SyncPlan.Book b = book(0);
        JSONObject state = state("default", "cc_enabled", typed("boolean", true),
                "favorites", typed("set", new JSONArray(Arrays.asList("a"))));
        // The first scan sees both settings fresh, so it returns true and dates them at the
        // baseline 0, not at 100; favorite a is recorded under profile default with that same
        // time.
        assertTrue(SyncPlan.scan(b, state, "", 100, false));
        assertEquals(0, b.times.getLong("setting/cc_enabled/default"));
        assertEquals(0, b.fav.getJSONObject("default").getJSONArray("a").getLong(0));
        // An unchanged rescan at 200 finds nothing new and returns false.
        assertFalse(SyncPlan.scan(b, state, "", 200, false));

        state.getJSONObject("profiles").getJSONObject("default").getJSONObject("settings")
                .put("cc_enabled", typed("boolean", false));
        // Changing cc_enabled is an edit, dated at the scan time 300 and reported as needing a
        // send.
        assertTrue(SyncPlan.scan(b, state, "", 300, false));
        assertEquals(300, b.times.getLong("setting/cc_enabled/default"));

        // An adopting scan records the value but keeps its time and asks for no send.
        state.getJSONObject("profiles").getJSONObject("default").getJSONObject("settings")
                .put("cc_enabled", typed("boolean", true));
        assertFalse(SyncPlan.scan(b, state, "", 400, true));
        assertEquals(300, b.times.getLong("setting/cc_enabled/default"));
        // After the adopting scan at 400 recorded true, a normal scan at 500 sees no difference
        // and so returns false.
        assertFalse(SyncPlan.scan(b, state, "", 500, false));
    }

    @Test public void theNewerValueWinsAndTiesKeepTheLocalOne() throws Exception {
        SyncPlan.Book local = book(1);
        SyncPlan.scan(local, state("default", "caption_language", typed("string", "en")), "", 100, false);
        // local ends with fr dated 200: en at 100 was dated at the baseline 1 on first sight, and
        // then fr became an edit at 200.
        SyncPlan.scan(local, state("default", "caption_language", typed("string", "fr")), "", 200, false);

        SyncPlan.Book older = book(1);
        SyncPlan.scan(older, state("default", "caption_language", typed("string", "de")), "", 50, false);
        SyncPlan.scan(older, state("default", "caption_language", typed("string", "es")), "", 150, false);
        // older's es is dated 150, before local's 200, so apply changes nothing.
        JSONObject stale = message(older, state("default", "caption_language", typed("string", "es")), "");
        assertFalse(apply(local, stale, new HashSet<>(), new HashSet<>(), true, identity()).changed);

        SyncPlan.Book newer = book(1);
        SyncPlan.scan(newer, state("default", "caption_language", typed("string", "de")), "", 50, false);
        SyncPlan.scan(newer, state("default", "caption_language", typed("string", "es")), "", 250, false);
        // newer's es at 250 beats 200, so it comes back as an edit, and its time is copied into
        // local's book.
        SyncPlan.Result taken = apply(local, message(newer, state("default", "caption_language", typed("string", "es")), ""),
                new HashSet<>(), new HashSet<>(), true, identity());
        assertEquals("es", taken.edits.get("caption_language"));
        assertEquals(250, local.times.getLong("setting/caption_language/default"));

        // Same time again: the local value stays.
        SyncPlan.Book tie = book(1);
        SyncPlan.scan(tie, state("default", "caption_language", typed("string", "de")), "", 50, false);
        SyncPlan.scan(tie, state("default", "caption_language", typed("string", "it")), "", 250, false);
        // tie's value it is also dated 250, equal to local's stored time, so local's es stays.
        assertFalse(apply(local, message(tie, state("default", "caption_language", typed("string", "it")), ""),
                new HashSet<>(), new HashSet<>(), true, identity()).changed);
    }

    @Test public void moreRemovalsThanTheLimitAreHeldAndFewerAreApplied() throws Exception {
        Set<String> all = channels(0, 20);
        String[] ids = all.toArray(new String[0]);
        SyncPlan.Book local = book(1);
        SyncPlan.scan(local, state("default", "selected_channels", typed("set", new JSONArray(all))), "", 10, false);

        SyncPlan.Book other = book(1);
        SyncPlan.scan(other, state("default", "selected_channels", typed("set", new JSONArray(all))), "", 10, false);
        // Only c13 to c19 remain, so 13 channels disappear at time 50.
        JSONObject thirteenGone = state("default", "selected_channels", typed("set", new JSONArray(channels(13, 20))));
        SyncPlan.scan(other, thirteenGone, "", 50, false);
        // With 13 removals, apply holds them all: heldRemovals lists c0 to c12, nothing changes,
        // and removed stays 0.
        SyncPlan.Result held = apply(local, message(other, thirteenGone, ""), new HashSet<>(), all, true, identity(ids));
        assertEquals(channels(0, 13), held.heldRemovals);
        assertFalse(held.changed);
        assertEquals(0, held.removed);

        SyncPlan.Book third = book(1);
        SyncPlan.scan(third, state("default", "selected_channels", typed("set", new JSONArray(all))), "", 10, false);
        // c2 to c20 drops c0 and c1 and adds c20, so c20 is added to the id map below because
        // identity(ids) covers only c0 to c19.
        Set<String> twoGoneOneNew = channels(2, 21);
        JSONObject smaller = state("default", "selected_channels", typed("set", new JSONArray(twoGoneOneNew)));
        SyncPlan.scan(third, smaller, "", 60, false);
        Map<String, String> map = identity(ids);
        map.put("c20", "c20");
        // The two removals are applied directly: the new set comes back as the edit, with removed
        // 2, added 1 and lineupChanged set.
        SyncPlan.Result applied = apply(local, message(third, smaller, ""), new HashSet<>(), all, true, map);
        assertEquals(twoGoneOneNew, applied.edits.get("selected_channels"));
        assertEquals(2, applied.removed);
        assertEquals(1, applied.added);
        assertTrue(applied.lineupChanged);
        assertTrue(applied.heldRemovals.isEmpty());
    }

    @Test public void anotherProviderMapsChannelsAndKeepsItsChannelValuesOut() throws Exception {
        SyncPlan.Book other = book(1);
        // x1 maps to a1 through the map below, x2 has no mapping and is dropped, and tuner:5
        // passes through unmapped.
        JSONObject state = state("default", "favorites", typed("set", new JSONArray(Arrays.asList("x1", "x2", "tuner:5"))));
        state.getJSONObject("values").put("smart_names", typed("string", "{\"x1\":\"One\"}"))
                .put("home_zip", typed("string", "30301"));
        SyncPlan.scan(other, state, "", 40, false);
        SyncPlan.Book local = book(0);
        SyncPlan.scan(local, state("default"), "", 30, false);
        Map<String, String> map = new HashMap<>();
        map.put("x1", "a1");
        // sameProvider is false, so smart_names, whose value is keyed by channel ids, is left out,
        // while home_zip is taken.
        SyncPlan.Result r = apply(local, message(other, state, ""), new HashSet<>(), new HashSet<>(), false, map);
        assertEquals(new HashSet<>(Arrays.asList("a1", "tuner:5")), r.edits.get("favorites"));
        assertEquals("30301", r.edits.get("home_zip"));
        assertFalse(r.edits.containsKey("smart_names"));
    }

    @Test public void profilesComeAndGoButTheOneInUseStaysAndThePinIsTaken() throws Exception {
        JSONObject remote = state("default");
        remote.getJSONObject("profiles").put("p_kid", new JSONObject().put("name", "Kid").put("child", true))
                .put("p_guest", new JSONObject().put("name", "Guest"));
        SyncPlan.Book other = book(1);
        SyncPlan.scan(other, remote, "", 10, false);
        // By time 20 the remote has removed default and p_guest, leaving p_kid, and has set a
        // parent pin.
        remote.getJSONObject("profiles").remove("default");
        remote.getJSONObject("profiles").remove("p_guest");
        SyncPlan.scan(other, remote, "pbkdf2$1$00$00", 20, false);

        SyncPlan.Book local = book(0);
        JSONObject mine = state("default");
        mine.getJSONObject("profiles").put("p_guest", new JSONObject().put("name", "Guest"));
        SyncPlan.scan(local, mine, "", 5, false);
        JSONObject registry = new JSONObject().put("default", new JSONObject().put("name", "Default"))
                .put("p_guest", new JSONObject().put("name", "Guest"));
        SyncPlan.Result r = SyncPlan.apply(local, message(other, remote, "pbkdf2$1$00$00"), registry, "default", "src",
                new HashSet<>(), new HashSet<>(), true, identity(), 500, 12);
        JSONObject rows = new JSONObject((String) r.edits.get("user_profiles_v1"));
        assertTrue(rows.has("default"));
        assertFalse(rows.has("p_guest"));
        assertEquals("Kid", rows.getJSONObject("p_kid").getString("name"));
        assertTrue(rows.getJSONObject("p_kid").getBoolean("child"));
        // The pin is copied as given, and profile_pin_len_parent is present in the edits with a
        // null value.
        assertEquals("pbkdf2$1$00$00", r.edits.get("profile_parent_pin"));
        assertTrue(r.edits.containsKey("profile_pin_len_parent"));
        assertNull(r.edits.get("profile_pin_len_parent"));
    }

    @Test public void onlyWellFormedMessagesAreValid() throws Exception {
        SyncPlan.Book b = book(1);
        JSONObject state = state("default");
        SyncPlan.scan(b, state, "", 10, false);
        JSONObject message = message(b, state, "");
        // A message stays valid after a round trip through its JSON text.
        assertTrue(SyncPlan.valid(new JSONObject(message.toString())));
        message.remove("times");
        // Without times the message is invalid, and so is a bare object holding only format, v and
        // state.
        assertFalse(SyncPlan.valid(message));
        assertFalse(SyncPlan.valid(new JSONObject().put("format", "mgmedia-settings").put("v", 1).put("state", state)));
    }
}
