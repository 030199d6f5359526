/*
 * Wraps an HttpDataSource built anew by the Maker on each open, with a timeout taken from
 * QuickAnswer.LIVE, and reports how long the answer and each gap between bytes took. A timeout
 * under a shortened limit counts as a quick give-up and is passed to QuickAnswer, so the next open
 * of that kind uses the usual limit. Listeners and request properties are kept here and replayed
 * onto each new inner source. For video pieces, reads are checked at most every 250 ms and may end
 * in a deliberate read failure so the rest of the piece is requested again.
 */
package com.lanmelix.mgtv;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class QuickHttpDataSource implements HttpDataSource, QuickAnswer.Source {
    interface Maker { HttpDataSource make(int timeoutMs); }
    static final AtomicInteger OPENS = new AtomicInteger();
    static final AtomicInteger QUICK_CLOSES = new AtomicInteger();
    private final Maker maker;
    private final List<TransferListener> listeners = new ArrayList<>();
    private final Map<String, String> properties = new HashMap<>();
    private HttpDataSource current;
    private DataSpec spec;
    private long limitMs = QuickAnswer.USUAL_MS;
    private long openedAt;
    private long lastByteAt;
    private long received;
    private long checkedAt;
    private long length;
    private boolean playlist;
    private boolean gaveUpQuickly;
    private String rescueNow;
    QuickHttpDataSource(Maker maker) { this.maker = maker; }

    @Override public long open(DataSpec spec) throws HttpDataSourceException {
        String url = spec.uri.toString();
        playlist = PlaybackResponseDataSource.isPlaylist(url);
        // Example: in steady playback with a worst recent piece answer of 1200 ms, the limit is
        // 3600 ms; a playlist with a worst of 900 ms gives 2700, raised to the 4000 ms floor. The
        // result never exceeds 8000, so the int cast below holds it.
        limitMs = QuickAnswer.LIVE.limitMs(playlist);
        gaveUpQuickly = false;
        current = maker.make((int) limitMs);
        OPENS.incrementAndGet();
        // A new inner source exists for each open, so listeners and properties stored earlier must
        // be copied onto it before it opens.
        for (TransferListener listener : listeners) current.addTransferListener(listener);
        for (Map.Entry<String, String> entry : properties.entrySet()) current.setRequestProperty(entry.getKey(), entry.getValue());
        long started = SystemClock.elapsedRealtime();
        this.spec = spec;
        openedAt = started;
        received = 0L;
        checkedAt = 0L;
        rescueNow = null;
        try {
            length = current.open(spec);
            // The answer time covers only the inner open call; reporting it also clears
            // QuickAnswer's closed mark for this kind.
            lastByteAt = SystemClock.elapsedRealtime();
            QuickAnswer.LIVE.answered(playlist, lastByteAt - started);
            return length;
        } catch (HttpDataSourceException failure) {
            // A timeout counts as a quick give-up only when the limit was below the usual 8000 ms;
            // the failure is rethrown either way.
            if (limitMs < QuickAnswer.USUAL_MS && ScoreEvents.timedOut(failure)) {
                gaveUpQuickly = true;
                QUICK_CLOSES.incrementAndGet();
                QuickAnswer.LIVE.closed(playlist);
            }
            throw failure;
        }
    }

    @Override public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        // A rescue chosen during an earlier read is raised here, at the start of the next read, so
        // that earlier read's bytes still reach the caller.
        if (rescueNow != null) {
            String reason = rescueNow;
            rescueNow = null;
            throw new HttpDataSourceException("MG Media: " + reason + "; asking for the rest of this video piece again",
                    spec, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSourceException.TYPE_READ);
        }
        try {
            int count = current.read(buffer, offset, length);
            long now = SystemClock.elapsedRealtime();
            if (count > 0) {
                // Only reads that delivered bytes measure a gap, so the gap is the time between
                // successive data arrivals.
                QuickAnswer.LIVE.waited(playlist, now - lastByteAt);
                lastByteAt = now;
                received += count;
            }
            // Arrival is reported only for video pieces read from byte 0 to the end, with the
            // total bytes and the time since open.
            if (count == C.RESULT_END_OF_INPUT && !playlist && spec.position == 0L)
                PieceRescue.arrived(received, now - openedAt);
            if (count > 0 && !playlist) rescueIfTooSlow(now);
            return count;
        } catch (HttpDataSourceException failure) {
            if (limitMs < QuickAnswer.USUAL_MS && ScoreEvents.timedOut(failure)) {
                gaveUpQuickly = true;
                QUICK_CLOSES.incrementAndGet();
                QuickAnswer.LIVE.closed(playlist);
            }
            throw failure;
        }
    }

    /**
     * Runs at most once per 250 ms; checkedAt is zero after each open, so the first read with data
     * is normally checked.
     */
    private void rescueIfTooSlow(long now) {
        if (now - checkedAt < 250L) return;
        checkedAt = now;
        long ahead = PieceRescue.cushion(now);
        long elapsed = now - openedAt;
        double usual = PieceRescue.usualRate();
        // The pending request is taken on every check, even when playback isn't steady, and is
        // acted on only while steady.
        boolean userRequest = PieceRescue.takeRequest();
        boolean tooSlow = QuickAnswer.LIVE.steady()
                && PieceRescue.tooSlow(elapsed, received, length, ahead, usual);
        if (!tooSlow && !(userRequest && QuickAnswer.LIVE.steady())) return;
        String url = spec.uri.toString();
        if (!PieceRescue.firstFor(url)) return;
        PieceRescue.RESCUES.incrementAndGet();
        ScoreEvents.note(ScoreEvents.Kind.PIECE_RESCUE);
        // fromByte is where a new request would resume; bytesPerSecond is -1 when no time has
        // passed, and 500000 bytes in 2000 ms gives 250000.
        PieceRescue.note("piece_rescued why=" + (tooSlow ? "too_slow" : "slow_delivery_step")
                + " elapsedMs=" + elapsed + " receivedBytes=" + received + " lengthBytes=" + length
                + " aheadMs=" + ahead
                + " bytesPerSecond=" + (elapsed > 0L ? received * 1000L / elapsed : -1L)
                + " usualBytesPerSecond=" + Math.round(usual)
                + " fromByte=" + (spec.position + received));
        rescueNow = tooSlow ? "video piece arriving too slowly" : "slow delivery";
    }

    /**
     * Before the first open these methods fall back: close does nothing, getUri is null, headers
     * are empty and the response code is -1.
     */
    @Override public void close() throws HttpDataSourceException { if (current != null) current.close(); }
    @Override public Uri getUri() { return current == null ? null : current.getUri(); }
    @Override public Map<String, List<String>> getResponseHeaders() {
        return current == null ? Collections.emptyMap() : current.getResponseHeaders();
    }
    @Override public void setRequestProperty(String name, String value) {
        properties.put(name, value);
        if (current != null) current.setRequestProperty(name, value);
    }
    @Override public void clearRequestProperty(String name) {
        properties.remove(name);
        if (current != null) current.clearRequestProperty(name);
    }
    @Override public void clearAllRequestProperties() {
        properties.clear();
        if (current != null) current.clearAllRequestProperties();
    }
    @Override public int getResponseCode() { return current == null ? -1 : current.getResponseCode(); }
    @Override public void addTransferListener(TransferListener listener) {
        listeners.add(listener);
        if (current != null) current.addTransferListener(listener);
    }
    @Override public boolean gaveUpQuickly() { return gaveUpQuickly; }
    @Override public long answerLimitMs() { return limitMs; }
}
