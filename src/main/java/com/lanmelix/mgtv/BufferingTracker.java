package com.lanmelix.mgtv;

import java.util.Locale;

/**
 * Watches playback stalls on one channel visit and produces buffering summaries.
 * <p>
 * Only stalls of {@code NOTICEABLE_MS} and up are counted. A summary is due once
 * a pause of {@code LONG_STOP_MS} or more was counted, or once
 * {@code REPORT_EVERY_MS} has passed since the window started; leaving the
 * channel finishes the visit with a last summary.
 */
final class BufferingTracker {
    /** Pauses shorter than this are not counted. */
    static final long NOTICEABLE_MS = 2_000L;
    /** Length of an observation window before its summary is due. */
    static final long REPORT_EVERY_MS = 600_000L;
    /** A pause at least this long makes the summary due at once. */
    static final long LONG_STOP_MS = 10_000L;
    /** Lowest cushion left when a counted pause began. */
    private long lowestBuffer = -1L;

    /** Told about every counted pause. */
    interface Listener {
        void pause(long pauseMs);
    }

    Listener listener;

    /** Immutable totals for the current or just-finished observation window. */
    static final class Summary {
        final String channel;
        final String quality;
        final int count;
        final int unrecovered;
        final long totalMs;
        final long longestMs;
        final long watchedMs;
        final long lowestBufferMs;

        Summary(String channel, String quality, int count, int unrecovered,
                long totalMs, long longestMs, long watchedMs, long lowestBufferMs) {
            this.channel = channel;
            this.quality = quality;
            this.count = count;
            this.unrecovered = unrecovered;
            this.totalMs = totalMs;
            this.longestMs = longestMs;
            this.watchedMs = watchedMs;
            this.lowestBufferMs = lowestBufferMs;
        }

        /** Normalizes the visit so short and hour-long playbacks produce comparable figures. */
        double perHour() {
            // Example: 3 pauses in 20 minutes (1,200,000 ms) give 3 × 3,600,000 / 1,200,000 = 9
            // per hour. No watched time gives 0.
            return watchedMs <= 0 ? 0 : (count * 3_600_000d) / watchedMs;
        }

        /** One-line summary in plain language. */
        String summaryLine() {
            // An empty channel name reads as "a channel".
            return "Buffering on " + (channel.isEmpty() ? "a channel" : channel) + ": "
                    + count + (count == 1 ? " time, " : " times, ")
                    + seconds(totalMs) + " (longest " + seconds(longestMs) + ")";
        }

        /** Multi-line details of the window. */
        String detail() {
            return "Channel: " + channel
                    + "\nWatched: " + minutes(watchedMs)
                    + "\nNoticeable buffering (" + (NOTICEABLE_MS / 1_000L)
                    + " s or more): " + count + (count == 1 ? " time" : " times")
                    + String.format(Locale.US, " (%.1f per hour)", perHour())
                    + "\nTotal: " + seconds(totalMs)
                    + " \u00b7 longest: " + seconds(longestMs)
                    + "\nCushion left when the pause began: "
                    + (lowestBufferMs < 0 ? "unknown"
                    : String.format(Locale.US, "%.1f s (lowest)",
                    lowestBufferMs / 1_000.0))
                    + "\nPicture: " + (quality.isEmpty() ? "unknown" : quality)
                    + "\nRecovered by itself: " + (count - unrecovered) + " of " + count
                    + (unrecovered > 0 ? " (still buffering when the channel was left)" : "");
        }
    }

    private String channel = "";
    private String quality = "";
    private boolean active;
    private long visitStart;
    private long totalMs;
    private long longestMs;
    private int count;
    /**
     * The current pause, measured but not yet counted — it counts only if it
     * reaches {@code NOTICEABLE_MS}.
     */
    private long stallStart = -1L;
    /** Cushion left when the pending pause began. */
    private long stallBuffer = -1L;
    /** Duration of the longest counted pause in this window. */
    private long lastStopMs;

    boolean active() {
        return active;
    }

