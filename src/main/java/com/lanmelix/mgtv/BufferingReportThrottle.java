package com.lanmelix.mgtv;

import java.util.HashMap;
import java.util.Map;

/**
 * Caps how often a buffering report repeats for one channel.
 * <p>
 * Within the quiet interval, later changes for the same channel are held back
 * and folded into the next report. Channels are tracked independently. Keys are
 * the channel names; the map clears when it grows past a couple hundred entries
 * so a session cannot grow without bound.
 */
final class BufferingReportThrottle {
    /** Floor between reports on one channel (ten minutes). */
    static final long QUIET_MS = 600_000L;

    /**
     * Last send time per channel; a send restarts that channel's quiet interval.
     */
    private final Map<String, Long> sentAt = new HashMap<>();
    /**
     * Held changes per channel as {count, total ms, longest ms}. Counts and totals add up, while
     * longest keeps the maximum.
     */
    private final Map<String, long[]> held = new HashMap<>();

    /**
     * @return {@code true} if this change should be sent now; {@code false} if
     * the caller should only note the change for {@link #takeHeld(String)}.
     */
    synchronized boolean allow(String key, long now, int addCount, long addTotalMs,
                               long addLongestMs) {
        // A null channel shares the slot of the empty name, the same as in takeHeld.
        if (key == null) key = "";
        Long last = sentAt.get(key);
        if (last == null || now - last >= QUIET_MS) {
            // Clearing forgets every channel's last send, so any channel may report again at once.
            if (sentAt.size() > 200) sentAt.clear();
            sentAt.put(key, now);
            return true;
        }
        long[] counts = held.get(key);
        if (counts == null) {
            counts = new long[3];
            held.put(key, counts);
        }
        counts[0] += addCount;
        counts[1] += addTotalMs;
        counts[2] = Math.max(counts[2], addLongestMs);
        return false;
    }

    /** Folds the held changes for {@code key} into a short line, then clears them. */
    synchronized String takeHeld(String key) {
        long[] counts = held.remove(key == null ? "" : key);
        // Nothing held, or only changes with a zero count, yields an empty string.
        if (counts == null || counts[0] == 0) return "";
        return "Also since the last report on this channel (not sent separately): "
                + counts[0] + (counts[0] == 1 ? " time" : " times")
                + " \u00b7 total " + BufferingTracker.seconds(counts[1])
                + " \u00b7 longest " + BufferingTracker.seconds(counts[2]);
    }
}
