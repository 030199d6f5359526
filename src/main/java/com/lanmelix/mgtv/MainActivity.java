package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: the live guide with its preview and player, and the host that starts and
 * joins the app's pages. Pages are full-screen dialogs; this activity holds the lineup, the player
 * and the shared state they use.
 */
public class MainActivity extends Activity {

    // ---- Shared types ----

    /**
     * One tunable channel. id is the provider's stream id, "import:<source>:…" for a channel of an
     * imported playlist, or "tuner:<8HEX>:<n>" for a network tuner; tunerScope is "" for provider
     * channels and the connection scope ("import:<source>", "tuner:<ID>") otherwise. name is what
     * the lineup shows (a smart name when one is set); providerName is the name the source gives.
     */
    static final class Channel {
        final String id, name, providerName, epgId, number, tunerScope;
        /** The stream address of an imported or tuner channel; "" for provider channels. */
        final String url;
        final String logo, category;
        /** Provider container extension ("ts", "m3u8"); "" when the source gives none. */
        final String ext;
        /** Days of catch-up the provider keeps for this channel; 0 when it has none. */
        final int archiveDays;
        /** Per-channel request headers of an imported entry. */
        final Map<String, String> headers;

        Channel(String id, String name, String providerName, String epgId, String number,
                String tunerScope, String url, String logo, String category, String ext,
                int archiveDays, Map<String, String> headers) {
            this.id = id; this.name = name; this.providerName = providerName; this.epgId = epgId;
            this.number = number; this.tunerScope = tunerScope; this.url = url; this.logo = logo;
            this.category = category; this.ext = ext; this.archiveDays = archiveDays;
            this.headers = headers;
        }

        /** The same channel shown under another name or number in the lineup. */
        Channel as(String shownName, String shownNumber) {
            return new Channel(id, shownName, providerName, epgId, shownNumber, tunerScope, url,
                    logo, category, ext, archiveDays, headers);
        }
    }

    /** A guide programme of one channel; start and end are epoch milliseconds. */
    static final class Program {
        final String channelId, title, description;
        final long start, end;

        Program(String channelId, String title, String description, long start, long end) {
            this.channelId = channelId; this.title = title; this.description = description;
            this.start = start; this.end = end;
        }

        boolean airingAt(long time) { return start <= time && time < end; }
    }

    /**
     * Catalog for household controls, tied to one provider source. Every request is refused once the
     * activity's provider source no longer equals the source this catalog was made for.
     */
    static class ProviderCatalog implements FamilyParentPanel.Catalog {

            final MainActivity activity;
            final String source;

            ProviderCatalog(final MainActivity activity, final String source) {
                this.activity = activity;
                this.source = source;
            }

            @Override
            public void search(final String query,
                               final FamilyParentPanel.Result<List<KidsAccessController.Content>> done,
                               final FamilyParentPanel.Result<String> failed) {
                load(query, null, done, failed);
            }

            @Override
            public void episodes(final KidsAccessController.Content series,
                                 final FamilyParentPanel.Result<List<KidsAccessController.Content>> done,
                                 final FamilyParentPanel.Result<String> failed) {
                load("", series, done, failed);
            }

            /**
             * Shared by search and episodes. A null series means a title search; otherwise the
             * episodes of series are listed. Every outcome is reported through done or failed.
             */
            private void load(final String query,
                              final KidsAccessController.Content series,
                              final FamilyParentPanel.Result<List<KidsAccessController.Content>> done,
                              final FamilyParentPanel.Result<String> failed) {
                // Checked before any work, so a stale catalog fails at once without touching the
                // network.
                if (!source.equals(activity.providerSourceIdentity())) {
                    failed.accept("Source changed. Reopen household controls before choosing a title.");
                    return;
                }
                // Credentials are read here on the calling thread, so the background task uses the
                // ones current when the request was made.
                final CredentialStore.Credentials credentials = activity.providerCredentials.current();
                try {
                    activity.serverIo.execute(() -> {
                        // try-with-resources closes the catalog whether loading succeeds or throws.
                        try (VodCatalog catalog = new VodCatalog(activity.getCacheDir(), credentials)) {
                            final ArrayList<KidsAccessController.Content> results = new ArrayList<>();
                            if (series == null) {
                                for (VodCatalog.Item item : catalog.search(
                                        2, 0, query, false).items) {
                                    results.add(new KidsAccessController.Content(source,
                                            item.isSeries ? "series" : "movie", item.id, item.name));
                                }
                            } else {
                                // Only id, name and isSeries are filled in. That is all the parent
                                // item this call is given.
                                final VodCatalog.Item parent = new VodCatalog.Item();
                                parent.id = series.id;
                                parent.name = series.title;
                                parent.isSeries = true;
                                for (VodCatalog.Item item : catalog.episodes(parent)) {
                                    // Episode titles get the series title appended after a middle dot,
                                    // for example "Pilot · Show". The series id is passed as well.
                                    results.add(new KidsAccessController.Content(source, "episode", item.id,
                                            item.name + " · " + series.title, series.id));
                                }
                            }
                            activity.runOnUiThread(() -> {
                                // Checked again on the UI thread because the source may change or the
                                // activity stop during the load. In that case failed is called instead
                                // of done.
                                if (!activity.activityStarted || !source.equals(
                                        activity.providerSourceIdentity())) {
                                    failed.accept("Source changed. Reopen household controls before choosing a title.");
                                    return;
                                }
                                done.accept(results);
                            });
                        } catch (Exception error) {
                            // Any exception from loading or mapping ends up as this one message. done
                            // is not called in that case.
                            activity.runOnUiThread(() -> failed.accept(
                                    "Provider titles could not load. Check this TV’s provider connection and try again."));
                        }
                    });
                } catch (RejectedExecutionException busy) {
                    // Thrown when serverIo refuses the task. Failure is then reported on the calling
                    // thread and nothing is queued.
                    failed.accept("Catalog check is busy. Try again shortly.");
                }
            }
        }

    // ---- Shared state ----

    /** Idle time after which pages that allow it give way to playback again. */
    static final long IDLE_RETURN_MS = 60_000;

    final Handler handler = new Handler(Looper.getMainLooper());
    SharedPreferences prefs;
    UserProfiles profiles;
    CredentialStore providerCredentials;
    /** Source and catalog work; a small bounded queue, so a busy executor refuses new work. */
    final ExecutorService serverIo = new ThreadPoolExecutor(1, 2, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(8), r -> new Thread(r, "mgtv-server-io"),
            new ThreadPoolExecutor.AbortPolicy());
    /** True between onStart and onStop. */
    boolean activityStarted;
    /** Every channel this TV can tune: the provider's catalogue, imported sources, tuners. */
    final ArrayList<Channel> catalog = new ArrayList<>();
    /** The guide's channels: the chosen ones, in lineup order, as the active profile may see them. */
    final ArrayList<Channel> lineup = new ArrayList<>();
    /** Index in lineup of the selected channel, -1 when none. */
    int selected = -1;
    /** Elapsed-realtime of the last key, touch or dialog interaction. */
    long lastInteraction;
    /** The dialog the user last worked in. */
    AlertDialog interactedDialog;
    /** Set while the screen is asleep (sleep timer); the next key only wakes it. */
    boolean asleep;

    FrameLayout root;
    LinearLayout guide;
    LinearLayout guideRows;
    TextView guideStatus;

