/*
 * Checks that VodBrowseState writes the saved browse state to SharedPreferences only after an
 * interaction or on leaving. `take` hands that state out once, and only to the same namespace and
 * profile. Each `state(...)` call makes a new instance over the same preferences file, so a later
 * instance reads what an earlier one wrote.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VodBrowseStateTest {
    /**
     * One preferences file shared by every VodBrowseState the tests create. It is how a fresh
     * instance sees the state a previous one saved.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("vod_browse_recovery", Context.MODE_PRIVATE);

    private VodBrowseState state(String namespace, String profile) {
        return new VodBrowseState(prefs, namespace, profile);
    }

    @Test public void takeHandsOutTheStateOnceAndOnlyToItsNamespaceAndProfile() throws Exception {
        VodBrowseState browsing = state("ns1", "kid");
        browsing.interacted();
        browsing.save(new JSONObject().put("page", 3));
        assertNull(state("ns1", "default").take());
        assertNull(state("ns2", "kid").take());
        assertEquals(3, state("ns1", "kid").take().getInt("page"));
        assertNull(state("ns1", "kid").take());
    }

    @Test public void aStateSavedBeforeAnyKeyIsWrittenOnlyWhenTheBrowserIsLeft() throws Exception {
        VodBrowseState restored = state("ns", "default");
        restored.save(new JSONObject().put("page", 7));
        // Without an earlier interaction, save alone is expected to write nothing.
        assertNull(state("ns", "default").take());
        restored.leave();
        assertEquals(7, state("ns", "default").take().getInt("page"));
        // After the state has been left once, a save followed by interacted is expected to be
        // readable straight away.
        restored.save(new JSONObject().put("page", 8));
        restored.interacted();
        assertEquals(8, state("ns", "default").take().getInt("page"));
    }
}
