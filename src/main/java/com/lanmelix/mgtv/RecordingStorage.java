/*
 * Keeps track of recordings stored in two places: plain files under the app's private "recordings"
 * folder, and documents in a user-granted storage tree, which are listed in a private
 * SharedPreferences index keyed by document URI string. A tree recording is made with create,
 * written through open, and finished by complete, which renames it; remember records or updates
 * its index row, and forgetCompletedPartial drops the stale row when the rename changed the URI.
 * entries merges both sources into one newest-first list. delete, recover and cleanup act on those
 * entries and keep RecordingJournal and the index in step.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

final class RecordingStorage {
    /**
     * One listed recording: entries() sets file for a local recording and uri for a tree document,
     * and key is the file path or the index key respectively, which is also the key passed to
     * RecordingJournal.
     */
    static final class Entry {
        Uri uri;
        File file;
        String key;
        String title;
        long created;
        boolean partial;
    }
    /**
     * Each key is a document URI string and each value is a JSON object with uri, title, partial
     * and created fields.
     */
    private static SharedPreferences index(Context c) {
        return c.getSharedPreferences("mgtv_recording_index", Context.MODE_PRIVATE);
    }
    /**
     * Uses commit rather than apply so a failed write surfaces as an IOException; calling again
     * for the same URI overwrites the earlier row.
     */
    static synchronized void remember(Context c, Uri uri, String title, boolean partial, long created) throws IOException {
        try {
            JSONObject obj = new JSONObject().put("uri", uri.toString()).put("title", title).put("partial", partial)
                .put("created", created);
            if (!index(c).edit().putString(uri.toString(), obj.toString()).commit()) {
                throw new IOException("Could not save recording index");
            }
        } catch (JSONException e) {
            throw new IOException("Could not save recording index");
        }
    }
    /**
     * The document is created at the root of the granted tree as video/mp2t; any failure,
     * including a null result, becomes one IOException with a user-facing message.
     */
    static Uri create(Context context, String treeUri, String name) throws IOException {
        Uri tree = Uri.parse(treeUri);
        try {
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), parent, "video/mp2t", name);
            if (created == null) throw new IOException();
            return created;
        } catch (Exception e) {
            throw new IOException("Selected external storage is unavailable or not writable");
        }
    }
    /**
     * The 64 KiB buffer means bytes reach storage only on flush or close, so the caller must close
     * the returned stream.
     */
    static OutputStream open(Context context, Uri uri) throws IOException {
        try {
            OutputStream out = context.getContentResolver().openOutputStream(uri, "w");
            if (out == null) throw new IOException();
            return new BufferedOutputStream(out, 65536);
        } catch (Exception e) {
            throw new IOException("Selected external storage is unavailable or not writable");
        }
    }
    /**
     * The provider may return a URI different from the partial one, so callers compare the two
     * afterwards.
     */
    static Uri complete(Context context, Uri partial, String completeName) throws IOException {
        try {
            Uri result = DocumentsContract.renameDocument(context.getContentResolver(), partial, completeName);
            if (result == null) throw new IOException();
            return result;
        } catch (Exception e) {
            throw new IOException("Recording retained as a partial file on selected storage");
        }
    }
    /**
     * When the rename kept the same URI, the partial key is also the completed key, so removing it
     * would erase the completed row.
     */
    static void forgetCompletedPartial(Context context, Uri partial, Uri completed) {
        if (!partial.equals(completed)) index(context).edit().remove(partial.toString()).commit();
    }
    static boolean available(Context context, Uri uri) {
        // Any exception, a null cursor or an empty cursor all count as unavailable.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            return c != null && c.moveToFirst();
        } catch (Exception ignored) {
            return false;
        }
    }
    static ArrayList<Entry> entries(Context context) {
        ArrayList<Entry> out = new ArrayList<>();
        File dir = new File(context.getFilesDir(), "recordings");
        File[] files = dir.listFiles((directory, name) -> name.endsWith(".ts") || name.endsWith(".ts.part"));
        if (files != null) for (File file : files) {
            Entry entry = new Entry();
            entry.file = file;
            entry.key = file.getPath();
            // Drops a leading run of digits and one hyphen, e.g. "1700000000-News.ts" becomes
            // "News.ts".
            entry.title = file.getName().replaceAll("^[0-9]+-", "");
            entry.created = file.lastModified();
            entry.partial = file.getName().endsWith(".part");
            out.add(entry);
        }
        SharedPreferences prefs = index(context);
        for (String key : prefs.getAll().keySet()) {
            try {
                // A row that is not JSON or lacks "uri" throws and is skipped; a missing "partial"
                // flag counts as partial.
                JSONObject obj = new JSONObject(prefs.getString(key, "{}"));
                Entry entry = new Entry();
                entry.key = key;
                entry.uri = Uri.parse(obj.getString("uri"));
                entry.title = obj.optString("title", "Recording");
                entry.created = obj.optLong("created");
                entry.partial = obj.optBoolean("partial", true);
                out.add(entry);
            } catch (Exception ignored) {}
        }
        // Arguments are compared as (b, a), so newest first; rows without "created" read as 0 and
        // sort last.
        Collections.sort(out, (a, b) -> Long.compare(b.created, a.created));
        return out;
    }
    static boolean delete(Context context, Entry entry) {
        boolean deleted;
        // Exceptions leave the journal and index untouched; only document entries have an index
        // row to remove, and apply writes it asynchronously.
        try {
            deleted = entry.file != null ? entry.file.delete()
                : DocumentsContract.deleteDocument(context.getContentResolver(), entry.uri);
        } catch (Exception ignored) {
            return false;
        }
        if (deleted) RecordingJournal.remove(context, entry.key);
        if (deleted && entry.uri != null) index(context).edit().remove(entry.key).apply();
        return deleted;
    }
    static void recover(Context context, Entry entry) throws IOException {
        // A local "x.ts.part" becomes "x.ts" in the same folder, and the journal is pointed at the
        // new path.
        if (entry.file != null) {
            File complete = new File(entry.file.getParentFile(),
                entry.file.getName().replace(".ts.part", ".ts"));
            if (!entry.file.renameTo(complete)) throw new IOException("Could not recover recording");
            RecordingJournal.recover(context, entry.key, complete.getPath());
        } else {
            // The new row is saved before the old one is removed, so the index always holds at
            // least one row for the recording.
            Uri complete = complete(context, entry.uri, entry.title.replace(".part", ""));
            remember(context, complete, entry.title.replace(".part", ""), false, entry.created);
            RecordingJournal.recover(context, entry.key, complete.toString());
            if (!complete.equals(entry.uri)) index(context).edit().remove(entry.uri.toString()).commit();
        }
    }

    /** Retention applies only to completed, non-partial recordings. */
    static synchronized void cleanup(Context context) {
        // Zero or a negative number of days turns retention off.
        int retention = SplitPreferences.of(context).getInt("recording_retention_days", 0);
        if (retention <= 0) return;
        // The long literal forces long arithmetic; 7 days gives now minus 604,800,000 ms.
        long cutoff = System.currentTimeMillis() - retention * 86_400_000L;
        for (Entry entry : entries(context)) {
            // Skips partial recordings, those the journal does not mark completed, those with an
            // unknown creation time and those newer than the cutoff.
            if (entry.partial || !"completed".equals(RecordingJournal.get(context, entry.key).optString("state"))
                || entry.created <= 0 || entry.created >= cutoff) continue;
            // A failed delete leaves the entry in place, so the next cleanup tries again.
            if (!delete(context, entry)) SplitPreferences.of(context).edit()
                .putString("recording_export_status",
                    "Retention could not delete a recording from unavailable storage; it was kept for retry.")
                .apply();
        }
    }
}
