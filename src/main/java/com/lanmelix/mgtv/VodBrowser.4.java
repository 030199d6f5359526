package com.lanmelix.mgtv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

final class VodBrowser implements AutoCloseable {
    private static final int NAVY = Color.rgb(11, 22, 48), GOLD = Color.rgb(213, 180, 106),
            MUTED = Color.rgb(189, 199, 216);

    private final Activity activity;
    private final VodCatalog catalog;
    private final VodLibrary library;
    private final VodPosterCache posters;
    private final Playback playback;
    private final float fontScale;
    private final VodBrowseState checkpoint;
    private boolean closed, busy, series, playbackHidden, suspended;
    private long generation;
    private String collection = "";
    private String season = "";
    private int depth = 1, page, selected, savedFirst, savedTop;
    private VodCatalog.Item category, show;
    private ArrayList<VodCatalog.Item> rows = new ArrayList<>(), episodes = new ArrayList<>();
    private FrameLayout detailsLoading;
    private AlertDialog dialog, details, searchDialog, actionsDialog, searchFilterDialog, personDialog;
    private boolean detailEpisode;
    private int episodePosition;
    private VodCatalog.Item detailItem;
    private ArrayList<VodCatalog.Item> recommendations = new ArrayList<>();
    private final ArrayDeque<DetailPosition> detailHistory = new ArrayDeque<>();
    private int titlePosition, titleFirst, titleTop, titlePage;
    private boolean savedViewport;
    private Future<?> pending;
    private Button movies, seriesButton;
    private Runnable deferredResult;
    private DetailPosition pendingBack;
    private long requestedStart = -1;
    LinearLayout detailContent;
    ScrollView detailScroll;
    private KidsDiscoveryPanel kidsDiscovery;

    private void choose(int position) {
        if (busy || position < 0 || position >= rows.size()) return;
        VodCatalog.Item item = rows.get(position);
        // Unavailable saved titles only show a notice. Nothing else is played in their place.
        if (item.unavailable) {
            notice("This saved title or playback position could not be verified on the current provider. It is retained for switching back; no different title will be played.");
            return;
        }
        selected = position;
        rememberViewport();
        // Continue entries play directly. Episodes and depth-2 rows open details from loaded data.
        // Other titles load details and record the list position for the return.
        if (collection.equals("continue")) {
            playback.play(item, item.isEpisode, catalog);
        } else if (depth == 2 || item.isEpisode) {
            episodePosition = position;
            details(item, true);
        } else {
            titlePosition = position; titlePage = page; titleFirst = savedFirst; titleTop = savedTop;
            loadDetails(item, false);
        }
    }

    private ArrayList<VodCatalog.Item> loadRecommendations(VodCatalog.Item value) {
        try {
            // The current category is preferred only when the title's kind matches the browse mode
            // and a category is selected.
            String preferred = value.isSeries == series && category != null ? category.id : value.categoryId;
            ArrayList<VodCatalog.Item> result = catalog.recommendations(value.isSeries, preferred, value, 8);
            // With no matches, the search is retried without a category. Any failure yields an
            // empty list.
            if (result.isEmpty() && !preferred.isEmpty()) result = catalog.recommendations(value.isSeries, "", value, 8);
            return result;
        } catch (Exception error) { return new ArrayList<>(); }
    }

    private void loadDetails(VodCatalog.Item item, boolean forward) {
        if (!policy().allowsVod(item)) return;
        LoadedDetails loaded = new LoadedDetails();
        // Results are collected into LoadedDetails and assigned to fields only in the completion
        // callback. A failing movie-details call is ignored so the page still opens.
        work(() -> {
            if (item.isSeries) loaded.episodes = catalog.episodes(item);
            else try { catalog.movieDetails(item); } catch (Exception ignored) {}
            loaded.recommendations = loadRecommendations(item);
        }, () -> {
            // Only series replace show and episodes. A movie keeps the previous show.
            if (item.isSeries) { show = item; episodes = loaded.episodes; }
            recommendations = loaded.recommendations; details(item, false);
        });
    }

    private void recommended(VodCatalog.Item value) {
        if (busy || closed) return;
        // The current page is recorded first so back returns to it.
        rememberDetails(); showDetailsLoading(value.name); loadDetails(value, true);
    }

