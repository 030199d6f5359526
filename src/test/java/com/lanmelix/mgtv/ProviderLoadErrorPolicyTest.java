/*
 * Checks that ProviderLoadErrorPolicy.responseCode finds an HTTP status anywhere in an exception's
 * cause chain. A Media3 InvalidResponseCodeException yields its 410 directly or when wrapped twice
 * in IOExceptions. An exception with no such cause yields -1.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderLoadErrorPolicyTest {
    @Test public void statusComesFromTheCauseChain() {
        IOException gone = new HttpDataSource.InvalidResponseCodeException(410, "Gone", null,
                Collections.emptyMap(), new DataSpec(Uri.parse("http://127.0.0.1/1.ts")), new byte[0]);
        assertEquals(410, ProviderLoadErrorPolicy.responseCode(gone));
        assertEquals(410, ProviderLoadErrorPolicy.responseCode(new IOException(new IOException(gone))));
        assertEquals(-1, ProviderLoadErrorPolicy.responseCode(new IOException("timeout")));
    }
}
