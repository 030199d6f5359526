package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-category "my edits" overlay: under each category a user may add channels the automatic
 * match missed and remove ones it wrongly included.
 *
 * <p>Stored as one overlay: {@code {categoryName: {"add":[channelId], "remove":[channelId]}}}.
 * Pure org.json.
 */
final class CategoryEdits {
    static final String KEY = "category_edits";

    private final JSONObject data;

    private CategoryEdits(JSONObject data) {
        this.data = data;
    }

    static CategoryEdits parse(String json) {
        try {
            // Null, empty or non-object text gives an empty overlay.
            return new CategoryEdits(new JSONObject(json == null || json.isEmpty() ? "{}" : json));
        } catch (JSONException e) {
            // unreadable overlay → no edits
            return new CategoryEdits(new JSONObject());
        }
    }

    String json() {
        return data.toString();
    }

    /** Whether a channel is actually shown: the user's word beats the automatic match, either way. */
    boolean in(String category, String channelId, boolean autoMatch) {
        // "add" is checked first, so it would win if a channel were in both lists; set() never
        // leaves it in both.
        if (has(category, "add", channelId)) {
            return true;
        }
        if (has(category, "remove", channelId)) {
            return false;
        }
        return autoMatch;
    }

    /**
     * Record the user's choice for one channel, storing ONLY a divergence from the automatic match. If
     * the desired state equals it, any stale entry is dropped and nothing is added — so the overlay
     * stays a faithful diff.
     */
    void set(String category, String channelId, boolean desired, boolean autoMatch) {
        // Both lists are cleared first, so after set() a channel is in at most one list and never
        // twice.
        drop(category, "add", channelId);
        drop(category, "remove", channelId);
        if (desired != autoMatch) {
            // Example: auto-matched and desired hidden stores a "remove"; auto-matched and desired
            // shown stores nothing.
            put(category, desired ? "add" : "remove", channelId);
        }
    }

    /** Forget every edit under one category. */
    void reset(String category) {
        // Drops both the add and remove lists for that category.
        data.remove(category);
    }

    boolean edited(String category) {
        final JSONObject entry = data.optJSONObject(category);
        // A category entry with two empty lists does not count as edited.
        return entry != null && (length(entry, "add") > 0 || length(entry, "remove") > 0);
    }

    Set<String> added(String category) {
        // TreeSet returns the ids sorted and without duplicates.
        final Set<String> out = new TreeSet<>();
        final JSONObject entry = data.optJSONObject(category);
        final JSONArray adds = entry == null ? null : entry.optJSONArray("add");
        if (adds != null) {
            for (int i = 0; i < adds.length(); i++) {
                out.add(adds.optString(i));
            }
        }
        return out;
    }

    private boolean has(String category, String key, String channelId) {
        final JSONObject entry = data.optJSONObject(category);
        final JSONArray ids = entry == null ? null : entry.optJSONArray(key);
        if (ids == null) {
            return false;
        }
        for (int i = 0; i < ids.length(); i++) {
            // channelId must be non-null; missing array slots read as "" and never match a real
            // id.
            if (channelId.equals(ids.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private void drop(String category, String key, String channelId) {
        final JSONObject entry = data.optJSONObject(category);
        final JSONArray ids = entry == null ? null : entry.optJSONArray(key);
        if (ids == null) {
            return;
        }
        // The list is rebuilt without the id, so every copy of it goes.
        final JSONArray kept = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            if (!channelId.equals(ids.optString(i))) {
                kept.put(ids.optString(i));
            }
        }
        try {
            entry.put(key, kept);
            // An entry that ends up empty is not an edit — prune it so "edited" and reset() stay honest.
            if (length(entry, "add") == 0 && length(entry, "remove") == 0) {
                data.remove(category);
            }
        } catch (JSONException ignored) {
        }
    }

    private void put(String category, String key, String channelId) {
        try {
            JSONObject entry = data.optJSONObject(category);
            if (entry == null) {
                entry = new JSONObject();
                data.put(category, entry);
            }
            JSONArray ids = entry.optJSONArray(key);
            if (ids == null) {
                ids = new JSONArray();
                entry.put(key, ids);
            }
            // Appends unchecked; duplicates are avoided only because set() drops the id first.
            ids.put(channelId);
        } catch (JSONException ignored) {
        }
    }

    private static int length(JSONObject entry, String key) {
        final JSONArray ids = entry.optJSONArray(key);
        return ids == null ? 0 : ids.length();
    }

    /** A channel that may be offered by the editor's "add" finder. */
    static final class Candidate {
        final String id;
        final String name;
        /** The channel belongs to the category under offer. */
        final boolean inCategory;
        /** The channel belongs to another country. */
        final boolean otherCountry;

        Candidate(String id, String name, boolean inCategory, boolean otherCountry) {
            this.id = id;
            this.name = name;
            this.inCategory = inCategory;
            this.otherCountry = otherCountry;
        }
    }

    /**
     * Up to {@code howMany} ids of in-category, same-country candidates, one per underlying channel,
     * skipping channels whose identity is already in {@code visible}.
     */
    static List<String> extras(List<Candidate> candidates, Set<String> visible, int howMany) {
        final List<String> out = new ArrayList<>();
        // A copy, so the caller's set is not changed; it must hold sameChannel() identities, not
        // ids.
        final Set<String> taken = new TreeSet<>(visible);
        for (Candidate c : candidates) {
            // howMany of zero or less returns an empty list.
            if (out.size() >= howMany) {
                break;
            }
            if (!c.inCategory || c.otherCountry) {
                continue;
            }
            final String identity = sameChannel(c.name);
            // Names that reduce to nothing are never offered; among variants of one channel the
            // first in list order wins.
            if (!identity.isEmpty() && taken.add(identity)) {
                out.add(c.id);
            }
        }
        return out;
    }

    /**
     * Reduces a channel name to an identity: drops a country prefix, east/west/backup tags,
     * quality words, case and punctuation, so variants of one channel compare equal.
     */
    static String sameChannel(String name) {
        if (name == null) {
            return "";
        }
        // Example: "US: CNN HD (East)" becomes "cnn". The prefix is only removed at the start and
        // before ":", "|" or "-"; bare "e"/"w" are removed only inside brackets.
        final String lower = name.toLowerCase(Locale.US)
                .replaceAll("^\\s*\\|?\\s*(us|usa|uk|ca|can|mx|au|fr|de|es|it|in|br|ar|pt|nl|ie|nz|latam|lat)\\s*[:|\\-]\\s*", "")
                .replaceAll("[\\[(]\\s*(east|west|e|w|backup|alt)\\s*[\\])]", "")
                .replaceAll("\\b(uhd|fhd|hd|sd|hevc|4k|1080p?|720p?|east|west)\\b", "")
                .replaceAll("[^a-z0-9]+", " ")
                .trim()
                .replaceAll("\\s+", " ");
        return lower;
    }

    /**
     * Case-insensitive substring search across the channel name and the titles of what it airs;
     * an empty query matches everything.
     */
    static boolean matches(String query, String channelName, List<String> showTitles) {
        // A whitespace-only query matches everything.
        final String q = query == null ? "" : query.trim().toLowerCase(Locale.US);
        if (q.isEmpty()) {
            return true;
        }
        if (channelName != null && channelName.toLowerCase(Locale.US).contains(q)) {
            return true;
        }
        // A null title list counts as empty, and null titles are skipped.
        for (String title : showTitles == null ? Collections.<String>emptyList() : showTitles) {
            if (title != null && title.toLowerCase(Locale.US).contains(q)) {
                return true;
            }
        }
        return false;
    }
}
