/*
 * Robolectric UI tests of the profile panel on MainActivity. The first drives the whole life of
 * one profile: adding it, making it a child profile behind a new parent PIN, switching to it and
 * back with that PIN, changing the PIN under Manage profiles, and removing it. The second seeds
 * three channels and checks which ones a parent may approve and which a child profile finally
 * sees. The helpers read the activity field, so every test assigns it first.
 */
package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.await;
import static com.lanmelix.mgtv.Screens.button;
import static com.lanmelix.mgtv.Screens.choose;
import static com.lanmelix.mgtv.Screens.click;
import static com.lanmelix.mgtv.Screens.decor;
import static com.lanmelix.mgtv.Screens.first;
import static com.lanmelix.mgtv.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Who's watching and managing profiles; a Kids profile sees only what a parent approved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ProfilesTest {
    @Rule public final FreshApp fresh = new FreshApp();
    /**
     * The type and top helpers read this field, so a test has to assign it before calling them.
     */
    private MainActivity activity;

    @Test
    public void profilesAreCreatedSwitchedWithThePinAndRemoved() throws Exception {
        activity = started();
        activity.showProfiles(activity::openGuide);
        ProfilePanel panel = activity.profilePanel;

        // Add profile › Adult profile on this TV, named Sam.
        panel.body.findViewWithTag("profile_add").performClick();
        // Adding offers a choice of profile kind and then a name dialog whose positive button
        // creates the profile.
        choose(top(), "Adult profile on this TV");
        AlertDialog name = top();
        first(decor(name), EditText.class).setText("Sam");
        button(name, AlertDialog.BUTTON_POSITIVE);
        // Profile rows carry the tag "profile_" plus the profile id, so the id is looked up by
        // name and used for every later row click.
        String sam = Screens.profile(activity, "Sam").id;

        // Making Sam a Kids profile asks for a new parent PIN first, twice.
        panel.body.findViewWithTag("profile_" + sam).performClick();
        choose(top(), "Make child profile");
        // The eight-digit PIN is typed twice, the second time as confirmation.
        type("24682468");
        type("24682468");
        // The child flag is read from the stored profile list, not from the screen.
        await(() -> activity.profiles.list().stream().anyMatch(p -> p.id.equals(sam) && p.child));
        click(panel.dialog, "Back");

        panel.body.findViewWithTag("profile_" + sam).performClick();
        // Clicking a profile row in the picker switches to it and closes the panel.
        await(() -> !panel.dialog.isShowing());
        assertEquals(sam, activity.profiles.activeId());

        // Leaving the Kids profile takes the parent PIN; a wrong one gets the code's answer.
        activity.showProfiles(activity::openGuide);
        ProfilePanel who = activity.profilePanel;
        who.body.findViewWithTag("profile_default").performClick();
        // A wrong PIN keeps the pad open with the refusal text and leaves the child profile
        // active.
        AlertDialog pad = type("11112222");
        await(() -> Screens.text(pad).contains("Parent PIN required to leave this child profile."));
        assertEquals(sam, activity.profiles.activeId());
        type("24682468");
        await(() -> !who.dialog.isShowing());
        assertEquals("default", activity.profiles.activeId());

        // Manage profiles › Sam › Remove profile.
        activity.showProfiles(activity::openGuide);
        ProfilePanel manage = activity.profilePanel;
        click(manage.dialog, "Manage profiles");
        // Manage profiles sits behind the parent PIN, so the pad appears before the management
        // subtitle does.
        type("24682468");
        await(() -> manage.subtitle.getText().toString().equals("Choose a profile to change it"));
        // Manage profiles › Parent PIN sets a new parent PIN, typed twice.
        click(manage.dialog, "Parent PIN");
        type("13571357");
        type("13571357");
        // The stored PIN is salted, so it is checked with ProfilePin.matches instead of being
        // compared as text.
        await(() -> ProfilePin.matches("13571357", activity.prefs.getString("profile_parent_pin", "")));
        manage.body.findViewWithTag("profile_" + sam).performClick();
        choose(top(), "Remove profile");
        click(top(), "Remove");
        assertNull(manage.body.findViewWithTag("profile_" + sam));
        // Only the default profile is left after the removal.
        assertEquals(1, activity.profiles.list().size());
    }

    @Test
    public void aKidsProfileSeesOnlyItsApprovedChannelsAndNeverAnAdultOne() throws Exception {
        // The channels are written to storage before the activity starts, so the lineup is built
        // from these three.
        SplitPreferences.of(RuntimeEnvironment.getApplication()).edit()
                .putString("channels", "[{\"id\":\"401\",\"name\":\"Cartoon Corner\",\"category\":\"Kids\"},"
                        + "{\"id\":\"101\",\"name\":\"Stand-in News 24\",\"category\":\"News\"},"
                        + "{\"id\":\"900\",\"name\":\"Late Night\",\"category\":\"Adults only\"}]").commit();
        activity = started();
        assertEquals(3, activity.lineup.size());
        List<String> offered = new ArrayList<>();
        for (ProfilePanel.Choice choice : activity.channelChoices()) offered.add(choice.id);
        // The "Adults only" channel 900 is missing from the choices a parent is given.
        assertEquals(Arrays.asList("401", "101"), offered);

        UserProfiles parent = activity.profiles;
        parent.setParentPin("2468");
        String mia = parent.create("Mia");
        parent.setChild(mia, true);
        // Channel 900 is approved anyway, to show that an approval alone does not let an adult
        // channel through.
        parent.approve(mia, "channels", new HashSet<>(Arrays.asList("401", "900")));
        activity.showProfiles(activity::openGuide);
        activity.profilePanel.body.findViewWithTag("profile_" + mia).performClick();
        await(() -> !activity.profilePanel.dialog.isShowing());

        // The child lineup holds only 401: the news channel was never approved, and 900 is left
        // out despite its approval.
        assertEquals(1, activity.lineup.size());
        assertEquals("401", activity.lineup.get(0).id);
        String guide = Screens.text(activity.guide);
        assertTrue(guide, guide.contains("Cartoon Corner"));
        assertFalse(guide, guide.contains("Late Night") || guide.contains("News"));
    }

    /** The app started, its first account page closed with Back. */
    private static MainActivity started() {
        MainActivity activity = Screens.start();
        // The account page is expected to be closed already; a page still showing would cover the
        // dialogs the tests reach for.
        assertFalse(activity.account.dialog.isShowing());
        return activity;
    }

    /** Types a PIN on the pad on screen with the remote's number keys. */
    private AlertDialog type(String pin) {
        // This fails early if the top dialog is not the PIN pad, so a wrong screen shows up here
        // rather than as a later timeout.
        assertNotNull(decor(top()).findViewWithTag("pin_pad"));
        return Screens.typeDigits(activity, pin);
    }

    /** The dialog on top once the screen has settled. */
    private AlertDialog top() {
        // The pending UI work is run first, so a dialog that was just opened is the one returned.
        idle();
        return FullScreenDialog.top(activity);
    }
}
