package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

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
import standin.ProviderServer;

/**
 * J41, J42 and J44 from MainActivity against the account service stand-in: the parent hub, Manage
 * Kids Access and the household approvals a child's TV keeps current.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class KidsTest {
    private AccountServer account;
    private String address;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HouseholdClient client;

    @Rule public final FreshApp fresh = new FreshApp();

    @Before public void start() throws Exception {
        account = new AccountServer(new InetSocketAddress("127.0.0.1", 0), "Test household").start();
        address = "http://127.0.0.1:" + account.port();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // As the account page does: a new service address, Sign in / Pair TV, approval on the
        // account site, then the account check.
        client = HouseholdClient.get(activity);
        client.replaceService(address);
        client.configure(client.address());
        String code = client.request("pair", new JSONObject().put("name", "Living room")).getString("code");
        post("/account/approve", "code=" + code);
        assertEquals("approved", client.checkStatus().getString("status"));
    }

    @After public void stop() {
        account.close();
    }

    @Test public void hubUnlocksWithTheParentPinAndKeepsAChildsLimitAndHours() throws Exception {
        activity.showKidsHub();
        waitFor(() -> shows("Create a parent PIN"));
        type("2468");
        click("pin_key_\u2713");
        waitFor(() -> shows("Enter the same PIN again"));
        type("2468");
        waitFor(() -> shows("Add a child"));

        click("kids_add");
        ((EditText) top().getWindow().getDecorView().findViewWithTag("search_draft")).setText("Mia");
        press("Next");
        click("pick_age_kids");
        waitFor(() -> shows("Mia") && !shows("Adding"));
        UserProfiles.Profile mia = profile("Mia");
        assertTrue("a local Kids profile linked to the household child", mia.child);
        String kid = activity.profiles.familyId(mia.id);
        assertFalse(kid.isEmpty());

        click("kid_" + kid);
        click("limit_60");
        waitFor(() -> shows("✓ 1 hour"));
        click("advanced");
        waitFor(() -> shows("Mia · hours per day"));
        click("block_0");
        click("schedule_save");
        waitFor(() -> shows("Remove Mia") && !shows("Mia · hours per day"));
        back();
        back();
        assertFalse(activity.kidsHub.showing());

        // Opened again, the hub asks for the household PIN; a wrong one gets the hub's answer.
        activity.showKidsHub();
        waitFor(() -> shows("Parent PIN"));
        type("1111");
        waitFor(() -> shows("That PIN didn't match. Try again."));
        type("2468");
        waitFor(() -> shows("Add a child"));
        // Read back from the household: an hour a day, and Sunday blocked is no single bedtime.
        assertTrue(shows("Mia\nKids\n60 min left today · custom hours"));
    }

    @Test public void titleRequestApprovedInManageKidsAccessReachesTheChildAfterTheRefresh() throws Exception {
        ProviderServer provider = new ProviderServer(Paths.get("stubs/provider-data"), Paths.get("target/standin-media"));
        try {
            activity.providerCredentials.save(new CredentialStore.Credentials(
                    "http://127.0.0.1:" + provider.start(0), "demo", "demo-pass"));
            String source = activity.providerSourceIdentity();
            activity.prefs.edit().putString("channels", new JSONArray()
                    .put(channel("401", "Cartoon Corner", "Kids"))
                    .put(channel("101", "Stand-in News 24", "News"))
                    .put(channel("900", "Late Night", "Adult")).toString()).commit();
            activity.loadLineup();

            // A household child linked on this TV, as the hub makes one, watching now.
            String parent = client.request("kids/setup-pin", new JSONObject().put("pin", "2468")).getString("authorization");
            String kid = client.request("kids/profile", new JSONObject().put("name", "Mia").put("age", "little")
                    .put("timeZone", TimeZone.getDefault().getID()), parent).getJSONObject("profile").getString("id");
            activity.profiles.adoptHouseholdPin("2468");
            activity.profiles.syncHouseholdKids(client.request("me", null).getJSONObject("account").getString("id"),
                    Collections.singletonList(new String[] {kid, "Mia"}));
            activity.profiles.switchTo(profile("Mia").id);
            activity.profileChanged();
            assertTrue(activity.lineup.isEmpty());

            // On resume the child's categories apply: the little ones' channels, never adult ones.
            controller.pause().resume();
            waitFor(() -> activity.lineup.size() == 1);
            assertEquals("Cartoon Corner", activity.lineup.get(0).name);
            assertTrue(activity.prefs.getStringSet("adult_channel_ids", null).contains("900"));

            // The child asks for a title by name, as the Movies & Series page sends it.
            client.request("family/requests", new JSONObject().put("profile", kid)
                    .put("content", new JSONObject().put("kind", "title").put("title", "Lighthouse")));
            assertEquals(0, activity.profiles.familyApprovals(source, false).length());

            activity.showFamilyControls();
            waitFor(() -> shows("Household parent PIN"));
            type("2468");
            click("pin_key_\u2713");
            waitFor(() -> shows("Mia · Lighthouse"));
            press("Mia · Lighthouse");
            press("Search");
            waitFor(() -> top().getListView() != null && top().getListView().getCount() > 0);
            AlertDialog candidates = top();
            candidates.getListView().performItemClick(null, 0, 0);
            idle();
            waitFor(() -> shows("The Lighthouse Keeper"));
            top().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> shows("No pending requests."));
            press("Close");

            waitFor(() -> activity.profiles.familyApprovals(source, false).length() == 1);
            JSONObject approved = activity.profiles.familyApprovals(source, false).getJSONObject(0);
            assertEquals("1001", approved.getString("id"));
            assertEquals("The Lighthouse Keeper", approved.getString("title"));
            VodCatalog.Item movie = new VodCatalog.Item();
            movie.id = "1001";
            assertTrue("the approved movie is the child's to watch", activity.profiles.allowsVod(movie));

            // Categories a parent chooses replace the age's suggestions on the child's TV.
            client.request("kids/settings", new JSONObject().put("profile", kid)
                    .put("categories", new JSONArray().put("news")), parent);
            controller.pause().resume();
            waitFor(() -> activity.lineup.size() == 1 && activity.lineup.get(0).id.equals("101"));
        } finally {
            provider.stop();
        }
    }

    private static JSONObject channel(String id, String name, String category) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("category", category);
    }

    private UserProfiles.Profile profile(String name) {
        for (UserProfiles.Profile profile : activity.profiles.list()) if (profile.name.equals(name)) return profile;
        throw new AssertionError("no profile " + name);
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the background work and the main looper run until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out; on screen:\n" + screen());
            Thread.sleep(20);
        }
    }

    private AlertDialog top() {
        AlertDialog top = FullScreenDialog.top(activity);
        assertNotNull(top);
        return top;
    }

    private String screen() {
        AlertDialog top = FullScreenDialog.top(activity);
        return top == null ? "" : Screens.text(top.getWindow().getDecorView());
    }

    private boolean shows(String text) { return screen().contains(text); }

    /** Digits from the remote's number keys. */
    private void type(String digits) {
        for (char digit : digits.toCharArray()) {
            int code = KeyEvent.KEYCODE_0 + (digit - '0');
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        idle();
    }

    private void back() {
        AlertDialog top = top();
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void click(String tag) {
        idle();
        View view = top().getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull(tag + " on screen:\n" + screen(), view);
        view.performClick();
        idle();
    }

    /** Selects the button with this label on the top page. */
    private void press(String label) {
        idle();
        ArrayList<View> found = new ArrayList<>();
        top().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((TextView) view).getText().toString().equals(label)) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + label + " on screen:\n" + screen());
    }

    private void post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, connection.getResponseCode());
    }
}
