/*
 * Drives the Settings home and Help pages through the real activity under Robolectric, as a
 * TV-sized landscape screen. The first test changes picture options by clicking settings rows,
 * then rebuilds the activity to check that they persisted and which of them follow the profile.
 * The second test sends a manual problem report through Help against a local AccountServer and
 * waits for the log line that confirms delivery. Screens helpers do the finding, clicking and
 * looper idling, and each assertion reads the text of visible views.
 */
package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.await;
import static com.lanmelix.mgtv.Screens.click;
import static com.lanmelix.mgtv.Screens.find;
import static com.lanmelix.mgtv.Screens.idle;
import static com.lanmelix.mgtv.Screens.openRow;
import static com.lanmelix.mgtv.Screens.openSettings;
import static com.lanmelix.mgtv.Screens.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.AccountServer;

/** Settings home and Help, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsTest {

    @Rule public final FreshApp fresh = new FreshApp();

    @Test
    public void theSettingsKeyOpensEverySectionAndRowsHoldTheirValuesAfterARestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // The id that create returns is kept so that switchTo can select this profile after the
        // restart. The activity stays on the active profile until then.
        String guest = first.get().profiles.create("Guest");
        // openSettings presses the Settings key and asserts that the top dialog's text starts with
        // "Settings", so the check below only has to confirm that each section title appears.
        AlertDialog settings = openSettings(first.get());
        String shown = Screens.text(settings);
        for (String section : new String[] {"TV Sources", "Channels & Guide", "Picture & Sound", "Account",
                "Profiles", "Check internet speed", "Updates", "Help", "Support tools"}) {
            assertTrue(section, shown.contains(section));
        }
        // Rows are read only after their section has focus. value returns the last text line of
        // the focusable row, for example "Automatic" under the title "Fill the screen".
        find(settings, "Picture & Sound").requestFocus();
        assertEquals("Automatic", value(settings, "Fill the screen"));
        // Each click changes the row once: "Fill the screen" goes from Automatic to Original size
        // and "Match frame rate" goes to On, as the assertions below check.
        click(find(settings, "Fill the screen"));
        click(find(settings, "Match frame rate"));
        // Captions are switched on through the activity method rather than a row click. The
        // restarted activity must still show them on.
        first.get().setCaptions(true);
        assertEquals("Original size", value(settings, "Fill the screen"));
        assertEquals("On", value(settings, "Match frame rate"));
        find(settings, "Account").requestFocus();
        // The dialog on top is recorded before the click so the check below can prove that a new
        // dialog opened above Settings, rather than the text merely appearing on the same page.
        AlertDialog under = FullScreenDialog.top(first.get());
        click(find(settings, "Account & Subscription"));
        AlertDialog account = FullScreenDialog.top(first.get());
        assertTrue(account != under && Screens.text(account)
                .contains("Account & Subscription"));
        // The first activity is fully destroyed, so the second instance can only see the values
        // the app stored, not state held in memory.
        first.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        settings = openSettings(again);
        find(settings, "Picture & Sound").requestFocus();
        assertEquals("Original size", value(settings, "Fill the screen"));
        assertEquals("On", value(settings, "Match frame rate"));
        // startsWith is used because the Captions row may show more than the bare word after On.
        assertTrue(value(settings, "Captions").startsWith("On"));
        settings.dismiss();
        // Captions belong to the profile; filling the screen to the TV.
        again.profiles.switchTo(guest);
        // Settings is reopened under the Guest profile. Captions read Off because that profile
        // never turned them on, while Fill the screen keeps the value stored for the TV.
        settings = openSettings(again);
        find(settings, "Picture & Sound").requestFocus();
        assertEquals("Off", value(settings, "Captions"));
        assertEquals("Original size", value(settings, "Fill the screen"));
    }

    @Test
    public void helpAnswersATopicAndAnEmptyReportStillReachesTheAccountService() throws Exception {
        // Port 0 lets the system pick a free port, which server.port() then reports. The
        // try-with-resources block closes the server when the test ends.
        try (AccountServer server = new AccountServer(new InetSocketAddress("127.0.0.1", 0), "Test household").start()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The activity's HouseholdClient is paired with the local server's address before any
            // report is sent.
            StandIn.pair(HouseholdClient.get(activity), "http://127.0.0.1:" + server.port());
            openRow(activity, "Help", "Answers that work without the internet");
            AlertDialog help = FullScreenDialog.top(activity);
            // Focusing the Troubleshooting section makes its answers visible, so the collected
            // text includes the question checked below.
            find(help, "Troubleshooting").requestFocus();
            String answers = Screens.text(help);
            assertTrue(answers.contains("Why does a channel sometimes buffer?"));
            // The help site can't be reached here; its QR code shows all the same.
            ArrayList<View> qr = new ArrayList<>();
            // With FIND_VIEWS_WITH_CONTENT_DESCRIPTION, views are matched by their content
            // description. qr.get(0) fails the test if no view carries that description.
            Screens.decor(help).findViewsWithText(qr, "Scan for more help at brightcast.example/help",
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertEquals(View.VISIBLE, qr.get(0).getVisibility());

            // find returns the nearest focusable view. The cast holds only because the Report a
            // problem row is itself that TextView, and the same object is read again after
            // sending.
            TextView report = (TextView) find(help, "Report a problem");
            click(report);
            AlertDialog confirm = FullScreenDialog.top(activity);
            click(find(confirm, "Send report"));
            idle();
            // The row's own text changes once the confirmation is sent, even though the report has
            // not yet reached the server.
            assertEquals("Report sent \u2713", report.getText().toString());
            // Delivery happens in the background, so await keeps running the main looper until the
            // log tag shows that the manual report was sent.
            await("the report reaches the account service", () -> ShadowLog.getLogsForTag("MGMediaReport").stream()
                    .anyMatch(line -> line.msg.equals("problem_report_sent kind=manual")));
        }
    }
}
