/*
 * Checks a source address and classifies it as a direct stream, a playlist or other metadata,
 * following redirects by hand and downloading bodies with a 32 MiB cap. inspect sets a 60-second
 * deadline, sends stream-looking addresses straight through, and queues every other check behind
 * one fair process-wide permit before calling inspectLocked. inspectLocked may probe with HEAD,
 * then GETs the resolved address, detects gzip by its magic bytes and hands playlist-looking
 * bodies to PlaylistCompactor. The active and closed fields are shared with close, which can
 * disconnect the request in flight, and check is called between steps so cancellation,
 * interruption and timeout all surface as IOExceptions.
 */
package com.lanmelix.mgtv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

final class SourceMetadataClient implements AutoCloseable {
    /**
     * Creates the connection for each hop, so tests can supply fake connections.
     */
    interface Transport { HttpURLConnection open(URL url) throws IOException; }
    /**
     * Returns nanoseconds, which check compares against deadline.
     */
    interface Clock { long now(); }

    /**
     * resolved ends as the address after redirects, text is the UTF-8 body (empty for streams),
     * and vodDropped is copied from PlaylistCompactor.
     */
    static final class Response {
        SourceInput.Kind kind;
        String resolved;
        String text = "";
        boolean hls;
        int vodDropped;
    }

    /**
     * Carries the non-2xx status so callers can tell HTTP refusals from other I/O errors; it has
     * no message.
     */
    static final class HttpFailure extends IOException {
        final int status;

        HttpFailure(int status) {
            this.status = status;
        }
    }

    // Only one metadata download runs at a time; direct streams skip the queue.
    private static final Semaphore METADATA = new Semaphore(1, true);

    private final Transport transport;
    private final Clock clock;
    /**
     * Absolute nanosecond limit set by each inspect call and read by check.
     */
    private long deadline;
    /**
     * Connection currently in flight, kept so close can disconnect it and unblock a waiting read.
     */
    private volatile HttpURLConnection active;
    private volatile boolean closed;

    /**
     * Uses real URL connections and System.nanoTime as the clock.
     */
    SourceMetadataClient() {
        this(url -> (HttpURLConnection) url.openConnection());
    }

    SourceMetadataClient(Transport transport) {
        this(transport, System::nanoTime);
    }

    SourceMetadataClient(Transport transport, Clock clock) {
        this.transport = transport;
        this.clock = clock;
    }

