package com.lanmelix.mgtv;

import android.net.Uri;

/** Switch that passes recorded bytes on to a store while one is attached. */
final class TimeshiftGate {
  private volatile TimeshiftStore store;

  /**
   * Points the gate at a store. A different store or stream kind forgets the last piece and counts
   * one more attachment; attaching the same again changes nothing.
   */
  void attach(TimeshiftStore attached, boolean hlsPlaylist) {
    // Same store and kind: lastPiece stays and the count is unchanged.
    if (store == attached && hls == hlsPlaylist) {
      return;
    }
    // The remembered piece belongs to the earlier store or kind.
    lastPiece = null;
    hls = hlsPlaylist;
    store = attached;
    attachments++;
  }

  /** How many times the gate was attached to a different store or stream kind. */
  int attachments() {
    return attachments;
  }

  private volatile int attachments;

  /** Takes the gate down. Nothing reaches the store afterwards, whoever still calls. */
  void detach() {
    store = null;
  }

  boolean attached() {
    return store != null;
  }

  String lastPiece() {
    return lastPiece;
  }

  private volatile String lastPiece;
  private volatile boolean hls;

  /** A connection was opened: playlists remember the piece, plain streams mark a gap. */
  void opened(Uri uri) {
    // Read once, so a concurrent detach() cannot clear the store between the check and the call.
    TimeshiftStore current = store;
    if (current == null) {
      return;
    }
    if (hls) {
      lastPiece = uri == null ? null : uri.toString();
    } else {
      // A plain stream cannot tell where it resumed, so every open breaks the timeline.
      current.gap();
    }
  }

  /** Passes the recorded bytes on - unless nothing is attached. */
  void write(byte[] buffer, int offset, int length) {
    // Read once for the same reason as in opened(). Empty writes are ignored.
    TimeshiftStore current = store;
    if (current != null && length > 0) {
      current.offer(buffer, offset, length);
    }
  }
}
