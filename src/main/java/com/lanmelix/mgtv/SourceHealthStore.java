/*
 * Keeps a parsed JSON cache of a stored string and writes edits back after a delay, batching them.
 * Callers edit the object from live() and then call changed(), and flush runs once per 30-second
 * window.
 */
package com.lanmelix.mgtv;

import org.json.JSONObject;

final class SourceHealthStore {
    interface Storage { String read(); void write(String value); }
    interface Later { void run(Runnable task, long delayMs); }

    static final long SAVE_DELAY_MS = 30_000L;

    private final Storage storage;
    private final Later later;
    private boolean scheduled, dirty;
    private JSONObject cache;
    private String cacheRaw;

    SourceHealthStore(Storage storage, Later later) { this.storage = storage; this.later = later; }

    private static boolean same(String a, String b) { return a == b || (a != null && a.equals(b)); }

    private static JSONObject parse(String raw) {
        try { return new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw); }
        catch (Exception e) { return new JSONObject(); }
    }

    synchronized JSONObject live() {
        String raw = storage.read();
        // A stored value that changed underneath is reparsed and replaces the cache, discarding
        // any unsaved edits.
        if (cache == null || !same(raw, cacheRaw)) { cache = parse(raw); cacheRaw = raw; dirty = false; }
        return cache;
    }

    JSONObject copy() {
        String snapshot;
        // Serializing and reparsing gives a detached copy that callers can read without holding
        // the lock.
        synchronized (this) { snapshot = live().toString(); }
        return parse(snapshot);
    }

    synchronized void changed() {
        dirty = true;
        if (!scheduled) { scheduled = true; later.run(this::flush, SAVE_DELAY_MS); }
    }

    synchronized void flush() {
        scheduled = false;
        if (!dirty || cache == null) return;
        dirty = false;
        String raw = storage.read();
        // If storage was rewritten after the cache was loaded, local edits are dropped rather than
        // overwriting it; the next live() reloads.
        if (!same(raw, cacheRaw)) { cache = null; cacheRaw = null; return; }
        String next = cache.toString();
        storage.write(next);
        cacheRaw = next;
    }

    synchronized boolean pending() { return dirty; }
}
