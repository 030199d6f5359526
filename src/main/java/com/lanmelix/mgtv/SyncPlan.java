package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rules of settings sync between the TVs of one household. The synced settings are cut into
 * items: source values ("value/key"), profile fields ("profile/field/id"), approvals
 * ("approval/kind/id"), profile settings ("setting/key/id") and the parent PIN ("parent_pin").
 * The Book keeps, per item, the hash of its value and the time it last changed on this TV.
 * Favourites, channel selections and the profiles themselves are kept as SyncMerge marks per id
 * instead (fav and sel: profile → {channel: [time, 1/0]}; profiles: id → [time, 1/0]), so edits
 * of different channels on two TVs both survive. A message carries the sender's state with its
 * times and marks; apply() takes whatever is newer than what this TV holds, ties keeping the
 * local value.
 */
final class SyncPlan {
    /** Source values synced whole; lineup_order and lineup_numbers travel with each profile. */
    static final String[] VALUES = {"smart_names", "smart_backups", "guide_mappings",
            "manual_guide_mapping_ids", "custom_lineup", "smart_market", "home_zip"};
    /** Source values that name no channel, so they carry over between different providers too. */
    private static final Set<String> NEUTRAL = new HashSet<>(Arrays.asList("smart_market", "home_zip"));
    /**
     * Profile settings synced whole. Viewing history stays on each TV; favorites and
     * selected_channels are synced per channel.
     */
    static final String[] SETTINGS = {"cc_enabled", "caption_language", "audio_language",
            "caption_position", "caption_follow_broadcast", "caption_size_percent", "startup_behavior",
            "playback_optimization", "speech_captions_enabled", "lineup_order", "lineup_numbers",
            "lineup_sort_mode"};
    private static final String[] FIELDS = {"name", "avatar", "child", "pin"};
    private static final String[] APPROVALS = {"channels", "movies", "series"};
    private static final Set<String> LINEUP = new HashSet<>(Arrays.asList("selected_channels",
            "lineup_order", "lineup_numbers", "lineup_sort_mode", "custom_lineup", "smart_names", "smart_backups"));
    private static final String FORMAT = "mgmedia-sync";

    private SyncPlan() {}

    static final class Book {
        final JSONObject hashes, times, fav, profiles, sel;
        /** The time of everything seen by the first scan: 0 on a TV that joined others, else 1. */
        final long baseline;

        Book(JSONObject hashes, JSONObject times, JSONObject fav, JSONObject profiles, JSONObject sel, long baseline) {
            this.hashes = hashes;
            this.times = times;
            this.fav = fav;
            this.profiles = profiles;
            this.sel = sel;
            this.baseline = baseline;
        }
    }

    static final class Result {
        boolean changed, lineupChanged;
        /** Channels added to and removed from the active profile's selection. */
        int added, removed;
        /** Preference writes; a null value removes the key. */
        final Map<String, Object> edits = new LinkedHashMap<>();
        /** Channels another TV removed from the active selection that stay until the viewer decides. */
        final Set<String> heldRemovals = new TreeSet<>();
    }

    /** The preference keys whose changes start a scan. */
    static Set<String> watchedKeys() {
        Set<String> keys = new HashSet<>(Arrays.asList(VALUES));
        keys.addAll(Arrays.asList(SETTINGS));
        keys.addAll(Arrays.asList("favorites", "selected_channels", "user_profiles_v1", "profile_parent_pin"));
        return Collections.unmodifiableSet(keys);
    }

    /**
     * The registry keeps the active profile's settings only from its last switch, so its live
     * values are copied in; a key missing from prefs is removed.
     */
    static void fillActive(JSONObject state, String activeProfileId, Map<String, ?> prefsAll) throws JSONException {
        JSONObject profiles = state.optJSONObject("profiles");
        JSONObject wrapper = profiles == null ? null : profiles.optJSONObject(activeProfileId);
        if (wrapper == null) return;
        JSONObject settings = settings(wrapper);
        List<String> keys = new ArrayList<>(Arrays.asList(SETTINGS));
        keys.add("favorites");
        keys.add("selected_channels");
        for (String key : keys) {
            Object value = prefsAll.get(key);
            if (value != null) settings.put(key, typed(value));
            else settings.remove(key);
        }
    }

