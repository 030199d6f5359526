package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.common.Player;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.Decoders;

/**
 * Choosing the second channel asks the access check; behind it, the second pane plays where
 * this TV's budget and the stand-in's max_connections allow one more stream, and is refused otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class MultiviewTest {
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();

    @Before public void decoders() {
        Decoders.install();
    }

    @Test public void theSecondChannelAsksTheAccessCheck() throws Exception {
        provider.lineup("101", "1", "Stand-in News 24", "102", "2", "World Report").edit()
                .putInt("connection_budget", 2).commit();
        MainActivity activity = Watching.fullScreen();
        Screens.press(activity, KeyEvent.KEYCODE_MENU);
        Screens.click(activity, "Multiview");
        assertTrue(Screens.screen(activity).contains("Choose the channel for the second picture"));
        Screens.click(activity, "2  World Report");
        assertTrue(Screens.screen(activity).contains("Access needed"));
        assertNull("nothing starts", activity.paneFrame);

        // The channel already showing is refused with the code's answer.
        activity.tuned = activity.lineup.get(0);
        activity.chooseSecondPane(0);
        assertEquals("Pick a different channel for the second pane.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aSecondStreamPlaysOnlyWhereTheConnectionsAllow() throws Exception {
        provider.lineup("101", "1", "Stand-in News 24", "102", "2", "World Report", "103", "3", "Business Today");
        MainActivity activity = Watching.fullScreen();
        activity.applyConnectionLimits();
        MainActivity.Pipeline first = Watching.play(activity, provider.live("101", "ts"), true, false);
        MainActivity.Pipeline second = null;
        try {
            Watching.ready(first);
            // This TV's budget is one stream: the pane gets no connection and is refused.
            activity.startPane(activity.lineup.get(1));
            Screens.awaitInTime(() -> activity.paneFrame == null);
            assertEquals(Multiview.refusalMessage(Multiview.SecondPaneRefusal.CONNECTION_LIMIT), ShadowToast.getTextOfLatestToast());

            // Three on this TV, but the stand-in's account allows two: its 429 refuses the third.
            SingleConnectionDataSource.setConnectionLimit(3);
            second = Watching.play(activity, provider.live("102", "ts"), true, false);
            Watching.ready(second);
            ShadowToast.reset();
            activity.startPane(activity.lineup.get(2));
            Screens.awaitInTime(() -> activity.paneFrame == null);
            assertEquals(Multiview.refusalMessage(Multiview.SecondPaneRefusal.CONNECTION_LIMIT), ShadowToast.getTextOfLatestToast());
            second.player.release();
            second = null;

            // With the third stream gone the pane plays; Right makes it the active pane, Back keeps it on full screen.
            activity.startPane(activity.lineup.get(1));
            MainActivity.Pipeline pane = activity.pane;
            Watching.ready(pane);
            assertNotNull(activity.paneFrame.findViewById(R.id.mg_swap_still));
            assertEquals(0f, pane.player.getVolume(), 0f);
            Screens.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(1f, pane.player.getVolume(), 0f);
            assertEquals(Multiview.activePaneDescription("World Report"), activity.paneFrame.getContentDescription());
            Screens.press(activity, KeyEvent.KEYCODE_BACK);
            assertNull(activity.paneFrame);
            assertSame("the pane's player goes full screen, no new connection", pane.player, activity.player);
            assertEquals("102", activity.tuned.id);
            assertEquals(Player.STATE_READY, activity.player.getPlaybackState());
        } finally {
            first.player.release();
            if (second != null) second.player.release();
            activity.stopPlayback();
        }
    }
}
