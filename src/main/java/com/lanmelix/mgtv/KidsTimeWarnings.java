/*
 * Decides, for each day, when to raise a five-minute and a one-minute remaining-time warning. It
 * tracks progress in stage (0 none, 1 five-minute shown, 2 one-minute shown), resets it on a new
 * day, and ignores a missing day, non-positive times and Long.MAX_VALUE.
 */
package com.lanmelix.mgtv;

/**
 * Tracks the remaining-time warnings shown for the current day; observe returns
 * 5 or 1 for a new five- or one-minute warning, and 0 otherwise.
 */
final class KidsTimeWarnings {
    private static final long FIVE_MINUTES = 5L * 60L * 1000L;
    private static final long ONE_MINUTE = 60L * 1000L;
    private static final long ONE_MINUTE_RESET = 90_000L;
    private static final long FIVE_MINUTES_RESET = 360_000L;

    private String day = "";
    private int stage;

    int observe(String day, long remainingMs) {
        if (day == null || day.isEmpty() || remainingMs <= 0L || remainingMs == Long.MAX_VALUE) {
            return 0;
        }
        if (!this.day.equals(day)) {
            this.day = day;
            stage = 0;
        }
        // Stages drop back only once time rises clearly above a threshold (90 s and 360 s against
        // 60 s and 300 s), so small jitter does not repeat a warning. For example, at stage 2,
        // 100,000 ms returns to stage 1, and a later 55,000 ms warns again with 1.
        if (stage == 2 && remainingMs > ONE_MINUTE_RESET) {
            stage = remainingMs > FIVE_MINUTES_RESET ? 0 : 1;
        } else if (stage == 1 && remainingMs > FIVE_MINUTES_RESET) {
            stage = 0;
        }
        int next = remainingMs <= ONE_MINUTE ? 2
                : remainingMs <= FIVE_MINUTES ? 1 : 0;
        if (next <= stage) return 0;
        stage = next;
        return next == 2 ? 1 : 5;
    }
}
