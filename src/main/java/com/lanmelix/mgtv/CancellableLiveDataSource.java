/*
 * Media3 data source whose requests are OkHttp calls made by the factory in the constructor, each
 * recorded under one lock so cancelPlayback, interruptStalledRead and close act on it. open resets
 * the per-request state, takes an answer limit from QuickAnswer.LIVE by whether the URI is a
 * playlist, and reports the answer time or a quick give-up back to it. read stamps every read that
 * returned bytes, which idleReadAgeMs measures from once confirmUnboundedTs marked a request. All
 * instances share one client and one address memory.
 */
package com.lanmelix.mgtv;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Live data source over OkHttp whose in-flight call can be cancelled.
 * <p>
 * It keeps the active call for the open/read/close lifecycle, applies a shorter
 * answer limit from {@link QuickAnswer} when one is set, records the longest
 * wait of a successful read, and lets an idle read of an unbounded TS stream be
 * interrupted.
 */
final class CancellableLiveDataSource implements DataSource,
        PlaybackCancellation, LiveDeliveryControl, QuickAnswer.Source {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .dns(CancellableLiveDataSource::lookup)
            .retryOnConnectionFailure(false)
            .addInterceptor(chain -> {
                // A tagged request gets its own read timeout for this call only, e.g. an
                // AnswerLimit of 3000 waits at most 3 s; untagged requests keep the 8 s client
                // default.
                AnswerLimit answer = chain.request().tag(AnswerLimit.class);
                return answer == null ? chain.proceed(chain.request())
                        : chain.withReadTimeout((int) answer.ms, TimeUnit.MILLISECONDS)
                        .proceed(chain.request());
            })
            .addNetworkInterceptor(chain -> {
                Response response = chain.proceed(chain.request());
                // Runs once the response headers are in; only on HTTP/1.0 and 1.1 connections is
                // the socket read timeout then raised to 20 s.
                if (chain.connection() != null
                        && (chain.connection().protocol() == Protocol.HTTP_1_1
                        || chain.connection().protocol() == Protocol.HTTP_1_0)) {
                    chain.connection().socket().setSoTimeout(20_000);
                }
                // Bounds how long a body read may wait on a silent producer.
                if (response.body() != null) {
                    response.body().source().timeout().timeout(20L, TimeUnit.SECONDS);
                }
                return response;
            })
            .build();
    /** Remembered host addresses shared by all instances. */
    private static final DnsMemory<InetAddress> DNS = new DnsMemory<>();

    private static List<InetAddress> lookup(String host) throws UnknownHostException {
        try {
            return DNS.resolve(host, System.currentTimeMillis(), Dns.SYSTEM::lookup);
        } catch (UnknownHostException e) {
            // Rethrown as is; OkHttp's Dns lookup declares only UnknownHostException, so any other
            // failure is wrapped below.
            throw e;
        } catch (Exception unknown) {
            // Any other failure is reported as an unknown host, with the cause attached.
            UnknownHostException fallback = new UnknownHostException(host);
            fallback.initCause(unknown);
            throw fallback;
        }
    }

    /** Forgets all remembered addresses. */
    static void forgetAddresses() {
        DNS.clear();
    }

    /** Evicts all pooled connections. */
    static void freshConnections() {
        CLIENT.connectionPool().evictAll();
    }

    /** Per-request read timeout, attached as a request tag. */
    static final class AnswerLimit {
        final long ms;
        AnswerLimit(long ms) { this.ms = ms; }
    }

    private final OkHttpDataSource delegate;
    private final Object lock = new Object();
    /**
     * Last call created by the factory, or null after close; both cancelling paths act on this
     * one.
     */
    private Call active;
    /**
     * Set by cancelPlayback and never cleared, so every call this instance creates afterwards is
     * cancelled as soon as it is made.
     */
    private boolean cancelled;
    /**
     * Set when interruptStalledRead cancels the call; cleared by open and close, and while set
     * idleReadAgeMs reports -1, so a read is interrupted only once.
     */
    private boolean interrupted;
    private boolean reading;
    private boolean unboundedTs;
    private long completedReadWait;
    private long answerLimitMs = 8_000L;
    private boolean gaveUpQuickly;
    /**
     * elapsedRealtime of the last read that returned bytes; 0 until the first one after open.
     */
    private long receivedAt;
    private DataSpec requestSpec;

    CancellableLiveDataSource() {
        // The factory runs for every request the delegate makes, so headers, the answer limit and
        // the call registration apply per request.
        delegate = new OkHttpDataSource.Factory(request -> {
            // Adds the stream headers configured for this URL.
            Map<String, String> streamHeaders = StreamHeaders.forUrl(request.url().toString());
            if (!streamHeaders.isEmpty()) {
                Request.Builder builder = request.newBuilder();
                for (Map.Entry<String, String> header : streamHeaders.entrySet()) {
                    builder.header(header.getKey(), header.getValue());
                }
                request = builder.build();
            }
            long limit;
            synchronized (lock) { limit = answerLimitMs; }
            // A limit of 3000 is tagged and the interceptor waits 3 s; 8000 leaves the request
            // untagged with the same 8 s default.
            Request effective = limit < 8_000L
                    ? request.newBuilder()
                    .tag(AnswerLimit.class, new AnswerLimit(limit))
                    .build()
                    : request;
            Call call = CLIENT.newCall(effective);
            // Publishing the call and checking the flag under the lock cancelPlayback uses means a
            // racing cancel is not lost: either it sees this call or this block sees the flag.
            synchronized (lock) {
                active = call;
                if (cancelled) call.cancel();
            }
            return call;
        }).setUserAgent(RequestName.video()).createDataSource();
    }

    @Override
    public void cancelPlayback() {
        synchronized (lock) {
            cancelled = true;
            if (active != null) active.cancel();
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        boolean manifest = PlaybackResponseDataSource.isPlaylist(
                dataSpec.uri.toString());
        long answerLimit = QuickAnswer.LIVE.limitMs(manifest);
        synchronized (lock) {
            requestSpec = dataSpec;
            interrupted = false;
            reading = false;
            unboundedTs = false;
            completedReadWait = 0;
            receivedAt = 0;
            answerLimitMs = answerLimit;
            gaveUpQuickly = false;
        }
        long started = SystemClock.elapsedRealtime();
        try {
            long length = delegate.open(dataSpec);
            QuickAnswer.LIVE.answered(
                    manifest, SystemClock.elapsedRealtime() - started);
            return length;
        } catch (IOException e) {
            // Only a timeout under a shortened limit counts as giving up quickly, and not once
            // playback was cancelled; the exception is rethrown either way.
            if (answerLimit < 8_000L
                    && ScoreEvents.timedOut(e)) {
                synchronized (lock) {
                    if (!cancelled) {
                        gaveUpQuickly = true;
                        QuickAnswer.LIVE.closed(manifest);
                    }
                }
            }
            throw e;
        }
    }

    @Override
    public long answerLimitMs() {
        synchronized (lock) {
            return answerLimitMs;
        }
    }

    @Override
    public boolean gaveUpQuickly() {
        synchronized (lock) {
            return gaveUpQuickly;
        }
    }

    @Override
    public long completedReadWaitMs() {
        synchronized (lock) {
            return completedReadWait;
        }
    }

    void confirmUnboundedTs() {
        synchronized (lock) {
            // Only a request that starts at byte zero is marked unbounded.
            unboundedTs = requestSpec != null && requestSpec.position == 0L;
        }
    }

    @Override
    public long idleReadAgeMs(long now) {
        synchronized (lock) {
            // Example: bytes last arrived at 10000 and now is 25000, giving 15000; outside a read,
            // before any bytes, after cancel or interruption, or unmarked, it is -1.
            return !cancelled && unboundedTs && reading && !interrupted
                    && receivedAt > 0 ? Math.max(0L, now - receivedAt) : -1L;
        }
    }

    @Override
    public boolean interruptStalledRead(long now, long failAfterIdleMeasuredFromByteActivity) {
        synchronized (lock) {
            // The lock is reentrant, so the nested idleReadAgeMs call takes it again without
            // blocking; an age of -1 never reaches a non-negative threshold.
            if (active != null && idleReadAgeMs(now) >= failAfterIdleMeasuredFromByteActivity) {
                interrupted = true;
                active.cancel();
                return true;
            }
            return false;
        }
    }

    int responseCode() {
        return delegate.getResponseCode();
    }

    private int readDelegate(byte[] buffer, int offset, int length) throws IOException {
        // Taken before the call so the measured wait includes all the time spent blocked in the
        // delegate.
        long startedAt = SystemClock.elapsedRealtime();
        synchronized (lock) {
            reading = true;
        }
        int read;
        try {
            read = delegate.read(buffer, offset, length);
            if (read > 0) {
                synchronized (lock) {
                    completedReadWait = Math.max(completedReadWait,
                            SystemClock.elapsedRealtime() - startedAt);
                }
            }
        } catch (Throwable error) {
            // Cleared before rethrowing so a failed read is not reported as an idle one.
            synchronized (lock) {
                reading = false;
            }
            throw error;
        }
        synchronized (lock) {
            reading = false;
            return read;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns without touching the delegate or the byte timestamp.
        if (length == 0) return 0;
        int read = readDelegate(buffer, offset, length);
        if (read > 0) {
            synchronized (lock) {
                // Idle time is measured from this moment, the last byte activity, not from when
                // the read began.
                receivedAt = SystemClock.elapsedRealtime();
            }
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        // The per-request flags are reset even when the delegate's close throws; cancelled is
        // kept.
        try {
            delegate.close();
        } finally {
            synchronized (lock) {
                active = null;
                interrupted = false;
                unboundedTs = false;
                reading = false;
            }
        }
    }

    @Override
    public Uri getUri() {
        return delegate.getUri();
    }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return delegate.getResponseHeaders();
    }

    @Override public void addTransferListener(TransferListener transferListener) {
        delegate.addTransferListener(transferListener);
    }
}
