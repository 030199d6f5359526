/*
 * Accumulates watched time from successive player samples. The gap between two samples counts only
 * when both come from the same player generation, both are playing, both have the same video/audio
 * tracks, and position and output counters moved plausibly. Gaps over 3 s go to unobservedMs
 * instead of the total. Samples must arrive in time order, and resetObservation drops the baseline
 * so the next sample counts nothing.
 */
package com.lanmelix.mgtv;

/** Meters only compatible, rendered timeline progression on one live player. */
final class KidsPlaybackMeter {
    static final class Sample {
        final long elapsedMs, positionMs, videoOutput, audioOutput, playerGeneration;
        final boolean playing, video, audio;

        Sample(long elapsedMs, long positionMs, long videoOutput, long audioOutput,
               long playerGeneration, boolean playing, boolean video, boolean audio) {
            this.elapsedMs = elapsedMs; this.positionMs = positionMs;
            this.videoOutput = videoOutput; this.audioOutput = audioOutput;
            this.playerGeneration = playerGeneration;
            this.playing = playing; this.video = video; this.audio = audio;
        }
    }

    private Sample previous;
    private long totalMs, unobservedMs;

    long sample(Sample next) {
        // The baseline is replaced before any check, so even a rejected sample becomes the
        // reference for the next one.
        Sample old = previous; previous = next;
        if (old == null || old.playerGeneration != next.playerGeneration
                || !old.playing || !next.playing || old.video != next.video || old.audio != next.audio) return 0;
        long elapsed = next.elapsedMs - old.elapsedMs;
        long position = next.positionMs - old.positionMs;
        if (elapsed <= 0) return 0;
        if (elapsed > 3000) { unobservedMs += elapsed; return 0; }
        // Position must advance, but by no more than four times the elapsed time plus 1 s. For
        // example, 1000 ms elapsed allows up to 5000 ms of position.
        if (position <= 0 || position > elapsed * 4 + 1000) return 0;
        if (!next.video && !next.audio) return 0;
        // Each active track's output counter must be non-negative and strictly higher than before,
        // which shows frames were actually rendered.
        if (next.video && (next.videoOutput < 0 || next.videoOutput <= old.videoOutput)) return 0;
        if (next.audio && (next.audioOutput < 0 || next.audioOutput <= old.audioOutput)) return 0;
        totalMs += elapsed;
        return elapsed;
    }

    void resetObservation() { previous = null; }
    long totalMs() { return totalMs; }
    long unobservedMs() { return unobservedMs; }
}
