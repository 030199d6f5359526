/*
 * Accumulates playback totals per day in a TreeMap keyed by yyyy-MM-dd strings, which sort in date
 * order, so eviction past DAYS_KEPT drops the oldest day. watched, pause and early add to the Day
 * that day() finds or creates; line and warnings render a day as text. encode and decode carry the
 * whole card as one line per day. Cause and warning counts sit at enum ordinal positions, so
 * reordering either enum changes what stored counts mean.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Per-day playback counts: time watched, pauses and their causes, and early warnings.
 * Only the most recent fourteen days are kept.
 */
final class DailyScorecard {

    /** Number of days retained. */
    static final int DAYS_KEPT = 14;

    /**
     * Mutable counters with no locking.
     */
    static final class Day {
        final String day;                       // yyyy-MM-dd day key
        long watchedMs;
        int pauses;
        long pauseMs;
        /**
         * Length of the single longest pause that day.
         */
        long longestMs;

        // Pause counts indexed by PauseCause.Kind ordinal
        final int[] causes = new int[PauseCause.Kind.values().length];

        // Early-warning counts indexed by ScoreEvents.Kind ordinal
        final int[] early = new int[ScoreEvents.Kind.values().length];

        Day(String day) { this.day = day; }

        /**
         * Three pauses over 1,800,000 ms give 3 × 3,600,000 / 1,800,000 = 6.0; with no time
         * watched the rate is 0 whatever the pause count.
         */
        double perHour() {
            return watchedMs <= 0 ? 0 : pauses * 3_600_000.0 / watchedMs;
        }

        /**
         * The strict comparison gives ties to the lowest ordinal; all-zero counts return null.
         */
        PauseCause.Kind mainCause() {
            int best = -1, at = -1;
            for (int i = 0; i < causes.length; i++) if (causes[i] > best) { best = causes[i]; at = i; }
            return best <= 0 ? null : PauseCause.Kind.values()[at];
        }

        int appPauses() { return causes[PauseCause.Kind.APP.ordinal()]; }

        /**
         * One pause reads "1 pause", the rate has one decimal, and the longest part appears only
         * when there was a pause.
         */
        String line() {
            PauseCause.Kind main = mainCause();
            return BufferingTracker.minutes(watchedMs) + " watched · "
                    + pauses + (pauses == 1 ? " pause" : " pauses")
                    + String.format(java.util.Locale.US, " (%.1f per hour)", perHour())
                    + (pauses > 0 ? " · longest " + BufferingTracker.seconds(longestMs) : "")
                    + (main == null ? "" : " · mostly " + main.label.toLowerCase(java.util.Locale.US))
                    + (appPauses() > 0 ? " · " + appPauses() + " from the app or TV" : "");
        }

        /**
         * Returns an empty string when every count is zero; a count of 2 reads like "2 close
         * calls".
         */
        String warnings() {
            // Display names, in the same order as the early counts
            String[] names = {"close call", "stuck request", "expired address",
                    "lock-up rescue", "low-memory warning", "rescued piece",
                    "backup copy switch", "return to the main copy"};
            StringBuilder out = new StringBuilder();
            // Stops at the shorter of the counts and the names, so counts with no name are not
            // shown.
            for (int i = 0; i < early.length && i < names.length; i++) {
                if (early[i] <= 0) continue;
                if (out.length() > 0) out.append(" · ");
                out.append(early[i]).append(' ').append(names[i]).append(early[i] == 1 ? "" : "s");
            }
            return out.toString();
        }

        /** At least an hour watched, under one pause per hour, and no pauses from the app or TV. */
        boolean metTarget() {
            // 90 minutes with one pause gives about 0.67 per hour and can pass; 60 minutes with
            // one pause gives exactly 1.0 and fails.
            return watchedMs >= 60 * 60_000L && perHour() < 1.0 && appPauses() == 0;
        }
    }

    private final TreeMap<String, Day> days = new TreeMap<>();

