package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.ProviderServer;

/** Test helper for the jobs around playback (J13-J17): the provider stand-in, a lineup, pages. */
final class Watching {
    private Watching() {}

    static ProviderServer provider;
    static String base;

    static void startProvider() throws Exception {
        if (!Files.isRegularFile(Paths.get("target/standin-media/live.ts"))) {
            assertEquals(0, new ProcessBuilder("bash", "stubs/make-media.sh").inheritIO().start().waitFor());
        }
        provider = new ProviderServer(Paths.get("stubs/provider-data"), Paths.get("target/standin-media"));
        base = "http://127.0.0.1:" + provider.start(0);
    }

    static String live(String id, String ext) {
        return base + "/live/demo/demo-pass/" + id + "." + ext;
    }

    /** The provider login and lineup the source setup leaves, with the provider's connection budget. */
    static SharedPreferences lineup(int budget, String... idNumberName) throws Exception {
        JSONArray channels = new JSONArray();
        for (int i = 0; i < idNumberName.length; i += 3) {
            channels.put(new JSONObject().put("id", idNumberName[i]).put("number", idNumberName[i + 1])
                    .put("name", idNumberName[i + 2]).put("epg", "").put("ext", "ts"));
        }
        SharedPreferences prefs = SplitPreferences.of(RuntimeEnvironment.getApplication());
        prefs.edit().putString("channels", channels.toString()).putInt("connection_budget", budget).commit();
        ProviderCredentials.open(RuntimeEnvironment.getApplication(), prefs)
                .save(new CredentialStore.Credentials(base, "demo", "demo-pass"));
        return prefs;
    }

    /** Past the account page, watching full screen: where the access check leads; nothing plays here. */
    static MainActivity fullScreen() throws InterruptedException {
        MainActivity activity = LiveTvTest.guide();
        activity.watchFullScreen();
        LiveTvTest.idle();
        return activity;
    }

    /** A live player of the activity's chain on a stand-in stream, started behind the check as the parts are. */
    static MainActivity.Pipeline play(MainActivity activity, String url, boolean live) {
        MainActivity.Pipeline pipeline = activity.newPlayer(url, live, new HashMap<>(), "iptv", false, false);
        pipeline.player.setMediaItem(MediaItem.fromUri(url));
        pipeline.player.prepare();
        pipeline.player.play();
        return pipeline;
    }

    static void ready(MainActivity.Pipeline pipeline) throws InterruptedException {
        LiveTvTest.waitFor(() -> pipeline.player.getPlaybackState() == Player.STATE_READY
                || pipeline.player.getPlayerError() != null);
        assertEquals(pipeline.player.getPlayerError() == null ? "" : String.valueOf(pipeline.player.getPlayerError().getCause()),
                Player.STATE_READY,
                pipeline.player.getPlaybackState());
    }

    static String shown(MainActivity activity) {
        AlertDialog top = FullScreenDialog.top(activity);
        assertNotNull("a page is open", top);
        return Screens.text(top.getWindow().getDecorView());
    }

    /** Clicks the row or button of the open page whose description or text starts with label. */
    static void click(MainActivity activity, String label) {
        View row = find(FullScreenDialog.top(activity).getWindow().getDecorView(), label);
        assertNotNull(label, row);
        row.performClick();
        LiveTvTest.idle();
    }

    private static View find(View view, String label) {
        CharSequence said = view.getContentDescription();
        if (view.isClickable() && (said != null && said.toString().startsWith(label)
                || view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(label))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
