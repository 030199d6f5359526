/*
 * Decides when a media3 player keeps loading and when it starts or resumes playback, built on
 * DefaultLoadControl. A stream counts as live when its maximum buffer is at most
 * AdaptiveBufferPolicy.MAX_SECONDS, and live and VOD then take different paths. Each load query
 * first rejects an invalid live timeline, then sizes the allocator to a byte budget that shrinks
 * under memory pressure, asks AdaptiveBufferPolicy, and records the outcome for memoryBlocked and
 * decisionEvidence. Start queries pass in order through a one-time autoplay gate, a
 * fresh-connection gate, a shortcut for an exhausted byte budget, and stall-resume cushions.
 * onPrepared and beginFreshConnection reset the per-session state these gates read.
 */
package com.lanmelix.mgtv;

import android.content.ComponentCallbacks2;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

final class AdaptiveLoadControl extends DefaultLoadControl {
    /**
     * Supplies the current buffer target in seconds. It is read again on every load and start
     * query.
     */
    interface Target {
        int seconds();
    }

    private final Target target;
    private final int byteBudget;
    private final AdaptiveBufferPolicy policy;
    private final int protectedStartupMs;
    private final boolean live;
    private final boolean initialAutoplay;
    /**
     * Fed only for VOD streams; its measured rate sets the threshold for resuming after a VOD
     * stall.
     */
    final VodCushion cushion = new VodCushion();
    private volatile long decisionAheadMs = -1L;
    private volatile String decision = "unobserved";
    private final LiveQueueResetGuard resetGuard = new LiveQueueResetGuard();
    /**
     * Previous load decision, handed to the cushion so it knows whether the interval just observed
     * was spent loading.
     */
    private boolean lastLoad;
    private boolean initialAutoplayPending;
    private volatile boolean freshConnectionStart;
    private long firstDataAtMs = -1L;
    private volatile boolean carefulStart = true;

    /**
     * Marks a new live connection: playback start then waits for the
     * fresh-connection gate and the arrival clock restarts.
     */
    void beginFreshConnection() {
        // VOD sessions never use the fresh-connection gate.
        if (!live) return;
        freshConnectionStart = true;
        // Dropping the autoplay gate lets the fresh-connection gate govern the next start.
        initialAutoplayPending = false;
        firstDataAtMs = -1L;
    }

    private AdaptiveLoadControl(
            Target target,
            int byteBudget,
            int maximumSeconds,
            boolean initialAutoplay,
            int protectedStartupMs) {
        // Base arguments, in order: 15 s minimum and maximumSeconds maximum buffer. The start
        // buffer is 3 s with autoplay or 1 s otherwise for live, and the library default for VOD.
        // Then 4 s after a rebuffer, the byte budget, and size limits not overridden by time. For
        // live streams a 3 s back buffer is kept from keyframes.
        super(
                new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
                15_000,
                maximumSeconds * 1_000,
                maximumSeconds <= AdaptiveBufferPolicy.MAX_SECONDS
                        ? (initialAutoplay ? 3_000 : 1_000)
                        : DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                4_000,
                byteBudget,
                false,
                maximumSeconds <= AdaptiveBufferPolicy.MAX_SECONDS ? 3_000 : 0,
                maximumSeconds <= AdaptiveBufferPolicy.MAX_SECONDS
        );
        live = maximumSeconds <= AdaptiveBufferPolicy.MAX_SECONDS;
        this.target = target;
        this.byteBudget = byteBudget;
        this.policy = new AdaptiveBufferPolicy(maximumSeconds);
        // The startup reserve applies only to live streams and is clamped to 0..8000 ms, so 12000
        // becomes 8000 and a negative value becomes 0.
        this.protectedStartupMs = live
                ? Math.max(0, Math.min(8_000, protectedStartupMs)) : 0;
        // A positive startup reserve turns on the autoplay gate even when initialAutoplay is
        // false.
        this.initialAutoplay = live && (initialAutoplay || this.protectedStartupMs > 0);
        this.initialAutoplayPending = this.initialAutoplay;
    }

