package com.lanmelix.mgtv;

/** Decides when to zoom past black bars inside a 16:9 picture: a letterboxed
 *  film, a mis-cropped source, or a pillarboxed picture with a ticker below. */
final class BorderZoomPolicy {
    /** Samples needed before zooming in and before zooming back out, the pause
     *  after zooming out, and the clear samples that drop a provisional zoom. */
    static final int ZOOM_IN_SAMPLES = 6;
    static final int ZOOM_OUT_SAMPLES = 12;
    static final int COOLDOWN_SAMPLES = 40;
    static final int PROVISIONAL_CLEAR_SAMPLES = 3;
    /** Largest zoom allowed for side or letterbox bars. */
    static final float MAX_ZOOM = 1.36f;
    static final float MIN_BORDER = 0.012f;
    /** A pixel is bar when it is both dark and nearly colourless; a column or
     *  row is bar when 97 % of its pixels are. DARK marks dark picture pixels. */
    private static final int DARK = 28;
    private static final int DARK_SHARE_PERCENT = 97;
    private static final int BAR_LUMA = 20;
    private static final int BAR_CHROMA = 14;

    static final float MAX_LETTERBOX_ZOOM = 1.36f;
    /** Largest zoom for a pillarboxed picture with a ticker below. */
    static final float MAX_TICKER_ZOOM = 1.2f;
    /** Smallest side bar, as a share of the width, for the ticker case. */
    static final float MIN_TICKER_BAR = 0.03f;
    /** Film aspect ratios whose letterbox bars are trusted even in a dim picture. */
    static final float[] FILM_SHAPES = {1.85f, 2.0f, 2.2f, 2.35f, 2.39f, 2.4f};

    static final class Borders {
        final float horizontal;
        final float vertical;
        final boolean usable;
        /** Side bars with a ticker below the picture; the zoom is anchored at the top. */
        final boolean ticker;
        /** Picture too dark or too plain to be told apart from its borders. */
        final boolean tooDark;
        Borders(float horizontal, float vertical, boolean usable) {
            this(horizontal, vertical, usable, false);
        }
        Borders(float horizontal, float vertical, boolean usable, boolean ticker) {
            this(horizontal, vertical, usable, ticker, false);
        }
        Borders(float horizontal, float vertical, boolean usable, boolean ticker,
                boolean tooDark) {
            this.horizontal = horizontal;
            this.vertical = vertical;
            this.usable = usable;
            this.ticker = ticker;
            this.tooDark = tooDark;
        }
    }

