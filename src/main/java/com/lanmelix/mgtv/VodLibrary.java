/*
 * Stores per-account, per-profile VOD collections and watch progress as JSON strings in the
 * mgtv_vod_collections preferences. Keys start with the source hash given to the constructor,
 * followed by the active profile id, which is reread from SplitPreferences on every call. Lookups
 * and toggles also scan entries left under other 32-hex source hashes that are not marked migrated
 * and still appear in mgtv_provider_preferences. VodIdentity decides whether a saved entry is the
 * same title. migrateAccount copies data from the password-including hash to the stable hash, once
 * per old hash.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class VodLibrary {
    private final SharedPreferences prefs, profiles;
    private final Context context;
    private final String source;

    VodLibrary(Context context, String source) {
        // Only the application context is retained; it is later used to open
        // mgtv_provider_preferences.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("mgtv_vod_collections", Context.MODE_PRIVATE);
        profiles = SplitPreferences.of(context);
        this.source = source;
    }

    /**
     * Runs once per old hash, because the migrated:<oldSource> flag makes later calls return at
     * once. Entries are copied, never moved. For example, <old>:default:<type>:movies is
     * duplicated as <stable>:default:<type>:movies.
     */
    static synchronized void migrateAccount(Context context, CredentialStore.Credentials credentials) throws Exception {
        String oldSource = VodCatalog.hash(credentials.base + "\n" + credentials.user + "\n" + credentials.password);
        String stableSource = VodCatalog.hash(credentials.base + "\n" + credentials.user);
        SharedPreferences collection = context.getSharedPreferences("mgtv_vod_collections", Context.MODE_PRIVATE);
        if (collection.getBoolean("migrated:" + oldSource, false)) return;
        SharedPreferences.Editor editor = collection.edit();
        for (Map.Entry<String, ?> entry : collection.getAll().entrySet()) {
            if (entry.getKey().startsWith(oldSource + ":")) {
                String replacement = stableSource + entry.getKey().substring(oldSource.length());
                // Existing targets are never overwritten. Only String values are copied, so
                // boolean migrated flags stay under their own keys.
                if (entry.getValue() instanceof String && !collection.contains(replacement)) {
                    editor.putString(replacement, (String) entry.getValue());
                }
            }
        }
        SharedPreferences resume = context.getSharedPreferences("mgtv_vod_resume", Context.MODE_PRIVATE);
        SharedPreferences.Editor resumeEditor = resume.edit();
        for (Map.Entry<String, ?> entry : resume.getAll().entrySet()) {
            String prefix = "vod_resume_" + oldSource;
            // Resume keys of the form vod_resume_<old>_rest become vod_resume_<stable>_rest, and
            // only Long values are copied. Requiring the underscore after the hash keeps a longer
            // key sharing the prefix from matching.
            if (entry.getKey().startsWith(prefix + "_") && entry.getValue() instanceof Long) {
                String replacement = "vod_resume_" + stableSource + entry.getKey().substring(prefix.length());
                if (!resume.contains(replacement)) {
                    resumeEditor.putLong(replacement, (Long) entry.getValue());
                }
            }
        }
        // Resume copies commit first. The collection copies and the migrated flag commit together
        // only after that. If either commit fails, the flag stays unset, an exception is thrown,
        // and the next call retries without clobbering copies already written.
        if (!resumeEditor.commit() || !editor.putBoolean("migrated:" + oldSource, true).commit()) {
            throw new IllegalStateException("Saved VOD data migration could not commit.");
        }
    }

    /**
     * Builds <source>:<profile>:<type>:series or movies; the profile falls back to "default" when
     * none is stored.
     */
    private String key(String type, boolean series) {
        return source + ":" + profiles.getString("active_profile_id", "default")
                + ":" + type + ":" + (series ? "series" : "movies"); }

    /**
     * The current key comes first, followed by keys from older sources with the same suffix. The
     * endsWith test skips longer keys such as lastEpisode's <key>:<seriesId>.
     */
    private List<String> collectionKeys(String type, boolean series) {
        ArrayList<String> keys = new ArrayList<>();
        keys.add(key(type, series));
        String suffix = ":" + profiles.getString("active_profile_id", "default")
                + ":" + type + ":" + (series ? "series" : "movies");
        for (String candidate : prefs.getAll().keySet()) {
            if (!candidate.endsWith(suffix)) continue;
            String oldSource = candidate.substring(0, candidate.length() - suffix.length());
            // The migrated-flag check keeps a hash whose data was already copied to the stable
            // hash from being counted a second time.
            if (!oldSource.equals(source) && oldSource.matches("[a-f0-9]{32}")
                    && !prefs.getBoolean("migrated:" + oldSource, false)
                    && context.getSharedPreferences("mgtv_provider_preferences", Context.MODE_PRIVATE)
                    .contains(oldSource)) keys.add(candidate);
        }
        return keys;
    }

    /**
     * Rebuilds only the fields that VodIdentity and matches compare. A missing episodeNumber
     * becomes Integer.MAX_VALUE, which equivalent never accepts for episodes.
     */
    private VodCatalog.Item identity(JSONObject object, boolean series) {
        VodCatalog.Item item = new VodCatalog.Item();
        item.id = object.optString("id");
        item.name = object.optString("name");
        item.year = object.optString("year");
        item.tmdbId = object.optString("tmdb_id");
        item.director = object.optString("director");
        item.cast = object.optString("cast");
        item.duration = object.optString("duration");
        item.isSeries = series;
        item.isEpisode = object.optBoolean("episode");
        item.seriesId = object.optString("seriesId");
        item.season = object.optString("season");
        item.episodeNumber = object.optInt("episodeNumber", Integer.MAX_VALUE);
        return item;
    }

    // Within the current source, a same-id entry also matches when its metadata does not conflict.
    private boolean matches(JSONObject object, VodCatalog.Item target, boolean strictId, boolean series) {
        VodCatalog.Item saved = identity(object, series);
        if (VodIdentity.equivalent(saved, target)) return true;
        // This id fallback applies only when strictId is set. It needs equal id, kind, episode
        // position and normalized name. The tmdb id and year must agree only when both sides have
        // them, so saved year "" against target "2010" still matches.
        return strictId && saved.id.equals(target.id) && saved.isSeries == target.isSeries
                && saved.isEpisode == target.isEpisode
                && (!target.isEpisode || (!saved.seriesId.isEmpty()
                && saved.seriesId.equals(target.seriesId)
                && saved.season.equals(target.season)
                && saved.episodeNumber == target.episodeNumber))
                && TitleMatch.normalize(saved.name).equals(TitleMatch.normalize(target.name))
                && (saved.tmdbId.isEmpty() || target.tmdbId.isEmpty()
                || saved.tmdbId.equals(target.tmdbId))
                && (saved.year.isEmpty() || target.year.isEmpty() || saved.year.equals(target.year));
    }

    /**
     * strictId is true only for the current source's own key, so legacy entries must pass full
     * VodIdentity equivalence. Any parse failure ends the scan and reports false.
     */
    boolean contains(String type, boolean series, VodCatalog.Item item) {
        try {
            for (String candidateKey : collectionKeys(type, series)) {
                JSONObject saved = new JSONObject(prefs.getString(candidateKey, "{}"));
                Iterator<String> ids = saved.keys();
                while (ids.hasNext()) {
                    if (matches(saved.getJSONObject(ids.next()), item,
                            candidateKey.equals(key(type, series)), series)) return true;
                }
            }
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * If the item is present, removes every matching entry from the current and legacy keys.
     * Otherwise it adds the item under item.id in the current key. Returns true only when added; a
     * removal, a collection already holding 500 entries, or any exception returns false.
     */
    boolean toggle(String type, boolean series, VodCatalog.Item item) {
        try {
            boolean exists = contains(type, series, item);
            SharedPreferences.Editor editor = prefs.edit();
            if (exists) {
                for (String candidateKey : collectionKeys(type, series)) {
                    JSONObject saved = new JSONObject(prefs.getString(candidateKey, "{}"));
                    ArrayList<String> ids = new ArrayList<>();
                    for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                        String id = keys.next();
                        if (matches(saved.getJSONObject(id), item,
                                candidateKey.equals(key(type, series)), series)) ids.add(id);
                    }
                    for (String id : ids) saved.remove(id);
                    // Only keys that lost entries are rewritten, so untouched legacy keys keep
                    // their stored strings.
                    if (!ids.isEmpty()) editor.putString(candidateKey, saved.toString());
                }
            } else {
                String key = key(type, series);
                JSONObject saved = new JSONObject(prefs.getString(key, "{}"));
                if (saved.length() >= 500) return false;
                saved.put(item.id, VodCatalog.itemJson(item));
                editor.putString(key, saved.toString());
            }
            editor.apply();
            return !exists;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Last episode id per series, stored under key("progress", true) plus ":" plus seriesId; the
     * result is empty when none was saved.
     */
    String lastEpisode(String seriesId) {
        return prefs.getString(key("progress", true) + ":" + seriesId, "");
    }

    void saveEpisode(String seriesId, String episodeId) {
        prefs.edit().putString(key("progress", true) + ":" + seriesId, episodeId).apply();
    }

    /**
     * Reads only the current source's key, unlike contains and toggle; legacy entries are listed
     * through otherProviderItems instead. Order follows JSONObject key iteration, and ext defaults
     * to mp4.
     */
    ArrayList<VodCatalog.Item> items(String type, boolean series) {
        ArrayList<VodCatalog.Item> out = new ArrayList<>();
        try {
            JSONObject saved = new JSONObject(prefs.getString(key(type, series), "{}"));
            Iterator<String> ids = saved.keys();
            while (ids.hasNext()) {
                JSONObject object = saved.getJSONObject(ids.next());
                VodCatalog.Item item = new VodCatalog.Item();
                item.id = object.optString("id");
                item.name = VodDisplayText.clean(object.optString("name"));
                item.extension = object.optString("ext", "mp4");
                item.poster = object.optString("poster");
                item.genre = object.optString("genre");
                item.year = object.optString("year");
                item.tmdbId = object.optString("tmdb_id");
                item.director = object.optString("director");
                item.cast = object.optString("cast");
                item.duration = object.optString("duration");
                item.description = VodDisplayText.clean(object.optString("plot"));
                item.categoryId = object.optString("category");
                item.isSeries = series;
                item.isEpisode = object.optBoolean("episode");
                item.seriesId = object.optString("seriesId");
                item.seriesName = VodDisplayText.clean(object.optString("seriesName"));
                item.season = object.optString("season");
                item.episodeNumber = object.optInt("episodeNumber", Integer.MAX_VALUE);
                out.add(item);
            }
        } catch (Exception ignored) { }
        return out;
    }

    /**
     * Collects the distinct legacy hashes that have entries for the active profile. Each one is
     * read through a temporary VodLibrary: progressItems for type "continue", otherwise both the
     * movie and series collections.
     */
    ArrayList<VodCatalog.Item> otherProviderItems(Context context, String type) {
        ArrayList<VodCatalog.Item> out = new ArrayList<>();
        String active = profiles.getString("active_profile_id", "default");
        Set<String> sources = new HashSet<>();
        for (String saved : prefs.getAll().keySet()) {
            String suffix = type.equals("continue") ? ":" + active + ":continue"
                    : ":" + active + ":" + type + ":";
            int index = saved.indexOf(suffix);
            // A result of index <= 0 skips keys without the suffix and keys with an empty source
            // part. indexOf takes the first occurrence.
            if (index <= 0) continue;
            String oldSource = saved.substring(0, index);
            if (oldSource.matches("[a-f0-9]{32}") && !oldSource.equals(source)
                    && !prefs.getBoolean("migrated:" + oldSource, false)
                    && context.getSharedPreferences("mgtv_provider_preferences", Context.MODE_PRIVATE)
                    .contains(oldSource)) {
                sources.add(oldSource);
            }
        }
        for (String oldSource : sources) {
            VodLibrary old = new VodLibrary(context, oldSource);
            ArrayList<VodCatalog.Item> items = type.equals("continue") ? old.progressItems()
                    : old.items(type, false);
            if (!type.equals("continue")) items.addAll(old.items(type, true));
            out.addAll(items);
        }
        return out;
    }

    private String progressKey(String activeProfile) {
        return source + ":" + activeProfile + ":continue";
    }

    /**
     * Entries are keyed "episode:" or "movie:" plus the id, so a movie and an episode sharing an
     * id do not overwrite each other. Ids ending in _trailer are never stored.
     */
    void saveProgress(VodCatalog.Item item, long position, long duration, String activeProfile) {
        if (item == null || item.id.endsWith("_trailer")) return;
        try {
            String key = progressKey(activeProfile), uniqueId = (item.isEpisode ? "episode:" : "movie:") + item.id;
            JSONObject saved = new JSONObject(prefs.getString(key, "{}"));
            // Progress under 10 s, or within 10 s of a known end, deletes the entry instead. With
            // duration 3,600,000 and position 3,595,000, the remaining 5,000 ms is under 10,000,
            // so the entry is removed. A duration of 0 or less applies only the start check.
            if (position < 10000L
                    || (duration > 0 && duration - position < 10000L)) {
                saved.remove(uniqueId);
            } else {
                JSONObject entry = VodCatalog.itemJson(item)
                        .put("episode", item.isEpisode).put("seriesId", item.seriesId)
                        .put("seriesName", item.seriesName).put("season", item.season)
                        .put("episodeNumber", item.episodeNumber).put("position", position)
                        .put("duration", Math.max(0L, duration)).put("updated", System.currentTimeMillis());
                saved.put(uniqueId, entry);
                // Caps the list at 100 by evicting the entry with the smallest updated time;
                // entries without updated read as 0 and go first.
                while (saved.length() > 100) {
                    String oldest = null; long time = Long.MAX_VALUE;
                    for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                        String id = keys.next(); long updated = saved.getJSONObject(id).optLong("updated");
                        if (updated < time) { time = updated; oldest = id; }
                    }
                    // oldest stays null only when every updated value is Long.MAX_VALUE; breaking
                    // here prevents an endless loop.
                    if (oldest == null) break;
                    saved.remove(oldest);
                }
            }
            // The key uses the caller's activeProfile, but progressItems reads the stored
            // active_profile_id. The two must agree for the saved progress to be listed.
            prefs.edit().putString(key, saved.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Returns entries newest first by updated, and isSeries is left unset. resumePosition and
     * resumeDuration come from the stored position and duration, which transferableProgress
     * compares against a new item's runtime.
     */
    ArrayList<VodCatalog.Item> progressItems() {
        ArrayList<VodCatalog.Item> out = new ArrayList<>();
        try {
            JSONObject saved = new JSONObject(prefs.getString(progressKey(profiles.getString("active_profile_id", "default")), "{}"));
            ArrayList<JSONObject> objects = new ArrayList<>();
            for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                objects.add(saved.getJSONObject(keys.next()));
            }
            Collections.sort(objects, (left, right) -> Long.compare(right.optLong("updated"), left.optLong("updated")));
            for (JSONObject object : objects) {
                VodCatalog.Item item = new VodCatalog.Item();
                item.id = object.optString("id");
                item.name = VodDisplayText.clean(object.optString("name"));
                item.poster = object.optString("poster");
                item.extension = object.optString("ext", "mp4");
                item.categoryId = object.optString("category");
                item.tmdbId = object.optString("tmdb_id");
                item.director = object.optString("director");
                item.cast = object.optString("cast");
                item.year = object.optString("year");
                item.duration = object.optString("duration");
                item.isEpisode = object.optBoolean("episode");
                item.seriesId = object.optString("seriesId");
                item.seriesName = VodDisplayText.clean(object.optString("seriesName"));
                item.season = object.optString("season");
                item.episodeNumber = object.optInt("episodeNumber", Integer.MAX_VALUE);
                item.resumePosition = object.optLong("position");
                item.resumeDuration = object.optLong("duration");
                out.add(item);
            }
        } catch (Exception ignored) { }
        return out;
    }
}
