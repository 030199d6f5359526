/*
 * Judges whether ARGB logo pixels are light by averaging Rec. 601 luma weighted by alpha, skipping
 * pixels with alpha of 32 or less. The result is light when the average exceeds 170.
 */
package com.lanmelix.mgtv;

final class LogoBrightness {
    private LogoBrightness() {}

    static boolean isLight(int[] pixels) {
        long light = 0, weight = 0;
        for (int pixel : pixels) {
            int alpha = pixel >>> 24 & 0xff;
            if (alpha <= 32) continue;
            int r = pixel >> 16 & 0xff, g = pixel >> 8 & 0xff, b = pixel & 0xff;
            light += (299L * r + 587L * g + 114L * b) * alpha;
            weight += alpha;
        }
        return weight > 0 && light / weight / 1000 > 170;
    }
}