    // ---- Start (J1) ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        prefs = SplitPreferences.of(this);
        profiles = new UserProfiles(prefs);
        providerCredentials = ProviderCredentials.open(this, prefs);
        try {
            providerCredentials.initialize();
        } catch (Exception unreadable) {
            PlaybackDiagnostics.event(this, "provider_credentials_unreadable", null, unreadable);
        }
        buildScreen();
        loadLineup();
        startGuide();
        renderGuide();
        lastInteraction = SystemClock.elapsedRealtime();
        if (HouseholdClient.get(this).cachedAccessReady()) afterAccount();
        else showAccount();
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStarted = true;
        handler.postDelayed(idleReturn, IDLE_RETURN_MS);
        handler.postDelayed(guideTick, GUIDE_TICK_MS);
    }

    @Override
    protected void onStop() {
        activityStarted = false;
        handler.removeCallbacks(idleReturn);
        handler.removeCallbacks(guideTick);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        serverIo.shutdownNow();
        super.onDestroy();
    }

    /** The full-screen layers: the player under the guide. */
    private void buildScreen() {
        root = new FrameLayout(this);
        root.setBackgroundColor(CinemaUi.BG);
        getLayoutInflater().inflate(R.layout.mg_player, root, true);
        playerLayer = root.getChildAt(0);
        buildGuide();
        root.addView(guide, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    /**
     * After the account page: "Who's watching" when the TV has more than one profile, then the
     * guide on the last channel.
     */
    void afterAccount() {
        if (profiles.list().size() > 1) showProfiles(this::openGuide);
        else openGuide();
    }

    void openGuide() {
        guideFullScreen = false;
        guide.setVisibility(View.VISIBLE);
        int last = indexOf(prefs.getString("last_channel", ""));
        if (last >= 0) selected = last;
        else if (!lineup.isEmpty() && selected < 0) selected = 0;
        renderGuide();
        placePreview();
    }

    /** The account page; at start it comes first while this TV has no verified access. */
    void showAccount() {
        HouseholdPanel panel = new HouseholdPanel(this, this::afterAccount);
        panel.onPairingReady = this::afterAccount;
        panel.onAccessReady = this::afterAccount;
        panel.onSwitchProfile = () -> showProfiles(this::openGuide);
        panel.onClosed = this::afterAccount;
        panel.show();
    }

    // ---- Sources (J2-J10) ----

    // ---- Live TV (J11-J12) ----

    // ---- Around playback (J13-J17) ----

    // ---- Stream check and quality scan (J18-J19) ----

    // ---- Lineup ----

    /** True once a provider login, an imported source or a network tuner is set up. */
    boolean hasSource() {
        return !catalog.isEmpty() || !providerCredentials.current().isEmpty();
    }

    /**
     * Rebuilds catalog and lineup from the saved source catalogues and lineup keys: the chosen
     * channels (selected_channels), in lineup_order, numbered by lineup_numbers, named by
     * smart_names, and only those the active profile may watch.
     */
    void loadLineup() {
        catalog.clear();
        lineup.clear();
        try {
            JSONObject names = new JSONObject(prefs.getString("smart_names", "{}"));
            JSONArray provider = new JSONArray(prefs.getString("channels", "[]"));
            for (int i = 0; i < provider.length(); i++) {
                JSONObject c = provider.optJSONObject(i);
                if (c == null || c.optString("id").isEmpty()) continue;
                String id = c.optString("id");
                catalog.add(new Channel(id, names.optString(id, c.optString("name")), c.optString("name"),
                        c.optString("epg"), c.optString("number"), "", "", c.optString("logo"),
                        c.optString("category"), c.optString("ext", "ts"), c.optInt("archive"),
                        Collections.emptyMap()));
            }
            JSONArray sources = new ImportedSources(this).read().optJSONArray("sources");
            for (int s = 0; sources != null && s < sources.length(); s++) {
                JSONObject source = sources.getJSONObject(s);
                String scope = "import:" + source.optString("id");
                JSONArray channels = source.getJSONArray("channels");
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject c = channels.getJSONObject(i);
                    Map<String, String> headers = new HashMap<>();
                    JSONObject given = c.optJSONObject("headers");
                    for (java.util.Iterator<String> keys = given == null ? null : given.keys(); keys != null && keys.hasNext(); ) {
                        String key = keys.next();
                        headers.put(key, given.getString(key));
                    }
                    String id = c.getString("id");
                    catalog.add(new Channel(id, names.optString(id, c.optString("name")), c.optString("name"),
                            c.optString("epgId"), c.optString("number"), scope, c.optString("url"),
                            c.optString("logo"), c.optString("group"), c.optBoolean("hls") ? "m3u8" : "",
                            0, headers));
                }
            }
            JSONArray tuners = new JSONArray(prefs.getString("network_tuners", "[]"));
            for (int t = 0; t < tuners.length(); t++) {
                JSONObject tuner = tuners.optJSONObject(t);
                if (tuner == null || !tuner.optBoolean("enabled", true)) continue;
                String scope = "tuner:" + tuner.optString("id");
                JSONArray channels = tuner.optJSONArray("channels");
                for (int i = 0; channels != null && i < channels.length(); i++) {
                    JSONObject c = channels.getJSONObject(i);
                    String id = c.optString("id");
                    catalog.add(new Channel(id, names.optString(id, c.optString("name", c.optString("number"))),
                            c.optString("name", c.optString("number")), "", c.optString("number"), scope,
                            c.optString("url"), "", "", "", 0, Collections.emptyMap()));
                }
            }
            Set<String> chosen = prefs.getStringSet("selected_channels", null);
            JSONArray order = new JSONArray(prefs.getString("lineup_order", "[]"));
            JSONObject numbers = new JSONObject(prefs.getString("lineup_numbers", "{}"));
            Map<String, Channel> byId = new HashMap<>();
            for (Channel channel : catalog) byId.put(channel.id, channel);
            ArrayList<String> ids = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) if (byId.containsKey(order.optString(i))) ids.add(order.optString(i));
            for (Channel channel : catalog) if (!ids.contains(channel.id)) ids.add(channel.id);
            for (String id : ids) {
                if (chosen != null && !chosen.contains(id)) continue;
                if (!profiles.allowsChannel(id)) continue;
                Channel channel = byId.get(id);
                lineup.add(channel.as(channel.name, numbers.optString(id, channel.number)));
            }
        } catch (Exception broken) {
            PlaybackDiagnostics.event(this, "lineup_unreadable", null, broken);
        }
        if (selected >= lineup.size()) selected = lineup.isEmpty() ? -1 : 0;
    }

    int indexOf(String channelId) {
        for (int i = 0; i < lineup.size(); i++) if (lineup.get(i).id.equals(channelId)) return i;
        return -1;
    }

    // ---- Guide (J20-J21) ----

    /** Row height and the gap above each row; the channel column's width. */
    static final int GUIDE_ROW_DP = 52, GUIDE_GAP_DP = 4, GUIDE_CHANNEL_DP = 220;
    /** The clock tick of the guide; the wait before the rows in view fetch their own listings. */
    static final long GUIDE_TICK_MS = 60_000, GUIDE_INTEREST_MS = 800, GUIDE_RETRY_MS = 60_000;
    /** How long typed digits wait for the next one before the guide jumps. */
    static final long GUIDE_DIGIT_MS = 1_500;
    /** Programmes asked of get_short_epg for a channel without catch-up. */
    static final int GUIDE_SHORT_LIMIT = 24;

    static final CatchupGuide.Times<Program> PROGRAM_TIMES = new CatchupGuide.Times<Program>() {
        @Override public long start(Program program) { return program.start; }
        @Override public long end(Program program) { return program.end; }
    };

    View playerLayer;
    TextView guideTitle, guideWhen, guideAbout, guidePreviewLabel;
    FrameLayout guidePreview, guideTimes;
    HorizontalScrollView guideOptions;
    ScrollView guideScroll;
    GuideOptionsScrollListener guideOptionsListener;
    final int[] guideOptionOffsets = new int[1];
    /**
     * The guide: station listings served from MediaDb ("station:<key>") and the channels' own
     * provider listings by channel id (kept as epg_cache).
     */
    GuideCacheView guideCache;
    /** guide_mappings (channel id → station key) and epg_stations (station key → id, scope, names, icon). */
    JSONObject guideMappings = new JSONObject(), guideStations = new JSONObject();
    /** Start of the two-hour window, and the time the focus stands on in it. */
    long guideStart, guideFocusTime;
    String guideFilter = GuideFilters.ALL;
    /** Lineup indices of the rows under the active chip. */
    final ArrayList<Integer> guideIndices = new ArrayList<>();
    /** Rows [first, last) that carry views (GuideWindow), and their timelines by row. */
    int[] guideRange = {0, 0};
    final HashMap<Integer, FrameLayout> guideTimelines = new HashMap<>();
    final HashMap<String, List<Program>> guidePrograms = new HashMap<>();
    long guideProgramsGeneration = -1;
    final HashMap<String, Integer> guideMasks = new HashMap<>();
    /** The channel playing in the preview (and full screen); "" while none. */
    String previewId = "";
    /** True while playback fills the screen and the guide is hidden. */
    boolean guideFullScreen;
    final GuideReturnPolicy guideReturn = new GuideReturnPolicy();
    final StringBuilder guideDigits = new StringBuilder();
    String guideNote = "";
    boolean guideLoading, guideInterestBusy, guideRowsPending;
    long guideCreatedAt, guideTickAt;
    /** Guide writes (MediaDb, epg_stations, guide_mappings) run one at a time. */
    final Object guideLock = new Object();

    /** The guide layer: the focused programme and the preview, the options strip, the time bar, the rows. */
    void buildGuide() {
        guide = new LinearLayout(this);
        guide.setOrientation(LinearLayout.VERTICAL);
        int inset = getResources().getDimensionPixelSize(R.dimen.mg_tv_inset_horizontal);
        guide.setPadding(inset, dp(16), inset, dp(12));
        guide.setBackgroundColor(CinemaUi.SHADE);
        LinearLayout header = new LinearLayout(this);
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.addView(CinemaUi.eyebrow(this, "MG Media"));
        info.addView(CinemaUi.heading(this, "Live guide", 22));
        guideStatus = CinemaUi.text(this, "", 14, false, CinemaUi.MUTED);
        info.addView(guideStatus);
        guideTitle = CinemaUi.text(this, "", 20, true, CinemaUi.TEXT);
        guideTitle.setSingleLine(true);
        guideTitle.setEllipsize(TextUtils.TruncateAt.END);
        guideTitle.setPadding(0, dp(8), 0, 0);
        info.addView(guideTitle);
        guideWhen = CinemaUi.text(this, "", 13, true, CinemaUi.GOLD);
        info.addView(guideWhen);
        guideAbout = CinemaUi.text(this, "", 13, false, CinemaUi.MUTED);
        guideAbout.setMaxLines(2);
        guideAbout.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(guideAbout);
        header.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        guidePreview = new FrameLayout(this);
        guidePreview.setBackground(getDrawable(R.drawable.mg_preview_surface));
        guidePreviewLabel = CinemaUi.text(this, "", 13, false, CinemaUi.DIM);
        guidePreviewLabel.setGravity(Gravity.CENTER);
        guidePreview.addView(guidePreviewLabel, new FrameLayout.LayoutParams(-1, -1));
        View border = new View(this);
        border.setBackground(getDrawable(R.drawable.mg_preview_border));
        guidePreview.addView(border, new FrameLayout.LayoutParams(-1, -1));
        // The player follows the frame once it has its place on screen.
        guidePreview.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> handler.post(this::placePreview));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(dp(240), dp(135));
        previewParams.leftMargin = dp(24);
        header.addView(guidePreview, previewParams);
        guide.addView(header);
        guideOptions = new HorizontalScrollView(this);
        guideOptions.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(-1, dp(40));
        optionParams.topMargin = dp(8);
        guide.addView(guideOptions, optionParams);
        guideTimes = new FrameLayout(this);
        guide.addView(guideTimes, new LinearLayout.LayoutParams(-1, dp(24)));
        guideScroll = new ScrollView(this);
        guideScroll.setVerticalScrollBarEnabled(false);
        guideRows = new LinearLayout(this);
        guideRows.setOrientation(LinearLayout.VERTICAL);
        guideScroll.addView(guideRows);
        guideScroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> guideScrolled());
        guideScroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (b - t != ob - ot) guideScrolled();
        });
        guide.addView(guideScroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /** At start: the guide reads what MediaDb holds; a TV that never loaded a guide downloads it now. */
    void startGuide() {
        guideCreatedAt = SystemClock.elapsedRealtime();
        GuideCacheView.db = MediaDb.get(this);
        try {
            guideCache = new GuideCacheView(prefs.getString("epg_cache", ""), false);
        } catch (JSONException unreadable) {
            guideCache = new GuideCacheView(false);
        }
        guideMappings = guideJson(prefs.getString("guide_mappings", "{}"));
        guideStations = guideJson(prefs.getString("epg_stations", "{}"));
        long now = System.currentTimeMillis();
        guideStart = GuideDay.nowWindow(now);
        guideFocusTime = now;
        guideTickAt = now;
        if (prefs.getLong("xmltv_updated", 0) == 0 && hasSource()) refreshGuide(true);
    }

    /**
     * Each minute: at "Now" the window follows the clock on the half hour, the rows redraw, and
     * the guide downloads when QuietDownloads allows it.
     */
    final Runnable guideTick = new Runnable() {
        @Override public void run() {
            long now = System.currentTimeMillis();
            if (guideStart == GuideDay.nowWindow(guideTickAt) && GuideDay.awayFromNow(guideStart, now)) {
                guideStart = GuideDay.nowWindow(now);
                if (guideFocusTime < now) guideFocusTime = now;
                renderGuide();
            } else if (!guideFullScreen && !lineup.isEmpty()) {
                renderGuideTimes(now);
                renderGuideRows(guideFocused());
            }
            guideTickAt = now;
            refreshGuide(false);
            handler.postDelayed(this, GUIDE_TICK_MS);
        }
    };

    /**
     * Draws the guide: the rows of the lineup under the active chip, the options strip, the time
     * bar, and the rows GuideWindow picks for the scroll position; the focus stays where it was.
     */
    void renderGuide() {
        long now = System.currentTimeMillis();
        View focus = guideFocusView();
        Object option = inGuideOptions(focus) ? focus.getTag() : null;
        guideIndices.clear();
        guideOptions.removeAllViews();
        guideTimes.removeAllViews();
        guideRows.removeAllViews();
        guideTimelines.clear();
        if (lineup.isEmpty()) {
            guideStatus.setText(hasSource() ? "No channels in your lineup. Choose channels in Settings."
                    : "Connect a TV source to see your channels.");
            guideTitle.setText("");
            guideWhen.setText("");
            guideAbout.setText("");
            guidePreviewLabel.setText("");
            return;
        }
        Set<String> favorites = prefs.getStringSet("favorites", Collections.emptySet());
        Set<String> recent = guideRecent();
        int[] counts = new int[GuideFilters.KEYS.length];
        int active = 0;
        for (int k = 0; k < GuideFilters.KEYS.length; k++) {
            if (GuideFilters.KEYS[k].equals(guideFilter)) active = k;
            for (Channel channel : lineup) if (guideAllows(GuideFilters.KEYS[k], channel, favorites, recent)) counts[k]++;
        }
        // A chip left with no channels (after a profile or lineup change) gives way to All.
        if (counts[active] == 0) guideFilter = GuideFilters.ALL;
        for (int i = 0; i < lineup.size(); i++) {
            if (guideAllows(guideFilter, lineup.get(i), favorites, recent)) guideIndices.add(i);
        }
        if (!guideIndices.contains(selected)) selected = guideIndices.get(0);
        guideStart = GuideDay.clamp(guideStart, now, TimeZone.getDefault(), guideCatchupEarliest(now));
        showGuideOptions(counts);
        renderGuideTimes(now);
        renderGuideRows(option == null);
        if (option != null) {
            View chip = guideOptions.findViewWithTag(option);
            if (chip != null) chip.requestFocus();
            else focusGuideCell(guideIndices.indexOf(selected));
        }
    }

    /** Whether a channel shows under a chip (GuideFilters), by its genre mask, favourite and recent marks. */
    boolean guideAllows(String filter, Channel channel, Set<String> favorites, Set<String> recent) {
        String key = channel.id + "\n" + channel.providerName + "\n" + channel.category;
        Integer mask = guideMasks.get(key);
        if (mask == null) {
            mask = GuideFilters.mask(ChannelCategories.classify(channel.providerName, null, channel.category).key,
                    ChannelCategories.key(channel.category),
                    GuideFilters.localStationName(channel.providerName) || ChannelCategories.localGroup(channel.category));
            guideMasks.put(key, mask);
        }
        return GuideFilters.allows(filter, mask, favorites.contains(channel.id), recent.contains(channel.id));
    }

    Set<String> guideRecent() {
        HashSet<String> recent = new HashSet<>();
        JSONArray ids = guideArray(prefs.getString("recent_channels", "[]"));
        for (int i = 0; i < ids.length(); i++) recent.add(ids.optString(i));
        return recent;
    }

    /** The earliest window catch-up reaches on the lineup's channels; 0 without catch-up. */
    long guideCatchupEarliest(long now) {
        int days = 0;
        for (Channel channel : lineup) days = Math.max(days, channel.archiveDays);
        return days > 0 ? CatchupGuide.earliestWindow(now, days) : 0;
    }

    /**
     * The options strip over the grid: Now, two-hour jumps, and the genre chips GuideFilters
     * shows. Its scroll position is kept across redraws (GuideOptionsScrollListener).
     */
    void showGuideOptions(int[] counts) {
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        long earliest = guideCatchupEarliest(now);
        LinearLayout strip = new LinearLayout(this);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        if (GuideDay.awayFromNow(guideStart, now)) {
            strip.addView(guideOption("now", "Now", false, () -> {
                guideFocusTime = System.currentTimeMillis();
                guideMoveTo(GuideDay.nowWindow(guideFocusTime));
            }));
        }
        strip.addView(guideOption("earlier", "\u2039 Earlier", false,
                () -> guideMoveTo(GuideDay.jump(guideStart, false, System.currentTimeMillis(), zone, earliest))));
        strip.addView(guideOption("later", "Later \u203a", false,
                () -> guideMoveTo(GuideDay.jump(guideStart, true, System.currentTimeMillis(), zone, earliest))));
        for (String key : GuideFilters.visible(counts, guideFilter)) {
            strip.addView(guideOption(key, GuideFilters.label(key), key.equals(guideFilter), () -> {
                guideFilter = key;
                renderGuide();
            }));
        }
        guideOptions.addView(strip);
        ViewTreeObserver observer = guideOptions.getViewTreeObserver();
        if (guideOptionsListener != null && observer.isAlive()) observer.removeOnScrollChangedListener(guideOptionsListener);
        // Options cut by the strip's edges are dimmed while it scrolls.
        guideOptionsListener = new GuideOptionsScrollListener(this, guideOptionOffsets, 0, guideOptions, strip, () -> {
            int from = guideOptions.getScrollX(), to = from + guideOptions.getWidth();
            for (int i = 0; i < strip.getChildCount(); i++) {
                View chip = strip.getChildAt(i);
                chip.setAlpha(chip.getLeft() >= from && chip.getRight() <= to ? 1f : 0.5f);
            }
        });
        observer.addOnScrollChangedListener(guideOptionsListener);
        guideOptions.post(() -> guideOptions.scrollTo(guideOptionOffsets[0], 0));
    }

    void lambdaShowGuideOptions(int[] offsets, int index, HorizontalScrollView scroller, LinearLayout strip,
                                Runnable onScrolled) {
        // Any scroll in the window lands here; only a move of this strip counts.
        if (strip.getParent() != scroller || scroller.getScrollX() == offsets[index]) return;
        offsets[index] = scroller.getScrollX();
        onScrolled.run();
    }

    /** Whether a view is one of the options strip's chips. */
    boolean inGuideOptions(View view) {
        return view != null && view.getParent() instanceof View && ((View) view.getParent()).getParent() == guideOptions;
    }

    TextView guideOption(String key, String label, boolean active, Runnable action) {
        TextView chip = CinemaUi.text(this, label, 14, true, CinemaUi.TEXT);
        chip.setTag(key);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(16), 0, dp(16), 0);
        chip.setBackground(getDrawable(R.drawable.mg_rail_item));
        chip.setFocusable(true);
        chip.setFocusableInTouchMode(true);
        chip.setClickable(true);
        chip.setSelected(active);
        chip.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(34));
        params.rightMargin = dp(8);
        chip.setLayoutParams(params);
        return chip;
    }

    /** Moves the window; the focus keeps its time when the new window shows it. */
    void guideMoveTo(long start) {
        guideStart = start;
        long now = System.currentTimeMillis();
        if (guideFocusTime < start || guideFocusTime >= start + GuideDay.WINDOW_MS) {
            guideFocusTime = now >= start && now < start + GuideDay.WINDOW_MS ? now : start;
        }
        renderGuide();
    }

    /** The time bar: the window's day, its half hours, and a mark at the current time. */
    void renderGuideTimes(long now) {
        guideTimes.removeAllViews();
        int left = dp(GUIDE_CHANNEL_DP);
        float px = guidePxPerMs();
        java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(this);
        TextView day = CinemaUi.text(this, guideDayLabel(guideStart, now), 13, true, CinemaUi.GOLD);
        day.setGravity(Gravity.CENTER_VERTICAL);
        day.setPadding(dp(10), 0, 0, 0);
        guideTimes.addView(day, new FrameLayout.LayoutParams(left, -1));
        for (long at = guideStart; at < guideStart + GuideDay.WINDOW_MS; at += GuideDay.HALF_HOUR_MS) {
            TextView label = CinemaUi.text(this, time.format(new Date(at)), 13, false, CinemaUi.MUTED);
            label.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -1);
            params.leftMargin = left + Math.round((at - guideStart) * px) + dp(6);
            guideTimes.addView(label, params);
        }
        if (now >= guideStart && now < guideStart + GuideDay.WINDOW_MS) {
            View mark = new View(this);
            mark.setBackgroundColor(CinemaUi.GOLD);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(2), -1);
            params.leftMargin = left + Math.round((now - guideStart) * px);
            guideTimes.addView(mark, params);
        }
    }

    String guideDayLabel(long at, long now) {
        TimeZone zone = TimeZone.getDefault();
        long day = GuideDay.dayStart(at, zone), today = GuideDay.dayStart(now, zone);
        if (day == today) return "Today";
        if (day == GuideDay.dayStart(today - 1, zone)) return "Yesterday";
        if (day == GuideDay.dayEnd(now, zone)) return "Tomorrow";
        return new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(new Date(at));
    }

    float guidePxPerMs() {
        int inset = getResources().getDimensionPixelSize(R.dimen.mg_tv_inset_horizontal);
        int width = getResources().getDisplayMetrics().widthPixels - 2 * inset - dp(GUIDE_CHANNEL_DP);
        return Math.max(1, width) / (float) GuideDay.WINDOW_MS;
    }

    /** Keeps the rows that carry views (GuideWindow) and the position readout in step with the scroll. */
    void guideScrolled() {
        if (guideIndices.isEmpty()) return;
        int[] range = GuideWindow.range(guideIndices.size(), guideScroll.getScrollY(), guideScroll.getHeight(),
                dp(GUIDE_ROW_DP + GUIDE_GAP_DP), guideIndices.indexOf(selected));
        if (!Arrays.equals(range, guideRange) && !guideRowsPending) {
            guideRowsPending = true;
            handler.post(() -> renderGuideRows(guideFocused()));
        }
        guidePosition();
        requestGuideInterest();
    }

    /** "Channels 1–5 of 12" with the guide's note, or the digits being typed. */
    void guidePosition() {
        if (lineup.isEmpty()) return;
        if (guideDigits.length() > 0) {
            guideStatus.setText("Channel " + guideDigits);
            return;
        }
        int pitch = dp(GUIDE_ROW_DP + GUIDE_GAP_DP);
        int first = guideScroll.getScrollY() / pitch;
        String position = GuideFilters.position(first,
                first + Math.max(1, guideScroll.getHeight() / pitch) - 1, guideIndices.size());
        guideStatus.setText(guideNote.isEmpty() ? position : position + " \u00b7 " + guideNote);
    }

    /** The rows GuideWindow picks, between spacers that stand for the others. */
    void renderGuideRows(boolean focus) {
        guideRowsPending = false;
        if (guideIndices.isEmpty()) return;
        int pitch = dp(GUIDE_ROW_DP + GUIDE_GAP_DP);
        int position = guideIndices.indexOf(selected);
        guideRange = GuideWindow.range(guideIndices.size(), guideScroll.getScrollY(), guideScroll.getHeight(),
                pitch, position);
        guideRows.removeAllViews();
        guideTimelines.clear();
        guideRows.addView(new View(this), new LinearLayout.LayoutParams(-1, GuideWindow.top(guideRange[0], pitch)));
        for (int row = guideRange[0]; row < guideRange[1]; row++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(GUIDE_ROW_DP));
            params.topMargin = dp(GUIDE_GAP_DP);
            guideRows.addView(guideRow(row), params);
        }
        guideRows.addView(new View(this), new LinearLayout.LayoutParams(-1,
                GuideWindow.top(guideIndices.size() - guideRange[1], pitch)));
        if (focus) focusGuideCell(position);
        guidePosition();
        requestGuideInterest();
    }

    /** One channel row: number, logo and name, then the window's programme cells. */
    View guideRow(int row) {
        Channel channel = lineup.get(guideIndices.get(row));
        List<Program> programs = programs(channel);
        LinearLayout view = new LinearLayout(this);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackground(getDrawable(programs.isEmpty() ? R.drawable.mg_guide_row_glass : R.drawable.mg_guide_row));
        view.setSelected(guideIndices.get(row) == selected);
        LinearLayout name = new LinearLayout(this);
        name.setGravity(Gravity.CENTER_VERTICAL);
        name.setPadding(dp(10), 0, dp(8), 0);
        name.addView(CinemaUi.text(this, channel.number, 14, true, CinemaUi.GOLD), new LinearLayout.LayoutParams(dp(40), -2));
        name.addView(NativeLogoCache.visibleView(this, guideLogos(channel), channel.name),
                new LinearLayout.LayoutParams(dp(48), dp(30)));
        TextView label = CinemaUi.text(this, channel.name, 14, true, CinemaUi.TEXT);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(dp(8), 0, 0, 0);
        name.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        view.addView(name, new LinearLayout.LayoutParams(dp(GUIDE_CHANNEL_DP), -1));
        FrameLayout timeline = new FrameLayout(this);
        guideTimelines.put(row, timeline);
        view.addView(timeline, new LinearLayout.LayoutParams(0, -1, 1));
        addTimelineCells(timeline, channel, programs);
        return view;
    }

    /** The logo candidates of a channel: the provider's, and its guide station's icon when confirmed (LogoSources). */
    List<String> guideLogos(Channel channel) {
        String key = stationFor(channel);
        JSONObject station = guideStations.optJSONObject(key);
        GuideMatcher.Station match = null;
        if (station != null) {
            match = new GuideMatcher.Station(key);
            match.originalId = station.optString("id");
            match.scope = station.optString("scope");
            JSONArray names = station.optJSONArray("names");
            for (int i = 0; names != null && i < names.length(); i++) match.names.add(names.optString(i));
        }
        return LogoSources.candidates(channel.logo, guideChannel(channel), match,
                station == null ? "" : station.optString("icon"));
    }

    /**
     * The window's cells of one row: its programmes and the stretches without listings between
     * them, short ones sharing a box where their titles would not fit (GuideShare).
     */
    void addTimelineCells(FrameLayout timeline, Channel channel, List<Program> programs) {
        long from = guideStart, to = guideStart + GuideDay.WINDOW_MS, now = System.currentTimeMillis();
        ArrayList<Program> shown = new ArrayList<>();
        long at = from;
        for (Program program : programs) {
            if (program.end <= from || program.start >= to) continue;
            if (program.start > at) shown.add(new Program(channel.id, MetadataFill.NO_GUIDE_TITLE, "", at, program.start));
            shown.add(program);
            at = Math.max(at, program.end);
        }
        if (at < to) shown.add(new Program(channel.id, MetadataFill.NO_GUIDE_TITLE, "", at, to));
        TextPaint paint = new TextPaint();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        ArrayList<GuideShare.Item> items = new ArrayList<>();
        for (Program program : shown) {
            String title = guideTitle(channel, program);
            float longest = 0;
            for (String word : title.split("\\s+")) longest = Math.max(longest, paint.measureText(word));
            items.add(new GuideShare.Item(Math.max(program.start, from), Math.min(program.end, to),
                    !guidePlaceholder(program), paint.measureText(title), longest));
        }
        float px = guidePxPerMs();
        for (int[] card : GuideShare.plan(items, px, dp(8))) {
            addTimelineCell(timeline, channel, shown.get(GuideShare.shown(items, card, now)),
                    new ArrayList<>(shown.subList(card[0], card[1] + 1)), items.get(card[0]).from, items.get(card[1]).to, px);
        }
    }

    /**
     * One cell: the box of a programme, or of short ones sharing it, at its place in the window.
     * Its texts are tagged (mg_guide_full / plain / rest / share); what fits is chosen once its
     * width is known (TimelineCellLayoutListener).
     */
    void addTimelineCell(FrameLayout timeline, Channel channel, Program program, List<Program> share,
                         long boxFrom, long boxTo, float px) {
        long cellStart = Math.max(boxFrom, guideStart), now = System.currentTimeMillis();
        boolean faded = guidePlaceholder(program) || program.end <= now;
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setPadding(dp(8), dp(4), dp(8), dp(4));
        cell.setFocusable(true);
        cell.setFocusableInTouchMode(true);
        cell.setClickable(true);
        cell.setBackground(getDrawable(faded ? R.drawable.mg_guide_programme_glass : R.drawable.mg_guide_programme));
        String full = guideTitle(channel, program);
        TextView title = CinemaUi.text(this, full, 14, true, faded ? CinemaUi.DIM : CinemaUi.TEXT);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setMarqueeRepeatLimit(-1);
        TextView rest = CinemaUi.text(this, "", 12, false, CinemaUi.MUTED);
        rest.setSingleLine(true);
        rest.setVisibility(View.GONE);
        cell.addView(title);
        cell.addView(rest);
        cell.setTag(program);
        cell.setTag(R.id.mg_guide_full, full);
        cell.setTag(R.id.mg_guide_plain, program.title);
        cell.setTag(R.id.mg_guide_marquee, Boolean.FALSE);
        cell.setTag(R.id.mg_guide_share, share);
        String restText = "";
        if (share.size() > 1) restText = share.size() + " shows";
        else if (program.airingAt(now) && !guidePlaceholder(program)) restText = guideMinutesLeft(program, now);
        else if (!guidePlaceholder(program)) restText = android.text.format.DateFormat.getTimeFormat(this).format(new Date(program.start));
        cell.setTag(R.id.mg_guide_rest, restText);
        cell.addOnLayoutChangeListener(new TimelineCellLayoutListener(this, boxFrom, boxTo, program, cellStart, cell));
        cell.setOnFocusChangeListener((v, focused) -> guideCellFocus(cell, focused));
        cell.setOnClickListener(v -> guideOk(false));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.max(1, Math.round((Math.min(boxTo, guideStart + GuideDay.WINDOW_MS) - cellStart) * px) - dp(2)), -1);
        params.leftMargin = Math.round((cellStart - guideStart) * px);
        timeline.addView(cell, params);
    }

    void lambdaAddTimelineCell(long startedAt, long endedAt, Program program, long cellStart, View cell, View view,
                               int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a new width changes what fits.
        if (right - left == oldRight - oldLeft) return;
        TextView title = (TextView) ((ViewGroup) cell).getChildAt(0);
        TextView rest = (TextView) ((ViewGroup) cell).getChildAt(1);
        float room = right - left - cell.getPaddingLeft() - cell.getPaddingRight();
        String full = (String) cell.getTag(R.id.mg_guide_full), plain = (String) cell.getTag(R.id.mg_guide_plain);
        // A box that began before the window, or runs on after it, says so at its edge.
        String text = (startedAt < cellStart ? "\u2039 " : "") + full
                + (endedAt > guideStart + GuideDay.WINDOW_MS ? " \u203a" : "");
        if (title.getPaint().measureText(text) > room * 2 * 0.9f) text = plain;
        boolean oneLine = title.getPaint().measureText(text) <= room;
        // Too long even for two lines: it scrolls while focused.
        cell.setTag(R.id.mg_guide_marquee, title.getPaint().measureText(text) > room * 2 * 0.9f);
        title.setText(text);
        String restText = (String) cell.getTag(R.id.mg_guide_rest);
        rest.setText(restText);
        rest.setVisibility(oneLine && !restText.isEmpty() && room >= dp(60) ? View.VISIBLE : View.GONE);
        title.setMaxLines(rest.getVisibility() == View.VISIBLE ? 1 : 2);
    }

    /** The shown title of a programme: its sports matchup added (SportsMatchup). */
    static String guideTitle(Channel channel, Program program) {
        return SportsMatchup.display(program.title,
                SportsMatchup.find(program.title, "", program.description, channel.category));
    }

    static boolean guidePlaceholder(Program program) {
        return MetadataFill.NO_GUIDE_TITLE.equals(program.title) && program.description.isEmpty();
    }

    static String guideMinutesLeft(Program program, long now) {
        return Math.max(1, (program.end - now + 59_999) / 60_000) + " min left";
    }

    /** The focused view of the guide's window (also while a dialog holds the window focus). */
    View guideFocusView() {
        return getWindow().getDecorView().findFocus();
    }

    boolean guideFocused() {
        View focus = guideFocusView();
        return focus != null && focus.getTag(R.id.mg_guide_share) != null;
    }

    /** The first and last instant a cell covers in the window. */
    long[] guideSpan(View cell) {
        List<?> share = (List<?>) cell.getTag(R.id.mg_guide_share);
        return new long[] {Math.max(guideStart, ((Program) share.get(0)).start),
                Math.min(guideStart + GuideDay.WINDOW_MS, ((Program) share.get(share.size() - 1)).end)};
    }

    void guideCellFocus(View cell, boolean focused) {
        if (focused) {
            // The focused cell's row shows as selected; its cells do not take that state.
            for (Map.Entry<Integer, FrameLayout> row : guideTimelines.entrySet()) {
                boolean here = row.getValue() == cell.getParent();
                ((View) row.getValue().getParent()).setSelected(here);
                for (int i = 0; i < row.getValue().getChildCount(); i++) row.getValue().getChildAt(i).setSelected(false);
                if (here) selected = guideIndices.get(row.getKey());
            }
        }
        TextView title = (TextView) ((ViewGroup) cell).getChildAt(0);
        boolean marquee = focused && Boolean.TRUE.equals(cell.getTag(R.id.mg_guide_marquee));
        title.setSingleLine(marquee);
        if (!marquee) title.setMaxLines(((ViewGroup) cell).getChildAt(1).getVisibility() == View.VISIBLE ? 1 : 2);
        title.setEllipsize(marquee ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
        title.setSelected(marquee);
        if (!focused) return;
        long[] span = guideSpan(cell);
        if (guideFocusTime < span[0] || guideFocusTime >= span[1]) guideFocusTime = span[0];
        Channel channel = lineup.get(selected);
        Program program = (Program) cell.getTag();
        long now = System.currentTimeMillis();
        guideTitle.setText(guideTitle(channel, program));
        guideWhen.setText(channel.number + "  " + channel.name
                + (guidePlaceholder(program) ? "" : " \u00b7 " + guideWhenText(program, now)));
        List<?> share = (List<?>) cell.getTag(R.id.mg_guide_share);
        StringBuilder about = new StringBuilder(program.description);
        if (share.size() > 1) {
            about.append(about.length() > 0 ? "\n" : "").append("In this box:");
            for (Object other : share) about.append(" ").append(((Program) other).title).append(other == share.get(share.size() - 1) ? "" : " \u00b7");
        }
        guideAbout.setText(about);
        guidePreviewLabel.setText(channel.id.equals(previewId) ? "" : channel.name + "\nOK to watch");
    }

    /** "Today 9:00 PM – 10:00 PM · 25 min left" */
    String guideWhenText(Program program, long now) {
        java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(this);
        String when = guideDayLabel(program.start, now) + " " + time.format(new Date(program.start))
                + " \u2013 " + time.format(new Date(program.end));
        if (program.airingAt(now)) return when + " \u00b7 " + guideMinutesLeft(program, now);
        return program.end <= now ? when + " \u00b7 Ended" : when;
    }

    /** Focuses row position (clamped) on the cell under the guide's focus time. */
    void focusGuideCell(int position) {
        if (guideIndices.isEmpty()) return;
        position = Math.max(0, Math.min(guideIndices.size() - 1, position));
        selected = guideIndices.get(position);
        FrameLayout timeline = guideTimelines.get(position);
        if (timeline == null) {
            guideScroll.scrollTo(0, GuideWindow.top(position, dp(GUIDE_ROW_DP + GUIDE_GAP_DP)));
            renderGuideRows(false);
            timeline = guideTimelines.get(position);
            if (timeline == null) return;
        }
        long time = Math.max(guideStart, Math.min(guideStart + GuideDay.WINDOW_MS - 1, guideFocusTime));
        View target = null;
        for (int i = 0; i < timeline.getChildCount(); i++) {
            View cell = timeline.getChildAt(i);
            if (target == null || guideSpan(cell)[0] <= time) target = cell;
        }
        if (target != null) target.requestFocus();
    }

    /**
     * The guide's keys: OK (held: straight to full screen), Menu, digits, RW/FF, the arrows over
     * the grid, Guide and Back; in full screen, Back and Guide return to the guide.
     */
    boolean guideKey(KeyEvent event) {
        int key = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        long now = System.currentTimeMillis();
        if (guideFullScreen) {
            if (key != KeyEvent.KEYCODE_BACK && key != KeyEvent.KEYCODE_GUIDE) {
                if (down) guideReturn.interact(now);
                return false;
            }
            if (down && event.getRepeatCount() == 0) returnToGuide();
            return true;
        }
        if (guide.getVisibility() != View.VISIBLE || lineup.isEmpty()) return false;
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (!guideFocused()) return false;
                if (!down) guideOk(event.getEventTime() - event.getDownTime() >= GuideOk.HOLD_MS);
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (down && event.getRepeatCount() == 0) showChannelOptions(selected);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (down) {
                    int pitch = dp(GUIDE_ROW_DP + GUIDE_GAP_DP);
                    focusGuideCell(GuideFilters.page(guideIndices.indexOf(selected), guideIndices.size(),
                            guideScroll.getHeight() / pitch,
                            key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_PAGE_DOWN));
                }
                return true;
            case KeyEvent.KEYCODE_GUIDE:
                if (down) {
                    guideFocusTime = now;
                    guideMoveTo(GuideDay.nowWindow(now));
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (!down) return false;
                if (GuideDay.awayFromNow(guideStart, now)) {
                    guideFocusTime = now;
                    guideMoveTo(GuideDay.nowWindow(now));
                    return true;
                }
                if (previewId.isEmpty()) return false;
                enterFullScreen();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return guideArrow(key, down);
            default:
                if (key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9) {
                    if (down) guideDigit(key - KeyEvent.KEYCODE_0);
                    return true;
                }
                return false;
        }
    }

    /**
     * Up and down keep the focus time from row to row; left and right step through a row's cells
     * and, at the window's edge, slide it half an hour (GuideDay.slide).
     */
    boolean guideArrow(int key, boolean down) {
        View focus = guideFocusView();
        if (focus == null || focus.getTag(R.id.mg_guide_share) == null) {
            // From the options strip, down enters the grid on the selected row.
            if (key != KeyEvent.KEYCODE_DPAD_DOWN || !inGuideOptions(focus)) return false;
            if (down) focusGuideCell(guideIndices.indexOf(selected));
            return true;
        }
        int position = guideIndices.indexOf(selected);
        if (key == KeyEvent.KEYCODE_DPAD_UP && position == 0) return false;
        if (!down) return true;
        if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
            focusGuideCell(position + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1));
            return true;
        }
        boolean later = key == KeyEvent.KEYCODE_DPAD_RIGHT;
        ViewGroup timeline = (ViewGroup) focus.getParent();
        int next = timeline.indexOfChild(focus) + (later ? 1 : -1);
        if (next >= 0 && next < timeline.getChildCount()) {
            View cell = timeline.getChildAt(next);
            guideFocusTime = guideSpan(cell)[0];
            cell.requestFocus();
            return true;
        }
        long now = System.currentTimeMillis();
        long start = GuideDay.slide(guideStart, later ? guideStart + GuideDay.WINDOW_MS : guideStart - 1, now,
                TimeZone.getDefault(), guideCatchupEarliest(now));
        if (start == guideStart) return true;
        guideFocusTime = later ? guideSpan(focus)[1] : start;
        guideStart = start;
        renderGuide();
        return true;
    }

    /** Number keys: after a pause the guide jumps to the channel with the typed number. */
    void guideDigit(int digit) {
        guideDigits.append(digit);
        handler.removeCallbacks(guideNumberJump);
        handler.postDelayed(guideNumberJump, GUIDE_DIGIT_MS);
        guidePosition();
    }

    final Runnable guideNumberJump = () -> {
        String number = guideDigits.toString();
        guideDigits.setLength(0);
        for (int i = 0; i < lineup.size(); i++) {
            if (!lineup.get(i).number.equals(number)) continue;
            if (!guideIndices.contains(i)) {
                guideFilter = GuideFilters.ALL;
                selected = i;
                renderGuide();
            } else {
                focusGuideCell(guideIndices.indexOf(i));
            }
            break;
        }
        guidePosition();
    };

    /**
     * OK on a cell: a later programme focused as one, or one that has ended, opens its page;
     * otherwise what's on now plays in the preview, and OK on the channel already there goes full
     * screen. Held, it goes straight to full screen.
     */
    void guideOk(boolean held) {
        View focus = guideFocusView();
        if (focus == null || !(focus.getTag() instanceof Program) || selected < 0) return;
        Program program = (Program) focus.getTag();
        long now = System.currentTimeMillis();
        if (!held && !guidePlaceholder(program)
                && (GuideOk.opensDetails(program.start, program.end, guideFocusTime, now) || program.end <= now)) {
            showProgramme(selected, program);
            return;
        }
        guideWatch(selected, held);
    }

    /** Plays a channel in the preview; on the channel already playing there, or when full, goes full screen. */
    void guideWatch(int index, boolean full) {
        Channel channel = lineup.get(index);
        if (channel.id.equals(previewId)) {
            enterFullScreen();
            return;
        }
        if (!playFromGuide(index)) return;
        previewId = channel.id;
        if (full) enterFullScreen();
        else placePreview();
    }

    /**
     * The guide's one call into playback: starts lineup[index] in the preview and returns true
     * once it plays. Live TV (J11) joins here with tune(index), whose access check comes first;
     * until it is joined, the access check is what runs.
     */
    boolean playFromGuide(int index) {
        return accessAllowed();
    }

    void enterFullScreen() {
        guideFullScreen = true;
        guide.setVisibility(View.GONE);
        guideReturn.open(System.currentTimeMillis(), previewId);
        placePreview();
    }

    /**
     * Back to the guide from full screen: within GuideReturnPolicy's window, on the channel tuned
     * from the guide, the guide comes back as it was left; otherwise at Now on the playing channel.
     */
    void returnToGuide() {
        long now = System.currentTimeMillis();
        boolean same = guideReturn.matches(previewId) && !guideReturn.due(now);
        guideReturn.cancel();
        guideFullScreen = false;
        guide.setVisibility(View.VISIBLE);
        if (!same) {
            guideStart = GuideDay.nowWindow(now);
            guideFocusTime = now;
            int playing = indexOf(previewId);
            if (playing >= 0) selected = playing;
        }
        renderGuide();
        focusGuideCell(guideIndices.indexOf(selected));
        placePreview();
    }

    /** The player layer fills the screen, or sits in the preview frame while a channel plays there. */
    void placePreview() {
        if (playerLayer == null) return;
        boolean preview = !guideFullScreen && guide.getVisibility() == View.VISIBLE && !previewId.isEmpty()
                && guidePreview.getWidth() > 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        if (preview) {
            int[] frame = new int[2], origin = new int[2];
            guidePreview.getLocationInWindow(frame);
            root.getLocationInWindow(origin);
            params = new FrameLayout.LayoutParams(guidePreview.getWidth(), guidePreview.getHeight());
            params.leftMargin = frame[0] - origin[0];
            params.topMargin = frame[1] - origin[1];
        }
        FrameLayout.LayoutParams now = (FrameLayout.LayoutParams) playerLayer.getLayoutParams();
        playerLayer.setTranslationZ(preview ? dp(1) : 0);
        if (now != null && now.width == params.width && now.height == params.height
                && now.leftMargin == params.leftMargin && now.topMargin == params.topMargin) return;
        playerLayer.setLayoutParams(params);
    }

    /** The player the player layer shows; null while none is set. */
    Player guidePlayer() {
        PlayerView view = playerView(playerLayer);
        return view == null ? null : view.getPlayer();
    }

    static PlayerView playerView(View view) {
        if (view instanceof PlayerView) return (PlayerView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            PlayerView found = playerView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A programme's page from the guide: when, where and what, with Watch (J22 adds its other actions). */
    void showProgramme(int index, Program program) {
        Channel channel = lineup.get(index);
        int inset = getResources().getDimensionPixelSize(R.dimen.mg_tv_inset_horizontal);
        FrameLayout screen = CinemaUi.screen(this, false);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(inset, dp(40), inset, dp(32));
        page.addView(CinemaUi.eyebrow(this, channel.number + " \u00b7 " + channel.name));
        page.addView(CinemaUi.heading(this, guideTitle(channel, program), 28));
        page.addView(CinemaUi.text(this, guideWhenText(program, System.currentTimeMillis()), 15, true, CinemaUi.GOLD));
        TextView about = CinemaUi.text(this, program.description, 16, false, CinemaUi.MUTED);
        about.setMaxLines(6);
        about.setPadding(0, dp(12), 0, 0);
        page.addView(about);
        AlertDialog[] dialog = new AlertDialog[1];
        CinemaUi.Action watch = CinemaUi.action(this, "play", "Watch channel", true);
        watch.onClick(() -> {
            dialog[0].dismiss();
            guideWatch(index, false);
        });
        LinearLayout.LayoutParams actions = new LinearLayout.LayoutParams(-2, -2);
        actions.topMargin = dp(28);
        page.addView(CinemaUi.actionRow(this, 28, watch), actions);
        screen.addView(page);
        dialog[0] = CinemaUi.page(this, screen, false);
        DialogNavigation.allowPlaybackReturn(dialog[0]);
        watch.button.requestFocus();
    }

    /** Menu on a channel in the guide: its options as a page of actions. */
    void showChannelOptions(int index) {
        if (index < 0 || index >= lineup.size()) return;
        Channel channel = lineup.get(index);
        long now = System.currentTimeMillis();
        Program current = null;
        for (Program program : programs(channel)) if (program.airingAt(now)) current = program;
        int inset = getResources().getDimensionPixelSize(R.dimen.mg_tv_inset_horizontal);
        FrameLayout screen = CinemaUi.screen(this, false);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(inset, dp(40), inset, dp(32));
        page.addView(CinemaUi.eyebrow(this, "Channel options"));
        page.addView(CinemaUi.heading(this, channel.number + "  " + channel.name, 28));
        page.addView(CinemaUi.text(this, current == null ? MetadataFill.NO_GUIDE_TITLE
                : "Now: " + guideTitle(channel, current) + " \u00b7 " + guideMinutesLeft(current, now), 15, true, CinemaUi.GOLD));
        AlertDialog[] dialog = new AlertDialog[1];
        ArrayList<CinemaUi.Action> actions = new ArrayList<>();
        CinemaUi.Action watch = CinemaUi.action(this, "play", "Watch", true);
        watch.onClick(() -> {
            dialog[0].dismiss();
            guideWatch(index, false);
        });
        actions.add(watch);
        CinemaUi.Action refresh = CinemaUi.action(this, "restart", "Refresh guide", false);
        refresh.onClick(() -> {
            dialog[0].dismiss();
            refreshGuide(true);
            refreshGuideInterest(guideRange[0], guideRange[1], false, true);
        });
        actions.add(refresh);
        CinemaUi.Action health = CinemaUi.action(this, "guide", "Guide health", false);
        health.onClick(() -> {
            dialog[0].dismiss();
            showGuideHealth(false);
        });
        actions.add(health);
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-2, -2);
        row.topMargin = dp(28);
        page.addView(CinemaUi.actionRow(this, 28, actions.toArray(new CinemaUi.Action[0])), row);
        screen.addView(page);
        dialog[0] = CinemaUi.page(this, screen, false);
        watch.button.requestFocus();
    }

    /**
     * The guide's programmes of a channel, in start order: its station's listings (moved onto the
     * east schedule when GuideRescue.westShift says so) and the channel's own provider listings,
     * blended (GuideBlend), with catch-up entries laid into gaps (CatchupGuide.merge).
     */
    List<Program> programs(Channel channel) {
        long generation = MediaDb.get(this).generation();
        if (generation != guideProgramsGeneration) {
            guidePrograms.clear();
            guideProgramsGeneration = generation;
        }
        List<Program> known = guidePrograms.get(channel.id);
        if (known != null) return known;
        ArrayList<Program> main = new ArrayList<>(), own = new ArrayList<>(), archived = new ArrayList<>();
        String station = stationFor(channel);
        if (!station.isEmpty()) {
            readListings(channel.id, guideCache.optString("station:" + station, ""), guideWestShift(channel, station), main, null);
        }
        readListings(channel.id, guideCache.optString(channel.id, ""), 0, own, archived);
        List<Program> programs = CatchupGuide.merge(blendListings(main, own), archived, PROGRAM_TIMES);
        guidePrograms.put(channel.id, programs);
        return programs;
    }

    /**
     * Where own listings disagree with the station's (GuideBlend), they win and the station's rows
     * only fill their gaps; otherwise the station's do, with the own rows in the gaps.
     */
    static ArrayList<Program> blendListings(ArrayList<Program> main, ArrayList<Program> own) {
        if (own.isEmpty()) return main;
        if (main.isEmpty()) return own;
        long[][] mainTimes = programTimes(main), ownTimes = programTimes(own);
        String[] mainTitles = programTitles(main), ownTitles = programTitles(own);
        boolean ownWins = GuideBlend.ownListingsWin(GuideBlend.agreement(mainTimes, mainTitles, ownTimes, ownTitles),
                mainTitles, ownTitles);
        ArrayList<Program> blended = new ArrayList<>(ownWins ? own : main);
        List<Program> filler = ownWins ? main : own;
        for (int i : GuideBlend.fitsInGaps(ownWins ? ownTimes : mainTimes, ownWins ? mainTimes : ownTimes)) {
            blended.add(filler.get(i));
        }
        blended.sort((a, b) -> Long.compare(a.start, b.start));
        return blended;
    }

    static long[][] programTimes(List<Program> programs) {
        long[][] times = new long[programs.size()][];
        for (int i = 0; i < times.length; i++) times[i] = new long[] {programs.get(i).start, programs.get(i).end};
        return times;
    }

    static String[] programTitles(List<Program> programs) {
        String[] titles = new String[programs.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = programs.get(i).title;
        return titles;
    }

    /**
     * Programmes of an epg_listings text, moved by shift, in start order; rows the provider keeps
     * in its archive go to archived when it is given.
     */
    static void readListings(String channelId, String raw, long shift, List<Program> out, List<Program> archived) {
        if (raw == null || raw.isEmpty()) return;
        JSONArray rows;
        try {
            rows = new JSONObject(raw).optJSONArray("epg_listings");
        } catch (JSONException unreadable) {
            return;
        }
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            long start = row.optLong("start_timestamp") * 1000, end = row.optLong("stop_timestamp") * 1000;
            if (start <= 0 || end <= start) continue;
            Program program = new Program(channelId, epgText(row.optString("title")),
                    epgText(row.optString("description")), start + shift, end + shift);
            (archived != null && row.optInt("has_archive") == 1 ? archived : out).add(program);
        }
        out.sort((a, b) -> Long.compare(a.start, b.start));
    }

    /** Listings carry their texts in base64 (stored XMLTV as well); anything else shows as given. */
    static String epgText(String value) {
        if (value == null || value.isEmpty()) return "";
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(java.nio.ByteBuffer.wrap(Base64.getDecoder().decode(value))).toString();
        } catch (IllegalArgumentException | java.nio.charset.CharacterCodingException notBase64) {
            return value;
        }
    }

    static String epgBase64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** The guide station a channel reads: its match (guide_mappings), else its own guide id. */
    String stationFor(Channel channel) {
        String mapped = guideMappings.optString(channel.id, "");
        if (!mapped.isEmpty()) return mapped;
        return channel.epgId.isEmpty() ? "" : stationKey(channel.tunerScope, channel.epgId);
    }

    /** Station keys: the provider's own guide ids as they are, an imported source's under its scope. */
    static String stationKey(String scope, String id) {
        return scope.isEmpty() ? id : scope + "/" + id;
    }

    long guideWestShift(Channel channel, String station) {
        String prefix = channel.tunerScope.isEmpty() ? "" : channel.tunerScope + "/";
        ArrayList<String> playable = new ArrayList<>();
        for (String key : MediaDb.get(this).guideKeys()) {
            if (prefix.isEmpty() ? key.indexOf('/') < 0 : key.startsWith(prefix)) playable.add(key.substring(prefix.length()));
        }
        return GuideRescue.westShift(channel.providerName, station.startsWith(prefix) ? station.substring(prefix.length()) : station,
                playable, GuideFeedPreference.forUtcOffsetMs(TimeZone.getDefault().getRawOffset()));
    }

    /** A lineup channel as GuideMatcher sees it, preferring the coast feed of this TV's time zone. */
    static GuideMatcher.Channel guideChannel(Channel channel) {
        GuideMatcher.Channel matcher = new GuideMatcher.Channel(channel.providerName, channel.epgId,
                Collections.emptyList(), "", Collections.emptyList(), channel.tunerScope);
        matcher.preferredFeed = GuideFeedPreference.forUtcOffsetMs(TimeZone.getDefault().getRawOffset());
        return matcher;
    }

    /** Fetches the own listings of the rows in view a moment after they settle. */
    final Runnable guideInterest = () -> refreshGuideInterest(guideRange[0], guideRange[1], false, false);

    void requestGuideInterest() {
        handler.removeCallbacks(guideInterest);
        handler.postDelayed(guideInterest, GUIDE_INTEREST_MS);
    }

    /**
     * Fetches the provider's listings of the rows [from, to) whose own listings are missing or
     * older than CatchupGuide.REFRESH_MS (all of them when fresh), off the UI thread; a failure is
     * retried once.
     */
    void refreshGuideInterest(int from, int to, boolean retry, boolean fresh) {
        CredentialStore.Credentials credentials = providerCredentials.current();
        if (guideInterestBusy || credentials.isEmpty() || from >= to || guideCache == null) return;
        ArrayList<Channel> entries = new ArrayList<>();
        for (int index : guideIndices) entries.add(lineup.get(index));
        guideInterestBusy = true;
        try {
            serverIo.execute(new RefreshGuideInterestRunnable(this, guideCache, credentials, retry, entries, from,
                    Math.min(to, entries.size()), fresh, new ArrayList<String[]>(), System.currentTimeMillis()));
        } catch (RejectedExecutionException busy) {
            guideInterestBusy = false;
        }
    }

    void lambdaRefreshGuideInterest(JSONObject guide, CredentialStore.Credentials credentials, boolean retry,
                                    ArrayList entries, int from, int to, boolean fresh, ArrayList merged, long now) {
        JSONObject updated = guideJson(prefs.getString("epg_updated", "{}"));
        int failures = 0;
        for (int i = from; i < to; i++) {
            Channel channel = (Channel) entries.get(i);
            // Imported and tuner channels have no provider listings.
            if (!channel.tunerScope.isEmpty()) continue;
            long at = updated.optLong(channel.id, 0);
            if (!fresh && guide.has(channel.id) && now >= at && now - at < CatchupGuide.REFRESH_MS) continue;
            try {
                JSONArray rows = providerListings(credentials, channel, channel.archiveDays > 0);
                JSONArray kept = new JSONArray();
                for (int r = 0; r < rows.length(); r++) {
                    JSONObject row = rows.optJSONObject(r);
                    if (row == null) continue;
                    long start = row.optLong("start_timestamp") * 1000, end = row.optLong("stop_timestamp") * 1000;
                    // Ended rows stay only as catch-up the archive still holds.
                    if (end <= now && !(row.optInt("has_archive") == 1
                            && CatchupGuide.keep(start, end, now, channel.archiveDays))) continue;
                    kept.put(row);
                }
                merged.add(new String[] {channel.id, new JSONObject().put("epg_listings", kept).toString()});
            } catch (Exception failed) {
                failures++;
            }
        }
        boolean again = failures > 0 && !retry;
        runOnUiThread(() -> {
            guideInterestBusy = false;
            if (!merged.isEmpty()) {
                JSONObject times = guideJson(prefs.getString("epg_updated", "{}"));
                try {
                    for (Object entry : merged) {
                        String[] listings = (String[]) entry;
                        guide.put(listings[0], listings[1]);
                        times.put(listings[0], now);
                        guidePrograms.remove(listings[0]);
                    }
                } catch (JSONException impossible) {
                    return;
                }
                prefs.edit().putString("epg_cache", guide.toString()).putString("epg_updated", times.toString()).apply();
                if (!guideFullScreen) renderGuideRows(guideFocused());
            }
            if (again) handler.postDelayed(() -> refreshGuideInterest(from, to, true, fresh), GUIDE_RETRY_MS);
        });
    }

    /** One channel's provider listings: get_simple_data_table (with catch-up rows) or get_short_epg. */
    static JSONArray providerListings(CredentialStore.Credentials credentials, Channel channel, boolean table)
            throws Exception {
        HttpURLConnection connection = ProviderApiHttp.open(credentials.base + "/player_api.php?username="
                + URLEncoder.encode(credentials.user, StandardCharsets.UTF_8) + "&password="
                + URLEncoder.encode(credentials.password, StandardCharsets.UTF_8)
                + (table ? "&action=get_simple_data_table" : "&action=get_short_epg&limit=" + GUIDE_SHORT_LIMIT)
                + "&stream_id=" + URLEncoder.encode(channel.id, StandardCharsets.UTF_8));
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Listings answered " + connection.getResponseCode());
            JSONArray rows = new JSONObject(SourceMetadataClient.readMetadata(connection.getInputStream()))
                    .optJSONArray("epg_listings");
            return rows == null ? new JSONArray() : rows;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads the guide: XMLTV from the provider login's xmltv.php and from each imported
     * source's guide address, or the provider's own listings when its XMLTV can't be had; then
     * matches the channels to stations. Forced at first start, after a source is saved and from
     * Refresh guide; otherwise it runs when QuietDownloads allows it.
     */
    void refreshGuide(boolean force) {
        if (guideLoading || guideCache == null) return;
        long now = System.currentTimeMillis();
        if (!force) {
            Player player = guidePlayer();
            boolean playing = player != null && player.getPlayWhenReady()
                    && player.getPlaybackState() != Player.STATE_IDLE && player.getPlaybackState() != Player.STATE_ENDED;
            if (!QuietDownloads.guideAllowed(playing, guideFullScreen, SystemClock.elapsedRealtime() - guideCreatedAt,
                    now - prefs.getLong("xmltv_updated", 0), guideRunningOut(now),
                    player == null ? 0 : player.getTotalBufferedDuration())) return;
        }
        ArrayList<String[]> sources = guideSources();
        if (sources.isEmpty()) return;
        ArrayList<Channel> channels = new ArrayList<>(lineup);
        CredentialStore.Credentials credentials = providerCredentials.current();
        guideLoading = true;
        guideNote = "Loading the guide\u2026";
        guidePosition();
        BackgroundWork.started(BackgroundWork.GUIDE, now);
        try {
            serverIo.execute(() -> {
                String note = downloadGuide(sources, channels, credentials, now);
                runOnUiThread(() -> {
                    guideLoading = false;
                    BackgroundWork.finished(BackgroundWork.GUIDE, System.currentTimeMillis());
                    guideLoaded(note);
                });
            });
        } catch (RejectedExecutionException busy) {
            guideLoading = false;
            BackgroundWork.finished(BackgroundWork.GUIDE, now);
        }
    }

    /** True when the guide holds listings but none reach past the next window. */
    boolean guideRunningOut(long now) {
        Map<String, Long> stops = MediaDb.get(this).lastStops();
        if (stops.isEmpty()) return false;
        long last = 0;
        for (long stop : stops.values()) last = Math.max(last, stop);
        return last < now + GuideDay.WINDOW_MS;
    }

    /** {scope, address} of every guide this TV reads: the provider login's xmltv.php, then imported sources' guides. */
    ArrayList<String[]> guideSources() {
        ArrayList<String[]> sources = new ArrayList<>();
        CredentialStore.Credentials login = providerCredentials.current();
        if (!login.isEmpty()) {
            sources.add(new String[] {"", login.base + "/xmltv.php?username=" + URLEncoder.encode(login.user, StandardCharsets.UTF_8)
                    + "&password=" + URLEncoder.encode(login.password, StandardCharsets.UTF_8)});
        }
        try {
            JSONArray imported = new ImportedSources(this).read().optJSONArray("sources");
            for (int i = 0; imported != null && i < imported.length(); i++) {
                JSONObject source = imported.getJSONObject(i);
                String address = source.optString("guideAddress");
                if (!address.isEmpty()) sources.add(new String[] {"import:" + source.optString("id"), address});
            }
        } catch (Exception unreadable) {
            PlaybackDiagnostics.event(this, "imported_sources_unreadable", null, unreadable);
        }
        return sources;
    }

    /** The download itself, off the UI thread; returns the note the guide then shows. */
    String downloadGuide(ArrayList<String[]> sources, ArrayList<Channel> channels,
                         CredentialStore.Credentials credentials, long now) {
        int stations = 0, failures = 0;
        boolean providerFailed = false;
        synchronized (guideLock) {
            for (String[] source : sources) {
                try (SourceMetadataClient client = new SourceMetadataClient()) {
                    SourceMetadataClient.Response response = client.inspect(source[1]);
                    if (response.kind != SourceInput.Kind.XMLTV) throw new IOException("Not an XMLTV guide.");
                    stations += storeGuide(source[0], XmltvImporter.parse(response.text, now), now);
                } catch (Exception failed) {
                    failures++;
                    providerFailed |= source[0].isEmpty();
                    PlaybackDiagnostics.event(this, "guide_download_failed", null, failed);
                }
            }
            if (providerFailed) stations += storeProviderGuide(credentials, channels, now);
            matchGuide(channels);
        }
        String note = stations == 0 ? "The guide could not load."
                : "Guide updated " + android.text.format.DateFormat.getTimeFormat(this).format(new Date(now))
                + (failures > 0 ? " \u00b7 " + failures + (failures == 1 ? " guide" : " guides") + " could not load" : "");
        prefs.edit().putLong("xmltv_updated", now).putString("xmltv_status", note).apply();
        return note;
    }

    /**
     * Takes a guide the source setup already read (a saved source's XMLTV, scope "import:<id>", or
     * "" for the provider login's) into the guide.
     */
    void importGuide(String scope, XmltvImporter.Result result) {
        ArrayList<Channel> channels = new ArrayList<>(lineup);
        long now = System.currentTimeMillis();
        try {
            serverIo.execute(() -> {
                String note;
                synchronized (guideLock) {
                    try {
                        storeGuide(scope, result, now);
                        note = "Guide updated " + android.text.format.DateFormat.getTimeFormat(this).format(new Date(now));
                    } catch (Exception failed) {
                        PlaybackDiagnostics.event(this, "guide_import_failed", null, failed);
                        note = "The guide could not load.";
                    }
                    matchGuide(channels);
                }
                String shown = note;
                runOnUiThread(() -> guideLoaded(shown));
            });
        } catch (RejectedExecutionException busy) {
            notice("The guide is busy. Try again shortly.");
        }
    }

    /** Writes one XMLTV guide into MediaDb under its scope's station keys and keeps its stations; returns their number. */
    int storeGuide(String scope, XmltvImporter.Result result, long now) throws Exception {
        MediaDb.GuideWriter writer = MediaDb.get(this).guideWriter();
        try {
            for (XmltvImporter.Programme programme : result.programmes) {
                writer.add(stationKey(scope, programme.channel), programme.start, programme.stop, new JSONObject()
                        .put("title", epgBase64(programme.title)).put("description", epgBase64(programme.description))
                        .put("start_timestamp", programme.start / 1000).put("stop_timestamp", programme.stop / 1000)
                        .put("channel_id", programme.channel).toString());
            }
            writer.finish(now - CatchupGuide.MAX_DAYS * CatchupGuide.DAY_MS);
        } catch (Exception failed) {
            writer.abort();
            throw failed;
        }
        JSONObject stations = guideJson(prefs.getString("epg_stations", "{}"));
        for (Iterator<String> keys = stations.keys(); keys.hasNext(); ) {
            JSONObject station = stations.optJSONObject(keys.next());
            if (station == null || station.optString("scope").equals(scope)) keys.remove();
        }
        for (XmltvImporter.Station station : result.stations.values()) {
            stations.put(stationKey(scope, station.id), new JSONObject().put("id", station.id).put("scope", scope)
                    .put("names", new JSONArray(station.names)).put("icon", station.icon));
        }
        prefs.edit().putString("epg_stations", stations.toString()).apply();
        return result.stations.size();
    }

    /** The provider's own listings of the lineup's channels, by their guide ids, when its XMLTV can't be had. */
    int storeProviderGuide(CredentialStore.Credentials credentials, List<Channel> channels, long now) {
        if (credentials.isEmpty()) return 0;
        MediaDb db = MediaDb.get(this);
        JSONObject stations = guideJson(prefs.getString("epg_stations", "{}"));
        HashSet<String> done = new HashSet<>();
        for (Channel channel : channels) {
            if (!channel.tunerScope.isEmpty() || channel.epgId.isEmpty() || !done.add(channel.epgId)) continue;
            try {
                db.importStation(channel.epgId, providerListings(credentials, channel, false), now);
                stations.put(channel.epgId, new JSONObject().put("id", channel.epgId).put("scope", "")
                        .put("names", new JSONArray().put(channel.providerName)).put("icon", ""));
            } catch (Exception failed) {
                done.remove(channel.epgId);
            }
        }
        if (done.isEmpty()) return 0;
        db.importDone();
        prefs.edit().putString("epg_stations", stations.toString()).apply();
        return done.size();
    }

    /**
     * Matches channels to guide stations: saved matches stay while their station exists
     * (hand-made ones always), GuideMatcher maps the rest, and GuideRescue tries what is still
     * unmatched. Saves guide_mappings.
     */
    void matchGuide(List<Channel> channels) {
        try {
            JSONObject stations = guideJson(prefs.getString("epg_stations", "{}"));
            ArrayList<GuideMatcher.Station> list = new ArrayList<>();
            for (Iterator<String> keys = stations.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject saved = stations.getJSONObject(key);
                GuideMatcher.Station station = new GuideMatcher.Station(key);
                station.originalId = saved.optString("id");
                station.scope = saved.optString("scope");
                JSONArray names = saved.optJSONArray("names");
                for (int n = 0; names != null && n < names.length(); n++) station.names.add(names.getString(n));
                list.add(station);
            }
            GuideMatcher.Catalog<GuideMatcher.Station> catalog = new GuideMatcher.Catalog<>(list);
            JSONObject saved = guideJson(prefs.getString("guide_mappings", "{}"));
            Set<String> manual = prefs.getStringSet("manual_guide_mapping_ids", Collections.emptySet());
            HashMap<String, String> mappings = new HashMap<>();
            for (Iterator<String> ids = saved.keys(); ids.hasNext(); ) {
                String id = ids.next();
                if (manual.contains(id) || stations.has(saved.optString(id))) mappings.put(id, saved.optString(id));
            }
            LinkedHashMap<String, GuideMatcher.Channel> unmapped = new LinkedHashMap<>();
            for (Channel channel : channels) if (!mappings.containsKey(channel.id)) unmapped.put(channel.id, guideChannel(channel));
            GuideMatcher.mapUnmapped(unmapped, catalog, mappings);
            String country = GuideBlend.country(Locale.getDefault().getCountry(), TimeZone.getDefault().getID());
            Set<String> playable = MediaDb.get(this).guideKeys();
            for (Channel channel : channels) {
                if (mappings.containsKey(channel.id)) continue;
                String rescued = guideRescue(channel, catalog, list, playable, country);
                if (rescued != null) mappings.put(channel.id, rescued);
            }
            prefs.edit().putString("guide_mappings", new JSONObject(mappings).toString()).apply();
        } catch (Exception broken) {
            PlaybackDiagnostics.event(this, "guide_match_failed", null, broken);
        }
    }

    /** GuideRescue over the stations of the channel's own source: same network, a contained name, a west-only feed. */
    static String guideRescue(Channel channel, GuideMatcher.Catalog<GuideMatcher.Station> catalog,
                              List<GuideMatcher.Station> stations, Set<String> playable, String country) {
        LinkedHashMap<String, List<String>> byId = new LinkedHashMap<>();
        ArrayList<String> playableIds = new ArrayList<>();
        HashMap<String, String> raw = new HashMap<>();
        for (GuideMatcher.Station station : stations) {
            if (!station.scope.equals(channel.tunerScope)) continue;
            byId.put(station.originalId, station.names);
            raw.put(station.id, station.originalId);
            if (playable.contains(station.id)) playableIds.add(station.originalId);
        }
        String id = GuideRescue.sameNetwork(channel.providerName, byId.keySet(), country);
        if (id == null) id = GuideRescue.containedName(channel.providerName, byId, country);
        if (id == null) {
            HashMap<String, String> rejected = new HashMap<>();
            for (Map.Entry<String, String> entry : catalog.explain(guideChannel(channel)).rejected.entrySet()) {
                if (raw.containsKey(entry.getKey())) rejected.put(raw.get(entry.getKey()), entry.getValue());
            }
            id = GuideRescue.westOnly(channel.providerName, rejected, playableIds, country);
        }
        return id == null ? null : stationKey(channel.tunerScope, id);
    }

    /** After a download or import: the guide reads the new stations and matches and redraws. */
    void guideLoaded(String note) {
        guideNote = note;
        guideMappings = guideJson(prefs.getString("guide_mappings", "{}"));
        guideStations = guideJson(prefs.getString("epg_stations", "{}"));
        guidePrograms.clear();
        renderGuide();
    }

    /** The guide-health page: what the guide holds, station by station, and the lineup's channels without a station. */
    void showGuideHealth(boolean verbose) {
        ArrayList<String[]> rows = new ArrayList<>();
        for (Channel channel : lineup) rows.add(new String[] {channel.number + "  " + channel.name, stationFor(channel)});
        try {
            serverIo.execute(() -> {
                MediaDb db = MediaDb.get(this);
                long now = System.currentTimeMillis();
                Map<String, Long> stops = db.lastStops();
                ArrayList<String> keys = new ArrayList<>(stops.keySet());
                Collections.sort(keys);
                HashMap<String, Long> healthy = new HashMap<>(), stale = new HashMap<>();
                for (String key : keys) (stops.get(key) > now + GuideDay.WINDOW_MS ? healthy : stale).put(key, stops.get(key));
                int failures = 0;
                for (String[] row : rows) if (!stops.containsKey(row[1])) failures++;
                int[] details = db.detailCounts();
                runOnUiThread(new GuideHealthRunnable(this, rows, keys, healthy, stale, now, failures,
                        new int[] {db.programCount(), details[0], details[1]}, verbose));
            });
        } catch (RejectedExecutionException busy) {
            notice("The guide is busy. Try again shortly.");
        }
    }

    void lambdaShowGuideHealth(ArrayList rows, List keys, Map healthy, Map stale, long checkedAt, int failures,
                               int[] counts, boolean verbose) {
        if (isFinishing() || isDestroyed()) return;
        java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(this);
        int inset = getResources().getDimensionPixelSize(R.dimen.mg_tv_inset_horizontal);
        FrameLayout screen = CinemaUi.screen(this, false);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(inset, dp(32), inset, dp(24));
        page.addView(CinemaUi.eyebrow(this, "Channels & Guide"));
        page.addView(CinemaUi.heading(this, "Guide health", 26));
        page.addView(CinemaUi.text(this, counts[0] + " programmes from " + keys.size() + " stations \u00b7 "
                + counts[1] + " with pictures \u00b7 " + counts[2] + " with descriptions", 15, true, CinemaUi.GOLD));
        long updated = prefs.getLong("xmltv_updated", 0);
        page.addView(CinemaUi.text(this, (updated > 0 ? prefs.getString("xmltv_status", "") + " \u00b7 " : "")
                + "Checked " + time.format(new Date(checkedAt)) + " \u00b7 " + (failures == 0
                ? "every channel has a guide station" : failures + (failures == 1 ? " channel has" : " channels have")
                + " no guide station"), 14, false, CinemaUi.MUTED));
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        if (verbose) {
            for (Object row : rows) {
                String[] channel = (String[]) row;
                list.addView(guideHealthRow(channel[0], channel[1].isEmpty() ? "No guide station" : channel[1]));
            }
        }
        for (Object key : keys) {
            Long stop = (Long) (stale.containsKey(key) ? stale.get(key) : healthy.get(key));
            list.addView(guideHealthRow(String.valueOf(key), "Listings until " + guideDayLabel(stop, checkedAt) + " "
                    + time.format(new Date(stop)) + (stale.containsKey(key) ? " \u00b7 running out" : "")));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1);
        scrollParams.topMargin = dp(12);
        page.addView(scroll, scrollParams);
        AlertDialog[] dialog = new AlertDialog[1];
        LinearLayout buttons = new LinearLayout(this);
        buttons.setPadding(0, dp(12), 0, 0);
        Button refresh = CinemaUi.pill(this, "Refresh guide", true);
        refresh.setOnClickListener(v -> {
            dialog[0].dismiss();
            refreshGuide(true);
        });
        Button more = CinemaUi.pill(this, verbose ? "Stations only" : "Show channels", false);
        more.setOnClickListener(v -> {
            dialog[0].dismiss();
            showGuideHealth(!verbose);
        });
        LinearLayout.LayoutParams pill = new LinearLayout.LayoutParams(-2, dp(42));
        pill.rightMargin = dp(10);
        buttons.addView(refresh, pill);
        buttons.addView(more, new LinearLayout.LayoutParams(-2, dp(42)));
        page.addView(buttons);
        screen.addView(page);
        dialog[0] = CinemaUi.page(this, screen, false);
        DialogNavigation.allowPlaybackReturn(dialog[0]);
        refresh.requestFocus();
    }

    View guideHealthRow(String title, String detail) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(14), dp(6), dp(14), dp(6));
        row.setBackground(getDrawable(R.drawable.mg_focus));
        row.setFocusable(true);
        row.addView(CinemaUi.text(this, title, 15, true, CinemaUi.TEXT));
        row.addView(CinemaUi.text(this, detail, 13, false, CinemaUi.MUTED));
        return row;
    }

    static JSONObject guideJson(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException unreadable) {
            return new JSONObject();
        }
    }

    static JSONArray guideArray(String text) {
        try {
            return new JSONArray(text);
        } catch (JSONException unreadable) {
            return new JSONArray();
        }
    }

    // ---- Programmes, catch-up, tonight, reminders, guide fixes (J22-J26) ----

    // ---- Channels: search, lineup, choosing, voice (J27-J30) ----

    // ---- Recording (J31-J34) ----

    // ---- Movies and series (J35-J37, J45) ----

    // ---- Account, access check and profiles (J38-J40) ----

    /**
     * The access check before new live TV, catch-up, a movie, an episode or a trailer starts: true
     * when HouseholdClient lets it start; otherwise its message shows with the way to the account
     * page, and nothing starts.
     */
    boolean accessAllowed() {
        HouseholdClient client = HouseholdClient.get(this);
        if (client.canStart()) return true;
        new CinemaUi.Confirm(this, "Access needed")
                .icon("lock")
                .message(client.accessMessage())
                .buttons("Not now", "Account")
                .onAction(this::showAccount)
                .focusAction()
                .show();
        return false;
    }


    /** Opens "Who's watching"; after runs once a profile has been switched to. */
    void showProfiles(Runnable after) {
        new ProfilePanel(this, profiles, new ProfilePanel.Host() {
            @Override public void switchTo(String profile) {
                profiles.switchTo(profile);
                profileChanged();
                if (after != null) after.run();
            }
            @Override public void removed(String profile) { profiles.delete(profile); }
            @Override public void userSettings() { notice("Settings open from the guide's menu."); }
        }).show();
    }

    /** Reloads what depends on the active profile. */
    void profileChanged() {
        loadLineup();
        renderGuide();
    }

    // ---- Kids: hub, access, allowance, approvals (J41-J44) ----

    // ---- Settings and tools (J46-J50, J55) ----

    // ---- Transfer, sync, phone remote (J51-J54) ----

    // ---- Keys, dialogs and shared helpers ----

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) lastInteraction = SystemClock.elapsedRealtime();
        if (consumeWakeKey(event)) return true;
        if (guideKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * True when the key only wakes a screen the sleep timer put to rest; the key then does nothing
     * else. Its key-up is swallowed too.
     */
    boolean consumeWakeKey(KeyEvent event) {
        if (!asleep) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) asleep = false;
        return true;
    }

    /** Called by DialogNavigation on each key, touch and focus in a dialog. */
    void onDialogInteraction(AlertDialog dialog) {
        lastInteraction = SystemClock.elapsedRealtime();
        interactedDialog = dialog;
    }

    /** After IDLE_RETURN_MS without interaction, info pages that allow it give way to playback. */
    private final Runnable idleReturn = new Runnable() {
        @Override public void run() {
            long idle = SystemClock.elapsedRealtime() - lastInteraction;
            if (idle >= IDLE_RETURN_MS) FullScreenDialog.dismissPlaybackInfo(MainActivity.this);
            handler.postDelayed(this, Math.max(1000, IDLE_RETURN_MS - idle));
        }
    };

    int dp(int value) { return CinemaUi.dp(this, value); }

    /** A short message over whatever is on screen. */
    void notice(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** The watched marker key of a VOD resume key. */
    static String vodWatchedKey(String resumeKey) { return VodTimes.watchedKey(resumeKey); }

    /**
     * The archive identity of the current provider login (32 lowercase hex), "" when none is
     * saved.
     */
    String providerSourceIdentity() {
        CredentialStore.Credentials credentials = providerCredentials.current();
        if (credentials.isEmpty()) return "";
        try {
            return ProviderPreferenceArchive.identity(credentials);
        } catch (Exception noDigest) {
            return "";
        }
    }
}