    /**
     * Records the state in the book and says whether anything changed since the last scan. The
     * very first scan dates everything at the baseline, older than any real edit. An adopting
     * scan records what a merge wrote without dating it as a local edit and reports no change.
     */
    static boolean scan(Book b, JSONObject state, String parentPin, long now, boolean adopt) throws JSONException {
        boolean first = b.hashes.length() == 0 && b.profiles.length() == 0 && b.fav.length() == 0 && b.sel.length() == 0;
        long stamp = first ? b.baseline : now, edge = adopt ? SyncMerge.FRESH : now;
        boolean changed = false;
        Map<String, Object> items = items(state, parentPin);
        for (Map.Entry<String, Object> item : items.entrySet()) {
            String hash = hashOf(item.getValue());
            if (!hash.equals(b.hashes.optString(item.getKey(), null))) changed |= record(b, item.getKey(), hash, stamp, adopt);
        }
        JSONObject profiles = state.optJSONObject("profiles");
        if (profiles == null) profiles = new JSONObject();
        for (String key : keys(b.hashes)) {
            if (items.containsKey(key)) continue;
            String owner = profileOf(key);
            // Items of a removed profile are forgotten: its mark carries the removal, and a later
            // return of the profile takes its items afresh.
            if (owner != null && !profiles.has(owner)) {
                b.hashes.remove(key);
                b.times.remove(key);
            } else if (!b.hashes.optString(key).isEmpty()) changed |= record(b, key, "", stamp, adopt);
        }
        Set<String> ids = new HashSet<>();
        for (String id : keys(profiles)) ids.add(id);
        boolean moved = store(b.profiles, SyncMerge.observe(marks(b.profiles), ids, edge, stamp));
        for (String id : ids) {
            JSONObject settings = profiles.getJSONObject(id).optJSONObject("settings");
            moved |= observe(b.fav, id, set(settings, "favorites"), edge, stamp);
            moved |= observe(b.sel, id, set(settings, "selected_channels"), edge, stamp);
        }
        return changed || (moved && !adopt);
    }

    private static boolean record(Book b, String key, String hash, long stamp, boolean adopt) throws JSONException {
        b.hashes.put(key, hash);
        if (adopt) {
            if (!b.times.has(key)) b.times.put(key, SyncMerge.FRESH);
            return false;
        }
        b.times.put(key, stamp);
        return true;
    }

    private static boolean observe(JSONObject all, String id, Set<String> current, long edge, long stamp) throws JSONException {
        JSONObject mine = all.optJSONObject(id);
        if (mine == null) {
            if (current.isEmpty()) return false;
            mine = new JSONObject();
            all.put(id, mine);
        }
        return store(mine, SyncMerge.observe(marks(mine), current, edge, stamp));
    }