    /**
     * A key older than all fourteen kept days is evicted as soon as it is added, so the Day
     * returned for it is no longer in the map and what is written to it does not persist.
     */
    Day day(String key) {
        Day d = days.get(key);
        if (d == null) {
            d = new Day(key);
            days.put(key, d);
            while (days.size() > DAYS_KEPT) days.pollFirstEntry();
        }
        return d;
    }

    void watched(String key, long ms) {
        // Non-positive durations are ignored and create no day.
        if (ms > 0) day(key).watchedMs += ms;
    }

    void pause(String key, long ms, PauseCause.Kind cause) {
        Day d = day(key);
        d.pauses += 1;
        d.pauseMs += ms;
        d.longestMs = Math.max(d.longestMs, ms);
        // A null cause is counted as UNKNOWN; the duration is not checked.
        d.causes[(cause == null ? PauseCause.Kind.UNKNOWN : cause).ordinal()] += 1;
    }

    void early(String key, int[] n) {
        Day d = day(key);
        // Adds index by index over the shorter of the two arrays.
        for (int i = 0; i < n.length && i < d.early.length; i++) d.early[i] += n[i];
    }

    /** Days, newest first. */
    List<Day> newestFirst() {
        // A copy, so reversing it leaves the map's ascending order intact.
        ArrayList<Day> out = new ArrayList<>(days.values());
        java.util.Collections.reverse(out);
        return out;
    }

    /** One day per line, fields separated by '|', with an 'x' between cause and warning counts. */
    String encode() {
        // Each line reads day|watched|pauses|pauseMs|longest, then one field per cause, then x,
        // then one field per warning kind.
        StringBuilder out = new StringBuilder();
        for (Day d : days.values()) {
            out.append(d.day).append('|').append(d.watchedMs)
               .append('|').append(d.pauses).append('|').append(d.pauseMs)
               .append('|').append(d.longestMs);
            for (int c : d.causes) out.append('|').append(c);
            out.append('|').append('x');
            for (int e : d.early) out.append('|').append(e);
            out.append('\n');
        }
        return out.toString();
    }

    static DailyScorecard decode(String text) {
        DailyScorecard card = new DailyScorecard();
        if (text == null) return card;
        for (String line : text.split("\n")) {
            String[] f = line.split("\\|");
            // Lines with fewer than five fields or an empty day key are skipped.
            if (f.length < 5 || f[0].isEmpty()) continue;
            try {
                // The day is created before parsing, so on a bad number it stays with the fields
                // parsed up to that point.
                Day d = card.day(f[0]);
                d.watchedMs = Long.parseLong(f[1]);
                d.pauses = Integer.parseInt(f[2]);
                d.pauseMs = Long.parseLong(f[3]);
                d.longestMs = Long.parseLong(f[4]);
                int marker = -1;
                // Without an x marker every field after the fifth is read as a cause count;
                // surplus fields are ignored and missing ones stay zero.
                for (int i = 5; i < f.length; i++) if ("x".equals(f[i])) { marker = i; break; }
                int causesEnd = marker < 0 ? f.length : marker;
                for (int i = 0; i < d.causes.length && i + 5 < causesEnd; i++)
                    d.causes[i] = Integer.parseInt(f[i + 5]);
                if (marker >= 0)
                    for (int i = 0; i < d.early.length && marker + 1 + i < f.length; i++)
                        d.early[i] = Integer.parseInt(f[marker + 1 + i]);
            } catch (NumberFormatException skip) {
                // One damaged day must not take the rest with it
            }
        }
        return card;
    }

    /** Calendar day of wallMs in the given zone, as yyyy-MM-dd. */
    static String dayKey(long wallMs, java.util.TimeZone zone) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        // The zone is set before formatting, so the key is the calendar day in that zone, not the
        // device default.
        f.setTimeZone(zone);
        return f.format(new java.util.Date(wallMs));
    }

    static String dayLabel(String key) {
        try {
            java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            // Parse and format both use the default zone, so the label shows the same calendar day
            // as the key, as abbreviated weekday, day number and month; an unparseable key comes
            // back unchanged.
            java.util.Date d = in.parse(key);
            return new java.text.SimpleDateFormat("EEE d MMM", java.util.Locale.US).format(d);
        } catch (Exception e) {
            return key;
        }
    }
}