    String decisionEvidence() {
        return " loadDecision=" + decision
                + " decisionAheadMs=" + decisionAheadMs;
    }

    int startupReserveMs() { return protectedStartupMs; }

    /**
     * Because of the short-circuit OR, the reset guard is not fed a sample that thinReset has
     * already flagged.
     */
    boolean invalidTimeline(long aheadMs, long positionMs) {
        return live && (
                LiveBufferEvidence.thinReset(
                        aheadMs,
                        positionMs,
                        getAllocator().getTotalBytesAllocated())
                || resetGuard.observe(
                        aheadMs,
                        positionMs,
                        getAllocator().getTotalBytesAllocated()));
    }

    boolean memoryBlocked() {
        // Live loading held at the memory limit with under half a second ahead.
        return live && "memory_limit".equals(decision)
                && decisionAheadMs < 500L;
    }

    // Until this time the byte budget is reduced after a memory trim callback.
    static volatile long memoryPressureUntilMs;
    // Until this time the process counts as under severe memory pressure.
    static volatile long severePressureUntilMs;

    /**
     * Severe pressure lasts 30 s and is raised by RUNNING_CRITICAL or by any level from MODERATE
     * up. The reduced budget lasts 120 s and is raised by RUNNING_MODERATE through
     * RUNNING_CRITICAL as well as by those higher levels. Levels such as UI_HIDDEN and BACKGROUND
     * raise neither.
     */
    static void onMemoryPressure(int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            severePressureUntilMs = SystemClock.elapsedRealtime() + 30_000L;
        }
        if ((level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
                && level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
                || level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            memoryPressureUntilMs =
                    SystemClock.elapsedRealtime() + 120_000L;
        }
    }

    // Heap-derived budget, cut to two thirds (at least 8 MiB) while memory
    // pressure lasts.
    static int deviceByteBudget() {
        // For example, a 48 MiB budget drops to 32 MiB under pressure, while 9 MiB would give 6
        // MiB and is lifted back to the 8 MiB floor.
        int normal = AdaptiveBufferPolicy.memoryBudgetBytes(Runtime.getRuntime().maxMemory());
        return SystemClock.elapsedRealtime() < memoryPressureUntilMs
                ? Math.max(8 * 1024 * 1024, normal * 2 / 3) : normal;
    }

    // Live streams use the device budget; VOD uses its cushion budget except
    // during memory pressure, when it falls back to the device budget.
    int effectiveByteBudget() {
        if (live) return Math.min(byteBudget, deviceByteBudget());
        // The file budget is computed from the heap and from the pressure-aware device budget. The
        // result never exceeds the budget given at construction.
        int fileBudget = VodCushion.byteBudget(
                Runtime.getRuntime().maxMemory(),
                deviceByteBudget());
        return Math.min(
                byteBudget,
                SystemClock.elapsedRealtime() < memoryPressureUntilMs
                        ? deviceByteBudget() : fileBudget);
    }

    /**
     * Where the convenience constructors do not take a value, they fill in the heap-derived
     * budget, a maximum of MAX_SECONDS (so the stream counts as live), no autoplay and no startup
     * reserve.
     */
    AdaptiveLoadControl(Target target) {
        this(target, AdaptiveBufferPolicy.memoryBudgetBytes(
                Runtime.getRuntime().maxMemory()));
    }

    AdaptiveLoadControl(Target target, boolean initialAutoplay) {
        this(
                target,
                AdaptiveBufferPolicy.memoryBudgetBytes(
                        Runtime.getRuntime().maxMemory()),
                AdaptiveBufferPolicy.MAX_SECONDS,
                initialAutoplay
        );
    }

