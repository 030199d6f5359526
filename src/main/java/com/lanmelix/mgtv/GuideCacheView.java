/*
 * Serves guide cache JSON in which any "station:" key is answered from the shared media database,
 * with the parsed cached JSON used as the fallback. Lookups go through stationListings, which
 * caches one Entry per station in one of two maps, chosen by the instance's full flag. An Entry
 * stays valid only while both the database generation and the current hour bucket are unchanged.
 * Nothing is served from the database until the static db field is set.
 */
package com.lanmelix.mgtv;

import java.util.Collection;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guide cache JSON that serves {@code station:} entries from the media
 * database on demand. Listings are cached per station and reused until
 * the database generation or the current hour changes.
 */
final class GuideCacheView extends JSONObject {
    /**
     * One hour, 3,600,000 ms; now / HOUR_MS gives the hour bucket, so every cached entry goes
     * stale at each epoch-aligned hour boundary.
     */
    static final long HOUR_MS = GuideDay.HALF_HOUR_MS * 2;
    /** Listings window ahead of now. */
    static final long AHEAD_MS = 172800000L;
    /** Listings window behind now. */
    static final long BEHIND_MS = 6 * HOUR_MS;

    /**
     * Read once into a local in each call so one lookup always uses a single database; while it is
     * null, station keys fall through to the parsed JSON.
     */
    static volatile MediaDb db;

    private static final class Entry {
        final String raw;
        final long gen, bucket;
        Entry(String raw, long gen, long bucket) {
            this.raw = raw; this.gen = gen; this.bucket = bucket;
        }
    }

    /**
     * Rolling-window listings and open-ended listings are cached apart because the same station
     * yields different text in each mode.
     */
    private static final ConcurrentHashMap<String, Entry> WINDOW = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Entry> FULL = new ConcurrentHashMap<>();

    private final boolean full;

    GuideCacheView(String cachedJson, boolean full) throws JSONException {
        // A null or empty cache parses as an empty object, so only database-backed stations can be
        // found.
        super(cachedJson == null || cachedJson.isEmpty() ? "{}" : cachedJson);
        this.full = full;
    }

    GuideCacheView(boolean full) {
        this.full = full;
    }

    /** Current listings JSON for one station, or null when unavailable. */
    static String stationListings(String station, boolean full) {
        MediaDb d = db;
        if (d == null || station == null) return null;
        try {
            if (!d.guideKeys().contains(station)) return null;
            long now = System.currentTimeMillis();
            long bucket = now / HOUR_MS;
            long gen = d.generation();
            ConcurrentHashMap<String, Entry> map = full ? FULL : WINDOW;
            Entry e = map.get(station);
            if (e != null && e.gen == gen && e.bucket == bucket) return e.raw;
            // Starts at the earlier of six hours ago and local midnight; at 10:00 local time that
            // is midnight, and at 03:00 it is 21:00 the day before.
            long from = Math.min(now - BEHIND_MS, GuideDay.dayStart(now, TimeZone.getDefault()));
            long to = full ? Long.MAX_VALUE : now + AHEAD_MS;
            String raw = d.listings(station, from, to);
            // Clearing before the put keeps FULL at eight entries or fewer.
            if (full && FULL.size() >= 8) FULL.clear(); // Cap memory held by full-day entries.
            map.put(station, new Entry(raw, gen, bucket));
            return raw;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Warm the rolling-window entries for the given stations. */
    static void prewarm(Collection<String> stations) {
        // Fills only the WINDOW map.
        for (String s : stations) stationListings(s, false);
    }

    private static String station(String name) {
        return name != null && name.startsWith("station:") ? name.substring(8) : null;
    }

    @Override
    public String optString(String name, String fallback) {
        String station = station(name);
        if (station != null) {
            String raw = stationListings(station, full);
            if (raw != null) return raw;
        }
        return super.optString(name, fallback);
    }

    @Override
    public String optString(String name) {
        return optString(name, "");
    }

    @Override
    public Object opt(String name) {
        String station = station(name);
        if (station != null) {
            String raw = stationListings(station, full);
            if (raw != null) return raw;
        }
        return super.opt(name);
    }

    @Override
    public boolean has(String name) {
        String station = station(name);
        if (station != null) {
            MediaDb d = db;
            if (d != null) {
                try {
                    // Checks key membership without loading listings, so this can be true while
                    // optString still falls back.
                    if (d.guideKeys().contains(station)) return true;
                } catch (RuntimeException ignored) {
                }
            }
        }
        return super.has(name);
    }
}
