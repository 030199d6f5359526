/*
 * Fetches a stream URL with bounded, cancellable reads and reports which video formats it offers,
 * as a JSON record with status, formats, HTTP code and byte count. inspect() reads up to 2 MiB of
 * the URL. A multivariant HLS playlist yields the declared dimensions of its variants. A media
 * playlist leads to one segment (plus its initialization segment), which extract() runs through
 * the default extractors. Any other body is run through extract() directly. A 12-second deadline
 * on a shared scheduler calls cancel(), which sets a flag that read() checks and cancels whichever
 * source is currently published in active. The fields http, bytes and responseUri accumulate
 * across every read() on the same instance.
 */
package com.lanmelix.mgtv;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.UriUtil;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.DummyTrackOutput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cancellable bounded live probe that reports the video formats a stream offers. */
final class StreamQualityProbe {
  /**
   * One scheduler thread shared by all probes; each inspect() schedules one deadline on it and
   * cancels that deadline in its finally block.
   */
  private static final ScheduledExecutorService DEADLINES =
      Executors.newSingleThreadScheduledExecutor();

  /**
   * The reader thread, the deadline thread and callers of cancel() all touch these fields, hence
   * volatile.
   */
  private volatile boolean cancelled;
  private volatile boolean timedOut;
  private volatile DataSource active;

  private volatile int http;
  /**
   * Running total over every read() on this instance; it is never reset, so a reused probe reports
   * a cumulative count.
   */
  private int bytes;
  /**
   * The URI reported by the most recent source, used instead of the requested URI as the base for
   * parsing the playlist.
   */
  private Uri responseUri;

  /**
   * The flag is set before the source is looked up, so a read() that publishes its source
   * afterwards still sees the flag in its own check.
   */
  void cancel() {
    cancelled = true;
    DataSource source = active;
    if (source != null) PlaybackCancellation.cancel(source);
  }

