package com.lanmelix.mgtv;

/**
 * Timing figures derived from renderer scheduling values, for diagnostics only.
 */
final class PlaybackTimingEvidence {
    // How far the player clock is past the media time at which the
    // renderer scheduled the next video frame. Long.MIN_VALUE when the
    // renderer values are missing or too far from now.
    static long clockMinusScheduledVideoMs(long clockMediaMs, long nextVideoTimeUs,
                                           long nextVideoReleaseNs, long nowNs,
                                           float speed) {
        if (nextVideoTimeUs < 0 || nextVideoReleaseNs < 0) return Long.MIN_VALUE;
        // A renderer timestamp from another timebase must not become
        // a believable multi-year delta.
        if (Math.abs(nowNs - nextVideoReleaseNs) > 2_000_000_000L) {
            return Long.MIN_VALUE;
        }
        // Extrapolate the scheduled video time linearly from its release
        // time to now at the playback speed.
        long renderMediaMs = nextVideoTimeUs / 1000 +
                Math.round((nowNs - nextVideoReleaseNs) / 1_000_000.0d * speed);
        return clockMediaMs - renderMediaMs;
    }

    // The scheduled video time is not a sampled presentation, so this
    // makes no physical AV sync claim.
    static String evidence(long clockMediaMs, long nextVideoTimeUs,
                           long nextVideoReleaseNs, long nowNs, float speed) {
        long delta = clockMinusScheduledVideoMs(
                clockMediaMs, nextVideoTimeUs, nextVideoReleaseNs, nowNs, speed);
        return " clockMinusScheduledVideoMs=" + (delta == Long.MIN_VALUE ? "unknown" : delta)
                + " physicalAvSyncMeasured=false";
    }
}
