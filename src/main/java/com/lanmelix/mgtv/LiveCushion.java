package com.lanmelix.mgtv;

/**
 * Adaptive live buffer target, with hysteresis.
 * <p>
 * The cushion target is normally 13 s. After any trouble it rises to 25 s
 * for two minutes, then eases at 19 s for another two minutes before
 * returning to normal. A new channel forgets earlier trouble.
 */
final class LiveCushion {

    static final int NORMAL = 13;
    static final int UNSTABLE = 25;
    static final int EASING = 19;

    static final long EASE_MS = 120_000L;

    /**
     * Most recent measured arrival ratio; negative while unknown.
     */
    static volatile double arrivalRatio = -1.0;

    /**
     * Starts at 5 s, the same value resumeUs returns while the arrival ratio is unknown.
     */
    static volatile long lastNeedUs = 5_000_000L;

    private long troubleAt = -1;

    /**
     * A fresh channel starts without the previous channel's trouble history.
     */
    void newChannel() {
        troubleAt = -1;
    }

    void trouble(long at) {
        troubleAt = at;
    }

    boolean unstable(long now) {
        // A troubleAt of -1 means no trouble since the last channel change.
        return troubleAt >= 0 && now - troubleAt < EASE_MS;
    }

    /**
     * True when a known arrival ratio is below 95 % of real time.
     */
    static boolean slow(double ratio) {
        return ratio >= 0.0 && ratio < 0.95;
    }

    /**
     * Buffer needed before a drained player resumes: more for slower
     * measured arrival, never less than 1 s and never more than one second
     * below the target.
     */
    static long resumeUs(double ratio, int targetSeconds) {
        long wantUs;
        if (ratio < 0) {
            wantUs = 5_000_000L;
        } else if (ratio >= 1.2) {
            wantUs = 3_000_000L;
        } else if (ratio >= 1.0) {
            wantUs = 4_000_000L;
        } else if (ratio >= 0.85) {
            wantUs = 6_000_000L;
        } else {
            wantUs = 8_000_000L;
        }
        // The cap is one second below the target, and targets under 2 count as 2, so the cap never
        // falls below the 1 s floor. Ratio 0.9 with target 13 gives 6 s. Ratio 0.5 with target 5
        // gives 4 s, not 8 s.
        return Math.max(1_000_000L, Math.min(wantUs, (Math.max(2, targetSeconds) - 1) * 1_000_000L));
    }

    /**
     * Whether a cold tune has buffered enough to start playback.
     */
    static boolean startReady(long bufferedUs, long elapsedMs) {
        return bufferedUs >= startNeedUs(bufferedUs, elapsedMs);
    }

    /**
     * Start threshold from the fill rate since the first data arrived:
     * 1.5 s at 2x real time, 3 s at 1.5x, otherwise 5 s, dropping to 2 s
     * once 6 s have passed.
     */
    static long startNeedUs(long bufferedUs, long elapsedMs) {
        if (elapsedMs < 0) {
            return 5_000_000L;
        }
        // No elapsed time counts as an unlimited rate, so the 1.5 s threshold applies. For
        // example, 3,000 ms buffered in 1,500 ms is a rate of 2.0.
        double rate = elapsedMs == 0
                ? Double.MAX_VALUE : (bufferedUs / 1_000.0) / elapsedMs;
        if (rate >= 2.0) {
            return 1_500_000L;
        }
        if (rate >= 1.5) {
            return 3_000_000L;
        }
        return elapsedMs >= 6_000L ? 2_000_000L : 5_000_000L;
    }

    /**
     * Trouble 100 s ago gives 25 s, 200 s ago gives 19 s, and 300 s ago gives 13 s. A clock
     * reading earlier than troubleAt gives a negative age, which counts as unstable.
     */
    int target(long now) {
        if (troubleAt < 0) {
            return NORMAL;
        }
        long age = now - troubleAt;
        if (age < EASE_MS) {
            return UNSTABLE;
        }
        if (age < 2 * EASE_MS) {
            return EASING;
        }
        return NORMAL;
    }
}
