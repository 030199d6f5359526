/*
 * Scores a video's picture quality as one integer and builds a short text label for it. The score
 * starts from resolution points for the smaller of the decoded area and the surface area. It then
 * rises or falls with the frame rate and with bits per pixel, which are scaled up for HEVC, AV1
 * and VP9 codec strings, and drops sharply for a software decoder. The label joins a height tier,
 * the rounded frame rate and the bitrate in megabits per second. Every member is static and keeps
 * no state.
 */
package com.lanmelix.mgtv;

import java.util.Locale;

final class PictureQualityPolicy {
  /**
   * Pixel-count thresholds for resolutionPoints: a frame whose area reaches a tier's product earns
   * that tier's points.
   */
  static final long HD = 1_280L * 720L;
  static final long FHD = 1_920L * 1_080L;
  static final long UHD = 3_840L * 2_160L;

  /**
   * Bits per pixel per frame. Below STARVED costs 30 points, below THIN costs 12, RICH or more
   * earns 4, and anything between THIN and RICH leaves the score alone.
   */
  static final double STARVED_BPP = 0.03;
  static final double THIN_BPP = 0.05;
  static final double RICH_BPP = 0.08;

  static final int SOFTWARE_DECODER_PENALTY = 60;
  static final int STARVED_PENALTY = 30;
  static final int THIN_PENALTY = 12;
  static final int LOW_FRAME_RATE_PENALTY = 10;
  static final int HIGH_FRAME_RATE_BONUS = 12;
  static final int RICH_BONUS = 4;

  private PictureQualityPolicy() {}

  /**
   * A 1920x1080 frame is 2,073,600 pixels and gets 80. Anything under 921,600 drops straight to
   * 10, with no steps in between.
   */
  static int resolutionPoints(long pixels) {
    if (pixels >= UHD) return 100;
    if (pixels >= FHD) return 80;
    if (pixels >= HD) return 60;
    return 10;
  }

  /**
   * Negative dimensions count as zero. A surfaceArea of zero or less means unknown, so the decoded
   * area is used alone. Otherwise a 3840x2160 stream drawn on a 2,073,600-pixel surface is scored
   * as 2,073,600.
   */
  static long effectivePixels(int width, int height, long surfaceArea) {
    long decodedArea = (long) Math.max(0, width) * (long) Math.max(0, height);
    if (surfaceArea <= 0) return decodedArea;
    return Math.min(decodedArea, surfaceArea);
  }

  static double codecEfficiency(String codec) {
    // Lowercasing with Locale.US keeps the matches independent of the device locale. A null codec
    // becomes empty and gets 1.0.
    String value = codec == null ? "" : codec.toLowerCase(Locale.US);
    if (value.startsWith("hev1")
        || value.startsWith("hvc1")
        || value.contains("hevc")
        || value.contains("h265")
        || value.startsWith("av01")
        || value.startsWith("vp09")
        || value.contains("vp9")) {
      return 1.5;
    }
    return 1.0;
  }

  /**
   * Returns -1 when bitrate or size is unknown, and score then skips the density step. A missing
   * frame rate is taken as 30. For example, 8,000,000 bps at 1920x1080 and 30 fps is about 0.129,
   * or about 0.193 for an HEVC codec.
   */
  static double equivalentBitsPerPixel(long bitrate, int width, int height, double frameRate, String codec) {
    if (bitrate <= 0 || width <= 0 || height <= 0) return -1;
    double fps = frameRate > 0 ? frameRate : 30;
    return bitrate / ((double) width * height * fps) * codecEfficiency(codec);
  }

  static boolean softwareDecoder(String name) {
    // A null name gives false.
    String value = name == null ? "" : name.toLowerCase(Locale.US);
    return value.startsWith("omx.google.")
        || value.startsWith("c2.android.")
        || value.startsWith("c2.google.")
        || value.contains("ffmpeg")
        || value.contains(".sw.");
  }

  /**
   * Worked example: 1920x1080 at 60 fps, 3,000,000 bps H.264, no surface, hardware decoding. That
   * gives 80 plus 12 = 92. Density is 3e6 / 124,416,000 ≈ 0.024, below 0.03, so 30 comes off for
   * 62.
   */
  static int score(
      int width,
      int height,
      double frameRate,
      long bitrate,
      String codec,
      long surfaceArea,
      boolean softwareDecoded) {
    if (width <= 0 || height <= 0) return 0;
    int value = resolutionPoints(effectivePixels(width, height, surfaceArea));
    // Rates from 20 up to 48 leave the score unchanged, and zero or below means unknown.
    if (frameRate >= 48) value += HIGH_FRAME_RATE_BONUS;
    else if (frameRate > 0 && frameRate < 20) value -= LOW_FRAME_RATE_PENALTY;
    double density = equivalentBitsPerPixel(bitrate, width, height, frameRate, codec);
    // A negative density means the bitrate or size was unknown, so no density adjustment is made.
    if (density >= 0) {
      if (density < STARVED_BPP) value -= STARVED_PENALTY;
      else if (density < THIN_BPP) value -= THIN_PENALTY;
      else if (density >= RICH_BPP) value += RICH_BONUS;
    }
    if (softwareDecoded) value -= SOFTWARE_DECODER_PENALTY;
    return value;
  }

  /**
   * For example, (1920, 1088, 59.94, 8,500,000) gives "1080p60 @ 8.5 Mbps". The frame rate and
   * bitrate parts are dropped when they are zero or less.
   */
  static String label(int width, int height, double frameRate, long bitrate) {
    if (width <= 0 || height <= 0) return "Resolution unknown";
    String tier = tier(height);
    String fps = frameRate > 0 ? String.valueOf(Math.round(frameRate)) : "";
    String rate = bitrate > 0 ? String.format(java.util.Locale.US, " @ %.1f Mbps", bitrate / 1_000_000.0) : "";
    return tier + fps + rate;
  }

  /**
   * The tier named by a height: 2000 lines or more is 2160p, 1000 or more 1080p (so 1088 coded
   * lines show as 1080p), 700 or more 720p, and any other height is itself, such as "576p".
   */
  static String tier(int height) {
    return height >= 2_000 ? "2160p" : height >= 1_000 ? "1080p" : height >= 700 ? "720p" : height + "p";
  }
}
