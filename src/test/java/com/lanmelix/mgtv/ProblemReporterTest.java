/*
 * Checks that ProblemReporter.body removes links, hosts, addresses, IP addresses and login values
 * from everything it puts in the JSON report, and how it treats detail values. It also checks that
 * the recent diagnostics are cut to RECENT_CHARS, keeping the newest lines and starting on a whole
 * line.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProblemReporterTest {
    @Test public void noLoginLinkOrAddressLeavesInAReport() throws Exception {
        // A LinkedHashMap is used because it accepts the null value put under "title" below.
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("note", "Froze on http://tv.example:8080/live/jo/s3cret/12.ts, tried user=jo password=s3cret,"
                + " mail jo@example.com");
        details.put("problem", "Lost 10.0.0.7:8080 then panel.example.net:25461/get.php");
        details.put("bytes", 1234L);
        details.put("title", null);
        StringBuilder recent = new StringBuilder();
        // Four hundred numbered lines, each carrying a query-string link with login values. Only
        // the tail can be kept, and every kept line still has to lose its link.
        for (int i = 0; i < 400; i++) {
            recent.append(i).append(" apk=2590 source_setup_connect https://tv.example/player_api.php?username=jo&password=s3cret\n");
        }
        JSONObject body = ProblemReporter.body("manual", "Help", details,
                Collections.singletonList("1 Dialog: http://tv.example/x"), recent.toString(), 5L);

        String sent = body.toString();
        // The probes cover a password value, a host, a mail address, an IP address, host:port, the
        // URL scheme and a query parameter. Each is searched in the whole serialized body, not
        // only in the details.
        for (String leak : new String[] {"s3cret", "tv.example", "jo@example.com", "10.0.0.7",
                "panel.example.net", "http", "username=jo"}) {
            assertFalse(leak, sent.contains(leak));
        }
        JSONObject kept = body.getJSONObject("details");
        // The URL and the comma after it become "[link]", so no port or path is left, and the
        // value after "user=" becomes "[removed]".
        assertTrue(kept.getString("note").startsWith("Froze on [link] tried user=[removed]"));
        assertEquals(1234L, kept.getLong("bytes"));
        // A null detail is sent as an empty string, not as JSON null.
        assertEquals("", kept.getString("title"));
        // Only the newest diagnostics go, cut at a whole line.
        String lines = body.getString("recent");
        assertTrue(lines.length() <= ProblemReporter.RECENT_CHARS);
        // The kept text has to begin with a line number, so the cut never starts inside a line.
        assertTrue(lines.matches("(?s)\\d+ apk=2590 .*"));
        assertTrue(lines.endsWith("399 apk=2590 source_setup_connect [link]\n"));
    }
}
