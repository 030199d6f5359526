package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Detail page pieces: the story text, the cast and crew rail with its portrait
 * lookups, the similar-titles rail, and the resume progress marks on cards.
 */
final class VodBrowser implements AutoCloseable {
    private static final int GOLD = Color.rgb(213, 180, 106);
    private static final int TEXT = Color.rgb(245, 242, 234);
    private static final int MUTED = Color.rgb(189, 199, 216);
    private static final int RAISED = Color.rgb(28, 46, 80);
    private final Activity activity;
    private final VodCatalog catalog;
    private final VodPosterCache posters;
    private final VodLibrary library;
    private ArrayList<VodCatalog.Item> episodes = new ArrayList<>();
    private final Map<String, MetadataFill.EpisodePicture> episodeArt = new HashMap<>();
    private String episodeArtFor = "";
    private final Map<String, View[]> episodeSlots = new HashMap<>();
    private final Map<String, MetadataFill.Portrait> filledPortraits = new HashMap<>();
    private ArrayList<VodCatalog.Item> recommendations = new ArrayList<>();

    private AlertDialog details;
    private VodCatalog.Item detailItem;
    private boolean detailEpisode;
    private boolean closed;
    private ImageView detailBackdrop;
    LinearLayout detailContent;

    private ArrayList<VodCatalog.Item> progressCache;
    private long progressCacheAt;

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
            // that is empty. The view is found through the "description" tag set in storySide2512.
            if (about instanceof TextView && detailItem.description.isEmpty()) {
                String text = episodeAbout(detailItem);
                if (!text.isEmpty()) {
                    ((TextView) about).setText(text);
                }
            }
        }
    }

    private void storySide2512(VodCatalog.Item item, boolean episodePage) {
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
    private void castRow2512(VodCatalog.Item item) {
        List<VodCatalog.CastMember> people = withDirector(item, VodCatalog.displayPeople(item));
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
                        // The dialog was closed before the portraits came back, so the views are
                        // dropped.
                        if (details == null || !details.isShowing()) {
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
                        if (details == null || !details.isShowing()) {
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

    private void similarRow2512() {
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

}
