package com.lanmelix.mgtv;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Detect when a US-only network name is being served by a European
 *  feed (50fps-range frame rate with HEVC video or E-AC-3 audio). */
final class ForeignFeed {
    private ForeignFeed() {}

    /** Network names treated as US-only. */
    private static final Pattern US_ONLY_NETWORK =
            Pattern.compile("(?<![a-z0-9])(" +
                    "cnbc|fox news|fox business|msnbc|cnn|hln|newsmax|oan|one america news|" +
                    "abc|nbc|cbs|fox|tbs|tnt|tcm|usa network|tnt sports|" +
                    "bravo|lifetime|lmn|a&e|ae|history|discovery|science channel|" +
                    "hallmark|hallmark movies|freeform|" +
                    "nickelodeon|nick|nick jr|disney channel|disney junior|disney xd|" +
                    "cartoon network|boomerang|animal planet|" +
                    "food network|hgtv|travel channel|cooking channel|" +
                    "hbo|showtime|starz|starz encore|cinemax|mgm\\+|epix|" +
                    "paramount|pluto|peacock" +
                    ")(?![a-z0-9])");

    /**
     * True when a channel name contains one of the US-only network names. Sports channels never
     * count, and that check runs before normalization.
     */
    static boolean isUsOnlyNetwork(String channelName) {
        if (channelName == null || channelName.isEmpty()) return false;
        if (SportsChannel.is(channelName)) return false;
        // Collapsing spaces lets multi-word names like "fox news" match despite extra spacing or
        // separators.
        String n = channelName.toLowerCase(Locale.ROOT)
                .replace('’', '\'')
                .replaceAll("[|:·]", " ")
                .replaceAll("\\s+", " ").trim();
        return US_ONLY_NETWORK.matcher(n).find();
    }

    /** A European feed's signature: a frame rate from 48 up to 59fps
     *  together with HEVC video or E-AC-3 audio. */
    static boolean looksEuropean(float videoFrameRate, String videoMime, String audioMime) {
        // The range 48 <= fps < 59 admits 50 but rejects 25, 59.94 and 60.
        boolean pal = videoFrameRate > 0
                && videoFrameRate >= 48f && videoFrameRate < 59f;
        String v = videoMime == null ? "" : videoMime.toLowerCase(Locale.ROOT);
        String a = audioMime == null ? "" : audioMime.toLowerCase(Locale.ROOT);
        // Codecs are matched by lowercase substring, for example "video/hevc" or "audio/eac3".
        boolean useCodec = v.contains("hevc") || v.contains("h265")
                || a.contains("eac3") || a.contains("ec-3");
        // Both conditions must hold. A 50fps stream with other codecs is not flagged.
        return pal && useCodec;
    }

    static boolean detect(String channelName, JSONObject qualitySurvey) {
        if (!isUsOnlyNetwork(channelName)) return false;
        if (qualitySurvey == null) return false;
        // The survey is looked up by the exact, unnormalized channel name.
        JSONObject row = qualitySurvey.optJSONObject(channelName);
        if (row == null) return false;
        // A missing fps reads as 0, which never counts as European.
        float fps = (float) row.optDouble("fps", 0);
        String v = row.optString("video", "");
        String a = row.optString("audio", "");
        // Only the audio text before the first space is used, so "eac3 5.1" is checked as "eac3".
        int sp = a.indexOf(' ');
        if (sp > 0) a = a.substring(0, sp);
        return looksEuropean(fps, v, a);
    }

    /** Same check from the playing stream's own format. */
    static boolean detectLive(String channelName, float videoFrameRate,
                              String videoMime, String audioMime) {
        if (!isUsOnlyNetwork(channelName)) return false;
        return looksEuropean(videoFrameRate, videoMime, audioMime);
    }

    /** Label for a channel flagged as a foreign feed. */
    static String substitute(String channelName) {
        return channelName + " · international feed · guide unavailable";
    }
}
