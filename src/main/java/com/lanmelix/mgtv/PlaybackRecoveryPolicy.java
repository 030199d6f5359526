package com.lanmelix.mgtv;

/**
 * Pure playback-recovery decisions: the caller supplies a monotonic timestamp
 * and observed facts, and owns all Android side effects.
 */
final class PlaybackRecoveryPolicy {
    /** Decoder failures further apart than this no longer add up. */
    static final long DECODER_FAILURE_FREE_RESET_MS = 30L * 60L * 1000L;

    enum Action { NONE, RESUME, REBUILD, RECONNECT, BACKUP, EXHAUSTED, RESTART_VIDEO }

    /**
     * This is the shared budget. The first two failures give RECONNECT, the third gives BACKUP,
     * and later ones give EXHAUSTED.
     */
    private int attempts;
    private int decoderFailures;
    private boolean videoRepaired;
    private boolean videoRestarted;
    private boolean missingSourceRetried;
    private long lastPosition = -1, lastProgress, healthySince = -1;
    private int lastFrames = -1;
    private long repairStarted = -1, lastDecoderFailure = -1;
    private long repairLimitMs = 3_000, invalidTimelineSince = -1;
    private int repairFrames = -1;
    private boolean resumed;

    /**
     * Unlike onNewPlayer, this also clears the budget and the decoder failure history.
     */
    void reset(long now) {
        attempts = 0; decoderFailures = 0; lastDecoderFailure = -1;
        videoRepaired = false; videoRestarted = false;
        missingSourceRetried = false;
        onNewPlayer(now);
    }

    /** Clears per-player observation state; the recovery budget is kept. */
    void onNewPlayer(long now) {
        repairLimitMs = 3_000; repairStarted = -1; repairFrames = -1;
        lastProgress = now; lastPosition = -1; lastFrames = -1;
        healthySince = -1; resumed = false;
        memoryBlockedSince = -1; invalidTimelineSince = -1;
        lastBufferGrowth = -1; bufferingStarted = -1; bestBufferMs = 0;
        lastSelectedVideoInputs = -1; selectedInputSince = -1; selectedInputAt = -1;
    }

    /**
     * An almost empty buffer while buffering under a memory limit that lasts
     * one second counts as a device pipeline failure.
     */
    private long memoryBlockedSince = -1;
    Action memoryBlocked(long now, boolean expected, boolean buffering,
                         long bufferedMs, boolean memoryLimit) {
        // If any one condition lapses, the timer restarts, so all four must hold continuously.
        if (!expected || !buffering || bufferedMs >= 500 || !memoryLimit) {
            memoryBlockedSince = -1;
            return Action.NONE;
        }
        if (memoryBlockedSince < 0) memoryBlockedSince = now;
        return now - memoryBlockedSince >= 1_000
                ? failedDevicePipeline(now) : Action.NONE;
    }

    Action failed(long now) {
        if (attempts >= 3) return Action.EXHAUSTED;
        Action next = attempts < 2 ? Action.RECONNECT : Action.BACKUP;
        attempts++;
        onNewPlayer(now);
        return next;
    }

    /** A 404 earns one retry; a repeat does not. */
    boolean retryMissingSource(int responseCode) {
        if (responseCode != 404 || missingSourceRetried) return false;
        missingSourceRetried = true;
        return true;
    }

    /** Once any recovery attempt has been spent, decoder recovery needs a new player. */
    boolean decoderPlayerReplacementRequired() { return attempts >= 1; }

    /** A live end may reconnect only while the reconnect budget lasts. */
    boolean canReconnectLiveEnd() { return attempts < 2; }

    Action liveEnded(long now) { return failed(now); }

    /** Restores the full recovery budget. */
    void forgiveCalmCutoff() { attempts = 0; }

    /**
     * Attempts 0 and 1 give RECONNECT, and after that the result is EXHAUSTED, even when the feed
     * budget would allow a backup.
     */
    private Action failedDevicePipeline(long now) {
        // Device pipeline failures get a smaller budget than feed failures
        // and never fall back to the backup source.
        if (attempts >= 2) return Action.EXHAUSTED;
        attempts++; onNewPlayer(now); return Action.RECONNECT;
    }

