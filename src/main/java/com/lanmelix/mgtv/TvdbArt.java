/*
 * Looks up artwork and metadata for titles, TVDB ids and season episodes, caching each answer
 * under a string key in a bounded in-memory map and in MediaDb before falling back to the server.
 * The synchronous *Now methods build a request body and a key and pass both to ask. title and
 * episodes run those same methods on one background worker thread and post the result to the main
 * looper. ask checks memory, then MediaDb, then a pause window and NetworkGate, and stores server
 * results only after clean has reduced them to a fixed shape, which the static helpers then read.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvdbArt {
    /**
     * HIT_MS (30 days) and MISS_MS (3 days) are passed to MediaDb.lookup as the ages for stored
     * hits and stored misses; RETRY_MS (10 minutes) and PAUSE_MS (6 hours) set how long ask
     * refuses to call the server after an error or a "disabled" reply.
     */
    static final long HIT_MS = 30L * 24 * 60 * 60 * 1000;
    static final long MISS_MS = 3L * 24 * 60 * 60 * 1000;
    static final long RETRY_MS = 10L * 60 * 1000;
    static final long PAUSE_MS = 6L * 60 * 60 * 1000;
    static final String CREDIT = "Metadata provided by TheTVDB";

    interface Done { void done(JSONObject art); }
    interface Server { JSONObject ask(JSONObject body) throws Exception; }

    private static TvdbArt instance;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread with a NewestFirstQueue of capacity 40 runs lookups queued through title or
     * episodes one at a time; the thread runs at background priority and is a daemon, so it does
     * not keep the process alive.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new NewestFirstQueue(40, null), task -> {
                Thread thread = new Thread(() -> {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    task.run();
                }, "mgtv-tvdb");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Keyed by cache key; a key mapped to null records a miss, which is why ask tests containsKey
     * rather than comparing get with null.
     */
    private final Map<String, JSONObject> memory = new HashMap<>();
    /**
     * Replaceable request function; the constructor points it at HouseholdClient.artwork.
     */
    Server server;
    /**
     * Counts server attempts, including ones that throw.
     */
    int asked;
    /**
     * Compared against SystemClock.elapsedRealtime, so wall-clock changes cannot shorten or
     * stretch a pause; volatile because it is written inside ask and read on the next call.
     */
    private volatile long pausedUntil;

    /**
     * Lazily creates one shared instance holding the application context, so passing an Activity
     * does not keep that Activity referenced.
     */
    static synchronized TvdbArt get(Context context) {
        if (instance == null) instance = new TvdbArt(context.getApplicationContext());
        return instance;
    }

    private TvdbArt(Context context) {
        app = context;
        server = body -> HouseholdClient.get(app).artwork(body);
    }

    /**
     * Joins kind, MetadataMatch.key of the title, year and imdb with colons, using "" for null
     * parts; tmdb is accepted but not used, so calls differing only in tmdb share one entry.
     */
    static String titleKey(String kind, String title, String year, String imdb, String tmdb) {
        return "tvdb3:" + kind + ":" + MetadataMatch.key(title) + ":" +
                (year == null ? "" : year) + ":" + (imdb == null ? "" : imdb) + ":";
    }

    /**
     * Returns null without any lookup when MetadataMatch.key gives an empty string for the title.
     */
    JSONObject titleNow(String kind, String title, String year, String imdb, String tmdb) {
        if (MetadataMatch.key(title).isEmpty()) return null;
        JSONObject body = new JSONObject();
        try {
            body.put("kind", kind).put("title", title);
            // Only a year of the form 19xx or 20xx and an imdb of "tt" plus 5 to 10 digits go into
            // the request; for example, year "1899" is left out of the body, yet the raw values
            // still form the cache key.
            if (year != null && year.matches("(19|20)\\d\\d")) body.put("year", year);
            if (imdb != null && imdb.matches("tt\\d{5,10}")) body.put("imdb", imdb);
        } catch (Exception e) { return null; }
        return ask(titleKey(kind, title, year, imdb, tmdb), body);
    }

    JSONObject byIdNow(String kind, String tvdb) {
        // An id that MetadataMatch.tvdbId reduces to empty never reaches the cache or the server.
        if (MetadataMatch.tvdbId(tvdb).isEmpty()) return null;
        try {
            return ask("tvdbid:" + kind + ":" + tvdb,
                    new JSONObject().put("kind", kind).put("tvdb", tvdb));
        } catch (Exception e) { return null; }
    }

    JSONObject episodesNow(String seriesId, int season) {
        // The series id must be 1 to 10 digits without a leading zero: "123" passes, while "0123"
        // or "" returns null. A negative season is rejected too.
        if (seriesId == null || !seriesId.matches("[1-9]\\d{0,9}") || season < 0) return null;
        try {
            return ask("tvdbe:" + seriesId + ":" + season,
                    new JSONObject().put("kind", "episodes").put("id", seriesId)
                            .put("season", season));
        } catch (Exception e) { return null; }
    }

    /**
     * Runs titleNow on the worker and delivers its result, null on a miss or refusal, to done on
     * the main thread.
     */
    void title(String kind, String title, String year, String imdb, String tmdb, Done done) {
        worker.execute(() -> {
            JSONObject value = titleNow(kind, title, year, imdb, tmdb);
            main.post(() -> done.done(value));
        });
    }

    void episodes(String seriesId, int season, Done done) {
        worker.execute(() -> {
            JSONObject value = episodesNow(seriesId, season);
            main.post(() -> done.done(value));
        });
    }

    /**
     * Gives "" when there is no match, otherwise the cleaned logo, which picture has already
     * turned into "" if it was rejected.
     */
    String logoNow(String kind, String title, String year, String imdb) {
        JSONObject art = titleNow(kind, title, year, imdb, null);
        return art == null ? "" : art.optString("logo");
    }

    /**
     * Resolves one key in the order memory, MediaDb, pause window, server; only the server path
     * blocks, first in NetworkGate.waitForOther(60_000) and then in the request itself.
     */
    private JSONObject ask(String key, JSONObject body) {
        synchronized (memory) {
            if (memory.containsKey(key)) return memory.get(key);
        }
        String cached = null;
        try {
            cached = MediaDb.get(app).lookup(key, System.currentTimeMillis(), HIT_MS, MISS_MS);
        } catch (RuntimeException ignored) { }
        if (cached != null) {
            JSONObject decoded = null;
            // A stored "{}" (length 2) is a remembered miss, so it decodes to null and is kept in
            // memory as null without contacting the server.
            try { if (cached.length() > 2) decoded = new JSONObject(cached); }
            catch (Exception ignored) { }
            remember(key, decoded);
            return decoded;
        }
        // During a pause, null is returned and nothing is cached, so the same key is asked again
        // once the pause ends.
        if (SystemClock.elapsedRealtime() < pausedUntil) return null;
        NetworkGate.waitForOther(60_000);
        JSONObject response;
        try {
            asked++;
            response = server.ask(body);
        } catch (Exception e) {
            // Any thrown error pauses all lookups, not just this key, for RETRY_MS.
            pausedUntil = SystemClock.elapsedRealtime() + RETRY_MS;
            return null;
        }
        String status = response.optString("status");
        if ("disabled".equals(status)) {
            pausedUntil = SystemClock.elapsedRealtime() + PAUSE_MS;
            return null;
        }
        // "busy" returns null with no pause and nothing stored, so the next request for this key
        // goes to the server again; "unavailable" additionally pauses for RETRY_MS.
        if ("busy".equals(status) || "unavailable".equals(status)) {
            if ("unavailable".equals(status))
                pausedUntil = SystemClock.elapsedRealtime() + RETRY_MS;
            return null;
        }
        // Any other status, or a clean that returns null, is stored as a miss: "{}" goes to
        // MediaDb and null to memory, so later calls for the key are answered from the caches.
        JSONObject color = "matched".equals(status) ? clean(response) : null;
        try {
            MediaDb.get(app).saveLookup(key, color == null ? "{}" : color.toString(),
                    System.currentTimeMillis());
        } catch (RuntimeException ignored) { }
        remember(key, color);
        return color;
    }

    private void remember(String key, JSONObject value) {
        // Bound RAM; misses are remembered too, as null.
        synchronized (memory) {
            // Clearing happens only once the map already holds more than 300 entries, so it can
            // reach 301 before it is emptied all at once.
            if (memory.size() > 300) memory.clear();
            memory.put(key, value);
        }
    }

    /**
     * Accepts only trimmed URLs that start with the TVDB artwork host prefix and are shorter than
     * 600 characters; anything else, including null, becomes "".
     */
    static String picture(String value) {
        String url = value == null ? "" : value.trim();
        return url.startsWith("https://artworks.thetvdb.com/") && url.length() < 600
                ? url : "";
    }

    /**
     * Copies a server reply into a fixed shape, so only known fields and filtered image URLs reach
     * the caches and callers; any JSON error returns null.
     */
    static JSONObject clean(JSONObject response) {
        try {
            JSONObject result = new JSONObject()
                    .put("id", response.optString("id"))
                    .put("logo", picture(response.optString("logo")))
                    .put("poster", picture(response.optString("poster")))
                    .put("background", picture(response.optString("background")))
                    .put("imdb", response.optString("imdb"))
                    .put("name", response.optString("name"))
                    .put("year", response.optString("year"));
            JSONArray seasons = new JSONArray();
            JSONArray rawSeasons = response.optJSONArray("seasons");
            if (rawSeasons != null) {
                for (int i = 0; i < rawSeasons.length(); i++) {
                    JSONObject item = rawSeasons.optJSONObject(i);
                    if (item == null) continue;
                    // Seasons without an accepted image are dropped entirely instead of being
                    // stored with an empty image.
                    String image = picture(item.optString("image"));
                    if (!image.isEmpty())
                        seasons.put(new JSONObject().put("number", item.optInt("number"))
                                .put("image", image));
                }
            }
            result.put("seasons", seasons);
            JSONArray people = new JSONArray();
            JSONArray rawCast = response.optJSONArray("cast");
            if (rawCast != null) {
                for (int i = 0; i < rawCast.length(); i++) {
                    JSONObject item = rawCast.optJSONObject(i);
                    // Cast entries need a non-blank name; their image may still end up as "".
                    if (item == null || item.optString("name").trim().isEmpty()) continue;
                    people.put(new JSONObject().put("name", item.optString("name").trim())
                            .put("character", item.optString("character").trim())
                            .put("image", picture(item.optString("image"))));
                }
            }
            result.put("cast", people);
            JSONArray production = new JSONArray();
            JSONArray rawCrew = response.optJSONArray("crew");
            if (rawCrew != null) {
                // Crew stops at 12 kept entries, and skipped entries do not count toward that
                // limit.
                for (int i = 0; i < rawCrew.length() && production.length() < 12; i++) {
                    JSONObject item = rawCrew.optJSONObject(i);
                    if (item == null || item.optString("name").trim().isEmpty()) continue;
                    production.put(new JSONObject()
                            .put("name", item.optString("name").trim())
                            .put("job", item.optString("job").trim())
                            .put("image", picture(item.optString("image"))));
                }
            }
            result.put("crew", production);
            JSONArray details = new JSONArray();
            JSONArray rawEpisodes = response.optJSONArray("episodes");
            if (rawEpisodes != null) {
                for (int i = 0; i < rawEpisodes.length(); i++) {
                    JSONObject item = rawEpisodes.optJSONObject(i);
                    if (item == null) continue;
                    // Runtime is clamped to 0..600, so 900 becomes 600 and -5 becomes 0.
                    details.put(new JSONObject().put("season", item.optInt("season"))
                            .put("number", item.optInt("number"))
                            .put("image", picture(item.optString("image")))
                            .put("runtime", Math.max(0, Math.min(600, item.optInt("runtime")))));
                }
            }
            // The episodes key is added only when at least one episode survives, unlike seasons,
            // cast and crew, which are always present.
            if (details.length() > 0) result.put("episodes", details);
            return result;
        } catch (Exception e) { return null; }
    }

    /**
     * Returns the image of the first season whose number equals season, or ""; the -1 default
     * keeps an entry without a number from matching season 0.
     */
    static String seasonPoster(JSONObject art, int season) {
        JSONArray seasons = art == null ? null : art.optJSONArray("seasons");
        if (seasons == null) return "";
        for (int i = 0; i < seasons.length(); i++) {
            JSONObject item = seasons.optJSONObject(i);
            if (item != null && item.optInt("number", -1) == season)
                return item.optString("image");
        }
        return "";
    }

    static JSONArray crew(JSONObject art) {
        JSONArray value = art == null ? null : art.optJSONArray("crew");
        return value == null ? new JSONArray() : value;
    }

    /**
     * Finds the cast entry that MetadataMatch.same pairs with name; returns null both when none
     * match and when two or more do, so an ambiguous name yields nothing.
     */
    static JSONObject person(JSONObject art, String name) {
        JSONArray cast = art == null ? null : art.optJSONArray("cast");
        if (cast == null) return null;
        JSONObject match = null;
        for (int i = 0; i < cast.length(); i++) {
            JSONObject candidate = cast.optJSONObject(i);
            if (candidate == null || !MetadataMatch.same(candidate.optString("name"), name))
                continue;
            if (match != null) return null;
            match = candidate;
        }
        return match;
    }
}
