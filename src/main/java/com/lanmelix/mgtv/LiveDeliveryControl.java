package com.lanmelix.mgtv;

/**
 * Delivery diagnostics exposed by a live source.
 */
interface LiveDeliveryControl {

    /**
     * Milliseconds since the source last completed a read; negative when
     * unknown.
     */
    long idleReadAgeMs(long nowUptimeMs);

    /**
     * Longest completed-read wait observed for this source.
     */
    default long completedReadWaitMs() {
        // Zero adds nothing to the minimum idle time for sources that do not track read waits.
        return 0;
    }

    /**
     * Aborts the read only when it has stayed idle for at least
     * {@code minimumIdleMs}.
     */
    boolean interruptStalledRead(long nowUptimeMs, long minimumIdleMs);

    /**
     * A lease without delivery control reports -1, the same as an unknown idle age.
     */
    static long idle(Object lease, long nowUptimeMs) {
        return lease instanceof LiveDeliveryControl
                ? ((LiveDeliveryControl) lease).idleReadAgeMs(nowUptimeMs) : -1;
    }

    /**
     * A lease without delivery control can never be reconnected.
     */
    static boolean reconnect(Object lease, long nowUptimeMs,
                             long minimumIdleMs) {
        return lease instanceof LiveDeliveryControl
                && ((LiveDeliveryControl) lease)
                .interruptStalledRead(nowUptimeMs, minimumIdleMs);
    }

    /**
     * Zero for other leases, so they never raise the observed wait.
     */
    static long completedWait(Object lease) {
        return lease instanceof LiveDeliveryControl
                ? ((LiveDeliveryControl) lease).completedReadWaitMs() : 0;
    }
}