    /**
     * Codec failures consume the ordinary reconnect budget and are separately
     * capped when they repeat within the free-reset window.
     */
    Action failedDecoder(long now) {
        // This check runs first, so an exhausted budget does not add to the decoder history.
        if (attempts >= 3) return Action.EXHAUSTED;
        // The window runs from the previous failure. Failures at 0, 20 and 40 minutes all
        // accumulate, and the third exhausts.
        if (lastDecoderFailure < 0 || now - lastDecoderFailure >= DECODER_FAILURE_FREE_RESET_MS) {
            decoderFailures = 0;
        }
        lastDecoderFailure = now; decoderFailures++;
        // A third failure in the window exhausts without spending an attempt.
        if (decoderFailures > 2) return Action.EXHAUSTED;
        attempts++; onNewPlayer(now); return Action.RECONNECT;
    }

    /**
     * Restarts frame counting after the video decoder restarts; during a
     * repair the rendered-frame baseline becomes zero.
     */
    void videoDecoderRestarted() {
        // With a baseline of zero, any frame rendered after the restart ends the repair.
        if (repairStarted >= 0) repairFrames = 0;
        lastFrames = -1;
    }

    /** True after exactly two decoder failures in the current window. */
    boolean shouldTryVerifiedDecoderBackup() { return decoderFailures == 2; }

    String budgetEvidence() {
        return " recoveryAttempts=" + attempts + " decoderFailures=" + decoderFailures;
    }

    private long lastBufferGrowth = -1;
    private long bestBufferMs = 0;
    Action observe(long now, long position, int frames, boolean logicallyPlaying,
                   boolean buffering, long bufferedMs) {
        return observe(now, position, frames, logicallyPlaying, buffering, bufferedMs, false);
    }

    /**
     * Re-evaluates an active repair. Returns null when no repair is pending
     * or it has ended; rising rendered frames clear it, a stall past the limit
     * first restarts video and then counts as a decoder failure.
     */
    private Action observeRepair(long now, int frames, boolean logicallyPlaying) {
        if (repairStarted < 0) return null;
        if (!logicallyPlaying || frames < 0) {
            repairStarted = -1; return null;
        }
        if (frames > repairFrames) {
            repairStarted = -1; repairLimitMs = 3_000; return null;
        }
        if (now - repairStarted < repairLimitMs) return Action.NONE;
        // The first stall restarts video with an 8 s window. videoRestarted clears only after 30 s
        // of healthy progress or on reset.
        if (!videoRestarted) {
            videoRestarted = true; repairStarted = now; repairLimitMs = 8_000;
            return Action.RESTART_VIDEO;
        }
        repairLimitMs = 3_000; return failedDecoder(now);
    }

    private long bufferingStarted = -1;
    private int lastSelectedVideoInputs = -1;
    private long selectedInputSince = -1, selectedInputAt = -1;

    private void observeSelectedInputs(long now, int inputs, boolean allowProgress) {
        // An input count of -1 means unknown.
        if (!allowProgress || inputs < 0 || inputs < lastSelectedVideoInputs) {
            // An unknown or dropping count ends the continuous input interval.
            lastSelectedVideoInputs = inputs; selectedInputSince = -1; selectedInputAt = -1; return;
        }
        // The first known count only sets the baseline.
        if (lastSelectedVideoInputs < 0) { lastSelectedVideoInputs = inputs; return; }
        if (inputs > lastSelectedVideoInputs) {
            // A gap of more than 1 s between increases starts a new interval. Increases at 0, 0.5
            // and 1.2 s keep the start at 0, while a next increase at 3 s restarts it.
            if (selectedInputAt < 0 || now - selectedInputAt > 1_000) selectedInputSince = now;
            selectedInputAt = now;
        }
        lastSelectedVideoInputs = inputs;
    }

    Action observe(long now, long position, int frames, boolean logicallyPlaying,
                   boolean buffering, long bufferedMs, boolean invalidLiveTimeline) {
        return observe(now, position, frames, logicallyPlaying, buffering, bufferedMs,
                invalidLiveTimeline, -1);
    }

