package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ProviderServer;

/**
 * Test helper (a rule, for a class or a test): the provider stand-in of stubs/standin on a free
 * port of this machine, its media made first where missing; the login and lineup a source setup
 * leaves for it; and this TV paired with the account stand-in.
 */
final class StandIn extends ExternalResource {
    private ProviderServer server;
    String base;

    @Override protected void before() throws Throwable {
        if (!Files.isRegularFile(Paths.get("target/standin-media/poster.jpg"))) {
            assertEquals(0, new ProcessBuilder("bash", "stubs/make-media.sh").inheritIO().start().waitFor());
        }
        server = new ProviderServer(Paths.get("stubs/provider-data"), Paths.get("target/standin-media"));
        base = "http://127.0.0.1:" + server.start(0);
    }

    @Override protected void after() {
        server.stop();
    }

    /** A live channel's address: ext ts, or m3u8 for its HLS list. */
    String live(String id, String ext) {
        return base + "/live/demo/demo-pass/" + id + "." + ext;
    }

    /** The provider login, saved as the source setup saves it. */
    SharedPreferences login() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SplitPreferences.of(app);
        ProviderCredentials.open(app, prefs).save(new CredentialStore.Credentials(base, "demo", "demo-pass"));
        return prefs;
    }

    /**
     * Signed in, the app started past the account page and, where this TV has more than one
     * profile, past "Who's watching".
     */
    MainActivity signedIn(ActivityController<MainActivity> controller) throws Exception {
        login();
        MainActivity activity = Screens.start(controller);
        AlertDialog next = FullScreenDialog.top(activity);
        if (next != null) Screens.press(next, KeyEvent.KEYCODE_BACK);
        return activity;
    }

    MainActivity signedIn() throws Exception {
        return signedIn(Robolectric.buildActivity(MainActivity.class));
    }

    /** The login and its saved lineup. */
    SharedPreferences lineup(JSONObject... channels) throws Exception {
        JSONArray saved = new JSONArray();
        for (JSONObject channel : channels) saved.put(channel);
        SharedPreferences prefs = login();
        prefs.edit().putString("channels", saved.toString()).commit();
        return prefs;
    }

    /** The login and a lineup of (id, number, name): TS channels without a guide id. */
    SharedPreferences lineup(String... idNumberName) throws Exception {
        JSONObject[] channels = new JSONObject[idNumberName.length / 3];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new JSONObject().put("id", idNumberName[3 * i]).put("number", idNumberName[3 * i + 1])
                    .put("name", idNumberName[3 * i + 2]).put("epg", "").put("ext", "ts");
        }
        return lineup(channels);
    }

    /** The login and its saved lineup, the app started past the account page with the guide loaded. */
    MainActivity guide(JSONObject... channels) throws Exception {
        lineup(channels);
        return Screens.guide();
    }

    static JSONObject channel(String id, String name, String epg, String number, String category, int archive)
            throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("epg", epg).put("number", number)
                .put("category", category).put("ext", "ts").put("archive", archive);
    }

    /** Pairs this TV with the account stand-in at service, as the account page does: its address, a code, the approval. */
    static void pair(HouseholdClient client, String service) throws Exception {
        client.replaceService(service);
        approve(service, client.request("pair", new JSONObject().put("name", "Living room")).getString("code"));
    }

    /**
     * Pairs this TV, lets the parent add a household Kids profile, and links it to a local child
     * profile that then watches, as the account page and kids hub do.
     */
    static void linkKid(String service, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HouseholdClient client = HouseholdClient.get(app);
        pair(client, service);
        String household = client.request("me", null).getJSONObject("account").getString("id");
        client.request("kids/setup-pin", new JSONObject().put("pin", "2468"));
        String parent = client.request("family/parent/unlock", new JSONObject().put("pin", "2468")).getString("authorization");
        String kid = client.request("family/parent/profiles", new JSONObject().put("name", name).put("kind", "kids"), parent)
                .getJSONObject("profile").getString("id");

        UserProfiles profiles = new UserProfiles(SplitPreferences.of(app));
        profiles.setParentPin("2468");
        assertEquals(1, profiles.syncHouseholdKids(household, List.<String[]>of(new String[] {kid, name})));
        for (UserProfiles.Profile profile : profiles.list()) if (profile.child) profiles.switchTo(profile.id);
        assertEquals(kid, profiles.familyId());
    }

    /** The household member enters the TV's code on the account site. */
    static void approve(String service, String code) throws Exception {
        HttpURLConnection approve = (HttpURLConnection) new URL(service + "/account/approve").openConnection();
        approve.setRequestMethod("POST");
        approve.setDoOutput(true);
        try (OutputStream out = approve.getOutputStream()) {
            out.write(("code=" + code).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, approve.getResponseCode());
    }
}
