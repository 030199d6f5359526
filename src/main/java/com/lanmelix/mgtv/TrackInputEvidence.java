/*
 * Collects per-track statistics on sample timestamps and sizes, for a diagnostic string and a
 * check for video timestamps jumping backwards. Callers register a track to get a Slot, then pass
 * that Slot to sample for each sample. reset clears all slots and bumps the epoch, so slots handed
 * out earlier are silently ignored. Every method is synchronized on the instance. At most
 * MAX_TRACKS tracks are kept; further registrations count as overflow and return null.
 */
package com.lanmelix.mgtv;

import androidx.media3.common.C;
import java.util.LinkedHashMap;

/** Bounded evidence of container sample timestamps per track. */
final class TrackInputEvidence {
    static final int MAX_TRACKS = 12;

    static final class Slot {
        final int type;
        final int epoch;
        /**
         * lastUs holds the last non-negative timestamp and stays -1 until one arrives, while
         * lastRawUs records every timestamp as received, including negative ones and C.TIME_UNSET.
         */
        long lastUs = -1L;
        long lastRawUs = Long.MIN_VALUE;
        long samples;
        long bytes;
        long backwards;
        long negativeSamples;
        long negativeRun;
        long unsetSamples;
        long repeatedSamples;
        long maxGapUs;
        /**
         * rateStartUs and rateBytes form the current bitrate window; encodedBitrate is its last
         * completed result in bits per second, or -1 until a window of at least five seconds
         * closes.
         */
        long rateStartUs = -1L;
        long rateBytes;
        long encodedBitrate = -1L;

        Slot(int type, int epoch) {
            this.type = type;
            this.epoch = epoch;
        }
    }

    private final LinkedHashMap<Integer, Slot> slots = new LinkedHashMap<>();
    private int epoch;
    private int overflow;

    synchronized void reset() {
        slots.clear();
        epoch++;
        overflow = 0;
    }

    synchronized Slot register(int localIndex, int trackType) {
        Slot existing = slots.get(localIndex);
        if (existing != null) return existing;
        if (slots.size() >= MAX_TRACKS) {
            overflow++;
            return null;
        }
        Slot fresh = new Slot(trackType, epoch);
        slots.put(localIndex, fresh);
        return fresh;
    }

    synchronized void sample(Slot slot, long timeUs, int sampleBytes) {
        // Slots from before the latest reset carry an older epoch and are ignored, as is the null
        // returned on overflow.
        if (slot == null || slot.epoch != epoch) return;
        slot.samples++;
        slot.bytes += Math.max(0, sampleBytes);
        if (slot.samples > 1 && timeUs == slot.lastRawUs) slot.repeatedSamples++;
        slot.lastRawUs = timeUs;
        if (timeUs == C.TIME_UNSET) slot.unsetSamples++;
        else if (timeUs < 0) slot.negativeSamples++;
        // negativeRun counts consecutive negative samples and drops to zero on any non-negative or
        // unset timestamp.
        slot.negativeRun = timeUs < 0 && timeUs != C.TIME_UNSET ? slot.negativeRun + 1 : 0;
        // Negative and unset timestamps (C.TIME_UNSET is negative) stop here, leaving lastUs, the
        // gap statistics and the rate window untouched.
        if (timeUs < 0) return;
        if (slot.lastUs >= 0) {
            long delta = timeUs - slot.lastUs;
            // Only steps back of more than one second count as backwards.
            if (delta < -1_000_000L) slot.backwards++;
            if (delta > slot.maxGapUs) slot.maxGapUs = delta;
        }
        if (slot.type == C.TRACK_TYPE_AUDIO || slot.type == C.TRACK_TYPE_VIDEO) {
            // A step back of over one second or forward of over ten seconds discards the window
            // and the last bitrate, so bytes spanning a discontinuity never enter a rate.
            if (slot.lastUs >= 0 && (timeUs < slot.lastUs - 1_000_000L || timeUs > slot.lastUs + 10_000_000L)) {
                slot.rateStartUs = -1L;
                slot.rateBytes = 0;
                slot.encodedBitrate = -1L;
            }
            // The sample that opens a window only sets its start; its bytes are not counted.
            if (slot.rateStartUs < 0) {
                slot.rateStartUs = timeUs;
                slot.rateBytes = 0;
            } else {
                slot.rateBytes += Math.max(0, sampleBytes);
                long elapsed = timeUs - slot.rateStartUs;
                if (elapsed >= 5_000_000L) {
                    // Bytes times 8 give bits, and times 1,000,000 over elapsed microseconds gives
                    // per second: 3,125,000 bytes over 5,000,000 µs yields 5,000,000 bits/s.
                    slot.encodedBitrate = slot.rateBytes * 8_000_000L / elapsed;
                    slot.rateStartUs = timeUs;
                    slot.rateBytes = 0;
                }
            }
        }
        slot.lastUs = timeUs;
    }

    /**
     * True only with no overflow and exactly one video track whose last valid timestamp is at
     * least 5 s, while its latest ten or more timestamps in a row were negative and the last is
     * below -5 s.
     */
    synchronized boolean hasUnambiguousVideoTimestampRegression() {
        if (overflow != 0) return false;
        Slot video = null;
        for (Slot slot : slots.values()) {
            if (slot.type != C.TRACK_TYPE_VIDEO) continue;
            if (video != null) return false;
            video = slot;
        }
        return video != null && video.lastUs >= 5_000_000L
                && video.lastRawUs != C.TIME_UNSET && video.lastRawUs < -5_000_000L
                && video.negativeRun >= 10;
    }

    /**
     * Sums audio and video bitrates, but returns -1 if any such track has no completed window yet
     * or no video track exists.
     */
    synchronized long encodedBitrate() {
        long total = 0;
        boolean video = false;
        for (Slot slot : slots.values()) {
            if (slot.type != C.TRACK_TYPE_AUDIO && slot.type != C.TRACK_TYPE_VIDEO) continue;
            if (slot.encodedBitrate <= 0) return -1L;
            total += slot.encodedBitrate;
            if (slot.type == C.TRACK_TYPE_VIDEO) video = true;
        }
        return video ? total : -1L;
    }

    /**
     * Per-track values are colon-separated in registration order, which the LinkedHashMap
     * preserves, so trackN and timingN refer to the same slot.
     */
    synchronized String evidence() {
        StringBuilder out = new StringBuilder()
                .append(" inputEpoch=").append(epoch)
                .append(" inputTracks=").append(slots.size())
                .append(" inputOverflow=").append(overflow)
                .append(" encodedInputBitrate=").append(encodedBitrate());
        int index = 0;
        for (Slot slot : slots.values()) {
            out.append(" inputTrack").append(index++).append('=')
                    .append(slot.type).append(':').append(slot.lastUs).append(':')
                    .append(slot.samples).append(':').append(slot.bytes).append(':')
                    .append(slot.backwards).append(':').append(slot.maxGapUs);
        }
        index = 0;
        for (Slot slot : slots.values()) {
            out.append(" inputTrackTiming").append(index++).append('=')
                    .append(slot.lastRawUs).append(':').append(slot.negativeSamples).append(':')
                    .append(slot.unsetSamples).append(':').append(slot.repeatedSamples);
        }
        return out.toString();
    }
}
