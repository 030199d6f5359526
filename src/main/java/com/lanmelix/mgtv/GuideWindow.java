package com.lanmelix.mgtv;

/**
 * Pure virtual-window maths for the EPG grid: only the rows near the viewport
 * carry real views.
 */
final class GuideWindow {
    /** Hard ceiling on live rows. */
    static final int MAX_ROWS = 80;

    private GuideWindow() {}

    /**
     * The [first, last) indices of channel rows to materialise for a vertical
     * scroll. Buffers {@code viewport} above and {@code 3× viewport} below, all
     * derived from {@code pitch}. Clamped to the data, and widened to keep
     * {@code keepIndex} (the focused row) alive when that stays within the cap.
     */
    static int[] range(int rowCount, int viewportTop, int viewportHeight, int pitch,
                       int keepIndex) {
        if (rowCount <= 0) return new int[]{0, 0};
        // Pitch and viewport are floored, so the divisions never hit zero and the viewport is
        // always at least one row.
        int p = Math.max(1, pitch);
        int vp = Math.max(p, viewportHeight);
        int top = Math.max(0, viewportTop);
        // For example, pitch 100, viewport 500 and top 2000 give first = 1500/100 = 15 and last =
        // 3500/100 + 2 = 37, if there are that many rows.
        int first = Math.max(0, (top - vp) / p);
        int last = Math.min(rowCount, (top + 3 * vp) / p + 2);
        // The cap trims the lower buffer, never the first row.
        if (last - first > MAX_ROWS) last = first + MAX_ROWS;
        // Scrolled past the data: show the last window-sized block of rows.
        if (first >= rowCount) {
            int size = Math.min(MAX_ROWS, Math.min(rowCount, vp * 4 / p + 2));
            first = Math.max(0, rowCount - size);
            last = rowCount;
        }
        // Ensure the focused row is inside the window.
        if (keepIndex >= 0 && keepIndex < rowCount && (keepIndex < first || keepIndex >= last)) {
            int lo = Math.min(first, keepIndex);
            int hi = Math.max(last, keepIndex + 1);
            // The window widens only within MAX_ROWS. A focused row further away is left outside.
            if (hi - lo <= MAX_ROWS) { first = lo; last = hi; }
        }
        // This keeps the range non-inverted.
        return new int[]{first, Math.max(first, last)};
    }

    /** Top offset of row {@code index} — the leading spacer for a window. */
    static int top(int index, int pitch) {
        return Math.max(0, index) * Math.max(1, pitch);
    }
}
