/*
 * Exercises the provider list's id check, its parsing of a JSON object keyed by id, and its merge
 * of remote rows into a local object. Ids come from VodCatalog.hash over a base and login joined
 * by a newline, which is the form validId accepts. parse drops rows whose key is not a valid id or
 * that have no time. merge returns false for older, equal-time and bad-id rows and true when it
 * took a newer or unknown row.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ProviderListTest {
    private static final String A = id("http://a.test\nann"), B = id("http://b.test\nbob");

    @Test public void parseKeepsValidRowsOnly() throws Exception {
        assertTrue(ProviderList.validId(A));
        // The upper-cased hash is rejected, so the id check is case-sensitive.
        assertFalse(ProviderList.validId(A.toUpperCase()));
        // Text that is not JSON parses to an empty object rather than throwing.
        assertEquals(0, ProviderList.parse("not json").length());
        JSONObject list = ProviderList.parse(new JSONObject()
                .put(A, row("A TV", 5, true))
                .put("short", row("x", 5, true))
                .put(B, new JSONObject().put("name", "no time")).toString());
        assertEquals(1, list.length());
        assertEquals("A TV", list.getJSONObject(A).getString("name"));
    }

    @Test public void mergeTakesNewerAndUnknownRows() throws Exception {
        JSONObject local = new JSONObject().put(A, row("A", 10, true));
        assertFalse(ProviderList.merge(local, new JSONObject().put(A, row("A old", 9, false))));
        // An equal time stamp leaves the local row in place, so a tie is not a change.
        assertFalse(ProviderList.merge(local, new JSONObject().put(A, row("A tie", 10, false))));
        assertEquals("A", local.getJSONObject(A).getString("name"));
        // A newer removal wins; an unknown id is taken however old its stamp.
        assertTrue(ProviderList.merge(local, new JSONObject().put(A, row("A", 11, false)).put(B, row("B", 1, true))));
        assertFalse(local.getJSONObject(A).getBoolean("present"));
        assertEquals("B", local.getJSONObject(B).getString("name"));
        // A row under an invalid key is ignored even with the newest stamp.
        assertFalse(ProviderList.merge(local, new JSONObject().put("bad", row("x", 99, true))));
    }

    /**
     * Wraps the checked exception so the static constants can be built from it.
     */
    private static String id(String login) {
        try { return VodCatalog.hash(login); } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * Builds a row with the name, time and present fields the tests compare.
     */
    private static JSONObject row(String name, long time, boolean present) throws Exception {
        return new JSONObject().put("name", name).put("time", time).put("present", present);
    }
}
