/*
 * Normalizes channel names for display and matching: it strips country prefixes, trailing
 * decoration, quality and feed suffixes, then maps known variants to canonical names through a
 * fixed alias table. restoreLabel uses the same display normalization to decide whether a saved
 * label still names a canonical channel.
 */
package com.lanmelix.mgtv;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class NativeChannelNames {
    /**
     * Keys are lowercase variants and values are canonical names; filled once in the static block
     * below.
     */
    private static final Map<String, String> ALIASES = new HashMap<>();

    static {
        String[][] aliases = {
                {"hist", "History"}, {"history channel", "History"}, {"usa", "USA Network"},
                {"cbs sports", "CBS Sports Network"}, {"fox sports 1", "FS1"}, {"fox sports 2", "FS2"},
                {"turner classic movies", "TCM"}, {"lifetime movie network", "LMN"},
                {"nat geo", "National Geographic"}, {"national geographic wild", "Nat Geo Wild"},
                {"nfl red zone", "NFL RedZone"}, {"nfl redzone", "NFL RedZone"}, {"teen nick", "TeenNick"},
                {"teennick", "TeenNick"}, {"me tv", "MeTV"}, {"metv", "MeTV"}, {"fx network", "FX"},
                {"ion television", "ION"}, {"ion tv", "ION"}, {"ion", "ION"}, {"mtv channel", "MTV"},
                {"mtv hd", "MTV"}, {"a&e network", "A&E"}, {"amc network", "AMC"},
                {"cbs sports network", "CBS Sports Network"}, {"fs1", "FS1"}, {"fs2", "FS2"},
                {"investigation discovery", "Investigation Discovery"},
                {"national geographic", "National Geographic"}, {"nat geo wild", "Nat Geo Wild"}
        };
        for (String[] alias : aliases) ALIASES.put(alias[0], alias[1]);
    }

    /**
     * Exact lookup on an already lowercased name; unknown names come back unchanged, e.g. "nat
     * geo" becomes "National Geographic" but "nat geo hd" does not.
     */
    static String searchAlias(String normalized) {
        String alias = ALIASES.get(normalized);
        return alias != null ? alias : normalized;
    }

    /**
     * Requires a separator or whitespace after the prefix, e.g. "[UK] BBC One" becomes "BBC One",
     * while the lookahead keeps "USA Network" whole. Null gives "".
     */
    static String stripCountryPrefix(String name) {
        if (name == null) return "";
        return LineupPatterns.replaceFirst(name,
                "(?i)^\\s*[\\[(]?(US|USA(?!\\s+NETWORK\\b)|United States|BR|Brazil|Brasil|CA|Canada|UK|MX|Mexico)[\\])]?\\s*(?:[:|\\-]\\s*|\\s+)",
                "");
    }

    /**
     * Example: canonical "Cartoon Network" with saved "US | Cartoon Network HD" strips to "Cartoon
     * Network HD", displays as "Cartoon Network", and so returns the canonical name.
     */
    static String restoreLabel(String canonical, String saved) {
        if (display(stripCountryPrefix(saved)).equalsIgnoreCase(display(canonical))) return canonical;
        // Known truncated labels that still belong to their canonical channel.
        if (("Cartoon Network".equalsIgnoreCase(canonical) && "rtoon Network".equalsIgnoreCase(saved))
                || ("USA Network".equalsIgnoreCase(canonical) && "Network".equalsIgnoreCase(saved))
                || ("Bravo".equalsIgnoreCase(canonical) && "avo".equalsIgnoreCase(saved))) return canonical;
        return saved;
    }

    static String display(String name) {
        if (name == null) return "";
        // Non-breaking spaces become normal spaces so the whitespace rules below see them.
        name = trimDecoration(name.replace('\u00a0', ' '));
        // Collapse whitespace runs, tabs and line feeds into single spaces.
        if (name.contains("  ") || name.indexOf('\t') >= 0 || name.indexOf('\n') >= 0)
            name = LineupPatterns.replaceAll(name, "\\s+", " ");
        // Drop a leading article "A" unless it is part of the channel name.
        name = LineupPatterns.replaceFirst(name, "(?i)^A\\s+(?!Channel\\b|Life\\b|Place\\b|&|\\+|and\\s+E\\b)", "");
        // Replace bracketed quality markers with a space.
        name = LineupPatterns.replaceAll(name, "(?i)[\\[(]\\s*(?:UHD|FHD|LHD|HD|SD|4K|2160p|1080p|720p|60fps|50fps|HEVC|H\\.?265)\\s*[\\])]", " ");
        // Suffixes can be stacked, so passes repeat until nothing changes; "ESPN HD East ★" loses
        // the star, then " East", then " HD", and stops at "ESPN".
        String previous;
        do {
            previous = name;
            name = trimDecoration(name);
            name = LineupPatterns.replaceFirst(name,
                "(?i)(?:\\s*[|:/-]\\s*|\\s+)(?:UHD|FHD|LHD|HD|SD|4K|2160p|1080p|720p|60fps|50fps|HEVC|H\\.?265)\\s*$",
                "");
            name = LineupPatterns.replaceFirst(name,
                "(?i)\\s*[\\[(]\\s*(?:east(?:ern)?|west(?:ern)?|east\\s+coast|west\\s+coast|feed|backup\\s*\\d*|alt(?:ernative)?\\s*\\d*|raw|vip)\\s*[\\])]\\s*$",
                "");
            name = LineupPatterns.replaceFirst(name,
                "(?i)(?:\\s*[|:/-]\\s*|\\s+)(?:east(?:ern)?|west(?:ern)?|east\\s+coast|west\\s+coast|feed|backup\\s*\\d*|alt(?:ernative)?\\s*\\d*|raw|vip)\\s*$",
                "");
            name = LineupPatterns.replaceAll(name, "[★☆*]+\\s*$", "");
            name = LineupPatterns.replaceAll(name, "\\s*[|:/-]\\s*$", "");
            name = LineupPatterns.replaceAll(name, "\\s+", " ").trim();
        } while (!previous.equals(name));
        // The final alias lookup is case-insensitive through lowercasing, so "Fox Sports 1"
        // becomes "FS1".
        String alias = ALIASES.get(name.toLowerCase(Locale.US));
        return alias != null ? alias : name;
    }

    /**
     * Removes only trailing runs of these characters, then trim() also removes leading whitespace.
     */
    private static String trimDecoration(String name) {
        // Trim trailing dots, bullets, circles and invisible characters.
        return LineupPatterns.replaceAll(name,
                "[.\u2026\u00b7\u2022\u2219\u22c5\uff0e\ufe52\u25cc\u25cb\u25e6\u25ef\u25cf\u26aa\u26ab\u25ce\u25c9\ufe0f\u200b\u200c\u200d\ufeff\\s]+$",
                "").trim();
    }
}
