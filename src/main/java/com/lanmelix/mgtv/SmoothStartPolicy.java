package com.lanmelix.mgtv;

/**
 * The careful start used after an early pause: playback waits for a larger cushion than the
 * one-second fast start, and for more when the first data was slow to come.
 */
final class SmoothStartPolicy {
    /** Three seconds of buffered video when the first data came quickly. */
    static final long SMOOTH_US = 3_000_000L;
    /** Five seconds when the first data was slow, or its time is unknown. */
    static final long SLOW_US = 5_000_000L;
    /** A first answer this late marks a slow server (the same 2 s LogLess keeps as slow). */
    static final long SLOW_FIRST_DATA_MS = 2_000L;

    private SmoothStartPolicy() {}

    static boolean ready(long bufferedUs, long msUntilFirstData) {
        // A negative time means the first data has not been timed, which counts as slow.
        boolean quick = msUntilFirstData >= 0 && msUntilFirstData < SLOW_FIRST_DATA_MS;
        return bufferedUs >= (quick ? SMOOTH_US : SLOW_US);
    }
}
