package com.lanmelix.mgtv;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caps the simultaneous connections to each source scope: "iptv" (the provider) takes the
 * connection budget, a network tuner or an imported source its own limit. A wrapped source holds
 * a slot of its scope from open to close. Recordings come first: while a recording is active, its
 * request is served before every other waiter and takes the slot of a viewer or check when the
 * scope is full, by cancelling that source. Cancellation and live delivery control are passed to
 * the wrapped source, since callers cancel the wrapper.
 */
final class SingleConnectionDataSource implements DataSource, PlaybackCancellation, LiveDeliveryControl {
    /**
     * Told the phases of a lease: "wait" (no free slot yet), "granted" (after waiting),
     * "sidecar" (joined a slot its factory already holds), "timeout", "cancelled" and
     * "preempted" (its slot was taken for a recording), with the milliseconds since the request.
     */
    interface LeaseListener {
        void leaseEvent(String phase, long elapsedMs);
    }

    private static final Object LOCK = new Object();
    private static int connectionLimit = 1;
    private static final Map<String, Integer> sourceLimits = new HashMap<>();
    /** The factories holding a slot, per scope. */
    private static final Map<String, List<Owner>> holders = new HashMap<>();
    /** Recording requests waiting for a slot, per scope. */
    private static final Map<String, Integer> recordingsWaiting = new HashMap<>();
    private static boolean recording;

    /**
     * The provider's connection budget; it also applies to any scope without a limit of its own.
     * A value below 1 counts as one connection.
     */
    static void setConnectionLimit(int limit) {
        synchronized (LOCK) {
            connectionLimit = Math.max(1, limit);
            LOCK.notifyAll();
        }
    }

    static void setSourceLimit(String scope, int capacity) {
        synchronized (LOCK) {
            sourceLimits.put(scope, Math.max(1, capacity));
            LOCK.notifyAll();
        }
    }

    /**
     * "tuner:ID" for a tuner channel "tuner:ID:number", "import:SOURCE" for an imported channel
     * "import:SOURCE:…", and "iptv" for every provider channel.
     */
    static String scopeForChannel(String channelId) {
        String id = channelId == null ? "" : channelId;
        for (String prefix : new String[]{"tuner:", "import:"}) {
            if (!id.startsWith(prefix)) continue;
            int end = id.indexOf(':', prefix.length());
            return end < 0 ? id : id.substring(0, end);
        }
        return "iptv";
    }

    /**
     * Raised while a recording is running or starting. Only then do recording requests come
     * first; when it drops, they queue like any other.
     */
    static void recordingActive(boolean active) {
        synchronized (LOCK) {
            recording = active;
            LOCK.notifyAll();
        }
    }

    /** Sources that fail at once when their scope has no free slot. */
    static DataSource.Factory wrapAvailable(DataSource.Factory factory, String scope) {
        return wrap(factory, scope, 0, false);
    }

    /** Sources that wait up to waitMs for a free slot, then fail. */
    static DataSource.Factory wrapBounded(DataSource.Factory factory, String scope, long waitMs) {
        return wrap(factory, scope, waitMs, false);
    }

    /** A recording's sources: they come first while a recording is active. */
    static DataSource.Factory wrapRecording(DataSource.Factory factory, String scope, long waitMs) {
        return wrap(factory, scope, waitMs, true);
    }

    private static DataSource.Factory wrap(DataSource.Factory factory, String scope, long waitMs,
                                           boolean forRecording) {
        // One owner per wrapped factory: its sources open at the same time share one slot.
        Owner owner = new Owner(scope, forRecording);
        return () -> new SingleConnectionDataSource(factory.createDataSource(), owner, waitMs);
    }

    /** A wrapped factory: the slot it holds and the sources that use it. */
    private static final class Owner {
        final String scope;
        final boolean forRecording;
        final List<SingleConnectionDataSource> open = new ArrayList<>();
        /** Set when its slot was taken for a recording; cleared when its last source closes. */
        boolean preempted;

        Owner(String scope, boolean forRecording) {
            this.scope = scope;
            this.forRecording = forRecording;
        }
    }

    private final DataSource upstream;
    private final Owner owner;
    private final long waitMs;
    /** Guarded by LOCK. */
    private boolean leased;
    private volatile boolean cancelled;

    private SingleConnectionDataSource(DataSource upstream, Owner owner, long waitMs) {
        this.upstream = upstream;
        this.owner = owner;
        this.waitMs = waitMs;
    }

    private static int limit(String scope) {
        Integer own = sourceLimits.get(scope);
        return own != null ? own : connectionLimit;
    }

