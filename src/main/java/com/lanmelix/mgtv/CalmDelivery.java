package com.lanmelix.mgtv;

/**
 * Decides when a delivery step may be taken on a live stream.
 * <p>
 * A step is allowed only when the delivery ratio is low with little buffered
 * ahead, or when no data arrived for a while with a low buffer. After a step,
 * further steps wait {@link #JUDGE_MS}; the step is then judged, and two steps
 * in a row that did not raise the ratio by at least a tenth stop all steps for
 * {@link #REST_MS}.
 */
final class CalmDelivery {
    /** Ratio below which delivery counts as failing while less than {@link #SHORT_MS} is buffered. */
    final static double FAILING = 0.6;
    /** Ratio below which delivery counts as slow while less than {@link #LOW_MS} is buffered. */
    final static double SLOW = 0.85;

    /** Buffer ahead below which a slow feed, or a silent HLS feed, may step. */
    final static long LOW_MS = 3_000L;
    /** Buffer ahead below which a failing or silent feed may step. */
    final static long SHORT_MS = 12_000L;
    /** Time a step gets before it is judged, and the minimum spacing between steps. */
    final static long JUDGE_MS = 30_000L;
    /** Time without data after which a low buffer may step. */
    final static long NO_DATA_MS = 5_000L;
    /** Pause after two unhelpful steps in a row. */
    final static long REST_MS = 10 * 60 * 1000L;

    /** When the last step was taken, when the rest ends, and the ratio at the step; negative = unset. */
    private long stepAt = -1L;
    private long restUntil = -1L;
    private double before = -1.0;
    /** Consecutive unhelpful judgments; two in a row are a verdict, one could be luck. */
    private int unhelpful;

    /** A different channel starts the watching over. */
    void newChannel() {
        stepAt = -1L;
        restUntil = -1L;
        before = -1.0;
        unhelpful = 0;
    }

    /** Same as the full overload for a non-HLS stream. */
    boolean allow(long now, double pressure, long ahead, long noData, boolean clean) {
        return allow(now, pressure, ahead, noData, clean, false);
    }

    /**
     * May a step be taken now? Never for a plain stream, never while resting or
     * while the last step is still within {@link #JUDGE_MS}.
     *
     * @param hls an HLS stream gets the shorter buffer threshold when no data arrives
     */
    boolean allow(long now, double pressure, long ahead, long noData, boolean clean,
                  boolean hls) {
        // Judging runs first, so an expired judgment window can start a rest before this call
        // decides.
        judge(now, pressure);
        if (clean) return false;
        if (restUntil >= 0 && now < restUntil) return false;
        if (stepAt >= 0 && now - stepAt < JUDGE_MS) return false; // let it show itself first
        // A negative ratio means unknown and never counts as failing or slow.
        boolean failing = pressure >= 0 && pressure < FAILING && ahead < SHORT_MS;
        boolean slow = pressure >= 0 && pressure < SLOW && ahead < LOW_MS;
        // Silence alone can allow a step. For example, 6 s without data and 8 s buffered steps on
        // a non-HLS stream, but not on HLS, whose threshold is 3 s.
        boolean buffering = noData >= NO_DATA_MS
                && ahead < (hls ? LOW_MS : SHORT_MS);
        return failing || slow || buffering;
    }

    /** A step was taken: open its judgment window at the current ratio. */
    void took(long now, double pressure) {
        stepAt = now;
        before = pressure;
    }

    /** Two consecutive steps that bought less than a tenth of ratio rest for {@link #REST_MS}. */
    private void judge(long now, double pressure) {
        // A step is judged only after its full window, with a ratio recorded at the step and a
        // known current ratio. An unknown ratio defers the judgment.
        if (stepAt < 0 || before < 0 || now - stepAt < JUDGE_MS || pressure < 0) return;
        // Example: a ratio of 0.5 at the step needs 0.6 or more afterwards to count as helpful.
        if (pressure < before + 0.1) {
            if (++unhelpful >= 2) {
                restUntil = now + REST_MS;
                // The counter resets, so after the rest two more unhelpful steps are needed.
                unhelpful = 0;
            }
        } else {
            unhelpful = 0;
        }
        // Clearing the recorded ratio keeps the same step from being judged twice.
        before = -1.0;
    }

    /** Whether steps are currently stopped after unhelpful ones. */
    boolean resting(long now) {
        return restUntil >= 0 && now < restUntil;
    }

    /** Whether steps are held: resting, or inside the last step's judgment window. */
    boolean holding(long now) {
        return resting(now) || (stepAt >= 0 && now - stepAt < JUDGE_MS);
    }
}
