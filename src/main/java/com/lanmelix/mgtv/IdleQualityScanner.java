/*
 * Probes a list of channel streams one at a time on a background thread while the host reports the
 * connection idle, saving each result to the quality catalog. A static semaphore lets only one
 * scanner in the process run at a time, and the static ACTIVE set lets viewing or recording pause
 * every running scan. Preferences hold the scan cursor, a fingerprint of the queue, and
 * next_check_at, the backoff time before which start refuses to run. The worker's finally block
 * releases the permit and counts down the finished latch.
 */
package com.lanmelix.mgtv;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class IdleQualityScanner {
    static final class Entry {
        final String key, url, scope;
        Entry(String key, String url, String scope) {
            this.key = key; this.url = url; this.scope = scope;
        }
    }

    interface Host {
        boolean idle();
        void changed();
    }

    private final SharedPreferences prefs;
    private final QualityCatalog catalog;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Host host;
    private volatile StreamQualityProbe request;
    private volatile boolean cancelled = true, running, closed;
    private volatile int done, total, cached;
    private volatile String status = "Ready to scan";
    /**
     * Starts already released, so yieldToRecording does not wait on a scanner that never ran. Each
     * start replaces it with a one-count latch.
     */
    private volatile CountDownLatch finished = new CountDownLatch(0);
    /**
     * Number of consecutive probes with no formats. start resets it, and after that only the
     * worker thread touches it.
     */
    private int failures;
    private static final Set<IdleQualityScanner> ACTIVE =
            Collections.newSetFromMap(new ConcurrentHashMap<IdleQualityScanner, Boolean>());
    /**
     * A single permit shared by all instances. A start that cannot take it returns false.
     */
    private static final Semaphore OWNER = new Semaphore(1);

    static void yieldToViewing() {
        for (IdleQualityScanner scanner : ACTIVE) scanner.pause("Paused for viewing");
    }

    static void yieldToRecording() {
        for (IdleQualityScanner scanner : ACTIVE) {
            // The latch is read before pausing so the wait is on the run being stopped. Each
            // scanner gets up to two seconds to reach its finally block.
            CountDownLatch latch = scanner.finished;
            scanner.pause("Paused for recording");
            try { latch.await(2, TimeUnit.SECONDS); }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    IdleQualityScanner(SharedPreferences prefs, QualityCatalog catalog, Host host) {
        this.prefs = prefs;
        this.catalog = catalog;
        this.host = host;
    }

    long nextCheckAt() {
        return prefs.getLong("next_check_at", 0);
    }

    /**
     * Returns true only when a new scan was queued. With restore set, the run resumes at the saved
     * cursor if the saved fingerprint matches this queue's keys in order, may skip entries by
     * QualityScanPolicy.skip, and keeps the cursor updated. Without restore, scanning starts at
     * index 0 and the cursor is left alone.
     */
    synchronized boolean start(List<Entry> input, boolean restore) {
        if (!closed && !running && host.idle()
                && nextCheckAt() <= System.currentTimeMillis()
                && OWNER.tryAcquire()) {
            // Copied so that later changes to the caller's list do not affect the running scan.
            List<Entry> entries = new ArrayList<>(input);
            StringBuilder ids = new StringBuilder();
            for (Entry entry : entries) ids.append(entry.key).append('\n');
            // Keys are joined with newlines, so a reordered or changed queue feeds different text
            // into the fingerprint.
            String fingerprint = QualityCatalog.key("queue", ids.toString());
            int first = restore && fingerprint.equals(prefs.getString("fingerprint", ""))
                    ? prefs.getInt("cursor", 0) : 0;
            if (restore) prefs.edit().putString("fingerprint", fingerprint).apply();
            failures = cached = done = 0; total = entries.size();
            cancelled = false; running = true; status = "Scanning";
            finished = new CountDownLatch(1);
            ACTIVE.add(this);
            host.changed();
            worker.execute(() -> {
                try {
                    // next is the index to resume at. It is written to the cursor after each probe
                    // and again in finally.
                    int next = first;
                    long started = SystemClock.elapsedRealtime();
                    BackgroundWork.started("channel quality scan", System.currentTimeMillis());
                    try {
                        for (int index = 0; index < entries.size() && !cancelled; index++) {
                            int item = QualityScanPolicy.queueIndex(first, index, entries.size());
                            next = item;
                            if (!host.idle()) { pause("Paused: viewing or recording needs the connection"); break; }
                            // Each run is capped at five minutes of monotonic time. It then stops
                            // without setting a backoff, leaving only the one-minute delay applied
                            // in finally.
                            if (SystemClock.elapsedRealtime() - started >= 5L * 60_000) {
                                status = "Taking a short scan break"; break;
                            }
                            Entry entry = entries.get(item);
                            JSONObject recorded = catalog.get(entry.key);
                            JSONObject verified = recorded.optJSONObject("verified");
                            JSONObject old = recorded.optJSONObject("scan");
                            // A skipped entry counts as both done and remembered, with no probe
                            // and no 750 ms delay.
                            if (restore && QualityScanPolicy.skip(
                                    verified == null ? 0 : verified.optLong("at"),
                                    old == null ? 0 : old.optLong("at"),
                                    old != null && old.optJSONArray("formats") != null
                                            && old.optJSONArray("formats").length() > 0,
                                    System.currentTimeMillis())) {
                                done++; cached++;
                                // Wraps to 0 after the last entry, so the cursor of a fully
                                // scanned queue points back to the start.
                                next = (item + 1) % entries.size();
                                continue;
                            }
                            StreamQualityProbe probe = new StreamQualityProbe();
                            // The probe is published before the cancelled check. A pause either
                            // sees this probe and cancels it, or set cancelled first and is caught
                            // by the check.
                            request = probe;
                            if (cancelled) { probe.cancel(); break; }
                            JSONObject result = probe.inspect(entry.url, entry.scope);
                            request = null;
                            if (cancelled) break;
                            catalog.save(entry.key, result, false);
                            done++;
                            next = (item + 1) % entries.size();
                            if (restore) prefs.edit().putInt("cursor", next).apply();
                            host.changed();
                            // This local int shadows the status text field for the rest of the
                            // loop body.
                            int status = result.optInt("http", 0);
                            // 401 and 403 push next_check_at a day ahead, and 429 pushes it an
                            // hour ahead.
                            if (status == 401 || status == 403 || status == 429) {
                                prefs.edit().putLong("next_check_at", System.currentTimeMillis()
                                        + (status == 429 ? 3_600_000 : 86_400_000)).apply();
                                pause("Paused: provider refused access or requested fewer requests");
                                break;
                            }
                            if (result.optJSONArray("formats") == null
                                    || result.optJSONArray("formats").length() == 0) {
                                failures++;
                                // Three inconclusive results in a row set a 15-minute backoff. Any
                                // result that has formats resets the count.
                                if (failures >= 3) {
                                    prefs.edit().putLong("next_check_at", System.currentTimeMillis() + 15 * 60_000).apply();
                                    pause("Paused after three inconclusive checks. Check the source before resuming.");
                                    break;
                                }
                            } else failures = 0;
                            // Waits 750 ms between probes but not after the final entry. An
                            // interrupt ends the run.
                            if (index + 1 < entries.size()) {
                                try { Thread.sleep(750); }
                                catch (InterruptedException interrupted) {
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            }
                        }
                        if (!cancelled && done == total) status = "Scan complete; fresh results remembered";
                    } finally {
                        BackgroundWork.finished("channel quality scan", System.currentTimeMillis());
                        // Saving next here keeps the resume point even when the run ends on a
                        // pause, the time limit or an error.
                        if (restore) prefs.edit().putInt("cursor", next).apply();
                        StreamQualityProbe pending = request;
                        if (pending != null) pending.cancel();
                        request = null;
                        ACTIVE.remove(this);
                        OWNER.release();
                        finished.countDown();
                        running = false;
                        // Leaves at least one minute before the next start, unless a longer
                        // backoff is already set.
                        if (nextCheckAt() < System.currentTimeMillis())
                            prefs.edit().putLong("next_check_at", System.currentTimeMillis() + 60_000).apply();
                        host.changed();
                    }
                } catch (Throwable thrown) {
                    // Reached only after the finally block above has released the permit and
                    // counted down the latch.
                    throw rethrow(thrown);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Only asks for a stop. The worker sees cancelled at its next check, and its finally block
     * counts down finished later.
     */
    void pause(String reason) {
        cancelled = true; status = reason;
        StreamQualityProbe pending = request;
        if (pending != null) pending.cancel();
        host.changed();
    }

    boolean running() { return running; }
    String status() { return status + " · " + done + " / " + total + " reviewed · " + cached + " remembered"; }
    /**
     * Marks the scanner closed so start refuses further runs, then stops any current run. shutdown
     * still lets an already-queued task finish its finally block.
     */
    synchronized void close() {
        closed = true;
        pause("Scan paused");
        worker.shutdown();
    }

    // Lets checked exceptions from the scan escape the Runnable unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
