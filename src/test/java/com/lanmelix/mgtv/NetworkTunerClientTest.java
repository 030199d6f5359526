/*
 * Checks NetworkTunerClient.base, which reduces a typed tuner address to scheme, host and port.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetworkTunerClientTest {
    @Test public void baseKeepsSchemeHostAndPortOnly() {
        assertEquals("http://192.168.1.20", NetworkTunerClient.base(" 192.168.1.20/ "));
        assertEquals("http://tuner.local:5004", NetworkTunerClient.base("HTTP://Tuner.LOCAL:5004/discover.json?x=1"));
        // Port 443 on https is dropped; a non-http scheme, unparseable text or null gives the
        // empty string.
        assertEquals("https://[fe80::1]", NetworkTunerClient.base("https://[fe80::1]:443"));
        assertEquals("", NetworkTunerClient.base("ftp://tuner.local"));
        assertEquals("", NetworkTunerClient.base("not a host"));
        assertEquals("", NetworkTunerClient.base(null));
    }
}
