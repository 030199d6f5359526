/*
 * Checks SourceAddress.normalize: it trims, adds http when no scheme is given, lowercases scheme
 * and host, keeps path and query as typed and drops the fragment. It rejects blanks, other
 * schemes, embedded credentials, a bare scheme and inner spaces with ADDRESS_INVALID.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SourceAddressTest {
    @Test public void addsSchemeAndTidies() {
        assertEquals("http://server.com:8080", SourceAddress.normalize("  server.com:8080 "));
        assertEquals("https://example.com/Get.php?username=A%20B&type=m3u",
                SourceAddress.normalize("HTTPS://Example.COM/Get.php?username=A%20B&type=m3u#top"));
    }

    @Test public void refusesWhatIsNoAddress() {
        for (String typed : new String[] {"", "   ", "ftp://server.com/list.m3u", "http://user:pw@server.com",
                "http://", "my server.com"}) {
            try {
                SourceAddress.normalize(typed);
                fail(typed);
            } catch (SourceValidationException e) {
                // The typed text is the message, so a failure names the input.
                assertEquals(typed, SourceValidationException.Reason.ADDRESS_INVALID, e.reason);
            }
        }
    }
}
