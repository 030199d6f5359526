package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.Decoders;

/**
 * With nothing saved RW answers and Play asks the access check; behind it, the gate and the
 * feeder save the stand-in's TS and HLS streams, the store replays them (from the middle, its PAT
 * and PMT first), and rewinding past what is saved stops at its start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TimeshiftTest {
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();

    @Before public void decoders() {
        Decoders.install();
    }

    @Test public void rewindWithNothingSavedAnswersAndPlayAsksTheAccessCheck() throws Exception {
        File leftover = new File(RuntimeEnvironment.getApplication().getCacheDir(), TimeshiftStore.FOLDER + "/piece-7.ts");
        assertTrue(leftover.getParentFile().mkdirs() && leftover.createNewFile());
        provider.lineup("101", "1", "Stand-in News 24");
        MainActivity activity = Watching.fullScreen();
        assertFalse("the last run's pieces go at start", leftover.getParentFile().exists());

        Screens.press(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .startsWith("Pause and rewind is not available until you pause"));
        Screens.press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue("nothing plays: Play starts the channel", Screens.screen(activity).contains("Access needed"));
    }

    @Test public void theStandInsStreamsAreSavedAndReplayed() throws Exception {
        provider.lineup("101", "1", "Stand-in News 24");
        MainActivity activity = Watching.fullScreen();
        activity.applyConnectionLimits();
        File tsDir = Files.createTempDirectory("rewind-ts").toFile(), hlsDir = Files.createTempDirectory("rewind-hls").toFile();
        TimeshiftStore ts = new TimeshiftStore(tsDir, () -> 8L << 30), hls = new TimeshiftStore(hlsDir, () -> 8L << 30);
        try {
            // Raw TS: the live player's connection copies what it reads through the gate.
            activity.timeshiftGate.attach(ts, false);
            MainActivity.Pipeline live = Watching.play(activity, provider.live("101", "ts"), true, false);
            Watching.ready(live);
            Screens.awaitInTime(() -> ts.savedMs() >= 3_000);
            live.player.release();
            activity.timeshiftGate.detach();
            assertTrue(ts.ready());
            assertTrue(ts.bytes() > 100_000);
            // A read from a saved point, in the middle of the stream, gets the PAT and PMT first.
            TimeshiftDataSource middle = new TimeshiftDataSource(() -> ts);
            middle.open(new DataSpec(TimeshiftDataSource.address(ts.positionAt(ts.startMediaMs()))));
            byte[] packet = new byte[188];
            assertEquals(188, middle.read(packet, 0, 188));
            assertEquals("the PAT", 0, ((packet[1] & 0x1f) << 8) | (packet[2] & 0xff));
            middle.close();

            // HLS: the feeder follows the list and saves each piece.
            TimeshiftFeeder feeder = new TimeshiftFeeder(activity, hls, true, provider.live("101", "m3u8"), null, "iptv",
                    message -> { });
            feeder.start();
            Screens.awaitInTime(() -> hls.savedMs() >= 3_000);
            feeder.stop();
            assertTrue(hls.ready());

            // The store plays through the player's routed chain.
            activity.timeshiftStore = ts;
            MainActivity.Pipeline replay = Watching.play(activity,
                    TimeshiftDataSource.address(ts.positionAt(ts.startMediaMs())).toString(), false, false);
            Watching.ready(replay);
            assertEquals(1280, replay.player.getVideoFormat().width);
            replay.player.release();

            // Rewinding past what is saved stops at its start, then asks the access check to play it.
            activity.timeshiftStore = hls;
            Screens.press(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                    .matches("That's as far back as this channel is saved: [0-9]+ s\\."));
            assertTrue(Screens.screen(activity).contains("Access needed"));
            // Stopping ends pause and rewind: the store closes and its pieces go.
            activity.stopPlayback();
            assertFalse(hlsDir.exists());
        } finally {
            ts.close();
            hls.close();
        }
    }
}
