package com.lanmelix.mgtv;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers that turn guide, metadata and filename text into comparable keys, codes and display
 * strings.
 */
final class MetadataMatch {
    /**
     * Used by clearWinner: a best score of 0.5 against a runner-up of 0.3 wins; 0.5 against 0.4
     * does not, because the lead is under CLEAR_LEAD.
     */
    static final double SAME_STORY = 0.35d;
    static final double CLEAR_LEAD = 0.15d;
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern NOT_WORD = Pattern.compile("[^a-z0-9 ]");
    private static final Pattern SPACES = Pattern.compile("\\s+");
    private static final Pattern BREAK = Pattern.compile("(?i)<br\\s*/?>");
    private static final Pattern TAG = Pattern.compile("<[^>]+>");
    private static final Pattern YEAR = Pattern.compile("(19|20)\\d\\d.*");
    /**
     * Anchored, with exactly one space between the parts, so "S01E02" or "S1  E2" give null.
     */
    private static final Pattern LABEL = Pattern.compile("^S(\\d+) E(\\d+)$");
    private static final Pattern NEWS = Pattern.compile(".*\\b(news|live|election|special coverage|" +
            "game ?day|post ?game|pre ?game|highlights)\\b.*");

    // ── Guide title cleanup ──
    // Guides add tags to programme titles ("New: Show Name", "Show Name (2024)")
    // that get in the way of title searches.
    private static final Pattern GUIDE_PREFIX = Pattern.compile(
            "(?i)^\\s*(new|live|premiere|series premiere|season premiere|season finale|" +
                    "all new|encore)\\s*[:!\\-\u2013\u2014|]\\s*");
    private static final Pattern GUIDE_SUFFIX = Pattern.compile(
            "(?i)\\s*[\\(\\[](new|live|hd|uhd|4k|sd|cc|en|eng|english|repeat|rerun|r|" +
                    "encore|(19|20)\\d\\d)[\\)\\]]\\s*$");
    private static final Pattern GUIDE_TAIL = Pattern.compile("(?i)\\s+(live|new)$");

    // ── Episode-title cleanup ──
    // Guide feeds can prepend the show name, separators and S/E codes to the episode name.
    private static final Pattern LEAD    = Pattern.compile("(?i)^[\\s\\-\u2013\u2014:|·.]*");
    private static final Pattern BEFORE_CODE = Pattern.compile(
            "(?i)^.{1,80}?[\\s\\-\u2013\u2014:|·.]+(?=(s\\s?\\d{1,3}\\s?[\\.x:]?\\s?e\\s?\\d{1,4}" +
            "|\\d{1,2}x\\d{1,3})\\b)");
    private static final Pattern CODE    = Pattern.compile(
            "(?i)^(s\\s?\\d{1,3}\\s?[\\.x:]?\\s?e\\s?\\d{1,4}|\\d{1,2}x\\d{1,3}" +
            "|season\\s*\\d+\\s*episode\\s*\\d+)\\b");
    private static final Pattern ONLY_NUMBER = Pattern.compile("(?i)(episode|ep\\.?)\\s*\\d+");

    private MetadataMatch() {
    }

    /**
     * Canonical form: accents dropped, lower case, "&" read as "and", anything but a-z, 0-9 and
     * space turned into a space, runs of spaces collapsed, and one leading "the " removed. "The
     * Café & Bar!" gives "cafe and bar". A title written only in non-Latin letters keys to "".
     */
    static String key(String input) {
        if (input == null) return "";
        String n = MARKS.matcher(Normalizer.normalize(input, Normalizer.Form.NFD))
                .replaceAll("").toLowerCase(Locale.US);
        n = SPACES.matcher(NOT_WORD.matcher(n.replace("&", " and ")).replaceAll(" ")).replaceAll(" ")
                .trim();
        if (n.startsWith("the ")) n = n.substring(4);
        return n;
    }

    /** Exact canonical identity, independent of source spelling or punctuation. */
    static boolean same(String first, String second) {
        String left = key(first);
        // An empty key never matches, so two blank or punctuation-only titles are not the same.
        return !left.isEmpty() && left.equals(key(second));
    }

