package com.lanmelix.mgtv;

/**
 * Detects a queue reset: playback that had passed ten seconds suddenly
 * reports a position below five seconds while at least 45 s are buffered
 * ahead and at most 1 MiB is allocated.
 */
final class LiveQueueResetGuard {

    private long last = -1;
    private boolean invalid;

    synchronized void reset() {
        last = -1;
        invalid = false;
    }

    /**
     * Observes one presented decoder position and returns true once a queue
     * reset has been detected, until {@link #reset()}.
     */
    synchronized boolean observe(long aheadMs, long positionMs,
                                 int allocatedBytes) {
        // Negative positions are ignored and leave the last position unchanged.
        if (positionMs < 0) {
            return invalid;
        }
        // Because last starts at -1, the first observation can never trigger a reset.
        if (last >= 10_000 && positionMs < 5_000
                && aheadMs >= 45_000
                && allocatedBytes <= 1024 * 1024) {
            invalid = true;
        }
        // Once a reset is detected, last is frozen, so the result stays true until reset().
        if (!invalid) {
            last = positionMs;
        }
        return invalid;
    }
}