    /** SHA-256 (hex) of the value with its object keys sorted, so equal content hashes alike. */
    static String hash(JSONObject value) {
        StringBuilder text = new StringBuilder();
        canonical(text, value);
        try {
            return HouseholdLicense.hash(text.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The message for other TVs: the payload's state with this TV's times and marks. */
    static JSONObject message(Book b, JSONObject payload, String parentPin) throws JSONException {
        JSONObject message = new JSONObject().put("format", FORMAT).put("v", 1)
                .put("from", payload.optString("from")).put("provider", payload.optString("provider"))
                .put("state", payload.getJSONObject("state"))
                .put("times", b.times).put("profiles", b.profiles).put("fav", b.fav).put("sel", b.sel);
        if (!parentPin.isEmpty()) message.put("pin", parentPin);
        return message;
    }

    static boolean valid(JSONObject message) {
        JSONObject state = message.optJSONObject("state");
        return FORMAT.equals(message.optString("format")) && message.optInt("v") == 1 && state != null
                && state.optJSONObject("profiles") != null && state.optJSONObject("channels") != null
                && state.optJSONObject("values") != null && message.optJSONObject("times") != null;
    }

    /** A copy of the keys, so the object may change while they are walked; none for null. */
    static Iterable<String> keys(JSONObject object) {
        List<String> out = new ArrayList<>();
        if (object != null) for (Iterator<String> it = object.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    /**
     * Merges a message into this TV's settings. Newer items replace local ones; channel ids of
     * the sender pass through idMap (unmapped ones are dropped, "tuner:" ids kept), and
     * channel-naming source values are taken only from the same provider. Profiles come and go
     * by their marks, but Default and the profile in use are never removed, no profile beyond
     * the limit is added, and a synced parent PIN never clears this TV's. When more than
     * maxRemovals channels would leave the active selection at once, none leaves: they are
     * returned as held removals.
     */
    static Result apply(Book b, JSONObject message, JSONObject userProfiles, String activeProfileId,
            String contentSource, Set<String> favorites, Set<String> selectedChannels, boolean sameProvider,
            Map<String, String> idMap, long now, int maxRemovals) throws JSONException {
        Result r = new Result();
        JSONObject state = message.getJSONObject("state");
        JSONObject registry = new JSONObject(userProfiles.toString());
        boolean rows = false;

        Map<String, SyncMerge.Mark> known = marks(b.profiles);
        Map<String, SyncMerge.Mark> merged = SyncMerge.merge(known, marks(message.optJSONObject("profiles")));
        for (String id : new ArrayList<>(merged.keySet())) {
            SyncMerge.Mark mark = merged.get(id);
            if (mark.equals(known.get(id))) continue;
            boolean here = registry.has(id);
            if (mark.present && !here && registry.length() >= UserProfiles.LIMIT
                    || !mark.present && here && (id.equals("default") || id.equals(activeProfileId))) {
                keepLocal(merged, known, id);
            } else if (mark.present && !here) {
                registry.put(id, new JSONObject().put("name", id).put("settings", new JSONObject()));
                rows = true;
            } else if (!mark.present && here) {
                registry.remove(id);
                rows = true;
            }
        }
        store(b.profiles, merged);

        Map<String, Object> theirs = items(state, message.optString("pin"));
        JSONObject times = message.optJSONObject("times");
        for (String key : keys(times)) {
            long time = times.optLong(key);
            if (!SyncMerge.incomingWins(time, b.times.has(key) ? b.times.optLong(key) : null)) continue;
            Object value = theirs.get(key);
            String hash = value == null ? "" : hashOf(value);
            if (!hash.equals(b.hashes.optString(key, ""))) {
                int taken = take(r, key, value, state, registry, activeProfileId, contentSource, sameProvider, idMap);
                if (taken == 0) continue;
                rows |= taken == 2;
            }
            b.hashes.put(key, hash);
            b.times.put(key, time);
        }

        rows |= channels(r, b, message, registry, activeProfileId, favorites, false, idMap, maxRemovals);
        rows |= channels(r, b, message, registry, activeProfileId, selectedChannels, true, idMap, maxRemovals);
        if (rows) r.edits.put("user_profiles_v1", registry.toString());
        r.changed = !r.edits.isEmpty();
        for (String key : r.edits.keySet()) r.lineupChanged |= LINEUP.contains(key);
        return r;
    }

    private static void keepLocal(Map<String, SyncMerge.Mark> merged, Map<String, SyncMerge.Mark> known, String id) {
        SyncMerge.Mark own = known.get(id);
        if (own == null) merged.remove(id);
        else merged.put(id, own);
    }

    /**
     * Applies one newer item: 0 when it does not apply here, 1 when it became preference edits,
     * 2 when it changed the profile registry.
     */
    private static int take(Result r, String key, Object value, JSONObject state, JSONObject registry, String active,
            String contentSource, boolean sameProvider, Map<String, String> idMap) throws JSONException {
        String[] part = key.split("/", 3);
        String field = part.length > 1 ? part[1] : "", id = part.length > 2 ? part[2] : "";
        JSONObject row = registry.optJSONObject(id);
        // Values, approvals and settings are typed objects; anything else is not from this app.
        boolean typed = value == null || value instanceof JSONObject;
        switch (part[0]) {
            case "value":
                if (!typed || !sameProvider && !NEUTRAL.contains(field)) return 0;
                r.edits.put(field, value == null ? null : plain((JSONObject) value));
                return 1;
            case "parent_pin":
                if (!(value instanceof String) || ((String) value).isEmpty()) return 0;
                // The length of the new PIN is not known here, so the pad asks without one.
                r.edits.put("profile_parent_pin", value);
                r.edits.put(UserProfiles.PIN_LENGTH + "parent", null);
                return 1;
            case "profile":
                if (row == null || (value == null && field.equals("name"))) return 0;
                if (value == null) row.remove(field);
                else row.put(field, value);
                if (field.equals("pin")) r.edits.put(UserProfiles.PIN_LENGTH + id, null);
                return 2;
            case "approval":
                if (row == null || !typed) return 0;
                if (value == null) {
                    row.remove("approved_" + field);
                    row.remove("approval_source_" + field);
                    return 2;
                }
                // As with a transfer: approvals made on the sender's current content source carry
                // over (channels through the map, categories only from the same provider), others
                // are cleared, and all are anchored to this TV's content source.
                JSONObject approval = (JSONObject) value;
                JSONArray ids = approval.optJSONArray("ids"), out = new JSONArray();
                boolean sameSource = approval.optString("source").equals(state.optString("contentSource"));
                for (int i = 0; ids != null && sameSource && i < ids.length(); i++) {
                    String to = field.equals("channels") ? mapId(ids.optString(i), idMap) : sameProvider ? ids.optString(i) : null;
                    if (to != null) out.put(to);
                }
                row.put("approved_" + field, out).put("approval_source_" + field, contentSource);
                return 2;
            case "setting":
                if (!typed) return 0;
                JSONObject mapped = value == null ? null : mapped(field, (JSONObject) value, idMap);
                if (id.equals(active)) {
                    r.edits.put(field, mapped == null ? null : plain(mapped));
                    return 1;
                }
                if (row == null) return 0;
                if (mapped == null) settings(row).remove(field);
                else settings(row).put(field, mapped);
                return 2;
            default:
                return 0;
        }
    }

    /** Merges the favourites or channel selections; true when the registry changed. */
    private static boolean channels(Result r, Book b, JSONObject message, JSONObject registry, String active,
            Set<String> live, boolean selection, Map<String, String> idMap, int maxRemovals) throws JSONException {
        JSONObject mineAll = selection ? b.sel : b.fav, theirsAll = message.optJSONObject(selection ? "sel" : "fav");
        String key = selection ? "selected_channels" : "favorites";
        boolean rows = false;
        for (String id : keys(theirsAll)) {
            JSONObject row = registry.optJSONObject(id);
            if (row == null) continue;
            boolean isActive = id.equals(active);
            Map<String, SyncMerge.Mark> mine = marks(mineAll.optJSONObject(id));
            Map<String, SyncMerge.Mark> merged = SyncMerge.merge(mine,
                    SyncMerge.mapIds(marks(theirsAll.optJSONObject(id)), idMap));
            Set<String> current = isActive ? live : set(row.optJSONObject("settings"), key);
            Set<String> next = new HashSet<>(current), removals = new TreeSet<>();
            for (Map.Entry<String, SyncMerge.Mark> e : merged.entrySet()) {
                if (e.getValue().equals(mine.get(e.getKey()))) continue;
                if (e.getValue().present) next.add(e.getKey());
                else if (current.contains(e.getKey())) removals.add(e.getKey());
            }
            if (selection && isActive && removals.size() > maxRemovals) {
                r.heldRemovals.addAll(removals);
                for (String channel : removals) keepLocal(merged, mine, channel);
            } else {
                next.removeAll(removals);
            }
            if (!next.equals(current)) {
                if (isActive) {
                    r.edits.put(key, next);
                    if (selection) {
                        for (String channel : next) if (!current.contains(channel)) r.added++;
                        for (String channel : current) if (!next.contains(channel)) r.removed++;
                    }
                } else {
                    settings(row).put(key, typed(next));
                    rows = true;
                }
            }
            JSONObject stored = mineAll.optJSONObject(id);
            if (stored == null) {
                stored = new JSONObject();
                mineAll.put(id, stored);
            }
            store(stored, merged);
        }
        return rows;
    }

    private static Map<String, Object> items(JSONObject state, String parentPin) throws JSONException {
        Map<String, Object> out = new TreeMap<>();
        JSONObject values = state.optJSONObject("values");
        for (String key : VALUES) if (values != null && values.has(key)) out.put("value/" + key, settled(values.get(key)));
        JSONObject profiles = state.optJSONObject("profiles");
        for (String id : keys(profiles)) {
            JSONObject row = profiles.optJSONObject(id);
            if (row == null) continue;
            for (String field : FIELDS) if (row.has(field)) out.put("profile/" + field + "/" + id, row.get(field));
            for (String kind : APPROVALS) {
                JSONArray ids = row.optJSONArray("approved_" + kind);
                if (ids != null) out.put("approval/" + kind + "/" + id, new JSONObject()
                        .put("source", row.optString("approval_source_" + kind)).put("ids", sorted(ids)));
            }
            JSONObject settings = row.optJSONObject("settings");
            for (String key : SETTINGS) if (settings != null && settings.has(key)) out.put("setting/" + key + "/" + id, settled(settings.get(key)));
        }
        if (parentPin != null && !parentPin.isEmpty()) out.put("parent_pin", parentPin);
        return out;
    }

    /** The profile an item belongs to, or null for source values and the parent PIN. */
    private static String profileOf(String key) {
        String[] part = key.split("/", 3);
        return part.length == 3 && !part[0].equals("value") ? part[2] : null;
    }

    private static String hashOf(Object value) throws JSONException {
        return hash(new JSONObject().put("v", value));
    }

    private static void canonical(StringBuilder out, Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> names = new ArrayList<>();
            for (String name : keys(object)) names.add(name);
            Collections.sort(names);
            out.append('{');
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) out.append(',');
                out.append(JSONObject.quote(names.get(i))).append(':');
                canonical(out, object.opt(names.get(i)));
            }
            out.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                canonical(out, array.opt(i));
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append(JSONObject.quote((String) value));
        } else if (value instanceof Number) {
            // 5, 5L and 5.0 read back from JSON are the same number.
            double number = ((Number) value).doubleValue();
            out.append(number == Math.rint(number) && Math.abs(number) < 1e15 ? String.valueOf((long) number) : String.valueOf(number));
        } else {
            out.append(value);
        }
    }

    /** A typed set with its members sorted, since a set's order means nothing. */
    private static Object settled(Object value) throws JSONException {
        if (!(value instanceof JSONObject) || !"set".equals(((JSONObject) value).optString("type"))) return value;
        JSONArray members = ((JSONObject) value).optJSONArray("value");
        return new JSONObject().put("type", "set").put("value", sorted(members == null ? new JSONArray() : members));
    }

    private static JSONArray sorted(JSONArray values) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) out.add(values.optString(i));
        Collections.sort(out);
        return new JSONArray(out);
    }

