/*
 * Reduces one frame of packed RGB pixels, in a single pass, to three numbers: a near-black share,
 * a strongly-green share and the mean luma step to each pixel's left and upper neighbours.
 * healthyStill turns the dark share and a strict green majority into a verdict, and evidence
 * prints the numbers.
 */
package com.lanmelix.mgtv;

/**
 * Simple frame signals: share of dark pixels, share of strongly green pixels
 * and the mean luma difference between neighbouring pixels.
 */
final class FrameSignal {
    final int darkPercent;
    final int greenPercent;
    final int edgeEnergy;
    private final boolean mostlyGreen;

    /**
     * pixels is read row-major with width pixels per row; width must be nonzero because it divides
     * the index.
     */
    FrameSignal(int[] pixels, int width) {
        int dark = 0, green = 0;
        long wander = 0;
        int edges = 0;
        for (int index = 0; index < pixels.length; index++) {
            int pixel = pixels[index];
            int red = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, blue = pixel & 0xff;
            if (Math.max(red, Math.max(g, blue)) <= 12) dark++;
            // Green must exceed 110 and be more than twice both red and blue; for example
            // (40,120,50) counts but (61,120,50) does not.
            if (g > 110 && g > red * 2 && g > blue * 2) green++;
            // Skipping column 0 keeps the first pixel of a row from being compared with the last
            // pixel of the row before it.
            if (index % width > 0) {
                wander += Math.abs(luma(pixel) - luma(pixels[index - 1]));
                edges++;
            }
            if (index >= width) {
                wander += Math.abs(luma(pixel) - luma(pixels[index - width]));
                edges++;
            }
        }
        darkPercent = pixels.length == 0 ? 0 : dark * 100 / pixels.length;
        greenPercent = pixels.length == 0 ? 0 : green * 100 / pixels.length;
        // Means strictly more than 90% green, with long arithmetic against overflow; exactly 90%
        // gives greenPercent 90 but is not mostly green.
        mostlyGreen = (long) green * 10 > (long) pixels.length * 9;
        edgeEnergy = edges == 0 ? 0 : (int) (wander / edges);
    }

    private static int luma(int pixel) {
        int red = (pixel >> 16) & 0xff, green = (pixel >> 8) & 0xff, blue = pixel & 0xff;
        // The weights 54+183+19 sum to 256, so the shift by 8 maps white (255,255,255) back to
        // 255.
        return (red * 54 + green * 183 + blue * 19) >> 8;
    }

    /**
     * edgeEnergy plays no part; a frame fails at 98% or more near-black pixels, or when it is
     * mostly green.
     */
    boolean healthyStill() { return darkPercent < 98 && !mostlyGreen; }

    String evidence() {
        return "darkPercent=" + darkPercent + " greenPercent=" + greenPercent
                + " edgeEnergy=" + edgeEnergy + " qualityScore=false naturalDarkScenePossible=true";
    }
}
