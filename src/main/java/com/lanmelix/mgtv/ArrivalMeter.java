package com.lanmelix.mgtv;

import java.util.Locale;

/** Measures how fast the network is delivering media time versus how fast it
 *  plays. Keeps the most recent ~20 s of samples taken while the buffer wants
 *  more, one rate computed over the whole window. */
final class ArrivalMeter {
    static final long SPAN_MS = 20_000L;
    static final long GAP_MS = 3_000L;
    static final long JUMP_MS = 8_000L;

    private final long[] dWall = new long[128];
    private final long[] dMedia = new long[128];
    private int start;
    private int count;
    private long lastWall = -1;
    private long lastMedia;
    private boolean lastWanting;
    private long maxAheadMs;

    void sample(long wallMs, long mediaEndMs, long aheadMs, boolean wanting) {
        maxAheadMs = Math.max(maxAheadMs, aheadMs);
        // A step is measured only between two consecutive wanting samples; lastWall of -1 means
        // there is no previous sample.
        if (wanting && lastWanting && lastWall >= 0) {
            long dw = wallMs - lastWall;
            long dm = mediaEndMs - lastMedia;
            // A step with no wall time, or a gap over GAP_MS with plausible media movement, is
            // dropped without clearing the window.
            if (dw > 0 && dw <= GAP_MS && dm >= -500 && dm <= dw + JUMP_MS) {
                add(dw, Math.max(0, dm)); // normal flow; a small backwards step counts as zero
            } else if (dm < -500 || dm > dw + JUMP_MS) {
                reset(); // a content jump must not masquerade as a stalled network
            }
        }
        lastWall = wallMs;
        lastMedia = mediaEndMs;
        lastWanting = wanting;
    }

    private void add(long dw, long dm) {
        // The ring is full, so the oldest step is dropped to make room.
        if (count == dWall.length) {
            start = (start + 1) % dWall.length;
            count--;
        }
        int i = (start + count) % dWall.length;
        dWall[i] = dw;
        dMedia[i] = dm;
        count++;
        long span = 0;
        for (int n = 0; n < count; n++) span += dWall[(start + n) % dWall.length];
        // Oldest steps are trimmed only while the rest still spans SPAN_MS. So the window stays at
        // least 20 s long once that much is gathered.
        while (count > 1 && span - dWall[start] >= SPAN_MS) {
            span -= dWall[start];
            start = (start + 1) % dWall.length;
            count--;
        }
    }

    void reset() {
        count = 0;
        start = 0;
        lastWall = -1;
        // Clearing lastWanting stops the next sample pairing with a stale one.
        lastWanting = false;
    }

    void newChannel() {
        reset();
        maxAheadMs = 0;
    }

    long maxAheadMs() {
        return maxAheadMs;
    }

    /** Media seconds arriving per wall second; -1 when not enough data yet. */
    double ratio() {
        long w = 0, m = 0;
        for (int n = 0; n < count; n++) {
            int i = (start + n) % dWall.length;
            w += dWall[i];
            m += dMedia[i];
        }
        // Under 15 s of measured wall time the rate is not reported.
        if (w < 15_000) return -1;
        return (double) m / (double) w;
    }

    static boolean slow(double ratio) {
        return ratio >= 0 && ratio < 0.85;
    }

    static String describe(double ratio) {
        if (ratio < 0) return "not measured yet";
        return String.format(Locale.US, "%.1f× playing speed%s", ratio,
                ratio < 0.85 ? " (slower than it plays)" : ratio < 1.3 ? " (just keeping up)" : "");
    }
}
