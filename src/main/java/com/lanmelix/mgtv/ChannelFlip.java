package com.lanmelix.mgtv;

/** Channel-flip stepping through the lineup. */
final class ChannelFlip {
    static final long SETTLE_MS = 450;

    private ChannelFlip() {
    }

    /**
     * Wraparound successor; direction > 0 is forward, < 0 is back. With no current channel,
     * forward lands on the first and back on the last.
     */
    static int next(int current, int direction, int size) {
        if (size <= 0) {
            return -1;
        }
        // With no current channel, forward starts from -1 to land on 0, and back starts from 0 to
        // land on size-1.
        final int from = current >= 0 ? current : (direction > 0 ? -1 : 0);
        // The double modulo keeps negative sums in range: size 5, from 0, direction -1 gives 4.
        return ((from + direction) % size + size) % size;
    }
}
