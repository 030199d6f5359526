package com.lanmelix.mgtv;

import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counters for the run-health score's events. Increment-only until drained.
 */
final class ScoreEvents {

    /** One kind per counted event. */
    enum Kind {
        /** The buffer ran low while playing and then recovered. */
        CLOSE_CALL,
        /** A request timed out after running for a while. */
        STUCK_REQUEST,
        /** A cached stream address had expired. */
        EXPIRED_ADDRESS,
        /** Focus had to be rescued. */
        FOCUS_RESCUE,
        /** The system reported low memory. */
        LOW_MEMORY,
        /** Playback was rescued from a bad piece. */
        PIECE_RESCUE,
        /** Playback switched to another copy of the stream. */
        COPY_SWITCH,
        /** Playback returned from another copy to the original stream. */
        COPY_RETURN
    }

    /**
     * One counter per Kind, indexed by ordinal. Reordering Kind changes what each slot of a
     * drained array means.
     */
    private static final AtomicInteger[] counts = new AtomicInteger[Kind.values().length];

    static {
        for (int i = 0; i < counts.length; i++) counts[i] = new AtomicInteger();
    }

    private ScoreEvents() {}

    static void note(Kind k) {
        counts[k.ordinal()].incrementAndGet();
    }

    /** Counts since the previous drain, resetting atomically. */
    static int[] drain() {
        int[] n = new int[counts.length];
        // Each counter is swapped to zero on its own. A note landing mid-drain falls into this
        // drain or the next, never both, and is never lost.
        for (int i = 0; i < counts.length; i++) n[i] = counts[i].getAndSet(0);
        return n;
    }

    /** True when any count is above zero. */
    static boolean any(int[] n) {
        for (int v : n) if (v > 0) return true;
        return false;
    }

    /** Minimum age of a failed request before its timeout counts as stuck. */
    static final long STUCK_MS = 5_000;

    /** Walks a throwable's cause chain (depth-capped so a cause loop cannot spin)
     *  for a socket timeout. */
    static boolean timedOut(Throwable error) {
        // Twelve levels is the cap; a deeper timeout is not found.
        for (int depth = 0; error != null && depth < 12; depth++, error = error.getCause()) {
            if (error instanceof SocketTimeoutException) return true;
        }
        return false;
    }

    /** True when a failure both timed out and happened only after {@link #STUCK_MS},
     *  so an instant refusal is not counted as stuck. */
    static boolean stuckFailure(long elapsedMs, Throwable error) {
        return elapsedMs >= STUCK_MS && timedOut(error);
    }

    /**
     * Reports a close call once: the buffer dropped below {@link #LOW_MS} while
     * playing, then recovered to {@link #CLEAR_MS}.
     */
    static final class CloseCallWatch {
        /** Buffered age at which a low episode ends. */
        static final long CLEAR_MS = 8_000;

        /** Lowest buffered age seen during the current episode. */
        private long lowestMs = Long.MAX_VALUE;

        /** Whether a low episode is in progress. */
        private boolean low;

        /** Buffered age below which an episode starts. */
        static final long LOW_MS = 5_000;

        /** How long playback must have run before episodes are watched. */
        static final long SETTLE_MS = 15_000;

        long lowestMs() {
            return lowestMs;
        }

        /** Ends any in-progress episode and forgets the lowest age. */
        void reset() {
            low = false;
            lowestMs = Long.MAX_VALUE;
        }

        /** Forgets the lowest age without ending a live episode. */
        void clearLowest() {
            lowestMs = Long.MAX_VALUE;
        }

        /**
         * Returns true once per episode: on the first sample at or above CLEAR_MS after a dip
         * below LOW_MS. Samples from 5 to 8 s neither start nor end an episode.
         */
        boolean observe(long aheadMs, boolean playing, boolean stopped, long playingForMs) {
            // Not playing or stopped ends any episode, as reset() does.
            if (stopped || !playing) {
                low = false;
                lowestMs = Long.MAX_VALUE;
                return false;
            }
            // The first 15 s of playback are ignored, so start-up buffering is not counted as a
            // close call.
            if (playingForMs < SETTLE_MS) return false;
            if (aheadMs < LOW_MS) {
                low = true;
                lowestMs = Math.min(lowestMs, aheadMs);
                return false;
            }
            // lowestMs is kept after the true return so the caller can read the episode's low
            // point.
            if (low && aheadMs >= CLEAR_MS) {
                low = false;
                return true;
            }
            return false;
        }
    }
}
