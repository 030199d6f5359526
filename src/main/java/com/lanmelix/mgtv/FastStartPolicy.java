package com.lanmelix.mgtv;

final class FastStartPolicy {
    /** One second of buffered video. */
    static final long FAST_US = 1_000_000L;
    /** How long starts stay careful after an early pause. */
    static final long CAREFUL_MS = 24L * 60 * 60 * 1000;
    static final long EARLY_PAUSE_MS = 20_000L;

    private FastStartPolicy() {}

    /** Should THIS start be careful? Only if an early pause was
     *  recorded within the last day. */
    static boolean careful(long now, long lastEarlyPauseAt) {
        // A value of 0 or less means no pause was recorded. A time later than now is ignored, so a
        // clock moved backward never makes starts careful.
        return lastEarlyPauseAt > 0
                && lastEarlyPauseAt <= now
                && (now - lastEarlyPauseAt) < CAREFUL_MS;
    }

    /** The start line: fast start, or the smooth-start cushion when careful. */
    static boolean ready(boolean careful, long bufferedUs, long msUntilFirstData) {
        // Careful starts use the smooth-start rule. Otherwise one second of buffer is enough, and
        // msUntilFirstData is not consulted.
        return careful
                ? SmoothStartPolicy.ready(bufferedUs, msUntilFirstData)
                : bufferedUs >= FAST_US;
    }
}
