package com.lanmelix.mgtv;

/**
 * Sizes one request for a currently empty live queue.
 */
final class LivePrefillPolicy {

    static final long MIN_TICKET_MS = 15_000L;
    static final long MAX_TICKET_MS = 75_000L;
    static final long EXTRA_MS = 20_000L;

    private LivePrefillPolicy() {
    }

    /**
     * 15 seconds while not ended; otherwise 20 seconds plus what is already
     * queued ahead, clamped to 15..75 seconds.
     */
    static long ticketMs(boolean ended, long queuedAheadMs) {
        if (!ended) {
            return MIN_TICKET_MS;
        }
        // A negative queue counts as zero. 30 s queued gives 50 s, and 60 s queued is capped at 75
        // s.
        long extraMs = Math.max(0, queuedAheadMs);
        return Math.max(MIN_TICKET_MS,
                Math.min(MAX_TICKET_MS, EXTRA_MS + extraMs));
    }
}
