package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.awaitInTime;
import static com.lanmelix.mgtv.Screens.awaitPage;
import static com.lanmelix.mgtv.Screens.click;
import static com.lanmelix.mgtv.Screens.decor;
import static com.lanmelix.mgtv.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.provider.Settings;
import android.widget.Button;

import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AccountServer;

/**
 * Against the account service stand-in: the allowance MainActivity keeps for a child linked to
 * household Kids controls. A start asks the access check first, which refuses it here; behind it the
 * allowance grants, or blocks with its reason.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class KidsAllowanceTest {
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();
    private AccountServer account;
    private MainActivity activity;
    private HouseholdClient client;
    private String kid, parent;

    /** Mia, a household Kids profile linked on this TV, watches; a parent approved one movie for her. */
    @Before public void miaWatches() throws Exception {
        account = new AccountServer(new InetSocketAddress("127.0.0.1", 0), "Test household").start();
        StandIn.linkKid("http://127.0.0.1:" + account.port(), "Mia");
        // Allocations are tied to this boot of the TV.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        activity = provider.signedIn();
        client = HouseholdClient.get(activity);
        kid = activity.profiles.familyId();
        parent = client.request("family/parent/unlock", new JSONObject().put("pin", "2468")).getString("authorization");
        String asked = client.request("family/requests", new JSONObject().put("profile", kid)
                .put("content", movie("1001", "The Lighthouse Keeper").json())).getString("id");
        client.request("family/parent/requests/decide", new JSONObject().put("id", asked).put("approve", true)
                .put("scope", "ongoing"), parent);
    }

    @After public void stop() {
        account.close();
    }

    @Test public void aStartAsksTheAccessCheckFirstAndTheAllowanceGrantsAnApprovedMovie() throws Exception {
        hours(new JSONArray().put(0).put(1440));
        assertTrue(activity.kidsAccess.matches(activity.profiles.activeId(), activity.profiles.familyHousehold(),
                kid, client.prefs.getString("registered_device_id", "")));

        // Play, as the browser asks it: the access check refuses, and no viewing time is taken.
        activity.showVod("movies");
        VodCatalog.Item film = new VodCatalog.Item();
        film.id = "1001";
        film.name = "The Lighthouse Keeper";
        activity.play(film, false, new VodCatalog(activity.getCacheDir(), activity.providerCredentials.current()));
        awaitPage(activity, "Access needed");
        assertEquals(0, held());

        // Behind the check the allowance decides: a slice of Mia's time, then the start goes on.
        boolean[] started = {false};
        assertFalse(activity.kidsAccess.allow(movie("1001", "The Lighthouse Keeper"), () -> started[0] = true));
        awaitInTime(() -> started[0]);
        assertTrue(activity.kidsAccess.allow(movie("1001", "The Lighthouse Keeper"), null));
        assertEquals(1, held());
    }

    @Test public void theAllowanceBlocksWhatIsNotApprovedAndOutsideMiasHours() throws Exception {
        hours();
        assertFalse(activity.kidsAccess.allow(movie("1002", "Harbour Lights"), () -> fail("started")));
        AlertDialog refused = awaitPage(activity,
                "A parent has not approved this yet. Send a request to a parent.");
        click(find(decor(refused), Button.class, "Ask a parent"));
        awaitPage(activity, "Request sent. A parent can approve it in Manage Kids Access.");
        JSONObject request = client.request("family/requests/status?profile=" + kid, null)
                .getJSONArray("requests").getJSONObject(0);
        assertEquals("Harbour Lights", request.getJSONObject("content").getString("title"));
        assertEquals("pending", request.getString("state"));

        assertFalse(activity.kidsAccess.allow(movie("1001", "The Lighthouse Keeper"), () -> fail("started")));
        awaitPage(activity, "The viewing window has ended. Ask a parent for more time.");
        assertEquals(0, held());
    }

    private KidsAccessController.Content movie(String id, String title) {
        return new KidsAccessController.Content(activity.providerSourceIdentity(), "movie", id, title);
    }

    /** Mia's viewing windows, the same each day (none: no viewing), as the hub's schedule page saves them. */
    private void hours(JSONArray... windows) throws Exception {
        JSONArray day = new JSONArray();
        for (JSONArray window : windows) day.put(window);
        JSONArray week = new JSONArray();
        for (int i = 0; i < 7; i++) week.put(day);
        client.request("family/parent/schedule", new JSONObject().put("profile", kid).put("policy",
                new JSONObject().put("timeZone", "UTC").put("dailyMinutes", 1440).put("days", week)), parent);
    }

    /** Viewing time this TV holds for Mia on the account service. */
    private int held() throws Exception {
        return client.request("family/outstanding", new JSONObject().put("profile", kid))
                .getJSONArray("allocations").length();
    }
}
