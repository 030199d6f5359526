/*
 * Pins the start thresholds of FastStartPolicy.ready by testing values just below and at each
 * boundary.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartPolicyTest {
    @Test public void carefulStartsWaitForALargerCushion() {
        assertTrue(FastStartPolicy.ready(false, 1_000_000L, 9_000));
        // With the first flag true and a 500 answer, the bar lies between 2,900,000 and 3,000,000.
        assertFalse(FastStartPolicy.ready(true, 2_900_000L, 500));
        assertTrue(FastStartPolicy.ready(true, 3_000_000L, 500));
        // A slow or untimed first answer needs five seconds.
        assertFalse(FastStartPolicy.ready(true, 4_900_000L, 2_000));
        assertFalse(FastStartPolicy.ready(true, 4_900_000L, -1));
        assertTrue(FastStartPolicy.ready(true, 5_000_000L, 2_000));
    }
}
