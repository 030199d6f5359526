/*
 * Builds a vertically scrolling TV home page for movies or series and wires its D-pad focus
 * movement. The constructor stacks everything into one vertical column: a hero for the first
 * available title (skipped in parental mode), horizontal rails for resume items, titles, the
 * watchlist and up to three genre groups, an empty-state message, and buttons that call back
 * through Actions. Once the page is built, callers run connectNavigation to collect every visible
 * focusable view. Its key listeners then rely on the row memory that the global focus listener
 * fills while the page is attached. All sizes scale with screen height through dp and label.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Home page of the library: a featured title, a "Continue watching" rail, the
 * recently added titles, the watchlist, genre rails and browse/request buttons.
 */
final class VodDiscoveryPage extends ScrollView {
    private final VodPosterCache posters;
    private final Activity activity;
    private final LinearLayout content;
    /**
     * Screen height divided by 720: a 720-pixel-tall screen gives 1.0 and a 1080 one gives 1.5.
     * dp, label and action multiply by it, so the layout scales with height rather than with
     * density.
     */
    private final float scale;
    /**
     * Optional hook that decorates covers in the non-resume rails; when it is null, covers are
     * left undecorated.
     */
    private Marker marker;

    /**
     * Callbacks for card clicks and buttons. discover, requestTitle and requests are only reached
     * from the parental-mode buttons, so hosts that never use parental mode can keep the empty
     * defaults.
     */
    interface Actions {
        void resume(VodCatalog.Item item);
        void details(VodCatalog.Item item);
        void category(int index);
        void browse();
        default void discover() {}
        default void requestTitle() {}
        default void requests() {}
    }

    interface Marker { void mark(FrameLayout card, VodCatalog.Item item); }

    VodDiscoveryPage(Activity context, VodPosterCache posterCache,
                     boolean series, boolean parentalMode,
                     List<VodCatalog.Item> resume, List<VodCatalog.Item> titles,
                     List<VodCatalog.Item> categories, boolean cinematic, Actions actions) {
        // Delegates with an empty watchlist and no marker, so no watchlist rail is built and
        // covers stay unmarked.
        this(context, posterCache, series, parentalMode, resume, titles, categories,
                cinematic, Collections.emptyList(), null, actions);
    }

