/*
 * Decides whether an ARGB frame shows a picture by counting opaque, non-dark pixels.
 */
package com.lanmelix.mgtv;

final class PictureCheck {
    private PictureCheck() {}

    static boolean showsPicture(int[] pixels) {
        if (pixels == null || pixels.length == 0) return false;
        int lit = 0;
        for (int pixel : pixels) {
            int alpha = (pixel >>> 24) & 255, red = (pixel >> 16) & 255,
                    green = (pixel >> 8) & 255, blue = pixel & 255;
            // Brightness is the Rec. 601 luma weighting, scaled by 1000.
            if (alpha >= 200 && ((red * 299 + green * 587 + blue * 114) / 1000) >= 14) lit++;
        }
        // True when at least 2% of the pixels count as lit.
        return lit * 100 >= pixels.length * 2;
    }
}
