package com.lanmelix.mgtv;

/**
 * Conservative recovery guard for live transfers.
 * <p>
 * A stalled read may only be reconnected once it has been idle longer than
 * both a fixed minimum and the longest completed read wait seen so far.
 */
final class LiveDeliveryRecoveryPolicy {

    static final long MIN_IDLE_MS = 10_000;

    private long observedReadWait;
    private long windowStart = -1;
    private int attempts;

    void observedRead(long waitMs) {
        // Keeps only the longest wait seen. Negative waits count as zero.
        observedReadWait = Math.max(observedReadWait, Math.max(0, waitMs));
    }

    long minimumIdleMs() {
        // A longest wait of 9 s gives 11 s. Any wait below 8 s leaves the 10 s floor in force.
        return Math.max(MIN_IDLE_MS, observedReadWait + 2_000);
    }

    /**
     * Allows at most two reconnects per five-minute window, and only while
     * 2 to 4 seconds are still buffered ahead.
     */
    boolean eligible(long nowUptimeMs, long idleMs, long aheadMs,
                     boolean preparedAndLoading) {
        // The window runs from the first reconnect and is cleared here even when this call returns
        // false.
        if (windowStart >= 0 && nowUptimeMs - windowStart >= 300_000) {
            windowStart = -1;
            attempts = 0;
        }
        return preparedAndLoading
                && idleMs >= minimumIdleMs()
                && aheadMs >= 2_000
                && aheadMs <= 4_000
                && attempts < 2;
    }

    void started(long nowUptimeMs) {
        // Later attempts in the same window do not move its start, so the window cannot be
        // extended.
        if (windowStart < 0) {
            windowStart = nowUptimeMs;
        }
        attempts++;
    }

    int attempts() {
        return attempts;
    }
}
