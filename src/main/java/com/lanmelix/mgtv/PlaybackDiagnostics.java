/*
 * Records playback diagnostic lines and persists bounded histories of them in SharedPreferences.
 * event formats each line as a wall-clock timestamp, apk number and event text plus a summary of
 * any cause chain. It then lets LogLess decide whether the line is routine, which folds it into a
 * per-minute summary, or written. A written line goes to logcat and to the in-memory rings, and a
 * flush is scheduled on the writer thread after 30 s, or 500 ms for preserved events. load lazily
 * restores the stored rings and starts that thread, and snapshotPause copies recent lines into
 * pause snapshots and forces an immediate flush. Every piece of shared state is read and changed
 * under the class lock.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import androidx.media3.datasource.HttpDataSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Called from ExoPlayer and decoder-listener callbacks. All file and logcat work is
 * queued to one low-priority writer so native playback, demuxing, and rendering cannot
 * be blocked by diagnostic I/O.
 */
final class PlaybackDiagnostics {
    /**
     * One daemon worker with a one-slot queue, so at most two samples are in flight and the thread
     * never keeps the process alive.
     */
    private static final ThreadPoolExecutor samples = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
            job -> {
                Thread thread = new Thread(job, "MGTV-diagnostic-sample");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Records a sample on a background thread instead of the caller's. When one sample
     * is running and another is already queued, further samples are discarded.
     */
    static void sample(android.content.Context context, String json, RecordingService.Session session) {
        // Only the application context is captured by the queued job, so the caller's own context
        // is not kept reachable by it.
        final android.content.Context app = context.getApplicationContext();
        // The sample text is passed as the event, with no cause, so it follows the same routine
        // and summary path as any other causeless event.
        samples.execute(() -> event(app, json, session, null));
    }
    static final int RECENT = 240;
    static final int EVENTS = 96;
    static final int FAILURES = 100;

    /**
     * Null until load runs, which happens on the first written event or the first recent() call.
     */
    private static Handler writer;
    private static Context app;
    /**
     * Wall time of the last written playback_sample line, used for the 60-second diagnosticSample
     * check in event.
     */
    private static long lastSampleWritten;
    private static boolean loaded;
    /**
     * True from posting a flush until that flush starts, and it keeps event from posting
     * duplicates.
     */
    private static boolean flushScheduled;
    /** True while the pending flush is due within 500 ms or sooner. */
    private static boolean flushFast;

    /**
     * Ring of the last RECENT lines, routine ones included, kept only in memory and read by
     * snapshotPause.
     */
    private static final ArrayDeque<String> recent = new ArrayDeque<>();
    private static final LogLess.Minute minute = new LogLess.Minute();
    /** Counts of written events and of routine events folded into minute summaries. */
    static final AtomicLong WRITTEN = new AtomicLong();
    static final AtomicLong SUMMARIZED = new AtomicLong();
    private static final ArrayDeque<String> events = new ArrayDeque<>();
    private static final ArrayDeque<String> failures = new ArrayDeque<>();
    /**
     * Compact, allow-listed history built by PlaybackDiagnosticHistory.append, at most 64 rows.
     */
    private static String transport = "";
    /**
     * Number of completed SharedPreferences commits.
     */
    private static long writes;

    /**
     * Callers hold the class lock. The loaded flag makes the restore and the writer thread start
     * happen once, and the stored rings are trimmed again in case the limits shrank.
     */
    private static void load(Context context) {
        if (loaded) return;
        loaded = true;
        app = context.getApplicationContext();
        SharedPreferences preferences =
                app.getSharedPreferences("mgtv_playback_diagnostics", Context.MODE_PRIVATE);
        for (String line : preferences.getString("events", "").split("\n")) {
            if (!line.isEmpty()) events.addLast(line);
        }
        while (events.size() > EVENTS) events.removeFirst();
        for (String line : preferences.getString("failures", "").split("\n")) {
            if (!line.isEmpty()) failures.addLast(line);
        }
        while (failures.size() > FAILURES) failures.removeFirst();
        transport = preferences.getString("transport", "");
        // Each pause snapshot is multi-line, so snapshots are stored joined by a
        // separator line.
        String packedPauses = preferences.getString("pauses", "");
        // The separator matches the one joinPauses writes, and blank pieces are skipped so an
        // empty preference restores no snapshots.
        for (String snapshot : packedPauses.split("\n====\n")) {
            if (!snapshot.trim().isEmpty()) pauses.addLast(snapshot);
        }
        while (pauses.size() > PAUSES) pauses.removeFirst();

        HandlerThread thread = new HandlerThread(
                "MGTV-diagnostic-log", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        writer = new Handler(thread.getLooper());
    }

    static void event(Context context, String event, RecordingService.Session session,
                      Throwable cause) {
        boolean diagnosticSample = false;
        // Preserved lines, meaning those with a cause or a listed prefix, also enter the failures
        // ring and get the 500 ms flush.
        boolean preserve = cause != null
                || event.startsWith("source_setup_")
                || event.startsWith("live_stream_ended")
                || event.startsWith("live_end_recovery_")
                || event.startsWith("live_byte_resume_rejected")
                || event.startsWith("direct_source_reconnect_")
                || event.startsWith("player_buffering")
                || event.startsWith("playback_recovery")
                || event.startsWith("decoder_recovery")
                || event.startsWith("video_only_interruption")
                || event.startsWith("memory_pressure")
                || event.startsWith("video_decoder_restart")
                || event.startsWith("second_player_closed")
                || event.startsWith("seamless_copy_switch")
                || event.startsWith("intent_warm_skipped");
        // The timestamp must stay the first space-separated token, because snapshotPause and
        // stepsSince parse it back.
        StringBuilder line = new StringBuilder()
                .append(System.currentTimeMillis()).append(" apk=")
                .append(2590).append(' ').append(event);
        Throwable walker = cause;
        // The chain is walked at most 8 levels, giving each class name, an HTTP status where
        // present and the top 3 stack frames, so a long or looping chain still ends.
        for (int depth = 0; walker != null && depth < 8; depth++, walker = walker.getCause()) {
            line.append(" cause=").append(walker.getClass().getName());
            if (walker instanceof HttpDataSource.InvalidResponseCodeException response) {
                line.append(" http=").append(response.responseCode);
            }
            StackTraceElement[] stack = walker.getStackTrace();
            for (int index = 0; index < Math.min(3, stack.length); index++) {
                line.append(" at=").append(stack[index].getClassName()).append('.')
                        .append(stack[index].getMethodName()).append(':')
                        .append(stack[index].getLineNumber());
            }
        }
        // The line is cut at 4096 chars before it is stored anywhere.
        String serialized = line.length() > 4096 ? line.substring(0, 4096) : line.toString();
        // Only causeless events can be treated as routine.
        if (cause == null) {
            long now = System.currentTimeMillis();
            String summary = null;
            boolean routine;
            synchronized (PlaybackDiagnostics.class) {
                // This becomes true once 60 000 ms have passed since a playback_sample line was
                // last written, and it is handed to LogLess.routine with the event.
                diagnosticSample = now - lastSampleWritten >= 60_000L;
                routine = LogLess.routine(event, diagnosticSample);
                recent.addLast(serialized);
                while (recent.size() > RECENT) recent.removeFirst();
                // A routine line still enters the recent ring but is never written on its own.
                if (routine) {
                    minute.add(event, now);
                    SUMMARIZED.incrementAndGet();
                } else if (event.startsWith("playback_sample")) {
                    lastSampleWritten = now;
                }
                // The summary is taken and the minute reset under the lock, so only one caller
                // emits each summary.
                if (minute.due(now)) {
                    summary = minute.line(now);
                    minute.reset();
                }
            }
            // The summary is recorded by recursion outside the lock, even when the triggering
            // event itself is routine and returns next.
            if (summary != null) event(context, summary, null, null);
            if (routine) return;
        }
        WRITTEN.incrementAndGet();

        Log.i("MGMediaPlayback", serialized);
        // Computed outside the lock, and empty when the line's event is not allow-listed, in which
        // case transport stays unchanged.
        String compact = PlaybackDiagnosticHistory.summarize(serialized);
        synchronized (PlaybackDiagnostics.class) {
            // Loading under the same lock guarantees writer and app exist before the flush is
            // posted below.
            load(context);
            events.addLast(serialized);
            while (events.size() > EVENTS) events.removeFirst();
            // Lines with a cause skipped the routine block above, so they join the recent ring
            // here, and each line enters it once.
            if (cause != null) {
                recent.addLast(serialized);
                while (recent.size() > RECENT) recent.removeFirst();
            }
            if (step(event)) {
                steps.addLast(serialized);
                while (steps.size() > STEPS) steps.removeFirst();
            }
            if (preserve) {
                failures.addLast(serialized);
                while (failures.size() > FAILURES) failures.removeFirst();
            }
            if (!compact.isEmpty()) transport = PlaybackDiagnosticHistory.append(transport, compact);
            // Example: a plain event at t=0 schedules a flush for t=30 000. A preserved event at
            // t=10 000 then clears the writer queue and reposts it for t=10 500.
            if (!flushScheduled) {
                flushScheduled = true;
                flushFast = preserve;
                writer.postDelayed(PlaybackDiagnostics::flush,
                        preserve ? 500L : 30_000L);
            } else if (preserve && !flushFast) {
                flushFast = true;
                // Passing null removes every pending message on the writer, including the slow
                // flush being replaced.
                writer.removeCallbacksAndMessages(null);
                writer.postDelayed(PlaybackDiagnostics::flush, 500L);
            }
        }
    }

    /** Runs a pending flush right away instead of waiting for its delay. */
    static void flushSoon() {
        synchronized (PlaybackDiagnostics.class) {
            // Nothing is posted when no flush is pending, since there is nothing new to write.
            if (writer != null && flushScheduled) {
                flushFast = true;
                writer.removeCallbacksAndMessages(null);
                writer.post(PlaybackDiagnostics::flush);
            }
        }
    }

    private static void flush() {
        String eventText, failureText, transportText;
        Context context;
        synchronized (PlaybackDiagnostics.class) {
            // The flag is cleared first, so events arriving during the disk write schedule another
            // flush.
            flushScheduled = false;
            if (app == null) return;
            // The texts are captured under the lock, and the synchronous commit runs without it,
            // so recorders are not blocked by disk I/O.
            eventText = join(events);
            failureText = join(failures);
            transportText = transport;
            context = app;
        }
        String pauseText;
        synchronized (PlaybackDiagnostics.class) {
            pauseText = joinPauses();
        }
        context.getSharedPreferences("mgtv_playback_diagnostics", Context.MODE_PRIVATE)
                .edit().putString("events", eventText)
                .putString("failures", failureText)
                .putString("transport", transportText)
                .putString("pauses", pauseText)
                .commit();
        synchronized (PlaybackDiagnostics.class) { writes++; }
    }

    private static void save() {
        if (app == null) return;
        app.getSharedPreferences("mgtv_playback_diagnostics", Context.MODE_PRIVATE)
                .edit().putString("events", join(events))
                .putString("failures", join(failures))
                .putString("transport", transport)
                .putString("pauses", joinPauses())
                .commit();
        writes++;
    }

    /** Most-recent pause snapshots, oldest dropped first. Bounded both in count and in
     *  characters per snapshot. */
    static final int PAUSES = 10;
    /**
     * Only recent lines stamped within 45 000 ms of the pause are copied.
     */
    static final long PAUSE_BEFORE_MS = 45_000L;
    static final int PAUSE_CHARS = 24_000;
    private static final ArrayDeque<String> pauses = new ArrayDeque<>();
    /**
     * Wall time of the last snapshot, giving the 30-second throttle.
     */
    private static long lastPauseSnapshot;

    private static String joinPauses() {
        StringBuilder out = new StringBuilder();
        for (String snapshot : pauses) {
            // The separator goes only between snapshots, matching the split in load.
            if (out.length() > 0) out.append("\n====\n");
            out.append(snapshot);
        }
        return out.toString();
    }

    /** Copies the recent ring, tagged, at a pause: the lines from the last
     *  PAUSE_BEFORE_MS, at most one snapshot per 30 seconds, then flushes right away. */
    static void snapshotPause(String freeze) {
        long now = System.currentTimeMillis();
        StringBuilder snapshot = new StringBuilder(
                "pause_snapshot at=").append(now).append(' ').append(freeze).append('\n');
        synchronized (PlaybackDiagnostics.class) {
            // Nothing is recorded before load has run, and a pause within 30 s of the last
            // snapshot is ignored.
            if (app == null || now - lastPauseSnapshot < 30_000L) return;
            lastPauseSnapshot = now;
            for (String line : recent) {
                int space = line.indexOf(' ');
                // A line whose first token is not a number, or which has no space, throws and is
                // skipped.
                try {
                    long when = Long.parseLong(line.substring(0, space));
                    if (now - when > PAUSE_BEFORE_MS) continue;
                } catch (Exception ignored) {
                    continue;
                }
                snapshot.append(line).append('\n');
            }
            String text = snapshot.toString();
            if (text.length() > PAUSE_CHARS) {
                // Keep the header and the most recent lines.
                int headerEnd = text.indexOf('\n') + 1;
                String body = text.substring(headerEnd);
                // Example: a 40-char header and a 30 000-char text keep the body's last 23 960
                // chars, then drop the partial first line, so the result is at most 24 000 chars.
                body = body.substring(body.length() - (PAUSE_CHARS - headerEnd));
                int lineStart = body.indexOf('\n');
                text = text.substring(0, headerEnd)
                        + (lineStart >= 0 ? body.substring(lineStart + 1) : body);
            }
            pauses.addLast(text);
            while (pauses.size() > PAUSES) pauses.removeFirst();
            if (writer != null) {
                // Any pending flush is replaced by an immediate one, so the snapshot reaches
                // storage at once.
                writer.removeCallbacksAndMessages(null);
                flushScheduled = true;
                flushFast = true;
                writer.post(PlaybackDiagnostics::flush);
            }
        }
    }

    private static String join(ArrayDeque<String> values) {
        StringBuilder stored = new StringBuilder();
        // Every value ends with '\n', which load's split("\n") reverses while skipping the empty
        // tail.
        for (String value : values) stored.append(value).append('\n');
        return stored.toString();
    }

    /**
     * Rare state changes kept in memory for stepsSince().
     */
    static final String[] STEP_EVENTS = {
            "slow_delivery_step", "delivery_slow_reconnect",
            "version_switch", "version_standard_unusable", "rescue_copies_enabled",
            "slow_arrival_notice", "backup_skipped_different_program",
            "live_slow_start", "live_redirect_forgotten",
            "delivery_early_timeout",
            "playback_recovery", "reserve_speed", "live_window_kept",
            "version_start_check", "backup_switched",
            "connection_restart", "plain_playback_changed",
            "request_name_changed", "calm_held"
    };
    static final int STEPS = 24;
    private static final ArrayDeque<String> steps = new ArrayDeque<>();

    static boolean step(String event) {
        // Matching is by prefix, so an event with extra text after a listed name still counts.
        for (String name : STEP_EVENTS) if (event.startsWith(name)) return true;
        return false;
    }

    /** Steps recorded at or after {@code wallMs}, oldest first. In-memory only. */
    static List<String> stepsSince(long wallMs) {
        synchronized (PlaybackDiagnostics.class) {
            ArrayList<String> out = new ArrayList<>();
            for (String line : steps) {
                int space = line.indexOf(' ');
                try {
                    // A line with no space is parsed whole, so a bare timestamp also counts.
                    long at = Long.parseLong(space < 0 ? line : line.substring(0, space));
                    if (at >= wallMs) out.add(line);
                } catch (NumberFormatException ignored) {
                    // Lines without a leading timestamp are skipped.
                }
            }
            // A fresh list is returned, so callers can use it outside the lock.
            return out;
        }
    }

    /**
     * Returns the persisted events ring, not the recent ring, loading it first if needed.
     */
    static String recent(Context context) {
        synchronized (PlaybackDiagnostics.class) {
            load(context);
            return join(events);
        }
    }

    static long writes() {
        synchronized (PlaybackDiagnostics.class) { return writes; }
    }
}
