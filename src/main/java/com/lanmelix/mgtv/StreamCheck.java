package com.lanmelix.mgtv;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Measures every channel's stream on this TV, one feed at a time, on a
 * background thread.
 * <p>
 * HLS feeds are read the way the player reads them: the master playlist is
 * parsed, the top variant's playlist is fetched, and one media segment is
 * downloaded. Plain MPEG-TS feeds are streamed for a fixed window. Each result
 * is stored per feed in stream-check.json, next to this TV's internet speed.
 */
final class StreamCheck {
    static final String INTERNET = "_internet";

    /** A file downloaded to measure this TV's internet speed. */
    static final String SPEED_TEST = "https://speed.example/downloads/latest.apk";

    /** MPEG-TS reads: the byte count at this point marks the end of the startup burst. */
    static final long TS_BURST_MS = 6000;

    /** How long an MPEG-TS feed is read. */
    static final long TS_READ_MS = 14000;

    /** Pause between feeds. */
    static final long GAP_MS = 1500;

    /** Wait before a failed read is tried once more. */
    static final long RETRY_MS = 5000;

    /** Most body bytes kept for format detection. */
    static final int KEEP_BYTES = 2 * 1048576;

    private static volatile boolean stop;
    private static volatile Thread running;
    private static volatile DataSource active;

    // One scheduler serves every request's deadline; checks run one at a time.
    private static final ScheduledExecutorService DEADLINES =
            Executors.newSingleThreadScheduledExecutor();

    /** A value or endpoint to measure: one feed. */
    static final class Target {
        final String id;       // result key
        final String name;     // shown in the progress line
        final String url;      // the URL that is measured
        final String scope;    // host scope for the connection
        final String hlsUrl;   // an HLS URL measured alongside url, or null
        // Other copies of the same feed, tried in order when this one fails.
        final java.util.ArrayList<Target> others = new java.util.ArrayList<>();

        Target(String id, String name, String url, String scope) {
            this(id, name, url, scope, null);
        }

