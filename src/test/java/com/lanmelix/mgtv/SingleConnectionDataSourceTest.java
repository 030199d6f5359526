/*
 * Exercises SingleConnectionDataSource's connection leasing: mapping channel ids to scopes,
 * per-scope limits and the shared provider budget, bounded waits that time out or end on cancel,
 * and recordings taking slots from viewers. Each wrapped factory creates Fake sources, which
 * report lease phases to their LeaseListener callback and expose cancelPlayback so preemption can
 * be seen. Blocking opens run on a background pool while the test thread frees or holds slots.
 * Each test sets limits for its own scope name.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleConnectionDataSourceTest {
    @Rule public final FreshApp fresh = new FreshApp();
    /**
     * The URI is never fetched: Fake.open returns -1 without touching the network, so only the
     * leasing logic is tested.
     */
    private static final DataSpec SPEC = new DataSpec(Uri.parse("http://127.0.0.1/live.ts"));
    private final ExecutorService background = Executors.newCachedThreadPool();

    /** Records its lease phases and whether it was cancelled; a "wait" can be held up. */
    static final class Fake implements DataSource, PlaybackCancellation, SingleConnectionDataSource.LeaseListener {
        final List<String> phases = new CopyOnWriteArrayList<>();
        /**
         * waiting opens once a "wait" phase is reported. goOn then blocks that callback until the
         * test counts it down. With the no-argument constructor its count is 0, so the callback
         * never blocks.
         */
        final CountDownLatch waiting = new CountDownLatch(1);
        final CountDownLatch goOn;
        volatile boolean cancelled;
        Fake() { this(0); }
        Fake(int held) { goOn = new CountDownLatch(held); }
        @Override public void leaseEvent(String phase, long elapsedMs) {
            phases.add(phase);
            if (!phase.equals("wait")) return;
            waiting.countDown();
            // An interrupt simply ends the hold, so shutdownNow in tearDown can free a thread
            // stuck here.
            try { goOn.await(); } catch (InterruptedException ignored) {}
        }
        @Override public void cancelPlayback() { cancelled = true; }
        @Override public long open(DataSpec dataSpec) { return -1; }
        @Override public int read(byte[] buffer, int offset, int length) { return 0; }
        @Override public Uri getUri() { return null; }
        @Override public Map<String, List<String>> getResponseHeaders() { return Collections.emptyMap(); }
        @Override public void addTransferListener(TransferListener listener) {}
        @Override public void close() {}
    }

    @After public void tearDown() {
        // shutdownNow interrupts any open still blocked on a slot, so no waiting thread outlives
        // the test.
        background.shutdownNow();
    }

    private static DataSource open(DataSource.Factory factory) throws IOException {
        DataSource source = factory.createDataSource();
        source.open(SPEC);
        return source;
    }

    /**
     * A full scope must surface as a plain IOException. An InterruptedIOException would mean a
     * wait was cancelled instead, which the cancel case below expects. A successful open reaches
     * fail, whose AssertionError is not caught here.
     */
    private static void assertBusy(DataSource.Factory factory) {
        try {
            open(factory);
            fail("expected no free connection");
        } catch (IOException expected) {
            assertFalse(expected instanceof InterruptedIOException);
        }
    }

    @Test public void scopesMapFromChannelIds() {
        // Tuner and import ids keep their first two colon-separated parts as the scope. Any other
        // id, and null, falls back to "iptv".
        assertEquals("tuner:1A2B3C4D", SingleConnectionDataSource.scopeForChannel("tuner:1A2B3C4D:5.1"));
        assertEquals("import:abc", SingleConnectionDataSource.scopeForChannel("import:abc:x:7"));
        assertEquals("iptv", SingleConnectionDataSource.scopeForChannel("1234"));
        assertEquals("iptv", SingleConnectionDataSource.scopeForChannel(null));
    }

    @Test public void eachScopeHasItsOwnLimit() throws IOException {
        SingleConnectionDataSource.setSourceLimit("tuner:LIMIT", 2);
        // The connection limit of 1 governs the iptv scope, separately from the tuner's limit of
        // 2.
        SingleConnectionDataSource.setConnectionLimit(1);
        DataSource first = open(SingleConnectionDataSource.wrapAvailable(Fake::new, "tuner:LIMIT"));
        DataSource second = open(SingleConnectionDataSource.wrapAvailable(Fake::new, "tuner:LIMIT"));
        // A third tuner lease is refused because two are already held, while the iptv scope is
        // still free.
        assertBusy(SingleConnectionDataSource.wrapAvailable(Fake::new, "tuner:LIMIT"));
        // The provider scope takes the connection budget, whatever the tuner holds.
        DataSource provider = open(SingleConnectionDataSource.wrapAvailable(Fake::new, "iptv"));
        assertBusy(SingleConnectionDataSource.wrapAvailable(Fake::new, "iptv"));
        first.close();
        // Closing one tuner source frees its slot at once, so a new tuner lease succeeds.
        DataSource third = open(SingleConnectionDataSource.wrapAvailable(Fake::new, "tuner:LIMIT"));
        provider.close();
        // Sources of one factory share its slot.
        Fake sidecar = new Fake();
        // This factory returns a new Fake first and sidecar second. Both opens fit in the single
        // iptv slot because they come from one factory, and the second source's listener hears
        // only "sidecar".
        DataSource.Factory player = SingleConnectionDataSource.wrapAvailable(
                new DataSource.Factory() {
                    int made;
                    @Override public DataSource createDataSource() { return made++ == 0 ? new Fake() : sidecar; }
                }, "iptv");
        DataSource main = open(player), side = open(player);
        assertEquals(Collections.singletonList("sidecar"), sidecar.phases);
        // The player factory holds the iptv budget of one, so a source from another factory is
        // refused.
        assertBusy(SingleConnectionDataSource.wrapAvailable(Fake::new, "iptv"));
        // Closed, they give the slot back.
        main.close();
        side.close();
        // The slot comes back only after both main and side have closed.
        open(SingleConnectionDataSource.wrapAvailable(Fake::new, "iptv")).close();
        second.close();
        third.close();
    }

    @Test public void boundedRequestsWaitForASlotThenGiveUp() throws Exception {
        SingleConnectionDataSource.setSourceLimit("import:wait", 1);
        DataSource holder = open(SingleConnectionDataSource.wrapAvailable(Fake::new, "import:wait"));
        Fake waiter = new Fake();
        // wrapBounded waits up to 5,000 ms for the slot held by holder. The open runs on a
        // background thread so the test can free that slot.
        Future<DataSource> waiting = background.submit(() ->
                open(SingleConnectionDataSource.wrapBounded(() -> waiter, "import:wait", 5_000)));
        Thread.sleep(200);
        assertFalse(waiting.isDone());
        holder.close();
        DataSource granted = waiting.get(2, TimeUnit.SECONDS);
        // The waiter reported "wait" when it began queuing and "granted" when holder's close
        // handed it the slot.
        assertEquals(List.of("wait", "granted"), waiter.phases);

        Fake late = new Fake();
        long started = System.nanoTime();
        // With a 300 ms bound and the slot still held by granted, the wait lasts at least 300 ms,
        // then reports "timeout" and throws a plain IOException.
        assertBusy(SingleConnectionDataSource.wrapBounded(() -> late, "import:wait", 300));
        assertTrue(System.nanoTime() - started >= 300_000_000L);
        assertEquals(List.of("wait", "timeout"), late.phases);

        // A cancel ends the wait at once.
        DataSource cancelled = SingleConnectionDataSource.wrapBounded(Fake::new, "import:wait", 10_000).createDataSource();
        Future<?> cancelling = background.submit(() -> cancelled.open(SPEC));
        Thread.sleep(100);
        ((PlaybackCancellation) cancelled).cancelPlayback();
        try {
            cancelling.get(2, TimeUnit.SECONDS);
            fail("expected the wait to end");
        } catch (java.util.concurrent.ExecutionException expected) {
            // A cancelled wait fails with InterruptedIOException, unlike the timeout above.
            assertTrue(expected.getCause() instanceof InterruptedIOException);
        }
        granted.close();
    }

    @Test public void recordingsComeFirst() throws Exception {
        SingleConnectionDataSource.setSourceLimit("tuner:REC", 1);
        Fake viewer = new Fake();
        DataSource watching = open(SingleConnectionDataSource.wrapAvailable(() -> viewer, "tuner:REC"));
        // Without an active recording a recording request queues like any other.
        assertBusy(SingleConnectionDataSource.wrapRecording(Fake::new, "tuner:REC", 200));
        assertFalse(viewer.cancelled);

        SingleConnectionDataSource.recordingActive(true);
        Future<DataSource> recording = background.submit(() ->
                open(SingleConnectionDataSource.wrapRecording(Fake::new, "tuner:REC", 5_000)));
        Thread.sleep(200);
        // The viewer's connection is cancelled to make room; the slot frees when it closes.
        assertTrue(viewer.cancelled);
        assertTrue(viewer.phases.contains("preempted"));
        assertFalse(recording.isDone());
        watching.close();
        recording.get(2, TimeUnit.SECONDS).close();

        // A slot freed while a recording waits is the recording's, even against a quicker viewer.
        DataSource second = open(SingleConnectionDataSource.wrapAvailable(Fake::new, "tuner:REC"));
        // Fake(1) blocks inside its "wait" callback until goOn is counted down, so the recorder is
        // still queued when the slot frees.
        Fake recorder = new Fake(1);
        Future<DataSource> queued = background.submit(() ->
                open(SingleConnectionDataSource.wrapRecording(() -> recorder, "tuner:REC", 5_000)));
        // This confirms the recorder has reached its wait before the slot is released.
        assertTrue(recorder.waiting.await(2, TimeUnit.SECONDS));
        second.close();
        // Although the recorder thread is still held, the freed slot is already reserved for it,
        // so a viewer arriving first is refused.
        assertBusy(SingleConnectionDataSource.wrapAvailable(Fake::new, "tuner:REC"));
        recorder.goOn.countDown();
        // Releasing the held callback lets the recorder finish opening on the reserved slot.
        queued.get(2, TimeUnit.SECONDS).close();
    }
}
