/*
 * Runs one background thread that pulls a live channel and hands its bytes to a TimeshiftStore
 * through offer, queuing gap markers wherever continuity is lost. The loop in start calls
 * followHls or followStream depending on the volatile hls flag, and followStream flips that flag
 * when its first read looks like a playlist. Every connection goes through open, which records the
 * source in active so that stop, running on another thread, can cancel a blocked read. The stopped
 * flag is set by stop or by an interrupted sleep, and every loop checks it to end the thread.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the live channel on its own thread and writes the new bytes into a {@link TimeshiftStore}.
 *
 * <p>For playlists the variant with the highest bitrate is followed and every piece not saved yet
 * is stored. A plain stream whose first answer turns out to be a playlist switches to playlist mode.
 * Failures are retried with a growing pause and leave a gap in the store.
 */
final class TimeshiftFeeder {
  /** What the feeder asks the owner to surface in diagnostics. */
  interface Status {
    /**
     * Invoked on the feeder thread, with retry reports and the switch to playlist mode.
     */
    void changed(String message);
  }

  private final Context context;
  private final TimeshiftStore store;
  private final String address;
  private final String scope;
  private final Status status;

  /** The source currently open, so {@link #stop} can cancel it. */
  private volatile DataSource active;

  private Thread thread;
  /**
   * Null until a multivariant playlist has chosen a variant; from then on, reloads go straight to
   * that variant.
   */
  private Uri mediaPlaylist;
  /**
   * Absolute media sequence of the next piece to save; -1 until this feeder has saved one, so
   * startIndex falls back to matching lastPiece.
   */
  private long nextSequence = -1;
  /**
   * Seeded from the constructor, so a new feeder can resume right after a piece that was already
   * recorded.
   */
  private volatile String lastPiece;
  private volatile boolean hls;
  private volatile boolean stopped;

  TimeshiftFeeder(
      Context context,
      TimeshiftStore store,
      boolean hls,
      String address,
      String lastPiece,
      String scope,
      Status status) {
    this.context = context.getApplicationContext();
    this.store = store;
    this.hls = hls;
    this.address = address;
    this.lastPiece = lastPiece;
    this.scope = scope;
    this.status = status;
  }

