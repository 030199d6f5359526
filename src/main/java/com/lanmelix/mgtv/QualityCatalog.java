/*
 * Persists quality evidence for each stream in one SQLite table, keyed by a hash of namespace and
 * stream URI, through one process-wide instance. save merges a new scan or playback observation
 * into the stored JSON, stamps the row and trims the table to the 20,000 most recently updated
 * rows. get reads the evidence back, and summary turns it into one display line that prefers
 * verified playback over scan results.
 */
package com.lanmelix.mgtv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

final class QualityCatalog extends SQLiteOpenHelper {
    private static QualityCatalog instance;

    /**
     * Lazily creates the one shared helper; synchronized so two concurrent first calls cannot
     * build two.
     */
    static synchronized QualityCatalog open(Context context) {
        if (instance == null) instance = new QualityCatalog(context);
        return instance;
    }

    QualityCatalog(Context context) {
        // Uses the application context so the long-lived singleton keeps no Activity alive.
        super(context.getApplicationContext(), "video-quality.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE quality (id TEXT PRIMARY KEY, updated INTEGER NOT NULL, evidence TEXT NOT NULL)");
        // The index serves the ORDER BY updated that save uses when it prunes old rows.
        db.execSQL("CREATE INDEX quality_updated ON quality(updated)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    static String key(String namespace, String uri) {
        try {
            // A newline separates namespace from URI before hashing; any failure is rethrown as an
            // unchecked IllegalStateException.
            return VodCatalog.hash(namespace + '\n' + uri);
        } catch (Exception ignored) {
            throw new IllegalStateException("Quality identity unavailable");
        }
    }

    synchronized JSONObject get(String key) {
        try (Cursor row = getReadableDatabase().query("quality", new String[] {"evidence"}, "id=?",
                new String[] {key}, null, null, null)) {
            // A missing row and any read or parse failure both give an empty object, so save can
            // always merge into the result.
            return row.moveToFirst() ? new JSONObject(row.getString(0)) : new JSONObject();
        } catch (Exception ignored) { return new JSONObject(); }
    }

    synchronized void save(String key, JSONObject observation, boolean playback) {
        try {
            JSONObject evidence = get(key);
            // Playback and scan observations fill separate slots, so a new scan keeps earlier
            // playback evidence, and a new playback keeps earlier scan evidence.
            evidence.put(playback ? "playback" : "scan", observation);
            // Only playback with progressVerified replaces the verified slot, which summary ranks
            // above everything else.
            if (playback && observation.optBoolean("progressVerified")) evidence.put("verified", observation);
            ContentValues row = new ContentValues();
            row.put("id", key);
            row.put("updated", System.currentTimeMillis());
            row.put("evidence", evidence.toString());
            getWritableDatabase().insertWithOnConflict("quality", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            // LIMIT -1 means no limit in SQLite, so this deletes every row beyond the 20,000
            // newest by updated.
            getWritableDatabase().execSQL("DELETE FROM quality WHERE id IN " +
                    "(SELECT id FROM quality ORDER BY updated DESC LIMIT -1 OFFSET 20000)");
        } catch (Exception ignored) {}
    }

    static String summary(JSONObject evidence) {
        JSONObject verified = evidence.optJSONObject("verified");
        JSONObject scan = evidence.optJSONObject("scan");
        if (verified != null) {
            JSONObject decoded = verified.optJSONObject("decoded");
            // Age is measured from the verified observation's at time, so evidence verified 8 days
            // ago reads "Past playback; needs rechecking".
            long age = System.currentTimeMillis() - verified.optLong("at");
            return (decoded == null ? "Resolution unknown" : VideoQuality.label(decoded)) + " · " +
                    (age > 7L * 24 * 60 * 60 * 1000L ? "Past playback; needs rechecking" : "playback observed") +
                    " · " + DateFormat.format("MMM d, HH:mm", verified.optLong("at"));
        }
        // With neither playback nor scan evidence, the channel is reported as unchecked.
        if (scan == null) return "Not checked yet";
        JSONArray formats = scan.optJSONArray("formats");
        return scan.optString("status", "Unknown") +
                (formats == null || formats.length() == 0 ? "" : " · " + VideoQuality.choices(formats));
    }
}
