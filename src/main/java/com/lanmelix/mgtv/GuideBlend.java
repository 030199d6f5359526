package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure decisions for folding main-feed EPG rows into a channel's own
 * listings: main rows only fill gaps, and title agreement decides
 * which listings win.
 */
final class GuideBlend {
    private GuideBlend() {}

    /** Indices of valid intervals that overlap no main interval (touching is allowed). */
    static List<Integer> fitsInGaps(long[][] main, long[][] candidates) {
        ArrayList<Integer> out = new ArrayList<>();
        for (int i = 0; i < candidates.length; i++) {
            long cs = candidates[i][0], ce = candidates[i][1];
            // Zero-length or inverted candidates are dropped, so their indices never appear.
            if (ce <= cs) continue;
            boolean clash = false;
            for (long[] m : main) {
                // Half-open overlap test: [10,20] and [20,30] only touch and do not clash.
                if (cs < m[1] && m[0] < ce) { clash = true; break; }
            }
            if (!clash) out.add(i);
        }
        return out;
    }

    /** Lowercase title identity with parentheticals and new/live/premiere prefixes stripped. */
    static String titleKey(String title) {
        if (title == null) return "";
        // Parentheticals go before the prefix strip, so "NEW: The Office (US)" becomes "the
        // office". Non-ASCII letters turn into spaces.
        String key = title.toLowerCase(Locale.US)
                .replaceAll("\\(.*?\\)", "")
                .replaceAll("^(new|live|premiere)\\s*:\\s*", "")
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
        return key;
    }

    /** Identity match, tolerant of one title extending the other by whole words. */
    static boolean sameTitle(String a, String b) {
        String x = titleKey(a), y = titleKey(b);
        // Keys under three characters, including those from null titles, never match. Extension
        // must be whole words: "news" matches "news at 10", but "new" does not match "news".
        return x.length() >= 3 && y.length() >= 3
                && (x.equals(y) || x.startsWith(y + " ") || y.startsWith(x + " "));
    }

    /**
     * Returns {agreements, disagreements} between own-feed rows and the main
     * feed row each overlaps most. Agreement is title identity under
     * {@link #sameTitle}; an own row is judged only when that overlap covers
     * at least half of its own span.
     */
    static int[] agreement(long[][] mainTimes, String[] mainTitles,
                           long[][] ownTimes, String[] ownTitles) {
        int agree = 0, disagree = 0;
        for (int i = 0; i < ownTimes.length; i++) {
            long views = ownTimes[i][0], viewe = ownTimes[i][1];
            if (viewe <= views) continue;
            // Only positive overlaps count, and ties keep the earlier main row. Title arrays must
            // be index-aligned with their time arrays.
            int best = -1; long bestOverlap = 0;
            for (int j = 0; j < mainTimes.length; j++) {
                long o = Math.min(viewe, mainTimes[j][1])
                        - Math.max(views, mainTimes[j][0]);
                if (o > bestOverlap) { bestOverlap = o; best = j; }
            }
            // A 60-minute own row needs at least 30 minutes of overlap to be judged.
            if (best < 0 || 2 * bestOverlap < viewe - views) continue;
            if (sameTitle(ownTitles[i], mainTitles[best])) agree++;
            else disagree++;
        }
        return new int[] { agree, disagree };
    }

    /**
     * Own listings win when at least two overlapped rows disagree and none
     * agree.
     */
    static boolean ownListingsWin(int[] agreement) {
        // Index 0 holds agreements and index 1 disagreements, as returned by agreement.
        return agreement[1] >= 2 && agreement[0] == 0;
    }

    /**
     * Like {@link #ownListingsWin(int[])}, but any own title that also
     * appears among the main titles makes the main feed win.
     */
    static boolean ownListingsWin(int[] agreement,
                                  String[] mainTitles, String[] ownTitles) {
        if (!ownListingsWin(agreement)) return false;
        for (String own : ownTitles) {
            for (String main : mainTitles) {
                if (sameTitle(own, main)) return false;
            }
        }
        return true;
    }

    /** "CBS News 24/7" names a 24/7 channel; returns the name without the
     *  24/7 marker, or null when the name has none. */
    static String aroundTheClock(String channelName) {
        if (channelName == null) return null;
        // Quality tokens go first so "CBS News 24/7 HD" still ends in the marker.
        String n = channelName.replaceAll("(?i)\\b(hd|fhd|uhd|4k|sd)\\b", "")
                .replaceAll("\\s+", " ").trim();
        // Marker first, after an optional two- or three-letter prefix such as "US: ". The slash or
        // dash may be omitted here.
        Matcher m = Pattern.compile(
                "(?i)^(?:[a-z]{2,3}\\s*[:|-]\\s*)?24\\s*[/-]?\\s*7\\s*[:|-]?\\s+(.+)$")
                .matcher(n);
        if (m.find()) return clean(m.group(1));
        // Marker last. Here the slash or dash between 24 and 7 is required.
        m = Pattern.compile(
                "(?i)^(?:[a-z]{2,3}\\s*[:|-]\\s*)?(.+?)\\s*[:|-]?\\s*24\\s*[/-]\\s*7$")
                .matcher(n);
        if (m.find()) return clean(m.group(1));
        return null;
    }

    private static String clean(String s) {
        String t = s.replaceAll("(?i)\\b(hd|fhd|uhd|4k)\\b", "")
                .replaceAll("\\s+", " ").trim();
        // Names under three characters after cleaning count as no match.
        return t.length() < 3 ? null : t;
    }

    /** Country code from the locale, falling back to "us" for America/ timezones. */
    static String country(String localeCountry, String timeZoneId) {
        String c = localeCountry == null ? "" : localeCountry.trim().toLowerCase(Locale.US);
        // gb maps to uk. Only two-letter results are accepted.
        if (c.equals("gb")) c = "uk";
        if (c.length() == 2) return c;
        // Any America/ zone, including Canadian ones, falls back to us. An empty result means
        // unknown.
        if (timeZoneId != null && timeZoneId.startsWith("America/")) return "us";
        return "";
    }

    /** East/west coast feeds exist only in the US and Canada. */
    static boolean coastFeeds(String country) {
        // country must be non-null. country() never returns null.
        return country.equals("us") || country.equals("ca");
    }
}
