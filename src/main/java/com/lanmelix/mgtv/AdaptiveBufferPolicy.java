package com.lanmelix.mgtv;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Instances also keep the hysteresis state of the load decision.
 */
final class AdaptiveBufferPolicy {
    static final int MIN_SECONDS = 20;
    static final int NORMAL_SECONDS = 25;
    static final int MAX_SECONDS = 30;
    static final long LARGE_HEAP_BYTES = 384L * 1024L * 1024L;
    static final long SMALL_DEVICE_RAM_BYTES = 2_560L * 1024L * 1024L;
    static final long SMALL_DEVICE_CEILING_BYTES = 40L * 1024L * 1024L;
    private static volatile long deviceRam = -1L;

    // Offset of the live playback target.
    static long liveTargetOffsetMs() {
        return MAX_SECONDS * 1_000L;
    }

    // Byte budget for buffered media: a share of the heap, bounded by a
    // heap-dependent ceiling and an 8 MiB floor.
    static int memoryBudgetBytes(long maxHeapBytes) {
        return memoryBudgetBytes(maxHeapBytes, deviceRamBytes());
    }

    static int memoryBudgetBytes(long maxHeapBytes, long deviceRamBytes) {
        // A 512 MiB heap gives 85 MiB, capped at 64 MiB, or 40 MiB with at most 2.5 GiB RAM. A 128
        // MiB heap gives 16 MiB; 48 MiB gives 6 MiB, raised to 8 MiB.
        long fraction = maxHeapBytes / (maxHeapBytes >= 192L * 1024L * 1024L ? 6L : 8L);
        long ceiling = maxHeapBytes >= LARGE_HEAP_BYTES
                ? 64L * 1024L * 1024L : 32L * 1024L * 1024L;
        // Small-RAM devices get a lower ceiling.
        if (deviceRamBytes > 0 && deviceRamBytes <= SMALL_DEVICE_RAM_BYTES) {
            ceiling = Math.min(ceiling, SMALL_DEVICE_CEILING_BYTES);
        }
        return (int) Math.max(8L * 1024L * 1024L, Math.min(ceiling, fraction));
    }

    // Total device RAM from /proc/meminfo, read once; 0 when unknown.
    static long deviceRamBytes() {
        // -1 means not yet read; later calls return the cached value.
        long value = deviceRam;
        if (value >= 0) return value;
        value = 0;
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("MemTotal:")) {
                    // MemTotal is in kB and holds the only digits on its line. A failure caches 0,
                    // so the file is not read again.
                    value = Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024L;
                    break;
                }
            }
        } catch (Exception e) {
            value = 0;
        }
        deviceRam = value;
        return value;
    }

    // Seconds of media the byte budget can hold at the given bitrate once the
    // refill reserve is set aside, never below three.
    static int sustainableTargetSeconds(
            int preferredSeconds,
            long currentBitrate,
            int allocatedBytes
    ) {
        return sustainableTargetSeconds(
                preferredSeconds,
                currentBitrate,
                allocatedBytes,
                MIN_SECONDS);
    }

    static int sustainableTargetSeconds(
            int preferredSeconds,
            long currentBitrate,
            int allocatedBytes,
            int minimumSeconds
    ) {
        int preferred = Math.max(minimumSeconds, Math.min(MAX_SECONDS, preferredSeconds));
        if (currentBitrate <= 0) return preferred;
        // A 16 MiB budget less its 2 MiB reserve holds 14 seconds at 8 Mbit/s. That beats a larger
        // preference, even below minimumSeconds.
        long affordable = (allocatedBytes
                - refillReserveBytes(allocatedBytes)) * 8L / currentBitrate;
        return Math.max(3, Math.min(preferred, (int) Math.min(MAX_SECONDS, affordable)));
    }

    // Buffer needed to start playback: one second normally, up to four after
    // a rebuffer, but never more than the target less one second.
    static long startThresholdUs(int targetSeconds, boolean rebuffering) {
        // With a target of 3, a rebuffer waits only 2 s; with a target of 1 or less, the floor
        // keeps 1 s.
        long quick = rebuffering ? 4_000_000L : 1_000_000L;
        return Math.min(
                quick,
                Math.max(1_000_000L, (targetSeconds - 1L) * 1_000_000L)
        );
    }

    static long initialAutoplayThresholdUs(int targetSeconds) {
        return Math.min(
                3_000_000L,
                Math.max(1_000_000L, (targetSeconds - 1L) * 1_000_000L)
        );
    }

    private final int maximum;
    private boolean loading;

    AdaptiveBufferPolicy() {
        this(MAX_SECONDS);
    }

    AdaptiveBufferPolicy(int maximumSeconds) {
        maximum = maximumSeconds;
    }

    // Bytes kept free below the budget for refills: none on budgets under
    // 4 MiB, else an eighth of the budget up to 2 MiB.
    static int refillReserveBytes(int budgetBytes) {
        // A 3 MiB budget keeps 0, 4 MiB keeps 512 KiB, and 16 MiB or more keeps 2 MiB.
        return budgetBytes < 4 * 1024 * 1024
                ? 0 : Math.min(2 * 1024 * 1024, budgetBytes / 8);
    }

    // Byte-budget gate: loading stops at the budget; inside the refill
    // reserve, live streams load only while less than four seconds are ahead.
    boolean shouldLoad(long bufferedUs, float playbackSpeed,
                       int targetSeconds, int allocatedBytes, int budgetBytes) {
        if (allocatedBytes >= budgetBytes) {
            loading = false;
            return false;
        }
        // Maximums above 30 s skip the reserve gate.
        if (maximum <= MAX_SECONDS
                && allocatedBytes >= budgetBytes - refillReserveBytes(budgetBytes)) {
            // 6 s buffered at 2x counts as 3 s, so loading goes on.
            loading = bufferedUs / Math.max(0.1f, playbackSpeed) < 4_000_000f;
            return loading;
        }
        return shouldLoad(bufferedUs, playbackSpeed, targetSeconds);
    }

    boolean shouldLoad(
            long bufferedDurationUs,
            float playbackSpeed,
            int targetSeconds) {
        int requested = targetSeconds <= 0 ? MIN_SECONDS : targetSeconds;
        int target = Math.max(3, Math.min(maximum, requested));
        double bufferedSeconds = bufferedDurationUs / 1_000_000d;
        double scaledSeconds = bufferedSeconds
                / Math.max(0.1f, playbackSpeed);
        // Keep refill demand separated from the target by a few seconds, but
        // cap the lower edge.
        double hysteresis = Math.min(2.0, target * 0.20);
        // Target 30 stops loading at 30 s and resumes under 28 s; target 5 resumes under 4 s.
        // Between the two edges the previous decision stands.
        if (scaledSeconds >= target) loading = false;
        else if (scaledSeconds < target - hysteresis) loading = true;
        return loading;
    }

    void reset() {
        loading = false;
    }
}
