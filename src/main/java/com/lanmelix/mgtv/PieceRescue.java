/*
 * Holds shared static state for spotting a media piece whose download is falling behind the
 * playback buffer. Callers report the buffered cushion with its timestamp and the size and time of
 * each finished download. usualRate takes the median of the last 20 rates. tooSlow compares a
 * running download with half that median and with the cushion minus a 1.5 s margin. A request
 * flag, a guard against rescuing the same piece twice in a row and a capped note queue carry
 * decisions to later readers.
 */
package com.lanmelix.mgtv;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

final class PieceRescue {
  static final long STALE_MS = 3_000;
  static final long CHECK_EVERY_MS = 250;
  static final double SLOWER_THAN = 0.5;
  static final long MARGIN_MS = 1_500;
  static final long MIN_ELAPSED_MS = 1_500;
  static final long LOW_CUSHION_MS = 10_000;
  static final int HISTORY = 20;
  static final int NEEDED = 3;
  static final AtomicInteger RESCUES = new AtomicInteger();

  /**
   * -1 means no cushion has been reported yet.
   */
  private static volatile long cushionMs = -1;
  private static volatile long cushionAt;
  private static final double[] rates = new double[HISTORY];
  private static int rateCount;
  private static volatile boolean requested;
  private static String lastRescued = "";
  private static final ConcurrentLinkedQueue<String> notes = new ConcurrentLinkedQueue<>();

  private PieceRescue() {
  }

  static void cushion(long millis, long at) {
    cushionMs = millis;
    cushionAt = at;
  }

  static long cushion(long at) {
    // A reading older than 3 s counts as unknown (-1), and tooSlow then declines to rescue.
    return (at - cushionAt) > STALE_MS ? -1 : cushionMs;
  }

  /**
   * Pieces under 100,000 bytes are skipped, and rates are recorded only while
   * QuickAnswer.LIVE.steady() holds. The array is a ring, so the 21st rate overwrites slot 0. For
   * example, 2,000,000 bytes in 500 ms stores 4,000,000 B/s.
   */
  static synchronized void arrived(long bytes, long elapsedMs) {
    if (bytes < 100_000L || elapsedMs <= 0
        || !QuickAnswer.LIVE.steady()) return;
    rates[rateCount % HISTORY] = bytes * 1000.0 / elapsedMs;
    rateCount++;
  }

  /**
   * Needs at least 3 samples. It sorts a copy so the ring order stays intact, and for an even
   * count it takes the upper middle: [1,2,3,4] gives 3.
   */
  static synchronized double usualRate() {
    int n = Math.min(rateCount, HISTORY);
    if (n < NEEDED) return -1;
    double[] view = Arrays.copyOf(rates, n);
    Arrays.sort(view);
    return view[n / 2];
  }

  static synchronized void forget() {
    // Resetting the count alone is enough, because usualRate reads only slots that have been
    // rewritten since.
    rateCount = 0;
  }

  static synchronized void request() {
    requested = true;
  }

  /**
   * Reading and clearing happen under one lock, so each request is seen by a single caller.
   */
  static synchronized boolean takeRequest() {
    boolean value = requested;
    requested = false;
    return value;
  }

  /**
   * Only a repeat of the most recent piece is refused: A, B, A returns true for the second A.
   */
  static boolean firstFor(String piece) {
    synchronized (PieceRescue.class) {
      if (piece.equals(lastRescued)) return false;
      lastRescued = piece;
      return true;
    }
  }

  static void note(String message) {
    // Once 20 notes are pending, new ones are dropped.
    if (notes.size() < HISTORY) notes.add(message);
  }

  static String nextNote() {
    return notes.poll();
  }

  /**
   * Worked example: cushion 7000 ms, 2000 ms elapsed, 500,000 of 2,000,000 bytes received, usual
   * rate 1,000,000 B/s. The rate is 250,000 B/s, under half the usual rate. The rest needs 6000
   * ms, which is more than 5500, so the result is true. With an 8000 ms cushion the limit is 6500
   * and the result is false.
   */
  static boolean tooSlow(long elapsedMs, long received, long length,
      long cushionMs, double usualBytesPerSecond) {
    if (cushionMs < 0 || cushionMs >= LOW_CUSHION_MS || elapsedMs < MIN_ELAPSED_MS
        || length <= 0 || received >= length || usualBytesPerSecond <= 0) return false;
    double rate = received * 1000.0 / elapsedMs;
    if (rate >= SLOWER_THAN * usualBytesPerSecond) return false;
    // With nothing received the finish time is treated as endless, so the download counts as too
    // slow.
    long finishMs = rate <= 0 ? Long.MAX_VALUE
        : (long) ((length - received) * 1000.0 / rate);
    return finishMs > cushionMs - MARGIN_MS;
  }
}