    private void showDetailsLoading(String name) {
        // The overlay is shown only over an open details dialog.
        if (details == null || !details.isShowing()) return;
        // This assumes the detail scroll view's grandparent is a FrameLayout.
        FrameLayout page = (FrameLayout) detailScroll.getParent().getParent();
        detailsLoading = new FrameLayout(activity); detailsLoading.setBackgroundColor(Color.argb(245, 11, 22, 48));
        // The overlay takes focus so D-pad input does not reach the page underneath it.
        detailsLoading.setFocusable(true); detailsLoading.setFocusableInTouchMode(true);
        LinearLayout stack = new LinearLayout(activity); stack.setOrientation(LinearLayout.VERTICAL); stack.setGravity(Gravity.CENTER);
        stack.addView(new ProgressBar(activity), new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView text = label("Loading " + name + "\u2026", 18, GOLD); text.setGravity(Gravity.CENTER);
        stack.addView(text); detailsLoading.addView(stack, new FrameLayout.LayoutParams(-1, -1));
        page.addView(detailsLoading, new FrameLayout.LayoutParams(-1, -1)); detailsLoading.requestFocus();
    }

    private void clearDetailsLoading() {
        if (detailsLoading == null) return;
        ViewGroup parent = (ViewGroup) detailsLoading.getParent();
        if (parent != null) parent.removeView(detailsLoading);
        detailsLoading = null;
    }

    private static final class LoadedDetails { ArrayList<VodCatalog.Item> episodes; ArrayList<VodCatalog.Item> recommendations; }

    private VodCatalog.Page collectionPage(String collection, int requested) throws Exception {
        // Only the continue list keeps the library's order. Other collections merge movies and
        // series, sorted by name ignoring case.
        ArrayList<VodCatalog.Item> all = collection.equals("continue")
                ? library.progressItems() : library.items(collection, false);
        if (!collection.equals("continue")) {
            all.addAll(library.items(collection, true));
            Collections.sort(all, (first, second) -> first.name.compareToIgnoreCase(second.name));
        }
        UserProfiles policy = policy();
        // Titles saved under other providers are matched against the current one; unmatched ones stay listed as unavailable.
        ArrayList<VodCatalog.Item> privateOthers = library.otherProviderItems(activity, collection);
        if (!privateOthers.isEmpty()) {
            ArrayList<VodCatalog.Item> resolved;
            try { resolved = catalog.resolveSaved(privateOthers); }
            catch (Exception error) {
                resolved = privateOthers;
                for (VodCatalog.Item item : resolved) item.unavailable = true;
            }
            Set<String> known = new HashSet<>();
            // Keys carry a kind prefix so a movie and a series with the same id do not collide.
            for (VodCatalog.Item item : all) known.add((item.isSeries ? "series:" : item.isEpisode
                    ? "episode:" : "movie:") + item.id);
            for (VodCatalog.Item item : resolved) {
                // Child profiles never see titles that could not be matched on the current
                // provider.
                if (policy.isChild() && item.unavailable) continue;
                String key = (item.isSeries ? "series:" : item.isEpisode ? "episode:" : "movie:") + item.id;
                // Unavailable saved titles are always listed, even if duplicated. Resolved ones
                // are added only when their key is new.
                if (item.unavailable || known.add(key)) all.add(item);
            }
        }
        // The profile filter runs after merging, so paging counts only allowed titles.
        filterAllowed(all, policy);
        VodCatalog.Page result = new VodCatalog.Page();
        // Pages hold 50 items. With 120 items, requested 2 gives start 100, items 100 to 119, and
        // more is false. A page past the end is clamped to an empty page.
        int pageSize = 50; int start = Math.min(all.size(), requested * pageSize);
        result.items.addAll(all.subList(start, Math.min(all.size(), start + pageSize)));
        result.more = start + pageSize < all.size();
        return result;
    }

    void saveProgress(VodCatalog.Item item, long position, long duration, String profile) {
        library.saveProgress(item, position, duration, profile);
    }

    private void openCollection(String value) {
        if (busy) return;
        collection = value; depth = 1; page = 0; selected = 0; savedViewport = false; load(false);
    }

    boolean ownsRemote() { return !closed && !playbackHidden; }

    boolean onScreen() {
        AlertDialog[] dialogs = {dialog, details, searchDialog, actionsDialog,
                searchFilterDialog, personDialog};
        for (AlertDialog value : dialogs) {
            if (value != null && value.isShowing()) return true;
        }
        return false;
    }

    void suspend() {
        checkpoint.leave(); suspended = true;
        if (kidsDiscovery != null) kidsDiscovery.close();
        posters.pause();
    }

    void resume() {
        suspended = false;
        // A deferred result is cleared before it runs so it runs once. It runs even when the
        // browser is already closed.
        if (deferredResult != null) {
            Runnable result = deferredResult;
            deferredResult = null;
            result.run();
        }
        if (closed) return;
        // The browser dialog reappears only when playback is not hiding it.
        if (!playbackHidden) {
            dialog.show();
            fullPage();
        }
        if (!playbackHidden) posters.preload(rows);
    }

    static final class DetailPosition {
        VodCatalog.Item item, show; ArrayList<VodCatalog.Item> recommendations;
        String season, focus; boolean episode; int scroll;
        ArrayList<Integer> rails = new ArrayList<>();

        private DetailPosition() {}
    }

    private void rememberDetails() {
        if (detailItem == null || detailScroll == null) return;
        DetailPosition state = new DetailPosition();
        state.item = detailItem; state.show = show; state.recommendations = recommendations;
        state.season = season; state.episode = detailEpisode; state.scroll = detailScroll.getScrollY();
        // Horizontal rail offsets are stored in child order, so restoring them relies on the same
        // rail layout.
        for (int index = 0; index < detailContent.getChildCount(); index++) {
            if (detailContent.getChildAt(index) instanceof HorizontalScrollView) {
                state.rails.add(detailContent.getChildAt(index).getScrollX());
            }
        }
        View focused = details.getCurrentFocus();
        // Focus is restored by tag. Views without a String tag fall back to the primary button.
        state.focus = focused != null && focused.getTag() instanceof String
                ? (String) focused.getTag() : "vod_primary";
        // History holds at most 12 pages. push adds at the front, so removeLast drops the oldest
        // entry.
        if (detailHistory.size() >= 12) detailHistory.removeLast();
        detailHistory.push(state);
    }

    /**
     * Undoes the history change made for a detail transition that was cancelled. A back-reload
     * puts its popped state back. A forward load drops the entry that rememberDetails pushed for
     * it.
     */
    private void cancelDetailTransition() {
        if (pendingBack != null) { detailHistory.push(pendingBack); pendingBack = null; }
        else if (!detailHistory.isEmpty()) detailHistory.pop();
    }

    private void backDetails() {
        // While a load is running, back cancels it instead of navigating. The generation is
        // advanced and the pending task cancelled. The focus tag is read before
        // cancelDetailTransition changes the history.
        if (busy) {
            generation++; if (pending != null) pending.cancel(true);
            busy = false; enabled(true); clearDetailsLoading();
            String focus = pendingBack != null ? "vod_primary"
                    : detailHistory.isEmpty() ? "vod_primary" : detailHistory.peek().focus;
            cancelDetailTransition(); View target = detailView(focus);
            if (target != null) target.requestFocus(); return;
        }
        // With no history left, back closes details. It reloads the open collection, or otherwise
        // restores the list.
        if (detailHistory.isEmpty()) {
            if (details != null) details.dismiss();
            if (!collection.isEmpty()) load(false); else restoreList();
            return;
        }
        DetailPosition state = detailHistory.pop();
        // Episodes are fetched again only when the saved page belongs to a different show than the
        // one currently loaded.
        boolean reload = state.show != null && (show == null || !show.id.equals(state.show.id));
        Runnable restore = () -> {
            show = state.show; recommendations = state.recommendations; season = state.season;
            pendingBack = null; details(state.item, state.episode, state);
        };
        if (reload) {
            // pendingBack keeps the popped state so that cancelling this reload can push it back
            // onto the history.
            pendingBack = state; showDetailsLoading(state.item.name);
            LoadedDetails loaded = new LoadedDetails();
            work(() -> loaded.episodes = catalog.episodes(state.show), () -> {
                episodes = loaded.episodes; restore.run();
            });
        } else restore.run();
    }

    private View detailView(Object tag) {
        View view = details == null || details.getWindow() == null ? null
                : details.getWindow().getDecorView().findViewWithTag(tag);
        // The dialog window is searched first, then detailContent as a fallback.
        return view != null ? view : detailContent == null ? null : detailContent.findViewWithTag(tag);
    }

    static boolean inside(View root, View view) {
        // This is true only for strict ancestors. A view is not inside itself.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == root) return true;
        }
        return false;
    }

