/*
 * The TV's storage as its document picker hands it out: a documents provider of the TV stand-in (the
 * device), not part of the app. A picked file is a document, a picked folder a document tree; a
 * document's id is its path on this machine. TvStandIn's 'pick' and the tests hand them to the app.
 */
package standin;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

public final class Storage extends DocumentsProvider {
    static final String AUTHORITY = "standin.documents";

    /** A file as the picker hands it out (ACTION_OPEN_DOCUMENT). */
    public static Uri file(File file) {
        install();
        return DocumentsContract.buildDocumentUri(AUTHORITY, file.getAbsolutePath());
    }

    /** A folder as the picker hands it out (ACTION_OPEN_DOCUMENT_TREE); it is made when missing. */
    public static Uri folder(File folder) {
        install();
        folder.mkdirs();
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Storage.class).create(info);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override public Cursor queryDocument(String id, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        if (new File(id).exists()) cursor.addRow(new Object[] {id});
        return cursor;
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
        return new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID});
    }

    @Override public boolean isChildDocument(String parent, String id) {
        return id.startsWith(parent + "/");
    }

    @Override public String createDocument(String parent, String type, String name) throws FileNotFoundException {
        File created = new File(parent, name);
        try {
            if (!created.createNewFile()) throw new FileNotFoundException(name + " exists");
        } catch (IOException failed) {
            throw new FileNotFoundException(failed.getMessage());
        }
        return created.getPath();
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.parseMode(mode));
    }
}
