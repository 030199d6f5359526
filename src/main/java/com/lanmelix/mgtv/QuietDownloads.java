/*
 * Pure checks that decide whether background downloads may run: none in the first 45 s after
 * start, and while playing only with enough media buffered ahead; the full-screen variants refuse
 * or add limits.
 */
package com.lanmelix.mgtv;

final class QuietDownloads {
    static final long START_GRACE_MS = 45_000L;
    static final long NEARBY_WATCHING_MS = 60L * 60L * 1000L;
    static final long SAFE_AHEAD_MS = 20_000L;
    static final long RUNNING_OUT_AHEAD_MS = 8_000L;
    static final long OVERDUE_MS = 24L * 60L * 60L * 1000L;
    static final long GUIDE_EVERY_MS = 6L * 60L * 60L * 1000L;
    private QuietDownloads() {}
    static boolean guideAllowed(boolean playing, long sinceStartMs, long ageMs,
                                boolean runningOut, long aheadMs) {
        // A guide refresh is due when running out, when its age is negative, or at six hours or
        // more: 7 h is due and 5 h is not. Running out also lowers the needed buffer from 20 s to
        // 8 s.
        boolean due = runningOut
                || ageMs < 0L || ageMs >= GUIDE_EVERY_MS;
        if (!due) return false;
        if (sinceStartMs < START_GRACE_MS) return false;
        if (!playing) return true;
        long floor = runningOut ? RUNNING_OUT_AHEAD_MS : SAFE_AHEAD_MS;
        return aheadMs >= floor;
    }
    static boolean guideAllowed(boolean playing, boolean fullScreen, long sinceStartMs,
                                long ageMs, boolean runningOut, long aheadMs) {
        return !fullScreen && guideAllowed(playing, sinceStartMs,
                ageMs, runningOut, aheadMs);
    }
    static boolean allowed(boolean playing, boolean fullScreen, long sinceStartMs,
                           long overdueMs, long aheadMs) {
        return !fullScreen && allowed(playing, sinceStartMs, overdueMs, aheadMs);
    }
    static boolean nearbyAllowed(boolean fullScreen, long sinceLastMs, long aheadMs) {
        if (!fullScreen) return true;
        // In full screen, a sinceLastMs from 0 up to just under one hour refuses; otherwise,
        // negative values included, 20 s of buffer ahead is required.
        boolean recentNearbyWatching = sinceLastMs >= 0L
                && sinceLastMs < NEARBY_WATCHING_MS;
        if (recentNearbyWatching) return false;
        return aheadMs >= SAFE_AHEAD_MS;
    }
    /**
     * While playing, this needs at least 24 h overdue and 20 s ahead; a negative overdueMs always
     * refuses.
     */
    static boolean allowed(boolean playing, long sinceStartMs, long overdueMs, long aheadMs) {
        if (overdueMs < 0L) return false;
        if (sinceStartMs < START_GRACE_MS) return false;
        if (!playing) return true;
        return overdueMs >= OVERDUE_MS && aheadMs >= SAFE_AHEAD_MS;
    }
}