    private void visibleFocus(View view, String tag) {
        // A generated id gives each tagged view a unique id. On focus, the view is scrolled on
        // screen with a 4dp margin.
        view.setTag(tag); view.setId(View.generateViewId());
        view.setOnFocusChangeListener((target, focused) -> {
            if (focused) target.requestRectangleOnScreen(new Rect(-dp(4), -dp(4),
                    target.getWidth() + dp(4), target.getHeight() + dp(4)), true);
        });
    }

    private void details(VodCatalog.Item item, boolean episode) {
        details(item, episode, null);
    }
    private void details(VodCatalog.Item item, boolean episode, DetailPosition restore) {
        if (!policy().allowsVod(item)) return;
        details2512(item, episode, restore);
    }

    private void addTitleFacts(VodCatalog.Item item, LinearLayout hero, TextView description, String factsText) {
        // Skip when another title has been opened in the meantime.
        if (detailItem != item) return;
        TextView facts = label(factsText, 12, MUTED);
        facts.setTag("title_facts");
        facts.setPadding(0, 0, dp(20), dp(4));
        // The facts line goes right after the description. If the description is absent,
        // indexOfChild is -1 and it goes first.
        hero.addView(facts, Math.min(hero.getChildCount(), hero.indexOfChild(description) + 1));
    }

