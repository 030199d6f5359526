/*
 * Looks up and caches details on programs, titles and people for the guide and the detail screens,
 * using TVmaze, Wikidata, Wikimedia Commons and TheTVDB. The public lookups queue their work on a
 * single background worker and post results to the main thread through Done callbacks. Every
 * network fetch goes through get(), which first waits on the shared network gate, then on the
 * channel's quiet time, then on per-host spacing. Answers are saved in MediaDb under prefixed keys
 * with their own fresh and miss lifetimes. A separate daily pass saves the US schedule, so most
 * program lookups can be answered from saved airings without a show search.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills in program and people details from TVmaze, Wikidata and Wikimedia
 * Commons. All fetches run on one low-priority background thread, are paced
 * per host, and their answers are saved in {@link MediaDb}.
 */
final class MetadataFill {

    /** Identifies this app to the public databases. */
    static final String USER_AGENT = "TvApp/2590 (https://tvapp.example)";

    /**
     * Receives a lookup's result. The worker tasks here post the call to the main looper, so done
     * runs on the UI thread.
     */
    interface Done<T> { void done(T result); }

    /**
     * A picture URL with the credit line shown beside it, taken either from Wikidata and Commons
     * or from TVmaze's people search.
     */
    static final class Portrait {
        final String url;
        final String credit;
        Portrait(String url, String credit) { this.url = url; this.credit = credit; }
    }

    /**
     * One credit line. For crew built from TheTVDB, the job title goes in the character field.
     */
    static final class CastPerson {
        final String name;
        final String character;
        final String image;
        CastPerson(String name, String character, String image) {
            this.name = name; this.character = character; this.image = image;
        }
    }

    /** An episode's picture, synopsis and running time. */
    static final class EpisodePicture {
        final String image;
        final String summary;
        /**
         * Zero when TVmaze gives no runtime, because optInt defaults to 0.
         */
        final int runtime;
        EpisodePicture(String image, String summary, int runtime) {
            this.image = image; this.summary = summary; this.runtime = runtime;
        }
    }

    /** What a lookup found about one program; a field left empty was not found. */
    static final class ProgramFill {
        String artwork = "";
        String summary = "";
        String genres = "";
        String year = "";
        String stars = "";
        String facts = "";
        String episodeLabel = "";
        /**
         * True when the matched episode's first airing is this program's start, as judged by
         * MetadataMatch.firstAiring.
         */
        boolean isNew;
        /**
         * Set only when the details came from the saved daily schedule rather than a show search.
         */
        boolean fromSchedule;
        /**
         * Set only by movieOnly, for a film TVmaze did not know. showId then stays 0.
         */
        boolean movieOnly;
        /**
         * The TVmaze show id. Zero when there is no TVmaze show.
         */
        int showId;
        String showPicture = "";
        /**
         * TheTVDB record the picture or people came from. It stays null when TheTVDB had nothing,
         * and tvdbPeople then does nothing.
         */
        JSONObject tvdb;
        /**
         * One of "logo", "wide" or "poster" when a picture was chosen, else empty.
         */
        String showPictureKind = "";
        /**
         * "TheTVDB" only when showPicture came from TheTVDB; empty for TVmaze images and for the
         * fallback poster.
         */
        String showPictureSource = "";
        /**
         * Capped at twelve entries by every code path that fills it here.
         */
        final ArrayList<CastPerson> cast = new ArrayList<>();
        final ArrayList<CastPerson> crew = new ArrayList<>();
    }

    /** How long a found answer is kept. */
    static final long SHOW_MS = 30L * 86400000L;
    /**
     * One day in milliseconds. It is also the miss lifetime for most Wikidata and TVmaze lookups.
     */
    static final long DAY_MS = 86400000L;

    /** How long a miss on a title search or a show image is believed. */
    static final long NEWS_MISS_MS = 7L * 86400000L;

    /** TVmaze's per-host spacing. */
    private static final long TVMAZE_MS = 550L;
    /** Spacing for every other host. */
    private static final long WIKIDATA_MS = 300L;

    /**
     * A title equal to this placeholder makes program() post null without doing any lookup.
     */
    static final String NO_GUIDE_TITLE = "No guide information";

    /**
     * Created lazily by get(Context); the instance is shared by all callers for the life of the
     * process.
     */
    private static MetadataFill instance;

    static synchronized MetadataFill get(Context context) {
        // Holds the application context, so that no Activity that called this stays referenced by
        // the singleton.
        if (instance == null) instance = new MetadataFill(context.getApplicationContext());
        return instance;
    }

    private final Context app;
    /**
     * Used to hand each result back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** One background thread: the number in flight is always one, and the newest ask goes first. */
    private final ExecutorService worker = new ThreadPoolExecutor(1, 1,
            0L, TimeUnit.MILLISECONDS,
            new NewestFirstQueue(60, null),
            runnable -> {
                Thread thread = new Thread(runnable, "mgtv-metadata");
                // The lowest priority keeps metadata work from competing with playback threads.
                thread.setPriority(Thread.MIN_PRIORITY);
                // As a daemon, this thread does not keep the process alive on its own.
                thread.setDaemon(true);
                return thread;
            });

    /** Per host: when the last fetch started, so consecutive asks are paced. */
    private final Map<String, Long> lastCall = new HashMap<>();
    /** Monotonic time before which the channel owns the network and every fetch waits. */
    private static volatile long quietUntil;
    /** Guards against stacking daily passes when launches repeat in one day. */
    private volatile boolean dailyRunning;
    /** The daily refresh tries again no sooner than this wall time. */
    private volatile long retryAt;
    /** Calls made today, by site; each call is also written to the notebook. */
    private final Map<String, int[]> calls = new HashMap<>();
    /**
     * The local day whose counts `calls` currently holds. Reading a different day clears the map.
     */
    private String callsDay = "";

    private MetadataFill(Context app) { this.app = app; }

    /** A channel is starting: background fetches hold off for up to fifteen seconds. */
    static void channelStarting() {
        // Uses the monotonic clock, so a wall-clock change cannot shorten or stretch the
        // fifteen-second hold.
        quietUntil = SystemClock.elapsedRealtime() + 15000L;
    }

    /** The channel is playing: background fetches may run again. */
    static void channelStarted() {
        // Zero ends the wait loop in get() within its next 500 ms poll.
        quietUntil = 0L;
    }

    /** Minimum gap between two fetches against one host. */
    static long spacingMs(String host) {
        return host != null && host.endsWith("tvmaze.com") ? TVMAZE_MS : WIKIDATA_MS;
    }

    /**
     * The default body cap is 4 MiB. The daily schedule uses its own, larger cap.
     */
    private String get(String url) throws IOException {
        return get(url, 4 * 1024 * 1024);
    }

