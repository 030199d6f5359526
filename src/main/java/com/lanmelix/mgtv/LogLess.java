/*
 * Sorts media log events into routine ones and ones worth noting, and rolls events up into
 * per-minute summaries. routine takes the event name from the first token and reads key=value
 * fields. Any slow open, slow first byte or lease, long read gap, HTTP status other than 200 or
 * 206, or low buffer makes it return false. A healthy playback sample counts as routine only when
 * no sample is due. Minute gathers counts and maxima from add until due reports the window is
 * full; line then formats it and reset starts the next one.
 */
package com.lanmelix.mgtv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LogLess {
    static final long SAMPLE_EVERY_MS = 60_000;
    static final long READ_GAP_MS = 1_000;
    static final long OPEN_MS = 2_000;
    static final long LOW_AHEAD_MS = 8_000;
    /**
     * Slow first byte and slow lease share the 2000 ms open threshold.
     */
    static final long FIRST_BYTE_MS = OPEN_MS;
    static final long SUMMARY_EVERY_MS = 60_000;

    static final String[] ROUTINE = {"media_lease", "media_payload", "media_closed", "media_eof",
            "media_first_byte", "media_response", "media_delivery_window", "bandwidth_estimate", "playback_sample"};
    /**
     * Only the listed keys are read; values are digits or lowercase letters with an optional minus
     * sign, such as "status=206" or "phase=open".
     */
    private static final Pattern FIELD = Pattern.compile(
            "\\b(openMs|elapsedMs|maxReadMs|status|bufferedMs|bytes|receivedBytes|phase)=(-?[0-9a-z]+)");

    private LogLess() {}

    static String name(String event) {
        int space = event.indexOf(' ');
        return space < 0 ? event : event.substring(0, space);
    }

    static boolean routineName(String name) {
        for (String r : ROUTINE) if (r.equals(name)) return true;
        return false;
    }

    /**
     * Returns the first matching key's value. An absent key or a non-numeric value such as
     * phase=open gives -1, which passes every threshold check in routine.
     */
    static long field(String event, String key) {
        Matcher m = FIELD.matcher(event);
        while (m.find()) if (m.group(1).equals(key)) {
            try { return Long.parseLong(m.group(2)); } catch (NumberFormatException unused) { return -1; }
        }
        return -1;
    }

    static boolean routine(String event, boolean sampleDue) {
        String n = name(event);
        if (!routineName(n)) return false;
        if (field(event, "openMs") >= OPEN_MS) return false;
        if (n.equals("media_first_byte") && field(event, "elapsedMs") >= FIRST_BYTE_MS) return false;
        if (n.equals("media_lease") && field(event, "elapsedMs") >= FIRST_BYTE_MS) return false;
        if (field(event, "maxReadMs") >= READ_GAP_MS) return false;
        long status = field(event, "status");
        // A status of 0 or a missing status passes, as do 200 and 206; for example, 404 makes the
        // event non-routine.
        if (status > 0 && status != 200 && status != 206) return false;
        if (n.equals("playback_sample")) {
            long ahead = field(event, "bufferedMs");
            // bufferedMs=5000 is below 8000 and is not routine. bufferedMs=9000, or no bufferedMs
            // at all, is routine only while sampleDue is false.
            if (ahead >= 0 && ahead < LOW_AHEAD_MS) return false;
            return !sampleDue;
        }
        return true;
    }

    /**
     * Holds the totals for one summary window; startedAt of -1 means the window is empty, and the
     * first add opens it at that call's time.
     */
    static final class Minute {
        long startedAt = -1;
        int playlists, pieces, lines;
        long bytes, longestReadGapMs, slowestFirstByteMs, slowestOpenMs;

        void add(String event, long now) {
            if (startedAt < 0) startedAt = now;
            lines++;
            String n = LogLess.name(event);
            if (n.equals("media_response")) {
                // Any response whose text contains "mpegurl" is counted as a playlist, and every
                // other response as a piece.
                if (event.contains("mpegurl")) playlists++; else pieces++;
                // A missing field yields -1, which cannot beat the starting value of 0, so the
                // maximum stays unchanged.
                slowestOpenMs = Math.max(slowestOpenMs, LogLess.field(event, "openMs"));
            }
            if (n.equals("media_first_byte")) slowestFirstByteMs = Math.max(slowestFirstByteMs,
                    LogLess.field(event, "elapsedMs"));
            if (n.equals("media_closed")) {
                long b = LogLess.field(event, "bytes");
                // Only positive byte counts are added, so a missing field (-1) is not subtracted.
                if (b > 0) bytes += b;
            }
            longestReadGapMs = Math.max(longestReadGapMs, LogLess.field(event, "maxReadMs"));
        }

        /**
         * For example, a window started at 1000 becomes due at now=61000.
         */
        boolean due(long now) {
            return startedAt >= 0 && now - startedAt >= SUMMARY_EVERY_MS;
        }

        String line(long now) {
            return "media_minute lines=" + lines + " pieces=" + pieces + " playlists=" + playlists
                    + " bytes=" + bytes + " slowestOpenMs=" + slowestOpenMs
                    + " slowestFirstByteMs=" + slowestFirstByteMs
                    + " longestReadGapMs=" + longestReadGapMs + " spanMs=" + (now - startedAt);
        }

        /**
         * After this, the next add restarts the window at its own timestamp rather than the
         * previous start time.
         */
        void reset() { startedAt = -1; playlists = pieces = lines = 0; bytes = longestReadGapMs = 0; slowestFirstByteMs = slowestOpenMs = 0; }
    }
}
