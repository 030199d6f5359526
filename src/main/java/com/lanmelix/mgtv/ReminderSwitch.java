package com.lanmelix.mgtv;

/**
 * Pure decision rules for reminder-fired channel switches.
 */
final class ReminderSwitch {
    static final int SECONDS = 10;

    private ReminderSwitch() {}

    /** Countdown label shown before switching. */
    static String label(int seconds) {
        return "Switching in " + Math.max(0, seconds) + " s · Dismiss to stay";
    }

    /**
     * Why the switch must not happen, or an empty string when it is allowed.
     * With a one-stream plan, switching while recording elsewhere would stop
     * that recording.
     */
    static String blocker(
            boolean inLineup,
            boolean movie,
            boolean recordingPlaying,
            boolean recordingElsewhere,
            int connections,
            boolean alreadyWatching) {
        // The lineup check runs before alreadyWatching, so a channel that left the lineup is
        // reported even when it is current. A connections value of 0 is treated as a one-stream
        // plan.
        if (!inLineup) {
            return "This channel isn't in your lineup right now.";
        }
        // Already on this channel: nothing to switch.
        if (alreadyWatching) return "";
        if (movie) return "Not switching while your movie or show plays.";
        if (recordingPlaying) return "Not switching while a recording plays.";
        if (recordingElsewhere && connections <= 1) {
            return "Not switching: it would stop your recording. "
                + "Your plan allows 1 stream at a time.";
        }
        return "";
    }
}
