package com.lanmelix.mgtv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Browses the VOD catalog in a full-screen dialog. Background work runs one task at a time on io.
 * Callbacks compare a saved generation before acting, so anything still in flight after close() or
 * a reload does nothing.
 *
 * Owns a single-thread executor for background catalog work, so it must be closed to release that
 * thread.
 */
final class VodBrowser implements AutoCloseable {
    /**
     * The resume flag and the originating catalog are passed through so the player can continue
     * from saved progress and report back to the right catalog.
     */
    interface Playback { void play(VodCatalog.Item item, boolean resume, VodCatalog origin); }

    /**
     * Lets a background step throw checked exceptions, which work routes to its failure path.
     */
    interface Task { void run() throws Exception; }

    /**
     * Snapshot used to rebuild a details page: focus is a view tag, scroll is the vertical offset
     * of detailScroll, and rails holds horizontal offsets in page order.
     * The constructor is private, so only VodBrowser creates these snapshots of a detail page.
     */
    static final class DetailPosition {
        boolean episode;
        String focus;
        VodCatalog.Item item;
        ArrayList<VodCatalog.Item> recommendations;
        int scroll;
        String season;
        VodCatalog.Item show;
        ArrayList<Integer> rails = new ArrayList<>();

        private DetailPosition() { }
    }

    private static final int NAVY = Color.rgb(11, 22, 48);
    private static final int PANEL = Color.rgb(21, 36, 64);
    private static final int GOLD = Color.rgb(213, 180, 106);
    private static final int TEXT = Color.rgb(245, 242, 234);
    private static final int MUTED = Color.rgb(189, 199, 216);
    private static final int RAISED = Color.rgb(28, 46, 80);
    private static final int LINE = Color.rgb(41, 59, 87);

    private AlertDialog actionsDialog;
    private Button back;
    private boolean busy;
    private LinearLayout catalogBody;
    private ProgressBar catalogLoading;
    private View catalogOrigin;
    private VodCatalog.Item category;
    private ListView categoryList;
    private int categoryPosition;
    private boolean closed;
    private Button continueButton;
    private Runnable deferredResult;
    private ImageView detailBackdrop;
    LinearLayout detailContent;
    private boolean detailEpisode;
    private VodCatalog.Item detailItem;
    ScrollView detailScroll;
    private AlertDialog details;
    private FrameLayout detailsLoading;
    private AlertDialog dialog;
    private FrameLayout discoveryHost;
    private VodDiscoveryPage discoveryPage;
    private int episodePosition;
    private VodCatalog.Item episodesSeries;
    // Set while an external app has been asked to play a trailer.
    private boolean externalTrailer;
    private long generation;
    private boolean globalSearch;
    private TextView heading;
    private int homeScrollY;
    private KidsDiscoveryPanel kidsDiscovery;
    private boolean kidsRequestPending;
    private int lastCategoryFocus;
    private GridView list;
    private Button movies;
    private Button next;
    private int page;
    private long pageActionFocusEpoch;
    private boolean pageActionsFocused;
    private boolean pageHasMore;
    private Future<?> pending;
    private DetailPosition pendingBack;
    private AlertDialog personDialog;
    private boolean playbackHidden;
    private DetailPosition playedFrom;
    private Button previous;
    private Button profileButton;
    private ArrayList<VodCatalog.Item> progressCache;
    private long progressCacheAt;
    private boolean quietClose;
    private Button refresh;
    private boolean restoringViewport;
    private int savedFirst;
    private int savedTop;
    private boolean savedViewport;
    private Button search;
    private AlertDialog searchDialog;
    private AlertDialog searchFilterDialog;
    private VodPosterCache searchImages;
    private int searchScope;
    private Spinner seasonPicker;
    private int selected;
    private boolean series;
    private Button seriesButton;
    private boolean settingSeasons;
    private VodCatalog.Item show;
    private View skeleton;
    private String startCollection;
    private TextView status;
    private boolean suspended;
    private long swallowBackUntil;
    private boolean swallowBackUp;
    private int titleFirst;
    private int titlePage;
    private int titlePosition;
    private int titleTop;
    private String tvdbFor;
    /** TheTVDB series record matched for the series in {@link #tvdbFor}. */
    private JSONObject tvdbSeries;
    private long viewportRestoreId;
    private Button watchlistButton;
    /**
     * A single thread runs background tasks one at a time in submission order, so the search
     * preparation queued in the constructor runs before any later load.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String restoredCategory = "";
    private boolean homeMode = true;
    private String homeFocusTag = "";
    private String collection = "";
    private int depth = 1;
    private int columns = 4;
    private String query = "";
    private String season = "";
    private String searchDraft = "";
    private ArrayList<VodCatalog.Item> categories = new ArrayList<>();
    private ArrayList<VodCatalog.Item> rows = new ArrayList<>();
    private ArrayList<VodCatalog.Item> episodes = new ArrayList<>();
    private final ArrayDeque<DetailPosition> detailHistory = new ArrayDeque<>();
    /**
     * Bound to the main looper so posted season work runs on the UI thread and may touch views.
     */
    private final Handler seasonHandler = new Handler(Looper.getMainLooper());
    // season:episode -> picture found for that episode.
    private final Map<String, MetadataFill.EpisodePicture> episodeArt = new HashMap<>();
    private String episodeArtFor = "";
    private final Map<String, View[]> episodeSlots = new HashMap<>();
    private final Map<String, String> episodeTitles = new HashMap<>();
    private final Map<String, ImageView> seasonThumbs = new HashMap<>();
    /** Portraits found by the metadata lookup, keyed by the normalized person name. */
    private final Map<String, MetadataFill.Portrait> filledPortraits = new HashMap<>();
    private String personOrigin = "";
    /**
     * -1 means no start position was requested.
     */
    private long requestedStart = -1L;
    private ArrayList<VodCatalog.Item> recommendations = new ArrayList<>();
    private ArrayList<String> seasonNames = new ArrayList<>();
    private final Activity activity;
    private final float unitScale;
    private final float fontScale;
    private final VodCatalog catalog;
    private final Playback playback;
    private final Runnable onClose;
    private final VodPosterCache posters;
    private final VodLibrary library;
    private final VodBrowseState checkpoint;

    VodBrowser(Activity activity, VodCatalog catalog, Playback playback, Runnable onClose) {
        this.activity = activity;
        // Layout is designed for a 720-pixel-high screen and scaled from there; a 1080-pixel-high
        // display gives 1.5, so dp(10) becomes 15 pixels.
        unitScale = activity.getResources().getDisplayMetrics().heightPixels / 720f;
        fontScale = activity.getResources().getConfiguration().fontScale;
        this.catalog = catalog; this.playback = playback; this.onClose = onClose;
        posters = new VodPosterCache(activity);
        io.execute(catalog::prepareSearch);
        // Migration runs before the library is built so the library reads data that is already
        // migrated; on failure the constructor throws and no browser is created.
        try {
            VodLibrary.migrateAccount(activity, catalog.credentials);
        } catch (Exception error) {
            io.shutdownNow();
            posters.close();
            throw new IllegalStateException("Saved VOD preferences could not be migrated; original data is retained.", error);
        }
        library = new VodLibrary(activity, catalog.namespace);
        // Recovery state is keyed by catalog namespace and active profile, so profiles sharing one
        // catalog do not restore each other's position.
        checkpoint = new VodBrowseState(activity.getSharedPreferences("vod_browse_recovery", 0), catalog.namespace,
                new UserProfiles(SplitPreferences.of(activity)).activeId());
    }

    int artworkMemoryBytes() { return posters.memoryBytes(); }

    void trimArtworkMemory() { posters.trimMemory(); }

    /**
     * Rounds to whole pixels; with a scale of 1.5, dp(3) gives 4.5, which rounds to 5.
     */
    final int dp(int value) { return Math.round(value * unitScale); }

