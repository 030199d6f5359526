/*
 * Estimates how fast buffered media grows against wall time and turns that estimate into a resume
 * threshold, a label and a memory budget. observe, reset and rate share synchronized state, so
 * samples and reads from different threads stay consistent.
 */
package com.lanmelix.mgtv;

import java.util.Locale;

final class VodCushion {
  private long lastWallMs = -1;
  private long lastEndUs = -1;
  private double rate = -1;

  synchronized void observe(final long wall_ms, final long end_us,
      final boolean is_loading) {
    // The first sample, a sample taken while not loading, or a buffered end that moved backwards
    // only resets the reference point.
    if (!is_loading || this.lastWallMs < 0 || end_us < this.lastEndUs) {
      this.lastWallMs = wall_ms;
      this.lastEndUs = end_us;
      return;
    }
    final long delta_ms = wall_ms - this.lastWallMs;
    if (delta_ms < 2000) return;
    // Seconds buffered per second of wall time: 4,000,000 us over 2000 ms gives 2.0.
    final double current = (end_us - this.lastEndUs) / 1000.0D / delta_ms;
    this.lastWallMs = wall_ms;
    this.lastEndUs = end_us;
    if (current > 30) return;
    // Smoothing weights a new sample at 0.3, so an average of 1.0 and a sample of 2.0 give 1.3.
    this.rate = this.rate < 0 ? current : this.rate * 0.7D + current * 0.3D;
  }

  synchronized void reset() {
    this.lastWallMs = -1;
    this.lastEndUs = -1;
    this.rate = -1;
  }

  synchronized double rate() {
    return this.rate;
  }

  static long resumeUs(final double playback_rate) {
    // Slower buffering asks for more buffered time before resuming, and an unmeasured rate falls
    // back to 8 seconds.
    if (playback_rate < 0) return 8_000_000L;
    if (playback_rate < 1) return 15_000_000L;
    if (playback_rate < 1.5D) return 8_000_000L;
    return 4_000_000L;
  }

  // Twenty percent of the heap, never below the given minimum and capped at 96 MiB.
  static int byteBudget(final long java_heap_bytes, final int minimum_bytes) {
    return (int) Math.max(minimum_bytes, Math.min(96L * 1024 * 1024, java_heap_bytes / 5));
  }

  static String rateText(final double playback_rate) {
    if (playback_rate < 0) return "not measured";
    return String.format(java.util.Locale.US, "%.1f× real time", playback_rate);
  }

}
