/*
 * Checks the offline local-area lookups against tables packaged under the app's local-area assets,
 * which are read through Robolectric's application context. LocalPicker parses a tab-separated
 * place table and answers city-and-state queries, and its static zone helpers match a state to a
 * time-zone family. LocalAreaCatalog is built from postal and station tables and then given
 * history and crosswalk tables before any lookup.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalPickerTest {
    /**
     * Opens a new UTF-8 reader over one packaged table on each call; the caller owns the reader
     * and closes it.
     */
    private static Reader asset(String name) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        return new InputStreamReader(context.getAssets().open("local-area/" + name), StandardCharsets.UTF_8);
    }

    @Test public void areaForFindsShippedPlacesOnly() throws IOException {
        LocalPicker picker;
        try (Reader in = asset("us-places.tsv")) { picker = new LocalPicker(in); }
        // The leading space and the lower-case city and state still match, so the lookup trims and
        // ignores case, while the label passed in comes back exactly as given.
        LocalPicker.Area atlanta = picker.areaFor(" atlanta", "ga", "Atlanta, GA");
        assertEquals(33.749, atlanta.lat, 0.01);
        assertEquals(-84.388, atlanta.lon, 0.01);
        assertEquals("Atlanta, GA", atlanta.label);
        assertEquals("offline", atlanta.source);
        assertEquals(40.71, picker.areaFor("New York", "NY", "").lat, 0.01);
        // A known city with the wrong state, or an empty city, yields null rather than some nearby
        // match.
        assertNull(picker.areaFor("Atlanta", "TX", "Atlanta, TX"));
        assertNull(picker.areaFor("", "GA", "GA"));
    }

    @Test public void aMalformedPlaceTableFailsTheLoad() {
        // Each table breaks one rule: three fields instead of four, a non-numeric latitude, a
        // latitude beyond 90, and an empty city. The constructor must throw IOException for each,
        // and fail(table) names the row that loaded anyway.
        for (String table : new String[] {"Atlanta\tGA\t33.7\n", "Atlanta\tGA\tnorth\t-84.3\n",
                "Atlanta\tGA\t133.7\t-84.3\n", "\tGA\t33.7\t-84.3\n"}) {
            try {
                new LocalPicker(new StringReader(table));
                fail(table);
            } catch (IOException expected) { }
        }
    }

    @Test public void theConnectionsStateMustFitThisTvsZone() {
        // The offset is in minutes, so -300 is five hours behind UTC; as the Bogota case below
        // shows, the zone id decides the family and the offset alone does not.
        assertEquals("eastern", LocalPicker.zoneFamily("America/New_York", -300));
        assertEquals("mountain", LocalPicker.zoneFamily("America/Phoenix", -420));
        assertEquals("hawaii", LocalPicker.zoneFamily("Pacific/Honolulu", -600));
        // Same offset as New York, but not a US zone; an unknown id has no family.
        assertEquals("", LocalPicker.zoneFamily("America/Bogota", -300));
        assertEquals("", LocalPicker.zoneFamily("Nowhere/Else", -300));
        assertTrue(LocalPicker.zoneFits("GA", "eastern"));
        assertFalse(LocalPicker.zoneFits("GA", "central"));
        // A state split between zones fits both.
        assertTrue(LocalPicker.zoneFits("tx", "mountain"));
        assertTrue(LocalPicker.zoneFits("TX", "central"));
        assertFalse(LocalPicker.zoneFits("GA", ""));
        // zoneFits wants a two-letter postal code in either case; a full state name or an empty
        // family never fits.
        assertFalse(LocalPicker.zoneFits("Georgia", "eastern"));
    }

    @Test public void shippedLocalAreaTablesParse() throws IOException {
        LocalAreaCatalog catalog = new LocalAreaCatalog(asset("us-postal.tsv"), asset("atlanta-stations.tsv"));
        catalog.history(asset("atlanta-history.tsv"));
        catalog.crosswalk(asset("us-zip-counties.tsv"));
        // 30303 maps to one county, so its label joins the city and the county with a middle dot.
        assertEquals("Atlanta, GA \u00b7 Fulton County", catalog.lookup("30303").get(0).label());
        assertTrue(catalog.suggestsAtlanta("30303"));
        // 30307 lies in two counties, so it is not taken for Atlanta without a confirmation.
        assertFalse(catalog.suggestsAtlanta("30307"));
        assertEquals("WSB-TV", catalog.identify("WSB-TV HD", "").call);
        assertEquals("WPCH-TV", catalog.historicalCandidate("Peachtree WTBS", "").call);
    }
}
