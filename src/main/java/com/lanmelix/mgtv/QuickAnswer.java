package com.lanmelix.mgtv;

/**
 * Keeps the recent response-start times for video pieces and video lists separately.
 * While playback is steady, three times the slowest recent answer becomes the limit
 * (never below the floor); otherwise the usual eight seconds apply.
 */
final class QuickAnswer {
    static final QuickAnswer LIVE = new QuickAnswer();
    static final long USUAL_MS = 8000L;
    static final long PIECE_FLOOR_MS = 3000L;
    static final long PLAYLIST_FLOOR_MS = 4000L;
    static final int HISTORY = 20;
    static final int NEEDED = 5;
    static final int TIMES = 3;

    interface Source {
        boolean gaveUpQuickly();
        long answerLimitMs();
    }

    /**
     * Row 0 holds video pieces and row 1 video lists. Each row is a ring of the last 20 answer
     * times, and counts keeps rising past 20.
     */
    private final long[][] answers = new long[2][HISTORY];
    private final int[] counts = new int[2];
    private final boolean[] closedLast = new boolean[2];
    private final long[] longestWait = new long[2];
    private boolean steady;

    synchronized void steady(boolean now) {
        // Leaving the steady state forgets everything learned so far.
        if (steady && !now) {
            // With the counts at zero, old ring entries are ignored, because reading only covers
            // slots that have been refilled from slot 0.
            counts[1] = counts[0] = 0;
            closedLast[1] = closedLast[0] = false;
            longestWait[1] = longestWait[0] = 0L;
        }
        steady = now;
    }

    synchronized boolean steady() { return steady; }

    synchronized void answered(boolean playlist, long ms) {
        int i = playlist ? 1 : 0;
        // Any completed answer, steady or not, lifts the usual-limit fallback set by a quick
        // close.
        closedLast[i] = false;
        if (!steady || ms < 0L) return;
        answers[i][counts[i] % HISTORY] = ms;
        counts[i]++;
    }

    synchronized void waited(boolean playlist, long ms) {
        if (!steady || ms <= 0L) return;
        int i = playlist ? 1 : 0;
        longestWait[i] = Math.max(longestWait[i], ms);
    }

    synchronized void closed(boolean playlist) {
        closedLast[playlist ? 1 : 0] = true;
    }

    /**
     * Example: a slowest recent 900 ms gives 2700, which is raised to the 3000 ms piece floor. A
     * slowest 3000 ms gives 9000, which is capped at 8000.
     */
    synchronized long limitMs(boolean playlist) {
        int i = playlist ? 1 : 0;
        // Without steady playback, after a quick close, or with fewer than five answers, the usual
        // limit applies.
        if (!steady || closedLast[i] || counts[i] < NEEDED) return USUAL_MS;
        long worst = longestWait[i];
        for (int j = 0; j < Math.min(counts[i], HISTORY); j++) worst = Math.max(worst, answers[i][j]);
        long floor = playlist ? PLAYLIST_FLOOR_MS : PIECE_FLOOR_MS;
        return Math.max(floor, Math.min(USUAL_MS, TIMES * worst));
    }
}
