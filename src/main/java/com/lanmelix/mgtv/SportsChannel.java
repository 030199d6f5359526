package com.lanmelix.mgtv;

import java.util.regex.Pattern;

/**
 * Name-based detection of sports channels and of channels that advertise a high frame rate.
 */
final class SportsChannel {
    private SportsChannel() {}

    // Sports networks, leagues, conferences and regional sports networks.
    private static final String NETWORKS =
        "espn|espn2|espnu|espnews|espn deportes|sec network|acc network|longhorn network|sportscenter"
            + "|fox sports|fs1|fs2|fox soccer|fox deportes|big ten network|btn"
            + "|nbc ?sports[ a-z]*|nbcsn|golf channel|peacock sports"
            + "|cbs sports[ a-z]*|cbs sports network|cbssn|paramount\\+ sports|golazo"
            + "|nfl network|nfl redzone|mlb network|nba tv|nhl network|pga tour|tennis channel|wnba|mls"
            + "|pac-?12[ a-z]*|mountain west|america east|big east|big 12"
            + "|yes network|masn[12]?|nesn|sportsnet|spectrum sportsnet"
            + "|altitude[0-9 a-z]*|root sports|marquee|bally sports[ a-z]*|msg[ a-z]*"
            + "|nbc sports (boston|california|chicago|philadelphia|washington|bay area|northwest)"
            + "|univision deportes|tudn|fox deportes|espn deportes|golazo"
            + "|olympic channel|nbc olympics|nascar network|racing america|motortrend";

    /**
     * e.g. "sport 1" matches, but "sportsman" does not. The digits or spaces must be followed by a
     * word boundary.
     */
    private static final String GENERIC = "sports (channel|network|plus|hd)|all sports|the sports|sport[ 0-9]+";

    private static final String ALL = NETWORKS + "|" + GENERIC;

    /** Matches any listed name as a whole token, not inside a longer word or number. */
    private static final Pattern PATTERN = Pattern.compile(
            "(?<![a-z0-9])(" + ALL + ")(?![a-z0-9])");

    /**
     * Whether the channel name looks like a sports channel. Pipes, colons and middle dots count
     * as spaces.
     */
    static boolean is(String name) {
        if (name == null || name.isEmpty()) return false;
        // Locale.ROOT keeps lowercasing independent of the device language. Separators become
        // single spaces so multi-word names match, e.g. "FOX|SPORTS:1" becomes "fox sports 1". The
        // curly apostrophe is normalized to a plain one.
        String plain = name.toLowerCase(java.util.Locale.ROOT)
                .replace('\u2019', '\'').replaceAll("[|:·]", " ").replaceAll("\\s+", " ").trim();
        return PATTERN.matcher(plain).find();
    }

    /** Whether the name advertises 50/60 fps, 50p/60p or HFR. */
    static boolean advertises60fps(String name) {
        if (name == null || name.isEmpty()) return false;
        String plain = name.toLowerCase(java.util.Locale.ROOT);
        // No separator normalization here. The lookbehind rejects "560p", and "1080p" does not
        // match. "Sports 60fps" and "HFR" do match.
        return plain.matches(".*(?<![a-z0-9])(60 ?fps|50 ?fps|60p|50p|hfr)(?![a-z0-9]).*");
    }
}
