package com.lanmelix.mgtv;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class VodBrowser implements AutoCloseable {
    private static final int NAVY = 0xFF0B1630;
    private static final int GOLD = 0xFFD5B46A;
    private static final int TEXT = 0xFFF5F2EA;
    private static final int RAISED = 0xFF1C2E50;
    private static final int LINE = 0xFF293B57;

    private ArrayList<VodCatalog.Item> episodes = new ArrayList<>();
    private VodCatalog.Item show;
    private VodCatalog.Item episodesSeries;
    // season:episode -> picture found for that episode.
    private final Map<String, MetadataFill.EpisodePicture> episodeArt = new HashMap<>();
    private boolean closed;
    private boolean swallowBackUp;
    private long swallowBackUntil;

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
        return show != null ? show : episodesSeries;
    }

    private final Map<String, String> episodeTitles = new HashMap<>();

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

}