    /** The sender's channel id as this TV's: mapped, kept for an unmapped "tuner:" id, else null. */
    private static String mapId(String id, Map<String, String> idMap) {
        return idMap.containsKey(id) ? idMap.get(id) : id.startsWith("tuner:") ? id : null;
    }

    private static JSONObject mapped(String key, JSONObject typed, Map<String, String> idMap) throws JSONException {
        if (key.equals("lineup_order")) {
            JSONArray old = new JSONArray(typed.optString("value", "[]")), out = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                String to = mapId(old.optString(i), idMap);
                if (to != null) out.put(to);
            }
            return new JSONObject().put("type", "string").put("value", out.toString());
        }
        if (key.equals("lineup_numbers")) {
            JSONObject old = new JSONObject(typed.optString("value", "{}")), out = new JSONObject();
            for (String id : keys(old)) {
                String to = mapId(id, idMap);
                if (to != null) out.put(to, old.get(id));
            }
            return new JSONObject().put("type", "string").put("value", out.toString());
        }
        return typed;
    }

    /** Tags a preference value with its type, as the profile registry stores settings. */
    private static JSONObject typed(Object value) throws JSONException {
        return new JSONObject()
                .put("type", value instanceof Set ? "set" : value instanceof Boolean ? "boolean"
                        : value instanceof Integer ? "int" : value instanceof Long ? "long"
                        : value instanceof Float ? "float" : "string")
                .put("value", value instanceof Set ? new JSONArray((Set<?>) value) : value);
    }

    /** The preference value a typed setting stands for. */
    private static Object plain(JSONObject typed) {
        switch (typed.optString("type")) {
            case "set": return members(typed);
            case "boolean": return typed.optBoolean("value");
            case "int": return typed.optInt("value");
            case "long": return typed.optLong("value");
            case "float": return (float) typed.optDouble("value");
            default: return typed.optString("value");
        }
    }

    /** The members of a typed set setting; empty when it is missing. */
    private static Set<String> set(JSONObject settings, String key) {
        return members(settings == null ? null : settings.optJSONObject(key));
    }

    private static Set<String> members(JSONObject typed) {
        Set<String> out = new HashSet<>();
        JSONArray values = typed == null ? null : typed.optJSONArray("value");
        for (int i = 0; values != null && i < values.length(); i++) out.add(values.optString(i));
        return out;
    }

    private static JSONObject settings(JSONObject row) throws JSONException {
        JSONObject settings = row.optJSONObject("settings");
        if (settings == null) {
            settings = new JSONObject();
            row.put("settings", settings);
        }
        return settings;
    }

    private static Map<String, SyncMerge.Mark> marks(JSONObject json) {
        Map<String, SyncMerge.Mark> out = new LinkedHashMap<>();
        for (String id : keys(json)) {
            JSONArray pair = json.optJSONArray(id);
            if (pair != null) out.put(id, new SyncMerge.Mark(pair.optLong(0), pair.optInt(1) == 1));
        }
        return out;
    }

    /** Writes the marks over the stored ones; true when they differ. */
    private static boolean store(JSONObject json, Map<String, SyncMerge.Mark> marks) throws JSONException {
        if (marks.equals(marks(json))) return false;
        for (String id : keys(json)) json.remove(id);
        for (Map.Entry<String, SyncMerge.Mark> e : marks.entrySet()) {
            json.put(e.getKey(), new JSONArray().put(e.getValue().time).put(e.getValue().present ? 1 : 0));
        }
        return true;
    }
}
