package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONObject;

/**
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
    private final Map<String, MetadataFill.EpisodePicture> episodeArt = new HashMap<>();
    private String episodeArtFor = "";
    private final Map<String, View[]> episodeSlots = new HashMap<>();
    private final Map<String, String> episodeTitles = new HashMap<>();
    private final Map<String, ImageView> seasonThumbs = new HashMap<>();
    private final Map<String, MetadataFill.Portrait> filledPortraits = new HashMap<>();
    private String personOrigin = "";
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

}
