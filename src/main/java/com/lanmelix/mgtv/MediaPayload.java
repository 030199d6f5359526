package com.lanmelix.mgtv;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

// Tells what a payload actually is from its first bytes rather than from its
// name or extension.
final class MediaPayload {
  static String kind(byte[] b, int n) {
    if (n == 0) return "empty";
    // .ts: 0x47 every 188 bytes, verified through three frames.
    for (int i = 0; i + 376 < n && i < 188; i++) {
      if ((b[i] & 0xFF) == 0x47 && (b[i + 188] & 0xFF) == 0x47 && (b[i + 376] & 0xFF) == 0x47) {
        return "mpeg_ts";
      }
    }
    // ISO-BMFF: the `ftyp` box type lands at offset 4.
    if (n >= 8 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') return "mp4";
    String head = new String(b, 0, Math.min(n, 1024), StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
    // trim() keeps U+FEFF, so the byte-order mark is removed separately.
    if (head.startsWith("\uFEFF")) head = head.substring(1).trim();
    if (head.startsWith("#extm3u")) return "hls";
    if (head.startsWith("<!doctype html") || head.startsWith("<html")) return "html";
    if (head.startsWith("{") || head.startsWith("[")) return "json";
    return "unknown";
  }
}