  void start() {
    thread =
        new Thread(
            () -> {
              // Counts consecutive failed passes and drives the backoff below.
              int failures = 0;
              while (!stopped) {
                try {
                  if (hls) {
                    followHls();
                  } else {
                    followStream();
                  }
                  // A pass that returns normally resets the backoff; this happens when a plain
                  // stream turned out to be a playlist, or when the feeder was stopped.
                  failures = 0;
                } catch (IOException | RuntimeException failure) {
                  // Failures after stop come from the cancelled source or the interrupt, so the
                  // thread exits without reporting them.
                  if (stopped) {
                    return;
                  }
                  failures++;
                  StringBuilder reason = new StringBuilder();
                  // Walks the cause chain, adding each class name and message until the text
                  // passes 240 characters; http and https addresses are replaced by "[address]".
                  for (Throwable it = failure; it != null && reason.length() < 240; it = it.getCause()) {
                    reason
                        .append(' ')
                        .append(it.getClass().getSimpleName())
                        .append(':')
                        .append(String.valueOf(it.getMessage()).replaceAll("https?://\\S+", "[address]"));
                  }
                  status.changed(
                      "timeshift_feed_retry attempt="
                          + failures
                          + " hls="
                          + hls
                          + " error="
                          + reason.toString().trim());
                  // The next pass cannot continue exactly where the bytes broke off, so the
                  // store's timeline is split.
                  store.gap();
                  // Pause is 1000 << min(4, failures) capped at 15000 ms: attempt 1 waits 2 s, 2
                  // waits 4 s, 3 waits 8 s, and 4 or more wait 15 s (16 s clipped).
                  sleep(Math.min(15000, 1000L << Math.min(4, failures)));
                }
              }
            },
            "mgtv-pause-rewind-feed");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Async: cancels the current fetch (which may block in the network stack) and lets the thread die
   * off the caller's thread.
   */
  void stop() {
    // Set before cancelling, so that any later open throws InterruptedIOException instead of
    // connecting.
    stopped = true;
    // Read once into a local, because the feeder thread may clear active at the same moment.
    DataSource source = active;
    if (source != null) {
      PlaybackCancellation.cancel(source);
    }
    if (thread != null) {
      // Wakes a pending sleep, whose handler also sets stopped.
      thread.interrupt();
    }
  }

  boolean stopped() {
    return stopped;
  }

  private DataSource open(Uri uri) throws IOException {
    if (stopped) {
      throw new InterruptedIOException();
    }
    DataSource.Factory factory =
        SingleConnectionDataSource.wrapBounded(
            () ->
                new PlaybackResponseDataSource(
                    context, new CancellableLiveDataSource(), true),
            scope,
            10000L);
    DataSource source = factory.createDataSource();
    // Published before open, so stop can cancel a connection that is still blocked while opening.
    active = source;
    try {
      source.open(new DataSpec.Builder().setUri(uri).build());
    } catch (IOException | RuntimeException failure) {
      close(source);
      throw failure;
    }
    return source;
  }

  private void close(DataSource source) {
    try {
      source.close();
    } catch (IOException ignored) {
    }
    // Cleared only when it is still the same source, so a newer connection's registration is not
    // erased.
    if (active == source) {
      active = null;
    }
  }

  private void followStream() throws IOException {
    // Each connection starts a new run, because a plain stream cannot tell where it resumed.
    store.gap();
    DataSource source = open(Uri.parse(address));
    try {
      byte[] buffer = new byte[64 * 1024];
      boolean checked = false;
      while (!stopped) {
        int read = source.read(buffer, 0, buffer.length);
        if (read == C.RESULT_END_OF_INPUT) {
          // A live stream should not end, so end of input is treated as a failure and retried with
          // backoff.
          throw new IOException("The live stream ended");
        }
        // Only the first read of a connection is examined; a playlist answer is not stored, and
        // returning lets the loop in start switch to followHls.
        if (!checked && read > 0 && StreamCheck.playlistStart(buffer, read)) {
          hls = true;
          status.changed("timeshift_feed_playlist_answer hls=true");
          return;
        }
        checked = true;
        if (read > 0) {
          store.offer(buffer, 0, read);
        }
      }
    } finally {
      close(source);
    }
  }

  private void followHls() throws IOException {
    while (!stopped) {
      Uri target = mediaPlaylist == null ? Uri.parse(address) : mediaPlaylist;
      Fetched fetched = fetch(target, 1024 * 1024);
      // Parsed against the URI the source reports (or the requested one), so that relative variant
      // and piece URLs resolve.
      HlsPlaylist playlist =
          new HlsPlaylistParser().parse(fetched.uri, new ByteArrayInputStream(fetched.body));
      if (playlist instanceof HlsMultivariantPlaylist) {
        HlsMultivariantPlaylist multivariant = (HlsMultivariantPlaylist) playlist;
        if (multivariant.variants.isEmpty()) {
          throw new IOException("No variants");
        }
        // Keeps the variant with the highest format bitrate; on a tie, the earlier one stays.
        HlsMultivariantPlaylist.Variant best = multivariant.variants.get(0);
        for (HlsMultivariantPlaylist.Variant it : multivariant.variants) {
          if (it.format.bitrate > best.format.bitrate) {
            best = it;
          }
        }
        mediaPlaylist = best.url;
        continue;
      }
      HlsMediaPlaylist media = (HlsMediaPlaylist) playlist;
      if (media.segments.isEmpty()) {
        sleep(2000);
        continue;
      }
      int start = startIndex(media);
      boolean saved = false;
      for (int i = start; i < media.segments.size() && !stopped; i++) {
        HlsMediaPlaylist.Segment segment = media.segments.get(i);
        Uri piece = UriUtil.resolveToUri(media.baseUri, segment.url);
        savePiece(piece);
        lastPiece = piece.toString();
        // For example, mediaSequence 100 and i = 2 give 103. These fields advance only after a
        // piece is fully saved, so a failed piece is fetched again on the next pass.
        nextSequence = media.mediaSequence + i + 1;
        saved = true;
      }
      // For example, a target duration of 6,000,000 µs gives 3000 ms, or 6000 ms once the playlist
      // has an end tag.
      if (!saved) {
        // Nothing new: wait half a target duration (a whole one for an ended playlist), at least 1 s.
        sleep(Math.max(1000, (media.hasEndTag ? 2 : 1) * media.targetDurationUs / 2000L));
      }
    }
  }

  /**
   * Index of the first piece to save: right after the last saved sequence, or after the piece with
   * the last known name. Without either, the last three pieces are taken and a gap is marked.
   */
  private int startIndex(HlsMediaPlaylist media) {
    int size = media.segments.size();
    if (nextSequence < 0) {
      int again = HlsPieces.indexAfter(lastPiece, media);
      if (again >= 0) {
        return again;
      }
      store.gap();
      // For example, with 10 pieces, saving starts at index 7.
      return Math.max(0, size - 3);
    }
    long offset = nextSequence - media.mediaSequence;
    // The playlist has moved past the next piece, or its numbering went backwards, so the pieces
    // in between are lost and saving restarts at the first piece after a gap.
    if (offset < 0) {
      store.gap();
      return 0;
    }
    // When the playlist has not reached nextSequence yet, the offset clamps to size and nothing is
    // saved this round. Example: 103 − 100 gives index 3.
    return (int) Math.min(offset, size);
  }

  /**
   * Streams a piece straight into the store; if the feeder stops mid-piece, the bytes already
   * offered stay in the store.
   */
  private void savePiece(Uri uri) throws IOException {
    DataSource source = open(uri);
    try {
      byte[] buffer = new byte[64 * 1024];
      while (!stopped) {
        int read = source.read(buffer, 0, buffer.length);
        if (read == C.RESULT_END_OF_INPUT) {
          return;
        }
        if (read > 0) {
          store.offer(buffer, 0, read);
        }
      }
    } finally {
      close(source);
    }
  }

  private Fetched fetch(Uri uri, int limit) throws IOException {
    DataSource source = open(uri);
    try {
      ByteArrayOutputStream result = new ByteArrayOutputStream(16 * 1024);
      byte[] buffer = new byte[16 * 1024];
      // The limit is checked before each read, so the body can exceed it by up to one 16 KiB
      // buffer.
      while (result.size() < limit) {
        int read = source.read(buffer, 0, buffer.length);
        if (read == C.RESULT_END_OF_INPUT) {
          break;
        }
        if (read > 0) {
          result.write(buffer, 0, read);
        }
      }
      Fetched fetched = new Fetched();
      fetched.body = result.toByteArray();
      fetched.uri = source.getUri() != null ? source.getUri() : uri;
      return fetched;
    } finally {
      close(source);
    }
  }

  private static final class Fetched {
    byte[] body;
    Uri uri;
  }

  /**
   * On interrupt, this restores the interrupt flag and sets stopped, so every loop ends.
   */
  private void sleep(long milliseconds) {
    try {
      Thread.sleep(milliseconds);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      stopped = true;
    }
  }

  /** Matches playlist pieces by the last path segment, ignoring the query. */
  static final class HlsPieces {
    private HlsPieces() {}

    /**
     * Returns the text after the last slash, with the query removed: "a/b/seg12.ts?t=1" gives
     * "seg12.ts", and null gives "".
     */
    static String name(String path) {
      if (path == null) {
        return "";
      }
      int query = path.indexOf('?');
      String withoutQuery = query < 0 ? path : path.substring(0, query);
      int slash = withoutQuery.lastIndexOf('/');
      return slash < 0 ? withoutQuery : withoutQuery.substring(slash + 1);
    }

    /**
     * Searches from the newest end and returns the index after the match, or -1 for an empty or
     * unknown name. Example: "seg12.ts" in [seg11, seg12, seg13] gives 2.
     */
    static int indexAfter(String lastPiece, List<String> urls) {
      String name = name(lastPiece);
      if (name.isEmpty()) {
        return -1;
      }
      for (int i = urls.size() - 1; i >= 0; i--) {
        if (name.equals(name(urls.get(i)))) {
          return i + 1;
        }
      }
      return -1;
    }

    static int indexAfter(String lastPiece, HlsMediaPlaylist playlist) {
      // Segment URLs may be relative; only their last names are compared, so they still match an
      // absolute lastPiece.
      ArrayList<String> urls = new ArrayList<>();
      for (HlsMediaPlaylist.Segment segment : playlist.segments) {
        urls.add(segment.url);
      }
      return indexAfter(lastPiece, urls);
    }
  }
}