    /**
     * Peeks two bytes with mark/reset and decompresses when they are 0x1f 0x8b. An empty stream
     * gives first = -1 and returns "". Growth is checked before each write: with 33,550,000 bytes
     * held, an 8,192-byte read would exceed 33,554,432 and throws. Closing body also closes
     * opened.
     */
    static String readMetadata(InputStream opened) throws Exception {
        BufferedInputStream raw = new BufferedInputStream(opened);
        raw.mark(2);
        int first = raw.read();
        int second = raw.read();
        raw.reset();
        try (InputStream body = first == 0x1f && second == 0x8b ? new GZIPInputStream(raw) : raw) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = body.read(buffer)) != -1;) {
                if (Thread.currentThread().isInterrupted()
                        || output.size() + read > 32 * 1024 * 1024) {
                    throw new IOException("Metadata exceeds the import limit or was cancelled.");
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Cancellation is tested before the deadline, so a closed client reports
     * InterruptedIOException even after timing out. The subtraction keeps the comparison correct
     * if nanoTime wraps.
     */
    private void check() throws IOException {
        if (closed || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Source check cancelled.");
        if (clock.now() - deadline > 0) {
            throw new SocketTimeoutException("Source check timed out.");
        }
    }

    /**
     * Returns the first non-3xx connection, error statuses included, still open and stored in
     * active, so the caller must disconnect it. The loop makes at most six requests; if the sixth
     * is also a redirect, it throws.
     */
    private HttpURLConnection open(String source, String method) throws Exception {
        String current = SourceInput.http(source).toString();
        for (int redirect = 0; redirect <= 5; redirect++) {
            check();
            HttpURLConnection connection = transport.open(new URL(current));
            active = connection;
            // Re-checks after each blocking call so a close that arrived during the call stops the
            // chain.
            check();
            // Manual redirects let every hop pass the deadline check and the HTTPS downgrade rule
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod(method);
            // HttpURLConnection does not decompress by itself, which is why bodies are sniffed for
            // gzip later.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            int status = connection.getResponseCode();
            check();
            if (status < 300 || status >= 400) return connection;
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            active = null;
            if (location == null) throw new IOException("Source redirect is missing its address.");
            String nextUrl = SourceInput.http(new URI(current).resolve(location).toString()).toString();
            if ("https".equalsIgnoreCase(SourceInput.http(current).getScheme())
                    && !"https".equalsIgnoreCase(SourceInput.http(nextUrl).getScheme())) {
                throw new IOException("Source redirected to an insecure address.");
            }
            current = nextUrl;
        }
        throw new IOException("Source redirected too many times.");
    }

    /**
     * The deadline also covers time spent queued. Polling tryAcquire every 100 ms lets a timeout
     * or close end the wait. The finally disconnects anything left active before releasing the
     * permit.
     */
    Response inspect(String address) throws Exception {
        deadline = clock.now() + TimeUnit.SECONDS.toNanos(60);
        check();
        // Stream addresses need no download, so they skip the permit.
        if (SourceInput.address(address) == SourceInput.Kind.STREAM)
            return inspectLocked(address);
        while (!METADATA.tryAcquire(100, TimeUnit.MILLISECONDS))
            check();
        try {
            check();
            return inspectLocked(address);
        } finally {
            HttpURLConnection connection = active;
            if (connection != null)
                connection.disconnect();
            active = null;
            METADATA.release();
        }
    }

    /**
     * The STREAM hint returns without any network request, setting hls from an .m3u8 path.
     */
    private Response inspectLocked(String address) throws Exception {
        Response response = new Response();
        response.resolved = SourceInput.http(address).toString();
        SourceInput.Kind hint = SourceInput.address(address);
        if (hint == SourceInput.Kind.STREAM) {
            response.kind = hint;
            response.hls = SourceInput.http(address).getPath().toLowerCase(Locale.ROOT).endsWith(".m3u8");
            return response;
        }
        // Unknown addresses are probed with HEAD so a stream or binary reply is rejected before
        // any body is fetched.
        if (hint == SourceInput.Kind.UNKNOWN) {
            HttpURLConnection head = open(address, "HEAD");
            try {
                int status = head.getResponseCode();
                // A missing content type becomes "null", which fails every text, XML and mpegurl
                // test below.
                String contentType = String.valueOf(head.getContentType()).toLowerCase(Locale.ROOT);
                // 405 and 501 mean the server refuses HEAD, so the check falls through to GET at
                // the address reached.
                if (status == 405 || status == 501) {
                    response.resolved = head.getURL().toString();
                } else if (status < 200 || status >= 300) {
                    throw new HttpFailure(status);
                } else {
                    if (SourceInput.mime(contentType) == SourceInput.Kind.STREAM) {
                        response.kind = SourceInput.Kind.STREAM;
                        response.hls = contentType.contains("mpegurl");
                        return response;
                    }
                    if (!contentType.startsWith("text/") && !contentType.contains("xml")
                            && !contentType.contains("mpegurl")) {
                        throw new IOException("The source type is unknown. No playback connection was started.");
                    }
                    response.resolved = head.getURL().toString();
                }
            } finally {
                head.disconnect();
                active = null;
            }
        }
        // For UNKNOWN, resolved now holds the address the HEAD redirects reached.
        HttpURLConnection connection = open(response.resolved, "GET");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new HttpFailure(status);
            response.resolved = connection.getURL().toString();
            if (SourceInput.mime(connection.getContentType()) == SourceInput.Kind.STREAM) {
                response.kind = SourceInput.Kind.STREAM;
                response.hls = String.valueOf(connection.getContentType())
                        .toLowerCase(Locale.ROOT).contains("mpegurl");
                return response;
            }
            String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
            // Addresses with a known hint are read whatever content type the server sends.
            if (hint == SourceInput.Kind.UNKNOWN
                    && !type.startsWith("text/") && !type.contains("xml") && !type.contains("mpegurl")) {
                throw new IOException("Unidentified response is not metadata; body was not read.");
            }
            try (BufferedInputStream raw = new BufferedInputStream(connection.getInputStream())) {
                raw.mark(2);
                int first = raw.read();
                int second = raw.read();
                raw.reset();
                InputStream input = first == 0x1f && second == 0x8b ? new GZIPInputStream(raw) : raw;
                // The 64 KiB buffer matches the mark limit, so reset can replay the whole sample.
                // The fill loop repeats because one read may return fewer bytes than asked.
                try (BufferedInputStream body = new BufferedInputStream(input, 64 * 1024)) {
                    body.mark(64 * 1024);
                    byte[] sample = new byte[64 * 1024];
                    int filled = 0;
                    for (int read; filled < sample.length
                            && (read = body.read(sample, filled, sample.length - filled)) != -1;) {
                        filled += read;
                    }
                    body.reset();
                    if (PlaylistCompactor.looksLikePlaylist(sample, filled)) {
                        // The compactor gets the same 32 MiB cap and calls check as it reads.
                        PlaylistCompactor.Result compact = PlaylistCompactor.read(body, 32 * 1024 * 1024, this::check);
                        response.kind = SourceInput.Kind.PLAYLIST;
                        response.text = compact.text;
                        response.vodDropped = compact.vodDropped;
                    } else {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int read; (read = body.read(buffer)) != -1;) {
                            check();
                            if (output.size() + read > 32 * 1024 * 1024)
                                throw new IOException("Source exceeds the import limit.");
                            output.write(buffer, 0, read);
                        }
                        byte[] bytes = output.toByteArray();
                        // The kind is decided from the bytes plus the declared type, after the
                        // full body is buffered.
                        response.kind = SourceInput.content(bytes, connection.getContentType());
                        response.text = new String(bytes, StandardCharsets.UTF_8);
                        response.hls = response.kind == SourceInput.Kind.STREAM
                                && SourceInput.hls(response.text);
                        if (response.kind == SourceInput.Kind.UNKNOWN)
                            throw new IOException("The response is not a supported playlist or XMLTV guide.");
                    }
                }
            }
            return response;
        } finally {
            connection.disconnect();
            active = null;
        }
    }

    /**
     * closed is set before disconnecting, so any later check throws even if no connection is
     * active. The permit is released by inspect's finally, not here.
     */
    @Override public void close() {
        closed = true;
        HttpURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }
}
