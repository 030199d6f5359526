/*
 * Drives MainActivity under Robolectric on a landscape TV configuration to check the picture
 * settings. One test flips two settings through the Picture menu, then builds a second activity to
 * show that the choices are read back from storage rather than held in the first activity. Another
 * registers display modes with ShadowDisplayManager and traces displayModeFor as the two matching
 * toggles are switched on one after the other. The third feeds a letterboxed frame to
 * measureBorders and watches the horizontal scale of the video surface view.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Display;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

/** Picture settings change and hold; the display mode a picture asks for; black bars filled. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PictureTest {
    @Rule public final FreshApp fresh = new FreshApp();

    /**
     * The test expects the defaults to be in place at the start: one click moves Fill the screen
     * to Original size and one click moves Match frame rate to On.
     */
    @Test public void pictureSettingsChangeAndHold() throws Exception {
        MainActivity activity = Watching.fullScreen();
        Screens.press(activity, KeyEvent.KEYCODE_MENU);
        Screens.click(activity, "Picture");
        Screens.click(activity, "Fill the screen");
        Screens.click(activity, "Match frame rate");
        String page = Screens.screen(activity);
        // The expected block pairs each setting title with its value line, so a toggle that failed
        // would leave its old value here; Match source resolution was not clicked and stays Off.
        assertTrue(page, page.contains("Fill the screen\nOriginal size · Original size shows the channel as it is sent\n"
                + "Match frame rate\nOn\nMatch source resolution\nOff\n"));

        // A separate activity built from scratch has to find the stored values, and pictureValue
        // reads them by the preference keys rather than by the titles shown on screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Original size", again.pictureValue("auto_fill_borders"));
        assertEquals("On", again.pictureValue("match_frame_rate"));
    }

    @Test public void thePictureAsksForTheDisplayModeThatFitsIt() {
        // The TV shows 1920 x 1080 at 60 Hz and offers these modes.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 1920, 1080, 60f),
                new Display.Mode(2, 1920, 1080, 50f), new Display.Mode(3, 1280, 720, 50f), new Display.Mode(4, 3840, 2160, 60f));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With both matching toggles off the result is 0 whatever the source, which leaves the
        // mode to the TV.
        assertEquals("neither: the TV chooses", 0, activity.displayModeFor(1280, 720, 25f));
        activity.togglePicture("match_frame_rate");
        // Only the frame rate is matched, so the resolution stays at the current 1920 x 1080 and
        // the 50 Hz mode (id 2) is chosen for 25 fps.
        assertEquals("25 fps: 50 Hz at the same resolution", 2, activity.displayModeFor(1280, 720, 25f));
        // The result -1 is distinct from 0: matching is on, but the current 60 Hz is already a
        // multiple of 30 fps, so no switch is asked for.
        assertEquals("60 Hz already fits 30 fps", -1, activity.displayModeFor(1280, 720, 30f));
        activity.togglePicture("match_source_resolution");
        // Once the resolution is matched as well, the 720p source picks mode 3 at 1280 x 720 and
        // 50 Hz instead of the 1080p mode chosen above.
        assertEquals("720p at 25 fps: 1280 x 720 at 50 Hz", 3, activity.displayModeFor(1280, 720, 25f));
        assertEquals("2160p at 60 fps", 4, activity.displayModeFor(3840, 2160, 60f));
    }

    @Test public void blackBarsAreFilledWhileFillTheScreenIsAutomatic() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A 2.39:1 film inside a 16:9 frame: 11 black rows above and below a lit picture.
        int width = 160, height = 90;
        // The frame is an array of ARGB ints, row-major, at y * width + x. Entries left at 0 form
        // the black bars.
        int[] frame = new int[width * height];
        for (int y = 11; y < height - 11; y++) {
            // Each lit pixel gets full alpha and an RGB value that is never zero. At x = 0, y = 11
            // the value is 440000, and the largest, at x = 159, y = 78, is 3374400, which stays
            // below 0xFFFFFF, so nothing spills into the alpha byte.
            for (int x = 0; x < width; x++) frame[y * width + x] = 0xff000000 | (x * 1_600 + y * 40_000);
        }
        View picture = activity.playerView.getVideoSurfaceView();
        // One sample short of ZOOM_IN_SAMPLES has to leave the picture unscaled.
        for (int i = 0; i < BorderZoomPolicy.ZOOM_IN_SAMPLES - 1; i++) activity.measureBorders(frame, width, height);
        assertEquals("not before the policy is sure", 1f, picture.getScaleX(), 0f);
        activity.measureBorders(frame, width, height);
        // The lit area is 90 - 2 * 11 = 68 rows, so the zoom that fills the frame is 1 / (68 / 90)
        // = 90 / 68, about 1.3235.
        assertEquals(1f / (1f - 2f * 11 / 90), picture.getScaleX(), 0.001f);

        // This switches Fill the screen to Original size. After a further full run of samples the
        // scale reads 1, which shows that measurement does not zoom under that setting.
        activity.togglePicture("auto_fill_borders");
        for (int i = 0; i < BorderZoomPolicy.ZOOM_IN_SAMPLES; i++) activity.measureBorders(frame, width, height);
        assertEquals("Original size", 1f, picture.getScaleX(), 0f);
    }
}
