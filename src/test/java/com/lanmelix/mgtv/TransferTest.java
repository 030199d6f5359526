package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.idle;
import static com.lanmelix.mgtv.Screens.screen;
import static com.lanmelix.mgtv.StandIn.channel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.AccountServer;

/**
 * From the app's start on a TV paired with the account stand-in: settings copied to
 * another TV and back, settings sync with another TV, the phone remote on the home network and
 * the remote from away. The other TV and the phones are played through the stand-in's routes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TransferTest {
    private static final String OTHER_TV = "other-tv-identity-bbbbbbbbbbbbbbbbbbbbbbbbbbbbb";
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();
    private AccountServer account;
    private String address;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private int status;

    /** A TV paired with the household, with three channels (Sports One a favorite), from its start to the guide. */
    @Before public void start() throws Exception {
        account = new AccountServer(new InetSocketAddress("127.0.0.1", 0), "Test household").start();
        address = "http://127.0.0.1:" + account.port();
        HouseholdClient client = HouseholdClient.get(RuntimeEnvironment.getApplication());
        StandIn.pair(client, address);
        assertEquals("approved", client.checkStatus().getString("status"));
        provider.lineup(channel("101", "Stand-in News 24", "news24.standin", "1", "News", 0),
                channel("102", "World Report", "", "2", "News", 0),
                channel("201", "Sports One", "sports1.standin", "10", "News", 0)).edit()
                .putStringSet("selected_channels", new HashSet<>(Arrays.asList("101", "102", "201")))
                .putStringSet("favorites", new HashSet<>(Arrays.asList("201")))
                .putString("recent_channels", "[\"102\"]")
                .commit();
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = Screens.start(controller);
    }

    @After public void stop() {
        account.close();
    }

    @Test public void settingsSentToAnotherTvComeBackWithTheLineupAndFavorites() throws Exception {
        pairOtherTv();
        // A TV service's lineup of two thousand more channels, as many services have.
        JSONArray channels = new JSONArray(activity.prefs.getString("channels", "[]"));
        HashSet<String> chosen = new HashSet<>(activity.prefs.getStringSet("selected_channels", null));
        for (int i = 1; i <= 2000; i++) {
            String id = String.valueOf(10000 + i);
            channels.put(channel(id, "Extra " + i, "extra" + i + ".standin", String.valueOf(1000 + i), "News", 0));
            chosen.add(id);
        }
        activity.prefs.edit().putString("channels", channels.toString()).putStringSet("selected_channels", chosen).commit();
        activity.loadLineup();
        KeyPair other = SettingsTransferCrypto.keyPair();
        JSONObject started = call("transfer/start", new JSONObject().put("role", "receive")
                .put("publicKey", SettingsTransferCrypto.publicKey(other)));
        String receiving = started.getString("id");

        // Settings › Copy settings › Send settings to another TV, then the new TV's code.
        Screens.openRow(activity, "Copy settings", "Send settings to another TV");
        Screens.await("the send page", () -> shows("Link"));
        EditText code = Screens.first(Screens.decor(FullScreenDialog.top(activity)), EditText.class);
        code.setText(started.getString("short"));
        Screens.click(Screens.find(FullScreenDialog.top(activity), "Link"));
        JSONObject[] sent = new JSONObject[1];
        Screens.await("the package at the other TV", () -> {
            sent[0] = poll(receiving);
            return sent[0].has("package");
        });
        JSONObject pkg = sent[0].getJSONObject("package");
        // More than the 32 KiB an account answer may otherwise have.
        assertTrue(pkg.getString("data").length() > 32 * 1024);
        JSONObject backup = new JSONObject(SettingsTransferCrypto.gunzip(SettingsTransferCrypto.open(
                other.getPrivate(), pkg.getString("senderKey"), pkg.getString("iv"), pkg.getString("data"))));
        ProviderPreferenceArchive.validTransfer(backup);
        // Stays on this TV: the provider sign-in and what was watched.
        assertTrue(!backup.toString().contains("demo-pass") && !backup.toString().contains("recent_channels"));
        Screens.await("the sent page", () -> shows("Settings sent to Den TV"));
        FullScreenDialog.top(activity).dismiss();

        // This TV loses its lineup and favorites; Copy settings to this TV brings them back.
        activity.prefs.edit().putStringSet("favorites", new HashSet<>())
                .putStringSet("selected_channels", new HashSet<>(Arrays.asList("101"))).commit();
        activity.loadLineup();
        assertEquals(1, activity.lineup.size());
        Screens.openRow(activity, "Copy settings", "Copy settings to this TV");
        Pattern typed = Pattern.compile("[A-Z0-9]{3}-[A-Z0-9]{3}");
        Screens.await("the code to type", () -> typed.matcher(screen(activity)).find());
        Matcher shown = typed.matcher(screen(activity));
        shown.find();
        String sending = call("transfer/start", new JSONObject().put("role", "send")).getString("id");
        call("transfer/join", new JSONObject().put("id", sending).put("short", shown.group()));
        String key = call("transfer/state", new JSONObject().put("id", sending)).getString("peerPublicKey");
        SettingsTransferCrypto.Sealed sealed = SettingsTransferCrypto.seal(key, SettingsTransferCrypto.gzip(backup.toString()));
        List<String> chunks = sealed.chunks();
        for (int i = 0; i < chunks.size(); i++) {
            call("transfer/upload", new JSONObject().put("id", sending).put("target", "peer").put("index", i)
                    .put("total", chunks.size()).put("senderKey", sealed.senderKey).put("iv", sealed.iv)
                    .put("data", chunks.get(i)));
        }
        Screens.await("the restore", () -> shows("Settings restored"));
        assertTrue(screen(activity), shows("2003 channels in your lineup, 1 favorite."));
        assertEquals(2003, activity.lineup.size());
        assertEquals(new HashSet<>(Arrays.asList("201")), activity.prefs.getStringSet("favorites", null));
    }

    @Test public void aFavoriteSyncsBothWaysWithAnotherTv() throws Exception {
        // The other TV joins sync; told of it, this TV sends it its settings.
        pairOtherTv();
        KeyPair other = SettingsTransferCrypto.keyPair();
        call("sync/register", new JSONObject().put("publicKey", SettingsTransferCrypto.publicKey(other)));
        JSONObject mine = syncMessage(other, message -> true);
        JSONObject state = mine.getJSONObject("state");
        assertTrue(state.toString(), favorites(state).contains("201"));

        // The other TV makes World Report a favorite.
        SyncPlan.Book book = new SyncPlan.Book(new JSONObject(), new JSONObject(), new JSONObject(), new JSONObject(),
                new JSONObject(), 0);
        long now = System.currentTimeMillis();
        SyncPlan.scan(book, state, "", now, false);
        JSONObject settings = state.getJSONObject("profiles").getJSONObject("default").getJSONObject("settings");
        settings.getJSONObject("favorites").getJSONArray("value").put("102");
        SyncPlan.scan(book, state, "", now + 1, false);
        JSONObject message = SyncPlan.message(book, new JSONObject().put("from", "Den TV")
                .put("provider", mine.getString("provider")).put("state", state), "");
        JSONObject tv = call("sync/devices", new JSONObject()).getJSONArray("devices").getJSONObject(0);
        SettingsTransferCrypto.Sealed sealed = SettingsTransferCrypto.seal(tv.getString("publicKey"),
                SettingsTransferCrypto.gzip(message.toString()));
        List<String> chunks = sealed.chunks();
        for (int i = 0; i < chunks.size(); i++) {
            call("sync/send", new JSONObject().put("to", tv.getString("id")).put("message", "batch-1").put("index", i)
                    .put("total", chunks.size()).put("senderKey", sealed.senderKey).put("iv", sealed.iv)
                    .put("data", chunks.get(i)));
        }
        Screens.await("the favorite on this TV", () -> activity.prefs.getStringSet("favorites", null).contains("102"));

        // A favorite made on this TV, once the merge's own writes are past, reaches the other TV.
        Screens.idleFor(9_000);
        activity.prefs.edit().putStringSet("favorites", new HashSet<>(Arrays.asList("101", "102", "201"))).apply();
        JSONObject back = syncMessage(other, sent -> favorites(sent.getJSONObject("state")).contains("101"));
        assertEquals(1, back.getJSONObject("fav").getJSONObject("default").getJSONArray("101").getInt(1));
    }

    @Test public void thePhonePagePairsWithTheShownCodeAndItsKeysMoveTheTv() throws Exception {
        Screens.openRow(activity, "Phone remote", "Set up the phone remote");
        Screens.click(Screens.find(FullScreenDialog.top(activity), "Phone remote: Off"));
        // No home network here: the TV's own loopback stands in for it.
        activity.servePhoneRemote(InetAddress.getLoopbackAddress(), 0);
        String tv = "http://127.0.0.1:" + activity.remoteServer.port();
        assertTrue(phone(tv + "/", "GET", null, null).contains("MG Media remote"));
        assertTrue(phone(tv + "/remote.js", "GET", null, null).contains("/api/command"));

        String code = activity.phoneRemote.code();
        assertTrue(screen(activity).contains(code.replace("", " ").trim()));
        String wrong = code.equals("0000") ? "1111" : "0000";
        String refused = phone(tv + "/api/pair", "POST", null, new JSONObject().put("code", wrong).put("name", "Ann"));
        assertEquals(403, status);
        assertEquals("wrong_code", new JSONObject(refused).getString("error"));
        String key = new JSONObject(phone(tv + "/api/pair", "POST", null,
                new JSONObject().put("code", code).put("name", "Ann's phone"))).getString("key");
        assertEquals(1, activity.remoteAuth.phones().size());

        // Back on the guide, the phone's Down moves the guide's focus and a number tunes there.
        FullScreenDialog.dismissOthers(activity, null);
        // The window manager gives the guide the remote's keys again once the pages close.
        controller.windowFocusChanged(true);
        idle();
        activity.openGuide();
        String before = ((MainActivity.Program) activity.guideFocusView().getTag()).channelId;
        phone(tv + "/api/command", "POST", key, new JSONObject().put("do", "key").put("value", "down"));
        idle();
        String after = ((MainActivity.Program) activity.guideFocusView().getTag()).channelId;
        assertEquals(activity.lineup.get(activity.indexOf(before) + 1).id, after);
        JSONObject tuned = new JSONObject(phone(tv + "/api/command", "POST", key,
                new JSONObject().put("do", "number").put("value", "10")));
        assertEquals("201", activity.lineup.get(activity.selected).id);
        assertTrue(tuned.toString(), tuned.getBoolean("ok") && !tuned.getBoolean("playing"));
        assertTrue("the access check comes first", shows("Access needed"));
        phone(tv + "/api/command", "POST", "f".repeat(64), new JSONObject().put("do", "number").put("value", "1"));
        assertEquals(401, status);
    }

    @Test public void aGuestCodesPhoneReachesTheTvThroughTheAccountService() throws Exception {
        Screens.openRow(activity, "Phone remote", "Set up the phone remote");
        AlertDialog page = FullScreenDialog.top(activity);
        Screens.click(Screens.find(page, "Phone remote: Off"));
        // With the remote: Down from the toggle reaches Guest code, and OK on it makes one.
        Screens.press(page, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Guest code", ((TextView) page.getCurrentFocus()).getText().toString());
        Screens.press(page, KeyEvent.KEYCODE_DPAD_CENTER);
        Screens.await("a guest code", () -> !activity.phoneRemote.guestCode().isEmpty());
        String code = activity.phoneRemote.guestCode();
        assertTrue(screen(activity).contains(code.substring(0, 3) + " " + code.substring(3)));
        JSONObject guest = post(address + "/phone/guest", null, new JSONObject().put("code", code).put("name", "Guest"));

        JSONObject request = new JSONObject().put("key", guest.getString("key")).put("method", "POST")
                .put("path", "/api/command").put("body", new JSONObject().put("do", "play_channel").put("value", "102").toString());
        JSONObject answer = relayed(request);
        assertEquals(answer.toString(), 200, answer.getInt("status"));
        // The page, open all along, says so once the relay is through.
        Screens.await("the remote from away on", () -> Screens.text(page).contains("On · away from home"));
        FullScreenDialog.dismissOthers(activity, null);
        idle();
        assertEquals("102", activity.lineup.get(activity.selected).id);

        // Remove guests: the guest's phone can no longer use the TV.
        activity.phoneRemote.removeGuests(() -> { });
        Screens.await("the guests removed", () -> activity.guestCode.isEmpty());
        post(address + "/phone/remote", null, request);
        assertEquals(403, status);
    }

    /** The phone's request through the relay; the TV's relay may still be starting its first poll. */
    private JSONObject relayed(JSONObject request) throws Exception {
        for (int attempt = 0; ; attempt++) {
            JSONObject answer = meanwhile(() -> post(address + "/phone/remote", null, request));
            if (status != 503 || attempt == 20) return answer;
            Thread.sleep(250);
        }
    }

    /** The next sync message for the other TV that passes wanted, opened with its key; earlier ones are acknowledged. */
    private JSONObject syncMessage(KeyPair other, Check wanted) throws Exception {
        for (int attempt = 0; attempt < 40; attempt++) {
            JSONArray inbox = meanwhile(() -> call("sync/inbox", new JSONObject().put("wait", false))).getJSONArray("messages");
            for (int i = 0; i < inbox.length(); i++) {
                JSONObject item = inbox.getJSONObject(i);
                call("sync/ack", new JSONObject().put("messages", new JSONArray().put(item)));
                if (!item.has("data")) continue;
                JSONObject message = new JSONObject(SettingsTransferCrypto.gunzip(SettingsTransferCrypto.open(
                        other.getPrivate(), item.getString("senderKey"), item.getString("iv"), item.getString("data"))));
                if (wanted.test(message)) return message;
            }
            // A local edit is sent once its edits settle (3 s on the TV's clock).
            Screens.idleFor(1_000);
            Thread.sleep(100);
        }
        throw new AssertionError("no sync message came");
    }

    interface Check {
        boolean test(JSONObject message) throws Exception;
    }

    private static HashSet<String> favorites(JSONObject state) throws Exception {
        JSONArray ids = state.getJSONObject("profiles").getJSONObject("default").getJSONObject("settings")
                .getJSONObject("favorites").getJSONArray("value");
        HashSet<String> out = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) out.add(ids.getString(i));
        return out;
    }

    /** The other TV of the household, paired as this one was. */
    private void pairOtherTv() throws Exception {
        StandIn.approve(address, call("pair", new JSONObject().put("name", "Den TV")).getString("code"));
    }

    /** A call the other TV makes with its own identity. */
    private JSONObject call(String route, JSONObject body) throws Exception {
        return post(address + "/api/account/device/" + route, OTHER_TV, body);
    }

    /** The receiving side's state, read as the transfer page polls it. */
    private JSONObject poll(String id) {
        try {
            return call("transfer/state", new JSONObject().put("id", id));
        } catch (Exception failed) {
            throw new AssertionError(failed);
        }
    }

    private JSONObject post(String url, String token, JSONObject body) throws Exception {
        String text = send(url, "POST", token == null ? null : "Bearer " + token, "Authorization", body);
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    /** A phone's request to the TV's phone remote: the TV answers on its main looper, which runs meanwhile. */
    private String phone(String url, String method, String key, JSONObject body) throws Exception {
        return meanwhile(() -> send(url, method, key, "X-MG-Key", body));
    }

    private String send(String url, String method, String credential, String header, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (credential != null) connection.setRequestProperty(header, credential);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        status = connection.getResponseCode();
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs a request off the test thread while the TV's main looper runs, as it does on the TV. */
    private static <T> T meanwhile(Callable<T> request) throws Exception {
        FutureTask<T> task = new FutureTask<>(request);
        new Thread(task, "test-phone").start();
        Screens.await("the request", task::isDone);
        return task.get();
    }

    private boolean shows(String text) {
        return screen(activity).contains(text);
    }
}
