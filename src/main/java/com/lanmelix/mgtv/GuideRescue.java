package com.lanmelix.mgtv;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Feed-identity rescue for names that survive cleaning but fail strict/model
 * matching.
 */
final class GuideRescue {
    private GuideRescue() {}

    /** Shift applied to a west feed's listings: three hours. */
    static final long WEST_TO_EAST_MS = -10_800_000L;

    // Keys are matched after GuideMatcher's normalization; values are station id names.
    private static final String[][] SAME_NETWORK = {
        {"science channel","discoveryscience"}, {"science","discoveryscience"},
        {"hbo drama","hbosignature"}, {"cinemax hits","moremax"},
        {"history military","militaryhistory"}, {"military history","militaryhistory"},
        {"newsy","scrippsnews"}, {"cinemax action","actionmax"},
    };

    /**
     * Null names are cleaned as the empty string.
     */
    static String nameKey(String s) {
        return GuideMatcher.normalizeName(
                GuideMatcher.cleanName(s == null ? "" : s)).trim();
    }

    static String compact(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
    }

    /** Station id without its country suffix, compacted. */
    static String idName(String id) {
        if (id == null) return "";
        // A dot at index 0 is not a suffix separator. "FoxNewsWest.us" gives "foxnewswest".
        int dot = id.lastIndexOf('.');
        return compact(dot > 0 ? id.substring(0, dot) : id);
    }

    static String idCountry(String id) {
        if (id == null) return "";
        int dot = id.lastIndexOf('.');
        // The country suffix is lowercased: "FoxNewsWest.US" gives "us".
        return dot > 0 ? id.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    private static boolean usable(String id, String country) {
        String c = idCountry(id);
        // A blank country on either side accepts the id.
        return country.isEmpty() || c.isEmpty() || c.equals(country);
    }

    static String sameNetwork(String name, Collection<String> candidates, String country) {
        String key = nameKey(name);
        if (key.isEmpty()) return null;
        for (String[] alias : SAME_NETWORK) {
            if (!alias[0].equals(key)) continue;
            String found = null;
            for (String id : candidates) {
                if (idName(id).equals(alias[1]) && usable(id, country)) {
                    // Two candidates for one alias give null for the whole lookup rather than
                    // trying later aliases.
                    if (found != null) return null;
                    found = id;
                }
            }
            if (found != null) return found;
        }
        return null;
    }

    /** Longest provider name contained in the channel name, as whole words; ambiguous matches fail. */
    static String containedName(String name, Map<String, ? extends Collection<String>> byId,
                                String country) {
        // Space padding makes the contains test match whole words only.
        String channel = " " + nameKey(name) + " ";
        if (channel.trim().isEmpty()) return null;
        int best = 0;
        LinkedHashSet<String> matches = new LinkedHashSet<>();
        for (Map.Entry<String, ? extends Collection<String>> e : byId.entrySet()) {
            String id = e.getKey();
            if (!usable(id, country)) continue;
            for (String provider : e.getValue()) {
                String key = nameKey(provider);
                if (key.isEmpty()) continue;
                boolean phrase = key.contains(" ");
                if (!phrase && key.length() < 7) continue; // Short single words are too ambiguous.
                // An exact name anywhere aborts the whole rescue, even after partial matches were
                // found.
                if (key.equals(channel.trim())) return null; // Exact names are not rescued here.
                if (!channel.contains(" " + key + " ")) continue;
                // A longer key discards shorter matches, while equal lengths accumulate.
                if (key.length() > best) { best = key.length(); matches.clear(); }
                if (key.length() == best) matches.add(id);
            }
        }
        if (matches.isEmpty()) return null;
        String east = null, west = null;
        HashSet<String> roots = new HashSet<>();
        for (String id : matches) {
            String leaf = idName(id);
            // "cinemaxeast.us" and "cinemaxwest.us" share the root "cinemax" and yield the east
            // id. Among several non-west ids, the last in match order wins.
            String root = leaf.endsWith("west") || leaf.endsWith("east")
                    ? leaf.substring(0, leaf.length() - 4) : leaf;
            roots.add(root);
            if (leaf.endsWith("west")) west = id; else east = id;
        }
        // All matches must share one network root; a non-west id is preferred.
        return roots.size() == 1 ? (east != null ? east : west) : null;
    }

    /**
     * For a channel not labelled west, the single west station rejected as a
     * feed conflict, unless a plain or east station of the same name is playable.
     */
    static String westOnly(String name, Map<String, String> rejected,
                           Collection<String> playable, String country) {
        String raw = name == null ? "" : name.toLowerCase(Locale.US);
        // Names already marked west, pacific or a lone w are left alone.
        if (raw.matches(".*\\b(west|pacific|w)\\b.*")) return null;
        String root = compact(nameKey(name));
        // Roots under three characters are too short to compare.
        if (root.length() < 3) return null;
        String match = null;
        for (Map.Entry<String, String> e : rejected.entrySet()) {
            if (!"feed_conflict".equals(e.getValue())) continue;
            String id = e.getKey(), leaf = idName(id);
            if (leaf.endsWith("west") && leaf.substring(0, leaf.length() - 4).equals(root)
                    && usable(id, country)) {
                if (match != null) return null; // Ambiguous: never guess.
                match = id;
            }
        }
        if (match == null) return null;
        // A playable plain or east feed means the channel does not fall back to west.
        for (String id : playable) {
            String leaf = idName(id);
            if (leaf.equals(root) || leaf.equals(root + "east")) return null;
        }
        return match;
    }

    /** Listing shift for a channel not labelled west that is matched to a
     *  west-only station, unless the preferred feed is west. */
    static long westShift(String channelName, String stationId,
                          Collection<String> playable, String preferredFeed) {
        // Viewers preferring west see west listings unshifted.
        if ("west".equals(preferredFeed)) return 0;
        String raw = channelName == null ? "" : channelName.toLowerCase(Locale.US);
        if (raw.matches(".*\\b(west|pacific|w)\\b.*")) return 0;
        String leaf = idName(stationId);
        // At least three characters must precede "west": "abcwest" gives the root "abc".
        if (!leaf.endsWith("west") || leaf.length() < 7) return 0;
        String root = leaf.substring(0, leaf.length() - 4);
        for (String id : playable) {
            String playableLeaf = idName(id);
            if (playableLeaf.equals(root) || playableLeaf.equals(root + "east")) return 0;
        }
        // Moves west listing times three hours earlier, onto the east schedule.
        return WEST_TO_EAST_MS;
    }
}
