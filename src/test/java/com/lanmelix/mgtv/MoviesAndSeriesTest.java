package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;
import standin.ProviderServer;

/** J35-J37: Movies & Series from the app's start, against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class MoviesAndSeriesTest {
    private static ProviderServer provider;
    private static String base;

    @BeforeClass public static void start() throws Exception {
        if (!Files.isRegularFile(Paths.get("target/standin-media/vod.mp4"))) {
            assertEquals(0, new ProcessBuilder("bash", "stubs/make-media.sh").inheritIO().start().waitFor());
        }
        provider = new ProviderServer(Paths.get("stubs/provider-data"), Paths.get("target/standin-media"));
        base = "http://127.0.0.1:" + provider.start(0);
    }

    @AfterClass public static void stop() { provider.stop(); }

    @Rule public final FreshApp fresh = new FreshApp();

    @Test public void moviesAndSeriesOpenOnTheirCataloguesAndCategoriesLoad() {
        MainActivity activity = startWithProvider();
        activity.showVod("movies");
        AlertDialog browser = waitForText(activity, "Browse all movies");
        assertTrue(Screens.text(decor(browser)).contains("The Lighthouse Keeper"));

        chooseCategory(browser, "Action");
        waitFor(() -> Screens.text(decor(browser)).contains("Night Run"));
        String shown = Screens.text(decor(browser));
        assertTrue(shown, shown.contains("Action\n") && shown.contains("Steel Horizon")
                && shown.contains("Movies · Page 1 · 2 titles"));

        activity.showVod("series");
        AlertDialog series = waitForText(activity, "Browse all series");
        assertTrue(Screens.text(decor(series)).contains("Harbour Street"));
    }

    @Test public void searchFindsATitleAndAnEmptySearchSaysSo() {
        MainActivity activity = startWithProvider();
        activity.showVod("movies");
        AlertDialog browser = waitForText(activity, "Browse all movies");

        search(activity, browser, "kite");
        waitFor(() -> Screens.text(decor(browser)).contains("All Movies search"));
        assertTrue(Screens.text(decor(browser)).contains("The Paper Kite"));

        key(browser, KeyEvent.KEYCODE_BACK);
        search(activity, browser, "zebra");
        waitFor(() -> Screens.text(decor(browser)).contains("No titles available. Choose another category or Refresh."));
    }

    @Test public void theBrowsePositionComesBackAfterLeaving() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = startWithProvider(first);
        activity.showVod("movies");
        AlertDialog browser = waitForText(activity, "Browse all movies");
        chooseCategory(browser, "Action");
        waitFor(() -> Screens.text(decor(browser)).contains("Steel Horizon"));
        key(browser, KeyEvent.KEYCODE_DPAD_RIGHT);
        first.pause().stop().destroy();

        MainActivity again = startWithProvider();
        again.showVod(null);
        AlertDialog back = waitForText(again, "Movies · Page 1 · 2 titles");
        assertTrue(Screens.text(decor(back)).contains("Action\n"));
        AbsListView grid = find(decor(back), AbsListView.class, "Steel Horizon");
        assertEquals(1, grid.getSelectedItemPosition());
    }

    @Test public void aMovieOpensWithItsFactsAndPlayStopsAtTheAccessCheck() throws Exception {
        MainActivity activity = startWithProvider();
        String namespace = VodCatalog.hash(base + "\n" + "demo");
        activity.getSharedPreferences("mgtv_vod_resume", Context.MODE_PRIVATE).edit()
                .putLong(MainActivity.vodResumeKey(namespace, "default", false, "1001"), 1_200_000L).commit();
        activity.showVod("movies");
        AlertDialog browser = waitForText(activity, "Browse all movies");
        chooseCategory(browser, "Drama");
        waitFor(() -> Screens.text(decor(browser)).contains("Movies · Page 1 · 2 titles"));
        AbsListView grid = find(decor(browser), AbsListView.class, "The Lighthouse Keeper");
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        AlertDialog details = waitForText(activity, "Cast and crew");
        String page = Screens.text(decor(details));
        for (String fact : new String[] {"MOVIE · DRAMA", "The Lighthouse Keeper", "2019 · 1 hr 45 min · ★ 7.4",
                "A keeper on a remote island finds a stranger washed ashore.", "Director: Ana Ruiz",
                "Tom Hale", "Mia Stone", "More like this", "Harbour Lights", "Resume 20:00", "Start over"})
            assertTrue(fact + " in " + page, page.contains(fact));
        // Portrait and fact lookups go to outside hosts, which tests never reach: the pages say so quietly.
        waitFor(() -> Screens.text(decor(details)).contains("No photos found for this cast."));
        for (View card : all(decor(details), View.class))
            if (card.isClickable() && card.isShown() && Screens.text(card).startsWith("T\nTom Hale")) card.performClick();
        AlertDialog person = waitForText(activity, "No more facts found for Tom Hale.");
        waitFor(() -> Screens.text(decor(person)).contains("Harbour Street"));
        key(person, KeyEvent.KEYCODE_BACK);

        find(decor(details), Button.class, "Resume 20:00").performClick();
        AlertDialog refused = waitForText(activity, "Access needed");
        assertTrue(Screens.text(decor(refused)).contains(HouseholdClient.get(activity).accessMessage()));
        assertTrue(details.isShowing());
    }

    @Test public void aResumePointOffersResumeOrStartOver() throws Exception {
        assertEquals("vod_resume_ns_movie_1001", MainActivity.vodResumeKey("ns", "default", false, "1001"));
        assertEquals("vod_resume_ns_p_1_episode_30002", MainActivity.vodResumeKey("ns", "p_1", true, "30002"));

        MainActivity activity = startWithProvider();
        VodCatalog.Item film = new VodCatalog.Item();
        film.id = "1001";
        activity.startVod(film, "The Lighthouse Keeper", base + "/movie/demo/demo-pass/1001.mp4", 9_000L, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FullScreenDialog.top(activity));
        activity.startVod(film, "The Lighthouse Keeper", base + "/movie/demo/demo-pass/1001.mp4", 1_200_000L, true);
        shadowOf(Looper.getMainLooper()).idle();
        String offer = Screens.text(decor(FullScreenDialog.top(activity)));
        assertTrue(offer, offer.contains("Resume from 20:00") && offer.contains("Start over"));
    }

    @Test public void upNextFollowsTheSeriesOrder() {
        MainActivity activity = startWithProvider();
        activity.showVod("series");
        AlertDialog browser = waitForText(activity, "Browse all series");
        find(decor(browser), Button.class, "Explore series").performClick();
        waitForText(activity, "Season 1 · 3 episodes");

        VodCatalog.Item third = episode("30003", "2001"), last = episode("30005", "2001");
        assertEquals("30004", activity.vod.nextEpisode(third).id);
        String title = activity.vod.upNextTitle(activity.vod.nextEpisode(third));
        assertTrue(title, title.startsWith("S2 E1 · ") && title.endsWith("A Year Later"));
        assertNull(activity.vod.nextEpisode(last));
        assertNull(activity.vod.nextEpisode(episode("30011", "2002")));
        VodCatalog.Item film = new VodCatalog.Item();
        film.id = "30003";
        assertNull(activity.vod.nextEpisode(film));
    }

    @Test public void aLinkedKidsProfileRequestsATitleAndSeesItsStatus() throws Exception {
        try (AccountServer account = new AccountServer(new InetSocketAddress("127.0.0.1", 0), "Test household").start()) {
            linkKidsProfile("http://127.0.0.1:" + account.port(), "Mia");
            MainActivity activity = startWithProvider();
            activity.showVod("movies");
            AlertDialog browser = waitForText(activity, "My Approved Content is empty. Ask a parent to approve titles for this profile.");
            assertTrue(Screens.text(decor(browser)).contains("Your parent hasn’t added anything yet."));

            find(decor(browser), Button.class, "Request a specific title").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            type(activity, "Puzzle Pals");
            waitFor(() -> "Request sent. A parent will review the title before it can be watched."
                    .equals(ShadowToast.getTextOfLatestToast()));

            find(decor(browser), Button.class, "My requests").performClick();
            waitForText(activity, "Puzzle Pals — Pending");
        }
    }

    /**
     * Pairs this TV with the account service, lets the parent add a household Kids profile, and
     * links it to a local child profile that then watches, as the account page and kids hub do.
     */
    static void linkKidsProfile(String service, String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HouseholdClient client = HouseholdClient.get(app);
        client.configure(service);
        String code = client.request("pair", new JSONObject().put("name", "Living room")).getString("code");
        HttpURLConnection approve = (HttpURLConnection) new URL(service + "/account/approve").openConnection();
        approve.setRequestMethod("POST");
        approve.setDoOutput(true);
        try (OutputStream out = approve.getOutputStream()) { out.write(("code=" + code).getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, approve.getResponseCode());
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

    // ---- The app as a user starts it ----

    static MainActivity startWithProvider() {
        return startWithProvider(Robolectric.buildActivity(MainActivity.class));
    }

    /** Signs in to the provider stand-in, starts the app and leaves the account page for the guide. */
    static MainActivity startWithProvider(ActivityController<MainActivity> controller) {
        try {
            Context app = RuntimeEnvironment.getApplication();
            CredentialStore store = ProviderCredentials.open(app, SplitPreferences.of(app));
            store.initialize();
            store.save(new CredentialStore.Credentials(base, "demo", "demo-pass"));
        } catch (Exception unsaved) {
            throw new AssertionError(unsaved);
        }
        MainActivity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The account page, then "Who's watching" when the TV has more than one profile.
        for (int page = 0; page < 2 && FullScreenDialog.top(activity) != null; page++) {
            key(FullScreenDialog.top(activity), KeyEvent.KEYCODE_BACK);
        }
        return activity;
    }

    /** Picks a category in the side list (open or folded to icons). */
    static void chooseCategory(AlertDialog browser, String name) {
        for (AbsListView list : all(decor(browser), AbsListView.class)) {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i).toString().equals(name)) {
                    list.performItemClick(null, i, i);
                    return;
                }
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** Menu on the library's home, Search, Continue on the scope page, then the words typed. */
    static void search(MainActivity activity, AlertDialog browser, String text) {
        key(browser, KeyEvent.KEYCODE_MENU);
        AlertDialog actions = FullScreenDialog.top(activity);
        actions.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        FullScreenDialog.top(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(activity, text);
    }

    /** Types into the search keyboard on top and presses its Search key. */
    static void type(MainActivity activity, String text) {
        AlertDialog keyboard = FullScreenDialog.top(activity);
        ((EditText) decor(keyboard).findViewWithTag("search_draft")).setText(text);
        for (Button button : all(decor(keyboard), Button.class)) {
            if ("Search".contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no search action on " + Screens.text(decor(keyboard)));
    }

    static VodCatalog.Item episode(String id, String series) {
        VodCatalog.Item item = new VodCatalog.Item();
        item.id = id;
        item.seriesId = series;
        item.isEpisode = true;
        return item;
    }

    // ---- Helpers ----

    static View decor(AlertDialog dialog) { return dialog.getWindow().getDecorView(); }

    static void key(AlertDialog dialog, int code) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The topmost dialog once it shows text, waiting for background work. */
    static AlertDialog waitForText(MainActivity activity, String text) {
        AlertDialog[] found = {null};
        waitFor(() -> {
            found[0] = FullScreenDialog.top(activity);
            return found[0] != null && Screens.text(decor(found[0])).contains(text);
        });
        return found[0];
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    static <T extends View> T find(View root, Class<T> type, String text) {
        for (T view : all(root, type)) {
            if (view.isShown() && Screens.text(view).contains(text)) return view;
        }
        throw new AssertionError("no " + type.getSimpleName() + " with " + text + " in " + Screens.text(root));
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }
}
