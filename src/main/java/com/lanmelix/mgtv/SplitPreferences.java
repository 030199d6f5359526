package com.lanmelix.mgtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SharedPreferences that keeps a few large string values out of the {@code shared_prefs} XML:
 * most of them in files under {@code store}, the channel catalog in the media database. The
 * small values stay in the ordinary preferences file; large values are saved on a background
 * thread.
 */
final class SplitPreferences implements SharedPreferences {
    static final String NAME = "mgtv_standalone";

    /** Keys whose values are kept outside the small preferences file. */
    static final Set<String> FILE_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "channels", "epg_cache", "epg_stations", "source_health")));

    /** Large keys that are kept in the media database instead of a file. */
    static final Set<String> DB_KEYS = Collections.singleton("channels");

    static boolean inDb(String key) { return key != null && DB_KEYS.contains(key); }

    /**
     * A stored string equal to this marker means "no value": a cached miss, a queued removal or a
     * cleared key. A leading NUL keeps it apart from ordinary text values.
     */
    private static final String ABSENT = "\0absent";

    /**
     * Process-wide single instance built on the application context, so caches, the pending queue
     * and the writer thread are shared by all callers.
     */
    static SharedPreferences of(Context context) {
        synchronized (SplitPreferences.class) {
            if (instance == null) instance = new SplitPreferences(context.getApplicationContext());
            return instance;
        }
    }

    private static SplitPreferences instance;

    private final Context app;
    private final SharedPreferences small;
    private final File dir;
    private final Handler writer;
    /**
     * Catalog values that flush has taken from pending but not yet saved. Readers check them so a
     * read during the database save still sees the new value.
     */
    private final Map<String, String> inflight = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();
    /**
     * Insertion order keeps a batch's saves in write order. Besides real keys it holds
     * "\0migrate:" markers, which flush skips.
     */
    private final Map<String, String> pending = new java.util.LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<OnSharedPreferenceChangeListener> listeners =
            new CopyOnWriteArrayList<>();
    // One relay per listener, kept so the same instance can be unregistered later.
    private final Map<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener> wrapped =
            new HashMap<>();

    private SplitPreferences(Context context) {
        app = context;
        small = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        dir = new File(context.getFilesDir(), "store");
        HandlerThread thread = new HandlerThread("MGTV-settings-store",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        writer = new Handler(thread.getLooper());
        // Field initializers run before this body, so direct is already set. This instance holds
        // it strongly, which matters because SharedPreferences does not keep a strong reference to
        // listeners.
        small.registerOnSharedPreferenceChangeListener(direct);
    }

    static boolean large(String key) { return key != null && FILE_KEYS.contains(key); }

    private File file(String key) { return new File(dir, key); }

    // Catalog reads: a queued write answers first, then a copy still in the small file (which is
    // migrated in the background), then the database, then a legacy file.
    private String fromDb(String key, String fallback) {
        synchronized (values) {
            String queued = pending.get(key);
            if (queued == null) queued = inflight.get(key);
            // A queued or in-flight write is newer than anything stored. The marker means it is a
            // removal.
            if (queued != null) return ABSENT.equals(queued) ? fallback : queued;
            String old = small.getString(key, null);
            if (old != null) {
                scheduleSave(key, old, /*migrate=*/true);
                return old;
            }
        }
        // The database and legacy file are read outside the lock, so a slow query does not block
        // writers.
        String saved = null;
        try { saved = MediaDb.get(app).catalogJson(); }
        catch (RuntimeException e) {
            Log.w("MGMediaStore", "db_read_failed key=" + key + " error=" + e.getClass().getSimpleName());
        }
        if (saved != null) return saved;
        // A legacy file is still used when the database has no catalog, and is copied into it.
        String fileValue = readFile(key);
        if (fileValue != null) {
            synchronized (values) {
                // A write queued meanwhile is newer than the legacy file, so the file is not
                // copied over it.
                if (!pending.containsKey(key) && !inflight.containsKey(key)) {
                    scheduleSave(key, fileValue, /*migrate=*/true);
                }
            }
            return fileValue;
        }
        return fallback;
    }

    private String large(String key, String fallback) {
        if (inDb(key)) return fromDb(key, fallback);
        synchronized (values) {
            String cached = values.get(key);
            // While a small-file copy exists it wins over the cache, and each read re-queues its
            // migration until flush removes that copy.
            if (cached != null && small.contains(key)) cached = null;
            if (cached == null) {
                String old = small.getString(key, null);
                if (old != null) {
                    cached = old;
                    // Move the value out of the small file in the background; the small copy is
                    // kept until the written file has been verified.
                    scheduleSave(key, old, /*migrate=*/true);
                } else {
                    // Cache the miss, so an absent big value is not re-read on every access.
                    cached = readFile(key);
                    if (cached == null) cached = ABSENT;
                }
                values.put(key, cached);
            }
            return ABSENT.equals(cached) ? fallback : cached;
        }
    }

    private String readFile(String key) {
        File target = file(key);
        if (!target.isFile()) return null;
        try {
            byte[] data = new android.util.AtomicFile(target).readFully();
            return new String(data, java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Must be called under {@code values}. Saves run on the writer thread: migrations right away,
     * other writes after a short debounce.
     */
    private void scheduleSave(String key, String value, boolean migrating) {
        // Only the write that finds the queue empty posts a flush. Later writes join that batch,
        // so the delay counts from the first write, not the last. A migration queued behind an
        // ordinary write waits the full 400 ms.
        boolean first = pending.isEmpty();
        pending.put(key, value == null ? ABSENT : value);
        if (migrating) pending.put("\0migrate:" + key, "");
        if (first) writer.postDelayed(this::flush, migrating ? 0L : 400L);
    }

    private void flush() {
        Map<String, String> work;
        synchronized (values) {
            // Snapshot and clear under the lock; the slow I/O below runs without it, so new writes
            // form the next batch.
            work = new java.util.LinkedHashMap<>(pending);
            pending.clear();
            for (Map.Entry<String, String> e : work.entrySet()) {
                if (inDb(e.getKey())) inflight.put(e.getKey(), e.getValue());
            }
        }
        if (work.isEmpty()) return;
        if (!dir.isDirectory()) dir.mkdirs();
        SharedPreferences.Editor cleanup = null;
        for (Map.Entry<String, String> e : work.entrySet()) {
            String key = e.getKey();
            // Markers only flag migrations; they are never saved.
            if (key.startsWith("\0migrate:")) continue;
            long started = SystemClock.elapsedRealtime();
            if (inDb(key)) {
                // The small-file copy is removed only after the database save succeeded.
                if (saveToDb(key, e.getValue())) {
                    if (small.contains(key)) {
                        if (cleanup == null) cleanup = small.edit();
                        cleanup.remove(key);
                    }
                    dbSaveMs += SystemClock.elapsedRealtime() - started;
                }
                synchronized (values) {
                    // Reference comparison: the entry is dropped only if no later flush replaced
                    // it with another string.
                    if (inflight.get(key) == e.getValue()) inflight.remove(key);
                }
                continue;
            }
            try {
                if (ABSENT.equals(e.getValue())) {
                    new android.util.AtomicFile(file(key)).delete();
                } else {
                    byte[] data = e.getValue().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    android.util.AtomicFile out = new android.util.AtomicFile(file(key));
                    java.io.FileOutputStream stream = out.startWrite();
                    // failWrite leaves the previous file contents in place, so a failed save never
                    // leaves a half-written value.
                    try { stream.write(data); out.finishWrite(stream); }
                    catch (IOException e2) { out.failWrite(stream); throw e2; }
                    largestBytes = Math.max(largestBytes, data.length);
                    // A migrated value keeps its small-file copy unless the file reads back identical.
                    if (work.containsKey("\0migrate:" + key)
                            && !Arrays.equals(data, new android.util.AtomicFile(file(key)).readFully())) {
                        // Skips removing the small copy and the counters; the small copy is kept
                        // and the next read queues the migration again.
                        continue;
                    }
                }
                if (small.contains(key)) {
                    if (cleanup == null) cleanup = small.edit();
                    cleanup.remove(key);
                }
                saves++;
                saveMs += SystemClock.elapsedRealtime() - started;
            } catch (IOException | RuntimeException failed) {
                Log.w("MGMediaStore", "save_failed key=" + key + " error=" + failed.getClass().getSimpleName());
            }
        }
        // All small-file removals of this batch go out in one commit, and only after their values
        // were stored.
        if (cleanup != null) cleanup.commit();
    }

    /**
     * Written only from the writer thread; volatile lets meter read them from any thread.
     */
    private volatile long dbSaves, dbRowsWritten, dbSaveMs;

    /**
     * Replaces the catalog rows in the database and checks the row count read back; the legacy
     * file is deleted once the save succeeded.
     */
    private boolean saveToDb(String key, String value) {
        try {
            MediaDb db = MediaDb.get(app);
            if (ABSENT.equals(value)) {
                db.replaceCatalog(null, null);
                new android.util.AtomicFile(file(key)).delete();
                dbSaves++;
                return true;
            }
            List<String> rows = CatalogRows.split(value);
            // A value that does not split into rows is not saved. The caller then keeps any
            // small-file copy.
            if (rows == null) {
                Log.w("MGMediaStore", "db_save_skipped key=" + key + " reason=not_a_list");
                return false;
            }
            ArrayList<String> ids = new ArrayList<>(rows.size());
            for (String row : rows) {
                String id = "";
                // A row that is not a JSON object, or has no id, is stored with an empty id.
                try { id = new org.json.JSONObject(row).optString("id", ""); } catch (org.json.JSONException ignored) {}
                ids.add(id);
            }
            int written = db.replaceCatalog(rows, ids);
            // A row count that differs from the input counts as a failed save. The exception is
            // caught below, so the small copy survives.
            if (db.catalogCount() != rows.size()) {
                throw new IllegalStateException("read back " + db.catalogCount() + " of " + rows.size());
            }
            largestBytes = Math.max(largestBytes, value.length());
            dbSaves++;
            dbRowsWritten += written;
            new android.util.AtomicFile(file(key)).delete();
            return true;
        } catch (RuntimeException e) {
            Log.w("MGMediaStore", "db_save_failed key=" + key + " error=" + e.getClass().getSimpleName());
            return false;
        }
    }

    @Override public Map<String, ?> getAll() {
        // Stale small-file copies of large keys are replaced by their current values; absent
        // keys are left out.
        HashMap<String, Object> all = new HashMap<>(small.getAll());
        for (String key : FILE_KEYS) {
            all.remove(key);
            if (inDb(key)) continue;              // served by the view below
            String v = large(key, null);
            if (v != null) all.put(key, v);
        }
        // With database keys present, a lazy view is returned. Any whole-map call such as size or
        // keySet goes through entrySet, which queries the catalog once per returned map.
        if (DB_KEYS.isEmpty()) return all;
        // Database-backed keys are resolved on access; entrySet loads them only once.
        return new java.util.AbstractMap<String, Object>() {
            private java.util.Set<Map.Entry<String, Object>> entries;
            @Override public Object get(Object key) {
                return key instanceof String && inDb((String) key) ? large((String) key, null) : all.get(key);
            }
            @Override public boolean containsKey(Object key) {
                return key instanceof String && inDb((String) key) ? contains((String) key) : all.containsKey(key);
            }
            @Override public java.util.Set<Map.Entry<String, Object>> entrySet() {
                if (entries == null) {
                    HashMap<String, Object> full = new HashMap<>(all);
                    for (String db : DB_KEYS) {
                        String v = large(db, null);
                        if (v != null) full.put(db, v);
                    }
                    entries = full.entrySet();
                }
                return entries;
            }
        };
    }

    @Override public String getString(String key, String def) {
        // Large keys never read from the small file directly; the small copy is only used while it
        // migrates.
        return large(key) ? large(key, def) : small.getString(key, def);
    }
    @Override public Set<String> getStringSet(String key, Set<String> def) {
        return small.getStringSet(key, def);
    }
    @Override public int getInt(String key, int def) { return small.getInt(key, def); }
    @Override public long getLong(String key, long def) { return small.getLong(key, def); }
    @Override public float getFloat(String key, float def) { return small.getFloat(key, def); }
    @Override public boolean getBoolean(String key, boolean def) { return small.getBoolean(key, def); }

    @Override public boolean contains(String key) {
        if (inDb(key)) {
            // The queued write participates in contains/get before the debounced save lands.
            synchronized (values) {
                String queued = pending.get(key);
                if (queued == null) queued = inflight.get(key);
                if (queued != null) return !ABSENT.equals(queued);
                if (small.contains(key)) return true;
            }
            // Otherwise the database's catalog marker decides, then a legacy file.
            try {
                // The database is asked only when nothing is queued and no small copy exists. A
                // failing query falls through to the legacy file.
                if ("1".equals(MediaDb.get(app).meta("catalog_present", "0"))) return true;
            } catch (RuntimeException ignored) {}
            return file(key).isFile();
        }
        if (large(key)) {
            // Resolve like getString, so a value still migrating out of the small file counts
            // as present.
            return large(key, null) != null;
        }
        return small.contains(key);
    }

    @Override public SharedPreferences.Editor edit() { return new SplitEditor(); }

    @Override public void
    registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Large-key changes are reported from listeners by notifyLarge. Small-file changes reach
        // the caller through a relay.
        listeners.addIfAbsent(listener);
        OnSharedPreferenceChangeListener relay = (prefs, key) -> {
            // Large keys are skipped here because their change is reported by notifyLarge. A null
            // key (a clear) is passed on.
            if (!large(key)) listener.onSharedPreferenceChanged(this, key);
        };
        synchronized (wrapped) {
            if (wrapped.containsKey(listener)) return;
            wrapped.put(listener, relay);
        }
        small.registerOnSharedPreferenceChangeListener(relay);
    }

    @Override public void
    unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
        OnSharedPreferenceChangeListener relay;
        synchronized (wrapped) { relay = wrapped.remove(listener); }
        if (relay != null) small.unregisterOnSharedPreferenceChangeListener(relay);
    }

    // Clears issued through SplitEditor whose notice has not yet arrived; applyLarge handles those.
    // Guarded by values.
    private int ownClears;

    // Keeps the in-memory state in step with changes made to the small preferences file.
    private final SharedPreferences.OnSharedPreferenceChangeListener direct = (prefs, key) -> {
        synchronized (values) {
            if (key == null) {
                // A clear made through SplitEditor was already applied to the large values, and
                // later writes must not be overwritten by it.
                if (ownClears > 0) { ownClears--; return; }
                // A null key reports a clear(): drop the cached large values and delete their
                // stored copies as well.
                if (prefs.getAll().isEmpty()) {
                    values.clear();
                    for (String k : FILE_KEYS) {
                        if (!inDb(k)) values.put(k, ABSENT);
                        scheduleSave(k, null, /*migrate=*/false);
                    }
                }
                return;
            }
            // A large value that reappears in the small file takes over from the cached one.
            if (large(key) && prefs.contains(key)) values.remove(key);
            if (inDb(key) && prefs.contains(key)) {
                // A catalog written straight into the small file overrides queued database writes.
                inflight.remove(key); pending.remove(key);
            }
        }
    };

    // Listener callbacks run on the main thread, as with SharedPreferences.
    private void notifyLarge(java.util.Set<String> keys) {
        if (keys.isEmpty() || listeners.isEmpty()) return;
        Runnable notify = () -> { for (String k : keys)
            for (OnSharedPreferenceChangeListener l : listeners)
                l.onSharedPreferenceChanged(this, k); };
        if (Looper.myLooper() == Looper.getMainLooper()) notify.run();
        else main.post(notify);
    }

    /** Human-readable storage statistics: the small XML size and the large-value save counters. */
    static String meterText(Context context) {
        SharedPreferences prefs = of(context);
        return prefs instanceof SplitPreferences ? ((SplitPreferences) prefs).meter(context)
                : "settings file not split";
    }

    String meter(Context context) {
        java.io.File xml = new java.io.File(
                new java.io.File(context.getApplicationInfo().dataDir, "shared_prefs"), NAME + ".xml");
        // Whole kilobytes by integer division, e.g. 1535 bytes shows as 1KB.
        StringBuilder sb = new StringBuilder()
                .append("settings=").append(xml.length() / 1024).append("KB")
                .append(" largeSaves=").append(saves)
                .append(" largeSaveMs=").append(saveMs)
                .append(" largestKB=").append(largestBytes / 1024);
        if (!DB_KEYS.isEmpty()) sb
                .append(" catalogDbSaves=").append(dbSaves)
                .append(" catalogRowsWritten=").append(dbRowsWritten)
                .append(" catalogDbSaveMs=").append(dbSaveMs);
        return sb.toString();
    }
    private volatile long saves, saveMs, largestBytes;

    private final class SplitEditor implements SharedPreferences.Editor {
        private final SharedPreferences.Editor smallEdit = small.edit();
        // LinkedHashMap keeps the large writes in issue order.
        private final java.util.Map<String, String> largeWrites = new java.util.LinkedHashMap<>();
        private boolean clear;

        @Override public SharedPreferences.Editor putString(String key, String value) {
            if (large(key)) {
                largeWrites.put(key, value == null ? ABSENT : value);
                // Reads prefer a small-file copy (see large(key, def)), so a leftover one would
                // hide the new value.
                if (small.contains(key)) smallEdit.remove(key);
            } else smallEdit.putString(key, value);
            return this;
        }
        @Override public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            smallEdit.putStringSet(key, values); return this;
        }
        @Override public SharedPreferences.Editor putInt(String key, int value) {
            smallEdit.putInt(key, value); return this;
        }
        @Override public SharedPreferences.Editor putLong(String key, long value) {
            smallEdit.putLong(key, value); return this;
        }
        @Override public SharedPreferences.Editor putFloat(String key, float value) {
            smallEdit.putFloat(key, value); return this;
        }
        @Override public SharedPreferences.Editor putBoolean(String key, boolean value) {
            smallEdit.putBoolean(key, value); return this;
        }
        @Override public SharedPreferences.Editor remove(String key) {
            if (large(key)) largeWrites.put(key, ABSENT);
            smallEdit.remove(key); return this;
        }
        @Override public SharedPreferences.Editor clear() {
            clear = true;
            smallEdit.clear();
            return this;
        }

        private void applyLarge() {
            HashSet<String> changed = new HashSet<>();
            synchronized (values) {
                // As with SharedPreferences, clear() comes before this editor's own puts: cleared
                // keys become absent unless also written in the same edit.
                if (clear) for (String key : SplitPreferences.FILE_KEYS)
                    if (!largeWrites.containsKey(key)) largeWrites.put(key, ABSENT);
                for (java.util.Map.Entry<String, String> e : largeWrites.entrySet()) {
                    if (inDb(e.getKey())) {
                        // Database-backed writes are only queued here and always reported.
                        scheduleSave(e.getKey(), e.getValue(), false);
                        changed.add(e.getKey());
                        continue;
                    }
                    // A key not yet cached counts as changed, since its old value is unknown.
                    String before = values.containsKey(e.getKey()) ? values.get(e.getKey()) : null;
                    values.put(e.getKey(), e.getValue());
                    scheduleSave(e.getKey(), e.getValue(), false);
                    // Only an actual change is reported.
                    if (before == null || !before.equals(e.getValue())) changed.add(e.getKey());
                }
            }
            notifyLarge(changed);
        }
        @Override public boolean commit() {
            // The result covers only the small file. Large values are saved later on the writer
            // thread, even from commit.
            if (clear) synchronized (values) { ownClears++; }
            boolean ok = smallEdit.commit();
            applyLarge();
            return ok;
        }
        @Override public void apply() {
            if (clear) synchronized (values) { ownClears++; }
            smallEdit.apply();
            applyLarge();
        }
    }
}
