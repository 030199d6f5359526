/*
 * Starts MainActivity on a fresh install and checks two things: the account dialog is on top
 * first, and backing out of it leaves the guide showing its no-source message.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app starts on the account page while the TV has no access, then shows its guide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartTest {
    @Rule public final FreshApp fresh = new FreshApp();

    @Test
    public void firstRunShowsTheAccountPageThenTheGuide() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idle();
        AlertDialog account = FullScreenDialog.top(activity);
        assertNotNull("the account page comes first", account);
        assertTrue(Screens.text(account).contains("Account & Subscription"));

        // The expected status text shows that the guide is reached with no channels loaded.
        Screens.press(account, KeyEvent.KEYCODE_BACK);
        assertEquals("Connect a TV source to see your channels.", activity.guideStatus.getText().toString());
    }
}