    private static void noAction() {}

    private static void toggleDescription(TextView description, Button expand, View clicked) {
        // Four max lines marks the collapsed state.
        boolean full = description.getMaxLines() == 4;
        description.setMaxLines(full ? Integer.MAX_VALUE : 4);
        expand.setText(full ? "Show less" : "Read full description");
    }

    private void playFromDetails(boolean showSeries, VodCatalog.Item seriesTarget, VodCatalog.Item item,
            long resumeMs, boolean episode) {
        if (showSeries) {
            // Series playback needs loaded episodes and a target episode. The chosen episode is
            // saved under the series id.
            if (episodes.isEmpty() || seriesTarget == null) {
                notice("No playable episodes supplied.");
                return;
            }
            library.saveEpisode(item.id, seriesTarget.id);
            // requestedStart is set before play so playback can start at the chosen position.
            requestedStart = resumeMs;
            playback.play(seriesTarget, true, catalog);
        } else {
            if (episode && show != null) library.saveEpisode(show.id, item.id);
            requestedStart = resumeMs;
            playback.play(item, episode, catalog);
        }
    }

    private void playFromStart(boolean showSeries, VodCatalog.Item seriesTarget, VodCatalog.Item item,
            boolean episode) {
        VodCatalog.Item target = showSeries ? seriesTarget : item;
        if (target == null) return;
        if (showSeries) library.saveEpisode(item.id, target.id);
        else if (episode && show != null) library.saveEpisode(show.id, item.id);
        // Zero forces playback from the beginning regardless of saved progress.
        requestedStart = 0;
        playback.play(target, showSeries || episode, catalog);
    }

    private void showTrailer(VodCatalog.Item item) {
        watchTrailer(item);
    }

    private void paintSaved(VodCatalog.Item item, CinemaUi.Action watch, CinemaUi.Action favorite) {
        boolean listed = library.contains("watchlist", item.isSeries, item);
        boolean loved = library.contains("favorites", item.isSeries, item);
        watch.setIcon(listed ? "check" : "plus", false);
        watch.setName(listed ? "On watchlist" : "Watchlist");
        favorite.setName(loved ? "Favorited" : "Favorite");
    }

    private void toggleWatchlist(VodCatalog.Item item, Runnable paintSaved) {
        // A false toggle result means the library did not change. The button is repainted either
        // way.
        if (!library.toggle("watchlist", item.isSeries, item)) notice("Watchlist could not be updated. Each profile can save up to 500 movies and 500 series.");
        paintSaved.run();
    }

    private void toggleFavorite(VodCatalog.Item item, Runnable paintSaved) {
        if (!library.toggle("favorites", item.isSeries, item)) notice("Favorites could not be updated. Each profile can save up to 500 movies and 500 series.");
        paintSaved.run();
    }

    private void personClicked(VodCatalog.Item item, VodCatalog.CastMember shown, View clicked) {
        showPerson(item, shown);
    }

    private void suggestionClicked(VodCatalog.Item suggestion, View clicked) {
        recommended(suggestion);
    }

    private void onDetailsDismissed(DialogInterface value) { backDetails(); }


