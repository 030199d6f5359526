package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.util.HashMap;

/** Test helper for the jobs around playback: watching full screen, and the player's chain. */
final class Watching {
    private Watching() {}

    /** Past the account page, watching full screen: where the access check leads; nothing plays here. */
    static MainActivity fullScreen() {
        MainActivity activity = Screens.guide();
        activity.watchFullScreen();
        Screens.idle();
        return activity;
    }

    /**
     * A player of the activity's chain on a stand-in stream (live, or saved for rewind; warm as a
     * background copy is), started behind the access check as the parts are.
     */
    static MainActivity.Pipeline play(MainActivity activity, String url, boolean live, boolean warm) {
        MainActivity.Pipeline pipeline = activity.newPlayer(url, live, new HashMap<>(), "iptv", warm, false);
        pipeline.player.setMediaItem(MediaItem.fromUri(url));
        pipeline.player.prepare();
        pipeline.player.play();
        return pipeline;
    }

    static void ready(MainActivity.Pipeline pipeline) {
        Screens.awaitInTime("the player", () -> pipeline.player.getPlaybackState() == Player.STATE_READY
                || pipeline.player.getPlayerError() != null);
        assertEquals(pipeline.player.getPlayerError() == null ? "" : String.valueOf(pipeline.player.getPlayerError().getCause()),
                Player.STATE_READY,
                pipeline.player.getPlaybackState());
    }
}