        Target(String id, String name, String url, String scope, String hlsUrl) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.scope = scope;
            this.hlsUrl = hlsUrl;
        }
    }

    /** Per-feed progress callback; invoked on the main thread. */
    interface Progress {
        void at(int done, int total, String channelName);
        void finished(boolean stopped);
    }

    static boolean running() {
        Thread t = running;
        return t != null && t.isAlive();
    }

    static void stop() {
        stop = true;
        DataSource d = active;
        // Cancelling the source in flight makes a blocked read return now instead of at its
        // deadline.
        if (d != null) PlaybackCancellation.cancel(d);
    }

    /**
     * How fast this TV's internet is right now: bytes of {@link #SPEED_TEST}
     * read for up to 8 s, timed from the first byte on. Stored under
     * {@link #INTERNET} so it is found like any other result.
     */
    static JSONObject internetSpeed() {
        JSONObject r = new JSONObject();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new java.net.URL(SPEED_TEST).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Range", "bytes=0-16777215"); // at most 16 MB
            c.setRequestProperty("Cache-Control", "no-cache");
            long start = System.nanoTime(), first = -1, bytes = 0;
            byte[] buf = new byte[65536];
            try (InputStream in = c.getInputStream()) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    long now = (System.nanoTime() - start) / 1000000L;
                    if (first < 0) first = now;
                    bytes += n;
                    // The 8 s limit counts from the request, while the rate counts from the first
                    // byte, so a slow first byte shortens the measured window.
                    if (now >= 8000 || stop) break;
                }
            }
            // The rate is timed from the first byte, not from the request, so connect and server
            // delay are left out. For example, 4,000,000 bytes over 4000 ms gives 4,000,000 × 8 /
            // 4000 = 8000 kbps, since bits per millisecond equal kbit/s. With no bytes, first
            // stays -1 and the whole elapsed time is used.
            long ms = Math.max(1, (System.nanoTime() - start) / 1000000L - Math.max(0, first));
            // ok is true only when at least one byte arrived; an empty body still stores kbps 0.
            r.put("ok", bytes > 0).put("kbps", bytes * 8 / ms).put("at", System.currentTimeMillis());
        } catch (Exception e) {
            try { r.put("ok", false).put("at", System.currentTimeMillis()); } catch (Exception ignored) {}
        } finally {
            if (c != null) c.disconnect();
        }
        return r;
    }

    static java.io.File file(Context context) {
        return new java.io.File(context.getFilesDir(), "stream-check.json");
    }

    static synchronized JSONObject results(Context context) {
        try {
            java.io.File f = file(context);
            if (!f.isFile()) return new JSONObject();
            return new JSONObject(new String(new AtomicFile(f).readFully(),
                    java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            // An unreadable file counts as empty, so the next save rewrites it holding only the
            // new entry.
            return new JSONObject();
        }
    }

    /**
     * The read and the write happen under one class lock, so two saves cannot drop each other's
     * entry.
     */
    private static synchronized void save(Context context, String id, JSONObject result) {
        try {
            JSONObject all = results(context);
            all.put(id, result);
            AtomicFile f = new AtomicFile(file(context));
            java.io.FileOutputStream out = f.startWrite();
            try {
                out.write(all.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                f.finishWrite(out);
            } catch (IOException e) {
                // failWrite leaves the previous file in place.
                f.failWrite(out);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Measures this TV's internet speed and then every target in turn, saving
     * each result. Does nothing while a check is already running.
     */
    static void start(Context context, java.util.List<Target> targets, Progress progress) {
        if (running()) return;
        // Cleared before the thread starts; a stop() from an earlier run would otherwise end this
        // one at once.
        stop = false;
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(() -> {
            BackgroundWork.started("Stream check", System.currentTimeMillis());
            int done = 0;
            // First the TV's own internet, before any feed.
            if (!stop) {
                main.post(() -> progress.at(0, targets.size(), "this TV's internet speed"));
                JSONObject net = internetSpeed();
                save(app, INTERNET, net);
                PlaybackDiagnostics.event(app, "stream_check_internet ok=" + net.optBoolean("ok")
                        + " kbps=" + net.optLong("kbps", -1), null, null);
            }
            for (Target target : targets) {
                if (stop) break;
                final int done0 = done;
                // done changes on every pass, so the lambda gets a fixed copy.
                main.post(() -> progress.at(done0, targets.size(), target.name));
                JSONObject r = measure(target);
                try { r.put("source", target.id); } catch (Exception ignored) {}
                // When the feed fails, its other copies are tried in order and
                // the first one that works stands in for it.
                for (int ai = 0; ai < target.others.size() && !stop && !r.optBoolean("ok"); ai++) {
                    pause(GAP_MS);
                    JSONObject alt = measure(target.others.get(ai));
                    if (alt.optBoolean("ok")) {
                        try {
                            alt.put("source", target.others.get(ai).id).put("copy", ai + 2)
                                    .put("firstCopyProblem", r.optString("problem"));
                        } catch (Exception ignored) {}
                        r = alt;
                    }
                }
                try { r.put("name", target.name).put("at", System.currentTimeMillis()); } catch (Exception ignored) {}
                // A stopped check does not record a feed it could not finish.
                if (stop && !r.optBoolean("ok")) break;
                save(app, target.id, r);
                done++;
                PlaybackDiagnostics.event(app, "stream_check " + r.optString("type", "?")
                        + " ok=" + r.optBoolean("ok") + " arrival=" + String.format(java.util.Locale.US,
                        "%.2f", r.optDouble("arrival", -1)) + " kbps=" + r.optLong("kbps", -1)
                        + " burstKbps=" + r.optLong("burstKbps", -1) + " firstByteMs=" + r.optLong("firstByteMs", -1)
                        + " height=" + r.optInt("height") + " copy=" + r.optInt("copy", 1)
                        + " problem=" + r.optString("problem", "") + " detail=" + r.optString("detail", ""), null, null);
                pause(GAP_MS);
            }
            BackgroundWork.finished("Stream check", System.currentTimeMillis());
            // stop is read once here, so the callback reports the state at the moment the loop
            // ended.
            boolean stopped = stop;
            main.post(() -> progress.finished(stopped));
        }, "mgtv-stream-check");
        // Runs at the lowest priority.
        t.setPriority(Thread.MIN_PRIORITY);
        running = t;
        t.start();
    }

    /**
     * One feed. When it has a separate HLS URL, the HLS URL is measured first
     * and the MPEG-TS URL second, and the better of the two is returned.
     *
     * @return the winning result with {@code use}, {@code hlsArrival},
     *         {@code tsArrival}, {@code hlsOk} and {@code tsOk} added so the
     *         viewer shows both values and why one was picked.
     */
    static JSONObject measure(Target target) {
        if (target.hlsUrl == null || target.hlsUrl.equals(target.url)) {
            return measureOne(target.url, target.scope);
        }
        JSONObject hls = measureOne(target.hlsUrl, target.scope);
        // A stop after the HLS read returns that result alone, without use, hlsArrival or the
        // other comparison fields.
        if (stop) return hls;
        pause(GAP_MS);
        JSONObject ts = measureOne(target.url, target.scope);
        try {
            // MPEG-TS arrival is its transfer rate over the HLS stream's rate.
            long hlsKbps = hls.optLong("kbps", -1), tsKbps = ts.optLong("kbps", -1);
            // Example: MPEG-TS at 3000 kbps against HLS at 4000 kbps gives an MPEG-TS arrival of
            // 0.75. This replaces any arrival the MPEG-TS read set itself.
            if (hlsKbps > 0 && tsKbps > 0) ts.put("arrival", (double) tsKbps / hlsKbps);
            boolean hlsOk = hls.optBoolean("ok"), tsOk = ts.optBoolean("ok");
            double ha = hls.optDouble("arrival", -1), ta = ts.optDouble("arrival", -1);
            // MPEG-TS wins when HLS failed, or when HLS arrives below 0.85 and
            // MPEG-TS does better.
            boolean tsWins = tsOk && (!hlsOk
                    || (ha >= 0 && ha < 0.85 && (ta < 0 || ta > ha)));
            JSONObject best = tsWins ? ts : hls;
            // The winner is copied through its JSON text, so the fields added below do not change
            // the hls or ts objects.
            JSONObject r = new JSONObject(best.toString());
            r.put("use", tsWins ? "MPEG-TS" : "HLS")
                    .put("hlsArrival", ha).put("tsArrival", ta)
                    .put("hlsOk", hlsOk).put("tsOk", tsOk);
            // Carry the HLS format onto a winner that has none.
            if (!r.has("width") && hls.has("width")) {
                r.put("width", hls.optInt("width")).put("height", hls.optInt("height"))
                        .put("mime", hls.optString("mime"));
            }
            return r;
        } catch (Exception e) {
            // If building the combined result fails, the plain HLS result is returned.
            return hls;
        }
    }

    private static void pause(long ms) {
        if (stop) return;
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * One feed with a single retry: a failed read is asked once more after
     * {@link #RETRY_MS} on a fresh connection (via {@code fetch}, which always
     * opens one).
     */
    static JSONObject measureOne(String url, String scope) {
        JSONObject r = measureOnce(url, scope);
        // A stopped check is not retried.
        if (r.optBoolean("ok") || stop) return r;
        pause(RETRY_MS);
        JSONObject again = measureOnce(url, scope);
        // When both fail, name both answers.
        if (!again.optBoolean("ok")) {
            // When both tries fail, the first detail comes first, then " / ", then the second.
            try { again.put("detail", r.optString("detail") + " / " + again.optString("detail")); }
            catch (Exception ignored) {}
        }
        return again;
    }

    static JSONObject measureOnce(String url, String scope) {
        // A throwaway target with an empty id and name; only url and scope are used.
        Target target = new Target("", "", url, scope);
        JSONObject r = new JSONObject();
        try {
            android.net.Uri main = android.net.Uri.parse(target.url);
            long start = System.nanoTime();
            // One request serves both jobs: the body's first bytes say what kind
            // of stream this is, and the download itself measures.
            Fetch head = fetch(main, target.scope, 524288, 8000, true);
            r.put("firstByteMs", head.firstByteMs);
            // Only the first 32 bytes are decoded for detection, with a leading BOM removed.
            String text = new String(head.body, 0, Math.min(head.body.length, 32),
                    java.nio.charset.StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
            if (text.startsWith("#EXTM3U")) {
                r.put("type", "HLS");
                // A master playlist leads to its highest-bitrate variant.
                androidx.media3.exoplayer.hls.playlist.HlsPlaylist pl =
                        new androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser()
                                .parse(head.uri == null ? main : head.uri, new java.io.ByteArrayInputStream(head.body));
                if (pl instanceof androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist) {
                    androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist master =
                            (androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist) pl;
                    if (master.variants.isEmpty()) throw new IOException("no variants");
                    androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist.Variant top = master.variants.get(0);
                    for (androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist.Variant v : master.variants) {
                        // Only a strictly higher bitrate replaces the current pick, so ties keep
                        // the earlier variant.
                        if (v.format.bitrate > top.format.bitrate) top = v;
                    }
                    // The variant's own playlist lists the segments: fetch
                    // it with the same limits the master had.
                    Fetch media = fetch(top.url, target.scope, 524288, 8000, false);
                    android.net.Uri base = media.uri == null ? top.url : media.uri;
                    pl = new androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser()
                            .parse(base, new java.io.ByteArrayInputStream(media.body));
                }
                if (!(pl instanceof androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist)) {
                    throw new IOException("no media playlist");
                }
                androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist media =
                        (androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist) pl;
                if (media.segments.isEmpty()) throw new IOException("empty playlist");
                // Measure on the second-to-last segment rather than the newest.
                androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist.Segment seg =
                        media.segments.get(Math.max(0, media.segments.size() - 2));
                long segMs = seg.durationUs / 1000;
                r.put("segmentSec", segMs / 1000.0);
                android.net.Uri segUri = androidx.media3.common.util.UriUtil
                        .resolveToUri(media.baseUri, seg.url);
                Fetch part = fetch(segUri, target.scope, 12 * 1048576,
                        Math.max(15000, segMs * 2), false);
                if (part.count == 0) throw new IOException("empty segment");
                // At least 1 ms, so a cached or instant download cannot divide by zero.
                long dlMs = Math.max(1, part.totalMs);
                // Arrival is the segment's playback time over its download
                // time. A partial read is scaled by the share of the declared
                // size that arrived; without a size the value is an estimate.
                if (part.partial) {
                    if (part.length > 0 && segMs > 0) {
                        // Example: a 6000 ms segment declaring 3,000,000 bytes, with 1,500,000
                        // arriving in 4000 ms, gives 6000 × 0.5 / 4000 = 0.75. kbps comes from the
                        // declared size: 3,000,000 × 8 / 6000 = 4000.
                        r.put("arrival", segMs * ((double) part.count / part.length) / dlMs);
                        r.put("kbps", part.length * 8 / segMs);
                    } else {
                        // A fixed 0.5 is stored when neither a size nor a duration allows scaling;
                        // arrivalEstimated marks it.
                        r.put("arrival", 0.5).put("arrivalEstimated", true);
                    }
                } else {
                    // Above 1 means the segment downloads faster than it plays; a 6000 ms segment
                    // fetched in 3000 ms gives 2.0. Without a duration, arrival is -1 and no kbps
                    // is stored.
                    r.put("arrival", segMs > 0 ? (double) segMs / dlMs : -1.0);
                    if (segMs > 0) r.put("kbps", part.count * 8 / segMs);
                }
                formats(r, part.body);
            } else {
                r.put("type", "MPEG-TS");
                long windowBytes = head.count, windowMs = Math.max(1, head.totalMs);
                // After the burst mark the rate is taken over the rest of the
                // read; burstKbps is the rate up to the mark.
                if (head.markMs > 0 && head.totalMs - head.markMs >= 2000) {
                    windowBytes = head.count - head.markBytes;
                    windowMs = head.totalMs - head.markMs;
                    r.put("kbps", windowBytes * 8 / windowMs);
                    r.put("burstKbps", head.markBytes * 8 / head.markMs);
                } else {
                    // Too little read after the mark: the whole read is used.
                    r.put("kbps", windowBytes * 8 / windowMs);
                }
                formats(r, head.body);
            }
            r.put("ok", true).put("totalMs", (System.nanoTime() - start) / 1000000L);
            return r;
        } catch (Exception e) {
            try {
                // Say which step failed so the result next to a bad channel
                // means something.
                r.put("detail", e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : ": " + e.getMessage().substring(0, Math.min(80, e.getMessage().length()))));
            } catch (Exception ignored) {}
            try {
                // "http …" messages come from fetch and are passed on as they are. Timeouts and
                // cancelled reads become "no answer in time", unless stop was set.
                r.put("ok", false).put("problem",
                        stop ? "stopped"
                                : (e instanceof java.net.SocketTimeoutException
                                   || e instanceof java.io.InterruptedIOException) ? "no answer in time"
                                : e instanceof IOException && String.valueOf(e.getMessage()).startsWith("http ")
                                  ? e.getMessage()
                                  : "could not read the stream");
            } catch (Exception ignored) {}
            return r;
        }
    }

    private static void formats(JSONObject r, byte[] body) throws Exception {
        JSONArray formats = StreamQualityProbe.extract(body.length > KEEP_BYTES
                ? java.util.Arrays.copyOf(body, KEEP_BYTES) : body);
        if (formats.length() == 0) return;
        // Only the first format found is kept.
        JSONObject f = formats.getJSONObject(0);
        r.put("width", f.optInt("width")).put("height", f.optInt("height")).put("mime", f.optString("mime"));
        double fps = f.optDouble("fps", -1);
        if (fps > 0) r.put("fps", fps);
    }

    /** Content read by one request; body holds at most {@link #KEEP_BYTES} of it. */
    private static final class Fetch {
        byte[] body;
        long count;
        long firstByteMs = -1;
        long totalMs;
        android.net.Uri uri;
        boolean feed;       // a byte stream (MPEG-TS) rather than a playlist
        boolean partial;    // the body ended with a read error after some bytes
        long length = -1;   // the response's declared size, -1 when it declares none
        long markMs = -1;   // timestamp and byte count when the burst window closed
        long markBytes;
    }

    // HLS playlist detection over leading bytes only: a UTF-8 BOM and
    // whitespace may precede the '#'.
    static boolean playlistStart(byte[] buf, int len) {
        int i = 0;
        if (len >= 3 && (buf[0] & 0xFF) == 0xEF && (buf[1] & 0xFF) == 0xBB
                && (buf[2] & 0xFF) == 0xBF) i = 3;
        while (i < len && (buf[i] == ' ' || buf[i] == '\r' || buf[i] == '\n' || buf[i] == '\t')) i++;
        // Only the first read's bytes are inspected. If that read holds nothing but a BOM or
        // whitespace, the result is false and the request is treated as a byte stream.
        return i < len && buf[i] == '#';
    }

    /**
     * Reads one request through media3 and {@link SingleConnectionDataSource},
     * inside a deadline that cancels the source. The first request decides
     * from its first bytes whether it is a byte stream, which is then read
     * for {@link #TS_READ_MS}; anything else is read up to {@code cap} bytes.
     */
    private static Fetch fetch(Uri uri, String scope, int cap,
                               long limitMs, boolean firstRequest) throws IOException {
        if (stop) throw new InterruptedIOException();
        CancellableLiveDataSource real = new CancellableLiveDataSource();
        final DataSource source = SingleConnectionDataSource.wrapAvailable(() -> real, scope).createDataSource();
        // Published so stop() can cancel the request; it is cleared in the finally block.
        active = source;
        Fetch fetch = new Fetch();
        long t0 = System.nanoTime();
        // The first request may turn out to be a byte stream that is read for TS_READ_MS, so its
        // deadline is at least 14000 + 2000 = 16000 ms even when limitMs is 8000. Others get
        // limitMs + 2000.
        long deadlineMs = (firstRequest ? Math.max(limitMs, TS_READ_MS) : limitMs) + 2000;
        ScheduledFuture<?> deadline = DEADLINES.schedule(
                () -> PlaybackCancellation.cancel(source),
                deadlineMs, TimeUnit.MILLISECONDS);
        try {
            try {
                fetch.length = source.open(new DataSpec.Builder().setUri(uri).build());
            } catch (HttpDataSource.InvalidResponseCodeException e) {
                throw new IOException("http " + e.responseCode);
            }
            // Checked again after open for sources that return an error code without throwing.
            int code = real.responseCode();
            if (code >= 400) throw new IOException("http " + code);
            ByteArrayOutputStream head = new ByteArrayOutputStream(65536);
            byte[] buf = new byte[16384];
            // A byte stream ignores cap and ends on time instead (TS_READ_MS); anything else stops
            // at cap bytes.
            while (!stop && (fetch.feed || fetch.count < cap)) {
                int read;
                try {
                    read = source.read(buf, 0, fetch.feed ? buf.length
                            : (int) Math.min(buf.length, cap - fetch.count));
                } catch (IOException e) {
                    // Once bytes have arrived, a broken body still counts as a read.
                    if (fetch.count > 0 && !stop) { fetch.partial = !fetch.feed; break; }
                    throw e;
                }
                if (read == -1) break;
                if (read == 0) continue;
                long at = (System.nanoTime() - t0) / 1000000L;
                if (fetch.firstByteMs < 0) {
                    fetch.firstByteMs = at;
                    // The first request is a byte stream unless it starts like a playlist.
                    if (firstRequest && !playlistStart(buf, read)) fetch.feed = true;
                }
                // count keeps the full total, while body keeps only the first KEEP_BYTES.
                if (head.size() < KEEP_BYTES) head.write(buf, 0, Math.min(read, KEEP_BYTES - head.size()));
                fetch.count += read;
                // The mark is set by the first read that lands at or after TS_BURST_MS, so markMs
                // can be somewhat above 6000.
                if (fetch.feed && fetch.markMs < 0 && at >= TS_BURST_MS) {
                    fetch.markMs = at;
                    fetch.markBytes = fetch.count;
                }
                // A byte stream ends at TS_READ_MS even while data keeps coming.
                if (fetch.feed && at >= TS_READ_MS) break;
            }
            // A stopped read throws rather than returning a short body as if it had finished.
            if (stop) throw new InterruptedIOException();
            fetch.body = head.toByteArray();
            fetch.totalMs = (System.nanoTime() - t0) / 1000000L;
            fetch.uri = real.getUri();
            return fetch;
        } finally {
            // Cancelling here keeps the deadline from cancelling a source that is already closed.
            deadline.cancel(false);
            try { source.close(); } catch (IOException ignored) {}
            active = null;
        }
    }
}