    AdaptiveLoadControl(
            Target target,
            boolean initialAutoplay,
            int protectedStartupMs) {
        this(
                target,
                AdaptiveBufferPolicy.memoryBudgetBytes(
                        Runtime.getRuntime().maxMemory()),
                AdaptiveBufferPolicy.MAX_SECONDS,
                initialAutoplay,
                protectedStartupMs
        );
    }

    AdaptiveLoadControl(Target target, int byteBudget) {
        this(target, byteBudget, AdaptiveBufferPolicy.MAX_SECONDS);
    }

    AdaptiveLoadControl(Target target, int byteBudget, int maximumSeconds) {
        this(target, byteBudget, maximumSeconds, false);
    }

    AdaptiveLoadControl(
            Target target,
            int byteBudget,
            int maximumSeconds,
            boolean initialAutoplay) {
        this(target, byteBudget, maximumSeconds, initialAutoplay, 0);
    }

    void carefulStart(boolean value) {
        carefulStart = value;
    }

    @Override
    public void onPrepared(PlayerId playerId) {
        super.onPrepared(playerId);
        firstDataAtMs = -1L;
        cushion.reset();
        lastLoad = false;
        policy.reset();
        resetGuard.reset();
        // A pending fresh connection takes precedence, so the autoplay gate is not re-armed in
        // that case.
        initialAutoplayPending = initialAutoplay && !freshConnectionStart;
        decision = "unobserved";
        decisionAheadMs = -1L;
    }

    @Override
    public boolean shouldContinueLoading(LoadControl.Parameters parameters) {
        // Let the base class update its own state first.
        super.shouldContinueLoading(parameters);
        // Positions arrive in microseconds and are checked in milliseconds. A rejected timeline
        // also clears the policy's hysteresis state, so loading restarts from a stopped state.
        if (invalidTimeline(
                parameters.bufferedDurationUs / 1_000L,
                parameters.playbackPositionUs / 1_000L)) {
            decisionAheadMs = parameters.bufferedDurationUs / 1_000L;
            decision = "invalid_live_timeline";
            policy.reset();
            return false;
        }
        int allocated = getAllocator().getTotalBytesAllocated();
        // The allocator target follows the current budget, which shrinks
        // under memory pressure.
        int budget = effectiveByteBudget();
        ((DefaultAllocator) getAllocator()).setTargetBufferSize(budget);
        // For live streams the policy stops at the budget and throttles inside the refill reserve.
        // VOD, whose maximum is above MAX_SECONDS, skips the reserve rule and uses only time-based
        // hysteresis.
        boolean decided = policy.shouldLoad(
                parameters.bufferedDurationUs,
                parameters.playbackSpeed,
                target.seconds(),
                allocated,
                budget);
        if (!live) {
            // The cushion gets the buffered end position and the previous decision, so each
            // observation describes the interval that followed that decision.
            cushion.observe(
                    SystemClock.elapsedRealtime(),
                    parameters.playbackPositionUs + parameters.bufferedDurationUs,
                    lastLoad);
            lastLoad = decided;
        }
        decisionAheadMs = parameters.bufferedDurationUs / 1_000L;
        // The labels explain a stop: memory_limit when the budget is full, refill_reserve for live
        // inside the reserve, and otherwise the time target or hysteresis. memoryBlocked depends
        // on the memory_limit label.
        decision = decided ? "continue"
                : allocated >= budget ? "memory_limit"
                : live && allocated >= budget
                        - AdaptiveBufferPolicy.refillReserveBytes(budget)
                ? "refill_reserve" : "time_or_hysteresis";
        return decided;
    }

