package com.lanmelix.mgtv;

import java.math.BigDecimal;

/** Caption timing offset policy and its label. */
final class CaptionSyncPolicy {
    /**
     * Positive settings show captions earlier and negative ones later.
     */
    static final long MAX_DELAY_MS = 10_000L;
    static final long MAX_ADVANCE_MS = 10_000L;
    /** Buffer kept back when captions are shown earlier. */
    static final long MARGIN_MS = 1_000L;

    private CaptionSyncPolicy() {}

    static long clampSetting(long requestedMs) {
        return Math.max(-MAX_DELAY_MS, Math.min(MAX_ADVANCE_MS, requestedMs));
    }

    /**
     * The advance actually applied: a delay is only clamped, while an advance is
     * also limited to what is buffered ahead minus {@link #MARGIN_MS}.
     */
    static long effectiveAdvanceMs(long settingMs, long bufferedAheadMs) {
        // Zero or a delay is only clamped and is not tied to the buffer.
        if (settingMs <= 0) return clampSetting(settingMs);
        // Example: a 5,000 ms setting with 3,500 ms buffered gives min(5,000, 2,500) = 2,500 ms.
        long deliveryAllowance = Math.max(0L, bufferedAheadMs - MARGIN_MS);
        return Math.min(clampSetting(settingMs), deliveryAllowance);
    }

    static String describe(long settingMs, long bufferedAheadMs) {
        if (settingMs == 0) return "Stream timing";
        String base = formatSeconds(Math.abs(settingMs))
                + (settingMs > 0 ? " earlier" : " later");
        long effective = effectiveAdvanceMs(settingMs, bufferedAheadMs);
        // Only an advance can be cut, so a delay never gets the refill note.
        if (effective < settingMs) {
            return base + " (now " + formatSeconds(effective)
                    + " while the buffer refills)";
        }
        return base;
    }

    /** Seconds without trailing zeros, e.g. "1.5 s". */
    static String formatSeconds(long ms) {
        // Example: 1,500 ms gives "1.5 s", and 2,000 ms gives "2 s".
        return new BigDecimal(ms).movePointLeft(3).stripTrailingZeros()
                .toPlainString() + " s";
    }
}
