package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class VodBrowser implements AutoCloseable {
    private static final int NAVY = Color.rgb(11, 22, 48);
    private static final int PANEL = Color.rgb(21, 36, 64);
    private static final int GOLD = Color.rgb(213, 180, 106);
    private static final int TEXT = Color.rgb(245, 242, 234);
    private static final int MUTED = Color.rgb(189, 199, 216);
    private static final int RAISED = Color.rgb(28, 46, 80);

    private final Activity activity;
    private final float fontScale;
    private final VodCatalog catalog;
    private final VodPosterCache posters;
    private final VodLibrary library;
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private int depth = 1;
    private String season = "";
    private ArrayList<VodCatalog.Item> episodes = new ArrayList<>();
    private AlertDialog details;
    LinearLayout detailContent;
    private Button back;
    private VodCatalog.Item detailItem;
    private final ArrayDeque<DetailPosition> detailHistory = new ArrayDeque<>();
    /** Portraits found by the metadata lookup, keyed by the normalized person name. */
    private final Map<String, MetadataFill.Portrait> filledPortraits = new HashMap<>();
    private AlertDialog personDialog;
    private String personOrigin = "";

    private VodCatalog.Item show;
    private int page;
    private int selected;
    private boolean savedViewport;
    /**
     * -1 means no start position was requested.
     */
    private long requestedStart = -1;
    private TextView status;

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
                        details(rel, false);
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
            tabs.addView(tab, size); tab.setOnClickListener(v -> {
                season = value;
                for (Button button : tabButtons) button.setSelected(button == tab);
                renderSeasonEpisodes(item, list);
            });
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

}
