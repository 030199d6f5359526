/*
 * Keeps guide programmes, a time-stamped lookup cache, a catalog, per-channel play state and
 * hourly delivery statistics in one write-ahead-logged SQLite file, shared through one
 * process-wide helper. Guide data is written either by a GuideWriter, which batches inserts and
 * then replaces older rows for the stations it covered, or by importStation followed by
 * importDone. Each completed guide change goes through changed(), which persists a new guide
 * generation and drops the in-memory caches behind guideKeys() and lastStops(). The catalog is
 * diffed against stored rows so unchanged entries are not rewritten, and lookups expire by
 * comparing their stored time with the caller's clock.
 */
package com.lanmelix.mgtv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// The media store in one sqlite file: guide programs, lookups, catalog,
// per-channel play state and delivery statistics.
final class MediaDb extends SQLiteOpenHelper {
  /**
   * onUpgrade adds lookups below version 2 and the catalog below version 3, so raising this number
   * needs a matching branch there.
   */
  static final int VERSION = 3;
  // How long a fetched record is good for; a miss (empty value) lasts MISS_MS.
  static final long LOOKUP_MS = 7L * 24 * 3_600_000;
  /**
   * LOOKUP_MS is 604,800,000 ms (7 days) and MISS_MS is 86,400,000 ms (1 day).
   */
  static final long MISS_MS = 24L * 3_600_000;
  static final String NAME = "mg-media.db";

  /**
   * Guarded by the class lock taken in get().
   */
  private static MediaDb instance;

  /**
   * Holds the application context rather than the caller's, and is synchronized so two threads
   * can't each build a helper.
   */
  static synchronized MediaDb get(Context c) {
    if (instance == null) instance = new MediaDb(c.getApplicationContext());
    return instance;
  }

  private MediaDb(Context c) {
    super(c, NAME, null, VERSION);
  }

  @Override
  public void onConfigure(SQLiteDatabase db) {
    db.enableWriteAheadLogging(); // readers and the writer don't block each other
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The (key,start) primary key means a second programme with the same station and start either
    // replaces the first (GuideWriter) or is dropped (importStation).
    db.execSQL(
        "CREATE TABLE programs(key TEXT NOT NULL,start INTEGER NOT NULL,"
            + "stop INTEGER NOT NULL,gen INTEGER NOT NULL,item TEXT NOT NULL,"
            + "PRIMARY KEY(key,start))");
    // Serves the per-station stop filter in listings() and the per-key MAX(stop) in lastStops().
    db.execSQL("CREATE INDEX programs_stop ON programs(key,stop)");
    db.execSQL("CREATE TABLE meta(name TEXT PRIMARY KEY,value TEXT)");
    // Where each channel last played.
    db.execSQL(
        "CREATE TABLE channel_state(channel TEXT PRIMARY KEY,source TEXT,"
            + "version TEXT,server TEXT,start_ms INTEGER,at INTEGER)");
    // The (source,hour) key is what deliverySample and deliveryPause rely on to find the one row
    // to update.
    db.execSQL(
        "CREATE TABLE delivery(source TEXT NOT NULL,hour INTEGER NOT NULL,"
            + "samples INTEGER NOT NULL,ratio_sum REAL NOT NULL,"
            + "pauses INTEGER NOT NULL,pause_ms INTEGER NOT NULL,"
            + "PRIMARY KEY(source,hour))");
    // Uses the same IF NOT EXISTS helpers as onUpgrade, so a fresh install and an upgraded file
    // end with the same tables.
    createLookups(db);
    createCatalog(db);
  }

  private static void createLookups(SQLiteDatabase db) {
    // One table for fetched data of every kind, keyed by the caller; at is the
    // time the value was stored.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS lookups"
            + "(key TEXT PRIMARY KEY,json TEXT NOT NULL,at INTEGER NOT NULL)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int from, int to) {
    // Additive only: each version adds its tables.
    if (from < 2) createLookups(db);
    // A version-1 file runs both branches in order.
    if (from < 3) createCatalog(db);
  }

