package com.lanmelix.mgtv;

import java.util.Locale;

/** Fixed storage guardrails for the optional rewind cache. */
final class TimeshiftBudget {
  static final long MB = 1024L * 1024L;
  static final long GB = 1024L * MB;

  /** At least this much can actually be rewound or the feature is off. */
  static final long MINIMUM_BYTES = 256L * MB;

  /** Upper bound on the cache size. */
  static final long MAXIMUM_BYTES = 12L * GB;

  /** Storage held back from the cache. */
  static final long KEEP_FREE = 1024L * MB;

  static final long KEEP_SECONDS = 30L * 60L;

  static final long MEMORY_BYTES = 24L * MB;

  private TimeshiftBudget() {}

  /**
   * Half of the free plus already used space, but never eating into
   * KEEP_FREE, capped at MAXIMUM_BYTES.
   */
  static long capBytes(long freeBytes, long usedBytes) {
    // Negative inputs count as zero.
    long available = Math.max(0, freeBytes) + Math.max(0, usedBytes);
    // 10 GiB available gives min(5 GiB, 9 GiB) = 5 GiB. 1.5 GiB gives min(768 MiB, 512 MiB) = 512
    // MiB. Below 1 GiB the result goes negative and is clamped to 0.
    long comfortable = Math.min(available / 2,
        available - KEEP_FREE);
    return Math.max(0, Math.min(MAXIMUM_BYTES, comfortable));
  }

  static boolean storageUsable(long capBytes) {
    return capBytes >= MINIMUM_BYTES;
  }

  /** The stored backlog at the given bitrate, in whole minutes. */
  static long minutes(long storedBytes, long bitsPerSecond) {
    // 1 GiB at 4,000,000 bit/s is 8589934592 / 4000000 = 2147 s, which is 35 whole minutes. A
    // non-positive bitrate gives 0.
    return bitsPerSecond > 0 ? 8 * storedBytes / bitsPerSecond / 60 : 0;
  }

  static String describe(long minutes) {
    if (minutes <= 0) return "a few minutes";
    // 95 gives "about 1 h 35 min"; 45 gives "about 45 min".
    return minutes >= 60
        ? "about " + (minutes / 60) + " h "
            + String.format(Locale.US, "%02d", minutes % 60) + " min"
        : "about " + minutes + " min";
  }
}