    VodDiscoveryPage(Activity context, VodPosterCache posterCache,
                     boolean series, boolean parentalMode,
                     List<VodCatalog.Item> resume, List<VodCatalog.Item> titles,
                     List<VodCatalog.Item> categories, boolean cinematic,
                     List<VodCatalog.Item> watchlist, Marker marker, Actions actions) {
        super(context);
        this.marker = marker;
        activity = context;
        posters = posterCache;
        scale = context.getResources().getDisplayMetrics().heightPixels / 720f;
        setFillViewport(true);
        setClipToPadding(false);
        setPadding(dp(16), dp(16), dp(32), dp(64));
        setBackgroundColor(Color.rgb(11, 22, 48));
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; fillViewport stretches the
        // column to at least the viewport height when the content is shorter.
        addView(content, new FrameLayout.LayoutParams(-1, -2));

        if (parentalMode) {
            TextView header = label("My approved " + (series ? "series" : "movies"), 20);
            header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            content.addView(header);
        } else {
            // Feature the first title that is available.
            for (VodCatalog.Item item : titles) {
                if (!item.unavailable) {
                    featured(item, actions);
                    break;
                }
            }
        }
        // The resume rail is the only one built with backdrops=true: wide cards, a play action on
        // click and progress bars.
        if (!resume.isEmpty()) rail("Continue watching", resume, true, actions);
        if (!titles.isEmpty()) {
            // Heading example: parental mode with series gives "Approved series"; outside parental
            // mode, cinematic picks "Recently added".
            rail(parentalMode ? "Approved " + (series ? "series" : "movies")
                    : (cinematic ? "Recently added" : "New in your library"), titles, false, actions);
        }
        if (!watchlist.isEmpty()) rail("Your watchlist", watchlist, false, actions);
        // Genre rails draw from the same titles list, so a title can appear both in the main rail
        // and in its genre rail; parental mode builds none.
        if (!parentalMode && !titles.isEmpty()) {
            for (Map.Entry<String, List<VodCatalog.Item>> genre : byGenre(titles).entrySet()) {
                rail(genre.getKey(), genre.getValue(), false, actions);
            }
        }
        if (titles.isEmpty()) {
            content.addView(label(parentalMode
                    ? "Your parent hasn’t added anything yet."
                    : "No titles available from this source yet. Browse categories or refresh to retry.", 18));
        }
        // Outside parental mode this button is the last collected view, which is the one focusLast
        // reaches; in parental mode the request row comes after it.
        Button browse = action("Browse all " + (series ? "series" : "movies"), actions::browse);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(220), dp(40));
        params.topMargin = dp(16);
        content.addView(browse, params);
        // The two request buttons share one LinearLayout, so they form one navigation row:
        // left/right moves between them and up/down leaves the row.
        if (parentalMode) {
            Button discover = action("Discover & Request", actions::discover);
            LinearLayout.LayoutParams discoveryButton = new LinearLayout.LayoutParams(dp(260), dp(58));
            discoveryButton.setMargins(0, dp(16), 0, dp(6));
            content.addView(discover, discoveryButton);
            LinearLayout requestRow = new LinearLayout(context);
            requestRow.setPadding(0, dp(16), 0, dp(8));
            Button request = action("Request a specific title", actions::requestTitle);
            Button history = action("My requests", actions::requests);
            LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(dp(260), dp(60));
            first.rightMargin = dp(16);
            requestRow.addView(request, first);
            requestRow.addView(history, new LinearLayout.LayoutParams(dp(220), dp(60)));
            content.addView(requestRow);
        }
    }

    // ── Rows-mode focus navigation ────────────────────────────────────────
    // Every focusable in the page, in layout order. Left from a row's first
    // item goes to the menu, up/down step between rows, and each row
    // remembers the view last focused in it.
    private final ArrayList<View> navigation = new ArrayList<>();
    /**
     * Maps a row, as returned by row(), to the view last focused in it; cleared by each
     * connectNavigation.
     */
    private final HashMap<View, View> rowMemory = new HashMap<>();
    /**
     * Last tracked view that gained focus, or the edge view left toward the menu; read by
     * focusRemembered and rememberedTag.
     */
    private View lastFocused;

    // Tracks the last focused navigation view and the view last focused in each row.
    private final ViewTreeObserver.OnGlobalFocusChangeListener remember =
            (oldFocus, newFocus) -> {
                // Only views collected by connectNavigation are tracked. Row memory is keyed by
                // row, so each rail track, button row or standalone button keeps one entry.
                if (newFocus != null && navigation.contains(newFocus)) {
                    lastFocused = newFocus;
                    rowMemory.put(row(newFocus), newFocus);
                }
            };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added here and removed in onDetachedFromWindow, so focus is only tracked
        // while the page is in a window.
        getViewTreeObserver().addOnGlobalFocusChangeListener(remember);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(remember);
        super.onDetachedFromWindow();
    }

    void focusFirst() {
        // The first collected view in layout order is the hero's primary button when a hero
        // exists, otherwise the first rail card or a button. This does nothing until
        // connectNavigation has filled navigation.
        if (!navigation.isEmpty()) navigation.get(0).requestFocus();
    }

    /** End of the page: the browse/request controls. */
    void focusLast() {
        if (!navigation.isEmpty()) navigation.get(navigation.size() - 1).requestFocus();
    }

    /** Put focus back where it was if that view is still attached. */
    boolean focusRemembered() {
        // The navigation check rejects a view that the latest connectNavigation did not collect. A
        // false return leaves the caller to choose focus some other way.
        if (lastFocused != null && lastFocused.isAttachedToWindow()
                && navigation.contains(lastFocused)) {
            lastFocused.requestFocus();
            return true;
        }
        return false;
    }

    String rememberedTag() {
        // Returns tags set in featured and rail, such as vod_home_movie_<id> or
        // vod_home_feature_play. It returns an empty string when nothing is remembered or the tag
        // is not a String.
        return lastFocused != null && lastFocused.getTag() instanceof String
                ? (String) lastFocused.getTag() : "";
    }

    /**
     * Returns {index, total} for v among its parent's children that are in navigation;
     * non-focusable siblings are ignored. For example, the third of four cards in a track gives
     * {2, 4}. For a button placed directly in content, the siblings counted are the other
     * navigation views directly in content.
     */
    private int[] place(View v) {
        ViewGroup row = (ViewGroup) v.getParent();
        int index = 0;
        int total = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View c = row.getChildAt(i);
            if (navigation.contains(c)) {
                if (c == v) index = total;
                total++;
            }
        }
        return new int[]{index, total};
    }

    /** The row of a view: its parent, or the view itself when placed directly in the column. */
    private View row(View v) {
        // Each button added straight to content is its own row, so up/down treats the browse and
        // discover buttons as separate rows. Rail cards share their track, and hero buttons share
        // their button row.
        return v.getParent() == content ? v : (View) v.getParent();
    }

    /**
     * Wires D-pad navigation across the whole page. {@code menu} receives focus
     * on left from a row's first item (may be null); {@code footer} receives
     * focus on down when no row lies below (may be null).
     */
    void connectNavigation(View menu, View footer) {
        // Rebuilds all navigation state, so it must be called again after the page's views change;
        // lastFocused is kept across calls.
        navigation.clear();
        rowMemory.clear();
        collect(content);
        for (int i = 0; i < navigation.size(); i++) {
            View v = navigation.get(i);
            // Every navigation view ends up with an id; generateViewId supplies one that does not
            // clash with resource ids.
            if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
            // Returning false hands the key to the framework's default focus search; returning
            // true consumes it.
            v.setOnKeyListener((view, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // A view is at the edge when LEFT is pressed at index 0 or RIGHT at index
                    // total-1. Inside a row the key is passed on, so the framework moves focus
                    // along the track.
                    int[] position = place(v);
                    boolean atEdge = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                            ? position[0] == 0
                            : position[0] == position[1] - 1;
                    if (!atEdge) return false;
                    // Only the first ACTION_DOWN of LEFT jumps to the menu. Key-ups and repeats
                    // from a held key are swallowed, so holding left to scroll a rail stops at the
                    // first card instead of leaping into the menu. With a null menu, or at the
                    // right edge, the key is consumed and focus stays put.
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                            && event.getRepeatCount() == 0
                            && menu != null) {
                        // Records the edge view so that focusRemembered can return to it after the
                        // menu.
                        lastFocused = v;
                        menu.requestFocus();
                    }
                    // Consume the key at both edges of a row.
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Key-up is consumed as well, so the framework never moves focus vertically on
                    // its own.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                    // Nearest view in another row in the pressed direction.
                    View target = null;
                    Rect source = new Rect();
                    v.getDrawingRect(source);
                    // Both rectangles are converted into this ScrollView's coordinates, so views
                    // in different containers are compared on one axis.
                    offsetDescendantRectToMyCoords(v, source);
                    long best = Long.MAX_VALUE;
                    for (View candidate : navigation) {
                        // Views in the same row are skipped; up/down must leave the row.
                        if (candidate == v || row(candidate) == row(v)) continue;
                        Rect r = new Rect();
                        candidate.getDrawingRect(r);
                        offsetDescendantRectToMyCoords(candidate, r);
                        int dy = keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                                ? r.top - source.top : source.top - r.top;
                        // dy must be more than 2 pixels, so views at nearly the same top, or lying
                        // in the opposite direction, are ignored.
                        if (dy <= 2) continue;
                        // Vertical distance dominates through the 100000 weight, and the
                        // horizontal centre offset separates candidates at the same dy. Example: a
                        // card 300 px below with a 50 px offset scores 30000050, which beats one
                        // 301 px below directly underneath (30100000).
                        long score = dy * 100000L + Math.abs(r.centerX() - source.centerX());
                        if (score < best) {
                            best = score;
                            target = candidate;
                        }
                    }
                    if (target != null) {
                        // Land on the last view focused in that row, not the
                        // geometric guess.
                        View remembered = rowMemory.get(row(target));
                        // The remembered view must still be attached; otherwise the geometric
                        // target is used.
                        if (remembered != null && remembered.isAttachedToWindow()) {
                            target = remembered;
                        }
                        target.requestFocus();
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            && footer != null && footer.isShown()) {
                        footer.requestFocus();
                    }
                    // Up/down is always consumed here, even with no target and no shown footer, so
                    // focus never escapes through the default search.
                    return true;
                }
                return false;
            });
        }
    }

    private void collect(View view) {
        // Invisible or gone subtrees are skipped. Visibility is only checked when
        // connectNavigation runs.
        if (view.getVisibility() != View.VISIBLE) return;
        boolean container = view instanceof HorizontalScrollView
                || view instanceof ScrollView;
        // Scroll containers are focusable by default, so they are searched rather than collected.
        // Any other focusable view is collected, and its own children are not searched.
        if (view.isFocusable() && !container) navigation.add(view);
        else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i));
        }
    }

    /**
     * Builds a rounded button whose focused state swaps both the background shape and the text
     * colour. Its text size scales with screen height but, unlike label, ignores the user's font
     * scale.
     */
    private Button action(String text, Runnable runnable) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(0xFFF5F2EA);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * scale);
        button.setAllCaps(false);
        button.setMaxLines(2);
        StateListDrawable background = new StateListDrawable();
        // The focused state must be added first, because StateListDrawable picks the first
        // matching entry and the empty state set matches every state.
        background.addState(new int[]{android.R.attr.state_focused},
                CinemaUi.shape(activity, CinemaUi.TEXT, CinemaUi.GOLD, 3, 22));
        background.addState(new int[]{}, CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.LINE, 1, 22));
        button.setBackground(background);
        button.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{CinemaUi.BG, CinemaUi.TEXT}));
        button.setPadding(dp(16), 0, dp(16), 0);
        button.setOnClickListener(view -> runnable.run());
        return button;
    }

    /**
     * Builds the hero: a backdrop image, a left-to-right shade, and a text column with the name,
     * brief, an optional one-line plot and two buttons. Without a background the image shrinks to
     * a 300-unit column on the right; with one it fills the card. bindItem's last argument is true
     * only when a background exists.
     */
    private void featured(VodCatalog.Item item, Actions actions) {
        FrameLayout hero = new FrameLayout(activity);
        hero.setBackgroundColor(0xFF152440);
        ImageView backdrop = new ImageView(activity);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams backdropLayout = new FrameLayout.LayoutParams(-1, -1);
        // No backdrop: the poster sits in a column on the right.
        if (item.background.isEmpty()) {
            backdropLayout.width = dp(300);
            backdropLayout.gravity = Gravity.RIGHT;
        }
        hero.addView(backdrop, backdropLayout);
        if (item.background.isEmpty()) posters.bindItem(backdrop, item, false);
        else posters.bindItem(backdrop, item, true);
        View shade = new View(activity);
        // Left-to-right darkening behind the text column.
        int[] colors = new int[]{0xFF0B1630, 0xEE0B1630, 0x220B1630};
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        hero.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(18), dp(8), dp(18), dp(10));
        TextView label = label("FEATURED FROM YOUR LIBRARY", 11);
        label.setTextColor(0xFFE1B853);
        text.addView(label);
        TextView title = label(item.name, 24);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        TextView meta = label(item.brief(), 14);
        meta.setMaxLines(1);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(meta);
        if (!item.description.isEmpty()) {
            TextView plot = label(item.description, 15);
            plot.setMaxLines(1);
            plot.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(plot);
        }
        LinearLayout buttons = new LinearLayout(activity);
        // For a series the primary button opens details, the same as Details; otherwise it calls
        // resume.
        Button primary = action(item.isSeries ? "Explore series" : "Play", () -> {
            if (item.isSeries) actions.details(item);
            else actions.resume(item);
        });
        // These tags are what rememberedTag returns when a hero button was last focused.
        primary.setTag("vod_home_feature_play");
        Button secondary = action("Details", () -> actions.details(item));
        secondary.setTag("vod_home_feature_details");
        LinearLayout.LayoutParams primaryLayout = new LinearLayout.LayoutParams(dp(160), dp(42));
        primaryLayout.rightMargin = dp(16);
        buttons.addView(primary, primaryLayout);
        buttons.addView(secondary, new LinearLayout.LayoutParams(dp(150), dp(48)));
        text.addView(buttons);
        // Text column on the left.
        hero.addView(text, new FrameLayout.LayoutParams(dp(650), -2, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.setMargins(dp(12), dp(8), dp(12), dp(12));
        VodPosterCache.round(hero, dp(12));
        hero.setMinimumHeight(dp(240));
        content.addView(hero, layout);
    }

    /**
     * Adds a heading and a horizontally scrolling track of cards. backdrops marks the resume rail:
     * cards 260 units wide with 146-unit covers, at most 6 of them, a resume action on click
     * unless the item is unavailable, and progress with minutes left. Other rails have 132-unit
     * poster cards with 190-unit covers, at most 12, open details on click and let marker decorate
     * each cover.
     */
    private void rail(String heading, List<VodCatalog.Item> items, boolean backdrops, Actions actions) {
        TextView label = label(heading, 15);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setPadding(dp(12), dp(22), 0, dp(2));
        content.addView(label);
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setClipToPadding(false);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout track = new LinearLayout(activity);
        // Padding and unclipped children leave room for the enlarged focused card.
        track.setPadding(dp(32), dp(32), dp(32), dp(36));
        track.setClipChildren(false);
        scroller.setClipChildren(false);
        scroller.addView(track);
        content.addView(scroller);
        // Example: a watchlist of 20 shows only its first 12; subList is only iterated here.
        int visible = Math.min(backdrops ? 6 : 12, items.size());
        for (VodCatalog.Item item : items.subList(0, visible)) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(CinemaUi.in(6)), dp(CinemaUi.in(6)), dp(CinemaUi.in(6)), dp(CinemaUi.in(8)));
            card.setFocusable(true);
            StateListDrawable focus = new StateListDrawable();
            focus.addState(new int[]{android.R.attr.state_focused},
                    CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.GOLD, 3, 12));
            // The focused card grows slightly.
            card.setOnFocusChangeListener((view, focused) -> {
                // This local scale shadows the screen-height field; it is 1.05 when focused and 1
                // otherwise.
                float scale = focused ? 1.05f : 1f;
                if (VodPosterCache.holding()) {
                    // While a D-pad key is held, set the scale without animating.
                    view.animate().cancel();
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                } else {
                    view.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
                }
                if (focused) CinemaUi.keepRoom(view);
            });
            // Added after the focused state, so the transparent drawable applies only when the
            // card is unfocused.
            focus.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            card.setBackground(focus);
            // Episode is tested before series; for example, an episode with id 42 is tagged
            // vod_home_episode_42.
            card.setTag("vod_home_" + (item.isEpisode ? "episode_"
                    : (item.isSeries ? "series_" : "movie_")) + item.id);
            card.setContentDescription(item.name + (backdrops ? ", resume" : ", details")
                    + (item.unavailable ? ", unavailable" : ""));
            FrameLayout cover = new FrameLayout(activity);
            cover.setBackground(CinemaUi.shape(activity, 0xFF1E304C, 0xFF1E304C, 0, 9));
            VodPosterCache.round(cover, dp(8));
            // The title card is the cover's first child, so image layers added later sit above it.
            cover.addView(CinemaUi.titleCard(activity, item.name, backdrops ? 13 : 11),
                    new FrameLayout.LayoutParams(-1, -1));
            // A resume card without a backdrop but with a poster gets the
            // ambient poster treatment instead of full-bleed art.
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int coverHeight = dp(backdrops ? 146 : 190);
            // Resume cards for non-episodes that have a poster but no background go through
            // ambientResume, which adds its own layers. Every other card gets the image as a
            // full-size layer over the title card.
            boolean posterInset = backdrops && item.background.isEmpty()
                    && !item.isEpisode && !item.poster.isEmpty();
            if (posterInset) {
                ambientResume(cover, image, item);
                posterInset = false;
            } else {
                cover.addView(image, posterInset
                        ? new FrameLayout.LayoutParams(coverHeight * 2 / 3, -1, Gravity.LEFT)
                        : new FrameLayout.LayoutParams(-1, -1));
            }
            if (posterInset) {
                // Keep the name clear of a poster drawn on the left.
                View nameOverlay = cover.getChildAt(0);
                FrameLayout.LayoutParams namePane = new FrameLayout.LayoutParams(-1, -1);
                namePane.leftMargin = coverHeight * 2 / 3;
                nameOverlay.setLayoutParams(namePane);
            }
            card.addView(cover, new LinearLayout.LayoutParams(-1, coverHeight));
            // Resume cards with a background load it directly. Every other card binds the item's
            // art with backdrops passed through; for ambient cards this fills the faded back
            // image, which ambientResume may later replace.
            if (backdrops && !item.background.isEmpty()) posters.bindBackdrop(image, item.background);
            else posters.bindItem(image, item, backdrops);
            // Runs after the image layer is added, so anything the marker adds is drawn above the
            // art.
            if (!backdrops && marker != null) marker.mark(cover, item);
            TextView title = label(item.name, 12);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setPadding(dp(2), dp(8), dp(2), 0);
            title.setMaxLines(backdrops ? 1 : 2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(title);
            // Requires a positive duration, which also keeps the division below from dividing by
            // zero.
            if (backdrops && item.resumeDuration > 0) {
                ProgressBar progress = new ProgressBar(activity, null,
                        android.R.attr.progressBarStyleHorizontal);
                progress.setMax(1000);
                // Per-mille progress clamped to 0..1000; for example, 30 minutes watched of 90
                // gives 333.
                progress.setProgress((int) Math.max(0, Math.min(1000,
                        item.resumePosition * 1000.0 / item.resumeDuration)));
                progress.setProgressTintList(ColorStateList.valueOf(0xFFD5B46A));
                progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF2C3D5E));
                // Progress bar along the bottom of the artwork.
                cover.addView(progress, new FrameLayout.LayoutParams(-1, dp(4), Gravity.BOTTOM));
                // Minutes left are rounded up: 61000 ms left gives (61000+59999)/60000 = 2
                // minutes, and a finished item shows 0.
                long leftMs = Math.max(0, item.resumeDuration - item.resumePosition);
                TextView remaining = label((item.isEpisode
                                ? VodTimes.episodeCode(item.season, item.episodeNumber) + " · "
                                : "") + ((leftMs + 59999) / 60000) + " min left", 11);
                remaining.setTextColor(0xFFBDC7D8);
                remaining.setPadding(0, 0, 0, 0);
                card.addView(remaining);
            }
            card.setOnClickListener(view -> {
                // Unavailable resume items fall back to details, as do all cards in the poster
                // rails.
                if (backdrops && !item.unavailable) actions.resume(item);
                else actions.details(item);
            });
            // Cards are 272 or 144 units wide: the art width plus 12.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp((backdrops ? 260 : 132) + 12), -2);
            layout.rightMargin = dp(28);
            track.addView(card, layout);
        }
    }

    /**
     * The size is in pixels: size times the height scale times the user's font scale. For example,
     * 15 on a 1080-high screen at font scale 1 gives 22.5 px.
     */
    private TextView label(String text, int size) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(0xFFF5F2EA);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale * activity.getResources().getConfiguration().fontScale);
        label.setPadding(0, dp(8), 0, dp(8));
        return label;
    }

    /**
     * Not density-based: converts a unit from a 720-high design to pixels, so dp(16) on a
     * 1080-high screen is 24.
     */
    private int dp(int value) { return Math.round(value * scale); }

    /**
     * Groups titles by primary genre, keeps groups of at least four titles,
     * biggest first, at most three.
     */
    static LinkedHashMap<String, List<VodCatalog.Item>> byGenre(List<VodCatalog.Item> items) {
        LinkedHashMap<String, List<VodCatalog.Item>> groups = new LinkedHashMap<>();
        for (VodCatalog.Item item : items) {
            if (item.unavailable) continue;
            if (item.genre == null) continue;
            // Only the first genre counts. The string is split on a comma, slash, pipe or
            // ampersand, so "drama / crime" becomes "drama" and then "Drama".
            String first = item.genre.split("[,/|&]")[0].trim();
            if (first.isEmpty()) continue;
            // Upper-casing only the first letter merges "drama" and "Drama" into one group; the
            // rest of the name is kept as written.
            String label = Character.toUpperCase(first.charAt(0)) + first.substring(1);
            List<VodCatalog.Item> group = groups.get(label);
            if (group == null) groups.put(label, group = new ArrayList<>());
            group.add(item);
        }
        ArrayList<Map.Entry<String, List<VodCatalog.Item>>> ranked = new ArrayList<>(groups.entrySet());
        // The comparator sorts largest first; ties keep first-seen order because Collections.sort
        // is stable.
        Collections.sort(ranked, (a, b) -> b.getValue().size() - a.getValue().size());
        LinkedHashMap<String, List<VodCatalog.Item>> top = new LinkedHashMap<>();
        for (Map.Entry<String, List<VodCatalog.Item>> entry : ranked) {
            // Groups under four titles are skipped without using a slot. For example, sizes 9, 5,
            // 3, 4 sort to 9, 5, 4, 3, and the groups of 9, 5 and 4 are kept.
            if (top.size() >= 3) break;
            if (entry.getValue().size() >= 4) top.put(entry.getKey(), entry.getValue());
        }
        return top;
    }

    /**
     * Poster-inset resume card: a faded image behind a fitted poster; once a
     * wide background is found, it replaces the poster at full opacity.
     */
    private void ambientResume(FrameLayout cover, ImageView image, VodCatalog.Item item) {
        // The back image stays at 32% opacity until a wide background replaces the poster.
        image.setAlpha(0.32f);
        cover.addView(image, new FrameLayout.LayoutParams(-1, -1));
        ImageView front = new ImageView(activity);
        front.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cover.addView(front, new FrameLayout.LayoutParams(-1, -1));
        posters.bindItem(front, item, false);
        // The lookup uses the item type, name and year. A null result, or one without a
        // background, leaves the poster layout unchanged; the swap also requires the cover to have
        // a parent.
        TvdbArt.get(activity).title(item.isSeries ? "series" : "movie", item.name, item.year, "", null, found -> {
            String wide = found == null ? "" : found.optString("background");
            if (!wide.isEmpty() && cover.getParent() != null) {
                front.setVisibility(View.GONE);
                image.setAlpha(1f);
                posters.bindBackdrop(image, wide);
            }
        });
    }
}