    Action observe(long now, long position, int frames, boolean logicallyPlaying,
                   boolean buffering, long bufferedMs, boolean invalidLiveTimeline,
                   int selectedVideoInputs) {
        // Inputs are tracked before the repair check so the interval stays current during a
        // repair.
        observeSelectedInputs(now, selectedVideoInputs,
                logicallyPlaying && !buffering && !invalidLiveTimeline);
        Action active = observeRepair(now, frames, logicallyPlaying);
        if (active != null) return active;
        if (logicallyPlaying && buffering && invalidLiveTimeline) {
            if (invalidTimelineSince < 0) invalidTimelineSince = now;
            // An invalid live timeline that persists for two seconds counts
            // as a failure.
            return now - invalidTimelineSince >= 2_000 ? failed(now) : Action.NONE;
        }
        invalidTimelineSince = -1;
        if (logicallyPlaying && buffering) {
            if (bufferingStarted < 0) {
                bufferingStarted = now; lastBufferGrowth = now; bestBufferMs = Math.max(0, bufferedMs);
            }
            // The buffer must grow by at least 250 ms to count. With a best of 1_000, it must
            // reach 1_250.
            if (bufferedMs >= bestBufferMs + 250) {
                bestBufferMs = bufferedMs; lastBufferGrowth = now;
            }
            // Suppose buffering starts at 0 and growth stops at 10 s; the grace then ends at 15 s.
            // Grace never extends past 45 s, after which stall detection applies.
            if (now - bufferingStarted < 45_000 && now - lastBufferGrowth < 5_000) {
                // While the buffer keeps growing (for up to 45 seconds),
                // buffering counts as progress.
                lastProgress = now; lastPosition = position; lastFrames = frames;
                healthySince = -1; resumed = false;
                return Action.NONE;
            }
        } else {
            lastBufferGrowth = -1;
            bufferingStarted = -1;
            bestBufferMs = 0;
        }
        // With at least 4 s buffered and no buffering, output is expected to be steady, so a frame
        // count that stops standing still is suspect even without position movement.
        boolean verifiedOutputMask = !buffering && bufferedMs >= 4_000 && !invalidLiveTimeline;
        return observeProgress(now, position, frames, logicallyPlaying, verifiedOutputMask);
    }


    /**
     * This form has no buffer data, so input tracking is cleared and only position and frames
     * count.
     */
    Action observe(long now, long position, int frames, boolean logicallyPlaying) {
        observeSelectedInputs(now, -1, false);
        return observeProgress(now, position, frames, logicallyPlaying, false);
    }

    /**
     * A long, steady buffer stands in for position movement when detecting
     * frozen video.
     */
    private Action observeProgress(long now, long position, int frames, boolean logicallyPlaying,
                                   boolean longBufferedOutputMask) {
        Action active = observeRepair(now, frames, logicallyPlaying);
        if (active != null) return active;
        if (!logicallyPlaying) {
            lastProgress = now;
            lastPosition = position;
            lastFrames = frames;
            healthySince = -1;
            resumed = false;
            return Action.NONE;
        }
        // The 80 ms margin keeps position jitter from counting as movement.
        boolean positionAdvanced = lastPosition >= 0 && position > lastPosition + 80;
        boolean movingOutputMask = (positionAdvanced || longBufferedOutputMask)
                && lastFrames > 0 && frames == lastFrames;
        // The first sample, or a frame count that is unknown, counts as progress.
        boolean videoAdvanced = (lastPosition < 0 || positionAdvanced)
                && (frames < 0 || lastFrames < 0 || frames > lastFrames);
        lastPosition = position;
        lastFrames = frames;

        if (videoAdvanced) {
            lastProgress = now;
            resumed = false;
            if (healthySince < 0) healthySince = now;
            // Thirty seconds of continuous progress restores the full budget.
            if (now - healthySince >= 30_000) { attempts = 0; videoRepaired = false; videoRestarted = false; }
            return Action.NONE;
        }
        long stalled = now - lastProgress;
        if (stalled >= 1_000) healthySince = -1;
        // Media position moves and the selected video decoder has kept taking
        // input for two seconds, yet no frames are rendered.
        boolean decodedOutputStoppedInsideMask = positionAdvanced
                && selectedInputSince >= 0 && selectedInputAt >= 0
                && now - selectedInputSince >= 2_000 && now - selectedInputAt <= 1_000;
        // Frozen video triggers after 6 s, or after 3 s when the decoder is still accepting input.
        if (movingOutputMask && (stalled >= 6_000 || (stalled >= 3_000 && decodedOutputStoppedInsideMask))) {
            if (!videoRepaired) {
                videoRepaired = true;
                // onNewPlayer clears the repair fields, so the repair is started after it.
                onNewPlayer(now);
                repairStarted = now;
                repairFrames = frames;
                return Action.REBUILD;
            }
            // Frozen video after a rebuild counts as a decoder failure.
            return failedDecoder(now);
        }
        // A full stall of 15 s climbs the same ladder as failed().
        if (stalled >= 15_000) {
            if (attempts >= 3) return Action.EXHAUSTED;
            Action next = attempts < 2 ? Action.RECONNECT : Action.BACKUP;
            attempts++;
            onNewPlayer(now);
            return next;
        }
        // RESUME is sent only once per stall, and renewed progress re-arms it.
        if (stalled >= 6_000 && !resumed) {
            resumed = true;
            return Action.RESUME;
        }
        return Action.NONE;
    }
}
