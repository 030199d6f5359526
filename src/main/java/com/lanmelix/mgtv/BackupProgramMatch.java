/*
 * allowed checks the feed tag that timeFeed derives from each channel name first, then compares
 * the titles cleaned by normal; a shared guide station skips both checks.
 */
package com.lanmelix.mgtv;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides whether another source may borrow programme data for the main source.
 * Sources on different timeshift feeds never share it, and known titles must match.
 */
final class BackupProgramMatch {
    private static final Pattern WEST = Pattern.compile(
            "(?i)(\\bwest(ern)?\\b|\\bpacific\\b|\\(w\\)|\\bpt\\b)");
    private static final Pattern MOUNTAIN = Pattern.compile("(?i)\\bmountain\\b");
    /**
     * Matches an hour offset such as "+1", "+ 2h" or "+3 hour"; only digits 1 to 9 count.
     */
    private static final Pattern PLUS = Pattern.compile("\\+\\s?([1-9])\\s?(h|hr|hour)?\\b",
            Pattern.CASE_INSENSITIVE);

    private BackupProgramMatch() {}

    static boolean allowed(String mainTitle, String backupTitle,
            boolean sameGuideStation, String mainName, String backupName) {
        if (sameGuideStation) return true;
        // Names with no offset or region tag both give the empty string, so they still match each
        // other.
        if (!timeFeed(mainName).equals(timeFeed(backupName))) return false;
        String main = normal(mainTitle);
        String backup = normal(backupTitle);
        // A title that is empty after cleaning is unknown and does not block borrowing.
        if (main.isEmpty() || backup.isEmpty()) return true;
        if (main.equals(backup)) return true;
        // Containment needs both titles to have at least 6 characters, so "news" (4) never matches
        // "evening news".
        return main.length() >= 6 && backup.length() >= 6
                && (main.contains(backup) || backup.contains(main));
    }

    static String timeFeed(String name) {
        if (name == null) return "";
        Matcher plus = PLUS.matcher(name);
        // The offset is checked first, so "Pacific +1" gives "+1" rather than "west".
        if (plus.find()) return "+" + plus.group(1);
        if (WEST.matcher(name).find()) return "west";
        if (MOUNTAIN.matcher(name).find()) return "mountain";
        return "";
    }

    static String normal(String title) {
        if (title == null) return "";
        // Lowercases, then drops a leading "live:" style tag and "(hd)" style markers, then
        // collapses other characters to spaces; "LIVE: Big Game (HD)" becomes "big game".
        String t = title.toLowerCase(Locale.US)
                .replaceAll("^(live|new|en vivo)\\s*[:\\-]\\s*", "")
                .replaceAll("\\((new|live|hd|cc)\\)", "")
                .replaceAll("[^a-z0-9]+", " ").trim();
        return t;
    }
}
