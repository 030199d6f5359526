package com.lanmelix.mgtv;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class VodBrowser implements AutoCloseable {
    private static final int NAVY = Color.rgb(11, 22, 48);
    private static final int PANEL = Color.rgb(21, 36, 64);
    private static final int GOLD = Color.rgb(213, 180, 106);
    private static final int TEXT = Color.rgb(245, 242, 234);
    private static final int MUTED = Color.rgb(189, 199, 216);
    private static final int RAISED = Color.rgb(28, 46, 80);

    /**
     * Snapshot used to rebuild a details page: focus is a view tag, scroll is the vertical offset
     * of detailScroll, and rails holds horizontal offsets in page order.
     */
    static final class DetailPosition {
        boolean episode; String focus; VodCatalog.Item item, show; String season;
        int scroll; ArrayList<VodCatalog.Item> recommendations; ArrayList<Integer> rails = new ArrayList<>();

        private DetailPosition() {}
    }

    private final Activity activity;
    private final VodCatalog catalog;
    private final VodPosterCache posters;
    private final Playback playback;
    private final VodLibrary library;
    private final float unitScale, fontScale;
    private boolean busy;
    private String season = "";
    private VodCatalog.Item show, episodesSeries;
    private ArrayList<VodCatalog.Item> episodes = new ArrayList<>(), recommendations = new ArrayList<>();
    private AlertDialog details;
    private VodCatalog.Item detailItem; ScrollView detailScroll; LinearLayout detailContent; private ImageView detailBackdrop;
    private boolean detailEpisode;
    private GridView list;
    private long requestedStart = -1L;

    private void details2512(VodCatalog.Item item, boolean episode, DetailPosition restore) {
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
        // titleArt2512 is told so.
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
        Button primary = pillButton(primary_text, () -> {
            if (series) {
                if (episodes.isEmpty() || saved == null) { notice("No playable episodes supplied."); return; }
                // requestedStart is set before play() in every branch.
                library.saveEpisode(item.id, saved.id); requestedStart = resume; playback.play(saved, true, catalog);
            } else {
                if (episode && show != null) library.saveEpisode(show.id, item.id);
                requestedStart = resume; playback.play(item, episode, catalog);
            }
        });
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
        if (series) seriesSide2512(item, side, seasonButtons);
        else storySide2512(item, episode_view);

        // The cast row is skipped for a series without episodes. An episode view shows the
        // parent's cast when the parent is known.
        if (!series || !episodes.isEmpty()) castRow2512((episode_view && parent != null ? parent : item));
        if (!episode) similarRow2512();
        TextView source_text = label("", 10, MUTED); source_text.setTag("vod_sources"); source_text.setVisibility(View.GONE); detailContent.addView(source_text);
        if (!episode_view) titleArt2512(item, media, backdrop, still.isEmpty() && poster.isEmpty());

        // This must run after every row has been added to detailContent, because it looks up the
        // "description" view and walks the rails that exist at this point.
        connectPage2513(primary, side, series);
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
    private void connectPage2513(Button primary, LinearLayout panel, boolean series) {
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
}