    private static List<Owner> holders(String scope) {
        List<Owner> list = holders.get(scope);
        if (list == null) holders.put(scope, list = new ArrayList<>());
        return list;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        acquire();
        try {
            return upstream.open(dataSpec);
        } catch (IOException | RuntimeException error) {
            // A failed open gives its slot back at once: not every caller closes after a failed
            // open.
            release();
            throw error;
        }
    }

    private void acquire() throws IOException {
        long started = System.nanoTime();
        boolean waiting = false;
        // Whether this request is counted among the recordings waiting in its scope.
        boolean counted = false;
        try {
            while (true) {
                String phase = null;
                List<SingleConnectionDataSource> victims = null;
                boolean done = false;
                IOException failure = null;
                synchronized (LOCK) {
                    long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
                    boolean first = owner.forRecording && recording;
                    List<Owner> held = holders(owner.scope);
                    // The factory's earlier sources may still hold a slot: a preempted one is
                    // closing, so a new source waits for it rather than joining it.
                    boolean holding = held.contains(owner);
                    int recordingsAhead = recording
                            ? recordingsWaiting.getOrDefault(owner.scope, 0) - (counted ? 1 : 0) : 0;
                    if (cancelled) {
                        failure = new InterruptedIOException("Connection request cancelled");
                        if (waiting) phase = "cancelled";
                    } else if (holding && !owner.preempted) {
                        owner.open.add(this);
                        leased = true;
                        done = true;
                        phase = "sidecar";
                    } else if (!holding && held.size() < limit(owner.scope)
                            && (first || recordingsAhead <= 0)) {
                        held.add(owner);
                        owner.open.add(this);
                        leased = true;
                        done = true;
                        if (waiting) phase = "granted";
                    } else if (elapsedMs >= waitMs) {
                        failure = new IOException("No free connection for " + owner.scope);
                        if (waiting) phase = "timeout";
                    } else {
                        if (first) victims = preempt(held);
                        if (first && !counted) {
                            counted = true;
                            recordingsWaiting.merge(owner.scope, 1, Integer::sum);
                        }
                        if (!waiting) {
                            waiting = true;
                            phase = "wait";
                        } else if (victims == null) {
                            try {
                                LOCK.wait(Math.max(1, waitMs - elapsedMs));
                            } catch (InterruptedException interrupted) {
                                Thread.currentThread().interrupt();
                                failure = new InterruptedIOException("Connection request interrupted");
                                phase = "cancelled";
                            }
                        }
                    }
                }
                // Listeners and cancels run outside the lock.
                if (phase != null) lease(this, phase, (System.nanoTime() - started) / 1_000_000L);
                if (victims != null) {
                    for (SingleConnectionDataSource victim : victims) {
                        lease(victim, "preempted", 0);
                        PlaybackCancellation.cancel(victim.upstream);
                    }
                }
                if (failure != null) throw failure;
                if (done) return;
            }
        } finally {
            if (counted) {
                synchronized (LOCK) {
                    Integer count = recordingsWaiting.get(owner.scope);
                    if (count != null && count > 1) recordingsWaiting.put(owner.scope, count - 1);
                    else recordingsWaiting.remove(owner.scope);
                    LOCK.notifyAll();
                }
            }
        }
    }

    /**
     * Takes one slot from a viewer or check, newest first, unless one was already taken and is
     * still closing. Returns the sources to cancel, or null when none.
     */
    private static List<SingleConnectionDataSource> preempt(List<Owner> held) {
        for (Owner other : held) if (other.preempted) return null;
        for (int i = held.size() - 1; i >= 0; i--) {
            Owner other = held.get(i);
            if (other.forRecording) continue;
            other.preempted = true;
            return new ArrayList<>(other.open);
        }
        return null;
    }

    private static void lease(SingleConnectionDataSource source, String phase, long elapsedMs) {
        if (source.upstream instanceof LeaseListener) {
            ((LeaseListener) source.upstream).leaseEvent(phase, elapsedMs);
        }
    }

    private void release() {
        synchronized (LOCK) {
            if (!leased) return;
            leased = false;
            owner.open.remove(this);
            if (owner.open.isEmpty()) {
                holders(owner.scope).remove(owner);
                owner.preempted = false;
            }
            LOCK.notifyAll();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return upstream.read(buffer, offset, length);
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
    public void close() throws IOException {
        // The slot is given back only after the connection is closed.
        try {
            upstream.close();
        } finally {
            release();
        }
    }

    /** Also ends a wait for a slot. */
    @Override
    public void cancelPlayback() {
        cancelled = true;
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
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
