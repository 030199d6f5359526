package com.lanmelix.mgtv;

/**
 * Policy for connecting the next channel in the background so a copy switch
 * can hand over without a pause: when such a connection is possible, when it
 * is taken over or given up, and how the current state is described.
 */
final class Seamless {
    private Seamless() {}

    /** How long a speculative connection may take to become ready before it
     * is abandoned. */
    static final long READY_WITHIN_MS = 20_000;

    /**
     * A speculative connection needs a server limit of at least two, a free
     * connection for it, and no recording running.
     */
    static boolean possible(int maxStreams, boolean slotAvailable, boolean recordingActive) {
        return maxStreams >= 2 && slotAvailable && !recordingActive;
    }

    /**
     * WAIT means keep polling, TAKE_OVER hands playback to the background connection and GIVE_UP
     * abandons it.
     */
    enum Next { WAIT, TAKE_OVER, GIVE_UP }

    /**
     * Poll outcome for a speculative connection: hand over as soon as it is
     * ready, abandon if it died meanwhile or missed the time budget.
     */
    static Next next(long now, long startedAt, boolean playing, boolean speculativeAlive) {
        // Checked first, so a connection that died is given up even if it also reports playing.
        if (!speculativeAlive) return Next.GIVE_UP;
        if (playing) return Next.TAKE_OVER;
        // The budget is inclusive: 20000 ms after the start gives GIVE_UP, while 19999 ms still
        // gives WAIT.
        return now - startedAt >= READY_WITHIN_MS ? Next.GIVE_UP : Next.WAIT;
    }

    /** Describes whether a copy switch may pause with this connection limit. */
    static String note(int maxStreams, boolean recordingActive) {
        // The limit is checked before the recording, so a one-connection server reports the limit
        // even while recording.
        if (maxStreams < 2)
            return "1 connection: a copy switch may pause briefly";
        if (recordingActive)
            return "a recording uses the second connection: a copy switch may pause briefly";
        return "copy switches without a pause (2 connections)";
    }
}
