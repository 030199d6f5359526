package com.lanmelix.mgtv;

/**
 * Decides when playback in a short live window has fallen too far behind
 * live and should jump forward.
 */
final class LiveWindowPolicy {

    static final long SHORT_WINDOW_MS = 90_000;
    static final long MIN_GAP_MS = 20_000;
    private LiveWindowPolicy() {
    }

    /**
     * Returns the destination for a jump, or -1 when no jump is needed: only
     * when more than two thirds of the window are behind live, playback is
     * stalled or has less than 1.5 s ahead, and the last jump was at least
     * {@link #MIN_GAP_MS} ago.
     */
    static long jumpTo(long reportedWindowMs, long behindMs, long aheadMs,
                       boolean showsStall, long targetMs, long sinceJumpMs) {
        // An unknown window, a negative lag, or a jump less than 20 s ago means no jump.
        if (reportedWindowMs <= 0 || behindMs < 0
                || sinceJumpMs < MIN_GAP_MS) {
            return -1;
        }
        // For a 60 s window, a jump needs more than 40 s behind live.
        if (behindMs <= reportedWindowMs * (2.0 / 3.0)) {
            return -1;
        }
        if (!showsStall && aheadMs >= 1_500) {
            return -1;
        }
        // The destination is measured from the window start, with the lag capped at half the
        // window. A 60 s window with a 13 s target gives 47 s, and a 20 s window gives 10 s.
        long behind = Math.min(targetMs, reportedWindowMs / 2);
        return Math.max(0, reportedWindowMs - behind);
    }
}
