package com.lanmelix.mgtv;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;

/**
 * One upstream connection per recording. {@link #record} opens it for a RecordingService session
 * and feeds the session from its own thread; after a failure it reconnects when the session's
 * RecordingReconnectPolicy says, until the recording detaches or the policy gives up.
 * <p>
 * As a data source it wraps a player's source: opened on the same scope and URL as a recording
 * that is still preparing, it lends that recording its connection, so the bytes the player reads
 * feed the session too and no second connection is made. When the player lets go first, the
 * recording carries on with a connection of its own.
 */
final class RecordingAwareDataSource implements DataSource, PlaybackCancellation, LiveDeliveryControl {
    /** How long a recording's connection waits for a slot of its scope. */
    private static final long LEASE_WAIT_MS = 10_000L;

    /** The feed of one recording, from its own connection or from a player's reads. */
    static final class Connection {
        private final Context context;
        private final String url;
        private final String scope;
        private volatile RecordingService.Session session;
        /** The connection's own upstream while it feeds the recording itself. */
        private DataSource own;
        private Thread feeder;

        private Connection(Context context, String url, String scope, RecordingService.Session session) {
            this.context = context.getApplicationContext();
            this.url = url;
            this.scope = scope;
            this.session = session;
        }

        /**
         * Ends the feed once the recording has finished: its own connection is cancelled and a
         * reconnect wait cut short. A player reading through it goes on.
         */
        void detachRecording(RecordingService.Session finished) {
            DataSource source;
            Thread thread;
            synchronized (this) {
                if (finished == null || session != finished) return;
                session = null;
                source = own;
                thread = feeder;
            }
            PlaybackCancellation.cancel(source);
            if (thread != null && thread != Thread.currentThread()) thread.interrupt();
        }

        private void deliver(byte[] buffer, int offset, int length) {
            RecordingService.Session target = session;
            if (target == null || length <= 0) return;
            target.reception.progress(SystemClock.elapsedRealtime(), length);
            target.receive(buffer, offset, length);
        }

        /** The lending player closed: the stream ended with it, or the recording goes on alone. */
        private void playerClosed(boolean ended) {
            RecordingService.Session target;
            synchronized (this) {
                target = session;
                if (target != null && !ended) startFeeder(null);
            }
            if (target != null && ended) target.receptionEnded();
        }

        private synchronized void startFeeder(DataSource opened) {
            feeder = new Thread(() -> feed(opened), "MGTV-recording-feed");
            feeder.start();
        }

        private DataSource open() throws IOException {
            DataSource source = SingleConnectionDataSource.wrapRecording(
                    CancellableLiveDataSource::new, scope, LEASE_WAIT_MS).createDataSource();
            synchronized (this) {
                // Checked under the lock detachRecording takes, so a detach either sees this
                // source and cancels it or happens before it is made.
                if (session == null) throw new InterruptedIOException("The recording has finished");
                own = source;
            }
            try {
                source.open(new DataSpec.Builder().setUri(url).build());
                return source;
            } catch (IOException error) {
                close(source);
                throw error;
            }
        }

        private void close(DataSource source) {
            if (source == null) return;
            synchronized (this) {
                if (own == source) own = null;
            }
            try {
                source.close();
            } catch (IOException ignored) {
            }
        }

        private void feed(DataSource opened) {
            DataSource source = opened;
            byte[] buffer = new byte[64 * 1024];
            while (true) {
                RecordingService.Session target = session;
                if (target == null) {
                    close(source);
                    return;
                }
                IOException failure = null;
                boolean ended = false;
                try {
                    if (source == null) source = open();
                    int read;
                    while (session == target
                            && (read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                        deliver(buffer, 0, read);
                    }
                    ended = session == target;
                } catch (IOException error) {
                    failure = error;
                }
                close(source);
                source = null;
                // Detached: the recording has finished and wants no more bytes.
                if (session != target) return;
                if (ended) {
                    target.receptionEnded();
                    return;
                }
                long delay = target.reception.delay(retryable(failure), SystemClock.elapsedRealtime());
                if (delay < 0) {
                    target.receptionFailed(failure);
                    target.receptionEnded();
                    return;
                }
                PlaybackDiagnostics.event(context, "recording_reconnect attempt="
                        + target.reception.attempts() + " delayMs=" + delay, target, failure);
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException detached) {
                    return;
                }
            }
        }
    }

    /**
     * Refused or gone (401, 403, 404, 410): asking again would get the same answer. Everything
     * else, a busy scope included, is worth another try.
     */
    private static boolean retryable(IOException error) {
        int status = ProviderLoadErrorPolicy.responseCode(error);
        return status != 401 && status != 403 && status != 404 && status != 410;
    }

    /**
     * Opens the session's connection and starts feeding it. A connection a player already lent
     * the session is used as it is. The first connection is opened before this returns, so a
     * refused stream or a busy scope fails the start.
     */
    static Connection record(Context context, String url, String scope,
                             RecordingService.Session session) throws IOException {
        Connection connection = new Connection(context, url, scope, session);
        if (!session.reserveOpeningConnection(connection)) {
            Connection lent = session.connection;
            if (lent != null && !session.stopped) return lent;
            throw new IOException("The live source is no longer connected");
        }
        DataSource source;
        try {
            source = connection.open();
        } catch (IOException error) {
            connection.detachRecording(session);
            throw error;
        }
        connection.startFeeder(source);
        return connection;
    }

    private final Context context;
    private final String scope;
    private final DataSource upstream;
    private Connection lent;
    private boolean ended;

    RecordingAwareDataSource(Context context, String scope, DataSource upstream) {
        this.context = context;
        this.scope = scope;
        this.upstream = upstream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        ended = false;
        long length = upstream.open(dataSpec);
        // Only a stream read from its start can feed a recording.
        if (dataSpec.position == 0) {
            String url = dataSpec.uri.toString();
            RecordingService.Session preparing =
                    RecordingService.preparingForConnection(scope + "\n" + url);
            if (preparing != null) {
                Connection connection = new Connection(context, url, scope, preparing);
                if (preparing.reserveOpeningConnection(connection)) lent = connection;
            }
        }
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = upstream.read(buffer, offset, length);
        Connection connection = lent;
        if (connection != null) {
            if (read > 0) connection.deliver(buffer, offset, read);
            else if (read == C.RESULT_END_OF_INPUT) ended = true;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        try {
            upstream.close();
        } finally {
            // After the upstream has closed, so a connection of the recording's own can take
            // the slot.
            Connection connection = lent;
            lent = null;
            if (connection != null) connection.playerClosed(ended);
        }
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        upstream.addTransferListener(listener);
    }

    @Override
    public void cancelPlayback() {
        PlaybackCancellation.cancel(upstream);
    }

    @Override
    public long idleReadAgeMs(long nowUptimeMs) {
        return LiveDeliveryControl.idle(upstream, nowUptimeMs);
    }

    @Override
    public long completedReadWaitMs() {
        return LiveDeliveryControl.completedWait(upstream);
    }

    @Override
    public boolean interruptStalledRead(long nowUptimeMs, long minimumIdleMs) {
        return LiveDeliveryControl.reconnect(upstream, nowUptimeMs, minimumIdleMs);
    }
}
