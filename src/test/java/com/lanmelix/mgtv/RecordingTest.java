/*
 * Drives recording through MainActivity on a television-sized configuration, with a class-wide
 * StandIn provider, fresh app state per test and StandIn decoders installed before each test.
 * Asynchronous work is awaited with awaitInTime, and dialogs are read from the top
 * FullScreenDialog through the Screens helpers. The helpers below send one Menu press to a card,
 * detect the access-needed dialog carrying HouseholdClient's message, and write recording files of
 * a chosen size and modification time. The last test checks the padding, reconnect, outcome,
 * payload and cleanup rules directly, without any screen.
 */
package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.awaitInTime;
import static com.lanmelix.mgtv.Screens.choose;
import static com.lanmelix.mgtv.Screens.click;
import static com.lanmelix.mgtv.Screens.decor;
import static com.lanmelix.mgtv.Screens.idle;
import static com.lanmelix.mgtv.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import standin.Decoders;
import standin.Storage;

/**
 * Recording from the app's start, with the provider and the account stand-in: Record and
 * Schedule stop at the access check with its message; a schedule saved earlier is armed again on
 * boot and at airtime the receiver and the service take it to the same check; the library lists,
 * plays, exports and deletes a recording; the storage page measures live and removes unfinished
 * recordings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class RecordingTest {
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();

    @Before public void decoders() {
        Decoders.install();
    }

    /** Menu on a focused card. */
    static void menu(View card) {
        // Focus first so the key reaches the card; down and up make one press, and idle then runs
        // the work it posted.
        card.requestFocus();
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
    }

    static boolean accessNeeded(MainActivity activity) {
        // Both the heading and the exact access message must show, so another dialog that mentions
        // access does not match.
        String shown = text(FullScreenDialog.top(activity));
        return shown.contains("Access needed") && shown.contains(HouseholdClient.get(activity).accessMessage());
    }

    /** Record on the programme airing now reaches the recording service's access check. */
    @Test public void recordStopsAtTheAccessCheckWithItsMessage() throws Exception {
        provider.lineup("101", "1", "Stand-in News 24");
        MainActivity activity = Screens.start();
        MainActivity.Channel channel = activity.lineup.get(0);
        long now = System.currentTimeMillis();
        // The programme began ten minutes ago and ends in twenty, so it is airing now.
        activity.recordLocalProgramme(channel, new MainActivity.Program(channel.id, "Morning Headlines", "",
                now - 600_000, now + 1_200_000));
        awaitInTime("the access check", () -> accessNeeded(activity));
        // No service session, no busy state and no recordings folder: the check stopped the
        // request before anything was written.
        assertNull(RecordingService.forChannel(channel.id));
        assertFalse(RecordingService.busy());
        assertFalse(new File(activity.getFilesDir(), "recordings").exists());
    }

    /**
     * Record on a later programme's page stops at the access check; the saved schedule gets
     * its exact alarm again on boot, and at airtime the receiver and the service take it to the
     * same check, which the Scheduled tab then shows.
     */
    @Test public void aSavedScheduleIsArmedOnBootAndItsAlarmStopsAtTheAccessCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Airtime is an hour ahead and lasts half an hour.
        long start = System.currentTimeMillis() + 3_600_000, end = start + 1_800_000;
        // Saved while this TV had access, in the schedule's own store.
        CredentialStore store = ProviderCredentials.open(app,
                app.getSharedPreferences("mgtv_recording_schedules", Context.MODE_PRIVATE), ".schedules");
        store.initialize();
        // The schedule array is stored in the base field, with user and password empty.
        store.save(new CredentialStore.Credentials(new JSONArray().put(new JSONObject().put("id", "evening")
                .put("channel", "101").put("title", "Evening News").put("url", provider.live("101", "ts"))
                .put("tree", "").put("scope", "iptv").put("start", start).put("end", end)
                .put("state", "scheduled")).toString(), "", ""));
        MainActivity activity = provider.guide(StandIn.channel("101", "Stand-in News 24", "news24.standin", "1", "News", 7));
        // Right moves guide focus to the following programme, whose view tag is the later Program.
        Screens.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        MainActivity.Program later = (MainActivity.Program) activity.guideFocusView().getTag();
        Screens.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        View page = decor(FullScreenDialog.top(activity));
        click(page, "Record");
        awaitInTime("the access check", () -> accessNeeded(activity));
        assertTrue(text(page).contains(HouseholdClient.get(app).accessMessage()));
        // The refused Record left no schedule at that programme's times.
        assertNull(RecordingSchedules.find("101", later.start, later.end));

        // The TV restarts; its owner has allowed exact alarms in Android's settings.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The boot broadcast goes straight to the receiver, which arms alarms for saved schedules.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, RecordingScheduleReceiver.class));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        awaitInTime("the alarm", () -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm is set START_EARLY_MS before start, as an exact RTC wakeup that may fire while
        // the device is idle.
        assertEquals(start - RecordingPadding.START_EARLY_MS, alarm.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(alarm.allowWhileIdle);

        // Firing the alarm makes the receiver start RecordingService with the schedule's id, so
        // the test then builds the service from that intent.
        alarms.fireAlarm(alarm);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("MG_RECORD_SCHEDULE", started.getAction());
        assertEquals("evening", started.getStringExtra("schedule_id"));
        // The service is created and given the start command with flags 0 and start id 1.
        Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
        RecordingSchedules.Entry entry = RecordingSchedules.find("101", start, end);
        // The entry is looked up by channel and times, and ends failed with the access message as
        // its problem.
        awaitInTime("the outcome", () -> "failed".equals(entry.state));
        assertEquals(HouseholdClient.get(app).accessMessage(), entry.problem);

        activity.showRecordings();
        idle();
        AlertDialog recordings = FullScreenDialog.top(activity);
        click(decor(recordings).findViewWithTag("recordings_tab_scheduled"));
        // The Scheduled tab joins the state and the problem with a middle dot.
        awaitInTime("the Scheduled tab", () -> text(recordings).contains("failed · " + entry.problem));
        assertTrue(text(recordings).contains("Evening News"));
    }

    /** A recording in the recordings folder is listed, plays from its file, exports and is deleted. */
    @Test public void theLibraryPlaysExportsAndDeletesARecording() throws Exception {
        MainActivity activity = Screens.start();
        // The name is a number, a dash and the title the list shows.
        File recording = new File(activity.getFilesDir(), "recordings/1712000000000-Evening News.ts");
        recording.getParentFile().mkdirs();
        // The footage is the first 1000 TS packets of the StandIn live media, zero-padded by
        // copyOf if the file is shorter.
        byte[] footage = Arrays.copyOf(Files.readAllBytes(Paths.get("target/standin-media/live.ts")), 188 * 1000);
        Files.write(recording.toPath(), footage);
        activity.showRecordings();
        idle();
        AlertDialog page = FullScreenDialog.top(activity);
        awaitInTime("the recording", () -> text(page).contains("Evening News"));
        // The header counts one recording and no schedules.
        assertTrue(text(page), text(page).contains("1 recording · 0 scheduled"));

        // Cards are tagged with their file path; choosing one closes the dialog and plays the file
        // with the guide hidden.
        click(decor(page).findViewWithTag(recording.getPath()));
        assertFalse(page.isShowing());
        assertEquals(Uri.fromFile(recording), activity.player.getCurrentMediaItem().localConfiguration.uri);
        assertEquals(View.GONE, activity.guide.getVisibility());
        activity.stopPlayback();

        File usb = new File(activity.getCacheDir(), "usb");
        // Storage.folder gives a tree Uri for this cache folder, returned below as the folder
        // picker's result.
        Uri tree = Storage.folder(usb);
        activity.showRecordings();
        idle();
        AlertDialog again = FullScreenDialog.top(activity);
        awaitInTime("the recording", () -> text(again).contains("Evening News"));
        View card = decor(again).findViewWithTag(recording.getPath());
        menu(card);
        choose(FullScreenDialog.top(activity), "Export");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // The exported file keeps the title part of the name only.
        awaitInTime("the export", () -> "Recording exported: Evening News.ts".equals(ShadowToast.getTextOfLatestToast()));
        // The exported bytes must match the footage exactly.
        assertArrayEquals(footage, Files.readAllBytes(new File(usb, "Evening News.ts").toPath()));

        menu(card);
        choose(FullScreenDialog.top(activity), "Delete");
        // The second Delete confirms the removal.
        click(FullScreenDialog.top(activity), "Delete");
        awaitInTime("the list without it", () -> text(again).contains("Nothing recorded yet"));
        assertFalse(recording.exists());
    }

    /**
     * At start, unfinished recordings a week old go; the storage page measures what is left,
     * removes the other unfinished one on request, and new recordings can go to a chosen folder.
     */
    @Test public void theStoragePageMeasuresLiveAndRemovesUnfinishedRecordings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Three files: an unfinished one eight days old, an unfinished one a day old, and a
        // finished one from now.
        long day = 86_400_000L, now = System.currentTimeMillis();
        File old = recording(app, "1-Old Match.ts.part", 5_000, now - 8 * day);
        File cut = recording(app, "2-Cup Final.ts.part", 1_000, now - day);
        File kept = recording(app, "3-News.ts", 3_000, now);
        MainActivity activity = Screens.start();
        // Start-up cleanup removes only the unfinished file older than a week.
        awaitInTime("the start's cleanup", () -> !old.exists());
        assertTrue(cut.exists());

        activity.showStorage();
        idle();
        AlertDialog page = FullScreenDialog.top(activity);
        awaitInTime("the sizes", () -> text(page).contains("MG Media uses"));
        String shown = text(page);
        // Each row puts its formatted size on the line after its label: 3000 bytes for the
        // finished show, 1000 for the cut one.
        assertTrue(shown, shown.contains("1 show · open to watch or delete\n" + Formatter.formatShortFileSize(app, 3_000)));
        assertTrue(shown, shown.contains("1 recording that stopped early · select to remove now\n"
                + Formatter.formatShortFileSize(app, 1_000)));
        click(page, "Unfinished recordings");
        click(FullScreenDialog.top(activity), "Remove");
        awaitInTime("the removal", () -> text(page).contains("Recordings that stopped early. None right now"));
        assertFalse(cut.exists());
        assertTrue(kept.exists());
        // After the removal, lastTotal holds a measured total rather than "›".
        assertNotEquals("›", StoragePage.lastTotal(app));

        Uri tree = Storage.folder(new File(activity.getCacheDir(), "usb"));
        click(page, "Recording options");
        click(FullScreenDialog.top(activity), "Save recordings to");
        choose(FullScreenDialog.top(activity), "Choose a folder");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker asks for a persistable grant; the result is persisted and saved under
        // RECORDING_TREE.
        assertTrue((picker.intent.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        assertEquals(tree.toString(), activity.prefs.getString(MainActivity.RECORDING_TREE, ""));
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(text(FullScreenDialog.top(activity)).contains("A folder you chose"));
    }

    /**
     * The rules under a recording: its alarm and stop padding, the reconnect backoff and the gap
     * it leaves, the finished notice, what counts as MPEG-TS, and which unfinished ones may go.
     */
    @Test public void recordingRules() throws Exception {
        long hour = 3_600_000L;
        // alarmAt(hour, 0) is one minute before the hour; with hour - 10 s as second argument it
        // becomes hour - 9 s.
        assertEquals(hour - 60_000, RecordingPadding.alarmAt(hour, 0));
        assertEquals(hour - 9_000, RecordingPadding.alarmAt(hour, hour - 10_000));
        // stopAt(hour, 0) pads by 180 s, stopAt(hour, hour + 120 s) gives hour + 55 s, and
        // stopAt(hour, hour) adds nothing.
        assertEquals(hour + 180_000, RecordingPadding.stopAt(hour, 0));
        assertEquals(hour + 55_000, RecordingPadding.stopAt(hour, hour + 120_000));
        assertEquals(hour, RecordingPadding.stopAt(hour, hour));
        // handOver holds when the two times are equal and not when the first is two minutes later.
        assertTrue(RecordingPadding.handOver(hour, hour));
        assertFalse(RecordingPadding.handOver(hour + 120_000, hour));

        RecordingReconnectPolicy reception = new RecordingReconnectPolicy();
        // Delays double from 1 s and then stay at 15 s.
        for (long delay : new long[] {1_000, 2_000, 4_000, 8_000, 15_000, 15_000}) {
            assertEquals(delay, reception.delay(true, 10_000));
        }
        // Steady data for 30 s resets the backoff; the outage before it is the gap.
        for (long at = 70_000; at <= 100_000; at += 5_000) reception.progress(at, 40_000);
        // After progress every 5 s from 70 s to 100 s with 40 s as second argument, gapMs is 60 s
        // and the next delay starts over at 1 s.
        assertEquals(60_000, reception.gapMs());
        assertEquals(1_000, reception.delay(true, 101_000));
        // A false first argument gives -1, meaning no retry delay.
        assertEquals(-1, reception.delay(false, 102_000));

        // state(0, "") is failed, while state(5, error) is interrupted.
        assertEquals("failed", RecordingOutcome.state(0, ""));
        assertEquals("interrupted", RecordingOutcome.state(5, "The recording source stopped receiving."));
        // A 90 s gap is rounded to about 2 min in the saved notice.
        assertEquals("Recording saved: News. About 2 min are missing where the provider's stream dropped.",
                RecordingOutcome.notice("News", "completed", "", RecordingOutcome.gapNote(90_000, "")));
        // The stopped-early notice omits the retained-footage sentence of the error.
        assertEquals("Recording stopped early: News. The recording source stopped receiving.",
                RecordingOutcome.notice("News", "interrupted",
                        "The recording source stopped receiving. Available footage was retained.", ""));

        byte[] live = Files.readAllBytes(Paths.get("target/standin-media/live.ts"));
        // The first 564 bytes, three 188-byte packets, are enough to detect MPEG-TS; an #EXTM3U
        // header reads as HLS.
        assertEquals("mpeg_ts", MediaPayload.kind(live, 564));
        assertEquals("hls", MediaPayload.kind("#EXTM3U\n".getBytes(), 8));

        long now = System.currentTimeMillis(), day = 86_400_000L;
        RecordingStorage.Entry unfinished = new RecordingStorage.Entry();
        unfinished.partial = true;
        unfinished.created = now - 8 * day;
        // An unfinished recording over a week old may go in the age-limited pass, one six days old
        // stays, any age goes on request, a finished one does not, and none goes while being
        // written.
        assertTrue(StoragePage.removable(unfinished, now, true, false));
        assertFalse("never while written", StoragePage.removable(unfinished, now, true, true));
        unfinished.created = now - 6 * day;
        assertFalse(StoragePage.removable(unfinished, now, true, false));
        assertTrue("on request, at any age", StoragePage.removable(unfinished, now, false, false));
        unfinished.partial = false;
        assertFalse(StoragePage.removable(unfinished, now, false, false));
    }

    /**
     * Writes a zero-filled file of the given size and asserts that the modification time was set,
     * since the age rules read it.
     */
    static File recording(Context context, String name, int bytes, long modified) throws IOException {
        File file = new File(context.getFilesDir(), "recordings/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        assertTrue(file.setLastModified(modified));
        return file;
    }
}
