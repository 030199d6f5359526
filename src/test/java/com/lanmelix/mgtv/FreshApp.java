package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Handler;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper (a rule): the app's process-wide state, fresh before and after each test. Robolectric
 * gives each test a new Application with its own storage, but the app's singletons and static
 * caches live as long as the JVM; left alone they carry one test's settings, database, guide,
 * connection slots and timers (on a clock that starts again each test) into the next. After a test,
 * the activities it left open end too, and the JVM's time zone is the one the test found.
 */
final class FreshApp extends ExternalResource {
    private TimeZone zone;

    @Override protected void before() {
        zone = TimeZone.getDefault();
        reset();
    }

    @Override protected void after() {
        close();
        reset();
        TimeZone.setDefault(zone);
    }

    /**
     * As leaving the app does: open activities pause, stop and end (their background work with
     * them), and every window closes, so work still finishing on other threads draws nothing into
     * the next test.
     */
    static void close() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        for (Activity activity : monitor.getActivitiesInStage(Stage.RESUMED)) instrumentation.callActivityOnPause(activity);
        for (Stage stage : new Stage[] {Stage.STARTED, Stage.RESTARTED, Stage.PAUSED}) {
            for (Activity activity : monitor.getActivitiesInStage(stage)) instrumentation.callActivityOnStop(activity);
        }
        for (Stage stage : new Stage[] {Stage.CREATED, Stage.STOPPED}) {
            for (Activity activity : monitor.getActivitiesInStage(stage)) instrumentation.callActivityOnDestroy(activity);
        }
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (View root : new ArrayList<>(windows.getWindowViews())) windows.removeView(root, true);
    }

    static void reset() {
        // Made once on the first context: each test makes them anew on its own Application.
        quit(ReflectionHelpers.getStaticField(SplitPreferences.class, "instance"));
        MediaDb db = ReflectionHelpers.getStaticField(MediaDb.class, "instance");
        if (db != null) db.close();
        for (Class<?> type : new Class<?>[] {SplitPreferences.class, HouseholdClient.class, MediaDb.class,
                MetadataFill.class, TvdbArt.class, QualityCatalog.class, ProblemReporter.class}) {
            set(type, "instance", null);
        }
        GuideCacheView.db = null;
        UserProfiles.householdVerifier = null;
        SearchKeyboard.pendingSuggestions = null;
        SearchKeyboard.pendingImages = null;
        synchronized (RecordingSchedules.class) {
            clear(RecordingSchedules.class, "entries");
            set(RecordingSchedules.class, "vault", null);
            set(RecordingSchedules.class, "loaded", false);
        }
        clear(RecordingService.class, "sessions", "listeners", "pendingSchedules", "pendingNotice");
        set(RecordingService.class, "runningService", null);
        synchronized (PlaybackDiagnostics.class) {
            quit(PlaybackDiagnostics.class);
            for (String field : new String[] {"writer", "app"}) set(PlaybackDiagnostics.class, field, null);
            for (String field : new String[] {"loaded", "flushScheduled"}) set(PlaybackDiagnostics.class, field, false);
            for (String field : new String[] {"lastSampleWritten", "writes", "lastPauseSnapshot"}) {
                set(PlaybackDiagnostics.class, field, 0L);
            }
            set(PlaybackDiagnostics.class, "transport", "");
            clear(PlaybackDiagnostics.class, "recent", "events", "failures", "pauses", "steps", "WRITTEN", "SUMMARIZED");
            renew(ReflectionHelpers.getStaticField(PlaybackDiagnostics.class, "minute"));
        }

        // What the last test's storage and servers filled in.
        clear(GuideCacheView.class, "WINDOW", "FULL");
        NativeLogoCache.trimMemory();
        clear(NativeLogoCache.class, "EXPIRES", "FAILED", "WAITING");
        clear(VodPosterCache.class, "SHARED");
        clear(VodSearchIndex.class, "INDEXES");
        clear(ProviderCredentials.class, "SOFTWARE_KEYS");
        clear(ProblemReporter.class, "screens");
        StreamHeaders.clear();
        RedirectMemory.clear();
        CancellableLiveDataSource.forgetAddresses();
        CancellableLiveDataSource.freshConnections();
        BackgroundWork.clear();

        // Live playback: connection slots, learned timings, and times on the last test's clock.
        synchronized (ReflectionHelpers.getStaticField(SingleConnectionDataSource.class, "LOCK")) {
            clear(SingleConnectionDataSource.class, "sourceLimits", "holders", "recordingsWaiting");
        }
        SingleConnectionDataSource.recordingActive(false);
        SingleConnectionDataSource.setConnectionLimit(1);
        renew(AddressRefresh.LIVE);
        renew(QuickAnswer.LIVE);
        NetworkGate.state(false, false);
        NetworkGate.newChannel();
        LiveCushion.arrivalRatio = -1.0;
        LiveCushion.lastNeedUs = 5_000_000L;
        AdaptiveLoadControl.memoryPressureUntilMs = AdaptiveLoadControl.severePressureUntilMs = 0;
        PieceRescue.cushion(-1, 0);
        PieceRescue.forget();
        PieceRescue.takeRequest();
        set(PieceRescue.class, "lastRescued", "");
        clear(PieceRescue.class, "notes", "RESCUES");
        MetadataFill.channelStarted();
        set(VodPosterCache.class, "holdUntil", 0L);
        clear(ChannelHandoff.class, "COPY_PENDING");
        ScoreEvents.drain();
        clear(QuickHttpDataSource.class, "OPENS", "QUICK_CLOSES");

        // Settings and work the last test left running.
        RequestName.set(false);
        ProviderApiHttp.acceptedAgent = RequestName.MG;
        SettingsSync.shareAddress = "";
        QualityScanJob.foreground(false);
        StreamCheck.stop();
        UpdateInstaller.cancel();
    }

    private static void set(Class<?> type, String field, Object value) {
        ReflectionHelpers.setStaticField(type, field, value);
    }

    /** Empties static collections and caches, and zeroes static counters and flags. */
    private static void clear(Class<?> type, String... fields) {
        for (String field : fields) {
            Object value = ReflectionHelpers.getStaticField(type, field);
            if (value instanceof Map) ((Map<?, ?>) value).clear();
            else if (value instanceof Collection) ((Collection<?>) value).clear();
            else if (value instanceof android.util.LruCache) ((android.util.LruCache<?, ?>) value).evictAll();
            else if (value instanceof AtomicInteger) ((AtomicInteger) value).set(0);
            else if (value instanceof AtomicLong) ((AtomicLong) value).set(0);
            else if (value instanceof AtomicBoolean) ((AtomicBoolean) value).set(false);
            else if (value instanceof AtomicReference) ((AtomicReference<?>) value).set(null);
            else throw new IllegalArgumentException(type.getSimpleName() + "." + field);
        }
    }

    /** A shared instance (AddressRefresh.LIVE…) takes the fields of a new one. */
    private static void renew(Object shared) {
        Object fresh = ReflectionHelpers.callConstructor(shared.getClass());
        synchronized (shared) {
            for (Field field : shared.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                try {
                    field.set(shared, field.get(fresh));
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Ends the writer thread of an old SplitPreferences, or of PlaybackDiagnostics. */
    private static void quit(Object owner) {
        if (owner == null) return;
        Handler writer = owner instanceof Class ? ReflectionHelpers.getStaticField((Class<?>) owner, "writer")
                : ReflectionHelpers.getField(owner, "writer");
        if (writer != null) writer.getLooper().quitSafely();
    }
}
