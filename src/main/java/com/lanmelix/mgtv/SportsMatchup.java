/*
 * Pulls a short matchup label such as "Team A at Team B" or "Team A vs. Team B" out of guide
 * listing fields, and appends it to a title for display. find first checks sportsListing, then
 * tries the subtitle as a whole matchup. If that fails, it scans the first sentence of the
 * description with the visit, host, face and at/vs patterns in that order. Each side is trimmed by
 * strip and vetted by team, and labels longer than MAX_LENGTH become empty rather than cut.
 */
package com.lanmelix.mgtv;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SportsMatchup {
    static final int MAX_LENGTH = 60;

    /**
     * TEAM holds exactly one capturing group, with an optional rank ("No. 5 ", "#12 "), an
     * optional "The", and up to five capitalised or digit-led words joined by "of" or "&". In
     * every pattern built as TEAM, connector, TEAM, group 1 is therefore the first side, group 2
     * the connector and group 3 the second side.
     */
    private static final String TEAM = "((?:(?:No\\.|#)\\s?\\d{1,2}\\s+)?(?:The\\s+)?[A-Z0-9][\\w.'&\\-]*(?:\\s+(?:of\\s+|&\\s+)?[A-Z0-9(][\\w.'&()\\-]*){0,4})";
    /**
     * Matches whole titles that name only a sport or league, such as "NCAA Football", "NBA
     * Basketball Live", "Premier League Soccer" or "SEC Football", plus any title starting with a
     * league code and at most 30 more characters.
     */
    private static final Pattern GENERIC = Pattern.compile("(?i)^(live:?\\s*)?((men'?s|women'?s|ncaa|college|high school|nfl|nba|wnba|mlb|nhl|mls|cfl|xfl|ufl|usfl)\\s+)*(football|basketball|baseball|hockey|soccer|lacrosse|volleyball|softball)(\\s+(game|live))?$|^(nfl|nba|wnba|mlb|nhl|mls|ncaa\\w*)\\b.{0,30}$|" +
            "^(premier league|la liga|serie a|bundesliga|ligue 1|champions league|europa league|liga mx)(\\s+soccer|\\s+football)?$|^(sec|acc|big ten|big 12|pac-12)\\s+(football|basketball)$");
    private static final Pattern SUBTITLE = Pattern.compile("^" + TEAM + "\\s+(at|vs\\.?|v\\.?|@)\\s+" + TEAM + "$");
    /**
     * The description patterns are case-sensitive and unanchored, so only lowercase connectors
     * count and find takes the first occurrence.
     */
    private static final Pattern DESC_AT = Pattern.compile(TEAM + "\\s+(at|vs\\.?|versus|@)\\s+" + TEAM);
    private static final Pattern DESC_VISIT = Pattern.compile(TEAM + "\\s+(visits?|travels? to)\\s+(?:the\\s+)?" + TEAM);
    private static final Pattern DESC_HOST = Pattern.compile(TEAM + "\\s+(hosts?|welcomes?)\\s+(?:the\\s+)?" + TEAM);
    private static final Pattern DESC_FACE = Pattern.compile(TEAM + "\\s+(faces?|takes? on|meets?|battles?|plays?)\\s+(?:the\\s+)?" + TEAM);
    private static final Pattern NOT_A_TEAM = Pattern.compile("(?i)^(live|coverage|action|highlights|preview|pregame|postgame|replay|game|match|today|tonight|this|in|from|the|it|they|he|she|watch|week|season|round|day|night)$");
    /**
     * Checked against a side's last word so that a venue such as "Memorial Stadium" after "at" is
     * not taken as the opponent.
     */
    private static final Pattern VENUE = Pattern.compile("(?i)^(stadium|field|arena|center|centre|coliseum|colosseum|dome|garden|gardens|park|pavilion|fieldhouse|gymnasium|gym|speedway|raceway|course|club)$");
    private static final Pattern LEADING = Pattern.compile("(?i)^(last|next|when|after|as|on|at|with|and|but|now|then|both|undefeated|unbeaten|top-ranked|ranked|rival|rivals)$");
    /**
     * Day names, clock times and time zones trimmed from the end of a side, e.g. "Michigan
     * Saturday" becomes "Michigan".
     */
    private static final Pattern TRAILING = Pattern.compile("(?i)^(monday|tuesday|wednesday|thursday|friday|saturday|sunday|today|tonight|in|on|at|from|live|week|\\d{1,2}(:\\d\\d)?|[ap]\\.?m\\.?|et|pt|ct)$");

    private SportsMatchup() {}

    /**
     * Returns true for a generic sport title, or for a title of at most four words in a
     * sports-like category that is not itself a matchup. A null title becomes "", which splits to
     * one word, so it passes when the category qualifies.
     */
    static boolean sportsListing(String title, String category) {
        String t = clean(title);
        if (GENERIC.matcher(t).matches()) return true;
        String cat = category == null ? "" : category.toLowerCase(Locale.US);
        return (cat.contains("sport") || cat.contains("football") || cat.contains("basketball") || cat.contains("baseball") || cat.contains("hockey") || cat.contains("soccer"))
                && t.split("\\s+").length <= 4 && !SUBTITLE.matcher(t).matches();
    }

    static String find(String title, String subtitle, String description, String category) {
        if (!sportsListing(title, category)) return "";
        String sub = clean(subtitle);
        if (!sub.isEmpty()) {
            Matcher m = SUBTITLE.matcher(sub);
            // The subtitle is returned as written, without strip, once both sides pass team.
            if (m.matches() && team(m.group(1)) && team(m.group(3))) return limit(sub);
        }
        String first = firstSentence(clean(description));
        if (first.isEmpty()) return "";
        Matcher m = DESC_VISIT.matcher(first);
        if (m.find() && team(m.group(1)) && team(m.group(3))) {
            return limit(strip(m.group(1)) + " at " + strip(m.group(3)));
        }
        m = DESC_HOST.matcher(first);
        if (m.find() && team(m.group(1)) && team(m.group(3))) {
            // The host is the home side, so the order is swapped: "Duke hosts Kansas" gives
            // "Kansas at Duke".
            return limit(strip(m.group(3)) + " at " + strip(m.group(1)));
        }
        m = DESC_FACE.matcher(first);
        if (m.find() && team(m.group(1)) && team(m.group(3))) {
            // "faces", "meets" and similar verbs say nothing about home side, so the neutral "vs."
            // is used.
            return limit(strip(m.group(1)) + " vs. " + strip(m.group(3)));
        }
        m = DESC_AT.matcher(first);
        if (m.find() && team(m.group(1)) && team(m.group(3))) {
            // "at" and "@" keep " at "; "vs", "vs." and "versus" become " vs. ".
            return limit(strip(m.group(1)) + (m.group(2).toLowerCase(Locale.US).startsWith("at") || m.group(2).equals("@") ? " at " : " vs. ") + strip(m.group(3)));
        }
        return "";
    }

    /**
     * Returns the title untouched when there is no matchup or the title already contains it,
     * ignoring case. Otherwise it joins them, e.g. "College Football" and "Texas at Baylor" give
     * "College Football · Texas at Baylor".
     */
    static String display(String title, String matchup) {
        String t = title == null ? "" : title;
        if (matchup == null || matchup.isEmpty() || t.toLowerCase(Locale.US).contains(matchup.toLowerCase(Locale.US))) return t;
        return t.trim() + " \u00b7 " + matchup;
    }

    /**
     * Length is measured after strip, so a side made only of filler words becomes "" and fails the
     * two-character minimum.
     */
    private static boolean team(String name) {
        String n = strip(name);
        if (n.length() < 2 || n.length() > 40) return false;
        String[] words = n.split("\\s+");
        return !NOT_A_TEAM.matcher(words[0]).matches() && !VENUE.matcher(words[words.length - 1]).matches();
    }

    /**
     * Skips leading filler and qualifiers ("Undefeated Ohio State" gives "Ohio State") and
     * trailing time words, then drops trailing spaces, commas, semicolons and colons.
     */
    private static String strip(String name) {
        String[] words = (name == null ? "" : name.trim()).split("\\s+");
        int from = 0, to = words.length;
        while (from < to && (NOT_A_TEAM.matcher(words[from]).matches() || LEADING.matcher(words[from]).matches())) from++;
        while (to > from && TRAILING.matcher(words[to - 1].replaceAll("[,;:.]+$", "")).matches()) to--;
        StringBuilder out = new StringBuilder();
        for (int i = from; i < to; i++) { if (out.length() > 0) out.append(' '); out.append(words[i]); }
        return out.toString().replaceAll("[\\s,;:]+$", "");
    }

    private static String limit(String s) {
        return s.length() <= MAX_LENGTH ? s : "";
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String firstSentence(String s) {
        if (s.isEmpty()) return "";
        // A sentence ends at ., ! or ? before a space or the end, unless it follows one of the
        // listed abbreviations, so "No. 5" or "vs." do not split it.
        Matcher m = Pattern.compile("(?<!\\bNo|\\bvs|\\bv|\\bSt|\\bMt|\\bFt|\\bJr|\\bSr|\\bU\\.S)[.!?](\\s|$)").matcher(s);
        String first = m.find() ? s.substring(0, m.start()) : s;
        return first.length() > 220 ? first.substring(0, 220) : first;
    }
}
