package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.AccountServer;

/** J46 Settings home and J47 Help, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsTest {

    @Rule public final FreshApp fresh = new FreshApp();

    @Test
    public void theSettingsKeyOpensEverySectionAndRowsHoldTheirValuesAfterARestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        String guest = first.get().profiles.create("Guest");
        AlertDialog settings = openSettings(first.get());
        String shown = Screens.text(settings.getWindow().getDecorView());
        for (String section : new String[] {"TV Sources", "Channels & Guide", "Picture & Sound", "Account",
                "Profiles", "Check internet speed", "Updates", "Help", "Support tools"}) {
            assertTrue(section, shown.contains(section));
        }
        find(settings, "Picture & Sound").requestFocus();
        assertEquals("Automatic", value(settings, "Fill the screen"));
        click(find(settings, "Fill the screen"));
        click(find(settings, "Match frame rate"));
        first.get().setCaptions(true);
        assertEquals("Original size", value(settings, "Fill the screen"));
        assertEquals("On", value(settings, "Match frame rate"));
        find(settings, "Account").requestFocus();
        AlertDialog under = FullScreenDialog.top(first.get());
        click(find(settings, "Account & Subscription"));
        AlertDialog account = FullScreenDialog.top(first.get());
        assertTrue(account != under && Screens.text(account.getWindow().getDecorView())
                .contains("Account & Subscription"));
        first.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        settings = openSettings(again);
        find(settings, "Picture & Sound").requestFocus();
        assertEquals("Original size", value(settings, "Fill the screen"));
        assertEquals("On", value(settings, "Match frame rate"));
        assertTrue(value(settings, "Captions").startsWith("On"));
        settings.dismiss();
        // Captions belong to the profile; filling the screen to the TV.
        again.profiles.switchTo(guest);
        settings = openSettings(again);
        find(settings, "Picture & Sound").requestFocus();
        assertEquals("Off", value(settings, "Captions"));
        assertEquals("Original size", value(settings, "Fill the screen"));
    }

    @Test
    public void helpAnswersATopicAndAnEmptyReportStillReachesTheAccountService() throws Exception {
        try (AccountServer server = new AccountServer(new InetSocketAddress("127.0.0.1", 0), "Test household").start()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            pair(activity, "http://127.0.0.1:" + server.port());
            AlertDialog settings = openSettings(activity);
            find(settings, "Help").requestFocus();
            click(find(settings, "Answers that work without the internet"));
            AlertDialog help = FullScreenDialog.top(activity);
            find(help, "Troubleshooting").requestFocus();
            String answers = Screens.text(help.getWindow().getDecorView());
            assertTrue(answers.contains("Why does a channel sometimes buffer?"));
            // The help site can't be reached here; its QR code shows all the same.
            ArrayList<View> qr = new ArrayList<>();
            help.getWindow().getDecorView().findViewsWithText(qr, "Scan for more help at brightcast.example/help",
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertEquals(View.VISIBLE, qr.get(0).getVisibility());

            TextView report = (TextView) find(help, "Report a problem");
            click(report);
            AlertDialog confirm = FullScreenDialog.top(activity);
            click(find(confirm, "Send report"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Report sent \u2713", report.getText().toString());
            await("the report reaches the account service", () -> ShadowLog.getLogsForTag("MGMediaReport").stream()
                    .anyMatch(line -> line.msg.equals("problem_report_sent kind=manual")));
        }
    }

    /** Pairs this TV with the account stand-in as the account page does: service address, code, approval. */
    static void pair(MainActivity activity, String address) throws Exception {
        HouseholdClient client = HouseholdClient.get(activity);
        client.replaceService(address);
        String code = client.request("pair", new JSONObject().put("name", "Test TV")).getString("code");
        HttpURLConnection approve = (HttpURLConnection) new URL(address + "/account/approve").openConnection();
        approve.setRequestMethod("POST");
        approve.setDoOutput(true);
        try (OutputStream out = approve.getOutputStream()) {
            out.write(("code=" + code).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, approve.getResponseCode());
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog openSettings(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SETTINGS));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SETTINGS));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog settings = FullScreenDialog.top(activity);
        assertNotNull(settings);
        assertTrue(Screens.text(settings.getWindow().getDecorView()).startsWith("Settings\n"));
        return settings;
    }

    /** The focusable row or button that shows this text. */
    static View find(AlertDialog dialog, String text) {
        View found = find(dialog.getWindow().getDecorView(), text);
        if (found == null) fail("not shown: " + text);
        while (!found.isFocusable()) found = (View) found.getParent();
        return found;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View inner = find(group.getChildAt(i), text);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    /** The value a settings row shows: its last text. */
    static String value(AlertDialog dialog, String title) {
        String[] texts = Screens.text(find(dialog, title)).split("\n");
        return texts[texts.length - 1];
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 40_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
