package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Browses the VOD catalog in a full-screen dialog. Background work runs one task at a time on io.
 * Callbacks compare a saved generation before acting, so anything still in flight after close() or
 * a reload does nothing.
 */
final class VodBrowser implements AutoCloseable {
    private static final int GOLD = Color.rgb(213, 180, 106);

    private final Activity activity;
    private final VodCatalog catalog;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Runnable onClose;
    private final Playback playback;
    private final VodLibrary library;
    private final VodBrowseState checkpoint;
    private final float unitScale;
    private final float fontScale;

    private final VodPosterCache posters;
    private KidsDiscoveryPanel kidsDiscovery;
    private GridView list;
    private AlertDialog dialog;
    private AlertDialog actionsDialog;
    private Button previous;
    private Button next;
    private Button search;
    private Button back;
    private boolean busy;
    private boolean closed;
    private boolean homeMode = true;
    private VodCatalog.Item category;
    private String collection = "";
    private boolean globalSearch;
    private int depth = 1;
    private int page;
    private int titlePosition;
    private int titlePage;
    private int titleFirst;
    private int titleTop;
    private String query = "";
    private String season = "";
    private String searchDraft = "";
    private int searchScope;
    private AlertDialog searchFilterDialog;
    private AlertDialog searchDialog;
    private VodPosterCache searchImages;
    private ArrayList<VodCatalog.Item> rows = new ArrayList<>();
    private ArrayList<VodCatalog.Item> episodes = new ArrayList<>();
    private VodCatalog.Item show;
    private final ArrayDeque<DetailPosition> detailHistory = new ArrayDeque<>();
    private AlertDialog details;
    // Set while an external app has been asked to play a trailer.
    private boolean externalTrailer;
    ScrollView detailScroll;
    private long requestedStart = -1L;
    private DetailPosition playedFrom;
    private boolean playbackHidden;
    private boolean quietClose;
    private boolean swallowBackUp;
    private long swallowBackUntil;
    private long generation;
    private boolean pageActionsFocused;
    private boolean pageHasMore;
    private long pageActionFocusEpoch;
    private int selected;
    private int savedFirst;
    private int savedTop;
    private boolean savedViewport;
    private boolean restoringViewport;
    private long viewportRestoreId;
    private VodCatalog.Item detailItem;
    private boolean series;
    private ArrayList<VodCatalog.Item> recommendations = new ArrayList<>();
    private Future<?> pending;
    private Spinner seasonPicker;
    private ArrayList<String> seasonNames = new ArrayList<>();
    private boolean settingSeasons;
    private boolean suspended;

    void playEpisode(VodCatalog.Item ep) {
        if (ep == null || closed) return;
        // The series id comes from the episode first, then the open show, then a series detail
        // item. With none of these, the episode plays without being saved to the library.
        String id = !ep.seriesId.isEmpty() ? ep.seriesId
                : show != null ? show.id : detailItem != null && detailItem.isSeries ? detailItem.id : "";
        if (!id.isEmpty()) library.saveEpisode(id, ep.id);
        requestedStart = resumeAt(ep, true);
        playback.play(ep, true, catalog);
    }

    /**
     * While an external trailer app is in front, poster loading is paused and true is returned to
     * keep this browser alive.
     */
    boolean retainingExternalTrailer() {
        if (!externalTrailer) return false;
        posters.pause();
        return true;
    }

    void returnedFromExternalTrailer() {
        externalTrailer = false;
        // Posters only reload if the list is actually on screen again.
        if (!playbackHidden && !suspended) posters.preload(rows);
    }

