/*
 * Checks that the credential store opened over a SharedPreferences file encrypts what it keeps.
 * Plain base, user and password entries written beforehand are read back after initialize, after
 * which the plain password key is gone and the base appears in no stored value. A second store
 * over the same file reads the same values back. A store opened with the .imports suffix and the
 * metadata flag starts empty and rereads its own saved base.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderCredentialsTest {
    @Rule public final FreshApp fresh = new FreshApp();

    @Test public void encryptsReopensAndMigratesPlainValues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("creds", Context.MODE_PRIVATE);
        // commit writes synchronously, so the plain entries are already in the file when open
        // reads it.
        prefs.edit().putString("base", "http://p.test").putString("user", "u").putString("password", "p").commit();
        CredentialStore store = ProviderCredentials.open(context, prefs);
        store.initialize();
        assertEquals("p", store.current().password);
        assertFalse(prefs.contains("password"));
        assertFalse(prefs.getAll().toString().contains("http://p.test"));

        CredentialStore again = ProviderCredentials.open(context, prefs);
        again.initialize();
        assertEquals("http://p.test", again.current().base);

        // Another suffix has its own value and key; the metadata form carries the base only.
        CredentialStore metadata = ProviderCredentials.open(context, prefs, ".imports", true);
        metadata.initialize();
        assertTrue(metadata.current().isEmpty());
        metadata.save(new CredentialStore.Credentials("{\"sources\":[]}", "", ""));
        CredentialStore reread = ProviderCredentials.open(context, prefs, ".imports", true);
        reread.initialize();
        assertEquals("{\"sources\":[]}", reread.current().base);
        // The default store is read after the .imports store has saved, showing that the two
        // suffixes keep separate values.
        assertEquals("u", again.current().user);
    }
}
