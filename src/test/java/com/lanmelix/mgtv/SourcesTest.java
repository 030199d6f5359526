/*
 * Drives MainActivity's first-run source setup end to end under Robolectric on a TV-sized
 * landscape screen. It covers the chooser, importing a playlist link or local file, provider
 * sign-in, media server pairing, copying a login between TVs, ZIP entry and the offline check. One
 * provider server serves the whole class, while FreshApp is applied per test. start() waits for
 * the chooser, so every test begins there. Steps act on the top FullScreenDialog through the
 * Screens helpers, and await covers results that arrive later.
 */
package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.all;
import static com.lanmelix.mgtv.Screens.await;
import static com.lanmelix.mgtv.Screens.button;
import static com.lanmelix.mgtv.Screens.choose;
import static com.lanmelix.mgtv.Screens.decor;
import static com.lanmelix.mgtv.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.MediaServer;
import standin.Storage;

/** Connecting a TV source from the app's start, against the provider and media server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SourcesTest {
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();
    private MainActivity activity;

    /** The app's start: the account page first, then (Back) what a TV without a source gets. */
    @Before public void start() {
        activity = Screens.start();
        await(() -> screen().contains("How does this TV get its channels?"));
    }

    @Test public void firstRunOffersTheWaysToConnectAndExitLeaves() {
        String chooser = screen();
        assertTrue(chooser, chooser.contains("Your TV service") && chooser.contains("Playlist or link")
                && chooser.contains("Other connections") && chooser.contains("Exit"));
        click("Other connections");
        assertTrue(screen().contains("MG Media Server"));
        // The connections dialog is dismissed and connectSource called to get back to the chooser
        // before Exit is pressed.
        FullScreenDialog.top(activity).dismiss();
        activity.connectSource();
        click("Exit");
        assertTrue(activity.isFinishing());
    }

    @Test public void playlistLinkWithItsGuideJoinsTheLineup() throws Exception {
        click("Playlist or link");
        // Connect with an empty address shows the ADDRESS_INVALID message in the feedback line and
        // stays on the page.
        activity.sourceSetup.connectButton.performClick();
        assertEquals(SourceValidationException.Reason.ADDRESS_INVALID.message, activity.sourceSetup.feedback.getText().toString());

        importLink();
        // The link yields 12 channels whose ids carry an "import:" prefix.
        assertEquals(12, activity.lineup.size());
        assertTrue(activity.lineup.get(0).id.startsWith("import:"));
        // Guide mappings are saved after the lineup appears, so this is awaited rather than
        // asserted at once.
        await(() -> activity.prefs.getString("guide_mappings", "{}").contains("news24.standin"));
        String scope = activity.lineup.get(0).tunerScope;
        // The guide key joins the channel's tunerScope with its guide id through stationKey.
        assertTrue(MediaDb.get(activity).guideKeys().contains(MainActivity.stationKey(scope, "news24.standin")));
    }

    @Test public void localFileImportsThroughThePicker() throws Exception {
        click("Playlist or link");
        click("More options");
        clickItem("Choose local M3U or XMLTV file");
        // The menu item starts an ACTION_OPEN_DOCUMENT picker. The test writes a two-channel M3U
        // into the cache directory and hands it back as the picker's result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File file = new File(activity.getCacheDir(), "tv.m3u");
        Files.writeString(file.toPath(), "#EXTM3U\n#EXTINF:-1 tvg-id=\"news24.standin\" group-title=\"News\",Stand-in News 24\n"
                + provider.live("101", "ts") + "\n"
                + "#EXTINF:-1 group-title=\"Music\",Music Hits\n" + provider.live("601", "ts") + "\n");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Storage.file(file)));
        await(() -> screen().contains("Channels found: 2"));
        button(FullScreenDialog.top(activity), AlertDialog.BUTTON_POSITIVE);
        await(() -> activity.lineup.size() == 2);
        assertEquals("Stand-in News 24", activity.lineup.get(0).name);
        // The M3U lines carry no channel numbers, yet the imported channel gets one.
        assertFalse(activity.lineup.get(0).number.isEmpty());
    }

    @Test public void refreshKeepsTheImportedSource() throws Exception {
        click("Playlist or link");
        importLink();
        // Reopening the import page and choosing the saved source fills its address back in.
        // Connecting again updates that entry, so one source and 12 channels remain.
        activity.showSourceImport("");
        click("More options");
        clickItem("Manage imported sources");
        clickItem("Stand-in TV");
        assertTrue(activity.sourceSetup.address.getText().toString().contains("/get.php"));
        activity.sourceSetup.connectButton.performClick();
        await(() -> screen().contains("Channels found: 12"));
        button(FullScreenDialog.top(activity), AlertDialog.BUTTON_POSITIVE);
        await(() -> !activity.sourceSetup.dialog.isShowing());
        assertEquals(1, new ImportedSources(activity).read().getJSONArray("sources").length());
        assertEquals(12, activity.lineup.size());
    }

    @Test public void providerLoginSavesItsLineupAfterAWrongPasswordAndKeepsImportedChannels() throws Exception {
        click("Playlist or link");
        importLink();
        Screens.openRow(activity, "TV Sources", "Add a source");
        click("Your TV service");
        click("Type with the remote");
        signIn("wrong-pass");
        await(() -> screen().contains("Could not connect"));
        // A refused password shows LOGIN_REFUSED and leaves no saved credentials; Edit details
        // keeps the user name typed before.
        assertTrue(screen().contains(MainActivity.SourceSetupUi.LOGIN_REFUSED));
        assertTrue(activity.providerCredentials.current().isEmpty());

        click("Edit details");
        assertEquals("demo", activity.sourceSetup.user.getText().toString());
        signIn("demo-pass");
        await(() -> screen().contains("Save 12 channels"));
        assertTrue(screen().contains("All 12 channels at 127.0.0.1 are in your lineup."));
        click("Save 12 channels");
        // Saving adds the provider's 12 channels to the 12 imported ones, 24 in all, while the
        // "channels" preference holds only the provider's 12.
        await(() -> activity.lineup.size() == 24);
        assertEquals(12, activity.lineup.stream().filter(channel -> channel.id.startsWith("import:")).count());
        assertEquals("demo", activity.providerCredentials.current().user);
        assertEquals(12, new JSONArray(activity.prefs.getString("channels", "[]")).length());
        assertEquals("Stand-in News 24", activity.lineup.get(0).name);
        assertEquals(0, activity.selected);
        // The provider's identity is recorded both in provider_list_v1 and as the profile's
        // content source.
        String identity = activity.providerSourceIdentity();
        assertTrue(ProviderList.parse(activity.prefs.getString("provider_list_v1", "")).has(identity));
        assertEquals(identity, activity.prefs.getString("profile_content_source", ""));
        assertEquals("the provider's live formats", "m3u8,ts", activity.prefs.getString("live_formats", ""));

        // Signing in to another provider (here the same one under another address), with imported
        // channels in the stored choice, keeps them as well; the outgoing one's catch-up days go.
        activity.prefs.edit().putString(MainActivity.CATCHUP_INDEX, "{}").commit();
        Screens.openRow(activity, "TV Sources", "Add a source");
        click("Your TV service");
        click("Type with the remote");
        // The same server reached as localhost counts as another provider address.
        signIn("demo-pass", provider.base.replace("127.0.0.1", "localhost"));
        await(() -> screen().contains("Save 12 channels"));
        click("Save 12 channels");
        await(() -> !activity.sourceUi.progressPage.isShowing());
        assertEquals(24, activity.lineup.size());
        assertFalse(activity.prefs.contains(MainActivity.CATCHUP_INDEX));
    }

    /**
     * Back, as button or key, returns to the page that opened the current one. The chooser follows
     * the first three pages, the sign-in page follows the typing page, and the save page follows
     * channel choosing. Nothing is saved until Save.
     */
    @Test public void backLeadsToThePageThatOpenedTheSourcePage() throws Exception {
        click("Other connections");
        click("Back");
        assertTrue(screen().contains("How does this TV get its channels?"));
        click("Your TV service");
        Screens.press(FullScreenDialog.top(activity), KeyEvent.KEYCODE_BACK);
        assertTrue(screen().contains("How does this TV get its channels?"));
        click("Playlist or link");
        click("Back");
        assertTrue(screen().contains("How does this TV get its channels?"));
        click("Your TV service");
        click("Type with the remote");
        click("Back");
        assertTrue(screen().contains("Sign in to your TV service"));
        click("Type with the remote");
        signIn("demo-pass");
        await(() -> screen().contains("Save 12 channels"));
        click("Choose channels");
        assertTrue(screen().contains("Save & close (or press Menu)"));
        Screens.press(FullScreenDialog.top(activity), KeyEvent.KEYCODE_BACK);
        assertTrue(screen().contains("Save 12 channels"));
        assertTrue(activity.lineup.isEmpty());
        click("Save 12 channels");
        await(() -> activity.lineup.size() == 12);
    }

    @Test public void mediaServerPairsWithItsCodeAfterAWrongOne() throws Exception {
        // Port 0 lets the media server take any free loopback port; try-with-resources shuts it
        // after the test.
        try (MediaServer media = new MediaServer(new InetSocketAddress("127.0.0.1", 0), "Den").start()) {
            click("Other connections");
            click("MG Media Server");
            EditText address = field("Server address"), code = field("6-digit pairing code");
            address.setText("http://127.0.0.1:" + media.port());
            // Picks a code that differs from the server's, whatever that is, so the first Pair is
            // refused.
            code.setText(media.code().equals("000000") ? "000001" : "000000");
            click("Pair");
            await(() -> screen().contains("Wrong pairing code"));
            code.setText(media.code());
            click("Pair");
            // A good code stores the server address in mgtv_server_url and closes the pairing
            // page.
            await(() -> !activity.prefs.getString("mgtv_server_url", "").isEmpty());
            assertEquals("http://127.0.0.1:" + media.port(), activity.prefs.getString("mgtv_server_url", ""));
            assertFalse(screen().contains("Pair this TV"));
        }
    }

    @Test public void aLoginIsCopiedOverLoopbackOnlyFromTheTvThatHasIt() throws Exception {
        // Saves a login in the ProviderPreferenceArchive, then makes key pairs for the answering
        // TV and the asking TV; both public keys are listed as household devices.
        CredentialStore.Credentials login = new CredentialStore.Credentials(provider.base, "demo", "demo-pass");
        new ProviderPreferenceArchive(activity, activity.prefs).save(login, Collections.emptyList(), Collections.emptyList());
        String id = ProviderPreferenceArchive.identity(login);
        KeyPair helper = SettingsTransferCrypto.keyPair(), asker = SettingsTransferCrypto.keyPair();
        JSONArray devices = new JSONArray().put(new JSONObject().put("publicKey", SettingsTransferCrypto.publicKey(helper)))
                .put(new JSONObject().put("publicKey", SettingsTransferCrypto.publicKey(asker)));
        ProviderShare.Host host = activity.providerShareHost();
        try (ServerSocket socket = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))) {
            // The answering thread serves exactly two connections, one per ask call below; join
            // then waits up to 5 seconds for it to end.
            Thread helperTv = new Thread(() -> {
                for (int i = 0; i < 2; i++) answer(socket, host, devices, helper);
            });
            helperTv.start();
            String address = "127.0.0.1:" + socket.getLocalPort();
            // The asker gets back the same password through the loopback exchange.
            CredentialStore.Credentials copied = ProviderShare.ask(address, id, devices, asker, 5_000);
            assertEquals(login.password, copied.password);
            try {
                // An identity the helper has no login for comes back as Refused with status 404.
                ProviderShare.ask(address, "0123456789abcdef0123456789abcdef", devices, asker, 5_000);
                fail("a login the helper TV does not have is refused");
            } catch (ProviderShare.Refused refused) {
                assertEquals(404, refused.status);
            }
            helperTv.join(5_000);
        }

        // Without settings sync this TV cannot prove it is one of the household's TVs.
        activity.copyLoginFromOtherTv(new ProviderList.Row(id, "Stand-in TV", 1L, true), "Den TV", "127.0.0.1:9");
        await(() -> screen().contains("Turn on settings sync on this TV first."));
        assertTrue(activity.providerCredentials.current().isEmpty());
    }

    @Test public void localAreaTakesAFiveDigitZipAndItsArea() throws Exception {
        activity.showLocalArea();
        await(() -> screen().contains("Add your ZIP code"));
        click("Home ZIP code");
        AlertDialog zip = FullScreenDialog.top(activity);
        EditText entry = find(decor(zip), EditText.class, "");
        // A four-digit ZIP sets "Enter five digits" on the field and keeps the dialog; five digits
        // lead to the area suggestion.
        entry.setText("3030");
        button(zip, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter five digits", String.valueOf(entry.getError()));
        entry.setText("30303");
        button(zip, AlertDialog.BUTTON_POSITIVE);
        await(() -> screen().contains("Recommended local area: Atlanta, Georgia"));
        button(FullScreenDialog.top(activity), AlertDialog.BUTTON_POSITIVE);
        await(() -> screen().contains("ZIP 30303 · Atlanta, GA · Atlanta, Georgia area"));
        assertEquals("30303", activity.prefs.getString("home_zip", ""));
        // Confirming stores the ZIP and the market key "atlanta-ga", the same key
        // SmartLineupPlanTest plans with.
        assertEquals("atlanta-ga", activity.prefs.getString("smart_market", ""));
    }

    @Test public void providerCheckSaysWhyWhenTheTvIsOffline() throws Exception {
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info makes the TV look offline, so the check fails Wi-Fi and leaves
        // Internet unchecked.
        shadowOf(network).setActiveNetworkInfo(null);
        activity.showProviderCheck(null);
        await(() -> screen().contains("This TV isn't connected to your Wi-Fi."));
        assertTrue(screen().contains("✗  Home network (Wi-Fi) · Not connected"));
        assertTrue(screen().contains("—  Internet · Not checked"));
    }

    // ---- helpers

    private void importLink() throws Exception {
        activity.sourceSetup.address.setText(provider.base + "/get.php?username=demo&password=demo-pass&type=m3u_plus&output=ts");
        activity.sourceSetup.connectButton.performClick();
        await(() -> screen().contains("Channels found: 12") && screen().contains("Guide: Connected"));
        EditText name = find(decor(FullScreenDialog.top(activity)), EditText.class, "");
        name.setText("Stand-in TV");
        button(FullScreenDialog.top(activity), AlertDialog.BUTTON_POSITIVE);
        await(() -> activity.lineup.size() == 12);
    }

    private void signIn(String password) throws Exception {
        // Uses the server's base address; the overload below lets a test sign in at another
        // address.
        signIn(password, provider.base);
    }

    private void signIn(String password, String address) throws Exception {
        activity.sourceSetup.address.setText(address);
        activity.sourceSetup.user.setText("demo");
        activity.sourceSetup.password.setText(password);
        activity.sourceSetup.connectButton.performClick();
    }

    /** The helper TV's side of one exchange: the request read, answered as ProviderShare.Server does. */
    private static void answer(ServerSocket socket, ProviderShare.Host host, JSONArray devices, KeyPair keys) {
        try (Socket client = socket.accept()) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
            int length = Integer.parseInt(head.toString().replaceAll("(?is).*content-length:\\s*(\\d+).*", "$1"));
            JSONObject request = new JSONObject(new String(in.readNBytes(length), StandardCharsets.UTF_8));
            int status = 200;
            JSONObject reply;
            try {
                reply = ProviderShare.answer(request, host.login(request.getString("provider")), devices, keys);
            } catch (ProviderShare.Refused refused) {
                status = refused.status;
                reply = new JSONObject().put("message", refused.getMessage());
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream out = client.getOutputStream();
            // The reply states its status, JSON type and exact body length, and closes the
            // connection after one exchange.
            out.write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (Exception broken) {
            throw new IllegalStateException(broken);
        }
    }

    private String screen() {
        return Screens.screen(activity);
    }

    private void click(String label) {
        Screens.click(activity, label);
    }

    private void clickItem(String label) {
        // Screens.idle runs before choosing, so the dialog's list is in place when choose looks
        // for the label.
        Screens.idle();
        choose(FullScreenDialog.top(activity), label);
    }

    private EditText field(String description) {
        // Only shown fields count, so a hidden EditText with the same description is skipped; a
        // miss fails with the current screen text.
        for (EditText field : all(decor(FullScreenDialog.top(activity)), EditText.class)) {
            if (field.isShown() && description.contentEquals(field.getContentDescription())) return field;
        }
        throw new AssertionError(description + " on: " + screen());
    }
}
