/*
 * Ranks playback sources by a health score and sets how long a source stays quarantined after
 * repeated failures. score reads the counters and timestamps in Stats with time decay, and
 * quarantined checks the deadline that quarantineDeadline produces.
 */
package com.lanmelix.mgtv;

public final class SourceHealthPolicy {
    private SourceHealthPolicy() {}

    public static final class Stats {
        public double successes, failures, attempts;
        public double avgStartupMs;
        public double width, height;
        public double droppedRatio;
        public double rebuffers;
        public long videoMeasuredAt;
        public double failureStreak;
        public long lastFailure, lastRebuffer, lastAttempt, quarantineUntil;
    }

    /**
     * Fewer than three consecutive failures give no quarantine (0). From three, quarantine lasts 2
     * minutes, doubling per further failure and capped at 30: 3 gives 2 min, 5 gives 8 min, and 7
     * or more give 30 min.
     */
    public static long quarantineDeadline(int consecutiveFailures, long now) {
        if (consecutiveFailures < 3) return 0L;
        double backoff = Math.min(30L * 60L * 1000L, 2L * 60L * 1000L * Math.pow(2, Math.min(20, consecutiveFailures - 3)));
        return now + (long) backoff;
    }

    public static boolean quarantined(Stats s, long now) { return s.quarantineUntil > now; }

    public static double score(Stats s, boolean managedProvider, long now) {
        double samples = Math.max(1.0, Math.max(s.successes + s.failures, s.attempts));
        // Adds two pseudo-successes in three pseudo-samples, so a source with no data scores 0.5
        // (55 points) and a few results cannot swing it to 0 or 1.
        double smoothedSuccess = (s.successes + 2.0) / (samples + 3.0);
        double value = (managedProvider ? 10.0 : 0.0) + smoothedSuccess * 110.0 + Math.min(24.0, s.successes * 1.5);
        long failureAge = Math.max(0, now - s.lastFailure);
        // Failure penalties fade on a six-hour exponential, to about 37 percent after six hours.
        double freshFailure = s.lastFailure > 0 ? Math.exp(-failureAge / (6.0 * 60 * 60 * 1000)) : 1.0;
        value -= (Math.min(85.0, s.failures * 12.0) + Math.min(60.0, s.failureStreak * 15.0))
                * freshFailure;
        if (s.avgStartupMs > 0) value += s.avgStartupMs < 1800 ? 16 : s.avgStartupMs < 3500 ? 8 : s.avgStartupMs > 7000 ? -20 : 0;
        double pixels = s.width * s.height;
        value += pixels >= 3840.0 * 2160.0 ? 18 : pixels >= 1920.0 * 1080.0 ? 14 : pixels >= 1280.0 * 720.0 ? 8 : 0;
        value -= Math.min(1.0, Math.max(0.0, s.droppedRatio)) * 140.0;
        double rebufferAge = s.lastRebuffer > 0 ? Math.exp(-Math.max(0, now - s.lastRebuffer) / (6.0 * 60 * 60 * 1000)) : 1.0;
        value -= Math.min(40.0, s.rebuffers * 4.0) * rebufferAge;
        if (s.lastFailure > 0) {
            long age = Math.max(0, now - s.lastFailure);
            value -= age < 5 * 60 * 1000 ? 28 : age < 30 * 60 * 1000 ? 12 : 0;
        }
        // A fixed 500-point penalty pushes a quarantined source far down the ranking.
        if (quarantined(s, now)) value -= 500;
        return value;
    }
}
