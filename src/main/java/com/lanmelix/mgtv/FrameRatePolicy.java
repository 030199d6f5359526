package com.lanmelix.mgtv;

/**
 * Pure frame-rate reconciliation: snaps measured rates to broadcast rates and
 * only chooses another display mode when the current refresh rate is not a
 * clean multiple of the content rate.
 */
final class FrameRatePolicy {
    /**
     * The rates a measured frame rate can snap to. 23.976 and 24 differ by only about 0.1%, so the
     * nearest rate wins, not the first one listed.
     */
    static final float[] BROADCAST_RATES = {
            23.976f, 24f, 25f, 29.97f, 30f, 48f, 50f, 59.94f, 60f
    };
    private static final float SNAP_TOLERANCE = 0.03f;
    private static final float MULTIPLE_TOLERANCE = 0.01f;

    private FrameRatePolicy() { }

    static float snap(double measuredFps) {
        if (measuredFps <= 0) return 0f;
        float best = 0f;
        double bestError = Double.MAX_VALUE;
        for (float rate : BROADCAST_RATES) {
            // The error is relative to the candidate rate. A measured 23.98 is 0.00017 from 23.976
            // and 0.00083 from 24, so it snaps to 23.976.
            double error = Math.abs(measuredFps - rate) / rate;
            if (error < bestError) {
                bestError = error;
                best = rate;
            }
        }
        // Beyond 3% the rate counts as unknown. For example, 26 is 4% from 25, so it returns 0.
        return bestError <= SNAP_TOLERANCE ? best : 0f;
    }

    static float measure(long startFrames, long endFrames,
                         long startPositionMs, long endPositionMs) {
        long frames = endFrames - startFrames;
        long mediaMs = endPositionMs - startPositionMs;
        // Returns 0 (unknown) unless frames advanced and the media span is 2 to 20 seconds
        // inclusive.
        if (frames <= 0 || mediaMs < 2000 || mediaMs > 20000) return 0f;
        return snap(frames * 1000.0 / mediaMs);
    }

    /** True when refreshHz is within tolerance of an exact integer multiple. */
    static boolean smooth(float refreshHz, float contentFps) {
        // An unknown, zero, negative or NaN rate counts as smooth, so no mode switch is attempted.
        // Negating the comparison is what catches NaN.
        if (!(refreshHz > 0) || !(contentFps > 0)) return true;
        double ratio = refreshHz / contentFps;
        long multiple = Math.round(ratio);
        // A refresh below half the content rate rounds to multiple 0 and is never smooth.
        if (multiple < 1) return false;
        // For 60 Hz and 23.976 fps, the ratio is 2.5025 and rounds to 3, giving an error of 0.199,
        // so it is not smooth. For 59.94 Hz and 29.97 fps, the ratio is exactly 2 and the error is
        // 0.
        return Math.abs(ratio - multiple) / ratio <= MULTIPLE_TOLERANCE;
    }

    /** Exact-multiple error for a refresh rate (0 = perfect match). */
    static double multipleError(float refreshHz, float contentFps) {
        double ratio = refreshHz / contentFps;
        // The multiple is at least 1. A refresh of 24 Hz for 60 fps gives a ratio of 0.4 against
        // 1, an error of 1.5.
        long multiple = Math.max(1, Math.round(ratio));
        return Math.abs(ratio - multiple) / ratio;
    }

    /**
     * Choose a same-resolution display mode for content fps, or -1 when the
     * current mode is already smooth or no mode fits.
     */
    static int pickMode(int currentWidth, int currentHeight, float currentRefreshHz,
                        float contentFps, int[] modeIds, int[] widths, int[] heights,
                        float[] refreshHz) {
        // If the current refresh already fits, -1 means keep the current mode.
        if (contentFps <= 0 || smooth(currentRefreshHz, contentFps)) return -1;
        int best = -1;
        double bestError = Double.MAX_VALUE;
        float bestClock = Float.MAX_VALUE;
        for (int i = 0; i < modeIds.length; i++) {
            // modeIds, widths, heights and refreshHz are parallel arrays indexed by i. Only modes
            // with the same resolution and a smooth refresh are candidates.
            if (widths[i] != currentWidth || heights[i] != currentHeight
                    || !smooth(refreshHz[i], contentFps)) continue;
            double error = multipleError(refreshHz[i], contentFps);
            // On equal error, prefer the lowest refresh rate.
            boolean epsilonBetter = error < bestError - 1e-4;
            // Errors within 1e-4 count as equal, so the lower refresh rate wins the tie.
            boolean epsilonTie = Math.abs(error - bestError) <= 1e-4;
            if (epsilonBetter || (epsilonTie && refreshHz[i] < bestClock)) {
                bestError = error;
                bestClock = refreshHz[i];
                best = modeIds[i];
            }
        }
        // This is a mode id from modeIds, not an array index, or -1 when nothing qualified.
        return best;
    }
}
