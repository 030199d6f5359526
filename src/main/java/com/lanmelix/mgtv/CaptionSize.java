/*
 * Rounds a caption size percent to the nearest 5 within 75 to 150; NaN or infinite gives 100.
 */
package com.lanmelix.mgtv;

final class CaptionSize {
    private CaptionSize() {
    }

    static float clamp(float percent) {
        if (Float.isNaN(percent) || Float.isInfinite(percent)) return 100f;
        return Math.max(75f, Math.min(150f, Math.round(percent / 5f) * 5f));
    }
}
