/*
 * Exercises the stream info panel in three ways. It opens the panel with Info, and from the Menu
 * options, while nothing plays. It reads the panel's fields while a TS channel actually plays. It
 * also prunes a folder of saved pictures to the newest ones, leaving other files alone. Decoders
 * are installed before each test.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Decoders;

/** Info and Menu while watching open Stream info; its lines describe the stand-in's stream; saved pictures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StreamInfoTest {
    /**
     * A static class rule, so one provider serves every test in the class while FreshApp resets
     * per test; each test therefore sets its own lineup.
     */
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();

    @Before public void decoders() {
        Decoders.install();
    }

    @Test public void infoAndMenuWhileWatchingOpenStreamInfo() throws Exception {
        provider.lineup("101", "1", "Stand-in News 24", "102", "2", "World Report");
        MainActivity activity = Watching.fullScreen();

        Screens.press(activity, KeyEvent.KEYCODE_INFO);
        String info = Screens.screen(activity);
        assertTrue(info, info.contains("MG Media · Stream Info\n1  Stand-in News 24\n"));
        assertTrue(info, info.contains("Audio & Captions\nSpeech captions\n"));
        assertTrue(info, info.contains("Playback & Buffer\nPlayback\nNothing playing\n"));
        assertTrue(info, info.contains("Saved quality evidence\nNot checked yet\n"));
        assertFalse("no picture to save while nothing plays", info.contains("Save picture"));
        FullScreenDialog.top(activity).dismiss();

        Screens.press(activity, KeyEvent.KEYCODE_MENU);
        String options = Screens.screen(activity);
        assertTrue(options, options.contains("Playback options\nNothing playing\nCaptions\nOff\nPicture\n"));
        Screens.click(activity, "Stream info");
        assertTrue(Screens.screen(activity).contains("MG Media · Stream Info"));
    }

    @Test public void linesDescribeTheStandInsStream() throws Exception {
        provider.lineup("101", "1", "Stand-in News 24");
        MainActivity activity = Screens.guide();
        MainActivity.Pipeline pipeline = Watching.play(activity, provider.live("101", "ts"), true, false);
        // The player is released in finally so that a failed assertion does not leave it alive for
        // later tests that share the class-wide provider.
        try {
            Watching.ready(pipeline);
            Map<String, String> lines = StreamInfoPanel.fields(activity.streamDiagnostic(pipeline));
            assertEquals("1280 × 720", lines.get("Resolution"));
            assertEquals("H.264 (avc1.4D401F) · SDR", lines.get("Video codec"));
            assertEquals("720p · H.264", lines.get("Available video formats"));
            assertTrue(lines.get("Audio"), lines.get("Audio").startsWith("audio/mp4a-latm · 2 ch · 48000 Hz"));
            assertTrue(lines.get("Playback"), lines.get("Playback").startsWith("Playing"));
            // Server must be six lowercase hex digits, and Network must report a nonzero byte
            // count, showing that bytes really flowed through the watched connection.
            assertTrue(lines.get("Server"), lines.get("Server").matches("[0-9a-f]{6}"));
            assertTrue(lines.get("Network"), lines.get("Network").matches("networkBytes=[1-9][0-9]* lastNetworkAgeMs=[0-9]+"));
            // Watching also records an entry keyed by channel id in the quality_survey preference;
            // one ready playback counts as one sample.
            JSONObject survey = new JSONObject(activity.prefs.getString("quality_survey", "{}")).getJSONObject("101");
            assertEquals("1280x720", survey.getString("res"));
            assertEquals("SDR", survey.getString("hdr"));
            assertEquals(1, survey.getInt("samples"));
        } finally {
            pipeline.player.release();
        }
    }

    @Test public void theNewest24SavedPicturesAreKept() throws Exception {
        File folder = Files.createTempDirectory("captures").toFile();
        // Creates 26 pictures with suffixes 10 through 35; sorted by name, the oldest are 10 and
        // 11.
        for (int i = 10; i < 36; i++) new File(folder, "picture-20250101-1200" + i + "-1.png").createNewFile();
        new File(folder, "notes.txt").createNewFile();
        MainActivity.keepNewestCaptures(folder);
        String[] left = folder.list();
        Arrays.sort(left);
        // The 26 pictures are pruned to 24, plus the one other file, giving 25. notes.txt sorts
        // first, so left[1] is the oldest survivor, suffix 12.
        assertEquals(25, left.length);
        assertEquals("notes.txt", left[0]);
        assertEquals("the two oldest went", "picture-20250101-120012-1.png", left[1]);
    }
}