    /**
     * Remove channel-guide tags (e.g. "New: Show Name", "Show Name (New)") from a
     * programme title so the cleaned name can be used for metadata searches.
     * Returns the original title unchanged if stripping would leave it empty.
     */
    static String cleanTitle(String title) {
        if (title == null) return "";
        String s = title.trim();
        // Repeat until nothing changes so stacked tags ("Show (HD) (New)") unwrap fully.
        while (true) {
            String before = s;
            // Prefix, bracketed suffix and trailing word are each removed at most once per pass.
            // The loop ends because a pass either shortens the string or leaves it equal.
            s = GUIDE_PREFIX.matcher(s).replaceFirst("");
            s = GUIDE_SUFFIX.matcher(s).replaceFirst("");
            s = GUIDE_TAIL.matcher(s).replaceFirst("").trim();
            if (s.equals(before)) break;
        }
        // A title made only of tags, such as "New: (HD)", comes back trimmed but otherwise whole.
        return s.isEmpty() ? title.trim() : s;
    }

    /** Whether a guide category names a movie or film. */
    static boolean movieCategory(String genres) {
        String value = genres == null ? "" : genres.toLowerCase(Locale.US);
        return value.contains("movie") || value.contains("film");
    }

    /** Accepts only a positive id of up to ten digits; anything else gives an empty string. */
    static String tvdbId(Object value) {
        String digits = value == null ? "" : String.valueOf(value).trim();
        // Ten digits can pass int range, so the id stays a string. A leading zero or a sign is
        // rejected.
        return digits.matches("[1-9]\\d{0,9}") ? digits : "";
    }

    /** Index of the only entry matching wanted, or -1 when none or several match. */
    static int unique(List<String> values, String wanted) {
        int match = -1;
        for (int index = 0; index < values.size(); index++) {
            // Uses same(), so a wanted value that keys to "" never matches and gives -1.
            if (!same(values.get(index), wanted)) continue;
            if (match >= 0) return -1;
            match = index;
        }
        return match;
    }

    static String text(String raw) {
        if (raw == null) return "";
        // Breaks become spaces before other tags are stripped, so "a<br>b" reads "a b", not "ab".
        String value = BREAK.matcher(raw).replaceAll(" ");
        // Tags are stripped before entities are decoded, so "&lt;b&gt;" stays as visible text
        // "<b>".
        value = TAG.matcher(value).replaceAll("")
                .replace("&amp;", "&").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'")
                .replace("&lt;", "<").replace("&gt;", ">")
                .replace("&nbsp;", " ");
        return SPACES.matcher(value).replaceAll(" ").trim();
    }

    static String year(String date) {
        // Only values starting with a 19xx or 20xx year qualify. A value beginning "2024-05" gives
        // "2024".
        return date == null || !YEAR.matcher(date).matches() ? "" : date.substring(0, 4);
    }

    /** True when the episode's air time lies within ninety minutes of the guide slot. */
    static boolean firstAiring(long episodeMs, long slotMs) {
        // 5,400,000 ms is 90 minutes. Zero or negative times count as unknown and never match.
        return episodeMs > 0L && slotMs > 0L &&
                Math.abs(episodeMs - slotMs) <= 5_400_000L;
    }

    /** Season and episode from an "S1 E2" label, or null. */
    static int[] seasonEpisode(String label) {
        if (label == null) return null;
        Matcher match = LABEL.matcher(label.trim());
        // A number too long for an int throws NumberFormatException.
        return match.find() ? new int[]{Integer.parseInt(match.group(1)),
                Integer.parseInt(match.group(2))} : null;
    }

    static String commonsCredit(String artist, String license) {
        String creator = text(artist);
        // Credits over 60 characters keep 57 and an ellipsis, 58 in all.
        if (creator.length() > 60) creator = creator.substring(0, 57) + "\u2026";
        StringBuilder out = new StringBuilder("Photo: ");
        if (!creator.isEmpty()) out.append(creator).append(" \u00b7 ");
        if (license != null && !license.trim().isEmpty()) {
            out.append(license.trim()).append(" \u00b7 ");
        }
        return out.append("Wikimedia Commons").toString();
    }

