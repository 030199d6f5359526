package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccountServer;

/** J38: the account page pairs this TV with the account service; playback stops at the access check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AccountTest {
    @Rule public final FreshApp fresh = new FreshApp();
    private AccountServer server;

    @Before public void start() throws Exception {
        server = new AccountServer(new InetSocketAddress("127.0.0.1", 0), "Test household").start();
    }

    @After public void stop() {
        server.close();
    }

    @Test
    public void pairsByCodeShowsTheAccountThenRefusesPlaybackAndSignsOut() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HouseholdPanel page = activity.account;
        settle(() -> !page.busy);

        // Advanced account setup › Edit service address, as a user types it.
        click(page.dialog, "Advanced account setup");
        press(FullScreenDialog.top(activity), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog address = FullScreenDialog.top(activity);
        EditText field = (EditText) first(address.getWindow().getDecorView(), EditText.class);
        field.setText("http://127.0.0.1:" + server.port());
        press(address, AlertDialog.BUTTON_POSITIVE);
        press(FullScreenDialog.top(activity), AlertDialog.BUTTON_POSITIVE);
        settle(() -> page.status.getText().toString().contains("Account service saved"));

        click(page.dialog, "Sign in / Pair TV");
        settle(() -> page.pending && !page.busy);
        assertEquals(View.VISIBLE, page.pairQr.getVisibility());
        assertNotNull(page.pairQr.getDrawable());
        Matcher code = Pattern.compile("TV code:\n([0-9A-F]{5}-[0-9A-F]{5})").matcher(page.status.getText());
        assertTrue(page.status.getText().toString(), code.find());

        approve(code.group(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle(() -> page.summaryHost.getVisibility() == View.VISIBLE);
        String cards = Screens.text(page.summaryHost);
        assertTrue(cards, cards.contains("Test household") && cards.contains("Trial not started"));
        // First run: with no TV source yet, the verified pairing hands on at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(page.dialog.isShowing());

        // The stand-in never grants access: a start stops at the check with the code's message.
        assertFalse(activity.accessAllowed());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog refused = FullScreenDialog.top(activity);
        assertTrue(Screens.text(refused.getWindow().getDecorView())
                .contains(HouseholdClient.get(activity).accessMessage()));
        click(refused, "Account");
        HouseholdPanel again = activity.account;
        settle(() -> !again.busy && again.summaryHost.getVisibility() == View.VISIBLE);

        click(again.dialog, "Sign out");
        click(FullScreenDialog.top(activity), "Sign out");
        settle(() -> !again.busy);
        assertEquals("Signed out. Your TV sources and profiles are kept.", again.status.getText().toString());
        assertEquals(View.VISIBLE, again.pairButton.getVisibility());
        assertFalse(HouseholdClient.get(activity).rememberedPairing());
    }

    /** Runs the main looper until background work has landed and done holds. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** Presses the shown view labelled text in a dialog. */
    static void click(AlertDialog dialog, String text) {
        View view = labelled(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View labelled(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static View first(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The stand-in's approval step: the household member enters the TV's code. */
    private void approve(String code) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.port() + "/account/approve").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) { out.write(("code=" + code).getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, connection.getResponseCode());
    }
}