    private TextView label(String text, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        // Sizes are in pixels, scaled by both screen height and the user's font scale; anything
        // below 11 is raised to 11 first.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(11, size) * unitScale * fontScale);
        view.setTextColor(color);
        // Only sizes of 20 and above turn bold automatically, so callers using 19 or less set bold
        // themselves.
        if (size >= 20) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private void sideRow(Button b, String icon) {
        StateListDrawable d = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the focused entry must come before
        // the catch-all empty state.
        d.addState(new int[]{android.R.attr.state_focused}, surface(TEXT, 9));
        d.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        b.setBackground(d);
        // ColorStateList also takes the first match, so focus outranks disabled and disabled
        // outranks selected; the negative attribute matches when the view is not enabled.
        b.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused}, {-android.R.attr.state_enabled}, {android.R.attr.state_selected}, new int[0]},
                new int[]{NAVY, Color.rgb(110, 124, 150), GOLD, Color.rgb(207, 214, 226)}));
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        b.setPadding(dp(10), 0, dp(8), 0);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unitScale * fontScale);
        b.setMaxLines(1);
        // The icon turns navy when focused so it stays visible on the pearl focus fill.
        ControlIcon glyph = new ControlIcon(icon).tint(new ColorStateList(new int[][]{{android.R.attr.state_focused}, new int[0]}, new int[]{NAVY, GOLD}));
        int size = dp(16);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set here
        // first.
        glyph.setBounds(0, 0, size, size);
        b.setCompoundDrawables(glyph, null, null, null);
        b.setCompoundDrawablePadding(dp(10));
    }

    /**
     * Focused pills get a pearl fill with a 3-unit gold stroke; the unfocused state keeps the
     * given fill with a 1-unit border.
     */
    private StateListDrawable pill(int fill) {
        StateListDrawable d = new StateListDrawable();
        GradientDrawable on = surface(TEXT, 22);
        on.setStroke(dp(3), GOLD);
        d.addState(new int[]{android.R.attr.state_focused}, on);
        GradientDrawable off = surface(fill, 22);
        off.setStroke(dp(1), Color.rgb(52, 70, 104));
        d.addState(new int[0], off);
        return d;
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private Button button(String text, Runnable action) {
        Button b = new Button(activity);
        // A generated id lets other views name this button as a focus-navigation target.
        b.setId(View.generateViewId());
        b.setText(text); b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * unitScale * fontScale); b.setMinHeight(0);
        // Minimum sizes are cleared so the layout params set by the caller decide the size, not
        // the theme's defaults.
        b.setMinimumHeight(0); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(10), 0, dp(10), 0);
        b.setAllCaps(false);
        b.setMaxLines(2); b.setEllipsize(TextUtils.TruncateAt.END);
        b.setTextColor(TEXT); b.setBackground(activity.getDrawable(R.drawable.mg_focus));
        b.setOnClickListener(v -> action.run()); return b;
    }
    private void toolbarItem(LinearLayout toolbar, View child) {
        // Width and height also grow with the font scale, so larger system text still fits in the
        // button.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Math.round(dp(100) * fontScale), Math.round(dp(40) * fontScale));
        p.setMargins(0, 0, dp(6), 0); toolbar.addView(child, p);
    }

    /**
     * The value is consumed by the next open() and then cleared.
     */
    void startWith(String type) { startCollection = type; }

    void open() {
        // The checkpoint is restored first so an explicit start request can override the restored
        // state.
        restoreCheckpoint();
        // "movies" and "series" reset to the home view for that mode; any other non-null value
        // opens that collection directly.
        if ("movies".equals(startCollection) || "series".equals(startCollection)) {
            boolean wantsSeries = "series".equals(startCollection);
            // Cleared here so the collection branch below does not also run.
            startCollection = null;
            homeMode = true; homeFocusTag = ""; homeScrollY = 0; globalSearch = false; collection = ""; searchScope = wantsSeries ? 1 : 0; depth = 1; page = 0; query = ""; selected = 0; categoryPosition = 0; category = null; show = null; season = ""; savedViewport = false;
            series = wantsSeries;
        }
        if (startCollection != null) {
            collection = startCollection;
            startCollection = null;
            depth = 1; page = 0; selected = 0; homeMode = false; savedViewport = false;
        }

        LinearLayout frame = new LinearLayout(activity);
        frame.setTag("mg_fullscreen_page");
        frame.setTag(R.id.mg_dialog_navigation_owned, Boolean.TRUE);
        frame.setOrientation(LinearLayout.HORIZONTAL); frame.setBackgroundColor(NAVY);
        LinearLayout side = new LinearLayout(activity); side.setOrientation(LinearLayout.VERTICAL);
        side.setPadding(dp(16), dp(22), dp(14), dp(16)); side.setBackgroundColor(PANEL);
        frame.addView(side, new LinearLayout.LayoutParams(Math.round(dp(232) * fontScale), LinearLayout.LayoutParams.MATCH_PARENT));
        TextView brand = label("MG MEDIA", 15, TEXT);
        SpannableString gold = new SpannableString("MG MEDIA");
        // Colours only the first two characters gold.
        gold.setSpan(new ForegroundColorSpan(GOLD), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        brand.setText(gold);
        brand.setTypeface(Typeface.DEFAULT, Typeface.BOLD); brand.setLetterSpacing(.18f);
        brand.setPadding(dp(8), 0, 0, dp(14)); CinemaUi.withSymbol(activity, brand, 18f); side.addView(brand);

        movies = button("Movies", () -> switchType(false)); seriesButton = button("Series", () -> switchType(true));
        search = button("Search", this::search); refresh = button("Refresh", () -> load(true));
        watchlistButton = button("My List", () -> openCollection("watchlist"));
        profileButton = button("Profile", this::profiles);
        continueButton = button("Continue watching", () -> openCollection("continue"));
        LinearLayout modeRow = new LinearLayout(activity);
        Button[] modeButtons = {movies, seriesButton};
        for (int i = 0; i < modeButtons.length; i++) {
            Button modeTab = modeButtons[i];
            StateListDrawable tab = new StateListDrawable();
            GradientDrawable active = surface(TEXT, 17);
            active.setStroke(dp(3), GOLD);
            tab.addState(new int[]{android.R.attr.state_focused}, active);
            // a selected-but-unfocused tab wears the pearl fill, gold stroke only for focus
            tab.addState(new int[]{android.R.attr.state_selected}, surface(TEXT, 17));
            tab.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            modeTab.setBackground(tab);
            // Focused and selected tabs both sit on the pearl fill, so both use navy text.
            modeTab.setTextColor(new android.content.res.ColorStateList(new int[][]{{android.R.attr.state_focused}, {android.R.attr.state_selected}, new int[0]}, new int[]{NAVY, NAVY, MUTED}));
            modeTab.setTypeface(Typeface.DEFAULT, Typeface.BOLD); modeTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unitScale * fontScale);
            modeTab.setPadding(dp(14), 0, dp(14), 0);
            LinearLayout.LayoutParams modeParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(dp(34) * fontScale)); modeParameters.rightMargin = dp(4); modeRow.addView(modeTab, modeParameters);
        }
        side.addView(modeRow);
        // Marks the current mode's tab as selected.
        movies.setSelected(!series); seriesButton.setSelected(series);
        side.addView(new View(activity), new LinearLayout.LayoutParams(-1, dp(12)));
        String[][] sideEntries = {
                {"search", "Search"},
                {"recent", "Continue watching"},
                {"plus", "My List"},
                {"profile", "Profile"},
                {"restart", "Refresh"}
        };
        // Index-aligned with sideEntries, whose first column supplies each button's icon; both
        // arrays must keep the same order and length.
        Button[] guideButtons = {search, continueButton, watchlistButton, profileButton, refresh};
        for (int i = 0; i < guideButtons.length; i++) {
            Button guide = guideButtons[i];
            sideRow(guide, sideEntries[i][0]);
            side.addView(guide, new LinearLayout.LayoutParams(-1, Math.round(dp(36) * fontScale)));
        }

        TextView categoryLabel = label("CATEGORIES", 11, GOLD); categoryLabel.setLetterSpacing(.12f); categoryLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        categoryLabel.setPadding(dp(10), dp(16), 0, dp(6));
        side.addView(categoryLabel);
        categoryList = new ListView(activity); categoryList.setId(View.generateViewId()); categoryList.setDivider(new ColorDrawable(Color.TRANSPARENT)); categoryList.setDividerHeight(dp(2));
        StateListDrawable categorySelector = new StateListDrawable(); categorySelector.addState(new int[]{android.R.attr.state_focused}, surface(RAISED, 9)); categorySelector.addState(new int[0], new ColorDrawable(Color.TRANSPARENT)); categoryList.setSelector(categorySelector); categoryList.setDrawSelectorOnTop(false);
        // Zero height with weight 1 lets the category list take whatever vertical space the side
        // panel has left.
        categoryList.setVerticalScrollBarEnabled(false); side.addView(categoryList, new LinearLayout.LayoutParams(-1, 0, 1)); categoryList.setOnItemClickListener((p, v, pos, i) -> chooseCategory(pos));
        TextView sideFoot = label("\u25c0 from the library opens this list \u00b7 Menu for more", 11, MUTED); sideFoot.setPadding(dp(10), dp(8), 0, 0); side.addView(sideFoot);

        LinearLayout main = new LinearLayout(activity); main.setOrientation(LinearLayout.VERTICAL); main.setPadding(dp(28), dp(20), dp(28), dp(14));
        frame.addView(main, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        status = label("", 11, MUTED); status.setSingleLine(); status.setEllipsize(TextUtils.TruncateAt.END); status.setPadding(0, 0, 0, dp(4)); main.addView(status);
        catalogLoading = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        catalogLoading.setIndeterminate(true);
        catalogLoading.setVisibility(View.GONE);
        main.addView(catalogLoading, new LinearLayout.LayoutParams(-1, dp(3)));
        discoveryHost = new FrameLayout(activity);
        main.addView(discoveryHost, new LinearLayout.LayoutParams(-1, 0, 1));
        catalogBody = new LinearLayout(activity);
        discoveryHost.addView(catalogBody, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout right = new LinearLayout(activity); right.setOrientation(LinearLayout.VERTICAL); catalogBody.addView(right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        LinearLayout titleRow = new LinearLayout(activity); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        heading = label("", 19, TEXT); heading.setSingleLine(); heading.setEllipsize(TextUtils.TruncateAt.END); heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleRow.addView(heading, new LinearLayout.LayoutParams(0, dp(32), 1));
        seasonPicker = new FullScreenSpinner(activity); seasonPicker.setId(View.generateViewId()); seasonPicker.setVisibility(View.GONE);
        titleRow.addView(seasonPicker, new LinearLayout.LayoutParams(dp(130), dp(26)));
        right.addView(titleRow);
        // Overrides the field's default of 4 before the grid is built.
        columns = 6;
        list = new GridView(activity); list.setId(View.generateViewId()); list.setNumColumns(columns); list.setHorizontalSpacing(dp(28)); list.setVerticalSpacing(dp(34));
        list.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); list.setSelector(activity.getDrawable(R.drawable.vod_card_focus)); list.setDrawSelectorOnTop(true);
        list.setPadding(dp(32), dp(32), dp(32), dp(32)); list.setClipToPadding(false); right.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        list.setOnItemClickListener((p, v, pos, id) -> choose(pos));
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Only selections made while the grid has focus, and not during a viewport
                // restore, are saved, so programmatic repositioning does not overwrite the saved
                // position.
                if (list.hasFocus() && !restoringViewport) { selected = pos; saveCheckpoint(); }
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });

        LinearLayout nav = new LinearLayout(activity); nav.setPadding(0, dp(6), 0, 0);
        // Paging is refused while a load is in flight; clearing savedViewport stops the new page
        // from restoring the old scroll position.
        back = button("Back", this::back); previous = button("Previous", () -> { if (!busy && page > 0) { page--; selected = Math.max(0, list.getSelectedItemPosition()); savedViewport = false; load(false); } else notice(busy ? "Library is loading" : "First page"); });
        next = button("Next", () -> { if (!busy && pageHasMore) { page++; selected = Math.max(0, list.getSelectedItemPosition()); savedViewport = false; load(false); } else notice(busy ? "Library is loading" : "Last page"); });
        Button[] pageButtons = {back, previous, next};
        for (Button pageButton : pageButtons) {
            pageButton.setBackground(pill(PANEL));
            pageButton.setTextColor(new android.content.res.ColorStateList(new int[][]{{android.R.attr.state_focused}, new int[0]}, new int[]{NAVY, TEXT}));
            pageButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unitScale * fontScale);
        }
        // The zero-width weighted spacer pushes Previous and Next to the right edge, leaving Back
        // on the left.
        toolbarItem(nav, back); View action = new View(activity); nav.addView(action, new LinearLayout.LayoutParams(0, 1, 1)); toolbarItem(nav, previous); toolbarItem(nav, next); main.addView(nav);
        iconMenu(frame, side, brand, modeRow, guideButtons, new View[]{categoryLabel, categoryList, sideFoot});
        // The skeleton is shown only for the plain home view, not for a collection or a global
        // search.
        if (homeMode && collection.isEmpty() && !globalSearch) showSkeleton();
        remoteNavigation();
        dialog = new FullScreenDialog.Builder(activity, R.style.AppTheme).create();
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog closes the whole browser.
        dialog.setOnCancelListener(cancelled -> close());
        dialog.setOnKeyListener((d, code, event) -> {
            // Checked first, so an event it consumes is neither counted as interaction nor passed
            // to the Back handling below.
            if (releasedBack(event)) return true;
            // Every key press advances the focus epoch and marks interaction; the checkpoint is
            // not saved while a load is running.
            if (event.getAction() == KeyEvent.ACTION_DOWN) { pageActionFocusEpoch++; checkpoint.interacted(); if (!busy) saveCheckpoint(); }
            if (activity instanceof MainActivity && ((MainActivity) activity).consumeWakeKey(event)) return true;
            // Menu acts only on the first key-down, with repeats and releases consumed, so holding
            // the key opens the actions once.
            if (code == KeyEvent.KEYCODE_MENU) { if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) { if (homeMode) homeActions(); else showActions(); } return true; }
            // Back acts on release, and the press is consumed so the dialog's default cancel does
            // not close the browser.
            if (code == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) back(); return true; }
            return false;
        });
        dialog.show();
        dialog.setContentView(frame, new ViewGroup.LayoutParams(-1, -1));
        fullPage();
        // Loading starts last, after every view it fills has been created and the dialog is
        // showing.
        load(false);
    }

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
            work(new LoadTask(this, permitted, filter, start, approved, moreApproved, shows), () -> {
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

    void loadPart(JSONArray permitted, String filter, int start, ArrayList<VodCatalog.Item> approved, boolean[] moreApproved, boolean shows) throws Exception {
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
    }

    private void renderCategories(){
        categoryList.setAdapter(new ArrayAdapter<VodCatalog.Item>(activity, android.R.layout.simple_list_item_1, categories){
            // The current category is gold and bold only while no collection is open.
            @Override public View getView(int index, View reused, android.view.ViewGroup parent){ TextView t=(TextView)super.getView(index,reused,parent); t.setTextColor(index==categoryPosition && collection.isEmpty()?GOLD:TEXT); t.setTextSize(0,unitScale*13f*fontScale); t.setMaxLines(2); t.setEllipsize(android.text.TextUtils.TruncateAt.END); t.setPadding(dp(10),dp(6),dp(8),dp(6)); t.setMinHeight(dp(38)); t.setTypeface(android.graphics.Typeface.DEFAULT,index==categoryPosition && collection.isEmpty()?Typeface.BOLD:Typeface.NORMAL); return t; }
        }); categoryList.setSelection(categoryPosition);
    }

    private void chooseCategory(int index){
        homeMode=false;
        // homeMode is cleared before the bounds check, so a rejected index still leaves home mode.
        if(index<0||index>=categories.size())return;
        // Abandon any load still in flight for the previous category
        if(busy){generation++;if(pending!=null)pending.cancel(true);busy=false;}
        globalSearch=false; collection=""; categoryPosition=index; category=categories.get(index);
        // savedViewport is reset so the new category does not restore the old scroll position.
        depth=1;page=0;query="";selected=0;season="";savedViewport=false;renderCategories();load(false);
    }

    /**
     * Removal goes through the iterator so the list can shrink while it is being walked.
     */
    private static void filterAllowed(List<VodCatalog.Item> items,UserProfiles profile){ for(Iterator<VodCatalog.Item>it=items.iterator();it.hasNext();)if(!profile.allowsVod(it.next()))it.remove(); }

    private void notice(String text){
        if(activity instanceof MainActivity)((MainActivity)activity).notice(text); else android.widget.Toast.makeText(activity,text,android.widget.Toast.LENGTH_LONG).show();
    }
    /**
     * A new UserProfiles is built on every call. Callers compare activeId() against a later call
     * to notice a profile switch while work was in flight.
     */
    private UserProfiles policy(){return new UserProfiles(SplitPreferences.of(activity));}

    private void render(boolean more){
        saveCheckpoint();
        // A collection, a global search or the detail depth always ends home mode.
        if(globalSearch||!collection.isEmpty()||depth==2)homeMode=false;
        // Rows are filtered in place, so rows itself shrinks. The clamp below then gives 0 for an
        // empty list and, for example, 2 when 3 rows remain and selected was 7.
        UserProfiles profile=policy(); filterAllowed(rows,profile);
        selected=Math.min(selected,Math.max(0,rows.size()-1));
        heading.setText(depth==2?show.name:!collection.isEmpty()?(collection.equals("continue")?"Continue Watching":collection.equals("favorites")?"Favorites":"Watchlist"):globalSearch?(searchScope==2?"Movies & Series search":searchScope==1?"All Series search":"All Movies search"):category==null?(series?"Series":"Movies"):category.name);
        seasonPicker.setVisibility(depth==2?View.VISIBLE:View.GONE); movies.setSelected(collection.isEmpty()&&!series); seriesButton.setSelected(collection.isEmpty()&&series); continueButton.setSelected(collection.equals("continue")); watchlistButton.setSelected(collection.equals("watchlist")); status.setVisibility(homeMode&&!rows.isEmpty()?View.GONE:View.VISIBLE); status.setText(rows.isEmpty()?"No titles available. Choose another category or Refresh.":((collection.equals("continue")?"Movies & episodes":series?"Series":"Movies")+" · Page "+(page+1)+" · "+rows.size()+" titles"+(query.isEmpty()?"":" · "+query)+"   |   OK: details · Right edge: page controls · Menu: actions · Play starts video"));
        // The selection is held aside and written back after the adapter swap, so nothing run in
        // between can leave it changed.
        int restoredItem=selected; restoringViewport=savedViewport&&!rows.isEmpty();
        // The adapter gets its own copy, so later in-place edits to rows do not change what a live
        // grid is showing.
        final ArrayList<VodCatalog.Item> displayed=new ArrayList<>(rows);
        list.setAdapter(new BaseAdapter(){
            @Override public int getCount(){return displayed.size();} @Override public Object getItem(int index){return displayed.get(index);} @Override public long getItemId(int position){return position;}
            @Override public View getView(int i, View reuse, android.view.ViewGroup parent){
                LinearLayout cell = reuse instanceof LinearLayout?(LinearLayout)reuse:new LinearLayout(activity); VodCatalog.Item item=displayed.get(i);
                // New cells are built once with a fixed child order: poster frame (fallback text,
                // then image), title, meta. The code below reads them back by these indexes.
                if(!(reuse instanceof LinearLayout)){
                    cell.setOrientation(LinearLayout.VERTICAL); cell.setPadding(dp(CinemaUi.in(6)),dp(CinemaUi.in(6)),dp(CinemaUi.in(6)),dp(CinemaUi.in(6))); cell.setBackground(surface(NAVY,8));
                    FrameLayout poster=new FrameLayout(activity); poster.setBackground(surface(Color.rgb(30,48,76),6)); poster.setClipToOutline(true); TextView fallback=CinemaUi.titleCard(activity,"",13f); fallback.setGravity(Gravity.CENTER); poster.addView(fallback,new FrameLayout.LayoutParams(-1,-1)); ImageView image=new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.addView(image,new FrameLayout.LayoutParams(-1,-1)); cell.addView(poster,new LinearLayout.LayoutParams(-1,dp(190)));
                    TextView title=label("",16,TEXT); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD); title.setGravity(Gravity.CENTER_HORIZONTAL); title.setIncludeFontPadding(false); title.setMaxLines(2); title.setEllipsize(android.text.TextUtils.TruncateAt.END); title.setPadding(0,dp(8),0,dp(1)); cell.addView(title,new LinearLayout.LayoutParams(-1,Math.round(dp(44)*fontScale))); TextView meta=label("",11,MUTED); meta.setGravity(Gravity.CENTER_HORIZONTAL); meta.setIncludeFontPadding(false); meta.setMaxLines(2); meta.setEllipsize(android.text.TextUtils.TruncateAt.END); cell.addView(meta,new LinearLayout.LayoutParams(-1,Math.round(dp(36)*fontScale)));
                }
                FrameLayout poster=(FrameLayout)cell.getChildAt(0);
                // Poster height follows the column width at a 2:3 ratio
                int available=list.getWidth()-list.getPaddingLeft()-list.getPaddingRight()-list.getHorizontalSpacing()*(columns-1), width=Math.max(dp(48),available/columns-dp(CinemaUi.in(6))*2);
                poster.getLayoutParams().height=Math.round(width*1.5f); CinemaUi.retitle((TextView)poster.getChildAt(0),item.name);
                // Cells are recycled, so the previous item's progress mark must be removed before
                // a new one is added.
                posters.bindItem((ImageView)poster.getChildAt(1),item,false); View oldMark=poster.findViewWithTag("vod_progress_mark"); if(oldMark!=null)poster.removeView(oldMark);
                if(!collection.equals("continue"))progressMark(poster,item);
                ((TextView)cell.getChildAt(1)).setText(item.name);
                ((TextView)cell.getChildAt(2)).setText(collection.equals("continue")?(item.resumePosition/60000L)+" min watched"+(item.resumeDuration>0?" · "+Math.min(100L,item.resumePosition*100L/item.resumeDuration)+"%":""):item.brief());
                if(item.unavailable)((TextView)cell.getChildAt(2)).setText("Saved · unavailable or needs review"); if(item.isEpisode)((TextView)cell.getChildAt(1)).setText(item.seriesName+" · "+item.name); cell.setContentDescription(item.name+" "+item.brief());
                return cell;
            }
        });
        hideSkeleton(); selected=restoredItem;
        // The page buttons stay enabled at the edges and are only dimmed, while pageHasMore keeps
        // the real state.
        pageHasMore=more; previous.setEnabled(true); next.setEnabled(true); previous.setAlpha(page>0?1f:.65f); next.setAlpha(more?1f:.65f); search.setEnabled(category!=null);
        // Focus goes back to where the catalog was entered: the category list, a page button, or
        // the grid.
        if(catalogOrigin==categoryList){categoryList.requestFocus();categoryList.setSelection(lastCategoryFocus);}else if(catalogOrigin==previous||catalogOrigin==next)catalogOrigin.requestFocus();else restoreList(); posters.preload(rows);
        if(homeMode) renderDiscovery(); else { catalogBody.setVisibility(View.VISIBLE); if(discoveryPage!=null)discoveryPage.setVisibility(View.GONE); }
    }

    /**
     * The focused view's String tag is preferred over the page's remembered tag. If neither
     * exists, the earlier homeFocusTag stays.
     */
    private void rememberHome(){ if(discoveryPage!=null){ homeScrollY=discoveryPage.getScrollY(); View focused=dialog.getCurrentFocus(); if(focused!=null&&focused.getTag() instanceof String)homeFocusTag=(String)focused.getTag(); else if(!discoveryPage.rememberedTag().isEmpty())homeFocusTag=discoveryPage.rememberedTag(); } }

    private void showCatalog(){
        homeMode=false; if(discoveryPage!=null)discoveryPage.setVisibility(View.GONE); catalogBody.setVisibility(View.VISIBLE);
        previous.setEnabled(true); next.setEnabled(true); restoreList();
    }

    private void renderDiscovery(){
        UserProfiles profile=policy();
        // In series mode this keeps series and episodes, and in movie mode it keeps neither.
        ArrayList<VodCatalog.Item> continuing=new ArrayList<>(); for(VodCatalog.Item item:library.progressItems())if((item.isSeries||item.isEpisode)==series&&profile.allowsVod(item))continuing.add(item);
        ArrayList<VodCatalog.Item> trending=new ArrayList<>(rows); filterAllowed(trending,profile); if(discoveryPage!=null)discoveryHost.removeView(discoveryPage);
        java.util.ArrayList<VodCatalog.Item> savedItems=new java.util.ArrayList<>();for(VodCatalog.Item item:library.items("watchlist",series))if(profile.allowsVod(item))savedItems.add(item); progressCache=null;
        // Each action that leaves home first records focus and scroll so the page can be restored.
        // Resume checks the profile before playing.
        discoveryPage=new VodDiscoveryPage(activity,posters,series,profile.isChild(),continuing,trending,categories,false,savedItems,this::progressMark,new VodDiscoveryPage.Actions(){public void details(VodCatalog.Item item){rememberHome();loadDetails(item,false);}public void resume(VodCatalog.Item item){rememberHome();if(profile.allowsVod(item))playback.play(item,item.isEpisode,catalog);}public void category(int index){rememberHome();showCatalog();chooseCategory(index);}public void browse(){rememberHome();showCatalog();}public void discover(){openKidsDiscovery();}public void requestTitle(){requestKidsTitle();}public void requests(){showKidsRequests();}});
        catalogBody.setVisibility(View.GONE);
        // Paging does not apply on the home page, so previous and next are disabled.
        discoveryHost.addView(discoveryPage,new FrameLayout.LayoutParams(-1,-1)); search.setEnabled(true); previous.setEnabled(false); next.setEnabled(false);
        // Once laid out, bring back the remembered focus and scroll position
        discoveryPage.connectNavigation(series?seriesButton:movies,back); VodDiscoveryPage page=discoveryPage; page.post(()->{ if(closed||page!=discoveryPage)return; View remembered=homeFocusTag.isEmpty()?null:page.findViewWithTag(homeFocusTag); if(remembered!=null)remembered.requestFocus(); else page.focusFirst(); page.scrollTo(0,homeScrollY); View awake=page.findFocus(); if(awake!=null)CinemaUi.keepRoom(awake); });
    }

    /**
     * The origin is taken before the dialog opens so Back can return focus to it. Any index past 2
     * switches profile.
     */
    private void homeActions(){View origin=dialog.getCurrentFocus();FullScreenDialog.show(new FullScreenDialog.Builder(activity).setTitle("Library actions").setItems(new String[]{"Search","Browse categories","Watchlist","Switch Profile"},(d,i)->{if(i==0)search();else if(i==1)showCatalog();else if(i==2)openCollection("watchlist");else profiles();}).setNegativeButton("Back",(d,w)->restoreOrigin(origin)).create());}

    /**
     * Only one panel is open at a time. Its validity check fails once the browser is closed or the
     * active profile differs from the one captured here.
     */
    private void openKidsDiscovery(){UserProfiles profile=policy();if(profile.familyId().isEmpty()){notice("Ask a parent to link household Kids controls first.");return;}if(kidsDiscovery!=null)return;String activeId=profile.activeId();View origin=dialog.getCurrentFocus();kidsDiscovery=new KidsDiscoveryPanel(activity,HouseholdClient.get(activity),catalog.credentials,profile.familyId(),catalog.namespace,series,()->!closed&&activeId.equals(policy().activeId()),()->{kidsDiscovery=null;restoreOrigin(origin);});kidsDiscovery.show();}

    private void requestKidsTitle(){UserProfiles profile=policy();if(profile.familyId().isEmpty()){notice("Ask a parent to link this Kids profile to household controls first.");return;}View origin=dialog.getCurrentFocus();final AlertDialog[]nameDialog={null};nameDialog[0]=SearchKeyboard.show(activity,"Request a specific movie or show","",value->{},title->{String cleaned=title.trim();if(cleaned.isEmpty()||cleaned.length()>160||cleaned.matches("(?s).*[\\p{Cntrl}].*")||cleaned.toLowerCase(java.util.Locale.ROOT).contains("http://")||cleaned.toLowerCase(java.util.Locale.ROOT).contains("https://")){notice("Enter a plain title with 1–160 characters, without links.");return;}if(kidsRequestPending)return;String activeId=profile.activeId(),profileId=profile.familyId();kidsRequestPending=true;HouseholdClient client=HouseholdClient.get(activity);try{client.io.execute(()->{try{client.request("family/requests",new org.json.JSONObject().put("profile",profileId).put("content",new org.json.JSONObject().put("kind","title").put("title",cleaned)));activity.runOnUiThread(()->{if(!closed&&activeId.equals(policy().activeId())){nameDialog[0].dismiss();notice("Request sent. A parent will review the title before it can be watched.");restoreOrigin(origin);}});}catch(Exception e){activity.runOnUiThread(()->{if(!closed&&activeId.equals(policy().activeId()))notice("Could not send this request. Your title remains here; reconnect and try again.");});}finally{activity.runOnUiThread(()->kidsRequestPending=false);}});}catch(java.util.concurrent.RejectedExecutionException ignored){kidsRequestPending=false;notice("Account check is busy. Try again shortly.");}},()->restoreOrigin(origin));searchDialog=nameDialog[0];}

    /**
     * This shares kidsRequestPending with the title request, so either one blocks the other while
     * in flight. Any state other than approved or declined is shown as Pending. A missing requests
     * array throws and ends in the error notice.
     */
    private void showKidsRequests(){UserProfiles profile=policy();if(profile.familyId().isEmpty()){notice("Ask a parent to link household Kids controls first.");return;}if(kidsRequestPending)return;kidsRequestPending=true;String activeId=profile.activeId(),profileId=profile.familyId();View origin=dialog.getCurrentFocus();HouseholdClient client=HouseholdClient.get(activity);try{client.io.execute(()->{try{org.json.JSONObject response=client.request("family/requests/status?profile="+profileId,null);org.json.JSONArray requests=response.getJSONArray("requests");ArrayList<String>labels=new ArrayList<>();for(int index=0;index<requests.length();index++){org.json.JSONObject request=requests.getJSONObject(index);String state=request.optString("state");labels.add(request.getJSONObject("content").optString("title")+" — "+(state.equals("approved")?"Approved":state.equals("declined")?"Declined":"Pending"));}activity.runOnUiThread(()->{if(closed||!activeId.equals(policy().activeId()))return;FullScreenDialog.Builder builder=new FullScreenDialog.Builder(activity);builder.setTitle("My requests").setNegativeButton("Back",(d,w)->restoreOrigin(origin));if(labels.isEmpty())builder.setMessage("No requests yet. You can request a specific title without viewing its artwork or trailer.");else builder.setItems(labels.toArray(new String[0]),(d,w)->restoreOrigin(origin));actionsDialog=builder.show();});}catch(Exception e){activity.runOnUiThread(()->{if(!closed&&activeId.equals(policy().activeId()))notice("Requests could not refresh. Reconnect and try again.");});}finally{activity.runOnUiThread(()->kidsRequestPending=false);}});}catch(java.util.concurrent.RejectedExecutionException ignored){kidsRequestPending=false;notice("Account check is busy. Try again shortly.");}}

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
        showDetails(item, episode, restore);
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

    void onDetailsReady(boolean showSeries, VodCatalog.Item seriesTarget, VodCatalog.Item item,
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

    private void tintFromPicture(View page, ImageView picture) {
        Runnable look = () -> {
            Drawable d = picture.getDrawable();
            if (!(d instanceof BitmapDrawable) || closed) return;
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            if (b == null || b.isRecycled()) return;
            Bitmap small = Bitmap.createScaledBitmap(b, 8, 8, true);
            long r = 0, g = 0, bl = 0;
            for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) {
                int c = small.getPixel(x, y);
                r += Color.red(c); g += Color.green(c); bl += Color.blue(c);
            }
            if (small != b) small.recycle();
            // 35% of the picture's average colour over the navy base.
            final double k = 0.35;
            int accent = Color.rgb(
                (int)((r / 64) * k + 7.15), (int)((g / 64) * k + 14.3), (int)((bl / 64) * k + 31.200000000000003));
            page.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{accent, NAVY, NAVY}));
        };
        page.postDelayed(look, 700);
        page.postDelayed(look, 1800);
        page.postDelayed(look, 4000);
    }

    // True only for a back release that was marked to be swallowed and arrives
    // before the deadline; the mark is spent either way.
    private boolean releasedBack(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            swallowBackUp = false; // a new press starts fresh
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_UP || !swallowBackUp) return false;
        swallowBackUp = false;
        return android.os.SystemClock.uptimeMillis() <= swallowBackUntil;
    }

    private StateListDrawable focusPill(int radius) {
        StateListDrawable d = new StateListDrawable();
        GradientDrawable on = surface(TEXT, radius);
        on.setStroke(dp(3), GOLD);
        d.addState(new int[]{android.R.attr.state_focused}, on);
        d.addState(new int[]{android.R.attr.state_pressed}, on);
        GradientDrawable chosen = surface(RAISED, radius);
        chosen.setStroke(dp(2), GOLD);
        d.addState(new int[]{android.R.attr.state_selected}, chosen);
        GradientDrawable off = surface(RAISED, radius);
        off.setStroke(Math.max(1, dp(1)), LINE);
        d.addState(new int[0], off);
        return d;
    }

    private android.content.res.ColorStateList focusText() {
        return new android.content.res.ColorStateList(
            new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_selected},
                new int[0]},
            new int[]{NAVY, GOLD, TEXT});
    }

    private StateListDrawable focusCard(int radius) {
        StateListDrawable d = new StateListDrawable();
        GradientDrawable on = surface(RAISED, radius);
        on.setStroke(dp(3), GOLD);
        d.addState(new int[]{android.R.attr.state_focused}, on);
        d.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    private Button pillButton(String title, Runnable action) {
        Button b = button(title, action);
        b.setBackground(focusPill(10));
        b.setTextColor(focusText());
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(16), 0, dp(16), 0);
        return b;
    }

    // Tags the view and scales it up while focused; wide artwork grows less.
    private void cinemaFocus(View v, String tag, View.OnFocusChangeListener also) {
        v.setTag(tag);
        if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
        v.setOnFocusChangeListener((view, focus) -> {
            boolean artwork = view.getWidth() > dp(420);
            float scale = focus ? (artwork ? 1.015f : 1.05f) : 1f;
            if (VodPosterCache.holding()) {
                view.animate().cancel();
                view.setScaleX(scale);
                view.setScaleY(scale);
            } else view.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
            if (focus) CinemaUi.keepRoom(view);
            if (also != null) also.onFocusChange(view, focus);
        });
    }

    private static String seasonEpisodeKey(VodCatalog.Item ep) {
        int s = 0;
        try { s = Integer.parseInt(ep.season.trim()); } catch (NumberFormatException ignored) {}
        int e = ep.episodeNumber == Integer.MAX_VALUE ? 0 : ep.episodeNumber;
        if (s <= 0 || e <= 0) {
            int[] code = MetadataMatch.codeInName(ep.name);
            if (code != null) {
                if (s <= 0) s = code[0];
                if (e <= 0) e = code[1];
            }
        }
        return s + ":" + e;
    }

    private int episodeNumberOf(VodCatalog.Item ep) {
        if (ep.episodeNumber != Integer.MAX_VALUE && ep.episodeNumber > 0) return ep.episodeNumber;
        int[] code = MetadataMatch.codeInName(ep.name);
        return code == null ? 0 : code[1];
    }

    private VodCatalog.Item seriesOf(VodCatalog.Item ep) {
        if (show != null && (ep.seriesId.isEmpty() || show.id.equals(ep.seriesId))) return show;
        if (episodesSeries != null && (ep.seriesId.isEmpty() || episodesSeries.id.equals(ep.seriesId))) return episodesSeries;
        return null;
    }

    private String episodeTitle(VodCatalog.Item ep) {
        VodCatalog.Item owner = seriesOf(ep);
        String cacheKey = (owner != null ? owner.name : ep.seriesName)
            + "\u0000" + ep.id + "\u0000" + ep.name;
        String known = episodeTitles.get(cacheKey);
        if (known != null) return known;
        if (episodeTitles.size() > 4000) episodeTitles.clear();
        String made = episodeTitleNow(ep, owner);
        episodeTitles.put(cacheKey, made);
        return made;
    }

    private String episodeTitleNow(VodCatalog.Item ep, VodCatalog.Item owner) {
        String clean = MetadataMatch.cleanEpisodeTitle(owner != null ? owner.name : ep.seriesName, ep.name);
        // Fall back to the episode's own series name when the owner's name leaves nothing.
        if (clean.isEmpty() && !ep.seriesName.isEmpty()) {
            clean = MetadataMatch.cleanEpisodeTitle(ep.seriesName, ep.name);
        }
        int n = episodeNumberOf(ep);
        return clean.isEmpty() ? (n > 0 ? "Episode " + n : ep.name) : clean;
    }

    // The episode's own poster, unless it is only the series cover.
    private String providerStill(VodCatalog.Item ep) {
        VodCatalog.Item owner = seriesOf(ep);
        String cover = owner == null ? "" : (owner.poster.isEmpty() ? owner.background : owner.poster);
        int same = 0;
        // Count episodes sharing this poster.
        for (VodCatalog.Item other : episodes) {
            if (!other.poster.isEmpty() && other.poster.equals(ep.poster)) same++;
        }
        return MetadataMatch.coverOnly(ep.poster, cover, same, episodes.size()) ? "" : ep.poster;
    }

    private String stillFor(VodCatalog.Item ep) {
        String own = providerStill(ep);
        if (!own.isEmpty()) return own;
        MetadataFill.EpisodePicture art = episodeArt.get(seasonEpisodeKey(ep));
        return art == null ? "" : art.image;
    }

    private int episodeMinutes(VodCatalog.Item ep) {
        int m = MetadataMatch.minutes(ep.duration);
        if (m <= 0 && ep.resumeDuration > 0) m = (int)Math.round(ep.resumeDuration / 60000.0);
        if (m <= 0) {
            MetadataFill.EpisodePicture art = episodeArt.get(seasonEpisodeKey(ep));
            if (art != null) m = art.runtime;
        }
        return m;
    }

    private String episodeAbout(VodCatalog.Item ep) {
        if (!ep.description.isEmpty()) return ep.description;
        MetadataFill.EpisodePicture art = episodeArt.get(seasonEpisodeKey(ep));
        return art == null ? "" : art.summary;
    }

    private void showDetails(VodCatalog.Item item, boolean episode, DetailPosition restore) {
        UserProfiles restriction = policy();
        // Both lists are filtered by the current profile policy before anything reads them. The
        // season count, the play guard and the rails all see only allowed items.
        filterAllowed(episodes, restriction); filterAllowed(recommendations, restriction);
        // The previous dialog is kept in `replaced` and dismissed only after the new one is shown,
        // so the old page stays on screen until the new one covers it.
        clearDetailsLoading(); AlertDialog replaced = details; detailItem = item; detailEpisode = episode;
        if (list.getAdapter() instanceof BaseAdapter) ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        if (item.isSeries && !episode) episodesSeries = item;
        // An item opened with `episode` set that is not itself an episode is neither a series view
        // nor an episode view. It gets the movie layout, but `episode` is still passed to resumeAt
        // and play.
        boolean series = item.isSeries && !episode, episode_view = episode && item.isEpisode;
        VodCatalog.Item parent = episode_view ? seriesOf(item) : null;
        int vw = activity.getResources().getDisplayMetrics().widthPixels, vh = activity.getResources().getDisplayMetrics().heightPixels,
                gx = Math.round(vw * 0.05f), gy = Math.round(vh * 0.05f);
        FrameLayout root = new FrameLayout(activity); root.setTag("mg_fullscreen_page"); root.setBackgroundColor(NAVY); root.setTag(R.id.mg_dialog_navigation_owned, Boolean.TRUE);
        LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.HORIZONTAL); body.setPadding(gx, gy, gx, gy); body.setClipChildren(false); body.setClipToPadding(false);
        root.addView(body, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout side = new LinearLayout(activity); side.setOrientation(LinearLayout.VERTICAL);
        side.setPadding(dp(16), dp(16), dp(16), dp(16)); side.setBackground(surface(PANEL, 16)); side.setClipChildren(false); side.setClipToPadding(false);
        ScrollView side_scroll = new ScrollView(activity); side_scroll.setVerticalScrollBarEnabled(false); side_scroll.setClipToPadding(false); side_scroll.setFillViewport(true); side_scroll.addView(side);
        int side_width = Math.round((vw - gx * 2) * 0.32f); body.addView(side_scroll, new LinearLayout.LayoutParams(side_width, -1));
        FrameLayout media = new FrameLayout(activity); media.setBackground(surface(RAISED, 10)); VodPosterCache.round(media, dp(10)); media.setTag("vod_picture");
        ImageView backdrop = new ImageView(activity); detailBackdrop = backdrop; media.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        String still = episode_view ? stillFor(item) : item.background,
                poster = episode_view ? parent == null ? "" : parent.background.isEmpty() ? parent.poster : parent.background : item.poster;
        // The still is preferred over the poster. When both are empty nothing is bound, and
        // titleArt is told so.
        if (!still.isEmpty()) { backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP); posters.bindBackdrop(backdrop, still); }
        else if (!poster.isEmpty()) { backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP); posters.bindBackdrop(backdrop, poster); }
        // The title card is inserted at index 0, under the backdrop, so it shows wherever no image
        // covers it.
        media.addView(CinemaUi.titleCard(activity, episode_view ? episodeTitle(item) : item.name, 18f), 0, new FrameLayout.LayoutParams(-1, -1));
        // The media box is 16:9 across the panel's inner width; the panel has 16dp padding on each
        // side. For example, a 1920 px wide screen gives side_width 553, and at dp(32)=64 the
        // height is round(489*9/16)=275.
        int media_height = Math.round((side_width - dp(32)) * 9f / 16f); side.addView(media, new LinearLayout.LayoutParams(-1, media_height));

        CharSequence type = series ? "SERIES" + (item.genre.isEmpty() ? "" : " · " + item.genre.toUpperCase(Locale.US))
                : episode_view ? "EPISODE · " + episodeCode(item)
                : "MOVIE" + (item.genre.isEmpty() ? "" : " · " + item.genre.toUpperCase(Locale.US));
        TextView kind = label(type.toString(), 11, GOLD); kind.setLetterSpacing(0.12f); kind.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        kind.setMaxLines(1); kind.setEllipsize(TextUtils.TruncateAt.END); kind.setPadding(0, dp(16), 0, dp(4)); side.addView(kind);
        TextView title = label(episode_view ? episodeTitle(item) : item.name, 20, TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END); title.setTag("vod_title"); side.addView(title);
        ArrayList<String> meta = new ArrayList<>();
        if (episode_view) {
            if (!item.seriesName.isEmpty() || parent != null) meta.add(parent != null ? parent.name : item.seriesName);
            String len = MetadataMatch.length(episodeMinutes(item)); if (!len.isEmpty()) meta.add(len);
        }
        else {
            if (!item.year.isEmpty()) meta.add(item.year);
            if (series) {
                int seasons = 0; ArrayList<String> seen = new ArrayList<>();
                // Seasons are counted as distinct season strings among the filtered episodes, so
                // an empty string counts as one season.
                for (VodCatalog.Item epi : episodes) if (!seen.contains(epi.season)) { seen.add(epi.season); seasons++; }
                if (seasons > 0) meta.add(seasons + (seasons == 1 ? " season" : " seasons"));
            }
            else { String len = MetadataMatch.length(MetadataMatch.minutes(item.duration)); if (!len.isEmpty()) meta.add(len); }
            if (!item.age.isEmpty()) meta.add(item.age);
            String stars = MetadataMatch.stars(item.rating); if (!stars.isEmpty()) meta.add(stars);
        }
        TextView detail = label(TextUtils.join(" · ", meta), 13, MUTED); detail.setTag("vod_meta"); detail.setMaxLines(2); detail.setPadding(0, dp(4), 0, dp(16)); side.addView(detail);

        // A resume position of 10_000 or less counts as not started: the label is Play and no
        // Start over button is added. A series with no next episode gets resume 0 and a Play
        // label, and clicking it shows a notice instead.
        VodCatalog.Item next_episode = series ? continueEpisode(item) : null; long resume = series ? next_episode == null ? 0L : resumeAt(next_episode, true) : resumeAt(item, episode);
        String primary_text = series ? next_episode == null ? "Play" : (resume > 10_000L ? "Continue " : "Play ") + episodeCode(next_episode)
                : resume > 10_000L ? "Resume " + clock(resume) : "Play";
        VodCatalog.Item saved = next_episode;
        Button primary = pillButton(primary_text, new DetailsRunnable(this, series, saved, item, resume, episode));
        // Text size and button height both scale with fontScale, so larger text still fits the
        // button.
        cinemaFocus(primary, "vod_primary", null); primary.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, unitScale * 15f * fontScale); side.addView(primary, new LinearLayout.LayoutParams(-1, Math.round(dp(44) * fontScale)));
        if (resume > 10_000L) {
            Button start_over = pillButton("Start over", () -> {
                VodCatalog.Item opened = series ? saved : item; if (opened == null) return;
                if (series) library.saveEpisode(item.id, opened.id); else if (episode && show != null) library.saveEpisode(show.id, item.id);
                requestedStart = 0; playback.play(opened, series || episode, catalog);
            }); cinemaFocus(start_over, "vod_restart", null);
            LinearLayout.LayoutParams start_params = new LinearLayout.LayoutParams(-1, Math.round(dp(40) * fontScale)); start_params.topMargin = dp(8); side.addView(start_over, start_params);
        }
        if (!episode_view) {
            CinemaUi.Action watch = CinemaUi.action(activity, "plus", "Watchlist", false);
            CinemaUi.Action like = CinemaUi.action(activity, "favorite", "Favorite", false);
            CinemaUi.Action trailer = CinemaUi.action(activity, "trailer", "Trailer", false);
            cinemaFocus(watch.button, "watchlist", (view, focused) -> watch.label.setTextColor(focused ? TEXT : MUTED));
            cinemaFocus(like.button, "favorites", (view, focused) -> like.label.setTextColor(focused ? TEXT : MUTED));
            cinemaFocus(trailer.button, "trailer", (view, focused) -> trailer.label.setTextColor(focused ? TEXT : MUTED));
            trailer.onClick(() -> watchTrailer(item));
            // Labels are re-read from the library after every toggle, including a failed one, so
            // they match what is stored. Favorite changes only its name, not its icon.
            Runnable mark = () -> { boolean listed = library.contains("watchlist", item.isSeries, item), loved = library.contains("favorites", item.isSeries, item);
                watch.setIcon(listed ? "check" : "plus", false); watch.setName(listed ? "On watchlist" : "Watchlist"); like.setName(loved ? "Favorited" : "Favorite"); };
            mark.run();
            watch.onClick(() -> { if (!library.toggle("watchlist", item.isSeries, item)) notice("Watchlist could not be updated. Each profile can save up to 500 movies and 500 series."); mark.run(); });
            like.onClick(() -> { if (!library.toggle("favorites", item.isSeries, item)) notice("Favorites could not be updated. Each profile can save up to 500 movies and 500 series."); mark.run(); });
            LinearLayout actions = new LinearLayout(activity); actions.setClipChildren(false); actions.setGravity(Gravity.TOP | Gravity.LEFT);
            actions.addView(watch.cell, new LinearLayout.LayoutParams(dp(72), -2));
            actions.addView(like.cell, new LinearLayout.LayoutParams(dp(72), -2));
            // The trailer cell is wired above but only added when a trailer is present.
            if (!item.trailer.isEmpty()) actions.addView(trailer.cell, new LinearLayout.LayoutParams(dp(72), -2));
            LinearLayout.LayoutParams action_params = new LinearLayout.LayoutParams(-1, -2); action_params.topMargin = dp(16); side.addView(actions, action_params);
        }

        detailScroll = new ScrollView(activity); detailScroll.setTag("vod_full_details"); detailScroll.setId(View.generateViewId()); detailScroll.setFillViewport(false);
        detailScroll.setClipToPadding(false); detailScroll.setVerticalScrollBarEnabled(false); detailScroll.setPadding(dp(8), dp(4), dp(8), dp(64));
        detailContent = new LinearLayout(activity); detailContent.setOrientation(LinearLayout.VERTICAL); detailContent.setClipChildren(false);
        detailScroll.addView(detailContent); LinearLayout.LayoutParams right_params = new LinearLayout.LayoutParams(0, -1, 1);
        right_params.leftMargin = dp(24); body.addView(detailScroll, right_params);

        ArrayList<Button> seasonButtons = new ArrayList<>();
        if (series) seriesSide(item, side, seasonButtons);
        else storySide(item, episode_view);

        // The cast row is skipped for a series without episodes. An episode view shows the
        // parent's cast when the parent is known.
        if (!series || !episodes.isEmpty()) castRow((episode_view && parent != null ? parent : item));
        if (!episode) similarRow();
        TextView source_text = label("", 10, MUTED); source_text.setTag("vod_sources"); source_text.setVisibility(View.GONE); detailContent.addView(source_text);
        if (!episode_view) titleArt(item, media, backdrop, still.isEmpty() && poster.isEmpty());

        // This must run after every row has been added to detailContent, because it looks up the
        // "description" view and walks the rails that exist at this point.
        connectPage(primary, side, series);
        FrameLayout page = root; tintFromPicture(page, backdrop);
        details = new FullScreenDialog.Builder(activity, R.style.AppTheme).create(); details.setCanceledOnTouchOutside(false);
        details.setOnCancelListener(dialog -> backDetails());
        details.setOnKeyListener((dialog, key, event) -> {
            if (activity instanceof MainActivity && ((MainActivity) activity).consumeWakeKey(event)) return true;
            if (releasedBack(event)) return true;
            // While busy, every key except Back is swallowed, so Back can still leave the page.
            if (busy && key != KeyEvent.KEYCODE_BACK) return true;
            // Back is consumed on both DOWN and UP; the page closes on UP.
            if (key == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) backDetails(); return true; }
            // On an episode cell, Menu is left to the cell's own handler. Anywhere else it moves
            // focus to the primary button on DOWN, and the UP is consumed.
            if (key == KeyEvent.KEYCODE_MENU) {
                View menuFocus = details.getCurrentFocus();
                if (menuFocus != null && menuFocus.getTag() instanceof String
                        && ((String) menuFocus.getTag()).startsWith("episode_")) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) primary.requestFocus();
                return true;
            }
            return false;
        });
        details.show(); details.setContentView(page, new ViewGroup.LayoutParams(-1, -1));
        Window window = details.getWindow(); window.setBackgroundDrawable(new ColorDrawable(NAVY)); window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setPadding(0, 0, 0, 0); window.setLayout(-1, -1);
        if (replaced != null) replaced.dismiss();
        ViewTreeObserver observer = page.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Waits until both the primary button and the detail scroll have a height, because
                // focus and scrollTo have no effect on views that are not laid out yet. The
                // listener then removes itself, so the restore runs only once.
                if (primary.getHeight() == 0 || detailScroll.getHeight() == 0) return; page.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Focus is restored by view tag. If that tag is not on the new page, focus falls
                // back to the primary button.
                View start = restore == null ? primary : page.findViewWithTag(restore.focus);
                if (start == null) start = primary; start.requestFocus();
                if (restore != null) {
                    detailScroll.scrollTo(0, restore.scroll); int rail_index = 0;
                    // Saved rail offsets are applied to HorizontalScrollView children in their
                    // order on the page. Rails beyond the saved count keep offset 0.
                    for (int index = 0; index < detailContent.getChildCount(); index++)
                        if (detailContent.getChildAt(index) instanceof HorizontalScrollView && rail_index < restore.rails.size())
                            detailContent.getChildAt(index).scrollTo(restore.rails.get(rail_index++), 0);
                }
            }
        });
        // Episode art is requested after the page is shown, for the series itself or for the
        // episode's parent.
        if (series) loadEpisodeArt(item);
        else if (episode_view && parent != null) loadEpisodeArt(parent);
    }

    // D-pad wiring between the left panel and the detail content: Right from the panel
    // (season buttons excepted) jumps to the episode list or the description, Left from
    // the description and from the first cell of each rail returns to the primary button.
    private void connectPage(Button primary, LinearLayout panel, boolean series) {
        View summary = detailContent.findViewWithTag("description");
        ArrayList<View> side_focus = new ArrayList<>(); collectFocusable(panel, side_focus);
        for (View view : side_focus) {
            // Season buttons keep their own Right handling and are not rewired here.
            if (String.valueOf(view.getTag()).startsWith("season_")) continue;
            view.setOnKeyListener((focus_target, key, event) -> { if (key != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                View moved = focus_target.focusSearch(View.FOCUS_RIGHT);
                // Right is only intercepted when the focus search would leave the panel. Movement
                // inside the panel keeps the default behaviour, and both DOWN and UP are consumed
                // so the UP does not reach another handler.
                if (moved == null || !inside(panel, moved)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // This local `list` hides the grid field of the same name.
                        if (series) { LinearLayout list = (LinearLayout) detailContent.findViewWithTag("episode_list");
                            if (list != null && detailItem != null) focusEpisodeIn(detailItem, list); }
                        else if (summary != null) summary.requestFocus();
                    }
                    return true;
                }
                return false; });
        }
        if (summary != null) summary.setOnKeyListener((view, key, event) -> { if (key != KeyEvent.KEYCODE_DPAD_LEFT) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) primary.requestFocus(); return true; });
        for (int index = 0; index < detailContent.getChildCount(); index++) {
            View row = detailContent.getChildAt(index); if (!(row instanceof HorizontalScrollView)) continue;
            ViewGroup cells = (ViewGroup) ((HorizontalScrollView) row).getChildAt(0);
            if (cells != null && cells.getChildCount() != 0) cells.getChildAt(0).setNextFocusLeftId(primary.getId());
        }
    }

    private static void collectFocusable(View view, List<View> out) {
        // Collects depth first, each view before its children.
        if (view.isFocusable() && view.getVisibility() == View.VISIBLE) out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectFocusable(((ViewGroup) view).getChildAt(i), out);
    }

    /** Season sidebar: one tab per season with a small poster thumb; the chosen season's episodes render beside it. */
    private void seriesSide(VodCatalog.Item item, LinearLayout side, ArrayList<Button> sideSeasons) {
        if (episodes.isEmpty()) {
            detailContent.addView(label("No episodes available from provider.", 14, MUTED));
            return;
        }
        seasonThumbs.clear();
        // Art matched for a different series must not be applied here, so the previous match is
        // dropped.
        if (tvdbFor == null || !tvdbFor.equals(item.id)) {
            tvdbFor = null;
            tvdbSeries = null;
        }
        ArrayList<String> seasons = new ArrayList<>();
        // Seasons keep the order in which they first appear in the episode list.
        for (VodCatalog.Item episode : episodes) if (!seasons.contains(episode.season)) seasons.add(episode.season);
        // The current season is kept only if it exists for this show. Otherwise the season of the
        // episode to continue is used, or else the first season.
        if (season.isEmpty() || !seasons.contains(season)) {
            VodCatalog.Item continuation = continueEpisode(item);
            season = continuation != null ? continuation.season : seasons.get(0);
        }

        TextView sideLabel = label("Seasons", 13, GOLD);
        sideLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        sideLabel.setPadding(0, dp(16), 0, dp(8));
        side.addView(sideLabel);

        TextView episodeHeading = label("", 16, GOLD);
        episodeHeading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        episodeHeading.setTag("season_heading");
        episodeHeading.setPadding(0, 0, 0, dp(8));
        detailContent.addView(episodeHeading);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setTag("episode_list");
        list.setClipChildren(false);
        list.setPadding(dp(10), dp(14), dp(10), dp(14));
        detailContent.addView(list, new LinearLayout.LayoutParams(-1, -2));
        // This is a one-slot array so the lambdas below can update it.
        final Button[] selectedSeason = new Button[1];
        // Episode counts are held in a parallel array with the same index as `seasons`.
        final int[] counts = new int[seasons.size()];
        for (VodCatalog.Item episode : episodes) {
            int at = seasons.indexOf(episode.season);
            if (at >= 0) counts[at]++;
        }
        // one row per season: small poster thumb + focusable text tab
        LinearLayout seasonRows = new LinearLayout(activity);
        seasonRows.setOrientation(LinearLayout.VERTICAL);
        seasonRows.setTag("season_list");
        seasonRows.setClipChildren(false);
        side.addView(seasonRows, new LinearLayout.LayoutParams(-1, -2));

        for (int i = 0; i < seasons.size(); i++) {
            String value = seasons.get(i);
            Button season = button(value.equals("0") ? "Specials" : "Season " + value, () -> {});
            season.setContentDescription((value.equals("0") ? "Specials" : "Season " + value)
                    + ", " + counts[i] + (counts[i] == 1 ? " episode" : " episodes"));
            season.setBackground(seasonRow());
            season.setTextColor(focusText());
            season.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            season.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * unitScale * fontScale);
            season.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            season.setPadding(dp(16), 0, dp(12), 0);
            season.setSingleLine(true);
            season.setEllipsize(TextUtils.TruncateAt.END);
            sideSeasons.add(season);
            Runnable choose = () -> {
                seasonHandler.removeCallbacksAndMessages(null);  // focus resolved: a stray timer must not replay
                // Within this lambda, `season` is the tab button and `this.season` is the
                // chosen-season field. A repeat choice of the same season is skipped only once its
                // list has rows, so the first render still happens.
                if (value.equals(this.season) && list.getChildCount() > 0) return;
                this.season = value;
                for (Button button : sideSeasons) button.setSelected(button == season);
                selectedSeason[0] = season;
                renderSeason(item, list, episodeHeading, season);
            };
            // The episode panel follows focus a beat later (~170 ms), so scanning seasons
            // doesn't rebuild it on every step; click and Right settle instantly.
            cinemaFocus(season, "season_" + value, (view, focused) -> {
                if (!focused) return;
                seasonHandler.removeCallbacksAndMessages(null);
                // An empty list means nothing has rendered yet, so the first focus renders at once
                // instead of waiting.
                if (list.getChildCount() == 0) choose.run();
                else seasonHandler.postDelayed(() -> {
                    // The delayed render runs only if this tab still holds focus after 170 ms.
                    // Passing over a tab on the way to another never rebuilds the panel.
                    if (season.hasFocus()) choose.run();
                }, 170);
            });
            season.setOnClickListener(view -> {
                choose.run();
                focusEpisodeIn(item, list);  // A commits and moves into the episode list
            });
            // Right-arrow commits the focused season and carries focus into its episode list
            season.setOnKeyListener((view, code, event) -> {
                if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        choose.run();
                        focusEpisodeIn(item, list);
                    }
                    return true;
                }
                return code == KeyEvent.KEYCODE_DPAD_LEFT;  // LEFT into a tab is a dead-end wall
            });
            season.setSelected(value.equals(this.season));
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setClipChildren(false);
            ImageView thumb = new ImageView(activity);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            VodPosterCache.round(thumb, dp(4));
            // The thumb stays out of the layout until season art is found, so rows without art
            // take no thumb space.
            thumb.setVisibility(View.GONE);  // reappears when matched season art arrives
            thumb.setTag("season_poster_" + value);
            LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(dp(26), dp(38));
            thumbParams.rightMargin = dp(8);
            row.addView(thumb, thumbParams);
            row.addView(season, new LinearLayout.LayoutParams(0,
                    Math.round(dp(38) * fontScale), 1));
            seasonThumbs.put(value, thumb);
            LinearLayout.LayoutParams seasonParams = new LinearLayout.LayoutParams(-1, -2);
            seasonParams.bottomMargin = dp(4);
            seasonRows.addView(row, seasonParams);
            if (value.equals(this.season)) selectedSeason[0] = season;
        }
        renderSeason(item, list, episodeHeading, selectedSeason[0]);

        // Title-level TheTVDB match feeds the season posters and missing episode stills
        TvdbArt.get(activity).title("series", item.name, item.year, "",
                item.tmdbId, series -> {
            // The result is dropped if the browser closed, the dialog moved to another title, or
            // it was dismissed while the lookup ran.
            if (closed || detailItem != item || details == null || !details.isShowing()
                    || series == null) return;
            // The match is recorded with its item id. Later fills check this id before using the
            // series record.
            tvdbFor = item.id;
            tvdbSeries = series;
            applySeasonPosters();
            fillSeasonFromTvdb(item);
        });
        Button webSocial = pillButton("All episodes in a grid", () -> {
            details.dismiss();
            // The grid view starts from its first page and selection, with no saved scroll
            // position.
            detailHistory.clear();  // leaving the detail view for the grid
            show = item;
            depth = 2;
            page = 0;
            selected = 0;
            savedViewport = false;
            setupSeasons();
            renderEpisodes();
        });
        cinemaFocus(webSocial, "all_episodes", null);
        webSocial.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * unitScale * fontScale);
        LinearLayout.LayoutParams allEpisodesParams = new LinearLayout.LayoutParams(-1, Math.round(dp(34) * fontScale));
        allEpisodesParams.topMargin = dp(8);
        side.addView(webSocial, allEpisodesParams);
    }

    /**
     * Season tab background: light fill with a gold edge when focused, a dark warm fill
     * when selected, transparent otherwise.
     */
    private StateListDrawable seasonRow() {
        StateListDrawable states = new StateListDrawable();
        // In a StateListDrawable the first matching state wins. Focused must come before selected,
        // and the empty state must be last as the fallback.
        GradientDrawable focused = surface(TEXT, 10);
        focused.setStroke(dp(3), GOLD);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        GradientDrawable current = surface(Color.rgb(58, 54, 44), 10);
        states.addState(new int[]{android.R.attr.state_selected}, current);
        states.addState(new int[]{}, new ColorDrawable(0));
        return states;
    }

    /** Move focus from a season tab into its episode list, preferring the episode to continue. */
    private void focusEpisodeIn(VodCatalog.Item item, LinearLayout list) {
        View target = null;
        VodCatalog.Item continuation = continueEpisode(item);
        // The continuation episode is targeted only when it belongs to the season now shown.
        // Otherwise its row is not in this list.
        if (continuation != null && continuation.season.equals(season))
            target = list.findViewWithTag("episode_" + continuation.id);
        // Falls back to the first row. Nothing is focused when the season has no rows.
        if (target == null && list.getChildCount() > 0) target = list.getChildAt(0);
        if (target != null) target.requestFocus();
    }

    private void renderSeason(VodCatalog.Item item, LinearLayout list, TextView headingView, Button firstSeason) {
        // The tag of the focused row is captured before the rows are torn down, so focus can
        // return to the same episode after the rebuild.
        View focused = details == null ? null : details.getCurrentFocus();
        String focusedTag = "";
        if (focused != null && inside(list, focused) && focused.getTag() instanceof String value) focusedTag = value;
        list.removeAllViews();
        // Cached rows older than this render are stale or detached
        episodeSlots.clear();
        int total = 0;
        VodCatalog.Item continuation = continueEpisode(item);
        View firstEpisode = null;
        for (VodCatalog.Item episode : episodes) if (episode.season.equals(season)) total++;
        // Heading names the season and its episode count
        headingView.setText((season.equals("0") ? "Specials" : "Season " + season)
                + " \u00b7 " + total + (total == 1 ? " episode" : " episodes"));
        int seasonEpisodeCount = 0;
        // Series art falls back to the poster when there is no background.
        String backdrop = item.background.isEmpty() ? item.poster : item.background;
        for (VodCatalog.Item episode : episodes) {
            // Each season shows at most 80 rows. The counter is only incremented for episodes of
            // this season, because the season test short-circuits first. The heading's total above
            // still counts every episode.
            if (!episode.season.equals(season) || seasonEpisodeCount++ >= 80) continue;
            final VodCatalog.Item finalEpisode = episode;
            long resume = resumeAt(episode, true);
            boolean completed = watched(episode, true);
            long duration = durationMs(episode);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setFocusable(true);
            row.setClickable(true);
            row.setPadding(dp(CinemaUi.in(8)), dp(CinemaUi.in(8)),
                    dp(CinemaUi.in(16)), dp(CinemaUi.in(8)));  // wide padding around the still
            row.setBackground(focusCard(12));
            // Episode still when one exists; series art backfills
            FrameLayout artFrame = new FrameLayout(activity);
            artFrame.setBackground(surface(RAISED, 8));
            VodPosterCache.round(artFrame, dp(8));
            ImageView artView = new ImageView(activity);
            artView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            artFrame.addView(artView, new FrameLayout.LayoutParams(-1, -1));
            View artShade = new View(activity);
            artShade.setBackgroundColor(Color.argb(150, 11, 22, 48));
            artFrame.addView(artShade, new FrameLayout.LayoutParams(-1, -1));
            int number = episodeNumberOf(episode);
            TextView episodeNumber = label(number > 0 ? String.valueOf(number) : "", 28, TEXT);
            episodeNumber.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            episodeNumber.setGravity(Gravity.CENTER);
            artFrame.addView(episodeNumber, new FrameLayout.LayoutParams(-1, -1));
            String still = stillFor(episode);
            if (!still.isEmpty()) {
                // A real episode still needs no shade or number overlay. Series art keeps both so
                // the episode number stays readable.
                artShade.setVisibility(View.GONE);
                episodeNumber.setVisibility(View.GONE);
                posters.bind(artView, still);  // per-episode art: no shade, no number
            } else if (!backdrop.isEmpty()) {
                posters.bind(artView, backdrop);
            }
            // Views are kept per episode id for this render only. The map is cleared on every
            // rebuild.
            episodeSlots.put(episode.id, new View[]{artView, artShade, episodeNumber});
            // A bar appears only past 10 s of playback (10000 ms) and only when the duration is
            // known. A zero duration would otherwise divide by zero.
            if (resume > 10000 && duration > 0) {
                ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(1000);
                // Progress is in tenths of a percent, computed in long arithmetic and clamped to
                // 0..1000. For example, 30 min resumed of a 60 min episode gives 1800000 * 1000 /
                // 3600000 = 500.
                bar.setProgress((int) Math.max(0, Math.min(1000, resume * 1000 / duration)));
                bar.setProgressTintList(ColorStateList.valueOf(GOLD));
                bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(160, 0, 0, 0)));
                artFrame.addView(bar, new FrameLayout.LayoutParams(-1, dp(4), Gravity.BOTTOM));
            }
            row.addView(artFrame, new LinearLayout.LayoutParams(dp(176), dp(99)));
            LinearLayout textStack = new LinearLayout(activity);
            textStack.setOrientation(LinearLayout.VERTICAL);
            textStack.setPadding(dp(16), 0, 0, 0);
            TextView name = label((number > 0 ? number + " \u00b7 " : "") + episodeTitle(episode), 15, TEXT);
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            textStack.addView(name);
            ArrayList<String> facts = new ArrayList<>();
            String length = MetadataMatch.length(episodeMinutes(episode));
            if (!length.isEmpty()) facts.add(length);
            // Status precedence is resume, then watched, then up next. A partly watched episode
            // shows "Resume" even if it is also marked watched.
            String status = resume > 10000 ? "Resume · " + (duration > resume
                    ? VodTimes.minutesLeft(resume, duration) + " min left" : clock(resume))
                    : completed ? "✓ Watched" : episode == continuation ? "Up next" : "";
            if (!status.isEmpty()) facts.add(status);
            if (!facts.isEmpty()) {
                TextView stats = label(TextUtils.join(" · ", facts), 12,
                        resume > 10000 || episode == continuation ? GOLD : MUTED);
                stats.setPadding(0, dp(2), 0, dp(2));
                textStack.addView(stats);
            }
            String about = episodeAbout(episode);
            if (!about.isEmpty()) {
                TextView desc = label(about, 12, MUTED);
                desc.setMaxLines(2);
                desc.setEllipsize(TextUtils.TruncateAt.END);
                desc.setTag("episode_about");
                textStack.addView(desc);
            }
            row.addView(textStack, new LinearLayout.LayoutParams(0, -2, 1));
            // Rows are dimmed only when watched and not in progress, matching the status text.
            if (completed && resume <= 10000) row.setAlpha(0.62f);
            row.setContentDescription(episodeCode(episode) + ", " + episodeTitle(episode)
                    + (length.isEmpty() ? "" : ", " + length)
                    + (status.isEmpty() ? "" : ", " + status)
                    + ". OK plays. Menu opens episode details.");
            cinemaFocus(row, "episode_" + episode.id, null);
            row.setOnClickListener(view -> playEpisode(finalEpisode));
            row.setOnKeyListener((view, code, event) -> {
                if (code == KeyEvent.KEYCODE_MENU) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        rememberDetails();
                        details(finalEpisode, true);
                    }
                    return true;
                }
                if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Left returns to the tab of the season shown, falling back to the tab
                        // passed in.
                        View back = list.getRootView().findViewWithTag("season_" + season);
                        if (back != null) back.requestFocus();
                        else if (firstSeason != null) firstSeason.requestFocus();
                    }
                    return true;
                }
                if ((code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    int at = list.indexOfChild(view);
                    // Up on the first row is consumed, so focus cannot leave the list upward.
                    if (code == KeyEvent.KEYCODE_DPAD_UP && at == 0) return true;
                    // Holding a direction speeds up scrolling: 1 row per repeat at first, 2 from
                    // the 8th repeat, 3 from the 20th.
                    int step = event.getRepeatCount() >= 20 ? 3 : event.getRepeatCount() >= 8 ? 2 : 1;
                    // The target is clamped to the list. For example, Down held past 20 repeats on
                    // the second-to-last row lands on the last row.
                    int target = Math.max(0, Math.min(list.getChildCount() - 1, at + (code == KeyEvent.KEYCODE_DPAD_DOWN ? step : -step)));
                    if (target != at) {
                        list.getChildAt(target).requestFocus();
                        return true;
                    }
                    // Only Down on the last row reaches this point. It returns false, so the
                    // default focus search can move below the list.
                    return code == KeyEvent.KEYCODE_DPAD_UP;
                }
                return false;
            });
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.bottomMargin = dp(28);
            list.addView(row, rowParams);
            if (firstEpisode == null) firstEpisode = row;
        }
        if (firstEpisode != null && firstSeason != null)
            firstSeason.setNextFocusRightId(firstEpisode.getId());
        // Restores focus to the row that had it, if that episode is still in the rebuilt season.
        if (!focusedTag.isEmpty()) {
            View restored = list.findViewWithTag(focusedTag);
            if (restored != null) restored.requestFocus();
        }
        fillSeasonFromTvdb(item);
    }

    /** Shows TheTVDB season posters on the season tabs that have one. */
    private void applySeasonPosters() {
        if (tvdbSeries == null) return;
        boolean shown = false;
        for (Map.Entry<String, ImageView> entry : seasonThumbs.entrySet()) {
            int number;
            try {
                // Season keys that are not numbers, such as non-numeric labels, are skipped.
                number = Integer.parseInt(entry.getKey().trim());
            } catch (NumberFormatException ignored) {
                continue;
            }
            String url = TvdbArt.seasonPoster(tvdbSeries, number);
            if (url.isEmpty()) continue;
            entry.getValue().setVisibility(View.VISIBLE);
            posters.bindThumbnail(entry.getValue(), url);
            shown = true;
        }
        // The source is credited only when at least one poster was actually shown.
        if (shown) tvdbCredit();
    }

    /** Fetches TheTVDB episode stills for the current season when some of its episodes lack one;
     * existing art is never replaced. */
    private void fillSeasonFromTvdb(VodCatalog.Item item) {
        // This runs only with a series record matched to this same item.
        if (tvdbSeries == null || item == null || !item.id.equals(tvdbFor)) return;
        final int number;
        try {
            // TheTVDB episodes are looked up by season number, so a non-numeric season ends here.
            number = Integer.parseInt(season.trim());
        } catch (NumberFormatException skip) {
            return;
        }
        // The fetch is skipped when every episode of the season already has a still.
        boolean any = false;
        for (VodCatalog.Item episode : episodes) {
            if (episode.season.equals(season) && stillFor(episode).isEmpty()) {
                any = true;
                break;
            }
        }
        if (!any) return;
        // The season is captured so a reply that arrives after the user switched seasons is
        // ignored.
        String wanted = season;
        TvdbArt.get(activity).episodes(tvdbSeries.optString("id"), number, payload -> {
            if (closed || payload == null || detailItem != item || !wanted.equals(season) || !item.id.equals(tvdbFor)) return;
            JSONArray array = payload.optJSONArray("episodes");
            if (array == null) return;
            boolean added = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry == null) continue;
                // Keys take the form "season:number", for example "2:5" for season 2, episode 5.
                String key = entry.optInt("season") + ":" + entry.optInt("number");
                MetadataFill.EpisodePicture previous = episodeArt.get(key);
                String image = entry.optString("image");
                // An entry is written only when none exists or the existing one has no image. An
                // existing imageless entry is replaced only when TheTVDB supplies an image.
                if ((previous == null || previous.image.isEmpty())
                        && (!image.isEmpty() || previous == null)) {
                    // A summary already known is kept. A runtime already known is kept when
                    // positive, otherwise TheTVDB's is used.
                    String summary = previous == null ? "" : previous.summary;
                    int runtime = previous != null && previous.runtime > 0 ? previous.runtime : entry.optInt("runtime");
                    episodeArt.put(key, new MetadataFill.EpisodePicture(image, summary, runtime));
                    if (!image.isEmpty()) added = true;
                }
            }
            // Art is reapplied and credited only when a new image actually arrived.
            if (added) {
                applyEpisodeArt();
                tvdbCredit();
            }
        });
    }

    /** Title art from TheTVDB: a backdrop when the title has no picture, plus a logo over the picture. */
    private void titleArt(VodCatalog.Item movie, FrameLayout frame, ImageView backdrop, boolean noBackdrop) {
        TvdbArt.get(activity).title(movie.isSeries ? "series" : "movie",
                movie.name, movie.year, "", movie.tmdbId, found -> {
            if (closed || found == null || detailItem != movie || details == null
                    || !details.isShowing() || !frame.isAttachedToWindow()) return;
            boolean used = false;
            if (noBackdrop) {
                String art = found.optString("background");
                // A background is preferred, with the poster as fallback.
                if (art.isEmpty()) art = found.optString("poster");
                if (!art.isEmpty()) {
                    backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    posters.bindBackdrop(backdrop, art);
                    used = true;
                }
            }
            String logo = found.optString("logo");
            // The tag check keeps a second callback from stacking another logo and shade on the
            // frame.
            if (!logo.isEmpty() && frame.findViewWithTag("vod_title_logo") == null) {
                View shade = new View(activity);
                // The gradient darkens the bottom edge so the logo stays legible over bright art.
                shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[]{Color.argb(200, 11, 22, 48), Color.argb(0, 11, 22, 48)}));
                frame.addView(shade, new FrameLayout.LayoutParams(-1, -1));
                ImageView mark = new ImageView(activity);
                mark.setTag("vod_title_logo");
                mark.setScaleType(ImageView.ScaleType.FIT_START);
                mark.setAdjustViewBounds(true);
                mark.setContentDescription(movie.name + " logo");
                // The logo box is a share of the frame's current size, 60% wide and 34% tall. A
                // 800x450 frame gives 480x153.
                FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(
                        Math.round(frame.getWidth() * 0.60f), Math.round(frame.getHeight() * 0.34f),
                        Gravity.BOTTOM | Gravity.LEFT);
                markParams.leftMargin = dp(12);
                markParams.bottomMargin = dp(10);
                frame.addView(mark, markParams);
                posters.bind(mark, logo);
                mark.setBackground(null);
                used = true;
            }
            if (used) tvdbCredit();
        });
    }

    private void tvdbCredit() {
        showSources("Metadata provided by TheTVDB (thetvdb.com)");
    }

    /*
     * Detail page pieces: the story text, the cast and crew rail with its portrait
     * lookups, the similar-titles rail, and the resume progress marks on cards.
     */

    /**
     * Loads episode stills and summaries for one series. Results for the series already loaded are
     * reused without a new request. A callback that arrives after another series was requested, or
     * after close, is dropped.
     */
    private void loadEpisodeArt(VodCatalog.Item series) {
        if (series == null) {
            return;
        }
        // The same series is already loaded, so only re-bind the art to the views on screen now.
        if (episodeArtFor.equals(series.id)) {
            applyEpisodeArt();
            return;
        }
        // Clear the old art before switching episodeArtFor, so art from the previous series never
        // lands on this one's episodes.
        episodeArt.clear();
        episodeArtFor = series.id;
        String wanted = series.id;
        MetadataFill.get(activity).episodePictures(series.name, series.year, found -> {
            if (wanted.equals(episodeArtFor) && !closed) {
                for (Map.Entry<String, MetadataFill.EpisodePicture> e : found.entrySet()) {
                    MetadataFill.EpisodePicture old = episodeArt.get(e.getKey());
                    MetadataFill.EpisodePicture now = e.getValue();
                    // A later result with no image keeps the earlier image. Its runtime is used
                    // only when above zero. The new summary always wins.
                    if (old != null && now.image.isEmpty() && !old.image.isEmpty()) {
                        now = new MetadataFill.EpisodePicture(old.image, now.summary,
                                now.runtime > 0 ? now.runtime : old.runtime);
                    }
                    episodeArt.put(e.getKey(), now);
                }
                applyEpisodeArt();
            }
        });
    }

    /**
     * Pushes the loaded art into views that are already built. It does nothing unless the detail
     * dialog is showing. Episodes without a slot in episodeSlots are skipped.
     */
    private void applyEpisodeArt() {
        if (details == null || !details.isShowing()) {
            return;
        }
        for (VodCatalog.Item ep : episodes) {
            View[] slot = episodeSlots.get(ep.id);
            if (slot == null) {
                continue;
            }
            String own = stillFor(ep);
            if (!own.isEmpty()) {
                // With a still of its own, the other two slot views are hidden and slot[0] gets
                // the picture.
                slot[1].setVisibility(View.GONE);
                slot[2].setVisibility(View.GONE);
                posters.bind((ImageView) slot[0], own);
            }
        }
        // The backdrop is swapped only on an episode's own page, not when the episode is listed
        // under its series.
        if (detailItem != null && detailItem.isEpisode && detailEpisode && detailBackdrop != null) {
            String own = stillFor(detailItem);
            if (!own.isEmpty()) {
                detailBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
                posters.bindBackdrop(detailBackdrop, own);
            }
        }
        if (detailItem != null && detailItem.isEpisode && detailContent != null) {
            View about = detailContent.findViewWithTag("description");
            // Provider text takes priority. The summary from the lookup only fills a description
            // that is empty. The view is found through the "description" tag set in storySide.
            if (about instanceof TextView && detailItem.description.isEmpty()) {
                String text = episodeAbout(detailItem);
                if (!text.isEmpty()) {
                    ((TextView) about).setText(text);
                }
            }
        }
    }

    private void storySide(VodCatalog.Item item, boolean episodePage) {
        String story = episodePage ? episodeAbout(item) : item.description;
        TextView description = label(story.isEmpty() ? "No description from this provider." : story, 15, TEXT);
        description.setTag("description");
        description.setLineSpacing(dp(4), 1f);
        description.setMaxLines(8);
        description.setEllipsize(TextUtils.TruncateAt.END);
        description.setPadding(0, dp(4), 0, dp(8));
        description.setFocusable(true);
        description.setBackground(focusCard(10));
        description.setPadding(dp(8), dp(8), dp(8), dp(8));
        cinemaFocus(description, "description", null);
        // OK toggles between 8 lines and no limit.
        description.setOnClickListener(v -> description.setMaxLines(
                description.getMaxLines() == 8 ? Integer.MAX_VALUE : 8));
        detailContent.addView(description, new LinearLayout.LayoutParams(-1, -2));
        if (!item.isEpisode) {
            MetadataFill.get(activity).titleFacts(item.tmdbId, item.isSeries, item.name, item.year, factsText -> {
                // The facts lookup is async. If another title's page is now open, or the content
                // is gone, the result is discarded.
                if (detailItem != item || detailContent == null) {
                    return;
                }
                TextView facts = label(factsText, 13, MUTED);
                facts.setTag("title_facts");
                facts.setPadding(dp(8), dp(4), dp(8), dp(4));
                // Insert right after the description. If the description is no longer a child,
                // indexOfChild gives -1 and the facts go first. Math.min keeps the index within
                // the child count.
                detailContent.addView(facts, Math.min(detailContent.getChildCount(),
                        detailContent.indexOfChild(description) + 1));
                showSources("Facts: Wikidata");
            });
        }
        ArrayList<String> credits = new ArrayList<>();
        if (!item.director.isEmpty()) {
            credits.add("Director: " + item.director);
        }
        if (credits.size() > 0) {
            TextView who = label(TextUtils.join("   ", credits), 13, MUTED);
            who.setPadding(dp(8), dp(4), dp(8), dp(4));
            who.setTag("vod_director");
            detailContent.addView(who);
        }
    }

    /**
     * Appends a source name to the view tagged "vod_sources", once per name, joined with " · ". It
     * does nothing if that view is absent.
     */
    private void showSources(String source) {
        if (detailContent == null) {
            return;
        }
        View v = detailContent.findViewWithTag("vod_sources");
        if (!(v instanceof TextView)) {
            return;
        }
        TextView t = (TextView) v;
        String now = t.getText().toString();
        if (now.contains(source)) {
            return;
        }
        t.setText(now.isEmpty() ? source : now + " · " + source);
        t.setVisibility(View.VISIBLE);
        t.setPadding(dp(8), dp(16), 0, 0);
    }

    /**
     * Builds the cast rail, then fills gaps in three stages. Provider photos are bound at once.
     * TvdbArt then fills empty roles and missing photos. MetadataFill is asked only for the photos
     * still missing.
     */
    private void castRow(VodCatalog.Item item) {
        List<VodCatalog.CastMember> people = withDirector(item, VodCatalog.displayPeople(item));
        LinearLayout castPage = detailContent;
        TextView castTitle = label("Cast and crew", 16, GOLD);
        castTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        castTitle.setPadding(dp(8), dp(24), 0, dp(8));
        detailContent.addView(castTitle);
        if (people.isEmpty()) {
            TextView none = label("Cast information unavailable from this provider.", 13, MUTED);
            none.setPadding(dp(8), 0, 0, 0);
            detailContent.addView(none);
            return;
        }
        HorizontalScrollView rail = new HorizontalScrollView(activity);
        rail.setHorizontalScrollBarEnabled(false);
        rail.setClipToPadding(false);
        rail.setClipChildren(false);
        rail.setPadding(dp(32), dp(32), dp(24), dp(32));
        LinearLayout cast = new LinearLayout(activity);
        cast.setClipChildren(false);
        rail.addView(cast);
        detailContent.addView(rail);
        // Keyed by name, in rail order. Two cast members with the same name share one entry, and
        // only the later card's image is kept.
        Map<String, ImageView> missing = new LinkedHashMap<>();
        Map<String, TextView> credits = new HashMap<>();
        Map<String, TextView> roles = new HashMap<>();
        int index = 0;
        int supplied = 0;
        for (VodCatalog.CastMember person : people) {
            if (!person.image.isEmpty()) {
                supplied++;
            }
        }
        // Effectively final copy of supplied so the lambdas below can read it.
        int providerPhotos = supplied;
        for (VodCatalog.CastMember person : people) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setFocusable(true);
            card.setClickable(true);
            card.setBackground(focusCard(12));
            card.setPadding(dp(CinemaUi.in(8)), dp(CinemaUi.in(8)),
                    dp(CinemaUi.in(8)), dp(CinemaUi.in(8)));
            FrameLayout face = new FrameLayout(activity);
            face.setBackground(surface(RAISED, 36));
            VodPosterCache.round(face, dp(36));
            TextView initial = label(person.name.isEmpty() ? "?" : person.name.substring(0, 1), 22, GOLD);
            initial.setGravity(Gravity.CENTER);
            face.addView(initial, new FrameLayout.LayoutParams(-1, -1));
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription(person.name + " photo");
            face.addView(image, new FrameLayout.LayoutParams(-1, -1));
            if (!person.image.isEmpty()) {
                posters.bindPortrait(image, person.image);
            }
            card.addView(face, new LinearLayout.LayoutParams(dp(72), dp(72)));
            TextView name = label(person.name, 13, TEXT);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(0, dp(8), 0, 0);
            card.addView(name, new LinearLayout.LayoutParams(-1, -2));
            // "Role not supplied" counts as no role, so TVDB may fill it.
            String role = person.character.isEmpty() || person.character.equals("Role not supplied")
                    ? "" : person.character;
            TextView roleView = label(role, 11, MUTED);
            if (role.isEmpty()) {
                roles.put(person.name, roleView);
            }
            roleView.setGravity(Gravity.CENTER_HORIZONTAL);
            roleView.setMaxLines(1);
            roleView.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(roleView, new LinearLayout.LayoutParams(-1, -2));
            TextView credit = label("", 9, MUTED);
            credit.setTag("portrait_credit");
            credit.setGravity(Gravity.CENTER_HORIZONTAL);
            credit.setMaxLines(2);
            credit.setVisibility(View.GONE);
            card.addView(credit, new LinearLayout.LayoutParams(-1, -2));
            if (person.image.isEmpty() && !person.name.isEmpty()) {
                // Only people with a name and no provider image are looked up. Their spinners
                // start below, after every card is built.
                missing.put(person.name, image);
                credits.put(person.name, credit);
            }
            VodCatalog.CastMember shown = person;
            card.setOnClickListener(v -> showPerson(item, shown));
            int nextIndex = index + 1;
            cinemaFocus(card, "cast_" + index, null);
            card.setContentDescription(person.name
                    + (role.isEmpty() ? "" : ", " + role)
                    + ". OK opens their page.");
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(124), -2);
            size.rightMargin = dp(28);
            cast.addView(card, size);
            index = nextIndex;
        }
        for (ImageView waiting : missing.values()) {
            VodPosterCache.loading(waiting, true);
        }
        // One-slot array so the TVDB callback can raise the count that `others` reads later.
        int[] fromTvdb = {0};
        Runnable others = () -> {
            // Nothing left to look up, so only the no-photos check runs.
            if (missing.isEmpty()) {
                for (ImageView waitingPhoto : missing.values())
                    VodPosterCache.loading(waitingPhoto, false);
                noPhotos(rail, providerPhotos + fromTvdb[0]);
                return;
            }
            MetadataFill.get(activity).portraits(item.tmdbId, item.isSeries, item.name, item.year,
                    new ArrayList<>(missing.keySet()), found -> {
                        // The dialog was closed or moved to another page before the portraits
                        // came back, so the views are dropped.
                        if (details == null || !details.isShowing() || detailContent != castPage) {
                            return;
                        }
                        filledPortraits.putAll(found);
                        int any = 0;
                        for (Map.Entry<String, ImageView> e : missing.entrySet()) {
                            // Results are keyed by MetadataMatch.key of the name, not the raw
                            // name.
                            MetadataFill.Portrait p = found.get(MetadataMatch.key(e.getKey()));
                            if (p == null) {
                                VodPosterCache.loading(e.getValue(), false);
                                continue;
                            }
                            posters.bindPortrait(e.getValue(), p.url);
                            TextView c = credits.get(e.getKey());
                            if (c != null && !p.credit.isEmpty()) {
                                c.setText(p.credit);
                                c.setVisibility(View.VISIBLE);
                            }
                            any++;
                        }
                        if (any > 0) {
                            showSources("Photos: Wikimedia Commons / TVmaze (credited)");
                        }
                        // Total photos shown are provider, TVDB and MetadataFill together. The
                        // note appears only when this is zero.
                        noPhotos(rail, providerPhotos + fromTvdb[0] + any);
                    });
        };
        // TVDB is skipped when no photo and no role needs filling.
        if (missing.isEmpty() && roles.isEmpty()) {
            others.run();
        } else {
            TvdbArt.get(activity).title(
                    item.isSeries ? "series" : "movie",
                    item.name, item.year, "", item.tmdbId, found -> {
                        if (details == null || !details.isShowing() || detailContent != castPage) {
                            return;
                        }
                        boolean used = false;
                        if (found != null) {
                            for (VodCatalog.CastMember tvdbPerson : people) {
                                JSONObject c = TvdbArt.person(found, tvdbPerson.name);
                                if (c == null) {
                                    continue;
                                }
                                TextView tvdbRole = roles.get(tvdbPerson.name);
                                if (tvdbRole != null && !c.optString("character").isEmpty()) {
                                    tvdbRole.setText(c.optString("character"));
                                    used = true;
                                }
                                ImageView photo = missing.get(tvdbPerson.name);
                                if (photo != null && !c.optString("image").isEmpty()) {
                                    posters.bindPortrait(photo, c.optString("image"));
                                    // Remove the entry so MetadataFill does not fetch a second
                                    // photo for this person.
                                    missing.remove(tvdbPerson.name);
                                    fromTvdb[0]++;
                                    used = true;
                                }
                            }
                        }
                        // Crew cards are appended to the same rail after the cast cards.
                        if (found != null && tvdbCrew(item, found, people, cast)) {
                            used = true;
                        }
                        if (used) {
                            tvdbCredit();
                        }
                        // Runs even when TVDB found nothing, so MetadataFill still gets the
                        // remaining names.
                        others.run();
                    });
        }
    }

    /**
     * Appends a card for each TVDB crew entry whose name is not already in people (compared with
     * MetadataMatch.same). New members are added to people, so a name repeated later in the crew
     * list is skipped. Returns true if at least one card was added.
     */
    private boolean tvdbCrew(VodCatalog.Item item, JSONObject found,
            List<VodCatalog.CastMember> people, LinearLayout row) {
        JSONArray crew = TvdbArt.crew(found);
        boolean added = false;
        for (int i = 0; i < crew.length(); i++) {
            JSONObject c = crew.optJSONObject(i);
            if (c == null) {
                continue;
            }
            String name = c.optString("name");
            if (name.isEmpty()) {
                continue;
            }
            boolean shown = false;
            for (VodCatalog.CastMember p : people) {
                if (MetadataMatch.same(p.name, name)) {
                    shown = true;
                    break;
                }
            }
            if (shown) {
                continue;
            }
            VodCatalog.CastMember member = new VodCatalog.CastMember();
            member.name = name;
            member.character = c.optString("job");
            member.image = c.optString("image");
            people.add(member);
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setFocusable(true);
            card.setClickable(true);
            card.setBackground(focusCard(12));
            card.setPadding(dp(CinemaUi.in(8)), dp(CinemaUi.in(8)),
                    dp(CinemaUi.in(8)), dp(CinemaUi.in(8)));
            FrameLayout face = new FrameLayout(activity);
            face.setBackground(surface(RAISED, 36));
            VodPosterCache.round(face, dp(36));
            // The name was checked non-empty above, so substring(0, 1) cannot fail.
            TextView initial = label(name.substring(0, 1), 22, GOLD);
            initial.setGravity(Gravity.CENTER);
            face.addView(initial, new FrameLayout.LayoutParams(-1, -1));
            if (!member.image.isEmpty()) {
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setContentDescription(name + " photo");
                face.addView(image, new FrameLayout.LayoutParams(-1, -1));
                posters.bindPortrait(image, member.image);
            }
            card.addView(face, new LinearLayout.LayoutParams(dp(72), dp(72)));
            TextView nameView = label(name, 13, TEXT);
            nameView.setGravity(Gravity.CENTER_HORIZONTAL);
            nameView.setMaxLines(2);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setPadding(0, dp(8), 0, 0);
            card.addView(nameView, new LinearLayout.LayoutParams(-1, -2));
            TextView job = label(member.character, 11, MUTED);
            job.setGravity(Gravity.CENTER_HORIZONTAL);
            job.setMaxLines(1);
            card.addView(job, new LinearLayout.LayoutParams(-1, -2));
            VodCatalog.CastMember shownMember = member;
            card.setOnClickListener(v -> showPerson(item, shownMember));
            // Focus keys use the crew array index, so skipped entries leave gaps.
            cinemaFocus(card, "crew_" + i, null);
            card.setContentDescription(name + (member.character.isEmpty() ? "" : ", " + member.character)
                    + ". OK opens their page.");
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(124), -2);
            size.rightMargin = dp(28);
            row.addView(card, size);
            added = true;
        }
        return added;
    }

    /**
     * Adds "No photos found" once, right after the rail. It is skipped if any photo was shown, or
     * if the rail is no longer in detailContent, for example after the page was rebuilt.
     */
    private void noPhotos(View rail, int photos) {
        if (photos > 0 || detailContent == null
                || detailContent.findViewWithTag("cast_no_photos") != null
                || rail.getParent() != detailContent) {
            return;
        }
        TextView none = label("No photos found for this cast.", 12, MUTED);
        none.setTag("cast_no_photos");
        none.setPadding(dp(8), 0, 0, 0);
        detailContent.addView(none, detailContent.indexOfChild(rail) + 1);
    }

    String streamFor(VodCatalog.Item ep) throws Exception {
        return catalog.stream(ep, true);
    }

    /**
     * Image fallback order: the episode's own still, then the series background, then the series
     * poster.
     */
    void bindUpNext(ImageView view, VodCatalog.Item ep) {
        String own = stillFor(ep);
        VodCatalog.Item owner = seriesOf(ep);
        if (own.isEmpty() && owner != null) {
            own = owner.background.isEmpty() ? owner.poster : owner.background;
        }
        if (!own.isEmpty()) {
            posters.bind(view, own);
        }
    }

    /**
     * With no episode code the " · " separator is left out, giving just the title.
     */
    String upNextTitle(VodCatalog.Item ep) {
        String code = episodeCode(ep);
        return (code.isEmpty() ? "" : code + " · ") + episodeTitle(ep);
    }

    private void similarRow() {
        TextView heading = label("More like this", 16, GOLD);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setPadding(dp(8), dp(24), 0, dp(8));
        detailContent.addView(heading);
        if (recommendations.isEmpty()) {
            TextView none = label("No similar titles in your provider catalog.", 13, MUTED);
            none.setPadding(dp(8), 0, 0, 0);
            detailContent.addView(none);
            return;
        }
        HorizontalScrollView rail = new HorizontalScrollView(activity);
        rail.setHorizontalScrollBarEnabled(false);
        rail.setClipToPadding(false);
        rail.setClipChildren(false);
        rail.setPadding(dp(32), dp(32), dp(24), dp(32));
        LinearLayout cards = new LinearLayout(activity);
        cards.setClipChildren(false);
        rail.addView(cards);
        detailContent.addView(rail);
        for (VodCatalog.Item suggestion : recommendations) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setFocusable(true);
            card.setClickable(true);
            card.setBackground(focusCard(12));
            card.setPadding(dp(CinemaUi.in(6)), dp(CinemaUi.in(6)),
                    dp(CinemaUi.in(6)), dp(CinemaUi.in(8)));
            FrameLayout frame = new FrameLayout(activity);
            frame.setBackground(surface(RAISED, 8));
            VodPosterCache.round(frame, dp(8));
            frame.addView(CinemaUi.titleCard(activity, suggestion.name, 12f),
                    new FrameLayout.LayoutParams(-1, -1));
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
            posters.bindItem(image, suggestion, false);
            progressMark(frame, suggestion);
            card.addView(frame, new LinearLayout.LayoutParams(-1, dp(168)));
            TextView name = label(suggestion.name, 12, TEXT);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(0, dp(6), 0, 0);
            card.addView(name);
            if (!suggestion.year.isEmpty()) {
                card.addView(label(suggestion.year, 11, MUTED));
            }
            cinemaFocus(card, "recommend_" + suggestion.id, null);
            card.setOnClickListener(v -> recommended(suggestion));
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(136), -2);
            size.rightMargin = dp(28);
            cards.addView(card, size);
        }
    }

    /**
     * Reuses library.progressItems() for up to 5000 ms. elapsedRealtime keeps counting through
     * wall-clock changes, so a clock change does not affect the reuse window.
     */
    private ArrayList<VodCatalog.Item> progressCache() {
        long now = SystemClock.elapsedRealtime();
        if (progressCache == null || now - progressCacheAt > 5000) {
            progressCache = library.progressItems();
            progressCacheAt = now;
        }
        return progressCache;
    }

    /**
     * Draws a resume bar on a card. A series uses the first started episode of that series found
     * in the progress list.
     */
    void progressMark(FrameLayout frame, VodCatalog.Item item) {
        long at = 0;
        long length = 0;
        try {
            if (item.isSeries) {
                for (VodCatalog.Item started : progressCache()) {
                    if (started.isEpisode && item.id.equals(started.seriesId)) {
                        at = started.resumePosition;
                        length = started.resumeDuration;
                        break;
                    }
                }
            } else {
                at = resumeAt(item, false);
                length = durationMs(item);
            }
        } catch (RuntimeException ignored) {
        }
        // Positions of 10000 or less, or an unknown length, show no bar.
        if (at <= 10000 || length <= 0) {
            return;
        }
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        // Scaled to 0..1000. For example, at 1,800,000 of 3,600,000 gives 500. The floor of 30
        // keeps a small start visible. The ceiling caps a position past the length.
        bar.setProgress((int) Math.max(30, Math.min(1000, at * 1000 / length)));
        bar.setProgressTintList(ColorStateList.valueOf(GOLD));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(
                Color.argb(160, 0, 0, 0)));
        bar.setTag("vod_progress_mark");
        frame.addView(bar, new FrameLayout.LayoutParams(-1, dp(4), Gravity.BOTTOM));
    }

    private static List<VodCatalog.CastMember> withDirector(
            VodCatalog.Item item, List<VodCatalog.CastMember> people) {
        // With no director text, the caller's list is returned as is rather than copied.
        if (item.director == null || item.director.trim().isEmpty()) return people;
        ArrayList<VodCatalog.CastMember> out = new ArrayList<>(people);
        for (String name : item.director.split("\\s*,\\s*")) {
            if (name.trim().isEmpty()) continue;
            boolean listed = false;
            for (VodCatalog.CastMember p : people)
                if (MetadataMatch.same(p.name, name)) { listed = true; break; }
            // Directors not already credited are appended, but only while the list holds fewer
            // than 41 entries.
            if (!listed && out.size() < 41) {
                VodCatalog.CastMember d = new VodCatalog.CastMember();
                // The character "Director" is matched again in showPerson to show "Director in"
                // instead of "As".
                d.name = name.trim(); d.character = "Director"; out.add(d);
            }
        }
        return out;
    }

    private void fillPortraits(VodCatalog.Item item,
            Map<String, View[]> missing) { // image, label, credit
        if (missing.isEmpty()) return;
        MetadataFill.get(activity).portraits(item.tmdbId, item.isSeries,
                new ArrayList<>(missing.keySet()), found -> {
            // The lookup answers later. Results are dropped if the details dialog was closed or
            // now shows another item, so views from an old page are never touched.
            if (detailItem != item || details == null || !details.isShowing()) return;
            filledPortraits.putAll(found);
            for (Map.Entry<String, View[]> e : missing.entrySet()) {
                // Results are keyed by MetadataMatch.key of the name, while missing is keyed by
                // the raw name, so each name is normalized before lookup.
                MetadataFill.Portrait p = found.get(MetadataMatch.key(e.getKey()));
                if (p == null) continue;
                View[] v = e.getValue();
                posters.bindPortrait((ImageView) v[0], p.url, (TextView) v[1]);
                ((TextView) v[2]).setText(p.credit);
                v[2].setVisibility(View.VISIBLE);
            }
        });
    }

    private void showPerson(VodCatalog.Item item, VodCatalog.CastMember person) {
        View from = details == null ? null : details.getCurrentFocus();
        // Stores the tag of the focused details view so focus can go back to it when this page
        // closes. Untagged or absent focus leaves it empty.
        personOrigin = from != null && from.getTag() instanceof String
                ? (String) from.getTag() : "";
        MetadataFill.Portrait filled = filledPortraits.get(MetadataMatch.key(person.name));
        // Prefers the catalog image. The stored portrait from fillPortraits is used only when the
        // catalog has none, and its credit is shown only in that case.
        String photo = !person.image.isEmpty() ? person.image
                : filled == null ? "" : filled.url;
        FrameLayout page = new FrameLayout(activity);
        page.setBackgroundColor(NAVY);
        page.setTag("mg_fullscreen_page");
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        // Keeps a 5% margin of the display on each side. For example, a 1920 x 1080 screen gives
        // 96 px left and right and 54 px top and bottom.
        int safeX = Math.round(activity.getResources().getDisplayMetrics().widthPixels
                * 0.05f);
        int safeY = Math.round(activity.getResources().getDisplayMetrics().heightPixels
                * 0.05f);
        frame.setPadding(safeX, safeY, safeX, safeY);
        frame.setClipChildren(false);
        page.addView(frame, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = new LinearLayout(activity);
        frame.addView(top, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout face = new FrameLayout(activity);
        face.setBackground(surface(PANEL, 12));
        VodPosterCache.round(face, dp(12)); face.setTag("person_photo");
        TextView initial = label(person.name.isEmpty() ? "?"
                : person.name.substring(0, 1), 40, GOLD);
        initial.setGravity(Gravity.CENTER);
        face.addView(initial, new FrameLayout.LayoutParams(-1, -1));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription(person.name + " portrait");
        // Added after the initial letter so a loaded photo covers it. Without a photo, the letter
        // stays visible.
        face.addView(image, new FrameLayout.LayoutParams(-1, -1));
        if (!photo.isEmpty()) posters.bindPortrait(image, photo);
        top.addView(face, new LinearLayout.LayoutParams(dp(180), dp(240)));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(28), dp(6), 0, 0);
        top.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView kind = label("PERSON", 11, GOLD); kind.setLetterSpacing(.12f);
        kind.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.addView(kind);
        TextView name = label(person.name, 30, TEXT);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD); text.addView(name);
        if (!person.character.isEmpty()) text.addView(label(person.character.equals("Director")
                ? "Director in " + item.name : "As " + person.character + " in " + item.name,
                14, MUTED));
        TextView about = label("Looking up facts…", 14, MUTED);
        about.setTag("person_about"); about.setPadding(0, dp(8), 0, 0); text.addView(about);
        TextView credit = label(filled != null && person.image.isEmpty()
                ? filled.credit : "", 10, MUTED);
        credit.setPadding(0, dp(10), 0, 0); text.addView(credit);
        MetadataFill.get(activity).aboutPerson(item.tmdbId, item.isSeries, item.name,
                item.year, person.name, facts -> about.setText(facts.isEmpty()
                        ? "No more facts found for " + person.name + "." : facts + "\nFacts: Wikidata"));

        TextView moreTitle = label("More with " + person.name, 16, GOLD);
        moreTitle.setPadding(0, dp(22), 0, dp(8)); frame.addView(moreTitle);
        HorizontalScrollView rail = new HorizontalScrollView(activity);
        rail.setClipToPadding(false);
        rail.setClipChildren(false);
        rail.setFocusable(false);
        rail.setHorizontalScrollBarEnabled(false);
        rail.setPadding(dp(32), dp(32), dp(24), dp(32));
        LinearLayout row = new LinearLayout(activity); row.setClipChildren(false); rail.addView(row);
        frame.addView(rail, new LinearLayout.LayoutParams(-1, -2));
        final TextView loading = label("Looking in your catalog…", 13, MUTED);
        row.addView(loading);

        AlertDialog dialog = new FullScreenDialog.Builder(activity, R.style.AppTheme).create();
        personDialog = dialog;
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener((d, key, event) -> {
            if (activity instanceof MainActivity
                    && ((MainActivity) activity).consumeWakeKey(event)) return true;
            // Back is consumed on both down and up, but dismisses only on ACTION_UP. The wake key
            // check runs first.
            if (key != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) d.dismiss();
            return true;
        });
        dialog.show();
        // The content and window settings are applied after show(), so they act on a window that
        // already exists.
        dialog.setContentView(page, new ViewGroup.LayoutParams(-1, -1));
        Window personWindow = dialog.getWindow();
        if (personWindow != null) {
            personWindow.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(NAVY));
            personWindow.addFlags(WindowManager.LayoutParams
                    .FLAG_FULLSCREEN);
            personWindow.getDecorView().setPadding(0, 0, 0, 0);
            personWindow.setLayout(-1, -1);
        }
        dialog.setOnDismissListener(d -> {
            View back = details == null || !details.isShowing() ? null
                    : details.getWindow().getDecorView()
                            .findViewWithTag(personOrigin);
            if (back != null) back.requestFocus();
        });
        io.execute(() -> {
            ArrayList<VodCatalog.Item> found;
            // A failing catalog query is treated as no results, so the rail still replaces its
            // loading text.
            try { found = catalog.withPerson(person.name, 30); }
            catch (Exception e) { found = new ArrayList<>(); }
            ArrayList<VodCatalog.Item> titles = found;
            activity.runOnUiThread(() -> {
                // If the person page was closed before the query finished, the results are not
                // drawn.
                if (!dialog.isShowing()) return;
                row.removeAllViews();
                int shown = 0;
                for (VodCatalog.Item rel : titles) {
                    // Both id and isSeries must match to skip the open title, since a movie and a
                    // series may share an id.
                    if (rel.id.equals(item.id) && rel.isSeries == item.isSeries) continue;
                    shown++;
                    LinearLayout card = new LinearLayout(activity);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setFocusable(true); card.setClickable(true);
                    card.setBackground(focusCard(12));
                    card.setPadding(dp(CinemaUi.in(6)), dp(CinemaUi.in(6)),
                            dp(CinemaUi.in(6)), dp(CinemaUi.in(8)));
                    cinemaFocus(card, "person_title_" + rel.id, null);
                    FrameLayout posterFrame = new FrameLayout(activity);
                    posterFrame.setBackground(surface(RAISED, 8));
                    VodPosterCache.round(posterFrame, dp(8));
                    posterFrame.addView(CinemaUi.titleCard(activity, rel.name, 11f),
                            new FrameLayout.LayoutParams(-1, -1));
                    ImageView poster = new ImageView(activity);
                    poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    posterFrame.addView(poster, new FrameLayout.LayoutParams(-1, -1));
                    posters.bindThumbnail(poster, rel.poster);
                    progressMark(posterFrame, rel);
                    card.addView(posterFrame, new LinearLayout.LayoutParams(-1, dp(168)));
                    TextView t = label(rel.name, 12, TEXT); t.setMaxLines(2);
                    card.addView(t);
                    card.addView(label(rel.isSeries ? "Series"
                            : "Movie" + (rel.year.isEmpty() ? "" : " · " + rel.year), 11, MUTED));
                    card.setOnClickListener(v -> {
                        // The person page is closed before the new details open.
                        dialog.dismiss();
                        loadDetails(rel, false);
                    });
                    LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(136), -2);
                    size.rightMargin = dp(28); row.addView(card, size);
                }
                if (shown == 0) row.addView(label("No other titles in your catalog list "
                        + person.name + ".", 13, MUTED));
                // Focuses the first card, or the empty message if nothing matched.
                if (row.getChildCount() > 0) row.getChildAt(0).requestFocus();
            });
        });
    }

    private void addSeriesEpisodes(VodCatalog.Item item) {
        if (episodes.isEmpty()) {
            detailContent.addView(label("No episodes available from provider.", 13, MUTED));
            return;
        }
        ArrayList<String> seasons = new ArrayList<>();
        // Seasons keep the order in which they first appear in the episode list.
        for (VodCatalog.Item episode : episodes)
            if (!seasons.contains(episode.season)) seasons.add(episode.season);
        // A season that is unset or missing from this series falls back to the one holding the
        // episode to continue, or else the first season.
        if (season.isEmpty() || !seasons.contains(season)) {
            VodCatalog.Item next = continueEpisode(item);
            season = next != null ? next.season : seasons.get(0);
        }
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        tabs.setPadding(0, dp(10), 0, dp(6));
        detailContent.addView(tabs);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        detailContent.addView(list, new LinearLayout.LayoutParams(-1, -2));
        ArrayList<Button> tabButtons = new ArrayList<>();
        for (String value : seasons) {
            // Season "0" is labeled Specials.
            Button tab = button(value.equals("0") ? "Specials" : "Season "
                    + value, () -> {});
            tab.setBackground(seasonTabBackground());
            tab.setPadding(dp(14), 0, dp(14), dp(3));
            visibleFocus(tab, "season_" + value); tabButtons.add(tab);
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(-2,
                    Math.round(dp(34) * fontScale)); size.rightMargin = dp(6);
            tabs.addView(tab, size); tab.setOnClickListener(new SeriesEpisodesClickListener(this, value, tabButtons, tab, item, list));
            tab.setSelected(value.equals(season));
        }
        renderSeasonEpisodes(item, list);
        Button all = button("All episodes in a grid", () -> {
            // Leaves the details page for the grid view. History is cleared and paging starts
            // fresh at page 0.
            details.dismiss(); detailHistory.clear(); show = item;
            depth = 2; page = 0; selected = 0; savedViewport = false;
            setupSeasons(); renderEpisodes();
        });
        visibleFocus(all, "all_episodes");
        LinearLayout.LayoutParams allSize = new LinearLayout.LayoutParams(-2,
                Math.round(dp(38) * fontScale));
        allSize.topMargin = dp(6); detailContent.addView(all, allSize);
    }

    void onSeriesEpisodeClick(String value, ArrayList<Button> tabButtons, Button tab, VodCatalog.Item item, LinearLayout list, View clicked) {
        season = value;
        for (Button button : tabButtons) button.setSelected(button == tab);
        renderSeasonEpisodes(item, list);
    }

    private StateListDrawable seasonTabBackground() {
        StateListDrawable d = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so focused must come before
        // selected. The empty state set goes last as the fallback.
        d.addState(new int[] { android.R.attr.state_focused },
                surface(TEXT, 17));
        GradientDrawable bar = new GradientDrawable(); bar.setColor(GOLD);
        // Tabs are dp(34) * fontScale tall, so a top inset of dp(31) * fontScale leaves a gold bar
        // about 3 dp high along the bottom edge.
        InsetDrawable under = new InsetDrawable(bar, dp(12), Math.round(dp(31)
                * fontScale), dp(12), 0);
        d.addState(new int[] { android.R.attr.state_selected }, under);
        d.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    private void renderSeasonEpisodes(VodCatalog.Item item, LinearLayout list) {
        list.removeAllViews();
        int count = 0;
        VodCatalog.Item next = continueEpisode(item);
        for (VodCatalog.Item episode : episodes) {
            // The short-circuit means count grows only for episodes of the chosen season, so each
            // season shows at most 60 rows; later ones are skipped, not moved to another season.
            if (!episode.season.equals(season) || count++ >= 60) continue;
            final VodCatalog.Item ep = episode;
            long at = resumeAt(ep, true), length = durationMs(ep);
            boolean done = watched(ep, true);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setFocusable(true); row.setClickable(true);
            row.setPadding(dp(CinemaUi.in(8)), dp(CinemaUi.in(6)),
                    dp(CinemaUi.in(12)), dp(CinemaUi.in(6)));
            row.setBackground(activity.getDrawable(R.drawable.mg_focus));
            visibleFocus(row, "episode_" + ep.id);
            FrameLayout art = new FrameLayout(activity);
            art.setBackground(surface(Color.rgb(30, 48, 76), 6));
            art.setClipToOutline(true);
            ImageView still = new ImageView(activity);
            still.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.addView(still, new FrameLayout.LayoutParams(-1, -1));
            if (!ep.poster.isEmpty()) posters.bind(still, ep.poster);
            if (at > 10_000 && length > 0) {
                ProgressBar bar = new ProgressBar(activity, null,
                        android.R.attr.progressBarStyleHorizontal);
                bar.setMax(1000);
                // Progress is in thousandths. For example, 600,000 ms into 2,400,000 ms gives 250.
                // It is clamped to 0..1000 in case the saved position runs past the length.
                bar.setProgress((int) Math.max(0, Math.min(1000, at * 1000 / length)));
                bar.setProgressTintList(ColorStateList.valueOf(GOLD));
                art.addView(bar, new FrameLayout.LayoutParams(-1, dp(4), Gravity.BOTTOM));
            }
            row.addView(art, new LinearLayout.LayoutParams(dp(150), dp(84)));
            LinearLayout body = new LinearLayout(activity);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(14), 0, 0, 0);
            LinearLayout title = new LinearLayout(activity);
            title.setGravity(Gravity.CENTER_VERTICAL);
            TextView code = label(ep.episodeNumber == Integer.MAX_VALUE ? ""
                    : "E" + ep.episodeNumber, 12, GOLD);
            code.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            code.setPadding(0, 0, dp(8), 0);
            title.addView(code);
            TextView name = label(ep.name, 15, TEXT);
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD); name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.END);
            title.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            if (!ep.duration.isEmpty()) {
                TextView lengthLabel = label(ep.duration, 11, MUTED);
                lengthLabel.setPadding(dp(10), 0, 0, 0); title.addView(lengthLabel);
            }
            body.addView(title);
            if (!ep.description.isEmpty()) {
                TextView sub = label(ep.description, 12, MUTED);
                sub.setMaxLines(2); sub.setEllipsize(TextUtils.TruncateAt.END);
                body.addView(sub);
            }
            // Positions of 10 s or less count as not started. Minutes left are shown only when the
            // length is known and still ahead; otherwise the position itself is shown.
            String state = at > 10_000 ? "Resume · " + (length > at
                    ? VodTimes.minutesLeft(at, length) + " min left" : clock(at))
                    : done ? "✓ Watched" : ep == next ? "Up next" : "";
            if (!state.isEmpty()) {
                TextView status = label(state, 11, at > 10_000 || ep == next
                        ? GOLD : MUTED);
                body.addView(status);
            }
            row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
            // Dims only watched episodes with no resume point, so a partly rewatched episode keeps
            // full brightness.
            if (done && at <= 10_000) row.setAlpha(.62f);
            row.setContentDescription(episodeCode(ep) + " " + ep.name
                    + (state.isEmpty() ? "" : ", " + state)
                    + ". OK plays. Menu for details.");
            row.setOnClickListener(v -> playEpisode(ep));
            row.setOnKeyListener((v, key, event) -> {
                // Menu is consumed on both down and up, but the details open only on ACTION_DOWN
                // so one press opens them once. rememberDetails runs first so Back can return
                // here.
                if (key != KeyEvent.KEYCODE_MENU) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    rememberDetails(); details(ep, true);
                }
                return true;
            });
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(-1, -2);
            size.bottomMargin = dp(28); list.addView(row, size);
        }
    }

    /**
     * One-shot read: returns the requested start once and resets it to -1, which means no request.
     */
    long takeStart() { long value = requestedStart; requestedStart = -1; return value; }

    private String resumeKey(VodCatalog.Item item, boolean episode) {
        String profile = SplitPreferences.of(activity)
                .getString("active_profile_id", "default");
        // The default profile adds no segment, so its keys are
        // "vod_resume_<namespace>_movie_<id>". Other profiles insert "<profile>_" before the kind.
        String user = profile.equals("default") ? "" : profile + "_";
        return "vod_resume_" + catalog.namespace + "_" + user
                + (episode ? "episode_" : "movie_") + item.id;
    }

    private long resumeAt(VodCatalog.Item item, boolean episode) {
        // A stored value overrides the item's own resumePosition, and negative values become 0. A
        // key holding another type reads as 0 instead of throwing.
        try { return Math.max(0, activity.getSharedPreferences("mgtv_vod_resume",
                Context.MODE_PRIVATE).getLong(resumeKey(item, episode),
                item.resumePosition)); }
        catch (ClassCastException ignored) { return 0; }
    }

    private boolean watched(VodCatalog.Item item, boolean episode) {
        // A key holding a non-boolean value reads as not watched.
        try { return activity.getSharedPreferences("mgtv_vod_resume",
                Context.MODE_PRIVATE).getBoolean(MainActivity.vodWatchedKey(
                        resumeKey(item, episode)), false); }
        catch (ClassCastException ignored) { return false; }
    }

    private static long durationMs(VodCatalog.Item item) {
        // Prefers the item's own resumeDuration and only parses the duration text when that is not
        // positive.
        return item.resumeDuration > 0 ? item.resumeDuration
                : VodTimes.durationMs(item.duration);
    }

    static String clock(long ms) { return VodTimes.clock(ms); }

    static String episodeCode(VodCatalog.Item e) {
        return VodTimes.episodeCode(e.season, e.episodeNumber);
    }

    private VodCatalog.Item continueEpisode(VodCatalog.Item series) {
        if (episodes.isEmpty()) return null;
        String saved = library.lastEpisode(series.id);
        for (int i = 0; i < episodes.size(); i++) {
            if (!episodes.get(i).id.equals(saved)) continue;
            VodCatalog.Item last = episodes.get(i);
            // A finished episode (resume at or under 10 s and marked watched) points on to the one
            // after it, unless it is the last in the list. An unfinished one is offered again. If
            // the saved id is not in the list, the first episode is used.
            return resumeAt(last, true) <= 10_000 && watched(last, true)
                    && i + 1 < episodes.size() ? episodes.get(i + 1) : last;
        }
        return episodes.get(0);
    }

    VodCatalog.Item nextEpisode(VodCatalog.Item current) {
        if (current == null || !current.isEpisode) return null;
        // Stops one short of the end so i + 1 is always a valid index. A match whose follower
        // belongs to another series is passed over; an empty seriesId skips that check.
        for (int i = 0; i < episodes.size() - 1; i++) {
            if (!episodes.get(i).id.equals(current.id)
                    || !(current.seriesId.isEmpty()
                    || current.seriesId.equals(episodes.get(i + 1).seriesId))) continue;
            // If policy rejects the follower, this returns null rather than looking further ahead.
            return policy().allowsVod(episodes.get(i + 1))
                    ? episodes.get(i + 1) : null;
        }
        return null;
    }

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
        if (personDialog != null) personDialog.dismiss();
        // The close callback runs last, after every dialog is gone, and is skipped by
        // closeQuietly.
        if (details != null) details.dismiss(); if (dialog != null) dialog.dismiss(); if (!quietClose) onClose.run();
    }
}
