/*
 * Set operations on channel id collections: merge returns a new union, and newCount counts
 * distinct additions not already saved; for example, saved {a, b} with additions [b, c, c] gives
 * 1.
 */
package com.lanmelix.mgtv;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Set arithmetic for channel identities added to a saved lineup. */
final class LineupAdditions {
    private LineupAdditions() {}

    static Set<String> merge(Collection<String> saved, Collection<String> additions) {
        Set<String> next = new HashSet<>(saved);
        next.addAll(additions);
        return next;
    }

    static int newCount(Collection<String> saved, Collection<String> additions) {
        Set<String> fresh = new HashSet<>(additions);
        fresh.removeAll(saved);
        return fresh.size();
    }
}
