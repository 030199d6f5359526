/*
 * Sorts a channel name into US, foreign or unknown by finding whole tokens after the name is
 * lowercased and its separators and brackets are turned into spaces. It then turns that result
 * into a ranking bonus.
 */
package com.lanmelix.mgtv;

import java.util.Locale;
import java.util.regex.Pattern;

/** Classify a TV channel name as US or foreign. */
final class FeedRegion {
    enum Region { US, FOREIGN, UNKNOWN }

    /**
     * The lookarounds require that a token not touch a letter or a digit, so ca matches in a name
     * ending with ca but not inside cartoon.
     */
    private static final Pattern FOREIGN = Pattern.compile(
            "(?<![a-z0-9])(" +
            "uk|gb|united kingdom|britain|british|eu|europe|european|" +
            "intl|international|world|global|" +
            "canada|canadian|ca|mx|mexico|mexican|latino|latin|" +
            "french|france|fr|" +
            "de|germany|german|es|spain|spanish|it|italy|italian|" +
            "arab|arabic|russia|russian|india|indian|hindi|urdu|turkish|turkey|" +
            "asia|asian|japan|japanese|korea|korean|china|chinese|" +
            "australia|australian|au|brazil|brasil|portuguese|portugal" +
            ")(?![a-z0-9])");
    private static final Pattern US = Pattern.compile(
            "(?<![a-z0-9])(us|usa|american|america|east|west|central|pacific|eastern|" +
            "hd|fhd|uhd|4k|1080p|720p)(?![a-z0-9])");

    private FeedRegion() {}

    static Region of(String channelName) {
        if (channelName == null || channelName.isEmpty()) return Region.UNKNOWN;
        String n = channelName.toLowerCase(Locale.ROOT)
                .replace('’', '\'')
                .replaceAll("[|:·/()\\[\\]]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        // Foreign tokens are checked first, so a name holding both kinds, such as one with
        // international and hd, is FOREIGN.
        if (FOREIGN.matcher(n).find()) return Region.FOREIGN;
        if (US.matcher(n).find()) return Region.US;
        return Region.UNKNOWN;
    }

    /** Bonus for US-only-feed promotion. */
    static int usOnlyBonus(String channelName) {
        // US names gain 25 and foreign names lose 40. A null, empty or unmatched name is UNKNOWN
        // and scores 0.
        switch (of(channelName)) {
            case US:      return 25;
            case FOREIGN: return -40;
            default:      return 0;
        }
    }
}
