/*
 * Checks the content provider that hands the downloaded update file to other apps. One test reads
 * the manifest entry that the package manager resolves for the authority of
 * UpdateFileProvider.uri. The other test mounts the provider in Robolectric and writes a small
 * file into the cache's updates folder under the name the provider serves. It then reads that file
 * back through a ContentResolver, along with its type, display name and size, and checks that
 * writing to the URI and reaching any other path both fail.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateFileProviderTest {
    @Test public void theManifestDeclaresAPrivateProviderAtTheUrisAuthority() {
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(UpdateFileProvider.uri(context).getAuthority(), 0);
        assertEquals(UpdateFileProvider.class.getName(), info.name);
        assertFalse(info.exported);
        // Unexported but granting URI permissions means another app can read the file only through
        // a grant for this one URI.
        assertTrue(info.grantUriPermissions);
    }

    @Test public void servesTheDownloadedUpdateReadOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = UpdateFileProvider.uri(context);
        // The provider is registered under the same authority the URI carries; without it the
        // resolver calls below would find no provider.
        Robolectric.setupContentProvider(UpdateFileProvider.class, uri.getAuthority());
        File dir = new File(context.getCacheDir(), "updates");
        dir.mkdirs();
        byte[] apk = {'P', 'K', 3, 4, 1, 2, 3};
        // The name must match the file the provider serves; the size check below then expects
        // apk.length, 7 bytes.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "mg-media-update.apk"))) { out.write(apk); }
        ContentResolver resolver = context.getContentResolver();

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = resolver.openInputStream(uri)) { in.transferTo(read); }
        assertArrayEquals(apk, read.toByteArray());
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("mg-media-update.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        try {
            resolver.openOutputStream(uri);
            fail("writable");
        } catch (SecurityException expected) { }
        try {
            // A path into the app's own shared preferences has to be refused with
            // FileNotFoundException, not opened as whatever the URI names.
            resolver.openInputStream(uri.buildUpon().path("shared_prefs/secrets.xml").build());
            fail("served another file");
        } catch (FileNotFoundException expected) { }
    }
}
