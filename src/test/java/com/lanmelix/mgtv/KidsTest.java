/*
 * Runs MainActivity under Robolectric against a local AccountServer. Each test starts the server
 * on a free port, pairs the household client with it before the test runs, and closes it
 * afterwards. The first test walks the Kids hub through its screens: it creates a parent PIN, adds
 * a child, sets a one-hour limit and blocked hours, then reopens the hub with a wrong PIN and then
 * the right one. The second test sets up a child through direct account requests, then checks that
 * channel categories, title approvals from Manage Kids Access and parent-chosen categories reach
 * the child's TV after a pause and resume.
 */
package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.await;
import static com.lanmelix.mgtv.Screens.button;
import static com.lanmelix.mgtv.Screens.decor;
import static com.lanmelix.mgtv.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.AccountServer;

/**
 * From MainActivity against the account service stand-in: the parent hub, Manage
 * Kids Access and the household approvals a child's TV keeps current.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class KidsTest {
    /**
     * Both rules are per test here, so each test gets its own provider state and a fresh app.
     */
    @Rule public final FreshApp fresh = new FreshApp();
    @Rule public final StandIn provider = new StandIn();
    private AccountServer account;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HouseholdClient client;

    @Before public void start() throws Exception {
        // Port 0 lets the system choose a free port; account.port() reports the chosen port, which
        // pairing uses to build the service address.
        account = new AccountServer(new InetSocketAddress("127.0.0.1", 0), "Test household").start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // As the account page does: a new service address, Sign in / Pair TV, approval on the
        // account site, then the account check.
        client = HouseholdClient.get(activity);
        StandIn.pair(client, "http://127.0.0.1:" + account.port());
        // Pairing must end approved, because the household requests in both tests go through this
        // client.
        assertEquals("approved", client.checkStatus().getString("status"));
    }

    @After public void stop() {
        account.close();
    }

    @Test public void hubUnlocksWithTheParentPinAndKeepsAChildsLimitAndHours() throws Exception {
        activity.showKidsHub();
        await(() -> shows("Create a parent PIN"));
        Screens.typeDigits(activity, "2468");
        // The ✓ key confirms the first PIN entry; the repeat entry goes on to the next screen
        // without a ✓ press.
        click("pin_key_\u2713");
        await(() -> shows("Enter the same PIN again"));
        Screens.typeDigits(activity, "2468");
        await(() -> shows("Add a child"));

        click("kids_add");
        ((EditText) decor(top()).findViewWithTag("search_draft")).setText("Mia");
        Screens.click(activity, "Next");
        // The wait checks for two things: that Mia is shown and that the Adding state has cleared.
        click("pick_age_kids");
        await(() -> shows("Mia") && !shows("Adding"));
        UserProfiles.Profile mia = Screens.profile(activity, "Mia");
        assertTrue("a local Kids profile linked to the household child", mia.child);
        // familyId maps the local profile id to the household child id, which forms the kid_ tag
        // clicked next.
        String kid = activity.profiles.familyId(mia.id);
        assertFalse(kid.isEmpty());

        click("kid_" + kid);
        // limit_60 is 60 minutes, shown back as ✓ 1 hour.
        click("limit_60");
        await(() -> shows("✓ 1 hour"));
        click("advanced");
        await(() -> shows("Mia · hours per day"));
        // Blocking one day makes the week uneven, which the final assertion reads back as custom
        // hours.
        click("block_0");
        click("schedule_save");
        await(() -> shows("Remove Mia") && !shows("Mia · hours per day"));
        // The first back leaves the child's page and the second closes the hub, as showing()
        // confirms.
        back();
        back();
        assertFalse(activity.kidsHub.showing());

        // Opened again, the hub asks for the household PIN; a wrong one gets the hub's answer.
        activity.showKidsHub();
        await(() -> shows("Parent PIN"));
        Screens.typeDigits(activity, "1111");
        await(() -> shows("That PIN didn't match. Try again."));
        // After the mismatch the same screen takes a new entry.
        Screens.typeDigits(activity, "2468");
        await(() -> shows("Add a child"));
        // Read back from the household: an hour a day, and Sunday blocked is no single bedtime.
        assertTrue(shows("Mia\nKids\n60 min left today · custom hours"));
    }

    @Test public void titleRequestApprovedInManageKidsAccessReachesTheChildAfterTheRefresh() throws Exception {
        // Saved provider credentials give providerSourceIdentity a value, and approvals are read
        // per source below.
        activity.providerCredentials.save(new CredentialStore.Credentials(provider.base, "demo", "demo-pass"));
        String source = activity.providerSourceIdentity();
        // There are three channels in three categories: the child's categories should keep only
        // Kids, and Adult must still be recorded as adult.
        activity.prefs.edit().putString("channels", new JSONArray()
                .put(channel("401", "Cartoon Corner", "Kids"))
                .put(channel("101", "Stand-in News 24", "News"))
                .put(channel("900", "Late Night", "Adult")).toString()).commit();
        activity.loadLineup();

        // A household child linked on this TV, as the hub makes one, watching now.
        String parent = client.request("kids/setup-pin", new JSONObject().put("pin", "2468")).getString("authorization");
        // PIN setup returns a parent authorization, which is passed as the extra argument to
        // parent-only requests such as creating the profile.
        String kid = client.request("kids/profile", new JSONObject().put("name", "Mia").put("age", "little")
                .put("timeZone", TimeZone.getDefault().getID()), parent).getJSONObject("profile").getString("id");
        // The TV adopts the same PIN, then syncs the account's household children, which produces
        // the linked local Mia profile that the next line switches to.
        activity.profiles.adoptHouseholdPin("2468");
        activity.profiles.syncHouseholdKids(client.request("me", null).getJSONObject("account").getString("id"),
                Collections.singletonList(new String[] {kid, "Mia"}));
        activity.profiles.switchTo(Screens.profile(activity, "Mia").id);
        activity.profileChanged();
        // Right after the switch the lineup is empty; it is rebuilt for the child only when the
        // activity resumes.
        assertTrue(activity.lineup.isEmpty());

        // On resume the child's categories apply: the little ones' channels, never adult ones.
        controller.pause().resume();
        await(() -> activity.lineup.size() == 1);
        assertEquals("Cartoon Corner", activity.lineup.get(0).name);
        // Channel 900 is kept in the adult ids even though it never reaches the lineup.
        assertTrue(activity.prefs.getStringSet("adult_channel_ids", null).contains("900"));

        // The child asks for a title by name, as the Movies & Series page sends it.
        client.request("family/requests", new JSONObject().put("profile", kid)
                .put("content", new JSONObject().put("kind", "title").put("title", "Lighthouse")));
        // The request is still pending, so the TV sees no approvals for this source yet.
        assertEquals(0, activity.profiles.familyApprovals(source, false).length());

        activity.showFamilyControls();
        await(() -> shows("Household parent PIN"));
        Screens.typeDigits(activity, "2468");
        click("pin_key_\u2713");
        await(() -> shows("Mia · Lighthouse"));
        Screens.click(activity, "Mia · Lighthouse");
        Screens.click(activity, "Search");
        // Search opens a list of candidate titles. The first candidate is picked, and its details
        // must show The Lighthouse Keeper before the positive button approves it.
        await(() -> top().getListView() != null && top().getListView().getCount() > 0);
        AlertDialog candidates = top();
        candidates.getListView().performItemClick(null, 0, 0);
        idle();
        await(() -> shows("The Lighthouse Keeper"));
        button(top(), AlertDialog.BUTTON_POSITIVE);
        await(() -> shows("No pending requests."));
        // Discover & Request: the ratings Mia may discover.
        Screens.click(activity, "Mia · Discover & Request");
        await(() -> shows("Mia · Discovery ratings"));
        Screens.click(activity, "Enable Discover & Request");
        Screens.click(activity, "TV-Y");
        button(top(), AlertDialog.BUTTON_POSITIVE);
        await(() -> shows("Parent controls"));
        // This is checked directly on the account service with the parent authorization, not on
        // the TV.
        assertTrue(client.request("family/parent/discovery?profile=" + kid, null, parent).getBoolean("enabled"));
        Screens.click(activity, "Close");

        // The approval reaches the TV asynchronously, so the test waits until familyApprovals
        // lists exactly one entry.
        await(() -> activity.profiles.familyApprovals(source, false).length() == 1);
        JSONObject approved = activity.profiles.familyApprovals(source, false).getJSONObject(0);
        // The request by name resolved to movie id 1001, and allowsVod accepts an item that has
        // only that id set.
        assertEquals("1001", approved.getString("id"));
        assertEquals("The Lighthouse Keeper", approved.getString("title"));
        VodCatalog.Item movie = new VodCatalog.Item();
        movie.id = "1001";
        assertTrue("the approved movie is the child's to watch", activity.profiles.allowsVod(movie));

        // Categories a parent chooses replace the age's suggestions on the child's TV.
        client.request("kids/settings", new JSONObject().put("profile", kid)
                .put("categories", new JSONArray().put("news")), parent);
        // Once the parent chooses the news category, only channel 101 remains after the next
        // resume.
        controller.pause().resume();
        await(() -> activity.lineup.size() == 1 && activity.lineup.get(0).id.equals("101"));
    }

    private static JSONObject channel(String id, String name, String category) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("category", category);
    }

    /**
     * Returns the topmost full-screen dialog and fails the test if none is showing.
     */
    private AlertDialog top() {
        AlertDialog top = FullScreenDialog.top(activity);
        assertNotNull(top);
        return top;
    }

    /**
     * Matches text anywhere in the screen text, as a substring.
     */
    private boolean shows(String text) {
        return Screens.screen(activity).contains(text);
    }

    private void back() {
        Screens.press(top(), KeyEvent.KEYCODE_BACK);
    }

    /**
     * Idles first so pending UI work settles, then looks in the top dialog and fails with a dump
     * of the screen text if the tag is missing.
     */
    private void click(String tag) {
        idle();
        View view = decor(top()).findViewWithTag(tag);
        assertNotNull(tag + " on screen:\n" + Screens.screen(activity), view);
        Screens.click(view);
    }
}
