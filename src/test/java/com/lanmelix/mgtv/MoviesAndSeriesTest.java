/*
 * Drives the movie and series library through MainActivity on a television-sized Robolectric
 * screen, signed in through the class-wide StandIn rule, with a FreshApp rule around each test.
 * Each test opens a page through showVod, startVod or a menu, then waits on text in the top
 * full-screen dialog through the Screens helpers, because catalogue loads finish later. The
 * helpers at the end pick categories, run a search and build bare episode items so nextEpisode can
 * be asked without a catalogue. Resume points live in the mgtv_vod_resume preferences under keys
 * built by vodResumeKey.
 */
package com.lanmelix.mgtv;

import static com.lanmelix.mgtv.Screens.all;
import static com.lanmelix.mgtv.Screens.await;
import static com.lanmelix.mgtv.Screens.awaitPage;
import static com.lanmelix.mgtv.Screens.button;
import static com.lanmelix.mgtv.Screens.click;
import static com.lanmelix.mgtv.Screens.decor;
import static com.lanmelix.mgtv.Screens.find;
import static com.lanmelix.mgtv.Screens.idle;
import static com.lanmelix.mgtv.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;

import java.net.InetSocketAddress;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

/** Movies & Series from the app's start, against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class MoviesAndSeriesTest {
    /**
     * A ClassRule, so one provider serves every test in the class; its base field is the address
     * that stream URLs and the resume namespace start from.
     */
    @ClassRule public static final StandIn provider = new StandIn();
    @Rule public final FreshApp fresh = new FreshApp();

    @Test public void moviesAndSeriesOpenOnTheirCataloguesAndCategoriesLoad() throws Exception {
        MainActivity activity = provider.signedIn();
        activity.showVod("movies");
        AlertDialog browser = awaitPage(activity, "Browse all movies");
        assertTrue(Screens.text(browser).contains("The Lighthouse Keeper"));

        // Choosing Action reloads the grid; waiting on a title from that category keeps the next
        // assertions from reading the old list.
        chooseCategory(browser, "Action");
        await(() -> Screens.text(browser).contains("Night Run"));
        String shown = Screens.text(browser);
        // The footer counts the titles on the current page, here the two in Action.
        assertTrue(shown, shown.contains("Action\n") && shown.contains("Steel Horizon")
                && shown.contains("Movies · Page 1 · 2 titles"));

        activity.showVod("series");
        AlertDialog series = awaitPage(activity, "Browse all series");
        assertTrue(Screens.text(series).contains("Harbour Street"));
    }

    @Test public void searchFindsATitleAndAnEmptySearchSaysSo() throws Exception {
        MainActivity activity = provider.signedIn();
        activity.showVod("movies");
        AlertDialog browser = awaitPage(activity, "Browse all movies");

        search(activity, browser, "kite");
        await(() -> Screens.text(browser).contains("All Movies search"));
        assertTrue(Screens.text(browser).contains("The Paper Kite"));

        press(browser, KeyEvent.KEYCODE_BACK);
        search(activity, browser, "zebra");
        await(() -> Screens.text(browser).contains("No titles available. Choose another category or Refresh."));
    }

    @Test public void theBrowsePositionComesBackAfterLeaving() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = provider.signedIn(first);
        activity.showVod("movies");
        AlertDialog browser = awaitPage(activity, "Browse all movies");
        chooseCategory(browser, "Action");
        await(() -> Screens.text(browser).contains("Steel Horizon"));
        // Moving right selects the second grid item, and the first activity is then torn down, so
        // only saved state can carry the position across.
        press(browser, KeyEvent.KEYCODE_DPAD_RIGHT);
        first.pause().stop().destroy();

        MainActivity again = provider.signedIn();
        // Passing null reopens the last library, which the test expects to be Movies with Action
        // chosen.
        again.showVod(null);
        AlertDialog back = awaitPage(again, "Movies · Page 1 · 2 titles");
        assertTrue(Screens.text(back).contains("Action\n"));
        AbsListView grid = find(decor(back), AbsListView.class, "Steel Horizon");
        // Position 1 is the item DPAD_RIGHT moved to from position 0.
        assertEquals(1, grid.getSelectedItemPosition());
    }

    @Test public void aMovieOpensWithItsFactsAndPlayStopsAtTheAccessCheck() throws Exception {
        MainActivity activity = provider.signedIn();
        // The namespace hashes the provider base and the account name joined by a newline; the key
        // must follow the same recipe or the details page finds no saved point.
        String namespace = VodCatalog.hash(provider.base + "\n" + "demo");
        activity.getSharedPreferences("mgtv_vod_resume", Context.MODE_PRIVATE).edit()
                .putLong(MainActivity.vodResumeKey(namespace, "default", false, "1001"), 1_200_000L).commit();
        AlertDialog details = lighthouseKeeper(activity);
        String page = Screens.text(details);
        for (String fact : new String[] {"MOVIE · DRAMA", "The Lighthouse Keeper", "2019 · 1 hr 45 min · ★ 7.4",
                "A keeper on a remote island finds a stranger washed ashore.", "Director: Ana Ruiz",
                "Tom Hale", "Mia Stone", "More like this", "Harbour Lights", "Resume 20:00", "Start over"})
            assertTrue(fact + " in " + page, page.contains(fact));
        // Portrait and fact lookups go to outside hosts, which tests never reach: the pages say so quietly.
        await(() -> Screens.text(details).contains("No photos found for this cast."));
        // Clicks each visible clickable view whose text starts with the first cast member's
        // initial and name, which opens that person's page.
        for (View card : all(decor(details), View.class))
            if (card.isClickable() && card.isShown() && Screens.text(card).startsWith("T\nTom Hale")) card.performClick();
        AlertDialog person = awaitPage(activity, "No more facts found for Tom Hale.");
        await(() -> Screens.text(person).contains("Harbour Street"));
        press(person, KeyEvent.KEYCODE_BACK);

        // Resuming runs the access check, which refuses here; the details dialog must stay open
        // underneath the refusal.
        find(decor(details), Button.class, "Resume 20:00").performClick();
        AlertDialog refused = awaitPage(activity, "Access needed");
        // The refusal text is read from HouseholdClient, so the assertion follows whatever message
        // it gives.
        assertTrue(Screens.text(refused).contains(HouseholdClient.get(activity).accessMessage()));
        assertTrue(details.isShowing());
    }

    @Test public void aSeriesPickedOnAPersonPageOpensWithItsOwnEpisodes() throws Exception {
        MainActivity activity = provider.signedIn();
        AlertDialog details = lighthouseKeeper(activity);
        for (View card : all(decor(details), View.class))
            if (card.isClickable() && card.isShown() && Screens.text(card).startsWith("T\nTom Hale")) card.performClick();
        AlertDialog person = awaitPage(activity, "No more facts found for Tom Hale.");
        await(() -> Screens.text(person).contains("Harbour Street"));
        // On the person page a series card carries the title and its kind on separate lines.
        for (View card : all(decor(person), View.class))
            if (card.isClickable() && card.isShown() && Screens.text(card).contains("Harbour Street\nSeries")) card.performClick();
        AlertDialog series = awaitPage(activity, "SERIES");
        await(() -> Screens.text(series).contains("Season 1 · 3 episodes"));
        assertTrue(Screens.text(series).contains("Arrival"));
    }

    @Test public void aResumePointOffersResumeOrStartOver() throws Exception {
        // A movie key is prefix, namespace, movie and id; the default profile adds nothing, while
        // profile p_1 and an episode each add their part.
        assertEquals("vod_resume_ns_movie_1001", MainActivity.vodResumeKey("ns", "default", false, "1001"));
        assertEquals("vod_resume_ns_p_1_episode_30002", MainActivity.vodResumeKey("ns", "p_1", true, "30002"));

        MainActivity activity = provider.signedIn();
        VodCatalog.Item film = new VodCatalog.Item();
        film.id = "1001";
        // With a 9,000 ms point no dialog is left on top, so no resume offer is made.
        activity.startVod(film, "The Lighthouse Keeper", provider.base + "/movie/demo/demo-pass/1001.mp4", 9_000L, true);
        idle();
        assertNull(FullScreenDialog.top(activity));
        // With 1,200,000 ms, twenty minutes, the offer shows both Resume from 20:00 and Start
        // over.
        activity.startVod(film, "The Lighthouse Keeper", provider.base + "/movie/demo/demo-pass/1001.mp4", 1_200_000L, true);
        idle();
        String offer = Screens.screen(activity);
        assertTrue(offer, offer.contains("Resume from 20:00") && offer.contains("Start over"));
    }

    @Test public void upNextFollowsTheSeriesOrder() throws Exception {
        MainActivity activity = provider.signedIn();
        activity.showVod("series");
        AlertDialog browser = awaitPage(activity, "Browse all series");
        // Opening a series loads its episodes, which nextEpisode then reads through activity.vod.
        find(decor(browser), Button.class, "Explore series").performClick();
        awaitPage(activity, "Season 1 · 3 episodes");

        // In series 2001, episode 30003 is followed by 30004, the first of season two, and 30005
        // has no next; episode 30011 of series 2002 and an item not flagged as an episode also
        // give null.
        VodCatalog.Item third = episode("30003", "2001"), last = episode("30005", "2001");
        assertEquals("30004", activity.vod.nextEpisode(third).id);
        String title = activity.vod.upNextTitle(activity.vod.nextEpisode(third));
        // The up-next title reads S, season, E, episode number, a middle dot and the episode name.
        assertTrue(title, title.startsWith("S2 E1 · ") && title.endsWith("A Year Later"));
        assertNull(activity.vod.nextEpisode(last));
        assertNull(activity.vod.nextEpisode(episode("30011", "2002")));
        VodCatalog.Item film = new VodCatalog.Item();
        film.id = "30003";
        assertNull(activity.vod.nextEpisode(film));
        // A series named in another script keeps its episode titles whole.
        VodCatalog.Item pilot = episode("40001", "4000");
        pilot.seriesName = "Друзья";
        pilot.name = "Пилот";
        pilot.season = "1";
        pilot.episodeNumber = 1;
        assertEquals("S1 E1 · Пилот", activity.vod.upNextTitle(pilot));
    }

    @Test public void aLinkedKidsProfileRequestsATitleAndSeesItsStatus() throws Exception {
        // Port 0 lets the system pick a free port, which account.port() reports to linkKid;
        // try-with-resources shuts the server after the test.
        try (AccountServer account = new AccountServer(new InetSocketAddress("127.0.0.1", 0), "Test household").start()) {
            StandIn.linkKid("http://127.0.0.1:" + account.port(), "Mia");
            MainActivity activity = provider.signedIn();
            activity.showVod("movies");
            // A linked kids profile lands on its approved list, empty here.
            AlertDialog browser = awaitPage(activity, "My Approved Content is empty. Ask a parent to approve titles for this profile.");
            assertTrue(Screens.text(browser).contains("Your parent hasn’t added anything yet."));
            // Down from Browse all reaches Discover & Request.
            find(decor(browser), Button.class, "Browse all movies").requestFocus();
            press(browser, KeyEvent.KEYCODE_DPAD_DOWN);
            View focused = decor(browser).findFocus();
            assertTrue(String.valueOf(focused), focused instanceof Button
                    && ((Button) focused).getText().toString().equals("Discover & Request"));

            click(find(decor(browser), Button.class, "Request a specific title"));
            Screens.type(activity, "Puzzle Pals");
            // The request is confirmed only by a toast, so the wait polls the latest toast text.
            await(() -> "Request sent. A parent will review the title before it can be watched."
                    .equals(ShadowToast.getTextOfLatestToast()));

            find(decor(browser), Button.class, "My requests").performClick();
            awaitPage(activity, "Puzzle Pals — Pending");
        }
    }

    /** The Lighthouse Keeper's page, opened from Movies › Drama. */
    private static AlertDialog lighthouseKeeper(MainActivity activity) {
        activity.showVod("movies");
        AlertDialog browser = awaitPage(activity, "Browse all movies");
        chooseCategory(browser, "Drama");
        // Drama holds two titles with the keeper first, so grid position 0 is the one clicked.
        await(() -> Screens.text(browser).contains("Movies · Page 1 · 2 titles"));
        AbsListView grid = find(decor(browser), AbsListView.class, "The Lighthouse Keeper");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Cast and crew appears only on a details page, so this waits for the page to open.
        return awaitPage(activity, "Cast and crew");
    }

    /** Picks a category in the side list (open or folded to icons). */
    static void chooseCategory(AlertDialog browser, String name) {
        // Every list in the dialog is searched because the category list may be folded to icons;
        // performItemClick with a null view still calls the item click listener for position i.
        for (AbsListView list : all(decor(browser), AbsListView.class)) {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i).toString().equals(name)) {
                    list.performItemClick(null, i, i);
                    return;
                }
            }
        }
        // Reached only when no list holds the name.
        throw new AssertionError("no category " + name);
    }

    /** Menu on the library's home, Search, Continue on the scope page, then the words typed. */
    static void search(MainActivity activity, AlertDialog browser, String text) {
        press(browser, KeyEvent.KEYCODE_MENU);
        AlertDialog actions = FullScreenDialog.top(activity);
        // Item 0 of the actions list is Search; idle lets the scope page appear before its
        // positive button is pressed.
        actions.getListView().performItemClick(null, 0, 0);
        idle();
        button(FullScreenDialog.top(activity), AlertDialog.BUTTON_POSITIVE);
        Screens.type(activity, text);
    }

    /**
     * Only the id, the series id and the episode flag are set, which is all nextEpisode is asked
     * about here.
     */
    static VodCatalog.Item episode(String id, String series) {
        VodCatalog.Item item = new VodCatalog.Item();
        item.id = id;
        item.seriesId = series;
        item.isEpisode = true;
        return item;
    }
}
