/*
 * Decides whether two feeds may be merged as copies of one station, by running refusal's fixed
 * series of checks and returning the first refusal reason, or null when the feeds may be copies.
 * Hard conflicts (identity, time shift, call signs, region, current programme) are all checked
 * before any positive evidence (shared call sign, same core name, same EPG id, programmes on both
 * feeds, the caller's guide match) can return null. Feed turns null fields into empty strings, so
 * the checks never see null. callSigns and coreName build the comparison keys from a feed's name
 * and EPG id.
 */
package com.lanmelix.mgtv;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Decides whether two feeds can be treated as copies of one station. */
final class MidShowCopyPolicy {
    /**
     * Captures a W or K plus two or three capitals, bounded by non-alphanumerics, optionally
     * followed by -TV, -DT, -CD or -LD and digits; "WABC-TV 7" gives WABC.
     */
    private static final Pattern CALL = Pattern.compile("(?:^|[^A-Za-z0-9])([WK][A-Z]{2,3})(?:-?TV|-?DT|-?CD|-?LD)?[0-9]*(?:$|[^A-Za-z0-9])");
    /**
     * Uppercase words that fit the call-sign shape but are not kept as call signs.
     */
    private static final Set<String> NOT_CALLS = new HashSet<>(Arrays.asList(
            "KIDS", "WETV", "KPOP", "WEST", "WWE", "KBS", "WOW", "WILD", "KICK", "WORLD",
            "WAR", "WOMEN", "KING", "KIDZ", "WIN", "WAY", "WEB", "KEY"));
    /**
     * Quality, codec and backup labels, and brackets and separators, all replaced by spaces in
     * coreName.
     */
    private static final Pattern NOISE = Pattern.compile("(?i)\\b(?:hd|fhd|uhd|sd|4k|hevc|h265|h\\.265|1080p?|720p?|60fps|50fps|raw|backup|back up|bk|alt|alternative|multi|vip|plus|\\+)\\b|[\\[\\](){}|:/\\-]");

    static final class Feed {
        final String name;
        final String epgId;
        final String metadata;
        final String region;
        final String programNow;

        Feed(String name, String epgId, String metadata, String region, String programNow) {
            this.name = name == null ? "" : name;
            this.epgId = epgId == null ? "" : epgId;
            this.metadata = metadata == null ? "" : metadata;
            this.region = region == null ? "" : region;
            this.programNow = programNow == null ? "" : programNow;
        }

        String text() { return metadata + " " + name + " " + epgId; }
    }

    private MidShowCopyPolicy() {}

    /** Null means the two feeds may be one station; otherwise the reason they are not.
     *  Once programme rows disagree, the same EPG id is not enough. */
    static String refusal(Feed first, Feed second, boolean sameGuideStation) {
        if (StationFeedIdentity.conflict(first.text(), second.text()) ||
                StationFeedIdentity.guideConflict(first.text(), second.text()))
            return "country_or_feed";
        // Feeds on different time shifts are never copies.
        if (!BackupProgramMatch.timeFeed(first.name).equals(BackupProgramMatch.timeFeed(second.name)))
            return "time_feed";
        Set<String> firstCalls = callSigns(first);
        Set<String> secondCalls = callSigns(second);
        // When true, the feeds cannot be accepted on a matching EPG id or programme alone.
        boolean local = !firstCalls.isEmpty() || !secondCalls.isEmpty() ||
                LocalStationPolicy.localCandidate(first.name, first.epgId, "") ||
                LocalStationPolicy.localCandidate(second.name, second.epgId, "");
        // When either feed has call signs, at least one must be shared; {WABC} against no calls is
        // refused as "station".
        if (!firstCalls.isEmpty() || !secondCalls.isEmpty()) {
            Set<String> shared = new HashSet<>(firstCalls);
            shared.retainAll(secondCalls);
            if (shared.isEmpty()) return "station";
        }
        if (!first.region.isEmpty() && !second.region.isEmpty() && !first.region.equals(second.region))
            return "city";
        // Refuses only when the first feed has a region and the second has none.
        if (local && firstCalls.isEmpty() && secondCalls.isEmpty() &&
                !first.region.isEmpty() && second.region.isEmpty())
            return "city_unknown";
        String topic = BackupProgramMatch.normal(first.programNow);
        String candidate = BackupProgramMatch.normal(second.programNow);
        // Differing programme titles are tolerated only when both are at least six characters and
        // one contains the other; "news" against "evening news" is refused because "news" is
        // shorter than six.
        if (!topic.isEmpty() && !candidate.isEmpty() &&
                !topic.equals(candidate) &&
                (topic.length() < 6 || candidate.length() < 6 ||
                        (!topic.contains(candidate) && !candidate.contains(topic))))
            return "program";
        // A shared call sign is decisive.
        if (!firstCalls.isEmpty() || !secondCalls.isEmpty()) return null;
        // Without call signs, an identical core station name is enough; empty names never match.
        if (sameName(first.name, second.name)) return null;
        // At this point a local feed has no call signs and no matching core name.
        if (local) return "station_unverified";
        if (!first.epgId.isEmpty() && first.epgId.equalsIgnoreCase(second.epgId)) return null;
        // Both feeds carrying agreeing guide programmes is enough.
        if (!topic.isEmpty() && !candidate.isEmpty()) return null;
        // Last resort: the caller's guide-station match, backed by a programme on the copy.
        return sameGuideStation && !second.programNow.isEmpty() ? null : "unverified";
    }

    static boolean allowed(Feed first, Feed second, boolean sameGuideStation) {
        return refusal(first, second, sameGuideStation) == null;
    }

    static Set<String> callSigns(Feed feed) {
        Set<String> out = new HashSet<>();
        for (String field : new String[]{feed.name, feed.epgId}) {
            Matcher match = CALL.matcher(field.toUpperCase(Locale.US));
            while (match.find()) {
                String value = match.group(1);
                if (NOT_CALLS.contains(value)) continue;
                // A three-letter match is kept only if it is in this fixed list, so "WXY" is
                // dropped.
                if (value.length() == 3 && !Arrays.asList("WSB", "WGN", "WRC", "KGO", "KYW",
                        "WWL", "WBZ", "WJZ", "WMC", "WHO", "KSL").contains(value))
                    continue;
                out.add(value);
            }
        }
        return out;
    }

    /** Station name without a country prefix, quality or backup labels, or punctuation. */
    static String coreName(String name) {
        String value = name == null ? "" : name;
        // The pattern strips a leading 2–14 letter tag and separator, such as "UK: " from "UK: BBC
        // One".
        if (!StationFeedIdentity.country(value).isEmpty())
            value = value.replaceFirst("(?i)^\\s*[\\[(]?[a-z ]{2,14}[\\])]?\\s*[:|/-]\\s*", "");
        // "ESPN HD (Backup)" becomes "espn": labels and brackets turn into spaces, then case and
        // spacing are folded.
        value = NOISE.matcher(value).replaceAll(" ").toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
        return value;
    }

    static boolean sameName(String first, String second) {
        String one = coreName(first);
        String two = coreName(second);
        // Empty core names never match, so two feeds named only "HD" are not the same name.
        return !one.isEmpty() && one.equals(two);
    }
}
