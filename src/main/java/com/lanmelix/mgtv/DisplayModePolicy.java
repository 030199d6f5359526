/*
 * Picks a display mode id from parallel id, width, height and rate arrays, or returns -1 to keep
 * the current mode. The first pass picks the target height. The second pass scores the modes at
 * that height by closeness to the current rate, or by how well each rate fits the content's frame
 * rate when that rate is not smooth or matching is wanted.
 */
package com.lanmelix.mgtv;

/** Chooses a mode by resolution first, then by the best cadence at that resolution. */
final class DisplayModePolicy {
    private DisplayModePolicy() {}

    static int pick(int width, int height, float frameRate, boolean preferContentRate, int currentMode,
                    int currentWidth, int currentHeight, float currentRate, int[] ids,
                    int[] widths, int[] heights, float[] rates) {
        if (width <= 0 || height <= 0 || ids.length == 0) return -1;
        int limit = -1;
        int highest = -1;
        for (int i = 0; i < ids.length; i++) {
            // 1920x1080 gives 17280 >= 16200 and passes; 1440x1080 gives 12960 < 16200 and is
            // skipped.
            if (widths[i] * 9L < heights[i] * 15L) continue; // Skip modes narrower than 15:9.
            highest = Math.max(highest, heights[i]);
            // Picks the smallest height within 5% of the content height, so a 1030-line mode
            // covers 1080 because 1030*1.05 = 1081.5. If none is tall enough, the tallest mode is
            // used.
            if (heights[i] * 1.05 >= height && (limit < 0 || heights[i] < limit)) limit = heights[i];
        }
        if (limit < 0) limit = highest;
        if (limit < 0) return -1;
        boolean shouldMatch = preferContentRate && frameRate > 0F;
        float desiredRate = currentRate;
        // A rate of -1 selects the content-driven scoring branch below.
        if (shouldMatch && !FrameRatePolicy.smooth(currentRate, frameRate)) desiredRate = -1.0F;
        int best = -1;
        double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < ids.length; i++) {
            if (heights[i] != limit || widths[i] * 9L < heights[i] * 15L) continue;
            double score;
            if (desiredRate > 0F) {
                score = Math.abs(rates[i] - desiredRate);
                // Penalize modes that cannot play the content rate smoothly.
                if (shouldMatch && !FrameRatePolicy.smooth(rates[i], frameRate)) score += 1000D;
            } else {
                if (!FrameRatePolicy.smooth(rates[i], frameRate)) continue;
                // Multiple error dominates the score, and rate/1000 breaks ties toward the lower
                // refresh rate.
                score = FrameRatePolicy.multipleError(rates[i], frameRate) * 1000D + rates[i] / 1000D;
            }
            if (score < bestScore - 1e-9) { bestScore = score; best = ids[i]; }
        }
        if (best < 0 || best == currentMode) return -1;
        // A mode at the same height is only worth switching to when content-rate matching is
        // requested.
        if (heights[indexOf(ids, best)] == currentHeight && !shouldMatch) return -1;
        return best;
    }
    private static int indexOf(int[] ids, int id) { for (int i = 0; i < ids.length; i++) if (ids[i] == id) return i; return 0; }
}
