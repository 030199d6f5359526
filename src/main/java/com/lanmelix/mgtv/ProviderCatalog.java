package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The provider's full channel line-up on one screen — a pure model (no Android, no
 * player, no network). It backs the two-pane manager: category list →
 * streams-in-the-selected-category.
 *
 * <p>Filters (country → text search → <em>Hide duplicates</em>) are applied both to
 * the category list (counts included) and to the channel list.
 */
final class ProviderCatalog {

    /** The synthetic "every category" filter value. */
    static final String ALL = "";
    /** Group name given to entries with no (or a blank) group. */
    static final String NO_GROUP = "Other channels";

    /** One stream as the manager sees it. */
    static final class Entry {
        final String id;          // the catalog key
        final String rawName;     // as supplied
        final String group;       // resolved group name (never blank)
        final boolean otherCountry;

        Entry(String id, String rawName, String group, boolean otherCountry) {
            this.id = id;
            this.rawName = rawName == null ? "" : rawName;
            // A blank or missing group becomes NO_GROUP, so no entry's group can equal ALL ("").
            // That is what lets the empty string work as the "every category" value.
            this.group = (group == null || group.trim().isEmpty()) ? NO_GROUP : group.trim();
            this.otherCountry = otherCountry;
        }
    }

    /** The page's filter state. {@code group == ALL} means no category narrowing. */
    static final class Filter {
        final String query;            // case-insensitive; matches name OR group
        final String group;            // ALL or an exact group name
        final boolean countryOnly;     // drop streams classified to another country
        final boolean hideDuplicates;  // show one entry per normalized channel name

        Filter(String query, String group, boolean countryOnly, boolean hideDuplicates) {
            // Lower-cased with Locale.US so matching does not depend on the device's locale. The
            // group is not trimmed and must match Entry.group exactly.
            this.query = query == null ? "" : query.trim().toLowerCase(Locale.US);
            this.group = group == null ? ALL : group;
            this.countryOnly = countryOnly;
            this.hideDuplicates = hideDuplicates;
        }
    }

    /** One category row: name + the number of streams it holds under the filter. */
    static final class Group {
        final String name;
        final int count;
        Group(String name, int count) { this.name = name; this.count = count; }
    }

    private final List<Entry> entries;

    ProviderCatalog(List<Entry> entries) {
        // Copies the list so later changes to the caller's list do not change this catalog; the
        // Entry objects themselves are shared.
        this.entries = new ArrayList<>(entries);
    }

    int size() { return entries.size(); }

    /** The entries surviving the category-independent filters (country + search +
     *  dedup), in catalog order. The category list counts over this set; the channel
     *  list narrows it further by the selected category. */
    private List<Entry> passing(Filter f) {
        ArrayList<Entry> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Entry e : entries) {
            // Dedup runs last, after the country and search filters. The first survivor in catalog
            // order keeps the name, so a hidden other-country copy never hides the local one.
            if (f.countryOnly && e.otherCountry) continue;
            if (!f.query.isEmpty()) {
                String n = e.rawName.toLowerCase(Locale.US);
                String g = e.group.toLowerCase(Locale.US);
                if (!n.contains(f.query) && !g.contains(f.query)) continue;
            }
            if (f.hideDuplicates) {
                String key = CategoryEdits.sameChannel(e.rawName);
                // An empty key is never treated as a duplicate, so such entries always pass.
                if (!key.isEmpty() && !seen.add(key)) continue;
            }
            out.add(e);
        }
        return out;
    }

    /**
     * The category rows for the current filter: first {@code ALL} (the count over
     * everything passing), then every distinct group in source order. While a search,
     * country or duplicate filter is active, groups it emptied are omitted.
     */
    List<Group> groups(Filter f) {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        for (Entry e : entries) counts.put(e.group, 0);
        int all = 0;
        for (Entry e : passing(f)) {
            counts.put(e.group, counts.get(e.group) + 1);
            all++;
        }
        ArrayList<Group> out = new ArrayList<>();
        out.add(new Group(ALL, all));
        for (Map.Entry<String, Integer> c : counts.entrySet()) {
            if (c.getValue() > 0 || (f.query.isEmpty()
                    && !f.countryOnly && !f.hideDuplicates)) {
                out.add(new Group(c.getKey(), c.getValue()));
            }
        }
        return out;
    }

    /** The channel list for the current filter + the selected category ({@link #ALL}=
     *  every group), in source order. */
    List<Entry> channels(Filter f) {
        ArrayList<Entry> out = new ArrayList<>();
        for (Entry e : passing(f)) {
            // Exact match against the resolved group. An unknown group name yields an empty list.
            if (ALL.equals(f.group) || e.group.equals(f.group)) out.add(e);
        }
        return out;
    }

    /**
     * The number of the line-up channel this one duplicates (normalized name key,
     * {@link CategoryEdits#sameChannel}), or null when it has no key or the key isn't
     * in {@code lineupByName}.
     */
    static String sameAs(String rawName, Map<String, String> lineupByName) {
        String key = CategoryEdits.sameChannel(rawName);
        // Returns null for an empty key even if lineupByName has an entry under "".
        return key.isEmpty() ? null : lineupByName.get(key);
    }

    /**
     * The next free catalog number after {@code used}: max whole-number label + 1,
     * never fewer than 1. Non-numeric labels are ignored.
     */
    static String nextNumber(Iterable<String> used) {
        int max = 0;
        for (String u : used) {
            try {
                // Example: {"3", "7.9", "abc", null} gives floor(7.9) = 7, so "8". The null raises
                // NullPointerException and is skipped. Empty or all-negative input gives "1".
                max = Math.max(max, (int) Math.floor(Double.parseDouble(u)));
            } catch (NumberFormatException | NullPointerException ignored) { /* non-numeric label */ }
        }
        return String.valueOf(max + 1);
    }

    /** Whether a typed mapping is allowed: a clean 1..5-digit number (no leading zero)
     *  that is not in {@code used}. */
    static boolean numberFree(String wanted, Set<String> used) {
        // Accepts 1..99999 only. "0", "007" and "100000" are refused.
        return wanted != null && wanted.matches("[1-9][0-9]{0,4}") && !used.contains(wanted);
    }
}
