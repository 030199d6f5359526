/*
 * Checks that VodArtworkAddress resolves artwork paths against the provider's base address and
 * gives "" for anything it will not load.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VodArtworkAddressTest {
    @Test public void resolvesAgainstProviderBase() {
        assertEquals("http://p.test:8080/images/a.jpg", VodArtworkAddress.resolve("http://p.test:8080", "/images/a.jpg"));
        // The leading space is trimmed. The relative path goes under the base's own path
        // ("/iptv"), and the inner space is percent-encoded.
        assertEquals("http://p.test/iptv/images/a%20b.jpg", VodArtworkAddress.resolve("http://p.test/iptv", " images/a b.jpg"));
        // A scheme-relative address takes the base's scheme, http here.
        assertEquals("http://cdn.test/a.jpg", VodArtworkAddress.resolve("http://p.test", "//cdn.test/a.jpg"));
        assertEquals("https://cdn.test/a.jpg", VodArtworkAddress.resolve("http://p.test", "https://cdn.test/a.jpg"));
    }

    @Test public void refusesOtherSchemesTmdbAndBlanks() {
        for (String value : new String[] {"https://image.tmdb.org/t/p/w500/a.jpg", "ftp://cdn.test/a.jpg",
                "javascript:alert(1)", "null", "  ", null}) {
            // Passing the value as the message makes a failure name the input, and String.valueOf
            // copes with the null entry.
            assertEquals(String.valueOf(value), "", VodArtworkAddress.resolve("http://p.test", value));
        }
        // With no base, even a well-formed path resolves to "".
        assertEquals("", VodArtworkAddress.resolve("", "/images/a.jpg"));
    }
}
