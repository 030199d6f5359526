package com.lanmelix.mgtv;

/**
 * Decides whether a decoder restart may happen now, given how many happened recently.
 */
final class DecoderRestarts {

    /** Time since the last restart after which a second one is allowed. */
    static final long GOOD_PICTURE_MS = 10_000L;

    /** The first restart is always allowed; a second only once GOOD_PICTURE_MS has passed; none after that. */
    static boolean allowed(int restartedRecently, long sinceLastMs, boolean second) {
        if (restartedRecently <= 0) return true;
        // The comparison is inclusive: exactly 10,000 ms since the last restart allows the second
        // one.
        return second && restartedRecently < 2 && sinceLastMs >= GOOD_PICTURE_MS;
    }

    private DecoderRestarts() {}
}