    /**
     * GET one URL and return its text, or null when the answer is a 404.
     * Throws IOException for transport faults, other statuses and answers
     * beyond maxBytes. Waits behind other network users, the channel's quiet
     * time and the host's spacing first.
     */
    private String get(String url, int maxBytes) throws IOException {
        // Waits up to one minute behind other network users before anything else here.
        NetworkGate.waitForOther(60000L);
        // Polls every half second until the channel clears the quiet time or the fifteen seconds
        // run out.
        while (SystemClock.elapsedRealtime() < quietUntil) {
            try { Thread.sleep(500); }
            catch (InterruptedException interrupted) {
                // Restores the interrupt flag and reports it as an IOException, so the caller's
                // catch ends that task.
                Thread.currentThread().interrupt();
                throw new IOException("stopped");
            }
        }
        URL target = new URL(url);
        String host = target.getHost();
        // The lock is held while sleeping. A fetch from the daily thread and one from the worker
        // therefore queue behind each other, even when they target different hosts.
        synchronized (lastCall) {
            Long previous = lastCall.get(host);
            // Example: the last TVmaze fetch began 200 ms ago, so the wait is 550 − 200 = 350 ms.
            // A host never called before does not wait.
            long wait = previous == null ? 0 : spacingMs(host) - (SystemClock.elapsedRealtime() - previous);
            if (wait > 0) {
                try { Thread.sleep(wait); }
                catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("stopped");
                }
            }
            // Stamps the time after any sleep, so spacing is measured between actual starts.
            lastCall.put(host, SystemClock.elapsedRealtime());
        }
        // Counted before connecting, so failed and 404 fetches are included in the day's tally.
        countCall(host);
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            // A 404 comes back as null. Callers treat it as an empty answer and usually save that
            // as a miss.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) return null;
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("http " + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream()) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before each write. With the 4 MiB cap (4,194,304 bytes), a body
                    // already at 4,190,000 bytes plus a 16,384-byte read throws.
                    if (body.size() + n > maxBytes) {
                        throw new IOException("too large");
                    }
                    body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on every exit path, including 404, bad status and oversize answers.
            connection.disconnect();
        }
    }

    /**
     * Form-encodes a value for a query string, so spaces become '+' and '|' becomes %7C.
     */
    private static String enc(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (Exception impossible) { return value; }
    }

    /**
     * Uses MediaDb's default lifetimes. Any database error reads as a miss, which leads to a fresh
     * fetch.
     */
    private String cached(String key) {
        try { return MediaDb.get(app).lookup(key, System.currentTimeMillis()); }
        catch (RuntimeException e) { return null; }
    }

    /**
     * The same as the one-argument form, but the caller passes the fresh lifetime and the miss
     * lifetime.
     */
    private String cached(String key, long fresh, long negative) {
        try { return MediaDb.get(app).lookup(key, System.currentTimeMillis(), fresh, negative); }
        catch (RuntimeException e) { return null; }
    }

    /** One tally per fetch against a site, per local day, kept in the notebook. */
    private void countCall(String host) {
        // Buckets the host by suffix, so "api.tvmaze.com" counts as "tvmaze" and any unknown host
        // counts as "other".
        String site = host.endsWith("tvmaze.com") ? "tvmaze"
                : host.endsWith("wikidata.org") ? "wikidata"
                : host.endsWith("wikimedia.org") ? "commons" : "other";
        String day = DailyScorecard.dayKey(System.currentTimeMillis(), TimeZone.getDefault());
        synchronized (calls) {
            // On the first call of a new local day, the in-memory counters start over.
            if (!day.equals(callsDay)) { calls.clear(); callsDay = day; }
            int[] count = calls.get(site);
            // Seeds a site's counter from the notebook, so a restart continues the day's count
            // instead of starting at zero.
            if (count == null) { count = new int[]{usage(day, site)}; calls.put(site, count); }
            count[0]++;
            // Saves the running count after every increment. A storage failure leaves only the
            // in-memory count.
            try { MediaDb.get(app).setMeta("calls:" + day + ":" + site, String.valueOf(count[0])); }
            catch (RuntimeException ignored) { }
        }
    }

    /** A day's running count against one site; an unreadable notebook counts zero. */
    int usage(String day, String site) {
        // A stored value that does not parse also counts zero, since NumberFormatException is a
        // RuntimeException.
        try { return Integer.parseInt(MediaDb.get(app).meta("calls:" + day + ":" + site, "0")); }
        catch (RuntimeException e) { return 0; }
    }

    /**
     * Builds, for example, "TVmaze 12 · Wikidata 3". Sites with zero calls, and "other", are left
     * out; the result is "" when nothing was called.
     */
    String usageLine(String day) {
        java.util.ArrayList<String> parts = new java.util.ArrayList<>();
        String[][] sites = {{"tvmaze", "TVmaze"}, {"wikidata", "Wikidata"}, {"commons", "Commons"}};
        for (String[] site : sites) {
            int count = usage(day, site[0]);
            if (count > 0) parts.add(site[1] + " " + count);
        }
        return TextUtils.join(" \u00b7 ", parts);
    }

    /**
     * Stamps the answer with the current wall time. Storage errors are dropped, so the next ask
     * fetches again.
     */
    private void save(String key, String value) {
        try { MediaDb.get(app).saveLookup(key, value, System.currentTimeMillis()); }
        catch (RuntimeException ignored) { }
    }

    /**
     * Portraits for the named people in a film or series, keyed by normalized
     * name: Wikidata's credits first, then TVmaze's people search for each name
     * still missing. A name that matches more than one person gets nothing.
     */
    void portraits(String tmdbId, boolean tv, List<String> names, Done<Map<String, Portrait>> done) {
        // Without a title or year, only the TMDB-id route in titleQid can find the title.
        portraits(tmdbId, tv, "", "", names, done);
    }

    void portraits(String tmdbId, boolean tv, String title, String year,
                   List<String> names, Done<Map<String, Portrait>> done) {
        // An empty list returns at once, and done is never called.
        if (names.isEmpty()) return;
        // Copied so the worker's list does not depend on what the caller does to its own list
        // afterwards.
        ArrayList<String> wanted = new ArrayList<>(names);
        worker.execute(() -> {
            Map<String, Portrait> found = new HashMap<>();
            try {
                String qid = titleQid(tmdbId, tv, title, year);
                // A failure here is logged and the TVmaze step still runs for every name.
                if (!qid.isEmpty()) found.putAll(wikidataPortraits(qid, wanted));
            } catch (Exception e) {
                PlaybackDiagnostics.event(app, "metadata_wikidata_failed", null, e);
            }
            for (String name : wanted) {
                String key = MetadataMatch.key(name);
                // Skips names that normalize to nothing or that Wikidata already answered.
                if (key.isEmpty() || found.containsKey(key)) continue;
                try {
                    Portrait p = tvmazePerson(name);
                    if (p != null) found.put(key, p);
                } catch (Exception e) {
                    PlaybackDiagnostics.event(app, "metadata_tvmaze_person_failed", null, e);
                    // The first TVmaze failure stops the remaining names. Portraits already found
                    // are still delivered.
                    break;
                }
            }
            PlaybackDiagnostics.event(app,
                    "metadata_portraits wanted=" + wanted.size() + " found=" + found.size(), null, null);
            // The map may be empty. Its keys are MetadataMatch.key(name), not the names as given.
            main.post(() -> done.done(found));
        });
    }

    /**
     * The Wikidata QID of a title: by its TMDB id first, then by exact title,
     * kind and year when exactly one entity fits; "" when none is sure.
     */
    private String titleQid(String tmdbId, boolean tv, String title, String year) throws Exception {
        // The id must be one to ten digits with no leading zero. Anything else goes straight to
        // the title route.
        if (tmdbId != null && tmdbId.matches("[1-9][0-9]{0,9}")) {
        String key = "wdq:" + (tv ? "tv" : "movie") + ":" + tmdbId;
        // A saved answer returns here, even a saved "{}" miss. That miss gives "" for as long as
        // it is believed, and the title route is not tried.
        String hit = cached(key, SHOW_MS, DAY_MS);
        if (hit != null) return new JSONObject(hit).optString("q");
        // srlimit=2 is enough to see whether a second entity carries the same id, and only exactly
        // one hit is accepted.
        String query = "https://www.wikidata.org/w/api.php?action=query&list=search&format=json"
                + "&srlimit=2&srsearch=" + enc("haswbstatement:" + (tv ? "P4983" : "P4947") + "=" + tmdbId);
        String response = get(query);
        JSONObject result = response == null ? null : new JSONObject(response).optJSONObject("query");
        JSONArray hits = result == null ? null : result.optJSONArray("search");
        String qid = (hits != null && hits.length() == 1) ? hits.getJSONObject(0).optString("title") : "";
        // Saves a miss as "{}", so it can be told apart from a found QID.
        save(key, qid.isEmpty() ? "{}" : new JSONObject().put("q", qid).toString());
        if (!qid.isEmpty()) return qid;
        }
        // The title route needs a title that normalizes to something and a year from 1900 to 2099.
        if (title == null || MetadataMatch.key(title).isEmpty() || year == null
                || !year.matches("(19|20)\\d\\d")) return "";
        String key = "wdn:" + (tv ? "tv" : "movie") + ":" + year + ":" + MetadataMatch.key(title);
        String hit = cached(key, SHOW_MS, NEWS_MISS_MS);
        // "{}" is two characters long, so a saved miss returns "".
        if (hit != null) return hit.length() > 2 ? new JSONObject(hit).optString("q") : "";
        String response = get("https://www.wikidata.org/w/api.php?action=wbsearchentities&format=json"
                + "&type=item&language=en&limit=10&search=" + enc(title));
        JSONArray hits = response == null ? null : new JSONObject(response).optJSONArray("search");
        java.util.ArrayList<String> candidates = new java.util.ArrayList<>();
        if (hits != null) {
            for (int i = 0; i < hits.length(); i++) {
                JSONObject hit2 = hits.getJSONObject(i);
                // A hit counts if its label or its matched alias equals the title under
                // MetadataMatch.same.
                if (MetadataMatch.same(hit2.optString("label"), title)
                        || MetadataMatch.same(hit2.optJSONObject("match") == null ? ""
                        : hit2.optJSONObject("match").optString("text"), title)) {
                    candidates.add(hit2.optString("id"));
                }
            }
        }
        String qid = "";
        if (!candidates.isEmpty()) {
            // Fetches the claims for all candidates in a single request, with ids joined by '|'.
            String entities = get("https://www.wikidata.org/w/api.php?action=wbgetentities&format=json"
                    + "&props=claims&ids=" + enc(TextUtils.join("|", candidates)));
            JSONObject all = entities == null ? null : new JSONObject(entities).optJSONObject("entities");
            int matches = 0;
            for (String candidate : candidates) {
                JSONObject entity = all == null ? null : all.optJSONObject(candidate);
                if (entity == null) continue;
                boolean right = false;
                // The entity must be an instance of one of the accepted kinds for a film or a
                // series.
                JSONArray types = claims(entity, "P31");
                if (types != null) for (int i = 0; i < types.length(); i++) {
                    JSONObject value = datavalue(types.optJSONObject(i));
                    String id = value == null || value.optJSONObject("value") == null
                            ? "" : value.optJSONObject("value").optString("id");
                    if ((tv ? SERIES_KINDS : MOVIE_KINDS).contains(id)) right = true;
                }
                if (!right) continue;
                boolean dated = false;
                for (String property : tv ? new String[]{"P580", "P577"} : new String[]{"P577"}) {
                    JSONArray stated = claims(entity, property);
                    if (stated == null) continue;
                    for (int i = 0; i < stated.length(); i++) {
                        JSONObject value = datavalue(stated.optJSONObject(i));
                        String time = value == null || value.optJSONObject("value") == null
                                ? "" : value.optJSONObject("value").optString("time");
                        // Wikidata times look like "+1992-07-05T00:00:00Z", so substring(1, 5)
                        // gives "1992", which is compared with the guide's year.
                        if (time.length() >= 5 && time.substring(1, 5).equals(year)) dated = true;
                    }
                }
                // Counts every candidate of the right kind and year. qid ends up holding the last
                // one.
                if (dated) { qid = candidate; matches++; }
            }
            // Zero or several fitting entities mean no answer. The title only gets a QID when
            // exactly one entity fits.
            if (matches != 1) qid = "";
        }
        save(key, qid.isEmpty() ? "{}" : new JSONObject().put("q", qid).toString());
        return qid;
    }

    /** Wikidata classes accepted as films and as series when matching by title. */
    private static final java.util.Set<String> MOVIE_KINDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "Q11424", "Q506240", "Q24862", "Q202866", "Q24869", "Q229390", "Q1054574",
            "Q130232", "Q17013749"));
    /**
     * Membership is tested against the P31 ids in titleQid. Which set is used depends on the tv
     * flag.
     */
    private static final java.util.Set<String> SERIES_KINDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "Q5398426", "Q1259759", "Q117467246", "Q15416", "Q63952888", "Q526877",
            "Q581714", "Q7724161"));

    /**
     * Portraits from a title's Wikidata credits (cast, directors, writers),
     * with the pictures and credits from Wikimedia Commons. The whole roster is
     * saved under "wd3:"; a name gets a portrait only when exactly one person
     * on it carries that name or alias.
     */
    private Map<String, Portrait> wikidataPortraits(String qid, List<String> names) throws Exception {
        // The roster is saved under the title's QID, so portraits, aboutPerson and any later name
        // list all share one fetch.
        String key = "wd3:" + qid;
        JSONArray people = null;
        String hit = cached(key, SHOW_MS, DAY_MS);
        if (hit != null) {
            people = new JSONArray(hit);
        } else {
            people = new JSONArray();
            // The first request reads only the title's claims, which list the ids of the people
            // credited.
            String entity = get("https://www.wikidata.org/w/api.php?action=wbgetentities&format=json"
                    + "&props=claims&ids=" + enc(qid));
            JSONObject all = entity == null ? null : new JSONObject(entity).optJSONObject("entities");
            JSONObject title = all == null ? null : all.optJSONObject(qid);
            // Role order: cast, then directors, then writers, each in published order, at most 45 people.
            java.util.LinkedHashMap<String, String> roster = new java.util.LinkedHashMap<>();
            // Each pair is a claim property and the role recorded for people found under it.
            String[][] wanted = {{"P161", "cast"}, {"P57", "director"}, {"P58", "writer"}};
            for (String[] part : wanted) {
                JSONArray group = title == null || title.optJSONObject("claims") == null
                        ? null : title.optJSONObject("claims").optJSONArray(part[0]);
                if (group == null) continue;
                for (int i = 0; i < group.length(); i++) {
                    // Stops adding at 45 people. The later groups then add nobody, because their
                    // loops break at once.
                    if (roster.size() >= 45) break;
                    JSONObject value = datavalue(group.optJSONObject(i));
                    String id = value == null || value.optJSONObject("value") == null
                            ? "" : value.optJSONObject("value").optString("id");
                    // The first role wins, so someone who is both cast and director is kept as
                    // "cast".
                    if (!id.isEmpty() && !roster.containsKey(id)) roster.put(id, part[1]);
                }
            }
            if (!roster.isEmpty()) {
                // One request gets labels, aliases and claims for the whole roster. %7C is the
                // encoded '|' between the props.
                String response = get("https://www.wikidata.org/w/api.php?action=wbgetentities&format=json"
                        + "&props=labels%7Caliases%7Cclaims&languages=en"
                        + "&ids=" + enc(TextUtils.join("|", roster.keySet())));
                JSONObject found = response == null ? null
                        : new JSONObject(response).optJSONObject("entities");
                java.util.LinkedHashMap<String, JSONObject> files = new java.util.LinkedHashMap<>();
                for (java.util.Map.Entry<String, String> entry : roster.entrySet()) {
                    JSONObject person = found == null ? null : found.optJSONObject(entry.getKey());
                    if (person == null) continue;
                    JSONObject labels = person.optJSONObject("labels");
                    JSONObject english = labels == null ? null : labels.optJSONObject("en");
                    // A person with no English label is left off the saved roster altogether.
                    if (english == null) continue;
                    JSONObject portrait = new JSONObject()
                            .put("name", english.optString("value"))
                            .put("role", entry.getValue())
                            .put("id", entry.getKey());
                    JSONArray alternates = new JSONArray();
                    JSONObject aliases = person.optJSONObject("aliases");
                    JSONArray english_alias = aliases == null ? null : aliases.optJSONArray("en");
                    if (english_alias != null) {
                        for (int i = 0; i < english_alias.length(); i++) {
                            alternates.put(english_alias.getJSONObject(i).optString("value"));
                        }
                    }
                    portrait.put("aliases", alternates);
                    JSONArray facts = person.optJSONObject("claims") == null
                            ? null : person.optJSONObject("claims").optJSONArray("P18");
                    if (facts != null && facts.length() > 0) {
                        JSONObject value = datavalue(facts.optJSONObject(0));
                        String file = value == null ? "" : value.optString("value");
                        // Commons page titles use spaces, so "Jane_Doe.jpg" is keyed as "File:Jane
                        // Doe.jpg".
                        if (!file.isEmpty()) files.put("File:" + file.replace('_', ' '), portrait);
                    }
                    people.put(portrait);
                }
                List<String> titles = new ArrayList<>(files.keySet());
                // Asks Commons in batches of at most 40 titles. For example, 95 files make three
                // requests: 40, 40 and 15.
                for (int at = 0; at < titles.size(); at += 40) {
                    List<String> batch = titles.subList(at, Math.min(titles.size(), at + 40));
                    String commons = get("https://commons.wikimedia.org/w/api.php?action=query&format=json"
                            + "&prop=imageinfo&iiprop=url%7Cextmetadata&iiurlwidth=300"
                            + "&iiextmetadatafilter=Artist%7CLicenseShortName&titles="
                            + enc(TextUtils.join("|", batch)));
                    JSONObject pages = commons == null ? null
                            : new JSONObject(commons).optJSONObject("query");
                    if (pages == null) continue;
                    // Commons may return a normalized title. This map leads from the returned
                    // title back to the one that was asked for.
                    java.util.Map<String, String> moved = new java.util.HashMap<>();
                    JSONArray normalized = pages.optJSONArray("normalized");
                    if (normalized != null) for (int i = 0; i < normalized.length(); i++) {
                        moved.put(normalized.getJSONObject(i).optString("to"),
                                normalized.getJSONObject(i).optString("from"));
                    }
                    JSONObject shown = pages.optJSONObject("pages");
                    if (shown == null) continue;
                    for (Iterator<String> it = shown.keys(); it.hasNext(); ) {
                        JSONObject page = shown.getJSONObject(it.next());
                        String t = page.optString("title");
                        JSONObject recipient = files.get(t);
                        if (recipient == null && moved.containsKey(t)) {
                            recipient = files.get(moved.get(t).replace('_', ' '));
                        }
                        if (recipient == null) continue;
                        JSONArray picture = page.optJSONArray("imageinfo");
                        if (picture == null) continue;
                        if (picture.length() == 0) continue;
                        JSONObject info = picture.getJSONObject(0);
                        // Prefers the 300-pixel thumbnail and falls back to the full-size URL.
                        String url = info.optString("thumburl", info.optString("url"));
                        JSONObject meta = info.optJSONObject("extmetadata");
                        String artist = meta == null || meta.optJSONObject("Artist") == null
                                ? "" : meta.optJSONObject("Artist").optString("value");
                        String license = meta == null || meta.optJSONObject("LicenseShortName") == null
                                ? "" : meta.optJSONObject("LicenseShortName").optString("value");
                        // Only https picture URLs are stored. Other people stay on the roster
                        // without an image.
                        if (url.startsWith("https://")) {
                            recipient.put("image", url).put("credit",
                                    MetadataMatch.commonsCredit(artist, license));
                        }
                    }
                }
            }
            // The roster is saved even when empty ("[]"), so a title without credits is not
            // fetched again until the answer goes stale.
            save(key, people.toString());
        }
        // The matching runs on the saved or fresh roster alike, so both paths give the same
        // answer.
        Map<String, Portrait> out = new HashMap<>();
        for (String name : names) {
            int hits = 0;
            int only = -1;
            for (int i = 0; i < people.length(); i++) {
                JSONObject person = people.getJSONObject(i);
                // A person matches on the English label or on any English alias.
                boolean hit2 = MetadataMatch.same(person.optString("name"), name);
                JSONArray aliases = person.optJSONArray("aliases");
                if (!hit2 && aliases != null) {
                    for (int alias_index = 0; alias_index < aliases.length() && !hit2; alias_index++) {
                        hit2 = MetadataMatch.same(aliases.optString(alias_index), name);
                    }
                }
                if (hit2) {
                    hits++;
                    only = i;
                }
            }
            // Two people who both fit a name give nothing, and so does nobody fitting it.
            if (hits != 1) continue;
            JSONObject person = people.getJSONObject(only);
            // A single match without a Commons picture still gives no portrait, which lets the
            // TVmaze step try that name.
            if (person.optString("image").isEmpty()) continue;
            out.put(MetadataMatch.key(name), new Portrait(
                    person.optString("image"), person.optString("credit")));
        }
        return out;
    }

    /**
     * A TVmaze photo for a name its people search matches exactly once. A miss
     * is saved too, so the name is not asked again while the answer is fresh.
     */
    private Portrait tvmazePerson(String name) throws Exception {
        // Names that normalize alike share one saved answer.
        String key = "tvp:" + MetadataMatch.key(name);
        JSONObject answer = null;
        // Uses MediaDb's default lifetimes, not the ones in SHOW_MS and DAY_MS.
        String hit = cached(key);
        if (hit != null) {
            answer = new JSONObject(hit);
        } else {
            answer = new JSONObject();
            String response = get("https://api.tvmaze.com/search/people?q=" + enc(name));
            // A 404 gives an empty hit list, so the name is saved as a miss.
            JSONArray hits = response == null ? new JSONArray() : new JSONArray(response);
            java.util.ArrayList<String> labels = new java.util.ArrayList<>();
            for (int i = 0; i < hits.length(); i++) {
                JSONObject person = hits.getJSONObject(i).optJSONObject("person");
                labels.add(person == null ? "" : person.optString("name"));
            }
            // The index of the only hit whose name matches, or a negative value when there are
            // none or several.
            int only_hit = MetadataMatch.unique(labels, name);
            if (only_hit >= 0) {
                JSONObject person = hits.getJSONObject(only_hit).optJSONObject("person");
                JSONObject picture = person.optJSONObject("image");
                // Only a "medium" image that starts with http is taken. The scheme is then raised
                // to https.
                if (picture != null && picture.optString("medium").startsWith("http")) {
                    answer.put("image", picture.optString("medium").replace("http://", "https://"))
                            .put("credit", "Photo: TVmaze");
                }
            }
            // Saves "{}" for a miss too, so the same name is not searched again while the answer
            // is fresh.
            save(key, answer.toString());
        }
        return answer.optString("image").isEmpty() ? null : new Portrait(
                answer.optString("image"), answer.optString("credit"));
    }

    /**
     * A short line about one named person in a title's credits, from Wikidata;
     * empty when the name fits no single person or the person has no facts.
     */
    void aboutPerson(String tmdbId, boolean tv, String name, Done<String> done) {
        // Without a title or year, the person can only be found through the TMDB id.
        aboutPerson(tmdbId, tv, "", "", name, done);
    }

    void aboutPerson(String tmdbId, boolean tv, String title, String year,
                     String name, Done<String> done) {
        // Unlike portraits, this always queues work and always posts a result, which may be "".
        worker.execute(() -> {
            String bio = "";
            try {
                String qid = titleQid(tmdbId, tv, title, year);
                if (!qid.isEmpty()) {
                    // The same roster the portraits read, fetched here if not yet saved.
                    wikidataPortraits(qid, Collections.singletonList(name));
                    // Reads the roster back from storage after wikidataPortraits has made sure it
                    // is saved. If saving failed, people is null and the bio stays empty.
                    String hit = cached("wd3:" + qid, SHOW_MS, DAY_MS);
                    JSONArray people = hit == null ? null : new JSONArray(hit);
                    String id = "";
                    int hits = 0;
                    for (int i = 0; people != null && i < people.length(); i++) {
                        JSONObject person = people.getJSONObject(i);
                        // Matches only on the primary English label here, not on aliases as the
                        // portrait matching does.
                        if (MetadataMatch.same(person.optString("name"), name)) {
                            id = person.optString("id");
                            hits++;
                        }
                    }
                    // Two roster entries with the same label give no facts.
                    if (hits == 1 && !id.isEmpty()) bio = entityFacts(id);
                }
            } catch (Exception e) {
                PlaybackDiagnostics.event(app, "metadata_person_failed", null, e);
            }
            String result = bio;
            main.post(() -> done.done(result));
        });
    }

    /** One person's entity facts as a plain line: description, born, died. */
    private String entityFacts(String qid) throws Exception {
        // Facts are cached per person QID with default lifetimes, so several titles share them.
        String key = "wdp:" + qid;
        String hit = cached(key);
        // A saved empty text returns "" without fetching again.
        if (hit != null) return new JSONObject(hit).optString("text");
        String response = get("https://www.wikidata.org/w/api.php?action=wbgetentities&format=json"
                + "&props=descriptions%7Cclaims&languages=en&ids=" + enc(qid));
        JSONObject all = response == null ? null : new JSONObject(response).optJSONObject("entities");
        JSONObject entity = all == null ? null : all.optJSONObject(qid);
        String text = "";
        if (entity != null) {
            JSONObject descriptions = entity.optJSONObject("descriptions");
            JSONObject description = descriptions == null ? null : descriptions.optJSONObject("en");
            String words = description == null ? "" : description.optString("value");
            String born = timeYear(entity, "P569");
            String died = timeYear(entity, "P570");
            ArrayList<String> parts = new ArrayList<>();
            if (!words.isEmpty()) {
                // Capitalizes only the first letter, so "american actor" becomes "American actor".
                parts.add(Character.toUpperCase(words.charAt(0)) + words.substring(1));
            }
            if (!born.isEmpty()) parts.add("Born " + born);
            if (!died.isEmpty()) parts.add("Died " + died);
            // Joins the parts that are present, for example "American actor · Born 1956". With
            // none, the text is "".
            text = TextUtils.join(" · ", parts);
        }
        // Saves empty results too, which makes them a cached miss.
        save(key, new JSONObject().put("text", text).toString());
        return text;
    }

    /**
     * A title's facts from Wikidata: the release or first-air date, then the
     * country and language labels.
     */
    void titleFacts(String tmdbId, boolean tv, Done<String> done) {
        // Without a title or year, the title can only be found through the TMDB id.
        titleFacts(tmdbId, tv, "", "", done);
    }

    void titleFacts(String tmdbId, boolean tv, String title, String year, Done<String> done) {
        worker.execute(() -> {
            String text = "";
            try {
                String qid = titleQid(tmdbId, tv, title, year);
                if (!qid.isEmpty()) text = titleFactsNow(qid, tv);
            } catch (Exception e) {
                PlaybackDiagnostics.event(app, "metadata_title_facts_failed", null, e);
            }
            // When the text is empty, done is not called at all, so callers get no callback for a
            // miss.
            String result = text;
            // Only a found line is ever delivered.
            if (!result.isEmpty()) main.post(() -> done.done(result));
        });
    }

    private String titleFactsNow(String qid, boolean tv) throws Exception {
        // Cached per QID for thirty days. Misses are believed for one day.
        String key = "wdt2:" + qid;
        String hit = cached(key, SHOW_MS, DAY_MS);
        if (hit != null) return new JSONObject(hit).optString("text");
        String text = "";
        String response = get("https://www.wikidata.org/w/api.php?action=wbgetentities&format=json"
                + "&props=claims&ids=" + enc(qid));
        JSONObject all = response == null ? null : new JSONObject(response).optJSONObject("entities");
        JSONObject entity = all == null ? null : all.optJSONObject(qid);
        if (entity != null) {
            // A series reads its start-date claim and a film reads its publication date. Each
            // becomes a day or a year through timeDay.
            String date = timeDay(entity, tv ? "P580" : "P577");
            ArrayList<String> ids = new ArrayList<>();
            // Takes only the first claim of each of the two properties that hold the country and
            // the language.
            for (String property : new String[]{"P495", "P364"}) {
                JSONArray item = claims(entity, property);
                if (item == null || item.length() == 0) continue;
                JSONObject value = datavalue(item.optJSONObject(0));
                if (value != null && value.optJSONObject("value") != null) {
                    ids.add(value.optJSONObject("value").optString("id"));
                }
            }
            ArrayList<String> parts = new ArrayList<>();
            // For example, a series gives "First aired 5 Jul 1992" and a film gives "Released
            // 1992".
            if (!date.isEmpty()) parts.add((tv ? "First aired " : "Released ") + date);
            // Both labels come from one extra request, and only when at least one id was found.
            if (!ids.isEmpty()) {
                String labels = get("https://www.wikidata.org/w/api.php?action=wbgetentities&format=json"
                        + "&props=labels&languages=en&ids=" + enc(TextUtils.join("|", ids)));
                JSONObject found = labels == null ? null : new JSONObject(labels).optJSONObject("entities");
                for (String id : ids) {
                    JSONObject item = found == null ? null : found.optJSONObject(id);
                    JSONObject english = item == null || item.optJSONObject("labels") == null
                            ? null : item.optJSONObject("labels").optJSONObject("en");
                    // A label already in the line is not added twice, which happens when both
                    // claims name the same item.
                    if (english != null && !parts.contains(english.optString("value"))) {
                        parts.add(english.optString("value"));
                    }
                }
            }
            text = TextUtils.join(" · ", parts);
        }
        save(key, new JSONObject().put("text", text).toString());
        return text;
    }

    /**
     * Null when the entity has no claims or none for that property.
     */
    private static JSONArray claims(JSONObject entity, String property) {
        JSONObject all = entity.optJSONObject("claims");
        return all == null ? null : all.optJSONArray(property);
    }

    private static String timeYear(JSONObject entity, String property) {
        String value = time(entity, property);
        // Takes the year from a time like "+1956-03-01T00:00:00Z", giving "1956". Anything shorter
        // than five characters gives "".
        return value.length() >= 5 ? value.substring(1, 5) : "";
    }

    /**
     * A claim's date as "5 Jul 1992" when Wikidata has the day, else the bare
     * year; "" when there is no usable date.
     */
    private static String timeDay(JSONObject entity, String property) {
        JSONArray item = claims(entity, property);
        if (item == null || item.length() == 0) return "";
        JSONObject value = datavalue(item.optJSONObject(0));
        JSONObject when = value == null ? null : value.optJSONObject("value");
        if (when == null) return "";
        String master = when.optString("time");
        // Wikidata marks day precision as 11. A missing precision is treated as 9, which means
        // year only.
        int precision = when.optInt("precision", 9);
        // At least eleven characters are needed for the "yyyy-MM-dd" part read below.
        if (master.length() < 11) return "";
        if (precision >= 11) {
            try {
                java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
                java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("d MMM yyyy", Locale.US);
                // For example, "+1992-07-05T00:00:00Z" at precision 11 becomes "5 Jul 1992". At
                // precision 9 the same time gives "1992".
                return out.format(in.parse(master.substring(1, 11)));
            } catch (Exception ignored) { }
        }
        // Also reached when parsing fails, so a malformed day still yields its year.
        return master.substring(1, 5);
    }

    private static String time(JSONObject entity, String property) {
        JSONArray item = claims(entity, property);
        if (item == null || item.length() == 0) return "";
        JSONObject value = datavalue(item.optJSONObject(0));
        // The raw time string of the first claim, or "" when there is none.
        return value == null || value.optJSONObject("value") == null
                ? "" : value.optJSONObject("value").optString("time");
    }

    /**
     * Details for one guide program: from the saved daily schedule when it has
     * the airing, otherwise from a TVmaze show search matched by episode name,
     * season and number, synopsis or first airing. Delivers null when nothing
     * is sure.
     */
    void program(String title, String subtitle, String episodeLabel, String filledSummary,
                 long start, Done<ProgramFill> done) {
        // The short form has no category and always fetches cast and TheTVDB people.
        program(title, subtitle, episodeLabel, filledSummary, "", start, true, done);
    }

    void program(String title, String subtitle, String episodeLabel, String filledSummary,
                 String category, long start, boolean client, Done<ProgramFill> done) {
        // A title that normalizes to nothing, or the placeholder title, is answered with null
        // right away, without using the worker.
        if (MetadataMatch.key(title).isEmpty() || NO_GUIDE_TITLE.equals(title)) {
            main.post(() -> done.done(null));
            return;
        }
        worker.execute(() -> {
            ProgramFill fill = null;
            // Nulls become empty strings, so the matching code can call isEmpty and MetadataMatch
            // without null checks.
            String subtitle_now = subtitle == null ? "" : subtitle;
            String label_now = episodeLabel == null ? "" : episodeLabel;
            String summary_now = filledSummary == null ? "" : filledSummary;
            String category_now = category == null ? "" : category;
            try {
                // Any failure is logged and delivered as a null fill.
                fill = programFill(title, subtitle_now, label_now, summary_now, category_now, start, client);
            } catch (Exception e) {
                PlaybackDiagnostics.event(app, "metadata_tvmaze_show_failed", null, e);
            }
            ProgramFill result = fill;
            main.post(() -> done.done(result));
        });
    }

    /**
     * Tries, in order: the saved schedule under the raw title, then under the cleaned title, then
     * a TVmaze show search under each, then the film fallback. It returns the first answer found,
     * or null.
     */
    private ProgramFill programFill(String title, String subtitle, String episodeLabel,
                                    String filledSummary, String category, long start, boolean client)
            throws Exception {
        // The saved daily schedule answers without any further call.
        ProgramFill batch = fromSchedule(title, start, client);
        // A schedule hit needs no network calls, apart from pictures and people.
        if (batch != null) return batch;
        String clean = MetadataMatch.cleanTitle(title);
        if (!clean.equals(title)) {
            batch = fromSchedule(clean, start, client);
            if (batch != null) return batch;
        }
        // The second argument flags news or sports from the category. shows() receives it as
        // `quick`.
        JSONArray hits = shows(title, MetadataMatch.newsOrSports(category, title));
        if (hits.length() == 0 && !clean.equals(title)) {
            hits = shows(clean, MetadataMatch.newsOrSports(category, clean));
            // Once the cleaned title finds shows, it is also used as the name passed to
            // showPicture.
            if (hits.length() > 0) title = clean;
        }
        if (hits.length() == 0) {
            // With no show found, only a guide category that marks a film leads on to TheTVDB's
            // movie search.
            return MetadataMatch.movieCategory(category)
                    ? movieOnly(clean, filledSummary) : null;
        }
        JSONObject show = null;
        JSONObject episode = null;
        // A subtitle that normalizes to something is treated as an episode name.
        boolean named = !MetadataMatch.key(subtitle).isEmpty();
        if (hits.length() == 1) {
            show = hits.getJSONObject(0);
        } else {
            if (named) {
                // Several shows share the title: an episode name that only one
                // of the first four has picks that show.
                int candidate = -1;
                JSONObject named_episode = null;
                // Only the first four shows are checked, and each can cost one episodes fetch.
                for (int i = 0; i < Math.min(4, hits.length()); i++) {
                    JSONObject found = episodeNamed(episodes(hits.getJSONObject(i).optInt("id")), subtitle);
                    if (found == null) continue;
                    if (candidate >= 0) {
                        // −2 marks that a second show also has the episode, so no show is picked
                        // from the name.
                        candidate = -2;
                        break;
                    }
                    candidate = i;
                    named_episode = found;
                }
                if (candidate >= 0) {
                    show = hits.getJSONObject(candidate);
                    episode = named_episode;
                }
            }
            // Otherwise the guide's synopsis picks the show when one episode
            // among the first four shows is a clear winner.
            if (show == null && !filledSummary.isEmpty()) {
                // Tracks the best and second-best synopsis scores across every episode of up to
                // four shows. The second score can come from the same show as the best.
                double winner_score = 0, second = 0;
                int winner = -1;
                JSONObject guessed = null;
                for (int i = 0; i < Math.min(4, hits.length()); i++) {
                    JSONArray candidate_episodes = episodes(hits.getJSONObject(i).optInt("id"));
                    for (int e = 0; e < candidate_episodes.length(); e++) {
                        JSONObject item = candidate_episodes.getJSONObject(e);
                        double score = MetadataMatch.similarity(filledSummary, item.optString("summary"));
                        if (score > winner_score) {
                            // Example: scores 0.4, then 0.8, then 0.3 leave a best of 0.8 and a
                            // second of 0.4.
                            second = winner_score;
                            winner_score = score;
                            winner = i;
                            guessed = item;
                        } else if (score > second) {
                            second = score;
                        }
                    }
                }
                // clearWinner decides whether the margin is wide enough. Otherwise show stays null
                // and the lookup returns null.
                if (winner >= 0 && MetadataMatch.clearWinner(winner_score, second)) {
                    show = hits.getJSONObject(winner);
                    episode = guessed;
                }
            }
        }
        // Several shows with no deciding clue give no answer rather than a guess.
        if (show == null) return null;
        if (episode == null) {
            // Within the chosen show, the episode is picked by name, then by season and number
            // from the guide label, then by synopsis, and last by a single first airing.
            JSONArray list = episodes(show.optInt("id"));
            if (named) episode = episodeNamed(list, subtitle);
            if (episode == null) {
                // Null when the label carries no season and episode, which skips this step.
                int[] se = MetadataMatch.seasonEpisode(episodeLabel);
                if (se != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        // The first episode with that season and number wins.
                        if (item.optInt("season") == se[0] && item.optInt("number") == se[1]) {
                            episode = item;
                            break;
                        }
                    }
                }
            }
            // The same clear-winner rule as above, but only over this show's episodes.
            if (episode == null && !filledSummary.isEmpty()) {
                double winner_score = 0, second = 0;
                JSONObject guessed = null;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    double score = MetadataMatch.similarity(filledSummary, item.optString("summary"));
                    if (score > winner_score) {
                        second = winner_score;
                        winner_score = score;
                        guessed = item;
                    } else if (score > second) {
                        second = score;
                    }
                }
                // Without a clear margin, the show is kept but no episode is attached.
                if (MetadataMatch.clearWinner(winner_score, second)) episode = guessed;
            }
            // The first-airing fallback runs only when the guide gave neither an episode name nor
            // a label.
            if (episode == null && !named && episodeLabel.isEmpty()) {
                // With no clues at all, the single episode first airing at this
                // start time is taken.
                int fresh = 0;
                JSONObject premiere = null;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    if (MetadataMatch.firstAiring(item.optLong("air"), start)) {
                        fresh++;
                        premiere = item;
                    }
                }
                // Zero or several episodes first airing at this start leave no episode.
                if (fresh == 1) episode = premiere;
            }
        }
        ProgramFill fill = new ProgramFill();
        fill.showId = show.optInt("id");
        // Picks the show picture before artwork. The show's own image is passed as the last
        // fallback.
        showPicture(fill, show.optString("image"), show.optString("name", title), show.optString("year"), show.optString("imdb"), show.optString("tvdb"));
        // The episode's still is preferred, then the show image.
        fill.artwork = episode != null && !episode.optString("image").isEmpty()
                ? episode.optString("image") : show.optString("image");
        // TVmaze's words, not the guide's synopsis, which only serves for matching.
        fill.summary = episode != null && !episode.optString("summary").isEmpty()
                ? episode.optString("summary") : show.optString("summary");
        fill.genres = show.optString("genres");
        fill.year = show.optString("year");
        fill.stars = show.optString("stars");
        fill.isNew = episode != null && MetadataMatch.firstAiring(episode.optLong("air"), start);
        if (episode != null) {
            // For example, season 2, episode 5 named "Pilot" gives "S2 E5 · Pilot". The name part
            // is left off when it is empty.
            fill.episodeLabel = "S" + episode.optInt("season") + " E" + episode.optInt("number")
                    + (episode.optString("name").isEmpty() ? "" : " · " + episode.optString("name"));
        }
        ArrayList<String> facts = new ArrayList<>();
        // Facts appear in this order: network, status, season, airing times, each joined with " ·
        // ". Empty ones are skipped.
        if (!show.optString("network").isEmpty()) facts.add(show.optString("network"));
        if (!show.optString("status").isEmpty()) facts.add(show.optString("status"));
        if (episode != null && episode.optInt("season") > 0) {
            facts.add("Season " + episode.optInt("season"));
        }
        if (!show.optString("airs").isEmpty()) facts.add(show.optString("airs"));
        fill.facts = TextUtils.join(" · ", facts);
        // Cast and TheTVDB people are fetched only for client lookups. A cast failure leaves the
        // cast empty without failing the fill.
        if (client) {
            try {
                JSONArray people = cast(fill.showId);
                // Stops at twelve people, matching the cap that cast() already applies.
                for (int i = 0; i < people.length() && fill.cast.size() < 12; i++) {
                    JSONObject person = people.getJSONObject(i);
                    fill.cast.add(new CastPerson(person.optString("name"),
                            person.optString("character"), person.optString("image")));
                }
            } catch (Exception ignored) { }
        }
        // Runs even when the TVmaze cast failed, so TheTVDB's cast can take its place.
        if (client) tvdbPeople(fill);
        return fill;
    }

    /**
     * TVmaze shows whose name matches a guide title, each flattened to the
     * fields a fill needs; the answer is saved under "tvs3:".
     */
    private JSONArray shows(String title, boolean quick) throws Exception {
        // Every call fetches from TVmaze. The flattened list is also saved under this key.
        String key = "tvs3:" + MetadataMatch.key(title);
        JSONArray shows = new JSONArray();
        String response = get("https://api.tvmaze.com/search/shows?q=" + enc(title));
        JSONArray found = response == null ? new JSONArray() : new JSONArray(response);
        for (int i = 0; i < found.length(); i++) {
            JSONObject show = found.getJSONObject(i).optJSONObject("show");
            // Only shows whose name matches the title under MetadataMatch.same are kept, so a
            // fuzzy search hit is dropped.
            if (show == null || !MetadataMatch.same(show.optString("name"), title)) continue;
            JSONObject image = show.optJSONObject("image");
            JSONArray genres = show.optJSONArray("genres");
            JSONObject rating = show.optJSONObject("rating");
            JSONObject network = show.optJSONObject("network");
            // Streaming-only shows have a web channel instead of a network, and its name is used
            // in the same way.
            if (network == null) network = show.optJSONObject("webChannel");
            JSONObject sched = show.optJSONObject("schedule");
            JSONObject externals = show.optJSONObject("externals");
            // Flattens each show to the fields that programFill and episodePictures read. The
            // summary is clipped to 600 characters.
            shows.put(new JSONObject()
                    .put("id", show.optInt("id"))
                    .put("name", show.optString("name"))
                    .put("imdb", externals == null ? "" : externals.optString("imdb"))
                    .put("tvdb", externals == null ? "" : MetadataMatch.tvdbId(externals.opt("thetvdb")))
                    .put("image", image == null ? "" : image.optString("medium").replace("http://", "https://"))
                    .put("summary", clip(MetadataMatch.text(show.optString("summary")), 600))
                    .put("genres", genres == null ? "" : TextUtils.join(", ", toList(genres)))
                    .put("year", MetadataMatch.year(show.optString("premiered")))
                    .put("stars", rating == null || rating.isNull("average")
                            ? "" : String.valueOf(rating.optDouble("average")))
                    .put("network", network == null ? "" : network.optString("name"))
                    .put("status", show.optString("status"))
                    .put("airs", sched == null ? "" : MetadataMatch.airs(toList(
                            sched.optJSONArray("days") == null ? new JSONArray() : sched.optJSONArray("days")),
                            sched.optString("time"))));
        }
        // The list is saved even when empty.
        save(key, shows.toString());
        return shows;
    }

    /**
     * Cached per show for thirty days, with misses kept for a day. applyUpdates drops this entry
     * when TVmaze reports the show changed.
     */
    private JSONArray cast(int showId) throws Exception {
        String key = "tvc:" + showId;
        String hit = cached(key, SHOW_MS, DAY_MS);
        if (hit != null) return new JSONArray(hit);
        JSONArray people = new JSONArray();
        String response = get("https://api.tvmaze.com/shows/" + showId + "/cast");
        JSONArray all = response == null ? new JSONArray() : new JSONArray(response);
        // Keeps the first twelve entries that have a person and skips entries without one.
        for (int i = 0; i < all.length() && people.length() < 12; i++) {
            JSONObject entry = all.getJSONObject(i);
            JSONObject person = entry.optJSONObject("person");
            JSONObject character = entry.optJSONObject("character");
            if (person == null) continue;
            JSONObject image = person.optJSONObject("image");
            people.put(new JSONObject()
                    .put("name", person.optString("name"))
                    .put("character", character == null ? "" : character.optString("name"))
                    .put("image", image == null ? "" : image.optString("medium").replace("http://", "https://")));
        }
        // An empty cast is saved too, as "[]".
        save(key, people.toString());
        return people;
    }

    /**
     * A show's episodes, saved together with the next future airtime so the
     * list is fetched again once that episode has aired.
     */
    private JSONArray episodes(int showId) throws Exception {
        // The saved value wraps the list with "next", the earliest future airtime seen when the
        // list was fetched.
        String key = "tve2:" + showId;
        String raw = cached(key, SHOW_MS, DAY_MS);
        // An expired entry or a stale list falls through to a new fetch.
        if (raw != null) {
            JSONObject box = new JSONObject(raw);
            // The saved list stands until an hour after the next episode was due to air.
            long next = box.optLong("next");
            // Example: with the next episode due at 20:00, the list stands until 21:00. With next
            // at 0, meaning no future episode, it stands until the entry expires.
            if (next <= 0 || System.currentTimeMillis() < next + 3600000L) {
                return box.optJSONArray("list") == null ? new JSONArray() : box.optJSONArray("list");
            }
        }
        JSONArray out = new JSONArray();
        String response = get("https://api.tvmaze.com/shows/" + showId + "/episodes");
        JSONArray episodes = response == null ? new JSONArray() : new JSONArray(response);
        long now = System.currentTimeMillis();
        long next = 0;
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject item = episodes.getJSONObject(i);
            JSONObject image = item.optJSONObject("image");
            long air = 0;
            try {
                String stamp = item.optString("airstamp");
                // An unparseable airstamp leaves air at 0, which makes the episode never new and
                // never the "next".
                if (!stamp.isEmpty()) air = MetadataMatch.parseStamp(stamp);
            } catch (Exception ignored) { }
            // Keeps the earliest airstamp that is still in the future.
            if (air > now && (next == 0 || air < next)) next = air;
            out.put(new JSONObject()
                    .put("name", item.optString("name"))
                    .put("season", item.optInt("season"))
                    .put("number", item.optInt("number"))
                    .put("air", air)
                    .put("runtime", item.optInt("runtime"))
                    .put("image", image == null ? "" : image.optString("medium").replace("http://", "https://"))
                    .put("summary", clip(MetadataMatch.text(item.optString("summary")), 500)));
        }
        // Saves the list together with next, so the stale check above can run without a fetch.
        save(key, new JSONObject().put("next", next).put("list", out).toString());
        return out;
    }

    // ----- the daily schedule pass: TVmaze's US schedule for today and
    // tomorrow, plus the day's show updates.

    // Schedule days are keyed on US Eastern dates.
    private static final TimeZone EASTERN = TimeZone.getTimeZone("America/New_York");

    /**
     * Formats a wall time as an Eastern calendar date. For example, 02:00 UTC falls on the
     * previous Eastern day during US daylight time.
     */
    static String scheduleDay(long wallMs) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(EASTERN);
        return format.format(new Date(wallMs));
    }

    /**
     * The Eastern day of the last finished pass, in memory. The notebook's "tvd_done" carries the
     * same across restarts.
     */
    private volatile String doneDay = "";

    /**
     * Saves today's and tomorrow's US schedules, drops saved show data that
     * TVmaze reports as changed, and trims old lookups. Runs at most once per
     * Eastern day, on its own low-priority thread, and a failed pass is not
     * retried for half an hour.
     */
    void dailyRefresh() {
        // Skips the call while a pass is still running, so repeated launches do not start a second
        // thread.
        if (dailyRunning) return;
        long now = System.currentTimeMillis();
        String eastern = scheduleDay(now);
        // Also skips the call when today's pass already finished, or when less than half an hour
        // has passed since the last start.
        if (eastern.equals(doneDay) || now < retryAt) return;
        // A completion marker saved by an earlier process counts too. It is copied into doneDay so
        // the notebook is not read again today.
        try { if ((eastern + "/n3").equals(MediaDb.get(app).meta("tvd_done", ""))) {
            doneDay = eastern; return; } } catch (RuntimeException ignored) { }
        // Set before starting, so any new call within 30 minutes returns early, whether this pass
        // fails or succeeds.
        retryAt = now + 1800000L;
        dailyRunning = true;
        Thread thread = new Thread(() -> {
            int airings = 0;
            try {
            // Today's and tomorrow's schedules.
            for (int ahead = 0; ahead < 2; ahead++) {
                // Day keys for today and tomorrow on the Eastern calendar. The second adds one
                // day's milliseconds to now.
                String day = scheduleDay(now + ahead * 86400000L);
                // The full US schedule can be large, so this fetch allows up to 16 MiB.
                String response = get("https://api.tvmaze.com/schedule?country=US&date=" + day, 16 * 1024 * 1024);
                if (response != null) airings += saveSchedule(day, new JSONArray(response));
            }
            // Runs after both schedules are saved, dropping cached show data that TVmaze reports
            // changed today.
            int updated = applyUpdates();
            MediaDb.get(app).trimLookups(now);
            // The day is marked done only when every step above succeeded. An exception skips
            // this, and the pass can rerun once retryAt has passed.
            MediaDb.get(app).setMeta("tvd_done", eastern + "/n3");
            MediaDb.get(app).setMeta("tvd_at", String.valueOf(now));
            doneDay = eastern;
            PlaybackDiagnostics.event(app, "metadata_daily_schedule airings=" + airings
                    + " changedShows=" + updated, null, null);
            } catch (Exception e) {
                PlaybackDiagnostics.event(app, "metadata_daily_schedule_failed", null, e);
            } finally {
                // Cleared on every exit path, so a failed pass cannot block later ones.
                dailyRunning = false;
            }
        }, "mgtv-metadata-daily");
        // The same low priority as the worker, so the pass does not compete with playback.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Saves a day's airings as notebook keys: "tvd:{day}:{show}" with the show
     * and episode fields, "tvn:{day}:{network}" with each network's airing
     * spans, and "tvd:{day}" with the count. Airings longer than this many
     * minutes get no network span.
     */
    private static final int LONG_SHOW_MINUTES = 600;

    /**
     * Groups a day's airings by normalized show name and by network, then writes every key in one
     * saveLookups call. It returns how many airings were kept.
     */
    private int saveSchedule(String day, JSONArray airings) throws Exception {
        java.util.LinkedHashMap<String, JSONArray> byShow = new java.util.LinkedHashMap<>();
        java.util.LinkedHashMap<String, JSONArray> networks = new java.util.LinkedHashMap<>();
        int kept = 0;
        for (int i = 0; i < airings.length(); i++) {
            JSONObject airing = airings.optJSONObject(i);
            JSONObject show = airing == null ? null : airing.optJSONObject("show");
            if (show == null) continue;
            // Shows whose names normalize alike share one key. Their airings are stored together
            // in schedule order.
            String key = MetadataMatch.key(show.optString("name"));
            if (key.isEmpty()) continue;
            long air = 0;
            try {
                String stamp = airing.optString("airstamp");
                if (!stamp.isEmpty()) air = MetadataMatch.parseStamp(stamp);
            } catch (Exception ignored) { }
            // Airings without a parseable airstamp are dropped entirely.
            if (air <= 0) continue;
            JSONObject image = show.optJSONObject("image");
            JSONObject eimage = airing.optJSONObject("image");
            JSONArray genres = show.optJSONArray("genres");
            JSONObject rating = show.optJSONObject("rating");
            JSONObject network = show.optJSONObject("network");
            JSONObject schedule = show.optJSONObject("schedule");
            JSONObject externals = show.optJSONObject("externals");
            JSONObject row = new JSONObject()
                    .put("air", air)
                    .put("id", show.optInt("id"))
                    .put("name", show.optString("name"))
                    .put("imdb", externals == null ? "" : externals.optString("imdb"))
                    .put("tvdb", externals == null ? "" : MetadataMatch.tvdbId(externals.opt("thetvdb")))
                    .put("image", image == null ? "" : image.optString("medium").replace("http://", "https://"))
                    .put("summary", clip(MetadataMatch.text(show.optString("summary")), 600))
                    .put("genres", genres == null ? "" : TextUtils.join(", ", toList(genres)))
                    .put("year", MetadataMatch.year(show.optString("premiered")))
                    .put("stars", rating == null || rating.isNull("average")
                            ? "" : String.valueOf(rating.optDouble("average")))
                    .put("network", network == null ? "" : network.optString("name"))
                    .put("status", show.optString("status"))
                    .put("airs", schedule == null ? "" : MetadataMatch.airs(toList(
                            schedule.optJSONArray("days") == null ? new JSONArray() : schedule.optJSONArray("days")),
                            schedule.optString("time")))
                    .put("ename", airing.optString("name"))
                    .put("season", airing.optInt("season"))
                    .put("number", airing.optInt("number"))
                    .put("eimage", eimage == null ? "" : eimage.optString("medium").replace("http://", "https://"))
                    .put("esummary", clip(MetadataMatch.text(airing.optString("summary")), 500));
            JSONArray block = byShow.get(key);
            if (block == null) { block = new JSONArray(); byShow.put(key, block); }
            block.put(row);
            kept++;
            // The episode's runtime, else the show's.
            int minutes = airing.optInt("runtime", 0);
            if (minutes <= 0) minutes = show.optInt("runtime", 0);
            String netKey = network == null ? "" : MetadataMatch.key(network.optString("name"));
            // A network span needs a named network and a runtime from 1 to 600 minutes.
            if (!netKey.isEmpty() && minutes > 0 && minutes <= LONG_SHOW_MINUTES) {
                JSONArray band = networks.get(netKey);
                if (band == null) { band = new JSONArray(); networks.put(netKey, band); }
                // The span ends at the start plus the runtime. For example, a 30-minute airing
                // ends 1,800,000 ms after it starts.
                band.put(new JSONObject().put("air", air).put("end", air + minutes * 60000L)
                        .put("name", show.optString("name")).put("ename", airing.optString("name"))
                        .put("season", airing.optInt("season")).put("number", airing.optInt("number"))
                        .put("summary", clip(MetadataMatch.text(airing.optString("summary")), 400))
                        .put("genres", genres == null ? "" : TextUtils.join(", ", toList(genres))));
            }
        }
        // Show keys, network keys and the count all go into one batch, so a day's keys are written
        // together.
        HashMap<String, String> batch = new HashMap<>();
        for (java.util.Map.Entry<String, JSONArray> entry : byShow.entrySet()) {
            batch.put("tvd:" + day + ":" + entry.getKey(), entry.getValue().toString());
        }
        for (java.util.Map.Entry<String, JSONArray> entry : networks.entrySet()) {
            batch.put("tvn:" + day + ":" + entry.getKey(), entry.getValue().toString());
        }
        // The day's count of kept airings, stored as JSON.
        batch.put("tvd:" + day, "{\"count\":" + kept + "}");
        MediaDb.get(app).saveLookups(batch, System.currentTimeMillis());
        return kept;
    }

    /**
     * A network's saved airings that overlap from..until, in airing order;
     * an airing that starts before the previous one ends is left out.
     */
    JSONArray networkAirings(String network, long from, long until) {
        // A network that is null or empty gets an empty list.
        JSONArray out = new JSONArray();
        if (network == null || network.isEmpty()) return out;
        TreeMap<Long, JSONObject> sorted = new TreeMap<>();
        // Reads every Eastern day from one day before `from` to one day after `until`. Saved rows
        // are read for up to four days (345,600,000 ms).
        for (long t = from - DAY_MS; t <= until + DAY_MS; t += DAY_MS) {
            String saved = cached("tvn:" + scheduleDay(t) + ":" + network, 345600000L, 345600000L);
            if (saved == null) continue;
            try {
                JSONArray list = new JSONArray(saved);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject row = list.getJSONObject(i);
                    long air = row.optLong("air");
                    long end = row.optLong("end");
                    // Keeps rows that overlap the window and have a positive length. Rows are
                    // keyed by start, so two rows with the same start keep the one read last.
                    if (end > from && air < until && end > air) sorted.put(air, row);
                }
            } catch (Exception ignored) { }
        }
        long lastEnd = Long.MIN_VALUE;
        for (JSONObject row : sorted.values()) {
            // Drops overlaps in start order. For example, 20:00–21:00 followed by 20:30–21:30
            // keeps only the first.
            if (row.optLong("air") < lastEnd) continue;
            out.put(row);
            lastEnd = row.optLong("end");
        }
        return out;
    }

    /**
     * TVmaze's "since=day" answer maps show ids to update times in seconds, hence the × 1000
     * below.
     */
    private int applyUpdates() throws Exception {
        String response = get("https://api.tvmaze.com/updates/shows?since=day");
        if (response == null) return 0;
        JSONObject changed = new JSONObject(response);
        int shows = 0;
        // Saved episode lists, casts and images older than the show's last
        // TVmaze update are dropped.
        for (String prefix : new String[]{"tve2:", "tvc:", "tvi:"}) {
            for (java.util.Map.Entry<String, Long> entry
                    : MediaDb.get(app).lookupTimes(prefix).entrySet()) {
                // The text after the prefix is the show id. A show missing from the answer gives 0
                // and is kept.
                long when = changed.optLong(entry.getKey().substring(prefix.length()), 0) * 1000L;
                // Drops the entry only when the show changed after that entry was saved.
                if (when > entry.getValue()) {
                    MediaDb.get(app).deleteLookup(entry.getKey());
                    shows++;
                }
            }
        }
        return shows;
    }

    /** A fill from the saved daily schedule, when one show airs within ten minutes of start. */
    private ProgramFill fromSchedule(String title, long start, boolean client) throws Exception {
        // Without a start time there is no airing to match, so only the show search can answer.
        if (start <= 0) return null;
        String key = MetadataMatch.key(title);
        JSONObject hit = null;
        // The start's own US day first, then the day six hours earlier, since
        // late-night airings belong to the previous day's schedule.
        for (String day : new String[]{scheduleDay(start), scheduleDay(start - 21600000L)}) {
            // Saved schedule rows are read for up to four days.
            String saved = cached("tvd:" + day + ":" + key, 345600000L, 345600000L);
            if (saved == null) continue;
            JSONArray block = new JSONArray(saved);
            for (int i = 0; i < block.length(); i++) {
                JSONObject candidate = block.getJSONObject(i);
                // Only airings within ten minutes (600,000 ms) of the guide's start are
                // considered.
                if (Math.abs(candidate.optLong("air") - start) > 600000L) continue;
                // Two different shows under one name at this time give no answer.
                if (hit != null && hit.optInt("id") != candidate.optInt("id")) return null;
                if (hit == null) hit = candidate;
            }
            // The first day that has a matching airing settles it; the earlier day is not read.
            if (hit != null) break;
        }
        if (hit == null) return null;
        ProgramFill fill = new ProgramFill();
        fill.showId = hit.optInt("id");
        showPicture(fill, hit.optString("image"), hit.optString("name", title), hit.optString("year"), hit.optString("imdb"), hit.optString("tvdb"));
        fill.artwork = !hit.optString("eimage").isEmpty()
                ? hit.optString("eimage") : hit.optString("image");
        // The episode synopsis is preferred. The show synopsis is used when the episode has none.
        fill.summary = hit.optString(hit.optString("esummary").isEmpty() ? "summary" : "esummary");
        fill.genres = hit.optString("genres");
        fill.year = hit.optString("year");
        fill.stars = hit.optString("stars");
        fill.isNew = MetadataMatch.firstAiring(hit.optLong("air"), start);
        // A schedule row without an episode number gets no label.
        if (hit.optInt("number") > 0) {
            fill.episodeLabel = "S" + hit.optInt("season") + " E" + hit.optInt("number")
                    + (hit.optString("ename").isEmpty() ? "" : " · " + hit.optString("ename"));
        }
        ArrayList<String> facts = new ArrayList<>();
        if (!hit.optString("network").isEmpty()) facts.add(hit.optString("network"));
        if (!hit.optString("status").isEmpty()) facts.add(hit.optString("status"));
        if (hit.optInt("season") > 0) facts.add("Season " + hit.optInt("season"));
        if (!hit.optString("airs").isEmpty()) facts.add(hit.optString("airs"));
        fill.facts = TextUtils.join(" · ", facts);
        fill.fromSchedule = true;
        if (client) {
            try {
                JSONArray people = cast(fill.showId);
                for (int i = 0; i < people.length() && fill.cast.size() < 12; i++) {
                    JSONObject person = people.getJSONObject(i);
                    fill.cast.add(new CastPerson(person.optString("name"),
                            person.optString("character"), person.optString("image")));
                }
            } catch (Exception ignored) { }
        }
        if (client) tvdbPeople(fill);
        return fill;
    }

    /** The show's picture: TheTVDB art first, then TVmaze's best image, then the given poster. */
    private void showPicture(ProgramFill fill, String fallback, String name, String year, String imdb, String tvdb) {
        try {
            // Looks up TheTVDB by series id first, then by name, year and IMDb id.
            JSONObject art = TvdbArt.get(app).byIdNow("series", tvdb);
            if (art == null) art = TvdbArt.get(app).titleNow("series", name, year, imdb, null);
            if (art != null) {
                fill.tvdb = art;
                // A TheTVDB record without a usable picture is still kept in fill.tvdb for people,
                // and the search moves on to TVmaze images.
                if (tvdbPicture(fill, art)) return;
            }
        } catch (RuntimeException ignored) { }
        // TVmaze's ranked images come next. Any fetch or parse failure moves on to the fallback.
        try {
            JSONObject chosen = showImage(fill.showId);
            if (chosen != null && !chosen.optString("url").isEmpty()) {
                fill.showPicture = chosen.optString("url");
                fill.showPictureKind = chosen.optString("kind");
                return;
            }
        } catch (Exception ignored) { }
        // The fallback is labelled a poster. With no fallback, showPicture stays empty.
        if (fallback != null && !fallback.isEmpty()) {
            fill.showPicture = fallback;
            fill.showPictureKind = "poster";
        }
    }

    /** Takes TheTVDB's logo, else its background, else its poster. */
    private static boolean tvdbPicture(ProgramFill fill, JSONObject art) {
        // Each pair maps a TheTVDB field to the kind recorded: logo becomes "logo", background
        // becomes "wide", poster becomes "poster". The first one that passes wins.
        for (String[] candidate : new String[][]{
                {"logo", "logo"}, {"background", "wide"}, {"poster", "poster"}}) {
            String url = art.optString(candidate[0]);
            // Only a URL accepted by LogoSources.http is used.
            if (LogoSources.http(url)) {
                fill.showPicture = url;
                fill.showPictureKind = candidate[1];
                fill.showPictureSource = "TheTVDB";
                return true;
            }
        }
        return false;
    }

    /**
     * A film TVmaze does not know: TheTVDB's movie art and people for the
     * title, with a trailing "(year)" used as the year. Null when there is
     * no art.
     */
    private ProgramFill movieOnly(String title, String filledSummary) {
        // Matches a trailing year from 1900 to 2099 in parentheses. For example, "Some Film
        // (1995)" gives the edition "1995" and the bare title "Some Film".
        Matcher year = Pattern.compile("\\((19|20)\\d\\d\\)\\s*$").matcher(title);
        String edition = year.find() ? year.group().replaceAll("\\D", "") : "";
        String bare = title.replaceAll("\\s*\\((19|20)\\d\\d\\)\\s*$", "").trim();
        JSONObject art = TvdbArt.get(app).titleNow("movie", bare, edition, "", null);
        if (art == null) return null;
        ProgramFill fill = new ProgramFill();
        // A record without a usable picture gives no fill at all.
        if (!tvdbPicture(fill, art)) return null;
        fill.tvdb = art;
        fill.year = art.optString("year");
        fill.movieOnly = true;
        // Cast and crew come only from TheTVDB here, since there is no TVmaze show.
        tvdbPeople(fill);
        return fill;
    }

    /** Faces and credits from TheTVDB's record for the fill's cast and crew. */
    static void tvdbPeople(ProgramFill fill) {
        // Without a TheTVDB record there is nothing to add, and cast and crew are left as they
        // are.
        if (fill.tvdb == null) return;
        // Cast without a picture takes TheTVDB's still for the same name.
        for (int i = 0; i < fill.cast.size(); i++) {
            CastPerson person = fill.cast.get(i);
            // A cast member who already has a picture keeps it.
            if (LogoSources.http(person.image)) continue;
            JSONObject credit = TvdbArt.person(fill.tvdb, person.name);
            if (credit == null || !LogoSources.http(credit.optString("image"))) continue;
            // The TVmaze character name is kept unless it is empty, in which case TheTVDB's is
            // used.
            fill.cast.set(i, new CastPerson(person.name,
                    person.character.isEmpty() ? credit.optString("character") : person.character,
                    credit.optString("image")));
        }
        // With no cast yet, TheTVDB's cast list stands in.
        if (fill.cast.isEmpty()) {
            // Up to twelve named TheTVDB credits stand in. Credits without a name are skipped.
            JSONArray named = fill.tvdb.optJSONArray("cast");
            if (named != null) for (int i = 0; i < named.length() && fill.cast.size() < 12; i++) {
                JSONObject credit = named.optJSONObject(i);
                if (credit == null || credit.optString("name").isEmpty()) continue;
                fill.cast.add(new CastPerson(credit.optString("name"),
                        credit.optString("character"), credit.optString("image")));
            }
        }
        // Crew from TheTVDB, up to twelve.
        JSONArray people = TvdbArt.crew(fill.tvdb);
        for (int i = 0; i < people.length() && fill.crew.size() < 12; i++) {
            JSONObject credit = people.optJSONObject(i);
            if (credit == null || credit.optString("name").isEmpty()) continue;
            // The crew member's job goes into the character slot.
            fill.crew.add(new CastPerson(credit.optString("name"),
                    credit.optString("job"), credit.optString("image")));
        }
    }

    /**
     * A show's best TVmaze picture, ranked typography (logo), background,
     * banner, main poster, any poster. Logos narrower than 240 pixels are
     * passed over.
     */
    private JSONObject showImage(int showId) throws Exception {
        // A fill with no TVmaze show, where showId is 0, has no images to look up.
        if (showId <= 0) return null;
        String key = "tvi:" + showId;
        // A miss is believed for a week.
        String raw = cached(key, SHOW_MS, 7 * DAY_MS);
        // A saved "{}" miss is two characters long and returns null without a fetch.
        if (raw != null) return raw.length() > 2 ? new JSONObject(raw) : null;
        String response = get("https://api.tvmaze.com/shows/" + showId + "/images");
        JSONArray images = response == null ? new JSONArray() : new JSONArray(response);
        JSONObject best = null;
        int bestPriority = 99;
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            String type = image.optString("type");
            // Lower is better: typography 0, background 1, banner 2, main poster 3, other poster
            // 4. Anything else scores 99 and is never chosen.
            int priority = "typography".equals(type) ? 0
                    : "background".equals(type) ? 1
                    : "banner".equals(type) ? 2
                    : "poster".equals(type) && image.optBoolean("main") ? 3
                    : "poster".equals(type) ? 4 : 99;
            // Only a strictly better kind replaces the current choice, so the first image of a
            // kind wins.
            if (priority >= bestPriority) continue;
            JSONObject resolutions = image.optJSONObject("resolutions");
            JSONObject chosen = resolutions == null ? null : resolutions.optJSONObject("medium");
            if (chosen == null) chosen = resolutions == null ? null : resolutions.optJSONObject("original");
            if (chosen == null || chosen.optString("url").isEmpty()) continue;
            // A logo is skipped only when its width is known and under 240 pixels. A logo with no
            // width passes.
            if (priority == 0 && chosen.optInt("width") > 0 && chosen.optInt("width") < 240) continue;
            bestPriority = priority;
            // Ranks 0, 1–2 and 3–4 map to "logo", "wide" and "poster".
            best = new JSONObject()
                    .put("url", chosen.optString("url").replace("http://", "https://"))
                    .put("kind", priority == 0 ? "logo" : priority <= 2 ? "wide" : "poster");
        }
        // Saves "{}" when nothing qualified, and that miss is believed for a week.
        save(key, best == null ? "{}" : best.toString());
        return best;
    }

    /**
     * Episode pictures, synopses and runtimes for a series, keyed
     * "season:number". With several matching shows the year must pick exactly
     * one; otherwise the map is empty.
     */
    void episodePictures(String series, String year, Done<Map<String, EpisodePicture>> done) {
        // A series that normalizes to nothing returns at once, and done is never called.
        if (MetadataMatch.key(series).isEmpty()) return;
        worker.execute(() -> {
            Map<String, EpisodePicture> map = new HashMap<>();
            try {
                // Uses the same exact-name show search as the guide lookups.
                JSONArray hits = shows(series, false);
                JSONObject show = null;
                // A single matching show is taken whatever its year.
                if (hits.length() == 1) show = hits.getJSONObject(0);
                else if (!year.isEmpty()) {
                    for (int i = 0; i < hits.length(); i++) {
                        if (!year.equals(hits.getJSONObject(i).optString("year"))) continue;
                        // A second show with the same year cancels the choice, so the map stays
                        // empty.
                        if (show != null) { show = null; break; }
                        show = hits.getJSONObject(i);
                    }
                }
                if (show != null) {
                    JSONArray episodes = episodes(show.optInt("id"));
                    for (int i = 0; i < episodes.length(); i++) {
                        JSONObject episode = episodes.getJSONObject(i);
                        // Keys look like "2:5" for season 2, episode 5. A later episode with the
                        // same numbers replaces an earlier one.
                        map.put(episode.optInt("season") + ":" + episode.optInt("number"),
                                new EpisodePicture(episode.optString("image"),
                                        episode.optString("summary"),
                                        episode.optInt("runtime")));
                    }
                }
            } catch (Exception e) {
                PlaybackDiagnostics.event(app, "metadata_episode_pictures_failed", null, e);
            }
            Map<String, EpisodePicture> result = map;
            main.post(() -> done.done(result));
        });
    }

    /** The single episode in a list with this name, or none — never a guess between two. */
    private static JSONObject episodeNamed(JSONArray episodes, String title) throws Exception {
        // Lists the names in episode order, so the index returned by unique points back into the
        // same array.
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < episodes.length(); i++) {
            names.add(episodes.getJSONObject(i).optString("name"));
        }
        // A negative index means no episode or several episodes have this name.
        int only = MetadataMatch.unique(names, title);
        return only < 0 ? null : episodes.getJSONObject(only);
    }

    /** A claim's datavalue object, or null for anything less. */
    private static JSONObject datavalue(JSONObject claim) {
        // Follows claim → "mainsnak" → "datavalue". Any missing step gives null.
        JSONObject snak = claim == null ? null : claim.optJSONObject("mainsnak");
        return snak == null ? null : snak.optJSONObject("datavalue");
    }

    private static String clip(String text, int max) {
        // The result is at most max characters including the ellipsis. For example, "abcdefg" with
        // max 5 becomes "abcd…".
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }

    /**
     * Each element becomes a string through optString, so non-string entries are turned into their
     * text form.
     */
    private static List<String> toList(JSONArray array) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
        return out;
    }
}