    /** Parses an ISO-8601 timestamp ending in Z or a +hh:mm offset. */
    static long parseStamp(String raw) throws ParseException {
        String value = raw.trim();
        if (value.endsWith("Z")) {
            // SimpleDateFormat's Z wants +hhmm, so "Z" becomes "+0000" and "+05:30" becomes
            // "+0530". Fractional seconds fail to parse, and a null raw throws.
            value = value.substring(0, value.length() - 1) + "+0000";
        } else if (value.length() >= 6 && value.charAt(value.length() - 3) == ':') {
            value = value.substring(0, value.length() - 3) +
                    value.substring(value.length() - 2);
        }
        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                .parse(value).getTime();
    }

    private static final Set<String> COMMON = new HashSet<>(Arrays.asList(
            "that", "this", "with", "from", "they", "their", "them", "when",
            "what", "where", "while", "after", "before", "into", "about",
            "have", "must", "will", "your", "then", "than", "there", "here",
            "were", "been", "being", "also", "only", "over", "more", "most",
            "some", "such", "each", "other", "both", "does", "just", "make",
            "gets", "find"));

    static Set<String> words(String text) {
        Set<String> out = new HashSet<>();
        if (text == null) return out;
        for (String word : key(text).split(" ")) {
            // Words under four letters and the COMMON list carry no topic, so they are left out of
            // the overlap.
            if (word.length() < 4 || COMMON.contains(word)) continue;
            out.add(word);
        }
        return out;
    }

    static double similarity(String leftText, String rightText) {
        Set<String> left = words(leftText);
        Set<String> right = words(rightText);
        // Texts with fewer than four topic words score 0. Otherwise the score is shared words over
        // the smaller set: 3 shared between sets of 5 and 8 gives 0.6.
        if (left.size() < 4 || right.size() < 4) return 0d;
        int shared = 0;
        for (String word : left) if (right.contains(word)) shared++;
        return shared / (double) Math.min(left.size(), right.size());
    }

    static boolean clearWinner(double best, double second) {
        return best >= SAME_STORY && best - second >= CLEAR_LEAD;
    }

    static boolean kidFriendly(String rating, String genres) {
        String certificate = rating == null ? "" :
                rating.trim().toUpperCase(Locale.US).replace(" ", "");
        if (certificate.equals("TV-Y") || certificate.equals("TV-Y7") ||
                certificate.equals("TV-Y7-FV") || certificate.equals("TV-G") ||
                certificate.equals("G")) return true;
        String value = genres == null ? "" : genres.toLowerCase(Locale.US);
        return value.contains("children") || value.contains("family");
    }

    static String airs(java.util.List<String> days, String time) {
        if (days == null || days.isEmpty()) return "";
        String when;
        // Only the count and the absence of weekend days are checked. A single day is pluralised:
        // "Monday" gives "Mondays".
        if (days.size() == 5 && !days.contains("Saturday") && !days.contains("Sunday")) {
            when = "Weekdays";
        } else if (days.size() == 7) {
            when = "Daily";
        } else if (days.size() == 1) {
            when = days.get(0) + "s";
        } else {
            when = join(days);
        }
        return (time == null || time.isEmpty()) ? when : when + " at " + time;
    }