    String channel() {
        return channel;
    }

    boolean sameVisit(String name) {
        return active && channel.equals(name == null ? "" : name);
    }

    void begin(String name, long now) {
        channel = name == null ? "" : name;
        quality = "";
        active = true;
        visitStart = now;
        lastStopMs = 0;
        stallStart = -1L;
        stallBuffer = -1L;
        lowestBuffer = -1L;
        totalMs = 0;
        longestMs = 0;
        count = 0;
    }

    void quality(String value) {
        if (value != null && !value.isEmpty()) quality = value;
    }

    void stalled(long now, long bufferedMs) {
        // A second stall signal while a pause is open keeps the first start time and cushion.
        if (!active || stallStart >= 0) return;
        stallStart = now;
        stallBuffer = bufferedMs;
    }

    void resumed(long now) {
        // A resume outside a visit, or without an open pause, is ignored.
        if (!active || stallStart < 0) return;
        add(now - stallStart);
        stallStart = -1L;
    }

    private void add(long duration) {
        // Shorter pauses leave the totals, the listener and the lowest cushion untouched.
        if (duration < NOTICEABLE_MS) return; // too short to count
        if (listener != null) {
            // A failing listener must not stop the pause from being counted.
            try { listener.pause(duration); } catch (RuntimeException ignored) { }
        }
        // The longest counted pause is kept, so a long pause followed by a short one still
        // makes the summary due by itself.
        lastStopMs = Math.max(lastStopMs, duration);
        count++;
        totalMs += duration;
        longestMs = Math.max(longestMs, duration);
        // The smallest cushion left when a pause began is the least safety
        // margin seen in this window.
        if (stallBuffer >= 0) {
            lowestBuffer = lowestBuffer < 0 ? stallBuffer : Math.min(lowestBuffer, stallBuffer);
        }
    }

    /** Returns a summary and starts a new window when a long pause or a full window is reached. */
    Summary dueNow(long now) {
        // Nothing is reported while a pause is still open.
        if (!active || count == 0 || stallStart >= 0
                || (lastStopMs < LONG_STOP_MS // no long pause yet...
                && now - visitStart < REPORT_EVERY_MS)) return null; // ...and the window is not over
        // Unrecovered is always 0 here, since an open pause returns null above.
        Summary value = new Summary(channel, quality, count, 0, totalMs, longestMs,
                Math.max(0, now - visitStart), lowestBuffer);
        // The next window starts now. The channel, the quality and the active state carry over.
        visitStart = now;
        totalMs = 0;
        longestMs = 0;
        count = 0;
        lowestBuffer = -1L;
        lastStopMs = 0;
        return value;
    }

    Summary finish(long now) {
        if (!active) return null;
        int unrecovered = 0;
        if (stallStart >= 0) {
            // A pause still open on leaving is counted if it is noticeable, and is marked as
            // unrecovered.
            long duration = now - stallStart;
            if (duration >= NOTICEABLE_MS) {
                add(duration);
                unrecovered = 1;
            }
            // A shorter open pause is dropped.
            stallStart = -1L;
        }
        active = false;
        // The visit ends even when no summary is returned.
        return count == 0 ? null : new Summary(channel, quality, count, unrecovered,
                totalMs, longestMs, Math.max(0, now - visitStart), lowestBuffer);
    }

    static String seconds(long ms) {
        // Rounds to whole seconds first: 59,600 ms gives "1 min 0 s", and 125,400 ms gives "2 min
        // 5 s".
        long s = Math.round(ms / 1_000.0);
        return (s < 60 ? s : (s / 60) + " min " + (s % 60)) + " s";
    }

    /** Whole minutes only — "2 min", not "2 min 14 s". */
    static String minutes(long ms) {
        // Truncates: 7,260,000 ms is 121 min, shown as "2 h 1 min". Anything under a minute shows
        // "0 min".
        long m = ms / 60_000L;
        return (m < 60 ? m : (m / 60) + " h " + (m % 60)) + " min";
    }
}
