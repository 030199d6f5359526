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
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class VodBrowser implements AutoCloseable {
    private static final int GOLD = Color.rgb(213, 180, 106);
    private static final int TEXT = Color.rgb(245, 242, 234);
    private static final int MUTED = Color.rgb(189, 199, 216);
    private static final int RAISED = Color.rgb(28, 46, 80);

    private final Activity activity;
    private final float fontScale;
    private final float unitScale;
    private boolean closed;
    private int depth = 1;

    private int page;
    private int selected;
    private boolean savedViewport;
    private final VodPosterCache posters;

    LinearLayout detailContent;
    private VodCatalog.Item detailItem;
    private AlertDialog details;
    private GridView list;
    private VodCatalog.Item show;
    private TextView status;

    private String season = "";
    private ArrayList<VodCatalog.Item> episodes = new ArrayList<>();
    private final ArrayDeque<DetailPosition> detailHistory = new ArrayDeque<>();
    private final Map<String, MetadataFill.EpisodePicture> episodeArt = new HashMap<>();
    private final Map<String, View[]> episodeSlots = new HashMap<>();
    private final Map<String, ImageView> seasonThumbs = new HashMap<>();
    private String tvdbFor;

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

    private final Handler seasonHandler = new Handler(Looper.getMainLooper());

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

    /** TheTVDB series record matched for the series in {@link #tvdbFor}. */
    private JSONObject tvdbSeries;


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
            if (closed || payload == null || !wanted.equals(season) || !item.id.equals(tvdbFor)) return;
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

}
