package com.lanmelix.mgtv;

/**
 * Decides, from the playback position alone, that playback has stopped moving,
 * and reports one event per stoppage.
 */
final class PlaybackProgressWatch {
    /** How long the position must stand still before a stoppage is reported. */
    static final long STUCK_MS = 1500L;

    enum Change {
        /** Nothing worth reporting on this sample. */
        NONE,
        /** The position has been standing still for STUCK_MS. */
        STOPPED,
        /** A reported stoppage has ended. */
        RESUMED
    }

    /**
     * -1 means no sample has been seen since the last reset.
     */
    private long lastPosition = -1L;
    private long lastMoveAt = -1L;
    private boolean stopped;

    /** Forgets the last position and any stoppage in progress. */
    void reset() {
        lastPosition = -1L;
        lastMoveAt = -1L;
        stopped = false;
    }

    /**
     * Call once per sample. While not playing, state resets and RESUMED is reported only if a
     * stoppage was reported. A backward position, such as a seek, restarts measuring.
     */
    Change observe(long nowMs, long positionMs, boolean playing) {
        if (!playing) {
            boolean wasStopped = stopped;
            reset();
            return wasStopped ? Change.RESUMED : Change.NONE;
        }
        // No previous position, or the position went back: start measuring afresh.
        if (lastPosition < 0L || positionMs < lastPosition) {
            lastPosition = positionMs;
            lastMoveAt = nowMs;
            boolean wasStopped = stopped;
            stopped = false;
            return wasStopped ? Change.RESUMED : Change.NONE;
        }
        // Movement of 50 ms or less is treated as jitter, not progress.
        if (positionMs > lastPosition + 50L) {
            lastPosition = positionMs;
            lastMoveAt = nowMs;
            if (stopped) {
                stopped = false;
                return Change.RESUMED;
            }
            return Change.NONE;
        }
        // STOPPED is reported once. It stays set until movement, a backward position or not
        // playing.
        if (!stopped && nowMs - lastMoveAt >= STUCK_MS) {
            stopped = true;
            return Change.STOPPED;
        }
        return Change.NONE;
    }

    /** When the position last moved. */
    long stoppedSince() { return lastMoveAt; }
}
