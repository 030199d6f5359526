package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ProviderServer;

/** J18: Stream check from the app tests each lineup channel and lists a verdict per channel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StreamCheckTest {
    @Rule public final FreshApp fresh = new FreshApp();
    private ProviderServer provider;

    @Before public void start() throws Exception {
        if (!Files.isRegularFile(Paths.get("target/standin-media/live.ts"))) {
            assertEquals(0, new ProcessBuilder("bash", "stubs/make-media.sh").inheritIO().start().waitFor());
        }
        provider = new ProviderServer(Paths.get("stubs/provider-data"), Paths.get("target/standin-media"));
    }

    @After public void stop() {
        provider.stop();
    }

    @Test public void listsAVerdictPerChannelRiskiestFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SplitPreferences.of(context);
        prefs.edit().putString("channels", new JSONArray()
                .put(new JSONObject().put("id", "101").put("name", "Stand-in News 24").put("number", "1").put("ext", "m3u8"))
                .put(new JSONObject().put("id", "203").put("name", "Motor Racing").put("number", "12").put("ext", "m3u8"))
                .toString()).commit();
        ProviderCredentials.open(context, prefs).save(new CredentialStore.Credentials(
                "http://127.0.0.1:" + provider.start(0), "demo", "demo-pass"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.showStreamCheck();
        activity.streamCheckAction.performClick();
        for (long end = System.currentTimeMillis() + 60_000; StreamCheck.running() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        String page = Screens.text(activity.streamCheckPage.getWindow().getDecorView());
        assertTrue(page, page.contains("Checked. The channels most likely to buffer come first."));
        assertTrue(page, page.contains("This TV's internet speed could not be measured."));
        int motor = page.indexOf("12  Motor Racing\nDid not play: http 502");
        int news = page.indexOf("1  Stand-in News 24\nShould play smoothly\nHLS · H.264 1280×720");
        assertTrue(page, motor >= 0 && news > motor);
    }
}
