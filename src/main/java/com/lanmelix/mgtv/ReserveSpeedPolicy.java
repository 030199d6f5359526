package com.lanmelix.mgtv;

/**
 * Decides how fast to play from how much is buffered and how much is wanted:
 * slow down to build the reserve, then hold at 1.0x.
 */
final class ReserveSpeedPolicy {

    /** Rate while protecting a low buffer. */
    static final float PROTECT = 0.95f;

    /** Rate while building the reserve. */
    static final float BUILD = 0.95f;

    static final float NORMAL = 1.0f;

    /** Protection is entered below this buffered age. */
    static final long DRAIN_ENTER_MS = 5_000;

    /** Protection ends once the buffered age reaches this. */
    static final long DRAIN_EXIT_MS = 9_000;

    /** After playback starts, the speed is left alone for this long. */
    static final long SETTLE_MS = 3_000;

    /** Cap on the reserve target. */
    static final long MAX_RESERVE_TARGET_MS = 24_000;

    /** Band below the target inside which the current speed holds. */
    static final long BUILD_HYSTERESIS_MS = 2_000;

    /**
     * @param aheadMs      current buffered-ahead age
     * @param playing      whether playback is running
     * @param realTimeSource whether the source is real-time; only then is a
     *     reserve built
     * @param targetSeconds the tuned load target in seconds
     */
    float decide(long nowMs, long aheadMs, boolean playing,
                 boolean realTimeSource, int targetSeconds) {
        // Stopping resets the settle clock and protection, so each new start waits SETTLE_MS
        // again.
        if (!playing) {
            playingSinceMs = -1;
            protecting = false;
            return speed = NORMAL;
        }
        if (playingSinceMs < 0) playingSinceMs = nowMs;
        // Inside the settle window the previous speed is returned unchanged.
        if (nowMs - playingSinceMs < SETTLE_MS) return speed;

        // Protection has hysteresis. It starts below 5 s and ends only at 9 s, so 7 s stays
        // protected once entered.
        long target = reserveTargetMs(realTimeSource, targetSeconds);
        // Protection is the bottom rung and always available, reserve or not.
        if (aheadMs < DRAIN_ENTER_MS) protecting = true;
        else if (protecting && aheadMs >= DRAIN_EXIT_MS) protecting = false;
        if (protecting) return speed = PROTECT;
        if (target <= 0) return speed = NORMAL;

        // With an 18 s target, under 16 s slows down, 18 s or more returns to 1.0x, and 16 to 18 s
        // keeps the current speed.
        if (aheadMs < target - BUILD_HYSTERESIS_MS) speed = PROTECT;
        else if (aheadMs >= target) speed = NORMAL;
        if (speed == PROTECT) speed = BUILD;
        // Inside the [target - H, target) band the speed holds.
        return speed;
    }

    /** The reserve target in ms, or 0 when the source is not real-time or the
     *  target would be under 6 s. */
    static long reserveTargetMs(boolean realTimeSource, int targetSeconds) {
        if (!realTimeSource) return 0;
        // For example, 20 s gives 18 000 ms, 30 s is capped at 24 000, and 7 s gives 5 000, which
        // becomes 0.
        long target = Math.min(MAX_RESERVE_TARGET_MS, (targetSeconds - 2) * 1000L);
        return target >= 6_000L ? target : 0;
    }

    private boolean protecting;

    private long playingSinceMs = -1;

    float speed() {
        return speed;
    }

    private float speed = NORMAL;
}