    @Override
    public boolean shouldStartPlayback(LoadControl.Parameters parameters) {
        if (invalidTimeline(
                parameters.bufferedDurationUs / 1_000L,
                parameters.playbackPositionUs / 1_000L)) return false;
        // The first start of an autoplay session: enough time buffered, or the
        // byte budget is full with at least one second ahead.
        if (initialAutoplayPending) {
            // Buffered time is scaled by speed and kept in microseconds to match the thresholds
            // below. For example, at 2x speed 6,000,000 µs counts as 3,000,000.
            double aheadSeconds = parameters.bufferedDurationUs
                    / Math.max(0.1f, parameters.playbackSpeed);
            // With a startup reserve, only its threshold counts. Otherwise the base rule or
            // initialAutoplayThresholdUs applies, which is 3 s for a 25 s target and 1 s for a 2 s
            // target. In either case, a full byte budget with at least 1 s ahead also starts
            // playback.
            boolean startNow = (protectedStartupMs > 0
                    ? aheadSeconds >= LiveStartupReservePolicy.thresholdUs(
                            protectedStartupMs,
                            target.seconds())
                    : super.shouldStartPlayback(parameters)
                            || aheadSeconds >= AdaptiveBufferPolicy
                                    .initialAutoplayThresholdUs(target.seconds()))
                    || (getAllocator().getTotalBytesAllocated()
                            >= effectiveByteBudget()
                            && aheadSeconds >= 1_000_000d);
            if (startNow) {
                // Starting here also ends the fresh-connection gate, so later starts follow the
                // normal rules.
                initialAutoplayPending = false;
                freshConnectionStart = false;
            }
            return startNow;
        }
        long bufferedUs = (long) (parameters.bufferedDurationUs
                / Math.max(0.1f, parameters.playbackSpeed));
        // Remember when data first arrived on this connection.
        if (bufferedUs > 0 && firstDataAtMs < 0L) {
            firstDataAtMs = SystemClock.elapsedRealtime();
        }
        boolean initialStart = live && !parameters.rebuffering;
        // The age stays -1 until the first data arrives on this connection.
        long connectionAgeMs = firstDataAtMs < 0L
                ? -1L : SystemClock.elapsedRealtime() - firstDataAtMs;
        if (freshConnectionStart) {
            // Outside a live initial start, a fresh connection needs only one second of
            // speed-scaled buffer.
            boolean start = initialStart
                    ? startReady(bufferedUs, connectionAgeMs)
                    : bufferedUs >= 1_000_000L;
            if (start) freshConnectionStart = false;
            return start;
        }
        // Bytes exhausted: the time target cannot be reached, so one second
        // of buffer is enough to start.
        if (getAllocator().getTotalBytesAllocated()
                >= effectiveByteBudget() && bufferedUs >= 1_000_000f) {
            return true;
        }
        // A live stall resumes on the arrival-rate based cushion.
        if (live && parameters.rebuffering) {
            long resume = LiveCushion.resumeUs(
                    LiveCushion.arrivalRatio, target.seconds());
            LiveCushion.lastNeedUs = resume;
            return bufferedUs >= resume;
        }
        if (initialStart) {
            return startReady(bufferedUs, connectionAgeMs);
        }
        // A VOD stall resumes on the cushion's measured rate.
        if (!live && parameters.rebuffering) {
            return bufferedUs >= VodCushion.resumeUs(cushion.rate());
        }
        // Every live case and every VOD stall has already returned by this point, so a VOD start
        // needs the base rule or 2.5 s of speed-scaled buffer.
        return super.shouldStartPlayback(parameters)
                || bufferedUs >= (!live && !parameters.rebuffering
                ? 2_500_000L
                : AdaptiveBufferPolicy.startThresholdUs(
                        target.seconds(),
                        parameters.rebuffering));
    }

    /**
     * Compares buffered time with the LiveCushion need for this buffer and connection age, and
     * stores that need in LiveCushion.lastNeedUs for live streams.
     */
    private boolean startReady(long bufferedUs, long connectionAgeMs) {
        long need = LiveCushion.startNeedUs(bufferedUs, connectionAgeMs);
        if (live) LiveCushion.lastNeedUs = need;
        return bufferedUs >= need;
    }
}
