package com.lanmelix.mgtv;

/** Checks whether a live buffer estimate looks implausible. */
final class LiveBufferEvidence {
    /**
     * Latency over two minutes counts as implausible. Exactly 120 s does not.
     */
    static boolean implausible(long latencyMs) {
        return latencyMs > 120_000L;
    }

    /**
     * Also requires under 5 s buffered (a negative value does not qualify) and at most 1 MiB
     * allocated.
     */
    static boolean thinReset(long latencyMs, long bufferedMs, int allocatedBytes) {
        return implausible(latencyMs) && bufferedMs >= 0L && bufferedMs < 5_000L
                && allocatedBytes <= 1024 * 1024;
    }
}
