package com.lanmelix.mgtv;

/**
 * Chooses how much buffer a live tune reserves before starting: none for a
 * recovery attempt, a quick start for a real-time source without a recent
 * queue depletion, and the full reserve otherwise.
 */
final class LiveStartupReservePolicy {

    /**
     * How long a queue depletion counts as recent: one week.
     */
    static final long HISTORY_MS = 604_800_000L;
    static final int RESERVE_MS = 8_000;
    static final int QUICK_START_MS = 2_000;

    private LiveStartupReservePolicy() {
    }

    static int reserveMs(long nowMs, long lastDepletionMs,
                         boolean recoveryAttempt) {
        // Without the real-time flag this always returns the full 8 s reserve, except during
        // recovery.
        return reserveMs(nowMs, lastDepletionMs, recoveryAttempt, false);
    }

    static int reserveMs(long nowMs, long lastDepletionMs,
                         boolean recoveryAttempt, boolean instrumentedRealTime) {
        // A recovery attempt reserves nothing, whatever the depletion history.
        if (recoveryAttempt) {
            return 0;
        }
        if (recentDepletion(nowMs, lastDepletionMs)
                || !instrumentedRealTime) {
            return RESERVE_MS;
        }
        return QUICK_START_MS;
    }

    static boolean recentDepletion(long nowMs, long lastDepletionMs) {
        // Zero means no recorded depletion. A future time is not recent, and an age of exactly one
        // week still counts.
        return lastDepletionMs > 0
                && nowMs >= lastDepletionMs
                && nowMs - lastDepletionMs <= HISTORY_MS;
    }

    /**
     * Diagnostic label for the reserve choice.
     */
    static String reason(long nowMs, long lastDepletionMs,
                         boolean instrumentedRealTime) {
        if (recentDepletion(nowMs, lastDepletionMs)) {
            return "recent_queue_depletion";
        }
        // The recovery case is not considered here, so the label can name a reserve that reserveMs
        // did not use.
        return instrumentedRealTime
                ? "quick_start_then_build" : "fills_at_network_speed";
    }

    /**
     * Converts milliseconds to microseconds, capped at the target depth and
     * never below one second.
     */
    static long thresholdUs(int millis, int maxTargetSeconds) {
        // 8,000 ms with target 13 gives 8 s, and with target 5 gives 5 s. Zero ms rises to 1 s.
        // The long casts avoid int overflow.
        return Math.max(1_000_000L, Math.min((long) millis * 1_000,
                (long) Math.max(1, maxTargetSeconds) * 1_000_000));
    }
}
