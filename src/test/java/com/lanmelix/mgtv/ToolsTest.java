/*
 * Drives the speed check and support tools through MainActivity. A run whose server cannot be
 * reached must end on its failure text and save no history. A full run against a local HttpServer
 * with ping, download and upload endpoints must save one result and show its verdict. The support
 * tools page must list today's seeded scorecard and the exception from a dying thread, with its
 * link masked.
 */
package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.await;
import static com.lanmelix.mgtv.Screens.click;
import static com.lanmelix.mgtv.Screens.decor;
import static com.lanmelix.mgtv.Screens.find;
import static com.lanmelix.mgtv.Screens.openRow;
import static com.lanmelix.mgtv.Screens.openSettings;
import static com.lanmelix.mgtv.Screens.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Internet speed check and support tools, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ToolsTest {

    @Rule public final FreshApp fresh = new FreshApp();

    @Test
    public void theSpeedCheckEndsInItsFailureMessageWhenItsServerCantBeReached() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog settings = openSettings(activity);
        find(settings, "Check internet speed").requestFocus();
        // Before any run the row shows Not checked yet; its value is found by the row's subtitle
        // text.
        assertEquals("Not checked yet", value(settings, "About 20 seconds; runs only when you press Start"));
        click(find(settings, "About 20 seconds; runs only when you press Start"));
        AlertDialog panel = FullScreenDialog.top(activity);
        TextView verdict = decor(panel).findViewWithTag("speed_test_verdict");
        click(decor(panel).findViewWithTag("speed_test_start"));
        await("the check ends", () -> verdict.getText().toString().startsWith("Streamco's test server could not be reached."));
        // After the failure the start button offers a retry, and the history preference is still
        // empty.
        assertEquals("↻  Try again", ((TextView) decor(panel).findViewWithTag("speed_test_start")).getText().toString());
        assertEquals("", activity.prefs.getString(SpeedTestPanel.HISTORY_KEY, ""));
    }

    /** A whole check against a test server on this machine: ping, download, upload, then the saved result. */
    @Test
    public void aCheckRunsToItsResultAndKeepsItInThePastResults() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the base address;
        // binding to loopback keeps the traffic on this machine.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a long download does not hold up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ping", exchange -> {
            // Length -1 sends headers with no body, which is enough for a timed round trip.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/down", exchange -> {
            // Declares DOWN_CHUNK bytes and writes zero-filled 65536-byte blocks until that many
            // are sent.
            exchange.sendResponseHeaders(200, SpeedTestRunner.DOWN_CHUNK);
            byte[] block = new byte[65536];
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0; sent < SpeedTestRunner.DOWN_CHUNK; sent += block.length) out.write(block);
            } catch (java.io.IOException cut) {
                // the runner cuts a download at the end of its phase
            }
            exchange.close();
        });
        server.createContext("/up", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The whole upload is drained before the reply, so the reply marks when every byte
                // has arrived.
                in.transferTo(OutputStream.nullOutputStream());
                exchange.sendResponseHeaders(200, -1);
            } catch (java.io.IOException cut) {
                // a cut-short upload
            }
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The third argument points the panel at the local server.
            SpeedTestPanel panel = new SpeedTestPanel(activity, activity.prefs,
                    "http://127.0.0.1:" + server.getAddress().getPort());
            panel.show();
            // begin starts the run directly, instead of through the start button used in the first
            // test.
            panel.begin();
            TextView phase = decor(panel.dialog).findViewWithTag("speed_test_phase");
            await("the check finishes", () -> phase.getText().toString().equals("Done · just now"));
            List<SpeedTest.Result> saved = SpeedTest.decode(activity.prefs.getString(SpeedTestPanel.HISTORY_KEY, ""));
            assertEquals(1, saved.size());
            SpeedTest.Result result = saved.get(0);
            // Speeds must be positive, while ping times may be zero on loopback.
            assertTrue(result.down > 0 && result.up > 0 && result.ping >= 0 && result.loadedPing >= 0);
            TextView verdict = decor(panel.dialog).findViewWithTag("speed_test_verdict");
            assertEquals(SpeedTest.verdict(result.down), verdict.getText().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void supportToolsListFiguresFromThisRunWithoutLinks() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String today = DailyScorecard.dayKey(System.currentTimeMillis(), TimeZone.getDefault());
        DailyScorecard card = new DailyScorecard();
        // Seeds 90 minutes watched and one 4,000-millisecond pause of kind APP, committed under
        // SCORECARD before the page opens.
        card.watched(today, 90 * 60_000L);
        card.pause(today, 4_000, PauseCause.Kind.APP);
        activity.prefs.edit().putString(MainActivity.SCORECARD, card.encode()).commit();
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("Lost http://tv.example:8080/live/jo/s3cret/1.ts");
        });
        crash.start();
        // join returns only after the thread has died, so its uncaught exception has been handled
        // before the page is read.
        crash.join();

        openRow(activity, "Support tools", "Memory, playback, network and storage");
        AlertDialog tools = FullScreenDialog.top(activity);
        // The memory report fills in later, so the page text is read only after it appears.
        await("the memory report", () -> Screens.text(tools).contains("MG Media now: "));
        String shown = Screens.text(tools);
        assertTrue(shown.contains(NetworkGate.reportLine()));
        assertTrue(shown.contains("Low-memory warnings from the TV: "));
        assertTrue(shown.contains("settings=") && shown.contains("largeSaves="));
        // The day block must match the scorecard's own line for the seeded day exactly.
        assertTrue(shown.contains("Watching " + DailyScorecard.dayLabel(today) + "\n" + card.day(today).line() + "\n"));
        assertTrue(shown.contains("Last unexpected close"));
        // The link in the exception message is shown as [link], and no part of its path remains on
        // the page.
        assertTrue(shown.contains("IllegalStateException: Lost [link]"));
        assertFalse(shown.contains("s3cret"));
        assertTrue(shown.contains("Playback events"));
    }
}
