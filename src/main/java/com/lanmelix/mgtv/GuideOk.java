package com.lanmelix.mgtv;

/** Decisions behind OK on a static EPG cell. */
final class GuideOk {
    static final long HOLD_MS = 550;
    static final long WINDOW_MS = 5400000L;

    private GuideOk() {}

    /** OK opens a details sheet only for a valid programme that starts in the
     *  future and was focused before it starts. */
    static boolean opensDetails(long start, long end, long focusedAt, long now) {
        // A zero start, or an end not after start, never opens details.
        return start > 0 && end > start && start > now && focusedAt > now;
    }
}
