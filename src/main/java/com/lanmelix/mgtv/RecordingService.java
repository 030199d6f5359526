/*
 * Runs local recordings of live channels as a foreground service. Each recording is a Session kept
 * in a static map keyed by channel. Sessions are created by recordInBackground, either directly or
 * from a scheduled-recording intent handled on a worker thread. A session opens its destination
 * file or document before it is marked recording. It then takes bytes from an upstream connection
 * through receive, checks that the first bytes are MPEG-TS, and writes them out. It finalizes on a
 * main-looper timer, a Stop & Save action, a source end or a storage failure. Every state change
 * calls changed(), which pushes busy() to SingleConnectionDataSource and runs listeners on the
 * main thread. The service stops itself once no schedule is pending and no session is recording.
 */
package com.lanmelix.mgtv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class RecordingService extends Service {
    private static final String PREFS = "mgtv_standalone";
    /**
     * Sessions keyed by channel string. A new session for the same channel replaces the old entry.
     * Entries are removed only by a failed start and by stopIfIdle.
     */
    private static final ConcurrentMap<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Callbacks run on the main thread after each state change. Copy-on-write lets changed()
     * iterate while other threads add or remove listeners.
     */
    private static final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();
    /**
     * Set in onCreate and cleared in onDestroy only if it still holds this instance.
     * requestStopIfIdle reads it on the main thread, and null means there is no service to stop.
     */
    private static volatile RecordingService runningService;
    private static final Handler SERVICE_MAIN = new Handler(Looper.getMainLooper());
    /**
     * Number of scheduled-recording threads still running. While it is above zero, busy() is true
     * and the service is not stopped, even before the schedule's session exists.
     */
    private static final AtomicInteger pendingSchedules = new AtomicInteger();
    /**
     * Latest finish message from finishRecording. takeNotice hands it to one caller and clears it,
     * so a later finish overwrites an unread one.
     */
    private static final AtomicReference<String> pendingNotice = new AtomicReference<>();
    private Notification captureNotification;
    private PowerManager.WakeLock captureWakeLock;

    static void addListener(Runnable listener) { listeners.add(listener); }
    static void removeListener(Runnable listener) { listeners.remove(listener); }
    /**
     * Pushes the current busy state to the data source synchronously, but runs listeners later on
     * the main thread. Listeners may therefore see state that has moved on since the call.
     */
    private static void changed() {
        SingleConnectionDataSource.recordingActive(busy());
        SERVICE_MAIN.post(() -> { for (Runnable listener : listeners) listener.run(); });
    }
    static String takeNotice() { return pendingNotice.getAndSet(null); }
    /**
     * Returns the first active session in map iteration order. When several sessions in different
     * scopes are active, which one comes back is not fixed.
     */
    static Session recording() {
        for (Session session : sessions.values())
            if (session.recording && !session.stopped) return session;
        return null;
    }
    static Session forChannel(String channel) { return sessions.get(channel); }
    /**
     * Builds a fresh list of sessions that are recording and not stopped. Preparing sessions are
     * left out, so recordingConnections counts only sessions that already have an open
     * destination.
     */
    static java.util.List<Session> active() {
        java.util.ArrayList<Session> result = new java.util.ArrayList<>();
        for (Session session : sessions.values())
            if (session.recording && !session.stopped) result.add(session);
        return result;
    }
    /**
     * Matches by source scope, not by channel, so any active channel that maps to the same scope
     * counts. Returns null when none does.
     */
    static Session inScope(String scope) {
        for (Session session : active())
            if (SingleConnectionDataSource.scopeForChannel(session.channel).equals(scope))
                return session;
        return null;
    }
    /**
     * Entries with a local file are matched by file equality, others by document Uri. The file
     * overload only needs an open stream, while the Uri overload also needs recording to be true.
     */
    static Session writing(RecordingStorage.Entry entry) {
        for (Session session : active())
            if (entry.file != null ? session.isWriting(entry.file) : session.isWriting(entry.uri))
                return session;
        return null;
    }
    /**
     * True while a schedule thread is pending or any session is recording or preparing. Unlike
     * active(), it counts preparing sessions and does not look at the stopped flag.
     */
    static boolean busy() {
        if (pendingSchedules.get() > 0) return true;
        for (Session session : sessions.values())
            if (session.recording || session.preparing) return true;
        return false;
    }
    /**
     * The key is the channel's scope, a newline, then the direct URL; scope "iptv" and URL u give
     * "iptv\nu". Only a preparing, unstopped session with no connection yet can match.
     */
    static Session preparingForConnection(String key) {
        for (Session session : sessions.values()) {
            if (session.preparing && !session.stopped && session.connection == null &&
                    (SingleConnectionDataSource.scopeForChannel(session.channel) + '\n' + session.directUrl).equals(key))
                return session;
        }
        return null;
    }
    static int recordingConnections() { return active().size(); }

    /**
     * Starts a recording in order: household check, channel reservation under the class lock,
     * destination open, service start, then upstream capture. The scope check and the map insert
     * share one lock, so two callers cannot both pass the check for the same source. On
     * IOException or RuntimeException the half-made session is stopped, removed only if it is
     * still the mapped one, and the error is rethrown. Either way preparing is cleared and
     * listeners are notified.
     */
    static Session recordInBackground(Context context, String channel, String src,
                                      String title, long scheduledStart, long end, String tree)
            throws IOException {
        HouseholdClient.get(context).requireStart();
        Session session;
        synchronized (RecordingService.class) {
            for (Session active : sessions.values())
                if ((active.recording || active.preparing) && SingleConnectionDataSource
                        .scopeForChannel(active.channel).equals(SingleConnectionDataSource.scopeForChannel(channel)))
                    throw new IOException("Another recording on this source is running or starting.");
            session = new Session(context, channel, src);
            // Marked preparing before insertion, so busy() and the duplicate check see it during
            // the slow steps that follow.
            session.preparing = true;
            sessions.put(channel, session);
        }
        // Announced here because changed() has not yet run for this session.
        SingleConnectionDataSource.recordingActive(true);
        try {
            IdleQualityScanner.yieldToRecording();
            // Opens the destination before the capture starts, so bytes arriving from startCapture
            // have somewhere to go. It throws when the end time has already passed.
            session.record(title, scheduledStart, end, tree);
            // If the service is not running yet, its onCreate enters the foreground and acquires
            // the wake lock before capture begins.
            context.startService(new Intent(context, RecordingService.class));
            session.startCapture();
            return session;
        } catch (IOException | RuntimeException error) {
            session.stop();
            // The two-argument remove leaves a newer session under the same channel in place.
            sessions.remove(channel, session);
            requestStopIfIdle();
            throw error;
        } finally {
            // Cleared only after startCapture, so the session counts as preparing while its
            // connection opens, which preparingForConnection checks.
            session.preparing = false;
            changed();
        }
    }
    static void stopIfIdle(Context context) {
        // Drop sessions that are neither recording nor preparing, then stop the service if idle.
        for (Session session : sessions.values()) {
            // Removing while iterating is allowed by ConcurrentHashMap's weakly consistent
            // iterator.
            if (!session.recording && !session.preparing) sessions.remove(session.channel, session);
        }
        requestStopIfIdle();
    }
    /**
     * Updates the data-source flag now and defers the stop decision to the main thread, where
     * pendingSchedules and recording() are checked again. Only a session that is recording and not
     * stopped keeps the service running at that point.
     */
    private static void requestStopIfIdle() {
        SingleConnectionDataSource.recordingActive(busy());
        SERVICE_MAIN.post(() -> {
            RecordingService service = runningService;
            if (service != null && pendingSchedules.get() == 0 && recording() == null)
                service.stopSelf();
        });
    }

    /**
     * On API 26 and above it creates the low-importance channel. It then builds an ongoing
     * notification whose Stop & Save action sends STOP_RECORDING back to this service, enters the
     * foreground and takes a partial wake lock.
     */
    @Override public void onCreate() {
        super.onCreate();
        runningService = this;
        if (Build.VERSION.SDK_INT >= 26)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("local-recording", "Local recording", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "local-recording") : new Notification.Builder(this);
        // FLAG_IMMUTABLE is only available from API 23, hence the version check.
        // FLAG_UPDATE_CURRENT refreshes an existing pending intent with the same request code.
        PendingIntent stopPending = PendingIntent.getService(this, 0,
                new Intent(this, RecordingService.class).setAction("STOP_RECORDING"),
                (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        captureNotification = builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("MG Media recording")
                .setContentText("Recording to your selected storage")
                .addAction(android.R.drawable.ic_media_pause, "Stop & Save", stopPending)
                .setOngoing(true).build();
        startForeground(2315, captureNotification);
        captureWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MGTV:Recording");
        // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours, after which the system
        // releases the lock even if onDestroy never runs.
        captureWakeLock.acquire(6 * 60 * 60 * 1000L);
    }

    private void runScheduledRecording(String id) {
        // Counted before the thread starts, so busy() sees the schedule at once. The finally block
        // always decrements the count and re-checks idleness.
        pendingSchedules.incrementAndGet();
        new Thread(() -> {
            Session session = null;
            try {
                RecordingSchedules.Entry entry = RecordingSchedules.claim(this, id);
                // On a null claim the thread returns without writing any outcome; the finally
                // block still runs.
                if (entry == null) return;
                HouseholdClient.get(this).requireStart();
                CredentialStore credentials = ProviderCredentials.open(this, SplitPreferences.of(this));
                // Re-read the active provider identity; the schedule may have been made under another one.
                credentials.initialize();
                // Only schedules in the iptv scope are tied to a provider identity. A mismatch
                // becomes an IOException whose message is stored as the failure reason.
                if ("iptv".equals(entry.scope) && !entry.provider.equals(
                        RecordingSchedules.providerIdentity(credentials.current())))
                    throw new IOException("Provider changed after this recording was scheduled.");
                // Uses a budget of 1 when the preference is missing.
                SingleConnectionDataSource.setConnectionLimit(
                            SplitPreferences.of(this).getInt("connection_budget", 1));
                if (RecordingSchedules.cancelled(id)) return;
                Session current = inScope(SingleConnectionDataSource.scopeForChannel(entry.channel));
                // When another session is recording in the same scope and handOver allows it, this
                // waits in 500 ms steps. The wait ends at that program's end, when that session
                // stops, or when this schedule is cancelled.
                if (current != null && RecordingPadding.handOver(current.programEnd(), entry.start)) {
                    while (current.recording && !current.stopped && System.currentTimeMillis() < current.programEnd()) {
                        if (RecordingSchedules.cancelled(id)) return;
                        Thread.sleep(500);
                    }
                    // Finalize the previous recording so this one can take over the source.
                    if (current.recording && !current.stopped) { current.finishRecording(); current.stop(); }
                    // Logged after any handover wait, even when the previous session had already
                    // stopped on its own.
                    PlaybackDiagnostics.event(this, "recording_handover", null, null);
                }
                // Throws if the previous session still counts as recording or preparing in this
                // scope, which ends this schedule as failed.
                session = recordInBackground(this, entry.channel, entry.url, entry.title,
                        entry.start, entry.end, entry.tree);
                // Poll until the recording ends or the schedule is cancelled.
                while (!session.stopped && session.recording) {
                    // Cancellation finalizes what was recorded so far, and the outcome is then
                    // written from recordingProblem like a normal finish.
                    if (RecordingSchedules.cancelled(id)) { session.finishRecording(); break; }
                    Thread.sleep(500);
                }
                // An empty problem string means completed. Anything else is reported as
                // interrupted with that text.
                RecordingSchedules.outcome(this, id, session.recordingProblem.isEmpty()
                        ? "completed" : "interrupted", session.recordingProblem);
            } catch (Exception e) {
                if (session != null) session.stop();
                // IOException messages are used as they are. Other exceptions, including
                // InterruptedException from the sleeps, get a generic message.
                String reason = e instanceof IOException ? e.getMessage()
                        : "Scheduled recording could not start. Check the source and selected storage.";
                // Errors while writing the failed outcome are ignored, and the finally block runs
                // either way.
                try { RecordingSchedules.outcome(this, id, "failed", reason); }
                catch (Exception ignored) { }
            } finally {
                pendingSchedules.decrementAndGet();
                requestStopIfIdle();
            }
        }, "MGTV-scheduled-recording").start();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground again on every start, reusing the notification built in onCreate
        // under the same id.
        startForeground(2315, captureNotification);
        if (intent != null && "MG_RECORD_SCHEDULE".equals(intent.getAction()))
            runScheduledRecording(intent.getStringExtra("schedule_id"));
        else if (intent != null && "STOP_RECORDING".equals(intent.getAction())) {
            Session active = recording();
            // finishRecording is synchronized and does storage I/O, so it runs on its own thread
            // instead of the main thread.
            if (active != null) new Thread(active::finishRecording, "MGTV-stop-recording").start();
        }
        // A killed service is not recreated to redeliver a command.
        return START_NOT_STICKY;
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        if (runningService == this) runningService = null;
        if (captureWakeLock != null && captureWakeLock.isHeld()) captureWakeLock.release();
        // Each session that is still recording gets a reception failure, which sets its problem
        // text so the outcome is interrupted. It is then finalized on a separate thread; onDestroy
        // does not wait for these threads.
        for (Session session : sessions.values())
            if (session.recording) new Thread(() -> {
                session.receptionFailed(new IOException("Recording service stopped"));
                session.finishRecording();
            }, "MGTV-recording-shutdown").start();
        super.onDestroy();
    }


    /**
     * Holds one recording's state. Volatile flags are read without locking by the static lookups,
     * while the stream, destination, journal and counters are guarded by the session's monitor. A
     * session is preparing during start and recording once record() opens storage. It becomes
     * stopped after stop() or receptionEnded, and that flag is never cleared.
     */
    static final class Session {
        final Context context;
        final String channel;
        final File folder;
        final String directUrl;
        final String token = UUID.randomUUID().toString();
        volatile RecordingAwareDataSource.Connection connection;
        /**
         * Allows compare-and-set on the volatile connection field without wrapping it in an
         * AtomicReference.
         */
        private static final AtomicReferenceFieldUpdater<Session,
                RecordingAwareDataSource.Connection> CONNECTION =
                AtomicReferenceFieldUpdater.newUpdater(Session.class,
                        RecordingAwareDataSource.Connection.class, "connection");
        volatile String status = "Starting recording";
        volatile String error = "";
        volatile long recordStart;
        volatile boolean recording;
        volatile boolean preparing;
        volatile boolean stopped;
        private OutputStream recordOut;
        private Uri recordDocument;
        private File recordFile;
        /**
         * Wall-clock start used in the file label and for the minute figures in the final log
         * line.
         */
        private long recordedAt;
        private String recordLabel = "";
        private String recordTitle = "";
        private String recordingProblem = "";
        private long recordedBytes;
        /**
         * Path or Uri string that identifies the journal entry. It is empty until storage exists
         * and switches to the finished name after a successful rename.
         */
        private String journalKey = "";
        private long storageCheckedAt;
        /**
         * Collects the first bytes until there are enough to check the payload type, and is reset
         * once validated.
         */
        private final ByteArrayOutputStream probe = new ByteArrayOutputStream();
        private boolean validated;
        private Runnable endRecording;
        private final Handler timer = new Handler(Looper.getMainLooper());
        private volatile long recordEnd;
        final RecordingReconnectPolicy reception = new RecordingReconnectPolicy();
        final TsAdMarkerProbe adMarkers = new TsAdMarkerProbe();
        private volatile long stopAt;

        /**
         * Only the application context is kept, so the session does not hold the service instance.
         * Internal recordings go under the app's files directory.
         */
        Session(Context context, String channel, String url) {
            this.context = context.getApplicationContext();
            this.channel = channel;
            directUrl = url;
            folder = new File(context.getFilesDir(), "recordings");
        }

        /** Reserve this session's connection slot while it is still preparing. */
        boolean reserveOpeningConnection(RecordingAwareDataSource.Connection opening) {
            // Succeeds only for a preparing, unstopped session. The first caller installs its
            // connection by compare-and-set, a repeat call with the same connection returns true,
            // and any other connection gets false. stopped is checked again after the swap, and
            // the slot is given back if stop() ran in between.
            if (!preparing || stopped) return false;
            if (!CONNECTION.compareAndSet(this, null, opening))
                return connection == opening;
            if (stopped) {
                CONNECTION.compareAndSet(this, opening, null);
                return false;
            }
            return true;
        }

        /**
         * Drops data unless recording. Before validation, input collects in probe until at least
         * 564 bytes have come, and the whole buffer is then checked. For chunks of 300 and 300
         * bytes, the first call only buffers, and the second makes 600 bytes, which are checked
         * and written together. A non-MPEG-TS result sets the error and finalizes; later calls
         * pass bytes straight to the ad probe and the writer.
         */
        synchronized void receive(byte[] buffer, int offset, int length) {
            if (!recording) return;
            if (!validated) {
                probe.write(buffer, offset, length);
                if (probe.size() < 564) return;
                byte[] header = probe.toByteArray();
                String kind = MediaPayload.kind(header, header.length);
                if (!"mpeg_ts".equals(kind)) {
                    error = "Recording requires a supported MPEG-TS source.";
                    recordingProblem = error;
                    finishRecording();
                    return;
                }
                validated = true;
                probe.reset();
                adMarkers.feed(header, 0, header.length);
                writeRecording(header, 0, header.length);
                return;
            }
            adMarkers.feed(buffer, offset, length);
            writeRecording(buffer, offset, length);
        }

        /** Open the upstream connection that feeds this session. */
        void startCapture() throws IOException {
            // Runs after record() has set recording, so the connection can deliver into receive at
            // once.
            connection = RecordingAwareDataSource.record(context, directUrl,
                    SingleConnectionDataSource.scopeForChannel(channel), this);
        }

        synchronized long bytesWritten() { return recordedBytes; }
        /**
         * Ignored unless recording. It sets the problem text but leaves finalizing to the caller,
         * as onDestroy does by calling finishRecording next.
         */
        synchronized void receptionFailed(IOException error) {
            if (!recording) return;
            this.error = "The recording source stopped receiving. Available footage was retained.";
            recordingProblem = this.error;
            PlaybackDiagnostics.event(context, "recording_reception_failed", null, error);
        }
        /**
         * Sets stopped even when not recording, so record() will refuse this session afterwards.
         */
        synchronized void receptionEnded() {
            if (recording) {
                if (recordingProblem.isEmpty())
                    recordingProblem = "The recording source ended before the scheduled end. Available footage was retained.";
                finishRecording();
            }
            stopped = true;
        }
        /**
         * stopped is set first, so record() and reserveOpeningConnection refuse the session during
         * and after finalizing.
         */
        void stop() { stopped = true; finishRecording(); }
        long programEnd() { return recordEnd; }

        /**
         * Whether this session is recording the program with the given start and end.
         * A session started without a known start (0) matches on the end alone.
         */
        boolean recordsProgram(long scheduledStart, long scheduledEnd) {
            // A session with recordStart 0 and recordEnd 1000 matches any start paired with end
            // 1000.
            return recording && recordEnd == scheduledEnd &&
                    (recordStart == 0 || recordStart == scheduledStart);
        }

        /** Whether the given storage entry is the destination of this session. */
        synchronized boolean isWriting(File file) {
            // Tests recordOut rather than recording, so a local file counts from open until
            // finishRecording closes the stream.
            return recordOut != null && recordFile != null && recordFile.equals(file);
        }
        synchronized boolean isWriting(Uri uri) {
            return recording && recordDocument != null && recordDocument.equals(uri);
        }

        /**
         * Runs with the session lock held. It copies the problem into status, closes an existing
         * journal entry as interrupted, and stores the message as the export status. The stream is
         * left for the caller to close.
         */
        private void reportStorageProblem() {
            recordingProblem = "Recording stopped: selected storage is unavailable or a write failed. No other storage was used.";
            status = recordingProblem;
            if (!journalKey.isEmpty())
                RecordingJournal.finished(context, journalKey, journalKey, "interrupted", recordingProblem);
            SplitPreferences.of(context).edit()
                    .putString("recording_export_status", recordingProblem).apply();
        }

        private void writeRecording(byte[] buffer, int offset, int length) {
            // Unsynchronized early exit. The flag is checked again under the lock because
            // finishRecording may have closed the stream in between.
            if (!recording) return;
            synchronized (this) {
                if (!recording || recordOut == null) return;
                try {
                    // Check external storage availability at most every two seconds.
                    if (recordDocument != null) {
                        long now = SystemClock.elapsedRealtime();
                        // With a check at 10,000 ms, a write at 11,500 skips the check and one at
                        // 12,001 checks again. Local files are never checked.
                        if (now - storageCheckedAt > 2_000) {
                            storageCheckedAt = now;
                            if (!RecordingStorage.available(context, recordDocument)) throw new IOException();
                        }
                    }
                    recordOut.write(buffer, offset, length);
                    recordedBytes += length;
                } catch (Exception writeFailure) {
                    reportStorageProblem();
                    finishRecording();
                }
            }
        }

        /** Records without a known program start. */
        void record(String requestedName, long end, String exportTree) throws IOException {
            record(requestedName, 0L, end, exportTree);
        }

        /**
         * Opens the destination file or document and arms the recording until end,
         * plus padding.
         */
        synchronized void record(String requestedName, long partialStart, long end,
                                 String exportTree) throws IOException {
            // A stopped session cannot record again, and an end at or before now is rejected. A
            // second call while already recording returns normally and changes nothing.
            if (stopped) throw new IOException("The live source is no longer connected");
            if (end <= System.currentTimeMillis()) throw new IOException("This program has already ended.");
            if (recording) return;
            if (!HouseholdClient.get(context).canStart())
                throw new IOException(HouseholdClient.get(context).accessMessage());
            // Characters other than letters, digits, space, dot, underscore and hyphen become
            // underscores, and the result is cut to 80 characters. For example, "News: 9/10"
            // becomes "News_ 9_10", giving the label recordedAt + "-News_ 9_10.ts".
            String safe = requestedName.replaceAll("[^\\p{L}\\p{N} ._-]", "_");
            if (safe.length() > 80) safe = safe.substring(0, 80);
            // Every per-recording field is reset, so a session that recorded before carries
            // nothing into this recording.
            recordedAt = System.currentTimeMillis();
            recordLabel = recordedAt + "-" + safe + ".ts";
            recordTitle = requestedName;
            recordingProblem = "";
            recordFile = null;
            recordDocument = null;
            journalKey = "";
            storageCheckedAt = 0;
            recordedBytes = 0;
            // Open the destination before arming the recording.
            try {
                // An empty export tree selects internal storage with a 64 KiB buffered stream.
                // Otherwise a document is created in the tree, registered as partial, and opened.
                if (exportTree.isEmpty()) {
                    if (!folder.exists() && !folder.mkdirs())
                        throw new IOException("Selected recording storage unavailable");
                    // The .part suffix marks the file as unfinished until finishRecording renames
                    // it.
                    recordFile = new File(folder, recordLabel + ".part");
                    recordOut = new java.io.BufferedOutputStream(
                            new FileOutputStream(recordFile), 64 * 1024);
                } else {
                    recordDocument = RecordingStorage.create(context, exportTree,
                            recordLabel + ".part");
                    RecordingStorage.remember(context, recordDocument, recordLabel + ".part",
                            true, recordedAt);
                    recordOut = RecordingStorage.open(context, recordDocument);
                }
            } catch (Exception spaceOrStorageProblem) {
                // When a destination was created before the failure, a journal entry is started so
                // reportStorageProblem can close it as interrupted.
                if (recordDocument != null || recordFile != null) {
                    journalKey = recordDocument == null
                            ? recordFile.getPath() : recordDocument.toString();
                    RecordingJournal.started(context, journalKey, requestedName, channel,
                            recordedAt, end);
                }
                reportStorageProblem();
                if (recordOut != null) try { recordOut.close(); } catch (Exception ignored) { }
                recordOut = null;
                recording = false;
                changed();
                throw new IOException("Selected recording storage is unavailable. Recording was not started.");
            }
            journalKey = recordDocument == null ? recordFile.getPath() : recordDocument.toString();
            RecordingJournal.started(context, journalKey, requestedName, channel, recordedAt, end);
            // Timing fields and the recording flag are set only after the destination is open, so
            // receive never writes to a missing stream.
            recordStart = partialStart;
            recordEnd = end;
            recording = true;
            changed();
            status = "Recording: " + requestedName;
            SplitPreferences.of(context).edit().putString("recording_export_status",
                    exportTree.isEmpty() ? "Recording to internal device storage"
                            : "Recording directly to selected external storage").apply();
            // Stop time includes padding, taking the next scheduled start on this source into account.
            stopAt = RecordingPadding.stopAt(end,
                    RecordingSchedules.nextStart(SingleConnectionDataSource.scopeForChannel(channel), end));
            // The callback compares recordEnd with the end captured when the timer was armed. A
            // timer left over from a finished or replaced recording therefore does nothing.
            // Finishing runs off the main thread because finishRecording is synchronized and does
            // I/O.
            endRecording = () -> {
                if (recordEnd != end) return;
                new Thread(() -> { finishRecording(); stop(); }, "MGTV-recording-finish").start();
            };
            // The delay is clamped to zero when the padded stop time has already passed, so the
            // finish is posted for the next main-loop pass.
            timer.postDelayed(endRecording, Math.max(0, stopAt - System.currentTimeMillis()));
        }

        synchronized void finishRecording() {
            // Finalizes once. It returns early when no stream is open, which makes repeat calls
            // harmless, yet the finally block still detaches the connection and re-checks idleness
            // on every call. Recording is cleared and the timer removed before the stream is
            // closed. The partial is renamed only when no problem was recorded. The outcome then
            // goes to status, preferences, journal, notice and, for non-completed states, the
            // problem reporter.
            try {
            if (recordOut == null) return;
            recording = false;
            changed();
            if (endRecording != null) timer.removeCallbacks(endRecording);
            endRecording = null;
            try { recordOut.close(); } catch (Exception closeFailure) { reportStorageProblem(); }
            recordOut = null;
            // Saved before zeroing so the log line can compute planned minutes. Zeroing also
            // disarms any pending endRecording callback.
            long scheduledEnd = recordEnd;
            recordEnd = 0;
            long finished = System.currentTimeMillis();
            reception.ended(SystemClock.elapsedRealtime());
            long gapMs = reception.gapMs();
            // Zero bytes with no other problem yields this message, so the recording is not
            // reported as completed.
            if (recordedBytes == 0 && recordingProblem.isEmpty())
                recordingProblem = "No footage arrived before recording stopped.";
            // The pre-rename key is kept so the journal entry is found under its old key and moved
            // to the new one.
            String journal = journalKey;
            if (recordingProblem.isEmpty()) {
                if (recordDocument != null) {
                    try {
                        Uri exported = RecordingStorage.complete(context, recordDocument, recordLabel);
                        RecordingStorage.remember(context, exported, recordLabel, false, recordedAt);
                        RecordingStorage.forgetCompletedPartial(context, recordDocument, exported);
                        journalKey = exported.toString();
                        recordDocument = exported;
                    } catch (Exception renameFailure) { reportStorageProblem(); }
                } else if (recordFile != null) {
                    // ".ts.part" becomes ".ts". A failed rename keeps the .part file and sets a
                    // problem, which changes the reported state.
                    File exported = new File(folder, recordFile.getName().replace(".ts.part", ".ts"));
                    if (recordFile.renameTo(exported)) journalKey = exported.getPath();
                    else recordingProblem = "Recording retained as a partial file because saving could not be completed.";
                }
            }
            status = RecordingOutcome.message(recordedBytes, recordingProblem, recordDocument != null);
            String gapNote = RecordingOutcome.gapNote(gapMs, recordingProblem);
            if (!gapNote.isEmpty()) status += " " + gapNote;
            SplitPreferences.of(context).edit()
                    .putString("recording_export_status", status).apply();
            String state = RecordingOutcome.state(recordedBytes, recordingProblem);
            RecordingJournal.finished(context, journal, journalKey, state,
                    recordingProblem.isEmpty() ? gapNote : recordingProblem);
            // Overwrites any notice left unread from an earlier recording.
            pendingNotice.set(RecordingOutcome.notice(recordTitle, state, recordingProblem, gapNote));
            if (!"completed".equals(state)) {
                // The early-stop report uses the journal's channel, title, start and planned end,
                // falling back to session values when a field is absent.
                org.json.JSONObject journal2 = RecordingJournal.get(context, journalKey);
                ProblemReporter.get(context).recordingStoppedEarly(
                        journal2.optString("channel", channel), journal2.optString("title", recordLabel),
                        journal2.optLong("started", recordedAt), journal2.optLong("plannedEnd", 0),
                        System.currentTimeMillis(), recordedBytes, state, recordingProblem);
            }
            // Log the outcome with minute precision.
            PlaybackDiagnostics.event(context, "recording_finalized state=" + state +
                    " bytes=" + recordedBytes + " external=" + (recordDocument != null) +
                    " plannedMin=" + (scheduledEnd > recordedAt ? (scheduledEnd - recordedAt) / 60_000 : 0) +
                    " recordedMin=" + Math.max(0, finished - recordedAt) / 60_000 +
                    " lateMarginMin=" + (stopAt > scheduledEnd && scheduledEnd > 0 ? (stopAt - scheduledEnd) / 60_000 : 0) +
                    " reconnects=" + reception.totalAttempts() + " missingSec=" + gapMs / 1000 +
                    " " + adMarkers.summary(), null, null);
            } finally {
                // Runs even after the early return, so every call detaches the connection from
                // this session. The connection field itself is left as is.
                RecordingAwareDataSource.Connection current = connection;
                if (current != null) current.detachRecording(this);
                changed();
                // requestStopIfIdle posts the stop check to the main thread, so calling it under
                // the session lock never stops the service inline.
                requestStopIfIdle();
            }
        }
    }
}
