/*
 * Checks captions at three levels. The first is the caption menu while watching full screen, whose
 * choices a second activity reads back from preferences. The second is LatestCaptionOutput, which
 * turns cue groups into the text, placement and size of captionsView. The third is
 * chooseCaptionTrack, which selects a text track on a playing stream from the provider rule. One
 * provider serves the whole class, and each test sets its own lineup. Decoders.install() runs
 * before every test.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import standin.Decoders;

/** Caption settings change and hold; cues become the caption shown; the broadcast track is chosen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class CaptionsTest {
    /**
     * Being a ClassRule, one provider lives for all tests, so each test sets the lineup it needs.
     */
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();

    @Before public void decoders() {
        Decoders.install();
    }

    @Test public void captionSettingsChangeAndHold() throws Exception {
        provider.lineup("101", "1", "Stand-in News 24");
        MainActivity activity = Watching.fullScreen();
        // The captions key turns captions on directly; the toast confirms it.
        Screens.press(activity, KeyEvent.KEYCODE_CAPTIONS);
        assertEquals("Captions on", ShadowToast.getTextOfLatestToast());

        Screens.press(activity, KeyEvent.KEYCODE_MENU);
        Screens.click(activity, "Captions");
        // One click on each of Size, Timing and Placement moves it to the value the next assertion
        // expects.
        Screens.click(activity, "Size");
        Screens.click(activity, "Timing");
        Screens.click(activity, "Placement");
        String page = Screens.screen(activity);
        // The whole screen text is matched as one string, so each label must be followed by its
        // value on the next line. The timing value also notes that it is 0 s while the buffer
        // refills.
        assertTrue(page, page.contains("Captions\nOn\nSize\n125%\nTiming\n0.5 s earlier (now 0 s while the buffer refills)\nPlacement\nTop\n"));

        // Where this TV has no on-device recognizer, its own limitation is the answer.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        // The recognizer is reported unavailable, so the menu answers with a toast and asks for
        // nothing.
        Screens.click(activity, "Speech captions");
        assertEquals("Unavailable: no on-device speech recognizer installed", ShadowToast.getTextOfLatestToast());
        // With one, the audio permission is asked for first.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        Screens.click(activity, "Speech captions");
        // Two clicks are made, and then only the last permission request is read; its first entry
        // must be RECORD_AUDIO.
        Screens.click(activity, "Speech captions");
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A second activity built from scratch reads the same preferences, so these checks prove
        // the settings were stored.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("On · 125% · 0.5 s earlier (now 0 s while the buffer refills)", again.captionSummary());
        // Placement is stored in lowercase under caption_position.
        assertEquals("top", again.prefs.getString("caption_position", ""));
    }

    @Test public void cuesBecomeTheCaptionShown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commit() writes at once, so the settings hold before any cue arrives. The value 112 is
        // there to test snapping.
        activity.prefs.edit().putBoolean("cc_enabled", true).putBoolean("caption_follow_broadcast", true)
                .putInt("caption_size_percent", 112).commit();
        // Cues reach showCues through activity.handler, so nothing shows until the looper runs.
        LatestCaptionOutput output = new LatestCaptionOutput(cues -> activity.showCues(cues.cues), activity.handler);
        output.onCues(new CueGroup(Collections.singletonList(new Cue.Builder().setText("FIRST").build()), 0));
        // Both groups arrive before the looper runs, and only the second is expected on screen.
        output.onCues(new CueGroup(Arrays.asList(
                new Cue.Builder().setText(">> HELLO, I WATCH").setLine(1, Cue.LINE_TYPE_NUMBER).build(),
                new Cue.Builder().setText("CNN TONIGHT.").setLine(2, Cue.LINE_TYPE_NUMBER).build()), 0));
        Screens.idle();
        assertEquals("only the newest cues show", "Hello, I watch CNN tonight.", activity.captionsView.getText().toString());
        assertEquals(View.VISIBLE, activity.captionsView.getVisibility());
        // With caption_follow_broadcast on, cues on line numbers 1 and 2 put the caption at the
        // top.
        assertEquals("the broadcast put them at the top", Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) activity.captionsView.getLayoutParams()).gravity);
        // The size in sp is getTextSize() divided by scaledDensity. A 112% setting is expected as
        // CAPTION_SP × 1.1, within 0.01.
        assertEquals("112% snaps to 110%", MainActivity.CAPTION_SP * 1.1f,
                activity.captionsView.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);

        // With following the broadcast turned off, the same numbered line leaves the caption at
        // the bottom.
        activity.prefs.edit().putBoolean("caption_follow_broadcast", false).commit();
        Bitmap sign = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        // A bitmap cue goes with the text cue, and only the text is expected in captionsView.
        output.onCues(new CueGroup(Arrays.asList(new Cue.Builder().setText("Lower line").setLine(1, Cue.LINE_TYPE_NUMBER).build(),
                new Cue.Builder().setBitmap(sign).build()), 0));
        Screens.idle();
        assertEquals("Lower line", activity.captionsView.getText().toString());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) activity.captionsView.getLayoutParams()).gravity);

        // Turning captions off hides the view at once, without running the looper.
        activity.setCaptions(false);
        assertEquals(View.GONE, activity.captionsView.getVisibility());
    }

    @Test public void captionsOnChooseTheBroadcastCaptionsOfTheStandInsStream() throws Exception {
        provider.lineup("101", "1", "Stand-in News 24");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pipeline plays live channel 101 as a ts stream from the provider.
        MainActivity.Pipeline pipeline = Watching.play(activity, provider.live("101", "ts"), true, false);
        try {
            // The player must be ready so that its tracks are known before a caption track is
            // chosen.
            Watching.ready(pipeline);
            activity.chooseCaptionTrack(pipeline);
            // With cc_enabled not yet set, choosing disables the text track type altogether.
            assertTrue(pipeline.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));

            activity.prefs.edit().putBoolean("cc_enabled", true).commit();
            activity.chooseCaptionTrack(pipeline);
            // Once captions are on, text tracks are no longer disabled, and an override must pick
            // one.
            assertTrue(pipeline.player.getTrackSelectionParameters().disabledTrackTypes.isEmpty());
            TrackSelectionOverride chosen = null;
            // Only overrides of text type count, and the last one found is kept.
            for (TrackSelectionOverride override : pipeline.player.getTrackSelectionParameters().overrides.values()) {
                if (override.getType() == C.TRACK_TYPE_TEXT) chosen = override;
            }
            assertNotNull(chosen);
            assertEquals("no 708 bytes seen: the 608 fallback", "mg-broadcast-608", chosen.mediaTrackGroup.getFormat(0).id);
        } finally {
            // The player is released in finally, so a failed assertion does not leave it running.
            pipeline.player.release();
        }
    }
}
