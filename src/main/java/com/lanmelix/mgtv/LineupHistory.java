/*
 * Keeps a JSON array of lineup snapshots, newest first, each row holding profile "p", time "t" and
 * channel ids "c". push adds a profile's previous lineup unless it equals that profile's newest
 * snapshot, then keeps at most PER_PROFILE rows per profile, and entries reads one profile's rows
 * back. Both go through all, which parses leniently, and write, which serialises.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small device-local history of complete lineup snapshots, keeping a small
 * number of snapshots per profile and skipping a repeat of the newest one.
 */
final class LineupHistory {
    static final String KEY = "lineup_history_2531";
    static final int PER_PROFILE = 5;

    static final class Entry {
        final String profile;
        final long time;
        final Set<String> channels;

        Entry(String profile, long time, Set<String> channels) {
            this.profile = profile;
            this.time = time;
            this.channels = channels;
        }
    }

    private LineupHistory() {}

    /**
     * A null or empty previous set leaves history as it was, with null history becoming "[]".
     */
    static String push(String history, String profile, Set<String> previous, long now) {
        if (previous == null || previous.isEmpty()) return history == null ? "[]" : history;
        ArrayList<Entry> all = all(history);
        // Only the first row for the profile is compared, which is its newest because new rows go
        // to index 0. A match still rewrites the history, dropping any unreadable rows.
        for (Entry e : all) {
            if (e.profile.equals(profile)) {
                if (e.channels.equals(new TreeSet<>(previous))) return write(all);
                break;
            }
        }
        all.add(0, new Entry(profile, now, new TreeSet<>(previous)));
        ArrayList<Entry> kept = new ArrayList<>();
        int count = 0;
        for (Entry e : all) {
            // count rises only for this profile's rows, so its sixth and later rows are dropped
            // while other profiles keep all of theirs. For example, with five rows already stored,
            // the oldest is lost once the new one is added.
            if (e.profile.equals(profile) && count++ >= PER_PROFILE) continue;
            kept.add(e);
        }
        return write(kept);
    }

    static List<Entry> entries(String history, String profile) {
        ArrayList<Entry> out = new ArrayList<>();
        for (Entry e : all(history)) if (e.profile.equals(profile)) out.add(e);
        return out;
    }

    private static ArrayList<Entry> all(String history) {
        ArrayList<Entry> out = new ArrayList<>();
        try {
            // Null or empty text counts as an empty array, and malformed JSON yields an empty
            // list, so the next push replaces it with just the new snapshot.
            JSONArray rows = new JSONArray(history == null || history.isEmpty() ? "[]" : history);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                JSONArray ids = row.optJSONArray("c");
                TreeSet<String> set = new TreeSet<>();
                if (ids != null) for (int j = 0; j < ids.length(); j++) set.add(ids.optString(j));
                // Rows with no channel ids are skipped; a missing profile becomes "default" and a
                // missing time becomes 0. The TreeSet sorts the ids, so comparisons and output
                // ignore their order.
                if (!set.isEmpty()) out.add(new Entry(row.optString("p", "default"),
                        row.optLong("t"), set));
            }
        } catch (JSONException ignored) {
            return new ArrayList<>();
        }
        return out;
    }

    private static String write(List<Entry> entries) {
        JSONArray rows = new JSONArray();
        try {
            for (Entry e : entries) rows.put(new JSONObject()
                    .put("p", e.profile).put("t", e.time).put("c", new JSONArray(e.channels)));
        } catch (JSONException ignored) { return "[]"; }
        return rows.toString();
    }
}