  private static void createCatalog(SQLiteDatabase db) {
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS catalog(pos INTEGER PRIMARY KEY,"
            + "id TEXT NOT NULL,row TEXT NOT NULL)");
    // Serves catalogRow's id lookup; ids are not unique here, so LIMIT 1 there returns one of any
    // duplicates.
    db.execSQL("CREATE INDEX IF NOT EXISTS catalog_id ON catalog(id)");
  }

  // The catalog: one JSON row per entry, in list order, so the JSON array is
  // built by concatenating stored strings. `id` mirrors the entry's id for
  // single-row lookup.
  int catalogCount() {
    // Counts stored rows without checking catalog_present, so a cleared catalog reads as 0.
    try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM catalog", null)) {
      return c.moveToFirst() ? c.getInt(0) : 0;
    }
  }

  String catalogJson() {
    // catalog_present separates "no catalog" (null) from an empty list: after replaceCatalog with
    // an empty list it is "1" and this returns "[]".
    if (!"1".equals(meta("catalog_present", "0"))) return null;
    StringBuilder sb = new StringBuilder(65536).append('[');
    boolean first = true;
    try (Cursor c = getReadableDatabase().rawQuery("SELECT row FROM catalog ORDER BY pos", null)) {
      while (c.moveToNext()) {
        if (!first) sb.append(',');
        sb.append(c.getString(0));
        first = false;
      }
    }
    return sb.append(']').toString();
  }

  String catalogRow(String id) {
    try (Cursor c =
        getReadableDatabase()
            .rawQuery("SELECT row FROM catalog WHERE id=? LIMIT 1", new String[] {id})) {
      // Null when no row carries the id.
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  // Rewrites only the rows whose serialization changed; a null list clears the
  // catalog. Returns the number written.
  int replaceCatalog(List<String> rows, List<String> ids) {
    // The diff, the trailing delete and the meta flags commit together.
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    int written = 0;
    try {
      if (rows == null) {
        db.delete("catalog", null, null);
        // setMeta goes through the same writable database, so this flag commits with the delete.
        setMeta("catalog_present", "0");
        db.setTransactionSuccessful();
        return 0;
      }
      // Maps stored position to stored JSON, to compare against the new list by index.
      java.util.HashMap<Integer, String> old = new java.util.HashMap<>();
      try (Cursor c = db.rawQuery("SELECT pos,row FROM catalog", null)) {
        while (c.moveToNext()) old.put(c.getInt(0), c.getString(1));
      }
      ContentValues cv = new ContentValues();
      for (int i = 0; i < rows.size(); i++) {
        String row = rows.get(i);
        // Example: rows ["a","b"] against stored {0:"a",1:"x",2:"y"} skips 0, replaces 1, then
        // deletes pos 2, returning 1.
        if (row.equals(old.get(i))) continue;
        cv.clear();
        cv.put("pos", i);
        // ids must be at least as long as rows, index for index.
        cv.put("id", ids.get(i));
        cv.put("row", row);
        db.insertWithOnConflict("catalog", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        written++;
      }
      if (old.size() > rows.size()) {
        db.delete("catalog", "pos>=?", new String[] {String.valueOf(rows.size())});
      }
      setMeta("catalog_present", "1");
      // Records the list size, not the count written.
      setMeta("catalog_rows", String.valueOf(rows.size()));
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return written;
  }

  // A value of two characters or less ("", "[]", "{}") marks a miss; misses
  // expire after MISS_MS, hits after LOOKUP_MS.
  String lookup(String key, long now) {
    try (Cursor c =
        getReadableDatabase()
            .rawQuery("SELECT json,at FROM lookups WHERE key=?", new String[] {key})) {
      if (!c.moveToFirst()) return null;
      String json = c.getString(0);
      long at = c.getLong(1);
      // Example: a "[]" stored at 1,000 is still returned at 1,000+MISS_MS-1 but not at
      // 1,000+MISS_MS.
      long life = json.length() <= 2 ? MISS_MS : LOOKUP_MS;
      // A clock now earlier than at also yields null. Expired rows stay stored until trimLookups
      // or a new save.
      return now >= at && now - at < life ? json : null;
    }
  }

  // Same read with caller-supplied lifetimes for hits and misses.
  String lookup(String key, long now, long hitMs, long missMs) {
    try (Cursor c =
        getReadableDatabase()
            .rawQuery("SELECT json,at FROM lookups WHERE key=?", new String[] {key})) {
      if (!c.moveToFirst()) return null;
      String json = c.getString(0);
      long at = c.getLong(1);
      // Lets a caller give one key family its own lifetimes while still treating values of two
      // characters or less as misses.
      long life = json.length() <= 2 ? missMs : hitMs;
      return now >= at && now - at < life ? json : null;
    }
  }

  /**
   * All entries share one timestamp and one transaction, replacing existing keys.
   */
  void saveLookups(java.util.Map<String, String> entries, long now) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      ContentValues cv = new ContentValues();
      for (java.util.Map.Entry<String, String> e : entries.entrySet()) {
        cv.clear();
        cv.put("key", e.getKey());
        cv.put("json", e.getValue());
        cv.put("at", now);
        db.insertWithOnConflict("lookups", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // key -> stored-at ms for every key starting with prefix, without the values.
  java.util.Map<String, Long> lookupTimes(String prefix) {
    java.util.HashMap<String, Long> out = new java.util.HashMap<>();
    try (Cursor c =
        getReadableDatabase()
            .rawQuery(
                "SELECT key,at FROM lookups WHERE key>=? AND key<?",
                new String[] {prefix, prefix + '\uffff'})) {
      while (c.moveToNext()) out.put(c.getString(0), c.getLong(1));
    }
    return out;
  }

  void deleteLookup(String key) {
    // Has no effect when the key is absent.
    getWritableDatabase().delete("lookups", "key=?", new String[] {key});
  }

  // Drops rows older than 45 days, and "tvd:" rows older than 4 days.
  void trimLookups(long now) {
    // 45 days is 3,888,000,000 ms and 4 days is 345,600,000 ms before now.
    getWritableDatabase()
        .delete(
            "lookups",
            "at<? OR (key LIKE 'tvd:%' AND at<?)",
            new String[] {
              String.valueOf(now - 45L * 24 * 3_600_000), String.valueOf(now - 4L * 24 * 3_600_000)
            });
  }

  void saveLookup(String key, String json, long now) {
    ContentValues cv = new ContentValues();
    cv.put("key", key);
    cv.put("json", json);
    cv.put("at", now);
    // A single upsert outside any explicit transaction, for one-off writes.
    getWritableDatabase().insertWithOnConflict("lookups", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
  }

  String meta(String name, String fallback) {
    try (Cursor c =
        getReadableDatabase().rawQuery("SELECT value FROM meta WHERE name=?", new String[] {name})) {
      // The fallback applies only when no row exists; a row holding a null value returns null.
      return c.moveToFirst() ? c.getString(0) : fallback;
    }
  }

  void setMeta(String name, String value) {
    ContentValues cv = new ContentValues();
    cv.put("name", name);
    cv.put("value", value);
    getWritableDatabase().insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * -1 means not yet read from meta; generation() loads it lazily.
   */
  private volatile long generation = -1;
  /**
   * Null means not cached; changed() resets both caches to null.
   */
  private volatile Set<String> guideKeys;
  private volatile Map<String, Long> lastStops;

  long generation() {
    // Parses the stored guide_gen, defaulting to 0 for a file never written.
    if (generation < 0) generation = Long.parseLong(meta("guide_gen", "0"));
    return generation;
  }

  // Which station keys have any listing, and how far each one's guide runs.
  // Cached until the guide next changes.
  Set<String> guideKeys() {
    // Reads the volatile once so a concurrent clear can't turn it null between check and return.
    Set<String> keys = guideKeys;
    if (keys != null) return keys;
    // The generation is captured before the query so a guide change during it can be detected
    // afterwards.
    long gen = generation();
    HashSet<String> out = new HashSet<>();
    try (Cursor c = getReadableDatabase().rawQuery("SELECT DISTINCT key FROM programs", null)) {
      while (c.moveToNext()) out.add(c.getString(0));
    }
    keys = Collections.unmodifiableSet(out);
    synchronized (this) {
      // Under the same lock changed() uses, a result computed before a change is still returned to
      // this caller but not cached.
      if (generation == gen) guideKeys = keys;
    }
    return keys;
  }

  Map<String, Long> lastStops() {
    Map<String, Long> stops = lastStops;
    if (stops != null) return stops;
    long gen = generation();
    HashMap<String, Long> out = new HashMap<>();
    try (Cursor c =
        getReadableDatabase().rawQuery("SELECT key,MAX(stop) FROM programs GROUP BY key", null)) {
      while (c.moveToNext()) out.put(c.getString(0), c.getLong(1));
    }
    stops = Collections.unmodifiableMap(out);
    synchronized (this) {
      // Same rule as guideKeys(): a result computed across a guide change is not cached.
      if (generation == gen) lastStops = stops;
    }
    return stops;
  }

  /**
   * guide_gen is persisted first; the caches drop as the field moves, so 4 becomes 5 in both.
   */
  private void changed() {
    // The meta write happens before the fields move, so a reader that sees the new generation
    // finds it already stored.
    long next = generation() + 1;
    setMeta("guide_gen", String.valueOf(next));
    synchronized (this) {
      guideKeys = null;
      lastStops = null;
      generation = next;
    }
  }

  // Programs overlapping a window, exactly as stored, concatenated into an
  // epg_listings object.
  String listings(String key, long from, long till) {
    // With no matching programmes the result is {"epg_listings":[]}.
    StringBuilder sb = new StringBuilder(256).append("{\"epg_listings\":[");
    boolean first = true;
    try (Cursor c =
        getReadableDatabase()
            .rawQuery(
                "SELECT item FROM programs WHERE key=? AND stop>? AND start<? ORDER BY start",
                new String[] {
                  key, String.valueOf(from), String.valueOf(till)
                })) {
      while (c.moveToNext()) {
        if (!first) sb.append(',');
        sb.append(c.getString(0));
        first = false;
      }
    }
    return sb.append("]}").toString();
  }

  int programCount() {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM programs", null)) {
      return c.moveToFirst() ? c.getInt(0) : 0;
    }
  }

  int[] detailCounts() {
    try (Cursor c =
        getReadableDatabase()
            .rawQuery(
                "SELECT SUM(CASE WHEN item LIKE '%\"icon\":\"http%' THEN 1 ELSE 0 END),"
                    + "SUM(CASE WHEN item NOT LIKE '%\"description\":\"\"%' THEN 1 ELSE 0 END) FROM programs",
                null)) {
      return c.moveToFirst() ? new int[] {c.getInt(0), c.getInt(1)} : new int[] {0, 0};
    }
  }

  void deleteEnded(long armed) {
    // Only bumps the generation when rows went, so an idle trim keeps the caches.
    int rows =
        getWritableDatabase().delete("programs", "stop<?", new String[] {String.valueOf(armed)});
    if (rows > 0) changed();
  }

  GuideWriter guideWriter() {
    // The writer opens a transaction at once, so each one must end with finish() or abort().
    return new GuideWriter();
  }

  // Writes one station's listings directly, skipping malformed and already
  // ended programmes; rows already stored win. importDone() follows the import.
  void importStation(String key, JSONArray listings, long now) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      for (int i = 0; i < listings.length(); i++) {
        JSONObject o = listings.optJSONObject(i);
        if (o == null) continue;
        // Feed timestamps are seconds; a start_timestamp of 3600 is stored as 3,600,000 ms.
        long start = o.optLong("start_timestamp", 0) * 1000;
        long stop = o.optLong("stop_timestamp", 0) * 1000;
        // Skips missing or non-positive starts, stops not after start, and programmes already over
        // at now.
        if (start <= 0 || stop <= start || stop <= now) continue;
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("start", start);
        cv.put("stop", stop);
        // Gen 0 is below any GuideWriter generation, so a later finish() covering this key removes
        // these rows.
        cv.put("gen", 0);
        cv.put("item", o.toString());
        db.insertWithOnConflict("programs", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  void importDone() {
    // Kept separate so many stations can be imported under one generation bump.
    changed();
  }

  // Per-station and total caps so a malformed feed can't balloon the file.
  static final int STATION_BACKSTOP = 5000;
  /**
   * Example: a station with 5,000 accepted programmes gets no more, while others continue until
   * 600,000 in total.
   */
  static final int TOTAL_BACKSTOP = 600_000;

  final class GuideWriter {
    private final SQLiteDatabase db;
    private final SQLiteStatement insert;
    /**
     * Counts accepted adds per station and doubles as the set of stations finish() cleans up.
     */
    private final HashMap<String, Integer> perStation = new HashMap<>();
    /**
     * The construction time marks every row this writer stores; finish() deletes lower-generation
     * rows of the same stations.
     */
    private final long gen = System.currentTimeMillis();
    private int total;
    private int pending;
    boolean backstopReached;

    GuideWriter() {
      db = getWritableDatabase();
      insert =
          db.compileStatement(
              "INSERT OR REPLACE INTO programs(key,start,stop,gen,item) VALUES(?,?,?,?,?)");
      db.beginTransaction();
    }

    // Stores one programme under its key and start/stop, with the full JSON as
    // item; returns false once a backstop is reached.
    boolean add(String key, long start, long stop, String item) {
      Integer n = perStation.get(key);
      int mine = n == null ? 0 : n;
      if (mine >= STATION_BACKSTOP || total >= TOTAL_BACKSTOP) {
        backstopReached = true;
        return false;
      }
      // Counted before the insert, and an INSERT OR REPLACE of an existing (key,start) still
      // counts, so totals are calls, not distinct rows.
      perStation.put(key, mine + 1);
      total++;
      insert.clearBindings();
      insert.bindString(1, key);
      insert.bindLong(2, start);
      insert.bindLong(3, stop);
      insert.bindLong(4, gen);
      insert.bindString(5, item);
      insert.executeInsert();
      // Every 500 inserts the batch commits and a new transaction opens, so earlier batches
      // survive a later failure and finish() runs in the last one.
      if (++pending >= 500) {
        db.setTransactionSuccessful();
        db.endTransaction();
        db.beginTransaction();
        pending = 0;
      }
      return true;
    }

    int rows() {
      return total;
    }

    void finish(long cutoff) {
      // Older rows are replaced only for stations this import covered; the rest
      // keep theirs until they end.
      for (String key : perStation.keySet()) {
        db.delete("programs", "key=? AND gen<?", new String[] {key, String.valueOf(gen)});
      }
      // Applies to all stations, covered or not.
      db.delete("programs", "stop<?", new String[] {String.valueOf(cutoff)});
      db.setTransactionSuccessful();
      db.endTransaction();
      insert.close();
      // guide_rows and guide_backstop are written after the commit, followed by the generation
      // bump.
      setMeta("guide_rows", String.valueOf(total));
      setMeta("guide_backstop", backstopReached ? "1" : "0");
      changed();
    }

    void abort() {
      // Commits whatever was written so far; a partial guide beats none.
      try {
        // If the transaction already ended, these calls throw and the catch absorbs it.
        db.setTransactionSuccessful();
        db.endTransaction();
      } catch (RuntimeException e) {
        // transaction already ended
      }
      insert.close();
      // Bumps the generation even when nothing was written.
      changed();
    }
  }

  static final class ChannelState {
    /**
     * Defaults are only for callers building one; channelState() overwrites them with stored
     * values, which may be null.
     */
    String source = "";
    String version = "";
    String server = "";
    long startMs;
    long at;
  }

  ChannelState channelState(String channel) {
    try (Cursor c =
        getReadableDatabase()
            .rawQuery(
                "SELECT source,version,server,start_ms,at FROM channel_state WHERE channel=?",
                new String[] {channel})) {
      // Null when the channel never played.
      if (!c.moveToFirst()) return null;
      ChannelState s = new ChannelState();
      s.source = c.getString(0);
      s.version = c.getString(1);
      s.server = c.getString(2);
      s.startMs = c.getLong(3);
      s.at = c.getLong(4);
      return s;
    }
  }

  void channelPlayed(
      String channel, String source, String version, String server, long startMs, long now) {
    ContentValues cv = new ContentValues();
    cv.put("channel", channel);
    cv.put("source", source);
    cv.put("version", version);
    cv.put("server", server);
    cv.put("start_ms", startMs);
    cv.put("at", now);
    getWritableDatabase()
        .insertWithOnConflict("channel_state", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
  }

  // Delivery statistics: one row per source and hour, created by the first
  // sample or pause and updated in place after that.
  synchronized void deliverySample(String source, int hour, double ratio) {
    SQLiteDatabase db = getWritableDatabase();
    SQLiteStatement up =
        db.compileStatement(
            "UPDATE delivery SET samples=samples+1,ratio_sum=ratio_sum+? "
                + "WHERE source=? AND hour=?");
    int changed;
    try {
      up.bindDouble(1, ratio);
      up.bindString(2, source);
      up.bindLong(3, hour);
      changed = up.executeUpdateDelete();
    } finally {
      up.close();
    }
    // A zero count means no row existed. Example: ratios 0.8 then 0.6 leave samples 2 and
    // ratio_sum 1.4, a mean of 0.7.
    if (changed > 0) return;
    ContentValues cv = new ContentValues();
    cv.put("source", source);
    cv.put("hour", hour);
    cv.put("samples", 1);
    cv.put("ratio_sum", ratio);
    cv.put("pauses", 0);
    cv.put("pause_ms", 0);
    // The update statement is compiled per call and closed in finally, so nothing is held between
    // calls.
    db.insert("delivery", null, cv);
  }

  // Records one pause of ms for the source and hour.
  synchronized void deliveryPause(String source, int hour, long ms) {
    SQLiteDatabase db = getWritableDatabase();
    SQLiteStatement up =
        db.compileStatement(
            "UPDATE delivery SET pauses=pauses+1,pause_ms=pause_ms+? "
                + "WHERE source=? AND hour=?");
    int changed;
    try {
      up.bindLong(1, ms);
      up.bindString(2, source);
      up.bindLong(3, hour);
      changed = up.executeUpdateDelete();
    } finally {
      up.close();
    }
    // Example: pauses of 300 and 200 ms leave pauses 2 and pause_ms 500.
    if (changed > 0) return;
    ContentValues cv = new ContentValues();
    cv.put("source", source);
    cv.put("hour", hour);
    cv.put("samples", 0);
    cv.put("ratio_sum", 0.0);
    cv.put("pauses", 1);
    cv.put("pause_ms", ms);
    db.insert("delivery", null, cv);
  }

  int deliveryRows() {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM delivery", null)) {
      // One row per source and hour recorded.
      return c.moveToFirst() ? c.getInt(0) : 0;
    }
  }
}
