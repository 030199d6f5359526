package com.lanmelix.mgtv;

/** Pure output geometry for the handoff still. */
final class HandoffStillSize {
    private HandoffStillSize() {}

    /** [width, height] for a source resized inside a maximum box. */
    static int[] fit(int sourceWidth, int sourceHeight,
                     int maximumWidth, int maximumHeight) {
        if (sourceWidth < 1 || sourceHeight < 1) {
            return new int[]{1, 1};
        }
        int width = Math.max(1, Math.min(maximumWidth, sourceWidth));
        // The long product avoids int overflow. For example, 1920×1080 in a 1280×720 box gives
        // width 1280 and height 1280×1080/1920 = 720. A source is never scaled up.
        int height = Math.max(1, (int) ((long) width * sourceHeight / sourceWidth));
        if (height > maximumHeight) {
            // When the height is capped, the width shrinks in the same ratio, e.g. 1000×2000 in
            // 1000×500 gives 250×500.
            width = Math.max(1, (int) ((long) width * maximumHeight / height));
            height = maximumHeight;
        }
        return new int[]{width, height};
    }
}
