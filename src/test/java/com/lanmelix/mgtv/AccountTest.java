/*
 * Drives the account page of a freshly set up MainActivity against a local AccountServer. The test
 * points the app at that server through the advanced setup dialogs, then pairs by the code the
 * page shows and approves that code on the server. It then checks the account cards and that the
 * page hands on by closing. Last, it shows that a start is refused at the access check, and that
 * signing out from there clears the remembered pairing.
 */
package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.await;
import static com.lanmelix.mgtv.Screens.button;
import static com.lanmelix.mgtv.Screens.click;
import static com.lanmelix.mgtv.Screens.decor;
import static com.lanmelix.mgtv.Screens.first;
import static com.lanmelix.mgtv.Screens.idle;
import static com.lanmelix.mgtv.Screens.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.net.InetSocketAddress;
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

/** The account page pairs this TV with the account service; playback stops at the access check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AccountTest {
    @Rule public final FreshApp fresh = new FreshApp();
    private AccountServer server;

    @Before public void start() throws Exception {
        // Port 0 lets the system choose a free loopback port, so the address is always built from
        // server.port(). "Test household" is the name the account cards are later checked for.
        server = new AccountServer(new InetSocketAddress("127.0.0.1", 0), "Test household").start();
    }

    @After public void stop() {
        // A new server is started before each test, so each one is closed after it.
        server.close();
    }

    @Test
    public void pairsByCodeShowsTheAccountThenRefusesPlaybackAndSignsOut() throws Exception {
        // setup() takes the activity through create, start and resume, so the account page exists
        // when activity.account is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HouseholdPanel page = activity.account;
        // The page loads on its own, so the clicks wait until busy goes false.
        await(() -> !page.busy);

        // Advanced account setup › Edit service address, as a user types it.
        click(page.dialog, "Advanced account setup");
        // The neutral button of the advanced setup dialog is the "Edit service address" step.
        button(FullScreenDialog.top(activity), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog address = FullScreenDialog.top(activity);
        first(decor(address), EditText.class).setText("http://127.0.0.1:" + server.port());
        // The first positive button saves the typed address. The second confirms the setup dialog
        // underneath, after which the status reports the save.
        button(address, AlertDialog.BUTTON_POSITIVE);
        button(FullScreenDialog.top(activity), AlertDialog.BUTTON_POSITIVE);
        await(() -> page.status.getText().toString().contains("Account service saved"));

        click(page.dialog, "Sign in / Pair TV");
        // The page is pending with busy false once a pairing code has been issued and is awaiting
        // approval.
        await(() -> page.pending && !page.busy);
        assertEquals(View.VISIBLE, page.pairQr.getVisibility());
        assertNotNull(page.pairQr.getDrawable());
        // The code follows a "TV code:" line as two groups of five uppercase hex digits joined by
        // a hyphen.
        Matcher code = Pattern.compile("TV code:\n([0-9A-F]{5}-[0-9A-F]{5})").matcher(page.status.getText());
        assertTrue(page.status.getText().toString(), code.find());

        // The approval happens on the server side, so the app must notice it by itself; the looper
        // is then run for 3 seconds.
        StandIn.approve("http://127.0.0.1:" + server.port(), code.group(1));
        idleFor(3_000);
        await(() -> page.summaryHost.getVisibility() == View.VISIBLE);
        String cards = Screens.text(page.summaryHost);
        assertTrue(cards, cards.contains("Test household") && cards.contains("Trial not started"));
        // First run: with no TV source yet, the verified pairing hands on at once.
        idleFor(700);
        // After 700 ms more, the closed dialog shows that the verified pairing handed on.
        assertFalse(page.dialog.isShowing());

        // The stand-in never grants access: a start stops at the check with the code's message.
        assertFalse(activity.accessAllowed());
        // The refusal dialog is only on top after the looper runs, so idle() comes before it is
        // read.
        idle();
        AlertDialog refused = FullScreenDialog.top(activity);
        // The expected text is taken from the client's own accessMessage() rather than written
        // out.
        assertTrue(Screens.text(refused).contains(HouseholdClient.get(activity).accessMessage()));
        click(refused, "Account");
        // The panel is read again after the Account button, so the test works on whatever panel
        // that button opened.
        HouseholdPanel again = activity.account;
        await(() -> !again.busy && again.summaryHost.getVisibility() == View.VISIBLE);

        // The first click opens a confirmation, and the second click, on the top dialog, confirms
        // it.
        click(again.dialog, "Sign out");
        click(FullScreenDialog.top(activity), "Sign out");
        await(() -> !again.busy);
        assertEquals("Signed out. Your TV sources and profiles are kept.", again.status.getText().toString());
        assertEquals(View.VISIBLE, again.pairButton.getVisibility());
        assertFalse(HouseholdClient.get(activity).rememberedPairing());
    }
}
