/*
 * Exercises the app's self-update flow and its start-up upkeep on a TV-sized Robolectric screen.
 * One test seeds a newer version and walks through the announcement, the settings row, the
 * unknown-sources permission and a download that fails with no network. Another drives the update
 * listener's ready callback and UpdateInstaller.reopenAfterUpdate. A third checks the pure rules
 * in UpdateCheck and UpdateInstaller.check with fixed numbers. The last seeds stale files and a
 * preference, then watches start-up remove them and log the metadata pass and its retry.
 */
package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.await;
import static com.lanmelix.mgtv.Screens.click;
import static com.lanmelix.mgtv.Screens.find;
import static com.lanmelix.mgtv.Screens.idle;
import static com.lanmelix.mgtv.Screens.idleFor;
import static com.lanmelix.mgtv.Screens.openSettings;
import static com.lanmelix.mgtv.Screens.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** App updates and upkeep at start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class UpdatesTest {

    @Rule public final FreshApp fresh = new FreshApp();

    @Test
    public void aNewerVersionIsAnnouncedOnceAndItsDownloadEndsInTheInstallersMessageOffline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SplitPreferences.of(app);
        // Stamping the check time as now keeps a check from being due at start, so the stored 2600
        // is what gets announced.
        prefs.edit().putInt("update_latest", 2600).putLong("update_checked_at", System.currentTimeMillis()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog announcement = FullScreenDialog.top(activity);
        assertTrue(Screens.text(announcement).contains("MG Media 2600 is ready."));
        click(find(announcement, "Not now"));
        // A second activity plays the next start: after Not now, that same version must not be
        // announced again.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertFalse(Screens.text(FullScreenDialog.top(later)).contains("Update available"));

        AlertDialog settings = openSettings(later);
        find(settings, "Updates").requestFocus();
        assertEquals("2600 available", value(settings, "MG Media updates"));
        click(find(settings, "MG Media updates"));
        // Without permission to install packages, the row first leads to the system's
        // unknown-sources screen, which is checked as the started intent.
        click(find(FullScreenDialog.top(later), "Open TV settings"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(later).getNextStartedActivity().getAction());

        // Once installs are allowed, the same row starts the download; with no network the
        // connection fails and its own message ends up on the progress page.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        click(find(settings, "MG Media updates"));
        AlertDialog progress = FullScreenDialog.top(later);
        // A connection's own failure text reaches the user as the installer gives it.
        await("the download ends", () -> Screens.text(progress).contains("Connection refused"));
        // The reopen flag belongs only to a real hand-off to the installer, so a failed download
        // must leave it unset.
        assertFalse(prefs.contains("self_update_reopen"));
    }

    @Test
    public void theAppReopensOnceAfterTheInstallerItHandedTheUpdateTo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CinemaUi.Confirm progress = new CinemaUi.Confirm(activity, "Updating MG Media");
        progress.show();
        boolean[] handedOff = {false};
        // The callback runs at the moment of hand-off and asserts from inside that the flag is
        // already stored, proving the order of the two steps.
        activity.updateListener(progress).ready(2600, () -> {
            assertTrue("set before the hand-off", activity.prefs.getBoolean("self_update_reopen", false));
            handedOff[0] = true;
        });
        assertTrue(handedOff[0]);
        Application app = RuntimeEnvironment.getApplication();
        // The first call starts MainActivity; the second starts nothing, so one hand-off yields
        // exactly one reopen.
        UpdateInstaller.reopenAfterUpdate(app);
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
        UpdateInstaller.reopenAfterUpdate(app);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateRules() {
        // parse yields the version from a JSON body and 0 for a body that isn't such JSON.
        assertEquals(2600, UpdateCheck.parse("{\"apk\":2600}"));
        assertEquals(0, UpdateCheck.parse("<html>"));
        long day = UpdateCheck.DAILY_MS;
        // By position: 2600 over 2590 with nothing announced is shown, and equal versions are not.
        // With 2600 already announced at 1000, it stays quiet at 1000 + day - 1 and shows again at
        // exactly 1000 + day. A newer 2601 shows at once, at 1001.
        assertTrue(UpdateCheck.announce(2600, 2590, 0, 0, 5));
        assertFalse(UpdateCheck.announce(2590, 2590, 0, 0, 5));
        assertFalse(UpdateCheck.announce(2600, 2590, 2600, 1000, 1000 + day - 1));
        assertTrue(UpdateCheck.announce(2600, 2590, 2600, 1000, 1000 + day));
        assertTrue(UpdateCheck.announce(2601, 2590, 2600, 1000, 1001));
        // Outcomes only: 0 first is due, 1 against CHECK_EVERY_MS is not, and a first value above
        // the second (10 over 5) is due.
        assertTrue(UpdateCheck.due(0, UpdateCheck.CHECK_EVERY_MS));
        assertFalse(UpdateCheck.due(1, UpdateCheck.CHECK_EVERY_MS));
        assertTrue(UpdateCheck.due(10, 5));

        String app = BuildConfig.APPLICATION_ID;
        // null means the download may be installed; otherwise the result is the message the user
        // sees, for a same or older version, another package, or an unreadable file (null package,
        // version -1).
        assertNull(UpdateInstaller.check(app, 2590, app, 2600));
        assertEquals("You already have this version or a newer one.", UpdateInstaller.check(app, 2590, app, 2590));
        assertEquals("The download is a different app, so it was not installed.",
                UpdateInstaller.check(app, 2590, "other.app", 2600));
        assertEquals("The download is not an app. Try again later.", UpdateInstaller.check(app, 2590, null, -1));
    }

    /** Upkeep runs off the UI thread at start and the metadata refresh again while in front; the metadata sites can't be reached and that stays quiet. */
    @Test
    public void theStartClearsOldLiveHistoryAndFinishedDownloadsAndRefreshesMetadataQuietly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One live-pause session, a segment plus its state file, which start-up should delete
        // along with the whole timeshift folder.
        File session = new File(app.getFilesDir(), "timeshift/0123abcd-0123-4567-89ab-0123456789ab");
        session.mkdirs();
        File segment = new File(session, "17.ts");
        File state = new File(session, "state");
        File history = new File(app.getCacheDir(), "history-0123abcd.ts");
        File download = new File(app.getCacheDir(), "updates/mg-media-update.apk");
        download.getParentFile().mkdirs();
        for (File file : new File[] {segment, state, history, download}) assertTrue(file.createNewFile());
        // A cache file of another kind, which must survive to show that the clean-up removes only
        // the seeded kinds.
        File kept = new File(app.getCacheDir(), "poster-1.jpg");
        assertTrue(kept.createNewFile());
        SplitPreferences.of(app).edit().putBoolean("local_history_enabled", true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("the old files go", () -> !segment.exists() && !history.exists() && !download.exists());
        assertFalse(session.exists());
        assertFalse(new File(app.getFilesDir(), "timeshift").exists());
        assertTrue(kept.exists());
        assertFalse(activity.prefs.contains("local_history_enabled"));
        await("the day's metadata pass ends", () -> PlaybackDiagnostics.recent(app).contains("metadata_daily_schedule"));
        assertTrue(PlaybackDiagnostics.recent(app).contains("metadata_daily_schedule_failed"));
        // While the app is in front, a failed pass is tried again with the half-hourly upkeep once
        // its half hour (wall-clock time, which the test can't move) has gone by.
        ReflectionHelpers.setField(MetadataFill.get(app), "retryAt", 0L);
        // One upkeep interval on the looper's clock then starts the retry.
        idleFor(UpdateCheck.CHECK_EVERY_MS);
        // split gives n + 1 pieces for n entries, so more than two pieces means at least two
        // failed passes were logged.
        await("the pass is tried again", () -> PlaybackDiagnostics.recent(app).split("metadata_daily_schedule_failed").length > 2);
        assertTrue(Screens.text(FullScreenDialog.top(activity))
                .contains("Account & Subscription"));
    }
}
