/*
 * Checks KidsScheduleInput's text form of viewing windows. parse turns comma-separated H:MM-H:MM
 * ranges into minute-of-day pairs sorted by start, and clock formats minutes back as zero-padded
 * HH:MM. Malformed, empty, overlapping or out-of-range input is refused with an
 * IllegalArgumentException that carries a message.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class KidsScheduleInputTest {
    @Test public void windowsParseSortedAndRoundTrip() {
        List<int[]> windows = KidsScheduleInput.parse(" 19:00-24:00, 7:30 - 8:15 ");
        assertEquals(2, windows.size());
        // 7:30 is 7*60+30 = 450 and 8:15 is 495; this window comes first although it was typed
        // second.
        assertArrayEquals(new int[] {450, 495}, windows.get(0));
        assertArrayEquals(new int[] {1140, 1440}, windows.get(1));
        assertEquals("07:30-08:15", KidsScheduleInput.clock(450) + "-" + KidsScheduleInput.clock(495));
        assertEquals("24:00", KidsScheduleInput.clock(1440));
        assertArrayEquals(new int[] {1140, 1440},
                KidsScheduleInput.parse(KidsScheduleInput.clock(1140) + "-" + KidsScheduleInput.clock(1440)).get(0));
        assertTrue(KidsScheduleInput.parse("  ").isEmpty());
    }

    @Test public void badWindowsAreRefusedWithAMessage() {
        // The cases differ by reason: no minutes, end before or equal to start, two windows
        // overlapping, minute 60, a window starting at 24:00, an end past 24:00, and a trailing
        // empty entry.
        for (String bad : new String[] {"7-8", "08:00-07:00", "08:00-08:00", "07:00-09:00, 08:30-10:00",
                "07:60-08:00", "24:00-24:00", "23:00-24:30", "07:00-08:00,"}) {
            IllegalArgumentException e = assertThrows(bad, IllegalArgumentException.class, () -> KidsScheduleInput.parse(bad));
            assertTrue(bad, e.getMessage() != null && !e.getMessage().isEmpty());
        }
    }
}
