package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class VodBrowser implements AutoCloseable {
    /**
     * Lets a background step throw checked exceptions, which work routes to its failure path.
     */
    interface Task { void run() throws Exception; }

    private static final int NAVY = Color.rgb(11, 22, 48);

    private final Activity activity;
    private final VodCatalog catalog;
    private final VodBrowseState checkpoint;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private AlertDialog dialog;
    private AlertDialog details;
    private boolean closed;
    private boolean series;
    private boolean globalSearch;
    private String collection = "";
    private int depth = 1, page, selected, categoryPosition, savedFirst, savedTop, searchScope;
    private int columns = 4;
    private TextView status;
    private ListView categoryList;
    private GridView list;
    private Spinner seasonPicker;
    private Button movies, seriesButton, search, continueButton, watchlistButton, profileButton, refresh, previous, next, back;
    private ProgressBar catalogLoading;
    private LinearLayout catalogBody;
    private View skeleton, catalogOrigin;
    private long generation;
    private Future<?> pending;
    private boolean busy, playbackHidden, suspended;
    private Runnable deferredResult;
    private VodDiscoveryPage discoveryPage;
    private FrameLayout discoveryHost;
    private boolean homeMode = true;
    private String homeFocusTag = "";
    private int homeScrollY;
    private boolean restoringViewport, savedViewport, pageActionsFocused, pageHasMore;
    private String restoredCategory = "";
    private String query = "";
    private String season = "";
    private VodCatalog.Item category, show;
    private ArrayList<VodCatalog.Item> categories = new ArrayList<>(), rows = new ArrayList<>(), episodes = new ArrayList<>();
    private int titlePage, titlePosition;
    private int lastCategoryFocus;

    private void showSkeleton() {
        // At most one skeleton exists, and only after the discovery host is built. It replaces the
        // catalog body, which hideSkeleton does not show again.
        if (discoveryHost == null || skeleton != null) return;
        LinearLayout view = new LinearLayout(activity); view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(8), dp(10), dp(8), dp(12)); view.setTag("vod_skeleton");
        view.setFocusable(false);
        View hero = new View(activity); hero.setBackground(new VodPosterCache.Shimmer());
        VodPosterCache.round(hero, dp(10));
        LinearLayout.LayoutParams heroAt = new LinearLayout.LayoutParams(-1, dp(220));
        heroAt.setMargins(0, dp(4), 0, dp(18)); view.addView(hero, heroAt);
        for (int r = 0; r < 2; r++) {
            View caption = new View(activity); caption.setBackground(new VodPosterCache.Shimmer());
            VodPosterCache.round(caption, dp(4));
            LinearLayout.LayoutParams captionAt = new LinearLayout.LayoutParams(dp(180), dp(14));
            captionAt.setMargins(dp(5), dp(6), 0, dp(12)); view.addView(caption, captionAt);
            LinearLayout row = new LinearLayout(activity);
            for (int c = 0; c < 7; c++) {
                View poster = new View(activity); poster.setBackground(new VodPosterCache.Shimmer());
                VodPosterCache.round(poster, dp(8));
                LinearLayout.LayoutParams at = new LinearLayout.LayoutParams(dp(132), dp(190));
                at.setMargins(dp(5), 0, dp(9), dp(18)); row.addView(poster, at);
            }
            view.addView(row);
        }
        skeleton = view; catalogBody.setVisibility(View.GONE);
        discoveryHost.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    private void hideSkeleton() {
        if (skeleton == null) return;
        ViewGroup parent = (ViewGroup) skeleton.getParent();
        if (parent != null) parent.removeView(skeleton);
        skeleton = null;
    }

    /**
     * The dialog fills the screen with an opaque navy background and no dimming.
     */
    private void fullPage() { Window window = dialog.getWindow();window.setBackgroundDrawable(new ColorDrawable(NAVY));
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setPadding(0, 0, 0, 0); window.setLayout(-1, -1);
    }

    private void restoreCheckpoint() {
        JSONObject state = checkpoint.take(); if (state == null) return;
        series = state.optBoolean("series"); searchScope = series ? 1 : 0;
        homeMode = state.optBoolean("home", true); restoredCategory = state.optString("category", "");
        categoryPosition = Math.max(0, state.optInt("categoryPosition"));
        // Page is clamped to 0..10000 and selection to 0..49, one page of 50 items. A query longer
        // than 160 characters is dropped, not truncated.
        page = Math.max(0, Math.min(10_000, state.optInt("page")));
        selected = Math.max(0, Math.min(49, state.optInt("selected")));
        savedFirst = Math.max(0, state.optInt("first"));
        // A saved grid viewport is restored only outside home mode.
        savedTop = state.optInt("top"); savedViewport = !homeMode;
        homeScrollY = Math.max(0, state.optInt("homeScroll"));
        homeFocusTag = state.optString("homeFocus", ""); query = state.optString("query", "");
        if (query.length() > 160) query = "";
    }

    private void saveCheckpoint() {
        // No checkpoint is written while closed, hidden behind playback or suspended, so the last
        // visible state is kept.
        if (closed || playbackHidden || suspended) return;
        // The grid scroll offset is read only while the grid has focus and is not being restored.
        // Otherwise the earlier saved values are written again.
        if (!homeMode && list != null && list.hasFocus() && !restoringViewport) {
            savedFirst = list.getFirstVisiblePosition();
            savedTop = list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0;
        }
        try {
            // Inside a series (depth 2), the page and position of the title list are saved in
            // place of the episode view's.
            JSONObject state = new JSONObject().put("series", series).put("home", homeMode)
                    .put("category", category == null ? restoredCategory : category.id)
                    .put("categoryPosition", categoryPosition).put("page", depth == 2 ? titlePage : page)
                    .put("selected", depth == 2 ? titlePosition : selected).put("first", savedFirst).put("top", savedTop)
                    .put("query", query)
                    .put("homeScroll", discoveryPage == null ? homeScrollY : discoveryPage.getScrollY())
                    .put("homeFocus", homeFocusTag);
            // A failure to build or save the checkpoint is ignored.
            checkpoint.save(state);
        } catch (Exception ignored) {}
    }

    private void remoteNavigation() {
        // Up and Down walk the side buttons in this order. Up from the first button stays put, and
        // Left is pinned to each button itself.
        Button[] navigation = {movies, search, continueButton, watchlistButton, profileButton, refresh};
        movies.setNextFocusRightId(seriesButton.getId()); seriesButton.setNextFocusLeftId(movies.getId());
        movies.setNextFocusLeftId(movies.getId());
        seriesButton.setNextFocusDownId(search.getId());
        seriesButton.setNextFocusUpId(seriesButton.getId());
        movies.setNextFocusUpId(movies.getId());
        for (int i = 0; i < navigation.length; i++) {
            Button b=navigation[i]; b.setNextFocusUpId(navigation[Math.max(0,i-1)].getId());
            if(i<navigation.length-1) b.setNextFocusDownId(navigation[i+1].getId());
            if(i>0) b.setNextFocusLeftId(b.getId());
        }
        for (Button b : new Button[]{movies, seriesButton, search, continueButton, watchlistButton, profileButton, refresh}) {
            b.setOnKeyListener((v, k, e) -> {
                // Right from every side button except Movies jumps into the library. Movies moves
                // right to Series through its focus id. These listeners act on ACTION_DOWN but
                // return true for both key actions, so default focus search never handles the key.
                if (k == KeyEvent.KEYCODE_DPAD_RIGHT && v != movies) { if(e.getAction()==KeyEvent.ACTION_DOWN) focusLibrary(); return true; }
                // With no categories, Down from Refresh skips the empty category list.
                if (k == KeyEvent.KEYCODE_DPAD_DOWN && v == refresh && categories.isEmpty()) {
                    if(e.getAction()==KeyEvent.ACTION_DOWN) back.requestFocus(); return true;
                }
                if (k == KeyEvent.KEYCODE_DPAD_DOWN && v == refresh) {
                    // Returning to the category list restores the last category the user focused.
                    if(e.getAction()==KeyEvent.ACTION_DOWN) { categoryList.requestFocus(); categoryList.setSelection(Math.max(0,lastCategoryFocus)); }
                    return true;
                }
                return false;
            });
        }
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int at, long id) {
                // Only selections made while the list has focus are remembered, so programmatic
                // setSelection calls do not change it.
                if (categoryList.hasFocus()) lastCategoryFocus=at;
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        categoryList.setOnKeyListener((v, k, e) -> {
            // Down past the last category goes to Back. Left is swallowed. Up from the first
            // category goes to Refresh.
            if (k == KeyEvent.KEYCODE_DPAD_DOWN && categoryList.getSelectedItemPosition() >= categories.size() - 1) {
                if(e.getAction()==KeyEvent.ACTION_DOWN) { lastCategoryFocus=categoryList.getSelectedItemPosition(); back.requestFocus(); }
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_LEFT) return true;
            if (k == KeyEvent.KEYCODE_DPAD_RIGHT) { if(e.getAction()==KeyEvent.ACTION_DOWN) focusLibrary(); return true; }
            if (k==KeyEvent.KEYCODE_DPAD_UP && categoryList.getSelectedItemPosition()<=0) {
                if(e.getAction()==KeyEvent.ACTION_DOWN) refresh.requestFocus(); return true;
            }
            return false;
        });
        list.setOnKeyListener((v, k, e) -> {
            // Any key press ends viewport restoring, so the next checkpoint records the live
            // scroll.
            if (e.getAction()==KeyEvent.ACTION_DOWN) restoringViewport=false;
            int at = Math.max(0, list.getSelectedItemPosition());
            // With 4 columns, positions 0, 4 and 8 form the left edge, and Left from them moves to
            // the category list.
            if (k == KeyEvent.KEYCODE_DPAD_LEFT && at % columns == 0) {
                if(e.getAction()==KeyEvent.ACTION_DOWN) { selected = at; categoryList.requestFocus(); categoryList.setSelection(categoryPosition); }
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_UP && at < columns) {
                if(e.getAction()==KeyEvent.ACTION_DOWN) { selected = at;
                    if(depth==2&&seasonPicker.getVisibility()==View.VISIBLE) seasonPicker.requestFocus();
                    else (series?seriesButton:movies).requestFocus(); }
                return true;
            }
            // Right leaves the grid from the last column or from the final item of a short row.
            // The viewport is remembered so Left from the page buttons can return to it.
            if (k == KeyEvent.KEYCODE_DPAD_RIGHT && (at % columns == columns - 1 || at == rows.size() - 1)) {
                if(e.getAction()==KeyEvent.ACTION_DOWN) { selected = at;
                    rememberViewport();
                    pageActionsFocused=true;
                    (next.isEnabled()?next:(previous.isEnabled()?previous:back)).requestFocus(); }
                return true;
            }
            // Down leaves the grid when no item sits below. With 10 items and 4 columns, position
            // 6 gives 6 + 4 >= 10.
            if (k == KeyEvent.KEYCODE_DPAD_DOWN && at + columns >= rows.size()) {
                if(e.getAction()==KeyEvent.ACTION_DOWN) { selected = at; (next.isEnabled()?next:(previous.isEnabled()?previous:back)).requestFocus(); }
                return true;
            }
            return false;
        });
        for (Button b : new Button[]{previous, next, back}) {
            b.setOnKeyListener((v, k, e) -> {
                // Left returns to the grid only when the page buttons were reached by Right from
                // it.
                if (pageActionsFocused&&k==KeyEvent.KEYCODE_DPAD_LEFT) {
                    if(e.getAction()==KeyEvent.ACTION_DOWN) { pageActionsFocused=false; restoreList(); }
                    return true;
                }
                if (k == KeyEvent.KEYCODE_DPAD_UP) {
                    if(e.getAction()==KeyEvent.ACTION_DOWN) {
                        if (homeMode && discoveryPage != null) discoveryPage.focusLast();
                        else if (b == back) { int targetCategory=lastCategoryFocus; categoryList.requestFocus(); categoryList.setSelection(targetCategory); }
                        else restoreList();
                    }
                    return true;
                }
                if (k != KeyEvent.KEYCODE_DPAD_LEFT && k != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                if(e.getAction()==KeyEvent.ACTION_DOWN) {
                    Button target;
                    // Left and Right move among Previous, Next and Back, skipping disabled ones.
                    // At the end of the row the key is consumed with no move.
                    if (b == back) target = previous.isEnabled() ? previous : (next.isEnabled() ? next : back);
                    else if (k == KeyEvent.KEYCODE_DPAD_LEFT) target = b == next && previous.isEnabled() ? previous : back;
                    else if (b == previous && next.isEnabled()) target = next;
                    else return true;
                    target.requestFocus();
                }
                return true;
            });
        }
        seasonPicker.setNextFocusDownId(list.getId()); seasonPicker.setNextFocusUpId(seriesButton.getId());
    }

    private void focusLibrary() {
        // In home mode, focus goes to the remembered discovery item, or else the first one. With
        // no rows, it goes to the category list.
        if (homeMode && discoveryPage != null && discoveryPage.getVisibility() == View.VISIBLE) {
            if (!discoveryPage.focusRemembered()) discoveryPage.focusFirst();
        } else if (rows.isEmpty()) categoryList.requestFocus();
        else restoreList();
    }

    private void switchType(boolean type) {
        // Ignored while a load runs. Switching type resets to the first page of the home view.
        if (busy) return; homeMode = true; homeFocusTag=""; homeScrollY=0; series = type; globalSearch = false; collection=""; searchScope=type?1:0; depth = 1;
        page = 0; query = ""; selected=0; categoryPosition=0; category = null; show = null; season = ""; savedViewport=false; load(false);
    }

    private void enabled(boolean value) { list.setEnabled(value); seasonPicker.setEnabled(value); catalogLoading.setVisibility(value ? View.GONE : View.VISIBLE);
        // Page buttons are dimmed while loading, on the first page, and when no further page
        // exists.
        previous.setAlpha(value && page > 0 ? 1 : .65f); next.setAlpha(value && pageHasMore ? 1 : .65f); }

    /**
     * Only the newest request's result is applied. Each work call bumps generation, so an older
     * request that finishes late is dropped here. While suspended, only the latest result is held,
     * and it passes these same checks again when run.
     */
    private void deliver(long attempt, Runnable result) {
        if (closed || activity.isFinishing() || activity.isDestroyed() || attempt != generation) return;
        if (suspended) deferredResult = () -> deliver(attempt, result); else result.run();
    }

    /**
     * Only one request runs at a time. A call made while busy is ignored, not queued. The focused
     * view is recorded before the library is disabled.
     */
    private void work(Task task, Runnable success) {
        if (closed || busy) return; catalogOrigin = dialog == null ? null : dialog.getCurrentFocus();
        busy = true; long attempt = ++generation; status.setVisibility(View.VISIBLE);
        status.setText("Loading your library…"); enabled(false);
        // The task runs on the single io thread. Both outcomes return to the UI thread, and busy
        // is cleared only inside the delivered callback.
        pending = io.submit(() -> {
            try {
                task.run();
                activity.runOnUiThread(() -> deliver(attempt, () -> {
                    // A rendering error is logged and reported in the status line instead of
                    // propagating. The finally still releases busy.
                    try { enabled(true); success.run(); } catch (RuntimeException error) {
                        Log.e("MGMediaVod", "Catalog rendering failed", error);
                        clearDetailsLoading();
                        status.setText("This catalog could not be displayed. Refresh to retry.");
                        if (details == null || !details.isShowing()) refresh.requestFocus();
                    } finally { busy = false; }
                }));
            } catch (Exception e) {
                // When the details dialog is open, focus returns to its primary action. Otherwise
                // it goes to Refresh.
                activity.runOnUiThread(() -> deliver(attempt, () -> {
                    enabled(true); clearDetailsLoading();
                    if (details != null && details.isShowing()) {
                        cancelDetailTransition();
                        notice("Details could not load. Check your provider connection and retry.");
                        View old=detailView("vod_primary"); if(old!=null) old.requestFocus();
                    } else refresh.requestFocus();
                    // The catalog body is shown again only when the discovery page is not covering
                    // it.
                    hideSkeleton(); if(catalogBody!=null&&(discoveryPage==null||discoveryPage.getVisibility()!=View.VISIBLE))
                        catalogBody.setVisibility(View.VISIBLE);
                    status.setText("Catalog could not load. Check your provider connection, then Refresh to retry."); busy = false;
                }));
            }
        });
    }

    /**
     * Reloads only when idle. A change that arrives mid-load is not replayed.
     */
    void permissionsChanged() { if (!closed && !busy) load(false); }

    private void load(boolean force) {
        saveCheckpoint();
        UserProfiles access = policy();
        // Child profiles in a family only see titles a parent approved.
        if (access.isChild() && !access.familyId().isEmpty() && collection.isEmpty() && depth == 1) {
            JSONArray permitted = access.familyApprovals(catalog.namespace, series);
            ArrayList<VodCatalog.Item> approved = new ArrayList<>();
            // Field values are copied into locals because the task reads them on the io thread
            // while the UI may change the fields.
            boolean[] moreApproved = new boolean[1]; boolean shows = series;
            String filter = query.toLowerCase(Locale.ROOT);
            // Approved titles are paged 50 at a time over the titles that match the filter. Page 2
            // skips the first 100 matches and keeps the next 50.
            int start = page * 50;
            work(() -> {
                int matching = 0;
                for (int i = 0; i < permitted.length(); i++) {
                    JSONObject row = permitted.getJSONObject(i);
                    if (!TitleMatch.matches(row.optString("title"), filter)) continue;
                    if (matching++ < start) continue;
                    // A 51st match means another page exists. The loop stops without building that
                    // item.
                    if (approved.size() >= 50) { moreApproved[0] = true; break; }
                    VodCatalog.Item item = new VodCatalog.Item();
                    item.id = row.getString("id"); item.name = row.optString("title", "Approved title");
                    item.isEpisode = row.optString("kind").equals("episode");
                    item.isSeries = shows && !item.isEpisode; item.seriesId = row.optString("seriesId", "");
                    try {
                        // An approved episode is replaced by the provider's own entry from its
                        // series. If the series id or the episode is missing, the title stays
                        // listed but is marked unavailable.
                        if (item.isEpisode) {
                            if (item.seriesId.isEmpty()) throw new IOException("Episode ancestry missing");
                            VodCatalog.Item parent = new VodCatalog.Item(); parent.id = item.seriesId;
                            parent.name = item.name; parent.isSeries = true; VodCatalog.Item exact = null;
                            for (VodCatalog.Item candidate : catalog.episodes(parent))
                                if (candidate.id.equals(item.id)) { exact = candidate; break; }
                            if (exact == null) throw new IOException("Episode missing from its provider series");
                            item = exact;
                        } else if (shows) catalog.episodes(item); else catalog.movieDetails(item);
                    } catch (Exception unavailable) { item.unavailable = true; }
                    approved.add(item);
                }
            }, () -> {
                categories.clear(); category = null; rows = approved; renderCategories();
                render(moreApproved[0]);
                if (rows.isEmpty()) status.setText("My Approved Content is empty. Ask a parent to approve titles for this profile.");
            }); return;
        }
        if (!collection.isEmpty()) {
            VodCatalog.Page[] found = new VodCatalog.Page[1]; String type=collection; int number=page;
            work(() -> found[0] = collectionPage(type, number), () -> { rows = found[0].items;
                selected = Math.min(selected, Math.max(0, rows.size() - 1)); render(found[0].more); });
            return;
        }
        if (globalSearch && depth == 1) {
            VodCatalog.Page[] found = new VodCatalog.Page[1]; int number=page, scope=searchScope; String filter=query;
            work(() -> found[0] = catalog.search(scope, number, filter, force), () -> { rows = found[0].items; render(found[0].more); }); return;
        }
        if (category == null) {
            VodCatalog.Page[] first = new VodCatalog.Page[1];
            ArrayList<VodCatalog.Item> loaded = new ArrayList<>(); boolean type = series;
            int wanted = categoryPosition; String restoreId = restoredCategory;
            work(() -> { loaded.addAll(catalog.categories(type, force));
                UserProfiles policy = policy();
                for (Iterator<VodCatalog.Item> it = loaded.iterator(); it.hasNext();)
                    if (!policy.allowsCategory(it.next().id, type)) it.remove();
                if (!loaded.isEmpty()) {
                    // The saved position is clamped to the list, then overridden by the saved
                    // category id if that category survived the profile filter.
                    int target = Math.min(wanted, loaded.size() - 1);
                    for (int i = 0; i < loaded.size(); i++)
                        if (loaded.get(i).id.equals(restoreId)) { target = i; break; }
                    String categoryKey = loaded.get(target).id;
                    catalog.ensure(type, categoryKey, force);
                    first[0] = catalog.page(type, categoryKey, page, query);
                } }, () -> { categories = loaded; categoryPosition = Math.min(wanted, Math.max(0, categories.size()-1));
                    for (int i=0;i<categories.size();i++) if (categories.get(i).id.equals(restoreId)) { categoryPosition=i; break; }
                    // The saved category id is used for one load only.
                    restoredCategory = ""; category = categories.isEmpty() ? null : categories.get(categoryPosition);
                    rows = first[0] == null ? new ArrayList<>() : first[0].items; renderCategories();
                    render(first[0] != null && first[0].more); });
        } else if (depth == 1) {
            String key = globalSearch ? "" : category.id, filter = query; int number = page;
            VodCatalog.Page[] result = new VodCatalog.Page[1];
            work(() -> { catalog.ensure(series, key, force); result[0] = catalog.page(series, key, number, filter); },
                    () -> { rows = result[0].items; renderCategories(); render(result[0].more); });
        } else if (force) {
            // Episodes are fetched again only on a forced load. Otherwise the current list is
            // re-rendered.
            work(() -> episodes = catalog.episodes(show), () -> { setupSeasons(); renderEpisodes(); });
        } else { renderEpisodes(); }
    }

}
