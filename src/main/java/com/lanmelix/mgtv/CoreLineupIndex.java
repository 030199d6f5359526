package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Indexes the ranked core lineup once by network name.
 * Lookups try the wanted name and then its guide nicknames, and return the best-ranked unused match.
*/
final class CoreLineupIndex<T> {

    /** Called with the build's progress once per item and once at the end; may abort it by throwing */
    interface Pulse {
        void check(int done, int total) throws java.io.IOException;
    }
    interface Identity<T> {
        String get(T item);
    }

    interface Eligible<T> {
        boolean test(T item);
    }

    private static final class Entry<T> {
        final T item;
        final int rank;

        Entry(T item, int rank) {
            this.item = item;
            this.rank = rank;
        }
    }

    /**
     * Each list is in ascending rank, because build appends in list order. The first unused entry
     * of a group is therefore that group's best.
     */
    private final Map<String, List<Entry<T>>> groups = new HashMap<>();

    /**
     * Builds without progress reporting; the index is fixed once built and is never updated.
     */
    CoreLineupIndex(List<T> ranked, Identity<T> identity, Eligible<T> eligible) {
        try {
            build(ranked, identity, eligible, null);
        } catch (java.io.IOException impossible) {
            // Without a pulse, no check can throw
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Builds while reporting progress to the pulse once per item, so a caller can
     * observe or cancel a long build.
     */
    CoreLineupIndex(List<T> ranked, Identity<T> identity, Eligible<T> eligible,
            Pulse pulse) throws java.io.IOException {
        build(ranked, identity, eligible, pulse);
    }

    private void build(List<T> ranked, Identity<T> identity, Eligible<T> eligible, Pulse pulse)
            throws java.io.IOException {
        for (int i = 0; i < ranked.size(); i++) {
            // Called before each item with its index: check(0, n) through check(n-1, n), then
            // check(n, n). An empty list gets only check(0, 0).
            if (pulse != null) pulse.check(i, ranked.size());
            T item = ranked.get(i);
            // Ineligible items are never indexed, so firstAvailable can never return them.
            if (!eligible.test(item)) {
                continue;
            }
            String id = identity.get(item);
            List<Entry<T>> entries = groups.get(id);
            if (entries == null) {
                entries = new ArrayList<>();
                groups.put(id, entries);
            }
            entries.add(new Entry<>(item, i));
        }
        if (pulse != null) pulse.check(ranked.size(), ranked.size());
    }

    /**
     * Returns null when no alias has an unused item. The used set is only read; the caller must
     * add the returned item to it.
     */
    T firstAvailable(String wanted, java.util.Set<T> used) {
        Entry<T> best = null;
        for (String alias : aliases(wanted)) {
            List<Entry<T>> entries = groups.get(alias);
            if (entries == null) {
                continue;
            }
            for (Entry<T> entry : entries) {
                if (used.contains(entry.item)) {
                    continue;
                }
                // Each item is indexed under one name only, so ranks never tie across aliases.
                if (best == null || entry.rank < best.rank) {
                    best = entry;
                }
                // Stop at the first unused entry, since later entries in the group rank worse.
                break;
            }
        }
        return best == null ? null : best.item;
    }

    /** The wanted name followed by the guide nicknames it may also appear under */
    static String[] aliases(String wanted) {
        // Matching is exact and case-sensitive, and a null name throws NullPointerException.
        switch (wanted) {
            case "nfl redzone": return new String[]{wanted, "nfl red zone"};
            case "cbs sports network": return new String[]{wanted, "cbs sports"};
            case "metv": return new String[]{wanted, "me tv"};
            case "mgm+": return new String[]{wanted, "epix", "mgm"};
            case "tcm": return new String[]{wanted, "turner classic movies"};
            case "lmn": return new String[]{wanted, "lifetime movie network"};
            case "national geographic": return new String[]{wanted, "nat geo"};
            case "investigation discovery": return new String[]{wanted, "id"};
            case "teen nick": return new String[]{wanted, "teennick"};
            default: return new String[]{wanted};
        }
    }
}
