/*
 * Records, for each lineup id, which channel ids were removed, as JSON arrays inside one JSON
 * object saved under PREF. apply drops ids that were added back, appends newly removed ones and
 * keeps the newest 3000. read and update wrap it with preference access, treating unreadable data
 * as empty and ignoring failed updates.
 */
package com.lanmelix.mgtv;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LineupRemovals {
    static final String PREF = "removed_channels_v1";
    private static final int MAX = 3000;
    private LineupRemovals() {}

    static JSONObject apply(JSONObject all, String id, Set<String> removed,
                            Set<String> adds) throws Exception {
        JSONArray old = all.optJSONArray(id);
        LinkedHashSet<String> updated = new LinkedHashSet<>();
        if (old != null) for (int i = 0; i < old.length(); i++) updated.add(old.optString(i));
        // Existing ids keep their place, so old [a, b, c] with adds {b} and removed {d, a} becomes
        // [a, c, d]. An id in both sets ends up removed.
        updated.removeAll(adds);
        updated.addAll(removed);
        ArrayList<String> values = new ArrayList<>(updated);
        while (values.size() > MAX) values.remove(0);
        all.put(id, new JSONArray(values));
        return all;
    }

    static Set<String> of(JSONObject all, String id) {
        JSONArray a = all.optJSONArray(id); HashSet<String> s = new HashSet<>();
        if (a != null) for (int i = 0; i < a.length(); i++) s.add(a.optString(i)); return s;
    }

    static JSONObject read(SharedPreferences p) {
        try { return new JSONObject(p.getString(PREF, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static void update(SharedPreferences p, String id, Set<String> removed,
                       Set<String> adds) {
        try { p.edit().putString(PREF, apply(read(p), id, removed, adds).toString()).apply(); }
        catch (Exception ignored) {}
    }

    static Set<String> get(SharedPreferences p, String id) { return of(read(p), id); }
}