  JSONObject inspect(String rawUrl, String scope) {
    JSONObject record = new JSONObject();
    JSONArray formats = new JSONArray();
    String status = "Not detected within the bounded check";
    ScheduledFuture<?> deadline =
        DEADLINES.schedule(
            () -> {
              // Marked before cancelling so the failure is reported as a
              // timeout rather than a pause.
              timedOut = true;
              cancel();
            },
            12,
            TimeUnit.SECONDS);
    try {
      Uri uri = Uri.parse(rawUrl);
      if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()))
        throw new IOException("protocol");
      // This read is capped at 2 MiB; a text body stops at 256 KiB inside read().
      byte[] body = read(uri, scope, 0, -1, 2 * 1024 * 1024);
      if (responseUri != null) uri = responseUri;
      // Only the first 32 bytes are decoded, with a UTF-8 byte order mark removed, to test for the
      // playlist header.
      String text = new String(body, 0, Math.min(body.length, 32), StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
      if (text.startsWith("#EXTM3U")) {
        HlsPlaylist playlist = new HlsPlaylistParser().parse(uri, new ByteArrayInputStream(body));
        if (playlist instanceof HlsMultivariantPlaylist) {
          for (HlsMultivariantPlaylist.Variant variant : ((HlsMultivariantPlaylist) playlist).variants) {
            if (formats.length() >= 64) break;
            Format format = variant.format;
            // Keeps only the video entries of the codecs attribute, e.g. "avc1.64001f,mp4a.40.2"
            // becomes "avc1.64001f", and derives the sample MIME type from that.
            String codecs = format.codecs == null ? null : Util.getCodecsOfType(format.codecs, C.TRACK_TYPE_VIDEO);
            if (codecs != null) format = format.buildUpon().setCodecs(codecs).setSampleMimeType(MimeTypes.getMediaMimeType(codecs)).build();
            if (format.width > 0 && format.height > 0) formats.put(VideoQuality.format(format, VideoQuality.support(format)));
          }
          // Variant dimensions are manifest declarations, not proof of playback.
          status = formats.length() > 0
              ? "Manifest offers these formats; playback not verified"
              : "Manifest did not declare video dimensions";
        } else if (playlist instanceof HlsMediaPlaylist) {
          HlsMediaPlaylist media = (HlsMediaPlaylist) playlist;
          if (media.protectionSchemes != null) status = "Protected stream: check during playback";
          else if (!media.segments.isEmpty()) {
            // Picks the second-to-last segment, near the live edge but likely complete; with 5
            // segments this is index 3, and with 1 segment it is index 0.
            HlsMediaPlaylist.Segment segment = media.segments.get(Math.max(0, media.segments.size() - 2));
            if (segment.fullSegmentEncryptionKeyUri != null || segment.drmInitData != null) status = "Encrypted stream: check during playback";
            else {
              ByteArrayOutputStream chunk = new ByteArrayOutputStream();
              if (segment.initializationSegment != null) {
                HlsMediaPlaylist.Segment init = segment.initializationSegment;
                // The initialization segment is capped at 256 KiB and written first, so the
                // extractor sees its headers before the media bytes.
                chunk.write(read(UriUtil.resolveToUri(media.baseUri, init.url), scope, init.byteRangeOffset, init.byteRangeLength, 256 * 1024));
              }
              // The media segment gets what is left of the 2 MiB budget after the initialization
              // bytes. A byte range of C.LENGTH_UNSET is passed through, and read() ignores it.
              chunk.write(read(UriUtil.resolveToUri(media.baseUri, segment.url), scope, segment.byteRangeOffset, segment.byteRangeLength, 2 * 1024 * 1024 - chunk.size()));
              formats = extract(chunk.toByteArray());
              if (formats.length() > 0) status = "Video format detected; playback not verified";
            }
          }
        }
      } else {
        formats = extract(body);
        if (formats.length() > 0) status = "Video format detected; playback not verified";
      }
    } catch (Exception ignored) {
      // timedOut is tested first because the deadline also sets cancelled through cancel().
      status = timedOut ? "Check timed out; resolution unknown" : cancelled ? "Check paused" : "Unavailable or unsupported during this check";
    } finally {
      // cancel(false) does not interrupt the deadline task if it is already running.
      deadline.cancel(false);
    }
    try {
      record.put("at", System.currentTimeMillis())
          .put("status", status)
          .put("formats", formats)
          .put("http", http)
          .put("bytesRead", bytes)
          // Only metadata is inspected here, never decoded playback.
          .put("progressVerified", false);
    } catch (JSONException ignored) {}
    return record;
  }

  /**
   * Opens one connection for the given range and returns at most cap bytes. It ends early for text
   * over 256 KiB, or once a binary prefix already yields a video format.
   */
  private byte[] read(Uri uri, String scope, long position, long length, int cap)
      throws IOException {
    if (cancelled) throw new InterruptedIOException();
    CancellableLiveDataSource live = new CancellableLiveDataSource();
    DataSource source =
        SingleConnectionDataSource.wrapAvailable(() -> live, scope).createDataSource();
    // Published so that cancel() on another thread can abort a blocking open or read.
    active = source;
    try {
      // cancel() may have run before the source was published in active.
      if (cancelled) {
        PlaybackCancellation.cancel(source);
        throw new InterruptedIOException();
      }
      DataSpec.Builder spec = new DataSpec.Builder().setUri(uri)
          .setPosition(Math.max(0, position));
      // A range length is applied only when positive; the range is then clipped to cap.
      if (length > 0) spec.setLength(Math.min(length, cap));
      source.open(spec.build());
      http = live.responseCode();
      ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(cap, 64 * 1024));
      byte[] buffer = new byte[16 * 1024];
      // extract() runs on the whole buffer at 128 KiB, then 512 KiB, then 2 MiB. Checkpoints grow
      // fourfold, so repeated parsing stays bounded.
      int nextInspect = 128 * 1024;
      while (output.size() < cap && !cancelled) {
        int count = source.read(buffer, 0, Math.min(buffer.length, cap - output.size()));
        if (count == C.RESULT_END_OF_INPUT) break;
        // A zero-byte read carries no data and is not end of input, so the loop retries.
        if (count == 0) continue;
        output.write(buffer, 0, count);
        bytes += count;
        // Text playlists are read no further than 256 KiB.
        if (output.size() >= 256 * 1024 && output.toByteArray()[0] == '#') break;
        if (output.size() < nextInspect) continue;
        byte[] sample = output.toByteArray();
        nextInspect *= 4;
        // Stops as soon as the binary prefix read so far is enough to yield a video format.
        if (sample[0] != '#' && extract(sample).length() > 0) break;
      }
      if (cancelled) throw new InterruptedIOException();
      byte[] result = output.toByteArray();
      // A non-positive response code does not overwrite one already recorded.
      if (live.responseCode() > 0) http = live.responseCode();
      responseUri = live.getUri();
      return result;
    } catch (Throwable failure) {
      // Records the response state even on failure, so the record reports the HTTP code of a
      // failed request.
      if (live.responseCode() > 0) http = live.responseCode();
      responseUri = live.getUri();
      throw failure;
    } finally {
      try {
        source.close();
      } finally {
        // Nested finally, so active is cleared even if close() throws.
        active = null;
      }
    }
  }

  /**
   * Tries each default extractor on the bytes in order. The first one that sniffs a match and
   * reads without throwing decides the result, and exceptions move on to the next extractor.
   */
  static JSONArray extract(byte[] content) {
    JSONArray result = new JSONArray();
    // Keyed by track id and dimensions, so repeated format calls for one track collapse. Insertion
    // order fixes the output order, and size is capped at 64.
    LinkedHashMap<String, Format> seen = new LinkedHashMap<>();
    for (Extractor extractor : new DefaultExtractorsFactory().createExtractors()) {
      try {
        ByteArrayDataSource memory = new ByteArrayDataSource(content);
        memory.open(new DataSpec(Uri.parse("memory://quality")));
        DefaultExtractorInput input = new DefaultExtractorInput(memory, 0, content.length);
        if (!extractor.sniff(input)) continue;
        // sniff() only peeks, so the peek position is reset before real reads begin.
        input.resetPeekPosition();
        extractor.init(
            new ExtractorOutput() {
              @Override
              public TrackOutput track(int id, int type) {
                return new TrackOutput() {
                  // Sample bytes are handed to a discarding sink so the extractor can keep
                  // advancing through the input.
                  final DummyTrackOutput sink = new DummyTrackOutput();

                  @Override
                  public void format(Format format) {
                    if (type == C.TRACK_TYPE_VIDEO
                        && format.width > 0
                        && format.height > 0
                        && seen.size() < 64) seen.put(id + ":" + format.width + ":" + format.height, format);
                  }

                  @Override
                  public int sampleData(
                      DataReader reader,
                      int count,
                      boolean allowEnd,
                      int level)
                      throws IOException {
                    return sink.sampleData(reader, count, allowEnd, level);
                  }

                  @Override
                  public void sampleData(
                      ParsableByteArray data, int count, int level) {
                    sink.sampleData(data, count, level);
                  }

                  @Override
                  public void sampleMetadata(
                      long time,
                      int flags,
                      int count,
                      int unused,
                      TrackOutput.CryptoData crypto) {}
                };
              }

              @Override
              public void endTracks() {}

              @Override
              public void seekMap(SeekMap map) {}
            });
        PositionHolder pendingSeek = new PositionHolder();
        // Reads until the first video format is seen, up to 10000 steps, so an extractor that
        // never makes progress still ends.
        for (int attempt = 0; attempt < 10000 && seen.isEmpty(); attempt++) {
          int read = extractor.read(input, pendingSeek);
          if (read == C.RESULT_END_OF_INPUT) break;
          // A seek is served by reopening the in-memory source at the requested offset; an offset
          // outside the buffer ends the attempt.
          if (read == Extractor.RESULT_SEEK) {
            if (pendingSeek.position < 0 || pendingSeek.position >= content.length) break;
            memory = new ByteArrayDataSource(content);
            memory.open(
                new DataSpec.Builder()
                    .setUri("memory://quality")
                    .setPosition(pendingSeek.position)
                    .build());
            input = new DefaultExtractorInput(
                memory, pendingSeek.position, content.length);
          }
        }
        // The first extractor that reads through without failing decides.
        break;
      } catch (Exception ignored) {
      } finally {
        // Released whether the extractor matched, failed or was skipped.
        extractor.release();
      }
    }
    for (Format format : seen.values())
      result.put(VideoQuality.format(format, VideoQuality.support(format)));
    return result;
  }
}
