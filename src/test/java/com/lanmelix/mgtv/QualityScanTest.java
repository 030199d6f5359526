/*
 * Covers the background quality scan. MainActivity schedules a periodic, idle-only QualityScanJob
 * at start, and both the in-app idle scan and the job stop at the access check without beginning a
 * scan, leaving no fingerprint in the quality_scan preferences. A second test drives
 * IdleQualityScanner directly against a two-channel lineup from the StandIn provider. Its host
 * always reports idle, and the test checks what the scanner records per channel in QualityCatalog
 * and that a fresh scan is not rerun.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The background quality scan and the idle scanner behind it. */
@RunWith(RobolectricTestRunner.class)
public class QualityScanTest {
    @Rule public final FreshApp fresh = new FreshApp();
    @Rule public final StandIn provider = new StandIn();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void scheduledAtStartAndStoppedByTheAccessCheck() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(QualityScanJob.ID);
        assertNotNull(job);
        // The job may only run while the device is idle and repeats periodically.
        assertTrue(job.isRequireDeviceIdle() && job.isPeriodic());

        // In the app, a minute idle on the guide: the in-app scan asks the access check and stays off.
        app.get().lastInteraction = SystemClock.elapsedRealtime() - 120_000;
        Screens.idleFor(QualityScanPolicy.IDLE_MS);
        assertNull(app.get().idleScanner);

        // The screen is set off before the job starts, so the first call's refusal comes from the
        // activity being in front.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        QualityScanJob service = Robolectric.setupService(QualityScanJob.class);
        assertFalse("not while the app is in front", service.onStartJob(null));
        app.pause().stop();
        // After pause and stop, onStartJob returns true, meaning its work goes on after the call
        // returns.
        assertTrue(service.onStartJob(null));
        // Polls until the service has called jobFinished.
        Screens.await("the job", () -> shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse("no scan began", context.getSharedPreferences("quality_scan", Context.MODE_PRIVATE)
                .contains("fingerprint"));
    }

    /**
     * The scanner's part alone, against the provider stand-in: in the app its host asks the access
     * check first, which the account stand-in refuses.
     */
    @Test public void idleScannerRecordsWhatEachChannelOffers() throws Exception {
        provider.lineup(new JSONObject().put("id", "101").put("name", "Stand-in News 24"),
                new JSONObject().put("id", "203").put("name", "Motor Racing"));
        // One entry per channel in the lineup.
        List<IdleQualityScanner.Entry> entries = QualityScanJob.entries(context);
        assertEquals(2, entries.size());
        QualityCatalog catalog = new QualityCatalog(context);
        IdleQualityScanner scanner = new IdleQualityScanner(
                context.getSharedPreferences("quality_scan", Context.MODE_PRIVATE), catalog,
                new IdleQualityScanner.Host() {
                    @Override public boolean idle() { return true; }
                    @Override public void changed() {}
                });
        assertTrue(scanner.start(entries, true));
        // The scan runs on its own thread, so this polls running() every 50 ms for at most 30 s.
        for (long end = System.currentTimeMillis() + 30_000; scanner.running() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(scanner.status(), scanner.status().startsWith("Scan complete"));

        // The first channel's stream shows a 720-line format, but the status still says playback
        // was not verified.
        JSONObject plays = catalog.get(entries.get(0).key).getJSONObject("scan");
        assertEquals("Video format detected; playback not verified", plays.getString("status"));
        assertEquals(720, plays.getJSONArray("formats").getJSONObject(0).getInt("height"));
        // The second channel's address answers HTTP 502, which is recorded under the http field.
        JSONObject fails = catalog.get(entries.get(1).key).getJSONObject("scan");
        assertEquals(502, fails.getInt("http"));
        // A key with no record is summarised as not checked yet.
        assertEquals("Not checked yet", QualityCatalog.summary(catalog.get("unknown")));
        // start returns false while the recorded scan is fresh.
        assertFalse("a fresh scan is not repeated", scanner.start(entries, true));
        scanner.close();
    }
}
