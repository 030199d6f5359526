/*
 * Moves an index by direction, clamped to 0..count-1; returns 0 when count ≤ 0.
 */
package com.lanmelix.mgtv;

final class QuickTuneSelection {
    static int step(int selected, int count, int direction) {
        if (count <= 0) return 0;
        long moved = (long) selected + direction;
        return (int) Math.max(0L, Math.min(count - 1L, moved));
    }
}