    private void watchTrailer(VodCatalog.Item item) {
        if (policy().isChild()) {
            notice("External trailers are unavailable in child profiles.");
            return;
        }
        String url = VodCatalog.trailer(item.trailer);
        if (url.isEmpty()) {
            notice("No supported trailer was supplied.");
            return;
        }
        // Direct mp4 or m3u8 links, optionally followed by a query string, play in the built-in
        // player as a synthetic item. Any other URL is handed to an external app.
        if (url.matches("(?i).*\\.(mp4|m3u8)(\\?.*)?")) {
            VodCatalog.Item trailer = new VodCatalog.Item();
            trailer.id = item.id + "_trailer"; trailer.categoryId = item.categoryId; trailer.isSeries = item.isSeries;
            trailer.name = item.name + " \u00b7 Trailer"; trailer.trailer = url;
            playback.play(trailer, false, catalog);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // Set before startActivity, so the flag is already true when this activity is paused.
            // It is cleared again if no app can take the intent.
            externalTrailer = true;
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException | SecurityException ignored) {
            externalTrailer = false;
            notice("A compatible video app is required for this trailer.");
            restoreList();
        }
    }

    private void setupSeasons() {
        // Guards the listener while the adapter and selection are being replaced.
        settingSeasons = true;
        seasonNames.clear();
        // Seasons keep the order in which they first appear among the episodes. Season "0" is
        // labelled Specials.
        for (VodCatalog.Item item : episodes) if (!seasonNames.contains(item.season)) seasonNames.add(item.season);
        ArrayList<String> labels = new ArrayList<>();
        for (String name : seasonNames) labels.add("0".equals(name) ? "Specials" : "Season " + name);
        // An empty season means none has been chosen yet, so the first one is used.
        if (season.isEmpty() && !seasonNames.isEmpty()) season = seasonNames.get(0);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int position, View view, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, view, parent);
                row.setTextColor(GOLD);
                row.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitScale * 14.0F * fontScale);
                row.setMinHeight(0);
                return row;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        seasonPicker.setAdapter(adapter);
        seasonPicker.setSelection(Math.max(0, seasonNames.indexOf(season)));
        settingSeasons = false;
        seasonPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (settingSeasons || position >= seasonNames.size()) return;
                String chosen = seasonNames.get(position);
                // Spinners can report the current selection again after layout. Re-picking the
                // same season is ignored so the page and viewport are not reset.
                if (chosen.equals(season)) return;
                season = chosen; page = 0; selected = 0; savedViewport = false;
                renderEpisodes(); seasonPicker.requestFocus();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void renderEpisodes() {
        ArrayList<VodCatalog.Item> filtered = new ArrayList<>();
        for (VodCatalog.Item item : episodes) if (item.season.equals(season)) filtered.add(item);
        // Pages hold 50 episodes. For example, with 120 episodes page 2 shows 100–119 and there is
        // no next page, because 150 is not below 120. A page past the end falls back to page 0.
        int start = page * 50;
        if (start >= filtered.size()) { page = 0; start = 0; }
        ArrayList<VodCatalog.Item> visible = new ArrayList<>(filtered.subList(Math.min(start, filtered.size()),
                Math.min(start + 50, filtered.size())));
        rows = visible;
        render(start + 50 < filtered.size());
    }

    private void rememberViewport() {
        savedFirst = list.getFirstVisiblePosition();
        // With no children laid out, the padding stands in as the first row's offset.
        savedTop = list.getChildCount() > 0 ? list.getChildAt(0).getTop() : list.getPaddingTop();
        savedViewport = true;
        saveCheckpoint();
    }

    private void restoreList() {
        if (dialog == null || !dialog.isShowing()) return;
        // Each call gets a new id. A listener left over from an earlier call sees the id mismatch
        // and removes itself.
        final long restore = ++viewportRestoreId;
        // The selection is clamped into range. For an empty list it becomes 0.
        final int target = Math.min(selected, Math.max(0, rows.size() - 1));
        restoringViewport = savedViewport && !rows.isEmpty();
        list.requestFocus();
        if (list.getSelectedItemPosition() != target) list.setSelection(target);
        if (!restoringViewport) return;
        final long attempt = generation;
        final int first = savedFirst, top = savedTop;
        list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // frames caps the attempt at 8 draws. stable counts consecutive draws already at the
            // target.
            private int stable, frames = 8;
            private void finish() {
                if (list.getViewTreeObserver().isAlive()) list.getViewTreeObserver().removeOnPreDrawListener(this);
                if (restore == viewportRestoreId) restoringViewport = false;
            }
            @Override public boolean onPreDraw() {
                // Scroll the saved first row back to its saved offset, giving up after a few frames.
                if (closed || restore != viewportRestoreId || attempt != generation
                        || !restoringViewport || !dialog.isShowing() || !list.hasFocus() || --frames < 0) { finish(); return true; }
                if (list.getSelectedItemPosition() != target) list.setSelection(target);
                View child = list.getChildAt(first - list.getFirstVisiblePosition());
                // The saved first row is not laid out yet, so it is scrolled into view first and
                // measured on a later frame.
                if (child == null) { stable = 0; list.smoothScrollToPositionFromTop(first, top, 0); }
                else {
                    int delta = child.getTop() - top;
                    if (delta != 0) { stable = 0; list.scrollListBy(delta); }
                    else if (list.getFirstVisiblePosition() == first && list.getSelectedItemPosition() == target) { if (++stable >= 2) { selected = target; finish(); return true; } }
                    else { stable = 0; list.smoothScrollToPositionFromTop(first, top, 0); }
                }
                // Forces another pre-draw pass even if nothing else invalidates the list.
                list.postInvalidateOnAnimation();
                return true;
            }
        });
        list.postInvalidateOnAnimation();
    }

    private void restoreOrigin(View origin) {
        if (origin == list || origin == null) restoreList();
        else if (origin.isAttachedToWindow()) origin.requestFocus();
    }

    private void search() {
        if (busy) return;
        searchFilterDialog = new FullScreenDialog.Builder(activity)
                .setTitle("Search available VOD catalog")
                .setSingleChoiceItems(new String[]{"Movies", "Series", "Movies & Series"},
                        searchScope, (d, which) -> searchScope = which)
                .setPositiveButton("Continue", (d, w) -> searchEntry())
                .setNegativeButton("Cancel", (d, w) -> restoreList()).create();
        searchFilterDialog.setOnCancelListener(d -> restoreList());
        searchFilterDialog.show();
    }

    private void searchEntry() {
        if (busy) return;
        View origin = dialog.getCurrentFocus();
        if (origin == list) { selected = Math.max(0, list.getSelectedItemPosition()); rememberViewport(); }
        if (searchImages != null) searchImages.close();
        searchImages = new VodPosterCache(activity);
        SearchKeyboard.pendingImages = searchImages;
        // The scope is captured so suggestions already requested keep the scope they were started
        // with.
        final int scope = searchScope;
        SearchKeyboard.pendingSuggestions = (text, done) -> {
            io.execute(() -> {
                ArrayList<SearchKeyboard.Pick> out = new ArrayList<>();
                try {
                    VodCatalog.Page found = catalog.search(scope, 0, text);
                    UserProfiles suggestionPolicy = policy();
                    for (VodCatalog.Item item : found.items) {
                        // At most 10 suggestions are shown. Unavailable items and items the
                        // current profile does not allow are skipped.
                        if (out.size() >= 10) break;
                        if (item.unavailable || !suggestionPolicy.allowsVod(item)) continue;
                        final VodCatalog.Item chosen = item;
                        out.add(new SearchKeyboard.Pick(item.name,
                                (item.isSeries ? "Series" : "Movie") + (item.year.isEmpty() ? "" : " \u00b7 " + item.year),
                                item.poster, () -> {
                                    if (searchDialog != null) searchDialog.dismiss();
                                    loadDetails(chosen, false);
                                }));
                    }
                } catch (Exception ignored) { }
                activity.runOnUiThread(() -> { if (!closed) done.show(out); });
            });
        };
        searchDialog = SearchKeyboard.show(activity, "Search all " +
                        (searchScope == 2 ? "Movies & Series" : searchScope == 1 ? "Series" : "Movies") +
                        " \u00b7 Menu: Search",
                searchDraft, value -> searchDraft = value, value -> {
                    query = value.trim(); collection = ""; globalSearch = true; searchDialog.dismiss();
                    depth = 1; page = 0; selected = 0; savedViewport = false;
                    load(false);
                }, () -> restoreOrigin(origin));
    }

    private void focusPageActions() {
        final long attempt = generation;
        // The focus change is dropped if anything reloads or the epoch changes within the 64 ms
        // delay.
        final long interaction = pageActionFocusEpoch;
        // Move focus to the page buttons after a short delay, unless the state changed meanwhile.
        list.postDelayed(() -> {
            if (closed || busy || attempt != generation || interaction != pageActionFocusEpoch
                    || !dialog.isShowing()) return;
            pageActionsFocused = true;
            (next.isEnabled() ? next : previous.isEnabled() ? previous : back).requestFocus();
        }, 64L);
    }

    private void showActions() {
        if (closed || busy || actionsDialog != null && actionsDialog.isShowing()) return;
        View origin = dialog.getCurrentFocus();
        if (origin == list) { selected = Math.max(0, list.getSelectedItemPosition()); rememberViewport(); }
        // With no rows, target is -1 and item actions are left out.
        final int target = Math.min(selected, rows.size() - 1);
        final boolean itemAvailable = target >= 0 && origin == list;
        String title = itemAvailable ? rows.get(target).name : "VOD actions";
        ArrayList<String> actions = new ArrayList<>();
        if (itemAvailable) {
            actions.add("Details");
            actions.add(rows.get(target).isSeries && depth == 1 ? "Seasons & episodes" : "Play / Resume");
        }
        if (category != null) actions.add("Search");
        actions.add("Refresh"); actions.add("Watchlist"); actions.add("Favorites");
        actions.add("Profile");
        actions.add("Continue Watching");
        if (page > 0) actions.add("Previous page");
        if (pageHasMore) actions.add("Next page");
        actions.add("Return to catalog");
        actionsDialog = new FullScreenDialog.Builder(activity).setTitle(title)
                .setItems(actions.toArray(new String[0]), (d, which) -> {
                    // Actions are dispatched by their label text, so labels here must match the
                    // list built above. "Return to catalog" falls through to restoring focus.
                    String action = actions.get(which);
                    if (action.equals("Details")) { choose(target); return; }
                    if (action.equals("Play / Resume")) {
                        if (!rows.get(target).unavailable) playback.play(rows.get(target), depth == 2, catalog);
                        else choose(target);
                        return;
                    }
                    if (action.equals("Seasons & episodes")) {
                        selected = target; rememberViewport();
                        // The title-list position is saved so back() can return from the episode
                        // view to the same page and scroll.
                        titlePosition = target; titlePage = page; titleFirst = savedFirst; titleTop = savedTop;
                        show = rows.get(target);
                        work(() -> episodes = catalog.episodes(show), () -> { depth = 2; page = 0; selected = 0;
                            season = ""; savedViewport = false; setupSeasons(); renderEpisodes(); });
                        return;
                    }
                    if (action.equals("Next page")) { next.performClick(); return; }
                    if (action.equals("Previous page")) { previous.performClick(); return; }
                    if (action.equals("Continue Watching")) { openCollection("continue"); return; }
                    if (action.equals("Watchlist") || action.equals("Favorites")) {
                        collection = action.toLowerCase(Locale.ROOT); depth = 1; page = 0; selected = 0; savedViewport = false; load(false); return;
                    }
                    if (action.equals("Profile")) { profiles(); return; }
                    if (action.equals("Search")) { search(); return; }
                    if (action.equals("Refresh")) { if (origin == list) rememberViewport(); load(true); return; }
                    restoreOrigin(origin);
                }).setNeutralButton("Page controls", (d, w) -> focusPageActions())
                .setNegativeButton("Cancel", (d, w) -> restoreOrigin(origin)).create();
        actionsDialog.setOnCancelListener(d -> restoreOrigin(origin));
        actionsDialog.show();
    }

    private void profiles() {
        if (busy) { notice("Please wait for the library to finish loading."); return; }
        if (activity instanceof MainActivity) ((MainActivity) activity).showProfiles(() -> {
            selected = 0; page = 0; savedViewport = false; load(false);
        });
    }

    private void back() {
        // Pressing back during a load closes the browser instead of stepping back.
        if (busy) { close(); return; }
        if (!homeMode && depth == 1) { homeMode = true; globalSearch = false; collection = ""; renderDiscovery(); }
        else if (depth == 2) { depth = 1; page = titlePage; selected = titlePosition; savedFirst = titleFirst; savedTop = titleTop; savedViewport = true; load(false); }
        else close();
    }

    void hideForPlayback() {
        checkpoint.leave();
        playbackHidden = true;
        // Open details are remembered so they can be reopened after playback.
        titlePage = depth == 1 ? page : titlePage;
        posters.pause(); playedFrom = null;
        if (details != null && details.isShowing() && detailItem != null && detailScroll != null) {
            rememberDetails();
            // pop takes the newest entry from detailHistory and throws NoSuchElementException if
            // it is empty. The entry is then held only in playedFrom.
            playedFrom = detailHistory.pop();
        }
        if (details != null) details.dismiss();
        if (dialog != null) dialog.hide();
    }

    void returnFromPlayback() { returnFromPlayback(null); }

    void returnFromPlayback(VodCatalog.Item lastPlayed) {
        if (closed) return;
        playbackHidden = false;
        dialog.show();
        fullPage();
        if (list.getAdapter() instanceof BaseAdapter) ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // Restore the catalog underneath before reopening details.
        if (homeMode) renderDiscovery(); else restoreList();
        posters.preload(rows);
        // For 1500 ms after returning, measured on the uptime clock, back presses are to be
        // swallowed, so the key that ended playback does not also leave the browser.
        swallowBackUp = true; swallowBackUntil = SystemClock.uptimeMillis() + 1500L;
        DetailPosition saved = playedFrom; playedFrom = null;
        if (saved == null) return;
        if (lastPlayed != null && lastPlayed.isEpisode && saved.item != null && saved.item.isSeries && !saved.episode) {
            // Series details reopen with focus on the episode that was just played.
            saved.focus = "episode_" + lastPlayed.id;
            if (!lastPlayed.season.isEmpty()) saved.season = lastPlayed.season;
        } else if (lastPlayed != null && lastPlayed.isEpisode && saved.episode && !lastPlayed.id.equals(saved.item.id)) {
            saved.item = lastPlayed;
            saved.focus = "vod_primary";
        }
        show = saved.show; recommendations = saved.recommendations; season = saved.season;
        details(saved.item, saved.episode, saved);
    }

    // Closes without running the close callback.
    void closeQuietly() { quietClose = true; close(); }

    @Override public void close() {
        // close() runs only once. Increasing generation invalidates pending UI callbacks before
        // the catalog and executor are stopped.
        if (closed) return; if (searchImages != null) { searchImages.close(); searchImages = null; } checkpoint.leave(); closed = true; if (kidsDiscovery != null) kidsDiscovery.close(); ++generation; catalog.close();
        // shutdownNow interrupts the running io task and drops queued ones.
        if (pending != null) pending.cancel(true); io.shutdownNow(); posters.close();
        if (actionsDialog != null) actionsDialog.dismiss();
        if (searchFilterDialog != null) searchFilterDialog.dismiss();
        if (searchDialog != null) searchDialog.dismiss();
        // The close callback runs last, after every dialog is gone, and is skipped by
        // closeQuietly.
        if (details != null) details.dismiss(); if (dialog != null) dialog.dismiss(); if (!quietClose) onClose.run();
    }

    interface Task { void run() throws Exception; }
    interface Playback { void play(VodCatalog.Item item, boolean fromDetails, VodCatalog source); }
    private static final class LoadedDetails { ArrayList<VodCatalog.Item> episodes; ArrayList<VodCatalog.Item> recommendations; }

    static final class DetailPosition {
        VodCatalog.Item item, show; boolean episode; ArrayList<VodCatalog.Item> recommendations; String focus, season;
        ArrayList<Integer> rails = new ArrayList<>(); int scroll;

        private DetailPosition() { }
    }
}
