/*
 * Pure decision rules for quality scanning: time thresholds, an eligibility check, wrap-around
 * queue movement, and freshness tests that decide whether a stream may be skipped. viewingRank
 * orders channel ids hottest first, and prioritize uses that map to reorder any item list.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class QualityScanPolicy {
    static final long IDLE_MS = 60_000L;
    static final long SESSION_MS = 5L * 60_000L;
    /**
     * Verified playback stays fresh for seven days, a scan with known formats for three days, and
     * a scan without formats for six hours.
     */
    static final long VERIFIED_MS = 7L * 24 * 60 * 60 * 1000L;
    static final long FORMAT_MS = 3L * 24 * 60 * 60 * 1000L;
    static final long UNKNOWN_MS = 6L * 60 * 60 * 1000L;

    static boolean eligible(
            boolean enabled, boolean foreground, boolean watching, boolean recording,
            boolean accessReady, boolean setup, boolean child, long idleMs) {
        // Every flag must pass, and the idle time must be at least IDLE_MS, one minute.
        return enabled && foreground && !watching && !recording && accessReady &&
                !setup && !child && idleMs >= IDLE_MS;
    }

    static int queueIndex(int position, int delta, int queueSize) {
        if (queueSize <= 0) return 0;
        // Widening to long keeps position plus delta from overflowing, and adding queueSize after
        // % wraps negatives: position 0, delta -1, size 5 gives -1 % 5 = -1, then 4.
        long moved = (long) position + delta;
        return (int) ((moved % queueSize) + queueSize) % queueSize;
    }

    static boolean recent(long checkedAt, long nowMs, long ttlMs) {
        // Zero means never checked, and a time in the future counts as stale, so both force a
        // recheck.
        return checkedAt > 0 && nowMs >= checkedAt && nowMs - checkedAt < ttlMs;
    }

    static boolean skip(long verifiedAt, long scannedAt, boolean formatsKnown, long nowMs) {
        // A scan observes a stream's possible representations; only active
        // playback upgrades that evidence to a verified selected rendition.
        return recent(verifiedAt, nowMs, VERIFIED_MS) ||
                recent(scannedAt, nowMs, formatsKnown ? FORMAT_MS : UNKNOWN_MS);
    }

    /** Hottest first: 0 is the last viewed channel, then recents, favorites and their backups. */
    static Map<String, Integer> viewingRank(String lastPlayed, List<String> recents,
            Collection<String> favorites, Map<String, List<String>> backups) {
        LinkedHashMap<String, Integer> rank = new LinkedHashMap<>();
        List<String> ordered = new ArrayList<>();
        if (lastPlayed != null && !lastPlayed.isEmpty()) ordered.add(lastPlayed);
        if (recents != null) for (String id : recents) {
            if (id != null && !id.isEmpty() && !ordered.contains(id)) ordered.add(id);
        }
        // Favorites are sorted for a stable order, since the set has no guaranteed one.
        if (favorites != null) {
            List<String> starred = new ArrayList<>(favorites);
            Collections.sort(starred);
            for (String id : starred) {
                if (id != null && !id.isEmpty() && !ordered.contains(id)) ordered.add(id);
            }
        }
        for (String id : ordered) if (!rank.containsKey(id)) rank.put(id, rank.size());
        // Backups of watched channels rank after all watched channels.
        if (backups != null) for (String id : ordered) {
            List<String> replacements = backups.get(id);
            if (replacements == null) continue;
            for (String backup : replacements) {
                if (backup != null && !backup.isEmpty() && !rank.containsKey(backup)) {
                    // With last a, recents [b, a], favorites {d, c} and backups a→[x, b], the
                    // ranks are a0 b1 c2 d3 then x4, and b keeps its earlier rank.
                    rank.put(backup, rank.size());
                }
            }
        }
        return rank;
    }

    /** Watched streams first (hot order preserved), the cold rest after. */
    static <T> ArrayList<T> prioritize(List<T> items, Identity<T> identity,
            Map<String, Integer> rank) {
        ArrayList<T> watched = new ArrayList<>();
        ArrayList<T> cold = new ArrayList<>();
        for (T item : items) {
            // Items missing from rank go to the cold list in their original order.
            if (rank.get(identity.id(item)) == null) cold.add(item);
            else watched.add(item);
        }
        // Subtraction works as a comparator because ranks are small non-negative ints, and the
        // stable sort keeps ties in input order.
        Collections.sort(watched, (a, b) ->
                rank.get(identity.id(a)) - rank.get(identity.id(b)));
        watched.addAll(cold);
        return watched;
    }

    interface Identity<T> { String id(T item); }
}