    private boolean onDetailsKey(Button primary, DialogInterface target, int key, KeyEvent event) {
        if (activity instanceof MainActivity && ((MainActivity) activity).consumeWakeKey(event)) {
            return true;
        }
        // While loading, every key except back is swallowed.
        if (busy && key != KeyEvent.KEYCODE_BACK) return true;
        // Back acts on key up only, but both down and up are consumed.
        if (key == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) backDetails(); return true; }
        if (key == KeyEvent.KEYCODE_MENU) {
            View current = details.getCurrentFocus();
            // On episode rows, menu passes through. Elsewhere key down moves focus to the primary
            // button.
            if (current != null && current.getTag() instanceof String && ((String) current.getTag()).startsWith("episode_")) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) primary.requestFocus();
            return true;
        }
        return false;
    }

    private void iconMenu(LinearLayout menu, LinearLayout aside, TextView brand, LinearLayout modes, Button[] icons, View[] growsWithText) {
        // The expanded width scales with the font size. The collapsed width is fixed at 64dp.
        int expanded = Math.round(dp(232) * fontScale), collapsed = dp(64);
        Map<TextView, CharSequence> labels = new HashMap<>();
        labels.put(brand, brand.getText());
        for (Button entry : icons) labels.put(entry, entry.getText());
        labels.put(movies, movies.getText()); labels.put(seriesButton, seriesButton.getText());
        for (Button tab : new Button[]{movies, seriesButton}) {
            String name = tab == movies ? "movies" : "series";
            ControlIcon icon = new ControlIcon(name).tint(new ColorStateList(new int[][]{{android.R.attr.state_focused}, {android.R.attr.state_selected}, {}}, new int[]{NAVY, NAVY, GOLD}));
            icon.setBounds(0, 0, dp(16), dp(16)); tab.setCompoundDrawables(icon, null, null, null); tab.setCompoundDrawablePadding(dp(8));
        }
        // The side menu collapses to icons and expands while it holds focus.
        boolean[] open = {true};
        Runnable close = () -> {
            // This guard makes repeated focus changes within the same state do nothing.
            if (!open[0]) return; open[0] = false;
            // Texts are blanked, not removed. The labels map keeps the originals for reopening.
            for (TextView label : labels.keySet()) label.setText("");
            for (View growing : growsWithText) growing.setVisibility(View.GONE);
            modes.setOrientation(LinearLayout.VERTICAL);
            for (Button tab : new Button[]{movies, seriesButton}) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Math.round(dp(36) * fontScale));
                params.bottomMargin = dp(4); tab.setLayoutParams(params); tab.setPadding(dp(14), 0, 0, 0); tab.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
            aside.setPadding(dp(8), dp(22), dp(8), dp(16)); resizeAside(aside, collapsed);
        };
        Runnable openAside = () -> {
            if (open[0]) return; open[0] = true;
            for (Map.Entry<TextView, CharSequence> label : labels.entrySet()) label.getKey().setText(label.getValue());
            for (View revealed : growsWithText) revealed.setVisibility(View.VISIBLE);
            modes.setOrientation(LinearLayout.HORIZONTAL);
            for (Button tab : new Button[]{movies, seriesButton}) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, Math.round(dp(34) * fontScale));
                params.rightMargin = dp(4); tab.setLayoutParams(params); tab.setPadding(dp(14), 0, dp(14), 0); tab.setGravity(Gravity.CENTER);
            }
            aside.setPadding(dp(16), dp(22), dp(14), dp(16)); resizeAside(aside, expanded);
        };
        menu.getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> { if (newFocus == null) return; if (inside(aside, newFocus)) openAside.run(); else close.run(); });
        // open starts true so this first close actually collapses the menu.
        close.run();
    }

    private void resizeAside(LinearLayout aside, int width) {
        ViewGroup.LayoutParams params = aside.getLayoutParams();
        // Non-positive widths (match, wrap or zero) start the animation from the measured width.
        int from = params.width <= 0 ? aside.getWidth() : params.width;
        ValueAnimator grow = ValueAnimator.ofInt(from, width);
        grow.setDuration(160);
        grow.setInterpolator(new DecelerateInterpolator());
        grow.addUpdateListener(animation -> {
            // The same params object is mutated and reapplied on each frame.
            params.width = (Integer) animation.getAnimatedValue();
            aside.setLayoutParams(params);
        });
        grow.start();
    }

}
