package com.lanmelix.mgtv;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide, bounded memory of original address to redirect target. All access is synchronized
 * on the class.
 */
final class RedirectMemory {
    /**
     * 10 minutes = 600,000 ms.
     */
    static final long TTL_MS = 10L * 60L * 1000L;
    private static final int MAX = 200;

    private RedirectMemory() {}

    private static final class Remembered {
        final String target;
        final long at;

        Remembered(String target, long at) {
            this.target = target;
            this.at = at;
        }
    }

    /**
     * Access-ordered so removeEldestEntry's "size() > MAX" check
     * evicts by least-recently-used, not just by insertion.
     */
    private static final LinkedHashMap<String, Remembered> BY_ORIGINAL =
            new LinkedHashMap<String, Remembered>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Remembered> eldest) {
                    // Runs after each insertion, so the map holds at most MAX entries once a put
                    // returns.
                    return size() > MAX;
                }
            };

    static synchronized void remember(String original, String remote, long now) {}

    static synchronized String lookup(String original, long now) {
        return null;
    }

    /** True if some remembered entry currently maps to this target. */
    static synchronized boolean isRemembered(String remote) {
        if (remote == null) return false;
        // Linear scan of up to MAX entries. Age is not checked here, so entries older than TTL_MS
        // still match.
        for (Remembered entry : BY_ORIGINAL.values()) {
            if (entry.target.equals(remote)) return true;
        }
        return false;
    }

    /**
     * Forgets the first original that points at this target,
     * regardless of age.
     *
     * @return true if an entry was removed.
     */
    static synchronized boolean forgetTarget(String remote) {
        if (remote == null) return false;
        Iterator<Map.Entry<String, Remembered>> it = BY_ORIGINAL.entrySet().iterator();
        while (it.hasNext()) {
            // Removes only the first match in access order; other originals sharing the target
            // stay.
            if (it.next().getValue().target.equals(remote)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    static synchronized boolean forgetOriginal(String original) {
        return original != null && BY_ORIGINAL.remove(original) != null;
    }

    /** Clears all memory. */
    static synchronized void clear() {
        BY_ORIGINAL.clear();
    }
}
