package com.lanmelix.mgtv;

/** Plain-English text for the player's ahead-buffer meter. */
final class AheadText {
    private AheadText() {
    }

    static String describe(long readyMs, int goalSeconds, boolean waiting) {
        // Whole seconds, truncated, with negative input treated as zero.
        long s = Math.max(0L, readyMs) / 1000L;
        if (waiting) return s + " s · waiting for video";
        // Within a second of the goal counts as full, so 29.9 s against a 30 s goal shows "29 s ·
        // full".
        if (s >= goalSeconds - 1) return s + " s · full";
        if (readyMs < 3000L) return s + " s · low";
        return s + " s of " + goalSeconds + " s";
    }

    /** Short label for the subtle bar over the video. */
    static String bar(long readyMs, boolean waiting) {
        long s = Math.max(0L, readyMs) / 1000L;
        if (waiting) return s + " s ready · waiting for video";
        if (readyMs < 3000L) return s + " s ready · low";
        return s + " s ready";
    }

    /** How many pixels of the subtle bar to fill: a 7%-of-scale band scaled by
     *  ready/goal, minimum 1/200 of the scale once anything is ready. */
    static int barPiece(long readyMs, int goalSeconds, int scale) {
        if (readyMs <= 0L) return 0;
        // The goal is floored at 1 s so a zero goal cannot divide by zero.
        double fill = Math.min(1.0, readyMs / (Math.max(1, goalSeconds) * 1000.0));
        // Example: scale 1000, goal 30 s, 15 s ready gives fill 0.5 and 35 px; never below 5 px.
        return Math.max(scale / 200, (int) Math.round(scale * fill * 0.07));
    }

    /** Loading wording; the ready amount is capped at what is needed. */
    static String loading(long readyMs, long needMs) {
        if (readyMs <= 0L) return "Waiting for video…";
        return seconds(Math.min(readyMs, needMs)) + " of " + seconds(needMs) + " ready";
    }

    static int loadingPercent(long readyMs, long needMs) {
        return needMs <= 0L ? 100 : (int) Math.max(0L, Math.min(100L, readyMs * 100L / needMs));
    }

    private static String seconds(long ms) {
        // Below 10 s, a fractional value gets one decimal: 2450 ms rounds to 25 tenths, shown as
        // "2.5 s".
        if (ms < 10000L && ms % 1000L != 0L) {
            long tenths = Math.round(ms / 100.0);
            return (tenths / 10L) + "." + (tenths % 10L) + " s";
        }
        return (ms / 1000L) + " s";
    }
}
