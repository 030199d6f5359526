/*
 * Hands the cached update APK to the installer through a content URI that names only that one
 * file. uri builds the address, and served accepts a URI only if its path is that single name;
 * openFile, getType and query each go through that check, so any other URI gets a
 * FileNotFoundException, a null type or a null cursor. file maps an accepted URI to
 * cacheDir/updates plus the name, and insert, update and delete always throw.
 */
package com.lanmelix.mgtv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update, cache/updates/mg-media-update.apk, to the system installer. The
 * manifest declares it unexported with URI grants, so only an intent carrying
 * FLAG_GRANT_READ_URI_PERMISSION can open it; it serves that one file, read-only.
 */
public final class UpdateFileProvider extends ContentProvider {
    private static final String NAME = "mg-media-update.apk";
    private static final String TYPE = "application/vnd.android.package-archive";

    /** content://&lt;package&gt;.updates/mg-media-update.apk; the manifest's authority matches. */
    static Uri uri(Context context) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updates")
                .appendPath(NAME).build();
    }

    /**
     * Nothing is set up here; the file's location comes from getContext() on each call.
     */
    @Override public boolean onCreate() { return true; }

    /** Only the update file's own URI is served. */
    private static boolean served(Uri uri) {
        // Exactly one path segment is allowed, so /sub/mg-media-update.apk, with two segments, is
        // refused even though its last segment matches.
        return uri.getPathSegments().size() == 1 && NAME.equals(uri.getLastPathSegment());
    }

    private File file(Uri uri) throws FileNotFoundException {
        if (!served(uri)) throw new FileNotFoundException("Not an update file");
        // The file's existence is not checked here: ParcelFileDescriptor.open throws if it is
        // missing, and File.length reports 0.
        return new File(new File(getContext().getCacheDir(), "updates"), NAME);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes, so "rw" is refused before the URI is even checked.
        if (!"r".equals(mode)) throw new SecurityException("The update file is read-only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return served(uri) ? TYPE : null;
    }

    /** Name and size, the columns an installer asks of an openable file. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File apk;
        try { apk = file(uri); } catch (FileNotFoundException e) { return null; }
        // A null projection means both openable columns, name first.
        String[] columns = projection == null
                ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Requested columns other than these two stay null in the row.
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = NAME;
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = apk.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The update file is read-only");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The update file is read-only");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The update file is read-only");
    }
}
