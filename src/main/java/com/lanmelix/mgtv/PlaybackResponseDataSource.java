/*
 * Wraps another DataSource and passes open, read and close through to it, logging per-request
 * diagnostics along the way. During reads it copies the first bytes into a prefix buffer,
 * classifies the payload with MediaPayload, and stores that kind per request URI in a bounded
 * shared map, which isPlaylist and requiresDirect then consult. For raw live MPEG-TS it records
 * whether the response looked unbounded, so a later open of the same URI at a byte offset is
 * refused. Process-wide static counters track bytes received and the time of the last byte. Each
 * open resets the per-request state and each close clears it. When a time-shift gate is present,
 * TS bytes from byte-zero responses are copied into it.
 */
package com.lanmelix.mgtv;

import static android.os.SystemClock.elapsedRealtime;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

final class PlaybackResponseDataSource implements DataSource, PlaybackCancellation, SingleConnectionDataSource.LeaseListener, LiveDeliveryControl {
    /**
     * Used both as the first-byte delay that counts as a stuck live request and as the longest
     * interval between delivery-window log events.
     */
    private static final long SLOW_READ_THRESHOLD_MS = 5_000L;
    /**
     * Once this many bytes are sampled, the payload is reported even if its kind is still unknown.
     */
    private static final int PAYLOAD_SAMPLE_BYTES = 564;
    /**
     * Insertion-ordered, so once a 33rd URI is added the oldest is dropped. A forgotten URI reads
     * as neither playlist nor direct, and putting an existing key again does not move it.
     */
    private static final Map<String, String> playlists =
            Collections.synchronizedMap(new LinkedHashMap<String, String>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > 32;
                }
            });
    /**
     * Same eviction scheme with room for 64 URIs; keyed by both the requested URI and the final
     * answering URI.
     */
    private static final Map<String, Boolean> liveResponses =
            Collections.synchronizedMap(new LinkedHashMap<String, Boolean>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > 64;
                }
            });
    /**
     * Shared by every instance and only ever increased by bytes actually read.
     */
    private static final AtomicLong transferBytes = new AtomicLong();
    /**
     * Zero means no byte has arrived yet, which the age getters report as -1.
     */
    private static volatile long lastTransferAt;
    /**
     * Empty until an open that reached a network host has completed.
     */
    private static volatile String server = "";

    static long transferBytes() {
        return transferBytes.get();
    }

    static long lastTransferAgeMs() {
        long last = lastTransferAt;
        return last == 0 ? -1L : SystemClock.elapsedRealtime() - last;
    }

    // Process-wide received byte count and the age of the last received
    // byte (-1 when nothing has arrived yet).
    static String transferEvidence() {
        long last = lastTransferAt;
        return " networkBytes=" + transferBytes.get()
                + " lastNetworkAgeMs=" + (last == 0 ? -1L : SystemClock.elapsedRealtime() - last);
    }

    // Short hash code of the host that answered the last network
    // response. Empty until a response has been seen.
    static String serverCode() {
        return server;
    }

    // Six hex digits derived from the lower-cased host; empty when the
    // URI has no host.
    static String serverCode(Uri uri) {
        // Masking the hash with 0xffffff keeps 24 bits, so a hash of 0x12abcdef yields "abcdef",
        // and a small hash such as 0x1f is padded to "00001f".
        String host = uri == null ? null : uri.getHost();
        return host != null && !host.isEmpty()
                ? String.format(Locale.US, "%06x", host.toLowerCase(Locale.US).hashCode() & 0xffffff)
                : "";
    }

    static boolean isPlaylist(String uri) {
        // True only for "hls"; "mp4" counts for requiresDirect but not here.
        return "hls".equals(playlists.get(uri));
    }

    static boolean requiresDirect(String uri) {
        String kind = playlists.get(uri);
        return "hls".equals(kind) || "mp4".equals(kind);
    }

    private final Context context;
    private final DataSource delegate;
    private final boolean rawLive;
    private String request;
    private String requestId;
    private int sampled;
    private boolean reported;
    /**
     * Holds up to 1024 leading bytes of the current response; sampled counts how many are valid.
     */
    private final byte[] prefix = new byte[1024];
    private long openedAt;
    private long progressAt;
    private long maxReadMs;
    private long readWaitMs;
    /**
     * Per-response totals, while windowBytes, maxReadMs and readWaitMs cover only the current
     * delivery window and are reset after each window log.
     */
    private long receivedBytes;
    private long receivedAt;
    private long windowBytes;
    private long responseLength;
    // Time-shift side tee. teeState: -1 off, 0 sniffing the payload,
    // 1 teeing raw TS bytes. Only an open at byte zero enables it; a
    // ranged re-open disables it for that response.
    private final TimeshiftGate timeshift;
    private int teeState;
    /**
     * Starts at -1, which no attachment count matches, so the first teed write always announces
     * the stream.
     */
    private int teeSeen = -1;
    private Uri teeUri;

    PlaybackResponseDataSource(Context context, DataSource delegate) {
        this(context, delegate, false);
    }

    PlaybackResponseDataSource(Context context, DataSource delegate, boolean rawLive) {
        this(context, delegate, rawLive, null);
    }

    PlaybackResponseDataSource(Context context, DataSource delegate, boolean rawLive,
                               TimeshiftGate timeshift) {
        this.context = context.getApplicationContext();
        this.delegate = delegate;
        this.rawLive = rawLive;
        this.timeshift = timeshift;
    }

    @Override
    public void leaseEvent(String phase, long elapsedMs) {
        if ("wait".equals(phase) || "sidecar".equals(phase)) {
            // These phases start a new id before open, so the lease events and the following open
            // and reads share it; open keeps an id that is already set.
            requestId = UUID.randomUUID().toString().substring(0, 8);
        }
        PlaybackDiagnostics.event(context, "media_lease request=" + requestId
                + " phase=" + phase + " elapsedMs=" + elapsedMs, null, null);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Every per-response counter is reset here because one instance may be reopened after
        // close.
        request = dataSpec.uri.toString();
        sampled = 0;
        reported = false;
        if (requestId == null) requestId = UUID.randomUUID().toString().substring(0, 8);
        readWaitMs = 0;
        windowBytes = 0;
        maxReadMs = 0;
        receivedAt = 0;
        receivedBytes = 0;
        openedAt = elapsedRealtime();
        progressAt = openedAt;
        // A raw live response already seen to be unbounded cannot resume
        // at a byte offset, so such a request is rejected before it is
        // made.
        if (rawLive
                && dataSpec.position > 0
                && Boolean.TRUE.equals(liveResponses.get(request))) {
            PlaybackDiagnostics.event(context, "live_byte_resume_rejected request=" + requestId
                    + " positionBytes=" + dataSpec.position, null, null);
            throw new LiveByteResumeException();
        }
        try {
            long length = delegate.open(dataSpec);
            // Kept for report(), where an unknown length (-1) is one of the two conditions for an
            // unbounded TS response.
            responseLength = length;
            // Tee only responses that start at byte zero.
            teeState = timeshift != null && dataSpec.position == 0 ? 0 : -1;
            teeSeen = -1;
            teeUri = dataSpec.uri;
            String displayType = "unknown";
            // Only the first value of a Content-Type header is read, with any parameters after ';'
            // removed. A value that does not match the type/subtype pattern leaves "unknown", and
            // if several headers match, the last one wins.
            for (Map.Entry<String, List<String>> header : delegate.getResponseHeaders().entrySet()) {
                if (!"Content-Type".equalsIgnoreCase(header.getKey()) || header.getValue().isEmpty()) continue;
                String candidate = header.getValue().get(0).split(";",
                        2)[0].trim().toLowerCase(Locale.ROOT);
                if (candidate.matches("[a-z0-9.+-]+/[a-z0-9.+-]+")) {
                    displayType = candidate;
                }
            }
            // -1 when the delegate offers no way to read a status code, which also blocks redirect
            // memory because that needs a 2xx code.
            int responseCode = delegate instanceof HttpDataSource
                    ? ((HttpDataSource) delegate).getResponseCode()
                    : delegate instanceof CancellableLiveDataSource
                    ? ((CancellableLiveDataSource) delegate).responseCode()
                    : -1;
            if (delegate.getUri() != null
                    && !delegate.getUri().equals(dataSpec.uri)
                    && responseCode >= 200
                    && responseCode < 300
                    && dataSpec.position == 0) {
                // Remember where a successful byte-zero request was
                // redirected.
                RedirectMemory.remember(dataSpec.uri.toString(),
                        delegate.getUri().toString(), System.currentTimeMillis());
            }
            // The final URI is hashed when there is one, so a redirect records the host that
            // actually answered.
            String answeredBy = serverCode(
                    delegate.getUri() == null ? dataSpec.uri : delegate.getUri());
            // Only a network answer updates the record; the synthetic
            // mgtimeshift URI is not a server.
            if (!answeredBy.isEmpty()
                    && !"mgtimeshift".equals(dataSpec.uri.getScheme())) {
                server = answeredBy;
            }
            if (timeshift != null) AddressRefresh.LIVE.answered(timeshift);
            PlaybackDiagnostics.event(context, "media_response request=" + requestId
                    + " server=" + answeredBy
                    + " openMs=" + (elapsedRealtime() - openedAt)
                    + " status=" + responseCode
                    + " type=" + displayType
                    + " redirected=" + (delegate.getUri() != null
                    && !delegate.getUri().equals(dataSpec.uri))
                    + " length=" + length
                    + " positionBytes=" + dataSpec.position, null, null);
            return length;
        } catch (IOException error) {
            long elapsedMs = elapsedRealtime() - openedAt;
            boolean live = rawLive || timeshift != null;
            // A live URL answering 404 or 410 has gone; its address
            // needs refreshing.
            if (timeshift != null) {
                // The time-shift gate is given the playlist flag stored for this request by an
                // earlier response, if any.
                int status = ProviderLoadErrorPolicy.responseCode(error);
                if (status == 404 || status == 410) {
                    AddressRefresh.LIVE.missing(timeshift,
                            PlaybackResponseDataSource.isPlaylist(request));
                }
            }
            boolean quick = delegate instanceof QuickAnswer.Source
                    && ((QuickAnswer.Source) delegate).gaveUpQuickly();
            PlaybackDiagnostics.event(context, "media_open_failed request=" + requestId
                    + " elapsedMs=" + elapsedMs
                    + (quick ? " quickRetry=true answerLimitMs="
                    + ((QuickAnswer.Source) delegate).answerLimitMs() : ""), null, error);
            // A live open that gave up quickly or stalled counts as a
            // stuck request.
            if (live && (quick || ScoreEvents.stuckFailure(elapsedMs, error))) {
                ScoreEvents.note(ScoreEvents.Kind.STUCK_REQUEST);
            }
            // Rethrown unchanged after logging, so callers see the original failure.
            throw error;
        }
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        try {
            long startedAt = elapsedRealtime();
            int read = delegate.read(target, offset, length);
            long finishedAt = elapsedRealtime();
            // Blocking time is measured around each delegate read, including reads that return no
            // data or end of stream.
            maxReadMs = Math.max(maxReadMs, finishedAt - startedAt);
            readWaitMs += finishedAt - startedAt;
            if (read > 0) {
                // receivedBytes is still zero only before the first successful read, so this fires
                // once per open.
                if (receivedBytes == 0) {
                    PlaybackDiagnostics.event(context, "media_first_byte request=" + requestId
                            + " elapsedMs=" + (finishedAt - openedAt), null, null);
                    // A live first byte this late already counts as a
                    // stuck request.
                    if ((rawLive || timeshift != null) && finishedAt - openedAt >= SLOW_READ_THRESHOLD_MS) {
                        ScoreEvents.note(ScoreEvents.Kind.STUCK_REQUEST);
                    }
                }
                receivedBytes += read;
                windowBytes += read;
                receivedAt = finishedAt;
                transferBytes.addAndGet(read);
                lastTransferAt = finishedAt;
            }
            // For example, 1,250,000 bytes over a 5000 ms window gives 1,250,000 * 8000 / 5000 =
            // 2,000,000 bits per second. The max(1) guards against division by zero when end of
            // stream arrives in the same millisecond.
            if (read < 0 || finishedAt - progressAt >= SLOW_READ_THRESHOLD_MS) {
                long interval = Math.max(1, finishedAt - progressAt);
                // Delivery over the last window, logged at end of stream
                // or at most every five seconds.
                PlaybackDiagnostics.event(context, "media_delivery_window request=" + requestId
                        + " intervalMs=" + interval
                        + " receivedBytes=" + windowBytes
                        + " bitsPerSecond=" + windowBytes * 8000 / interval
                        + " blockedReadMs=" + readWaitMs
                        + " maxReadMs=" + maxReadMs, null, null);
                readEvidence(read < 0 ? "media_eof" : "media_read_progress");
                progressAt = finishedAt;
                maxReadMs = 0;
                readWaitMs = 0;
                windowBytes = 0;
            }
            if (read > 0 && !reported) {
                // Report the payload kind as soon as it is known, or once
                // enough bytes have been sampled.
                int copied = Math.min(read, prefix.length - sampled);
                System.arraycopy(target, offset, prefix, sampled, copied);
                sampled += copied;
                String kind = MediaPayload.kind(prefix, sampled);
                if (sampled >= PAYLOAD_SAMPLE_BYTES ||
                        (!kind.equals("unknown") && !kind.equals("empty"))) {
                    report(false);
                }
            } else if (read < 0 && !reported) {
                report(true);
            }
            // Runs after sampling so tee() classifies using the prefix that already includes this
            // read.
            if (read > 0 && teeState >= 0) tee(target, offset, read);
            return read;
        } catch (IOException error) {
            // A failed read still reports its partial sample, so the kind map and payload log
            // reflect what arrived.
            if (!reported) report(false);
            readEvidence("media_read_interrupted");
            PlaybackDiagnostics.event(context, "media_read_failed request=" + requestId, null, error);
            throw error;
        }
    }

    private void report(boolean finished) {
        reported = true;
        String kind = MediaPayload.kind(prefix, sampled);
        // An unknown or empty kind leaves any earlier entry for this URI untouched.
        if (!kind.equals("unknown") && !kind.equals("empty")) playlists.put(request, kind);
        if (rawLive && "mpeg_ts".equals(kind)) {
            boolean resumable = false;
            // Resumable if any Accept-Ranges value equals "bytes", ignoring case and surrounding
            // spaces.
            for (Map.Entry<String, List<String>> header : delegate.getResponseHeaders().entrySet()) {
                if (!"Accept-Ranges".equalsIgnoreCase(header.getKey())) continue;
                for (String value : header.getValue()) {
                    if ("bytes".equalsIgnoreCase(value.trim())) resumable = true;
                }
            }
            // A TS response is unbounded when it declares no length and
            // does not accept byte ranges.
            boolean unbounded = responseLength == -1 && !resumable;
            // open() reads this entry to reject a later positioned open of the same URI.
            liveResponses.put(request, unbounded);
            if (unbounded && delegate instanceof CancellableLiveDataSource) {
                ((CancellableLiveDataSource) delegate).confirmUnboundedTs();
            }
            // Also record the verdict under the URL that finally answered.
            if (delegate.getUri() != null) {
                liveResponses.put(delegate.getUri().toString(), unbounded);
            }
        }
        PlaybackDiagnostics.event(context, "media_payload kind=" + kind + " sampled=" + sampled
                + " ended=" + finished, null, null);
    }

    private void readEvidence(String event) {
        PlaybackDiagnostics.event(context, event + " request=" + requestId
                + " bytes=" + receivedBytes
                + " ageMs=" + (elapsedRealtime() - openedAt)
                + " lastReceiveAgeMs=" + (receivedAt == 0
                ? -1 : (elapsedRealtime() - receivedAt))
                + " maxReadMs=" + maxReadMs
                + " waitedMs=" + readWaitMs
                + " windowBytes=" + windowBytes, null, null);
    }

    @Override
    public Uri getUri() {
        return delegate.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return delegate.getResponseHeaders();
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        delegate.addTransferListener(listener);
    }

    @Override
    public void cancelPlayback() {
        PlaybackCancellation.cancel(delegate);
    }

    // Delivery evidence comes from the wrapped source.
    @Override
    public long idleReadAgeMs(long elapsedMs) {
        return LiveDeliveryControl.idle(delegate, elapsedMs);
    }

    @Override
    public long completedReadWaitMs() {
        return LiveDeliveryControl.completedWait(delegate);
    }

    @Override
    public boolean interruptStalledRead(long elapsedMs, long minimumIdleMs) {
        return LiveDeliveryControl.reconnect(delegate, elapsedMs, minimumIdleMs);
    }

    // Decide from the sampled prefix whether the payload is MPEG-TS, then
    // copy its bytes into the time-shift gate while one is attached.
    private void tee(byte[] target, int offset, int read) {
        if (teeState == 0) {
            String kind = MediaPayload.kind(prefix, sampled);
            if ("mpeg_ts".equals(kind)) {
                teeState = 1;
            } else if (reported || sampled >= prefix.length) {
                teeState = -1;   // not TS: nothing to build segments from
            } else {
                return;          // payload still undecided
            }
        }
        // Bytes read while nothing is attached are not sent to the gate.
        if (teeState == 1 && timeshift.attached()) {
            // Announce the stream again whenever the attachment count
            // changes.
            int current = timeshift.attachments();
            if (current != teeSeen) {
                teeSeen = current;
                timeshift.opened(teeUri);
            }
            timeshift.write(target, offset, read);
        }
    }

    @Override
    public void close() throws IOException {
        // Disabled first so nothing is teed after close, even if delegate.close throws.
        teeState = -1;
        try {
            delegate.close();
        } finally {
            // request is null when the source was never opened or was already closed, so a second
            // close logs nothing.
            if (request != null) {
                readEvidence("media_closed");
            }
            request = null;
            requestId = null;
        }
    }
}
