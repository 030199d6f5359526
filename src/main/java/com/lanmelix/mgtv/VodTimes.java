/*
 * Stateless helpers that format and parse playback times, build season and episode labels, and
 * derive preference keys; each method stands alone.
 */
package com.lanmelix.mgtv;

import java.util.Locale;

/** Small pure helpers for VOD times, episode codes and keys. */
final class VodTimes {
    private VodTimes() {}

    /**
     * Negative input clamps to zero; 3,725,000 ms gives "1:02:05" and 125,000 ms gives "2:05",
     * with minutes unpadded below an hour.
     */
    static String clock(long milliseconds) {
        long seconds = Math.max(0, milliseconds / 1000);
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d",
            seconds / 60, seconds % 60);
    }

    /**
     * Accepts whole seconds up to six digits, "h:mm:ss", or "m:ss" with up to three minute digits;
     * "1:30:00" and "90:00" both give 5,400,000. Anything else, including null, is 0.
     */
    static long durationMs(String raw) {
        String value = raw == null ? "" : raw.trim();
        try {
            if (value.matches("[0-9]{1,6}"))
                return Long.parseLong(value) * 1000;
            if (value.matches("[0-9]{1,2}:[0-9]{2}:[0-9]{2}")) {
                String[] parts = value.split(":");
                long seconds = Long.parseLong(parts[0]) * 3600
                    + Long.parseLong(parts[1]) * 60
                    + Long.parseLong(parts[2]);
                return seconds * 1000;
            }
            if (value.matches("[0-9]{1,3}:[0-9]{2}")) {
                String[] parts = value.split(":");
                return (Long.parseLong(parts[0]) * 60
                    + Long.parseLong(parts[1])) * 1000;
            }
        } catch (NumberFormatException ignored) {}
        return 0;
    }

    /**
     * A season of "0", null or empty, and an episode of Integer.MAX_VALUE or below zero, are
     * omitted: ("2", 5) gives "S2 E5" and (null, 3) gives "E3".
     */
    static String episodeCode(String season, int episode) {
        String s = season == null || season.isEmpty()
            || "0".equals(season) ? "" : "S" + season;
        String e = episode == Integer.MAX_VALUE || episode < 0
            ? "" : "E" + episode;
        if (s.isEmpty()) return e;
        if (e.isEmpty()) return s;
        return s + " " + e;
    }

    static String watchedKey(String resumeKey) {
        return resumeKey == null || resumeKey.isEmpty()
            ? "vod_watched_unknown"
            : resumeKey.replaceFirst("^vod_resume_", "vod_watched_");
    }

    static long minutesLeft(long positionMs, long durationMs) {
        if (durationMs <= positionMs) return 0;
        // Rounds up to whole minutes: position 0 of 61,000 ms gives (61,000 + 59,999) / 60,000 =
        // 2.
        return (durationMs - positionMs + 59_999) / 60_000;
    }
}
