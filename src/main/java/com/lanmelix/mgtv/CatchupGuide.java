package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The guide-grid window model for catch-up: which programmes the grid may show and how a
 * half-hour paging window moves within the provider's archive. Pure arithmetic.
 */
final class CatchupGuide {
    static final long HALF_HOUR_MS = 30 * 60 * 1000L;
    static final int MAX_DAYS = 3;

    static final long DAY_MS = 24 * 60 * 60 * 1000L;

    static final long LOOKBACK_IDLE_MS = 2 * 60 * 1000L;

    static final long REFRESH_MS = 30 * 60 * 1000L;

    private CatchupGuide() {
    }

    /**
     * The oldest window start: the first half-hour boundary after the earliest archived instant
     * plus a 5-minute margin.
     */
    static long earliestWindow(long now, int maxDays) {
        // Example: earliest plus 5 minutes at 10:17 gives 10:30; at exactly 10:30 it gives 11:00,
        // so the window never starts at the margin itself.
        return ((earliest(now, maxDays) + 300_000L) / HALF_HOUR_MS + 1) * HALF_HOUR_MS;
    }

    /** The oldest instant the archive reaches, with the provider's days capped at MAX_DAYS. */
    static long earliest(long now, int maxDays) {
        // Days are clamped to 0..MAX_DAYS; zero or negative makes the earliest instant now.
        final int days = Math.max(0, Math.min(MAX_DAYS, maxDays));
        return now - days * DAY_MS;
    }

    /**
     * A programme is kept only when it has already ended and started inside the provider's window,
     * with a 5-minute margin.
     */
    static boolean keep(long startMs, long endMs, long now, int maxDays) {
        // A start of 0 or less counts as unknown; programmes still airing or with no length are
        // dropped.
        return startMs > 0 && endMs > startMs && endMs <= now
                && startMs >= earliest(now, maxDays) + 300_000L;
    }

    /** The previous page, or the current one when going back would pass the earliest window. */
    static long stepBack(long windowStart, long now, int maxDays) {
        final long earliest = earliestWindow(now, maxDays);
        final long previous = windowStart - HALF_HOUR_MS;
        // At the floor the page stays put rather than being clamped to a partial step.
        return previous < earliest ? windowStart : previous;
    }

    /** The next page, never past the current window. */
    static long stepForward(long windowStart, long thisWindow) {
        return Math.min(thisWindow, CatchupGuide.HALF_HOUR_MS + windowStart);
    }

    /** Start and end times of a guide entry. */
    interface Times<T> {
        long start(T entry);

        long end(T entry);
    }

    /**
     * Overlays a channel's catch-up entries onto its current guide: a catch-up entry is added only
     * when it overlaps no guide entry. The result is sorted by start.
     */
    static <T> ArrayList<T> merge(List<T> live, List<T> catchup, Times<T> times) {
        final ArrayList<T> merged = new ArrayList<>(live);
        if (catchup != null) {
            for (T c : catchup) {
                boolean overlapsLive = false;
                for (T entry : live) {
                    // Half-open overlap: an entry ending exactly when another starts does not
                    // overlap. Catch-up entries are not checked against each other.
                    if (times.start(c) < times.end(entry) && times.start(entry) < times.end(c)) {
                        overlapsLive = true;
                        break;
                    }
                }
                if (!overlapsLive) {
                    merged.add(c);
                }
            }
        }
        // The sort is stable, so on equal starts live entries stay ahead of catch-up ones.
        Collections.sort(merged, (a, b) -> Long.compare(times.start(a), times.start(b)));
        return merged;
    }
}
