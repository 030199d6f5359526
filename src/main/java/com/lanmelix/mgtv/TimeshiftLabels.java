/*
 * Turns millisecond values into text for pause and rewind. Negative values count as zero, and the
 * sub-second part is dropped.
 */
package com.lanmelix.mgtv;

import java.util.Locale;

/** Time labels for pause and rewind. */
final class TimeshiftLabels {
  private TimeshiftLabels() {}

  /**
   * For example, 3,725,000 ms gives "1:02:05", and 65,000 ms gives "1:05".
   */
  static String clock(long milliseconds) {
    long total = Math.max(0, milliseconds) / 1000;
    long hours = total / 3600;
    long minutes = (total % 3600) / 60;
    long seconds = total % 60;
    return hours > 0
        ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        : String.format(Locale.US, "%d:%02d", minutes, seconds);
  }

  /** Seconds below a minute, then minutes, then hours and minutes. */
  static String duration(long milliseconds) {
    long seconds = Math.max(0, milliseconds) / 1000;
    if (seconds < 60) {
      return seconds + " s";
    }
    long minutes = seconds / 60;
    if (minutes < 60) {
      return minutes + " min";
    }
    // For example, 5,400,000 ms is 90 min, which gives "1 h 30 min".
    return (minutes / 60) + " h " + String.format(Locale.US, "%02d", minutes % 60) + " min";
  }
}
