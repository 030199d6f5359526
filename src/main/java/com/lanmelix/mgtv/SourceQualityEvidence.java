/*
 * Holds the best recent resolution evidence for one source, seeded from stored playback stats and
 * replaced by offered candidates that are newer, or as new and larger. historyDetails has an
 * effect only while kind is still playback_history, so it adds fps, bitrate and codec to the
 * stored seed.
 */
package com.lanmelix.mgtv;

final class SourceQualityEvidence {
    int width;
    int height;
    long at;
    String kind;
    double fps;
    long bitrate;
    String codec = "";

    SourceQualityEvidence(SourceHealthPolicy.Stats stats) {
        width = (int) stats.width;
        height = (int) stats.height;
        at = stats.videoMeasuredAt;
        // The seed counts as playback history only when the stored stats have both dimensions
        // positive.
        kind = width > 0 && height > 0 ? "playback_history" : "unknown";
    }

    void historyDetails(double stableFps, long stableBitrate, String stableCodec) {
        if (!"playback_history".equals(kind)) return;
        fps = stableFps;
        bitrate = stableBitrate;
        codec = stableCodec == null ? "" : stableCodec;
    }

    void offer(int candidateWidth, int candidateHeight, long timestamp,
            boolean entitled, String source, long now) {
        offer(candidateWidth, candidateHeight, timestamp, entitled, source, now,
                0, 0, "");
    }

    void offer(int candidateWidth, int candidateHeight, long timestamp,
            boolean entitled, String source, long now, double candidateFps,
            long candidateBitrate, String candidateCodec) {
        // Evidence older than three days is ignored.
        if (!entitled || candidateWidth <= 0 || candidateHeight <= 0
                || !QualityScanPolicy.recent(timestamp, now,
                259_200_000L)) return;
        // Older evidence never replaces newer evidence. At the same timestamp the larger pixel
        // area wins, with the products taken in long, so 3840x2160 beats 1920x1080 while an equal
        // area is rejected.
        if (timestamp < at || (timestamp == at && (long) candidateWidth
                * candidateHeight <= (long) width * height)) return;
        width = candidateWidth;
        height = candidateHeight;
        at = timestamp;
        kind = source;
        fps = candidateFps;
        bitrate = candidateBitrate;
        codec = candidateCodec == null ? "" : candidateCodec;
    }
}
