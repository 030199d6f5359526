package com.lanmelix.mgtv;

/**
 * Startup time budget for a live tune. The first limit is sixteen seconds;
 * a source that is still delivering data may extend it to thirty-two.
 */
final class LiveStartupDeadline {

    static final long FIRST_MS = 16_000L;
    static final long PATIENT_MS = 32_000L;
    static final long ANSWERING_WITHIN_MS = 10_000L;
    static final long RECENT_MS = 600_000L;

    private LiveStartupDeadline() {
    }

    /**
     * Whether an active, unpaused startup that has not reached ready has
     * used up the first limit.
     */
    static boolean expired(boolean loading, boolean acknowledged,
                           boolean observedReadiness, long elapsedMs) {
        // Uses the first 16 s limit.
        return expired(loading, acknowledged, observedReadiness, elapsedMs,
                FIRST_MS);
    }

    static boolean expired(boolean loading, boolean acknowledged,
                           boolean observedReadiness, long elapsedMs,
                           long failureDeadlineMs) {
        // An elapsed time exactly equal to the limit counts as expired.
        return loading && !acknowledged && !observedReadiness
                && elapsedMs >= failureDeadlineMs;
    }

    /**
     * A source is answering when it has delivered bytes since the tune and
     * the last transfer was less than ten seconds ago.
     */
    static boolean answering(long bytesDeliveredSinceTune,
                             long msSinceLastTransfer) {
        // A negative time since the last transfer means unknown, so the source is not answering.
        return bytesDeliveredSinceTune > 0
                && msSinceLastTransfer >= 0
                && msSinceLastTransfer < ANSWERING_WITHIN_MS;
    }

    /**
     * Raises the limit to the patient one only for an answering source.
     */
    static long nextLimit(long currentLimit, boolean answering) {
        // The limit only rises, to 32 s. A limit already at or above 32 s is kept unchanged.
        if (currentLimit >= PATIENT_MS || !answering) {
            return currentLimit;
        }
        return PATIENT_MS;
    }

    /**
     * Allows a single reopen, and only when bytes have been delivered since
     * the tune.
     */
    static boolean reopenOnce(boolean used, long bytesDeliveredSinceTune) {
        return reopenOnce(used, bytesDeliveredSinceTune, false);
    }

    /**
     * Allows a single reopen when bytes have been delivered or the channel
     * played recently.
     */
    static boolean reopenOnce(boolean used, long bytesDeliveredSinceTune,
                              boolean knownReplay) {
        // A known replay allows the reopen even before any bytes have arrived.
        return !used
                && (bytesDeliveredSinceTune > 0 || knownReplay);
    }

    /**
     * Whether the same channel showed a picture within the last ten minutes.
     */
    static boolean playedRecently(String startedChannel,
                                  String recentlyRenderedChannel,
                                  long staggeredAt, long now) {
        // A non-positive staggeredAt means nothing rendered, and a null channel never matches. The
        // age must be strictly under ten minutes.
        return startedChannel != null
                && startedChannel.equals(recentlyRenderedChannel)
                && staggeredAt > 0
                && now - staggeredAt < RECENT_MS;
    }
}