    /**
     * Looks for even side bars over the upper three quarters, a picture whose
     * 16:9 height ends above the bottom, and a lit strip below it. Returns null
     * when that shape isn't there.
     */
    static Borders squeezedWithTicker(int[] pixels, int width, int height) {
        // Side bars are checked only over the top three quarters so the ticker strip below cannot
        // break them.
        int band = height * 3 / 4;
        int left = 0;
        while (left < width / 4 && darkColumn(pixels, width, 0, band, left)) left++;
        int right = 0;
        while (right < width / 4 && darkColumn(pixels, width, 0, band, width - 1 - right)) {
            right++;
        }
        // Each bar must be at least 3 % of the width, and the two sides may differ by at most
        // max(2, width/50) px.
        if (Math.min(left, right) < width * MIN_TICKER_BAR
                || Math.abs(left - right) > Math.max(2, width / 50)) {
            return null;
        }
        int bar = Math.min(left, right);
        // Example: 1920×1080 with 120 px bars gives a 1680 px picture whose 16:9 height ends at
        // row 945.
        int child = width - bar * 2;
        if ((float) width / child > MAX_TICKER_ZOOM) return null;
        int underCard = Math.round((float) child * height / width);
        // The picture must end at least 2 rows above the bottom and fill at least half the height.
        if (underCard >= height - 2 || underCard < height / 2) return null;
        // The middle of each bar must stay dark down to the picture's bottom edge.
        if (!darkColumn(pixels, width, 0, underCard - 2, bar / 2)
                || !darkColumn(pixels, width, 0, underCard - 2, width - 1 - bar / 2)) {
            return null;
        }

        int live = 0, pixelCount = 0, dark = 0, edgeLit = 0, edgeCount = 0;
        // Two rows below the picture edge are skipped before the strip is sampled.
        for (int y = underCard + 2; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean darkPixel = barPixel(pixels[y * width + x]);
                pixelCount++;
                if (darkPixel) dark++; else live++;
                if (x < bar || x >= width - bar) {
                    edgeCount++;
                    if (!darkPixel) edgeLit++;
                }
            }
        }
        // The strip below the picture must carry something lit.
        if (pixelCount == 0 || live * 100 < pixelCount * 15) return null;
        // A mostly lit strip whose sides stay dark is rejected.
        if (dark * 100 < pixelCount * 30 && edgeLit * 100 < Math.max(1, edgeCount) * 20) {
            return null;
        }
        // A dark top row across the picture means it is not full height.
        if (darkRow(pixels, width, 0, bar, width - bar)) return null;
        // The half pixel lets this result win the comparison with the plain side bar measured on
        // the same frame.
        return new Borders((bar + 0.5f) / width, 0f, true, true);
    }

    private static boolean darkColumn(int[] pixels, int width, int top, int bottom, int x) {
        int rows = 0, dark = 0;
        for (int y = top; y < bottom; y++, rows++) {
            if (barPixel(pixels[y * width + x])) dark++;
        }
        // An empty range never counts as dark.
        return rows > 0 && dark * 100 >= rows * DARK_SHARE_PERCENT;
    }

    private static boolean darkRow(int[] pixels, int width, int y, int left, int right) {
        int dark = 0;
        for (int x = left; x < right; x++) {
            if (barPixel(pixels[y * width + x])) dark++;
        }
        // Here an empty range counts as dark.
        return dark * 100 >= (right - left) * DARK_SHARE_PERCENT;
    }

    /**
     * Measure letterbox/pillarbox borders from packed 0x00RRGGBB pixels.
     * Returns an unusable result for missing or tiny frames, and one marked too
     * dark when the picture cannot be told apart from its borders.
     */
    static Borders measure(int[] pixels, int width, int height) {
        // The length check keeps every pixel index below width × height inside the array.
        if (pixels == null || width < 16 || height < 9 || pixels.length < width * height) {
            return new Borders(0f, 0f, false);
        }
        return measureChecked(pixels, width, height);
    }

    private static Borders measureChecked(int[] pixels, int width, int height) {
        int left = 0;
        while (left < width / 4 && darkColumn(pixels, width, height, left)) left++;
        int right = 0;
        while (right < width / 4 && darkColumn(pixels, width, height, width - 1 - right)) right++;
        int top = 0;
        while (top < height / 4 && darkRow(pixels, width, top)) top++;
        int bottom = 0;
        while (bottom < height / 4 && darkRow(pixels, width, height - 1 - bottom)) bottom++;
        // The smaller of the two opposite bars is used, so an uneven frame zooms only by the
        // thinner one.
        int xBorder = Math.min(left, right);
        int yBorder = Math.min(top, bottom);
        int inner = 0, dark = 0, lit = 0;
        long lumaSum = 0;
        for (int y = yBorder; y < height - yBorder; y++) {
            for (int x = xBorder; x < width - xBorder; x++) {
                int argb = pixels[y * width + x];
                int luma = luma(argb);
                inner++;
                lumaSum += luma;
                if (luma < DARK) dark++;
                if (!barPixel(argb)) lit++;
            }
        }
        // With under 10 % of the inner pixels lit, nothing is measured and the frame is marked too
        // dark.
        if (inner == 0 || lit * 100L < inner * 10L) {
            return new Borders(0f, 0f, false, false, true);
        }
        float h = xBorder / (float) width;
        float v = yBorder / (float) height;
        // Too dark means over 60 % of inner pixels below DARK, or a mean luma under 24.
        boolean tooDark = dark * 100L > inner * 60L || lumaSum / inner < 24L;
        if (tooDark) {
            // A dim picture is trusted only as a letterboxed film: even top and
            // bottom bars, no side bars, at a known film shape.
            if (h >= MIN_BORDER || v < MIN_BORDER || Math.abs(top - bottom) > 1) {
                return new Borders(0f, 0f, false, false, true);
            }
            boolean filmShape = false;
            for (float shape : FILM_SHAPES) {
                // Example: 1080 rows at 2.39 give bars of about 138 rows each; the measured bar
                // must be within one row.
                float naturalVertical = height * (1f - 16f / 9f / shape) / 2f;
                if (Math.abs(naturalVertical - yBorder) <= 1) {
                    filmShape = true;
                    break;
                }
            }
            if (!filmShape) return new Borders(0f, 0f, false, false, true);
            return new Borders(0f, v, true);
        }
        // A ticker is tried only when there are no letterbox bars. It is taken only if its bar is
        // at least the plain side bar less one pixel.
        if (v < MIN_BORDER) {
            Borders ticker = squeezedWithTicker(pixels, width, height);
            if (ticker != null && ticker.horizontal >= h - 1f / width) return ticker;
        }
        return new Borders(h, v, true);
    }

    private static int luma(int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    /** Dark enough AND colourless enough to be the border rather than the
     *  programme. */
    static boolean barPixel(int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        int hi = Math.max(r, Math.max(g, b)), lo = Math.min(r, Math.min(g, b));
        return luma(argb) < BAR_LUMA && (hi - lo) < BAR_CHROMA;
    }

    private static boolean darkColumn(int[] pixels, int width, int height, int x) {
        int dark = 0;
        for (int y = 0; y < height; y++) if (barPixel(pixels[y * width + x])) dark++;
        return 100 * dark >= DARK_SHARE_PERCENT * height;
    }

    private static boolean darkRow(int[] pixels, int width, int y) {
        int dark = 0;
        for (int x = 0; x < width; x++) if (barPixel(pixels[y * width + x])) dark++;
        return 100 * dark >= DARK_SHARE_PERCENT * width;
    }

    /** Zoom that fills the frame for these borders, or 1 when none applies or
     *  it would exceed the limits. */
    static float zoomFor(Borders b) {
        if (b == null || !b.usable) return 1f;
        if (b.ticker) {
            // Example: a bar share of 0.0628 needs a zoom of about 1.14.
            float scale = 1f / (1f - b.horizontal * 2f);
            return scale > MAX_TICKER_ZOOM ? 1f : scale;
        }
        // Borders below the minimum count as none.
        float horizontal = b.horizontal >= MIN_BORDER ? b.horizontal : 0f;
        float vertical = b.vertical >= MIN_BORDER ? b.vertical : 0f;
        if (horizontal == 0f && vertical == 0f) return 1f;
        float byWidth = 1f / (1f - 2f * horizontal);
        float byHeight = 1f / (1f - 2f * vertical);
        // If either axis needs more than MAX_ZOOM, no zoom is applied rather than a capped one.
        // Example: 12.5 % side bars give 1.33.
        return (byWidth > MAX_ZOOM || byHeight > MAX_ZOOM) ? 1f : Math.max(byWidth, byHeight);
    }

    private float current = 1f;
    private float candidate = 1f;
    private int steady;
    private int clear;
    private int cooldown;
    private boolean currentTop;
    private boolean candidateTop;
    /** A preset zoom stays until measurements confirm or clear it. */
    private boolean provisional;
    private int provisionalClear;

    float update(Borders b) {
        // The cooldown counts every call, including provisional and unusable ones.
        if (cooldown > 0) cooldown--;
        if (provisional) {
            // Unusable frames neither confirm nor clear a preset.
            if (b == null || !b.usable) return current;
            float requested = zoomFor(b);
            // The 0.001 margin absorbs float rounding around a zoom of 1.
            if (requested <= 1.001f) {
                // A preset drops after three clear measurements; one that asks for a zoom resets
                // that count.
                if (++provisionalClear >= PROVISIONAL_CLEAR_SAMPLES) {
                    provisional = false;
                    current = 1f;
                    currentTop = false;
                    candidate = 1f;
                    candidateTop = false;
                    steady = 0;
                    clear = 0;
                }
                return current;
            }
            provisionalClear = 0;
            // A measurement asking for a different zoom or anchor leaves the preset as it is.
            if (Math.abs(requested - current) <= 0.02f && b.ticker == currentTop) {
                // A matching measurement confirms the preset as an established zoom.
                provisional = false;
                candidate = current;
                candidateTop = currentTop;
                // Setting steady to ZOOM_IN_SAMPLES makes the preset count as an established
                // candidate.
                steady = ZOOM_IN_SAMPLES;
            }
            return current;
        }
        if (b == null || !b.usable) return current;
        float wanted = zoomFor(b);
        if (wanted <= 1.001f) {
            steady = 0;
            candidate = 1f;
            // Zooming out takes 12 clear usable samples in a row. The cooldown then blocks zooming
            // in for the next 40 calls.
            if (current > 1f && ++clear >= ZOOM_OUT_SAMPLES) {
                current = 1f;
                clear = 0;
                cooldown = COOLDOWN_SAMPLES;
            }
            return current;
        }
        clear = 0;
        // steady counts consecutive requests within 0.01 of the candidate with the same anchoring.
        if (Math.abs(wanted - candidate) <= 0.01f && candidateTop == b.ticker) steady++; else {
            candidate = wanted;
            candidateTop = b.ticker;
            steady = 1;
        }
        // Once zoomed, hold the zoom until the borders clear.
        if (current > 1f) return current;
        if (steady >= ZOOM_IN_SAMPLES && cooldown == 0) {
            current = candidate;
            currentTop = candidateTop;
        }
        return current;
    }

    float current() {
        return current;
    }

    boolean topAnchored() {
        return current > 1f && currentTop;
    }

    void reset() {
        current = 1f;
        candidate = 1f;
        steady = 0;
        clear = 0;
        cooldown = 0;
        currentTop = false;
        candidateTop = false;
        provisional = false;
        provisionalClear = 0;
    }

    void preset(float zoom, boolean top) {
        reset();
        // reset has already run, so a zoom outside (1.001, 1.36] leaves the policy unzoomed.
        if (zoom <= 1.001f || zoom > Math.max(MAX_ZOOM, MAX_LETTERBOX_ZOOM) + 0.001f) return;
        current = zoom;
        currentTop = top;
        candidate = zoom;
        candidateTop = top;
        provisional = true;
    }

    boolean provisional() {
        return provisional;
    }
}
