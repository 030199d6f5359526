/*
 * Buffers edits meant for a SharedPreferences instance and writes them only on apply or commit,
 * after merging each staged value with the value currently stored. Put and remove calls fill an
 * ordered map, with null marking a removal. staged() reads the live values once, runs merge for
 * each key and turns each result back into a typed editor call. merge keeps entries that
 * ImportedPreferenceMerge recognises as imported in the live value, for a fixed set of set keys,
 * JSON list keys and JSON object keys, and for the settings inside user_profiles_v1. clear()
 * always throws, so keys that are not staged are never touched.
 */
package com.lanmelix.mgtv;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourcePreferenceEditor implements SharedPreferences.Editor {
    private final SharedPreferences prefs;
    /**
     * Insertion order is kept so staged writes replay in the order they were made, and a null
     * value means the key is to be removed.
     */
    private final Map<String, Object> writes = new LinkedHashMap<>();
    private boolean clear;

    SourcePreferenceEditor(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override public SharedPreferences.Editor putString(String key, String value) {
        writes.put(key, value);
        return this;
    }

    @Override public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        // The set is copied, so later changes to the caller's set do not alter the staged value. A
        // null set is staged exactly like remove.
        writes.put(key, values == null ? null : new HashSet<>(values));
        return this;
    }

    @Override public SharedPreferences.Editor clear() {
        throw new UnsupportedOperationException("Source updates cannot clear device preferences.");
    }

    @Override public SharedPreferences.Editor putInt(String key, int value) {
        writes.put(key, value);
        return this;
    }

    @Override public SharedPreferences.Editor putLong(String key, long value) {
        writes.put(key, value);
        return this;
    }

    @Override public SharedPreferences.Editor putFloat(String key, float value) {
        writes.put(key, value);
        return this;
    }

    @Override public SharedPreferences.Editor putBoolean(String key, boolean value) {
        writes.put(key, value);
        return this;
    }

    @Override public SharedPreferences.Editor remove(String key) {
        // The null marker still goes through merge, so for the merged set keys the imported live
        // entries can survive and the key is not deleted.
        writes.put(key, null);
        return this;
    }

    @SuppressWarnings("unchecked")
    private SharedPreferences.Editor staged() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            if (clear) editor.clear();
            // The live values are read once before the loop, and every staged key is merged
            // against this snapshot.
            Map<String, ?> current = prefs.getAll();
            for (Map.Entry<String, Object> entry : writes.entrySet()) {
                String key = entry.getKey();
                Object merged = merge(key, entry.getValue(), current.get(key));
                // A merged value of any type not listed in these branches falls through all of
                // them and is not written.
                if (merged == null) editor.remove(key);
                else if (merged instanceof Set) editor.putStringSet(key, (Set<String>) merged);
                else if (merged instanceof String) editor.putString(key, (String) merged);
                else if (merged instanceof Integer) editor.putInt(key, (Integer) merged);
                else if (merged instanceof Long) editor.putLong(key, (Long) merged);
                else if (merged instanceof Boolean) editor.putBoolean(key, (Boolean) merged);
                else if (merged instanceof Float) editor.putFloat(key, (Float) merged);
            }
            return editor;
        } catch (Exception exception) {
            // Any failure, such as malformed JSON in a live value, abandons the editor before it
            // is applied, so no write from this batch takes effect.
            throw new IllegalStateException("Source preferences could not be preserved.");
        }
    }

    @Override public void apply() {
        staged().apply();
    }

    @Override public boolean commit() {
        return staged().commit();
    }

    /**
     * Reads array entries with optString, so entries that are not strings come back as text. A
     * null array gives an empty list.
     */
    private static List<String> list(JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) for (int index = 0; index < array.length(); index++) out.add(array.optString(index));
        return out;
    }

    /**
     * Copies only top-level entries, in iteration order, so nested objects and arrays stay as JSON
     * values. A null object gives an empty map.
     */
    private static Map<String, Object> map(JSONObject object) throws Exception {
        Map<String, Object> out = new LinkedHashMap<>();
        if (object == null) return out;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            out.put(key, object.get(key));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Object merge(String key, Object incoming, Object live) throws Exception {
        if (live instanceof Set) {
            Set<String> values = (Set<String>) live;
            if (!ImportedPreferenceMerge.hasImported(values)) return incoming;
            // Only these three set keys are merged. A staged removal (null) becomes an empty set
            // here, so the imported live entries are still kept.
            if (Arrays.asList("selected_channels", "favorites", "manual_guide_mapping_ids").contains(key)) {
                Set<String> update = incoming instanceof Set
                        ? (Set<String>) incoming
                        : Collections.<String>emptySet();
                return ImportedPreferenceMerge.set(update, values);
            }
            return incoming;
        }
        // Any value that is not a string, and any string without "import:", skips merging, so this
        // cheap substring check guards all the JSON parsing below.
        if (!(live instanceof String) || !((String) live).contains("import:")) return incoming;
        String liveValue = (String) live;
        String incomingValue = incoming instanceof String ? (String) incoming : "";
        // The live last_channel is kept only when it is itself imported; otherwise the incoming
        // value wins.
        if (key.equals("last_channel")) return ImportedPreferenceMerge.imported(liveValue) ? liveValue : incoming;
        // Both values are parsed as JSON arrays of strings, and an empty incoming string counts as
        // an empty array. For example, incoming "" and live ["import:a"] are passed to order as []
        // and ["import:a"].
        if (key.equals("lineup_order") || key.equals("recent_channels")) {
            List<String> order = ImportedPreferenceMerge.order(
                    list(incomingValue.isEmpty() ? new JSONArray() : new JSONArray(incomingValue)),
                    list(new JSONArray(liveValue)));
            return new JSONArray(order).toString();
        }
        // These keys hold JSON objects, which are merged key by key at the top level through
        // ImportedPreferenceMerge.map.
        if (Arrays.asList("lineup_numbers", "smart_names", "smart_backups", "guide_mappings", "source_health", "epg_updated").contains(key)) {
            return new JSONObject(ImportedPreferenceMerge.map(
                    map(incomingValue.isEmpty() ? new JSONObject() : new JSONObject(incomingValue)),
                    map(new JSONObject(liveValue)))).toString();
        }
        // Profiles are keyed by id. A live profile missing from incoming is copied across whole.
        // Otherwise its settings and approved_channels are merged into the incoming profile object
        // in place.
        if (key.equals("user_profiles_v1")) {
            JSONObject incomingProfiles = incomingValue.isEmpty() ? new JSONObject() : new JSONObject(incomingValue);
            JSONObject liveProfiles = new JSONObject(liveValue);
            Iterator<String> ids = liveProfiles.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject oldProfile = liveProfiles.getJSONObject(id);
                JSONObject newProfile = incomingProfiles.optJSONObject(id);
                if (newProfile == null) {
                    incomingProfiles.put(id, oldProfile);
                    continue;
                }
                JSONObject oldSettings = oldProfile.optJSONObject("settings");
                JSONObject newSettings = newProfile.optJSONObject("settings");
                // Each setting is an object with "type" and "value". Only names present in the
                // live settings are visited, so settings found only in incoming stay as they are.
                if (oldSettings != null) {
                    if (newSettings == null) {
                        newSettings = new JSONObject();
                        newProfile.put("settings", newSettings);
                    }
                    Iterator<String> names = oldSettings.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        JSONObject oldField = oldSettings.optJSONObject(name);
                        JSONObject newField = newSettings.optJSONObject(name);
                        if (oldField == null) continue;
                        Object oldValue = oldField.opt("value");
                        Object newValue = newField == null ? null : newField.opt("value");
                        // A set-typed setting is rewritten only when the old set holds imported
                        // entries; otherwise the incoming field, or its absence, is left alone.
                        if ("set".equals(oldField.optString("type"))) {
                            Set<String> old = new HashSet<>(list(oldField.optJSONArray("value")));
                            Set<String> current = new HashSet<>(list(newField == null ? null : newField.optJSONArray("value")));
                            if (ImportedPreferenceMerge.hasImported(old)) newSettings.put(name, new JSONObject()
                                    .put("type", "set")
                                    .put("value", new JSONArray(ImportedPreferenceMerge.set(current, old))));
                        } else {
                            // Recurses with the setting name as the key, so a setting named like a
                            // top-level key, such as last_channel, gets that key's rule. The field
                            // is rewritten only when the result differs from incoming, keeping the
                            // old type, or "string" when it had none.
                            Object merged = merge(name, newValue, oldValue);
                            if (!Objects.equals(merged, newValue)) newSettings.put(name, new JSONObject()
                                    .put("type", oldField.optString("type", "string"))
                                    .put("value", merged));
                        }
                    }
                }
                JSONArray oldApprovals = oldProfile.optJSONArray("approved_channels");
                if (oldApprovals != null) {
                    List<String> approvals = list(newProfile.optJSONArray("approved_channels"));
                    // Appends imported live approvals that incoming lacks, after the incoming
                    // ones, without duplicating any id.
                    for (String id2 : list(oldApprovals)) if (ImportedPreferenceMerge.imported(id2) && !approvals.contains(id2)) approvals.add(id2);
                    newProfile.put("approved_channels", new JSONArray(approvals));
                }
            }
            return incomingProfiles.toString();
        }
        return incoming;
    }
}