    private static String join(java.util.List<String> parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (out.length() > 0) out.append(", ");
            out.append(part);
        }
        return out.toString();
    }

    /**
     * Decides whether a programme is news, sports, or a live/event program, from its
     * category words or news-like words in its title.
     */
    static boolean newsOrSports(String category, String title) {
        String value = (category == null ? "" : category).toLowerCase(Locale.US);
        String name = (title == null ? "" : title).toLowerCase(Locale.US);
        for (String word : new String[]{"news", "sport", "special", "live", "event", "election",
                "football", "basketball", "baseball", "hockey", "soccer", "golf", "tennis",
                "boxing", "racing", "wrestling", "paid programming"}) {
            if (value.contains(word)) return true;
        }
        return NEWS.matcher(name).matches();
    }

    /**
     * Turn whatever an IPTV guide sends into a clean display name for an episode:
     * the show name, separators and a leading S/E code are removed, and a bare
     * "Episode 1" becomes empty.
     */
    static String cleanEpisodeTitle(String showTitle, String raw) {
        String out = raw == null ? "" : raw.trim();
        if (out.isEmpty()) return "";
        String show = showTitle == null ? "" : showTitle.trim();

        // 1. The guide title with the show name glued on the front.
        if (!show.isEmpty()) {
            String rawLower = out.toLowerCase(Locale.US);
            String showLower = show.toLowerCase(Locale.US);
            if (rawLower.startsWith(showLower)) {
                // "Pokémon" and "Pokemon" differ here, so the key-based search below handles them.
                out = out.substring(show.length());
            } else {
                // Accent-folded match, for "Pokémon" vs "Pokemon".
                String showKey = key(show);
                int cut = -1;
                // Grows the prefix until its key equals the show's key. It gives up once the key
                // is more than four characters longer. For show "Pokemon" and raw "Pokémon -
                // Pilot", the cut is at 7.
                for (int i = 1; !showKey.isEmpty() && i <= out.length(); i++) {
                    String head = key(out.substring(0, i));
                    if (head.equals(showKey)) { cut = i; break; }
                    if (head.length() > showKey.length() + 4) break;
                }
                if (cut > 0) out = out.substring(cut);
            }
        }
        // 2. Separators left at the front.
        out = LEAD.matcher(out).replaceAll("");
        // 3. Any text in front of an S/E code.
        out = BEFORE_CODE.matcher(out).replaceAll("");
        // 4. A leading bare code.
        out = CODE.matcher(out).replaceAll("");
        out = LEAD.matcher(out).replaceAll("").trim();
        // 5. Nothing left but a number: "Episode 1".
        if (ONLY_NUMBER.matcher(out).matches()) out = "";
        return out;
    }

    // ── Recorder filename codes ──
    private static final Pattern SXE = Pattern.compile(
            "(?i)\\bs\\s?(\\d{1,3})\\s?[\\.x:]?\\s?e\\s?(\\d{1,4})\\b");
    /**
     * The word boundaries keep resolutions like "1920x1080" from matching.
     */
    private static final Pattern NXN = Pattern.compile("\\b(\\d{1,2})x(\\d{1,3})\\b");

    /** S/E code embedded in a recorded filename ("Show.S03E07.mkv", "Show 3x07"), or null. */
    static int[] codeInName(String path) {
        if (path == null) return null;
        Matcher sxe = SXE.matcher(path);
        // The S/E form is tried first, so "S03E07" wins over any NxN elsewhere in the path.
        if (sxe.find()) return new int[]{Integer.parseInt(sxe.group(1)),
                Integer.parseInt(sxe.group(2))};
        Matcher nxn = NXN.matcher(path);
        if (nxn.find()) return new int[]{Integer.parseInt(nxn.group(1)),
                Integer.parseInt(nxn.group(2))};
        return null;
    }

    // ── Movie facts ──
    private static final Pattern HMS = Pattern.compile("\\d{1,2}:\\d{2}:\\d{2}");
    private static final Pattern MS = Pattern.compile("\\d{1,3}:\\d{2}");
    private static final Pattern MINUTES = Pattern.compile(
            "(?i)^(\\d{1,4})\\s*(m|min|mins|minutes)?$");

    /** Runtime to whole minutes from H:MM:SS, M:SS or a number, rounding half a minute up. */
    static int minutes(String raw) {
        if (raw == null) return 0;
        String value = raw.trim();
        if (value.isEmpty()) return 0;
        try {
            if (HMS.matcher(value).matches()) {
                String[] parts = value.split(":");
                int seconds = Integer.parseInt(parts[2]);
                // "1:42:30" gives 103, and "95:40" gives 96 below.
                return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]) +
                        (seconds >= 30 ? 1 : 0);
            }
            if (MS.matcher(value).matches()) {
                String[] parts = value.split(":");
                int seconds = Integer.parseInt(parts[1]);
                return Integer.parseInt(parts[0]) + (seconds >= 30 ? 1 : 0);
            }
            // A number with a minute unit, or below 600, is minutes;
            // a bare number of 600 or more is read as seconds.
            Matcher count = MINUTES.matcher(value);
            if (count.find()) {
                int number = Integer.parseInt(count.group(1));
                // "95 min" gives 95 and "540" gives 540, but "5400" is seconds and gives 90.
                return count.group(2) != null || number < 600 ? number
                        : Math.round(number / 60f);
            }
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }

    static String length(int minutes) {
        if (minutes <= 0) return "";
        // 45 gives "45 min", 120 gives "2 hr", 135 gives "2 hr 15 min".
        return minutes < 60 ? minutes + " min" :
                (minutes / 60) + " hr" + (minutes % 60 > 0 ? " " + (minutes % 60) + " min" : "");
    }

    static String stars(String rating) {
        if (rating == null) return "";
        try {
            double value = Double.parseDouble(rating.trim().replace(",", "."));
            // NaN fails "<= 0", so it needs its own check. "7,86" gives "★ 7.9".
            return value <= 0 || Double.isNaN(value) ? "" : "★ " + Math.round(value * 10) / 10d;
        } catch (NumberFormatException ignored) {
            return "";
        }
    }

    /**
     * True when an episode has no image of its own: none at all, the series cover, or
     * one image repeated in at least eight of every ten episodes of a series of three or more.
     */
    static boolean coverOnly(String image, String cover, int repeated, int total) {
        if (image == null || image.trim().isEmpty()) return true;
        // Query strings are ignored, so the same image with different size parameters counts as
        // the cover.
        if (cover != null && !cover.isEmpty() &&
                stripQuery(image).equals(stripQuery(cover))) return true;
        // 8 of 10 counts; 2 of 2 does not, because fewer than three episodes never count.
        return total >= 3 && repeated * 10 >= total * 8;
    }

    private static String stripQuery(String url) {
        int query = url.indexOf('?');
        return (query < 0 ? url : url.substring(0, query)).trim();
    }

    static String networkFor(String channel, TimeZone zone) {
        String channelKey = key(channel);
        if (channelKey.isEmpty()) return "";
        // West, Pacific and Mountain feeds never map to a network.
        for (String region : channelKey.split(" "))
            if (region.equals("west") || region.equals("pacific") ||
                region.equals("mountain") || region.equals("w")) return "";
        String[] words = channelKey.split(" ");
        int end = words.length;
        while (end > 1 && FEED_WORDS.contains(words[end - 1])) end--;
        StringBuilder exact = new StringBuilder();
        for (int index = 0; index < end; index++) {
            if (index > 0) exact.append(' ');
            exact.append(words[index]);
        }
        String value = exact.toString();
        // A bare network, or a network followed only by feed words ("nbc hd"), is returned without
        // the time-zone check.
        if (words.length <= 1 || !BROADCAST.contains(words[0]) || value.equals(words[0]))
            return value;
        // A network followed by a channel number (and city) maps to the network
        // only when the raw offset is UTC-5 or UTC-6.
        int hours = zone == null ? Integer.MIN_VALUE : zone.getRawOffset() / 3_600_000;
        if (hours != -5 && hours != -6) return "";
        String suffix = value.substring(words[0].length()).trim();
        // "nbc 4 new york hd" gives "nbc" at UTC-5 or UTC-6, and "" in any other zone.
        return suffix.matches("[0-9]{1,2}( [a-z].*)?") ? words[0] : "";
    }

    private static final Set<String> BROADCAST = new HashSet<>(Arrays.asList(
            "abc", "nbc", "cbs", "fox", "cw", "pbs"));

    private static final Set<String> FEED_WORDS = new HashSet<>(Arrays.asList(
            "hd", "fhd", "uhd", "4k", "sd", "east", "e", "us", "usa"));
}
