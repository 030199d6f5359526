/*
 * Validates offline Kids viewing allocations and measures them against the local elapsed clock.
 * receive turns the server's now/expiry pair into a deadline on that clock and subtracts the
 * request's round trip, so the local window is never longer than the one the server granted. check
 * compares an Allocation with the current viewer, boot and elapsed time, and returns the first
 * failing reason or the milliseconds still playable. Allocation fields are final, so usage
 * advances only through withUsage, which builds a new instance.
 */
package com.lanmelix.mgtv;

/**
 * Offline Kids time allocations, checked against the viewer identity, the boot
 * they were received in and the monotonic clock. The server's expiry is turned
 * into an elapsed-time deadline when the allocation is received.
 */
final class KidsOfflineAllowance {
    /**
     * check tests these in a fixed order: content, allocation presence, viewer, boot/clock,
     * window. ALLOCATION_SPENT is returned only when every earlier test passes, and ALLOWED only
     * when time is left.
     */
    enum Reason { ALLOWED, CONTENT_NOT_APPROVED, NO_ALLOCATION, WRONG_VIEWER, RECONNECT_REQUIRED, WINDOW_ENDED, ALLOCATION_SPENT }

    static final class Allocation {
        final String id;
        final String household, profile, device, boot;
        final long grantedMs, usedMs, receivedElapsedMs, deadlineElapsedMs;

        Allocation(String id, String household, String profile, String device,
                   String boot, long grantedMs, long usedMs, long receivedElapsedMs,
                   long deadlineElapsedMs) {
            // The constructor enforces 0 <= usedMs <= grantedMs and a deadline strictly after
            // receipt, so every allocation starts with an open window.
            if (empty(id) || empty(household) || empty(profile) || empty(device)
                    || empty(boot) || grantedMs <= 0 || usedMs < 0 || usedMs > grantedMs
                    || receivedElapsedMs < 0 || deadlineElapsedMs <= receivedElapsedMs) {
                throw new IllegalArgumentException("Invalid Kids time allocation");
            }
            this.id = id; this.household = household; this.profile = profile;
            this.device = device; this.boot = boot; this.grantedMs = grantedMs;
            this.usedMs = usedMs; this.receivedElapsedMs = receivedElapsedMs;
            this.deadlineElapsedMs = deadlineElapsedMs;
        }

        Allocation withUsage(long next) {
            // Usage may only grow within the grant. For example, with used 500 and granted 1000, a
            // next of 400 or 1001 throws, while 1000 is accepted.
            if (next < usedMs || next > grantedMs) {
                throw new IllegalArgumentException("Kids usage cannot move backward or exceed the allocation");
            }
            return new Allocation(id, household, profile, device, boot, grantedMs,
                    next, receivedElapsedMs, deadlineElapsedMs);
        }
    }

    static final class Decision {
        final Reason reason; final long remainingMs;
        Decision(Reason reason, long remainingMs) { this.reason = reason; this.remainingMs = remainingMs; }
        boolean allowed() { return reason == Reason.ALLOWED; }
    }

    static Decision check(Allocation allocation, boolean contentApproved, String household,
                          String profile, String device, String boot, long nowElapsedMs) {
        if (!contentApproved) return new Decision(Reason.CONTENT_NOT_APPROVED, 0);
        if (allocation == null) return new Decision(Reason.NO_ALLOCATION, 0);
        if (!allocation.household.equals(household) || !allocation.profile.equals(profile)
                || !allocation.device.equals(device)) return new Decision(Reason.WRONG_VIEWER, 0);
        // Elapsed times are only comparable within one boot. A different or missing boot, or a
        // clock earlier than the receipt time, forces a reconnect instead of trusting the
        // deadline.
        if (empty(boot) || !allocation.boot.equals(boot)
                || nowElapsedMs < allocation.receivedElapsedMs) return new Decision(Reason.RECONNECT_REQUIRED, 0);
        if (nowElapsedMs >= allocation.deadlineElapsedMs) return new Decision(Reason.WINDOW_ENDED, 0);
        // The result is the smaller of the unspent grant and the time left in the window. For
        // example, granted 600000, used 540000, deadline 1000000, now 980000 gives min(60000,
        // 20000) = 20000. Because the window check already passed, remaining is 0 only when usedMs
        // equals grantedMs.
        long remaining = Math.min(allocation.grantedMs - allocation.usedMs,
                allocation.deadlineElapsedMs - nowElapsedMs);
        return new Decision(remaining > 0 ? Reason.ALLOWED : Reason.ALLOCATION_SPENT, remaining);
    }

    static Allocation receive(String id, String household, String profile, String device,
                              String boot, long grantedMs, long usedMs,
                              long authoritativeNowMs, long authoritativeExpiresMs,
                              long requestStartedElapsedMs, long receivedElapsedMs) {
        if (requestStartedElapsedMs < 0 || receivedElapsedMs < requestStartedElapsedMs
                || authoritativeNowMs < 0 || authoritativeExpiresMs <= authoritativeNowMs) {
            throw new IllegalArgumentException("Expired or invalid Kids allocation");
        }
        // For example, server now 10000 and expiry 3610000, with the request started at elapsed
        // 50000 and received at 52000, give a lifetime of 3600000 - 2000 = 3598000 and a deadline
        // of 3650000.
        long lifetimeMs = authoritativeExpiresMs - authoritativeNowMs
                - (receivedElapsedMs - requestStartedElapsedMs);
        // This guard keeps receivedElapsedMs + lifetimeMs from overflowing a long.
        if (lifetimeMs <= 0 || Long.MAX_VALUE - receivedElapsedMs < lifetimeMs) {
            throw new IllegalArgumentException("Expired Kids allocation");
        }
        return new Allocation(id, household, profile, device, boot, grantedMs, usedMs,
                receivedElapsedMs, receivedElapsedMs + lifetimeMs);
    }

    private static boolean empty(String value) { return value == null || value.isEmpty(); }
}
