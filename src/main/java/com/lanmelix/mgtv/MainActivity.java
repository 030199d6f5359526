package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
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
        renderGuide();
        lastInteraction = SystemClock.elapsedRealtime();
        startUpkeep();
        if (HouseholdClient.get(this).cachedAccessReady()) afterAccount();
        else showAccount();
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStarted = true;
        handler.postDelayed(idleReturn, IDLE_RETURN_MS);
        startToolTimers();
    }

    @Override
    protected void onStop() {
        activityStarted = false;
        handler.removeCallbacks(idleReturn);
        stopToolTimers();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        serverIo.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        MemoryReport.warning(level);
    }

    /** The full-screen layers: the player under the guide. */
    private void buildScreen() {
        root = new FrameLayout(this);
        root.setBackgroundColor(CinemaUi.BG);
        getLayoutInflater().inflate(R.layout.mg_player, root, true);
        guide = new LinearLayout(this);
        guide.setOrientation(LinearLayout.VERTICAL);
        int inset = getResources().getDimensionPixelSize(R.dimen.mg_tv_inset_horizontal);
        guide.setPadding(inset, dp(24), inset, dp(16));
        guide.setBackgroundColor(CinemaUi.SHADE);
        guide.addView(CinemaUi.eyebrow(this, "MG Media"));
        guide.addView(CinemaUi.heading(this, "Live guide", 26));
        guideStatus = CinemaUi.text(this, "", 16, false, CinemaUi.MUTED);
        guide.addView(guideStatus);
        ScrollView scroll = new ScrollView(this);
        guideRows = new LinearLayout(this);
        guideRows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(guideRows);
        guide.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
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
        guide.setVisibility(View.VISIBLE);
        int last = indexOf(prefs.getString("last_channel", ""));
        if (last >= 0) selected = last;
        else if (!lineup.isEmpty() && selected < 0) selected = 0;
        renderGuide();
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

    void renderGuide() {
        guideRows.removeAllViews();
        guideStatus.setText(lineup.isEmpty()
                ? (hasSource() ? "No channels in your lineup. Choose channels in Settings."
                        : "Connect a TV source to see your channels.")
                : lineup.size() + (lineup.size() == 1 ? " channel" : " channels"));
        for (int i = 0; i < lineup.size(); i++) {
            Channel channel = lineup.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setFocusable(true);
            row.setBackground(getDrawable(R.drawable.mg_guide_row));
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            TextView number = CinemaUi.text(this, channel.number, 16, true, CinemaUi.GOLD);
            row.addView(number, new LinearLayout.LayoutParams(dp(64), -2));
            row.addView(CinemaUi.text(this, channel.name, 18, true, CinemaUi.TEXT),
                    new LinearLayout.LayoutParams(0, -2, 1));
            final int index = i;
            row.setOnFocusChangeListener((v, focused) -> { if (focused) selected = index; });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(4);
            guideRows.addView(row, params);
        }
        if (selected >= 0 && selected < guideRows.getChildCount()) guideRows.getChildAt(selected).requestFocus();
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

    /** The preference under which the live player keeps DailyScorecard.encode(). */
    static final String SCORECARD = "daily_scorecard";
    /** A scrubbed note of the last uncaught error, for Support tools. */
    static final String LAST_CRASH = "last_crash";
    /** Set once per process: the crash note wraps the default handler only once. */
    private static boolean crashNotes;

    /** The Settings page while it shows; a finished update check refreshes it. */
    SettingsHome settingsHome;
    /** The section Settings last showed; it reopens there. */
    int settingsSection;
    /** True when the last update check asked from Settings could not reach the update site. */
    boolean updateCheckFailed;

    /**
     * Upkeep at start: the crash note, the request name chosen in Settings and, off the UI thread,
     * the old live-history cleanup, the day's metadata refresh and finished update downloads.
     */
    void startUpkeep() {
        Context app = getApplicationContext();
        noteCrashes(app);
        RequestName.set(prefs.getBoolean(RequestName.PREF, false));
        Thread upkeep = new Thread(() -> {
            try {
                LegacyLiveHistoryCleanup.run(app);
            } catch (RuntimeException failed) {
                PlaybackDiagnostics.event(app, "legacy_history_cleanup_failed", null, failed);
            }
            MetadataFill.get(app).dailyRefresh();
            if (BuildConfig.SELF_UPDATE && !UpdateInstaller.busy()) UpdateInstaller.deleteOldDownloads(app);
        }, "mgtv-start-upkeep");
        upkeep.setPriority(Thread.MIN_PRIORITY);
        upkeep.setDaemon(true);
        upkeep.start();
    }

    /**
     * Keeps a scrubbed note of an uncaught error (where it happened and its stack) before the
     * previous handler ends the app.
     */
    static void noteCrashes(Context app) {
        synchronized (MainActivity.class) {
            if (crashNotes) return;
            crashNotes = true;
        }
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                StackTraceElement[] trace = error.getStackTrace();
                String where = ReportText.systemOnly(trace) ? ReportText.systemPhase(trace)
                        : ReportText.appFrame(trace);
                // commit: the process ends right after this.
                SplitPreferences.of(app).edit().putString(LAST_CRASH, System.currentTimeMillis() + " "
                        + where + "\n" + ReportText.stack(error, 8)).commit();
            } catch (Throwable ignored) {
                // The note never stands in the way of the crash itself.
            }
            if (previous != null) previous.uncaughtException(thread, error);
            else error.printStackTrace();
        });
    }

    /** The app's own checks while it is in front: the update check and the memory sample. */
    void startToolTimers() {
        if (BuildConfig.SELF_UPDATE) handler.post(updateCheck);
        handler.postDelayed(memorySample, MemoryReport.SAMPLE_EVERY_MS);
    }

    void stopToolTimers() {
        handler.removeCallbacks(updateCheck);
        handler.removeCallbacks(memorySample);
    }

    /** Asks the update site when a check is due, then every CHECK_EVERY_MS. */
    final Runnable updateCheck = new Runnable() {
        @Override public void run() {
            UpdateCheck.refresh(MainActivity.this, false, ok -> {
                if (ok && activityStarted && UpdateCheck.shouldAnnounce(MainActivity.this)) announceUpdate();
            });
            handler.postDelayed(this, UpdateCheck.CHECK_EVERY_MS);
        }
    };

    final Runnable memorySample = new Runnable() {
        @Override public void run() {
            MemoryReport.sample(getApplicationContext(), "running");
            handler.postDelayed(this, MemoryReport.SAMPLE_EVERY_MS);
        }
    };

    /** The remote's Settings key opens Settings. */
    boolean settingsKey(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_SETTINGS) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) showSettings();
        return true;
    }

    /** Settings: its sections on the left, each row opens its page or changes its value. */
    void showSettings() {
        List<SettingsHome.Section> sections = new ArrayList<>();
        sections.add(new SettingsHome.Section("TV Sources", "How this TV reaches your TV service", "tv", () -> {
            List<SettingsHome.Row> rows = new ArrayList<>();
            rows.add(new SettingsHome.Row("Connections in your plan",
                    "How many channels can play or record at once", String.valueOf(prefs.getInt("connection_budget", 1)),
                    false, null));
            rows.add(toggle("Play live channels as TS", "Uses the provider's direct TS stream instead of HLS",
                    "live_direct_ts", false, "On", "Off", false));
            boolean vlc = prefs.getBoolean(RequestName.PREF, false);
            rows.add(new SettingsHome.Row("Video requests", "How this TV names itself to your provider",
                    vlc ? "VLC" : "MG Media", false, () -> {
                prefs.edit().putBoolean(RequestName.PREF, !vlc).apply();
                RequestName.set(!vlc);
                PlaybackDiagnostics.event(this, "request_name_changed vlc=" + !vlc, null, null);
            }));
            return rows;
        }));
        sections.add(new SettingsHome.Section("Channels & Guide", "Your channels and their listings", "guide", () -> {
            List<SettingsHome.Row> rows = new ArrayList<>();
            rows.add(toggle("Check channel quality when idle", "Tests each channel's picture while the TV rests",
                    "quality_auto_scan", true, "On", "Off", false));
            return rows;
        }));
        sections.add(new SettingsHome.Section("Picture & Sound", "Fill the screen, frame rate, captions", "fullscreen", () -> {
            List<SettingsHome.Row> rows = new ArrayList<>();
            rows.add(toggle("Fill the screen", "Zooms past black bars around the picture",
                    "auto_fill_borders", true, "Automatic", "Off", false));
            rows.add(toggle("Match frame rate", "Switches the TV to the channel's frame rate for smooth motion",
                    "match_frame_rate", false, "On", "Off", false));
            rows.add(toggle("Match resolution", "Switches the TV to the channel's resolution",
                    "match_source_resolution", false, "On", "Off", false));
            rows.add(toggle("Captions", "Shows captions when a channel sends them",
                    "cc_enabled", false, "On", "Off", true));
            float size = CaptionSize.clamp(prefs.getFloat("caption_size_percent", 100f));
            rows.add(new SettingsHome.Row("Caption size", "75% to 150%", Math.round(size) + "%", true, () -> prefs.edit()
                    .putFloat("caption_size_percent", size >= 150f ? 75f : CaptionSize.clamp(size + 25f)).apply()));
            rows.add(toggle("Captions where the broadcaster puts them", "Otherwise captions stay at the bottom",
                    "caption_follow_broadcast", true, "On", "Off", true));
            rows.add(toggle("Speech captions", "Makes captions from speech when a channel has none",
                    "speech_captions_enabled", false, "On", "Off", true));
            return rows;
        }));
        sections.add(new SettingsHome.Section("Account", "Membership and this TV", "lock", () -> {
            List<SettingsHome.Row> rows = new ArrayList<>();
            rows.add(new SettingsHome.Row("Account & Subscription", "Pair this TV, membership, sign out", "",
                    false, this::showAccount));
            return rows;
        }));
        sections.add(new SettingsHome.Section("Profiles", "Who's watching", "home", () -> {
            List<SettingsHome.Row> rows = new ArrayList<>();
            rows.add(new SettingsHome.Row("Who's watching", "Switch or manage profiles", profiles.activeName(),
                    false, () -> showProfiles(null)));
            return rows;
        }));
        sections.add(new SettingsHome.Section("Check internet speed", "Is this TV's internet fast enough?", "timer", () -> {
            List<SettingsHome.Row> rows = new ArrayList<>();
            List<SpeedTest.Result> history = SpeedTest.decode(prefs.getString(SpeedTestPanel.HISTORY_KEY, ""));
            rows.add(new SettingsHome.Row("Check internet speed", "About 20 seconds; runs only when you press Start",
                    history.isEmpty() ? "Not checked yet" : SpeedTest.mbps(history.get(0).down) + " Mbit/s · "
                            + SpeedTest.age(System.currentTimeMillis() - history.get(0).at),
                    false, this::showSpeedTest));
            return rows;
        }));
        if (BuildConfig.SELF_UPDATE) sections.add(new SettingsHome.Section("Updates", "Keep MG Media up to date", "restart", () -> {
            List<SettingsHome.Row> rows = new ArrayList<>();
            boolean available = UpdateCheck.available(this);
            rows.add(new SettingsHome.Row("MG Media updates",
                    available ? "Choose to download and install it" : updateCheckFailed
                            ? "The update site could not be reached. Try again later." : "Checked every 30 minutes",
                    UpdateCheck.label(this), false, () -> {
                if (UpdateCheck.available(this)) installUpdate();
                else checkForUpdate();
            }));
            rows.add(new SettingsHome.Row("This version", BuildConfig.VERSION_NAME,
                    String.valueOf(BuildConfig.VERSION_CODE), false, null));
            return rows;
        }));
        sections.add(new SettingsHome.Section("Help", "Quick answers, report a problem", "help", () -> {
            List<SettingsHome.Row> rows = new ArrayList<>();
            rows.add(new SettingsHome.Row("Help", "Answers that work without the internet", "", false, this::showHelp));
            return rows;
        }));
        sections.add(new SettingsHome.Section("Support tools", "Figures from this TV for support", "info", () -> {
            List<SettingsHome.Row> rows = new ArrayList<>();
            rows.add(new SettingsHome.Row("Support tools", "Memory, playback, network and storage", "", false,
                    this::showSupportTools));
            return rows;
        }));
        SettingsHome home = new SettingsHome(this, "Rows marked This profile apply to " + profiles.activeName() + ".",
                sections, settingsSection);
        settingsHome = home;
        home.dialog.setOnDismissListener(closed -> {
            settingsSection = home.selected();
            if (settingsHome == home) settingsHome = null;
        });
    }

    /** A row that flips a yes/no setting; its value holds after a restart. */
    SettingsHome.Row toggle(String title, String detail, String key, boolean fallback, String on, String off,
                            boolean thisProfile) {
        boolean value = prefs.getBoolean(key, fallback);
        return new SettingsHome.Row(title, detail, value ? on : off, thisProfile,
                () -> prefs.edit().putBoolean(key, !value).apply());
    }

    void showHelp() {
        new HelpPage(this, this::showSupportTools).show();
    }

    void showSpeedTest() {
        new SpeedTestPanel(this, prefs, SpeedTestRunner.SERVER).show();
    }

    /**
     * Support tools: figures from this run. The memory report, the day's lookups and the saved
     * playback events are read on the memory worker and take the first row's place when ready.
     */
    void showSupportTools() {
        Context app = getApplicationContext();
        ArrayList<SettingsPanel.Item> items = new ArrayList<>();
        items.add(new SettingsPanel.Item("Memory", "Measuring…", () -> { }));
        items.add(new SettingsPanel.Item("Network use", NetworkGate.reportLine(), () -> { }));
        items.add(new SettingsPanel.Item("Settings storage", SplitPreferences.meterText(this), () -> { }));
        List<DailyScorecard.Day> days = DailyScorecard.decode(prefs.getString(SCORECARD, "")).newestFirst();
        for (DailyScorecard.Day day : days) {
            String warnings = day.warnings();
            items.add(new SettingsPanel.Item("Watching " + DailyScorecard.dayLabel(day.day)
                    + (day.metTarget() ? " ✓" : ""), day.line() + (warnings.isEmpty() ? "" : " · " + warnings), () -> { }));
        }
        if (days.isEmpty()) items.add(new SettingsPanel.Item("Watching by day", "Nothing watched yet", () -> { }));
        String crash = prefs.getString(LAST_CRASH, "");
        if (!crash.isEmpty()) {
            String[] note = crash.split("\n", 2);
            int space = note[0].indexOf(' ');
            String when;
            try {
                when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        .format(new Date(Long.parseLong(note[0].substring(0, space))));
            } catch (RuntimeException unreadable) {
                when = "";
            }
            items.add(new SettingsPanel.Item("Last unexpected close" + (when.isEmpty() ? "" : " · " + when),
                    ReportText.scrub(note[0].substring(space + 1) + (note.length > 1 ? " · " + note[1].split("\n")[0] : ""), 300),
                    () -> { }));
        }
        SettingsPanel panel = new SettingsPanel(this, "Support tools", "Figures from this TV, for support",
                items.toArray(new SettingsPanel.Item[0]));
        MemoryReport.build(app, this, rows -> {
            String usage = MetadataFill.get(app).usageLine(DailyScorecard.dayKey(System.currentTimeMillis(), TimeZone.getDefault()));
            String[] events = ReportText.scrub(PlaybackDiagnostics.recent(app), Integer.MAX_VALUE).split("\n");
            runOnUiThread(() -> {
                boolean focused = panel.body.getChildAt(0).hasFocus();
                panel.body.removeViewAt(0);
                int at = 0;
                for (String[] row : rows) panel.body.addView(panel.row(new SettingsPanel.Item(row[0], row[1], () -> { })), at++);
                panel.body.addView(panel.row(new SettingsPanel.Item("Picture and detail lookups today",
                        usage.isEmpty() ? "None today" : usage, () -> { })), at++);
                int saved = events.length == 1 && events[0].isEmpty() ? 0 : events.length;
                panel.body.addView(panel.row(new SettingsPanel.Item("Playback events",
                        saved + (saved == 1 ? " event" : " events") + " kept on this TV",
                        () -> showPlaybackEvents(events))), at);
                if (focused) panel.body.getChildAt(0).requestFocus();
            });
        });
    }

    /** The saved playback events, newest first. */
    void showPlaybackEvents(String[] events) {
        ArrayList<SettingsPanel.Item> items = new ArrayList<>();
        for (int i = events.length - 1; i >= 0; i--) {
            if (events[i].isEmpty()) continue;
            int space = events[i].indexOf(' ');
            String when;
            try {
                when = MemoryReport.clock(Long.parseLong(events[i].substring(0, space)));
            } catch (RuntimeException noTime) {
                when = "";
            }
            items.add(new SettingsPanel.Item(when, events[i].substring(space + 1), () -> { }));
        }
        if (items.isEmpty()) items.add(new SettingsPanel.Item("No events yet", "", () -> { }));
        new SettingsPanel(this, "Playback events", "What playback did recently, newest first",
                items.toArray(new SettingsPanel.Item[0]));
    }

    /** Asks the update site now; the result shows in Settings › Updates. */
    void checkForUpdate() {
        UpdateCheck.refresh(this, true, ok -> {
            updateCheckFailed = !ok;
            if (settingsHome != null) settingsHome.refresh();
            notice(!ok ? "The update site could not be reached. Try again later."
                    : UpdateCheck.available(this) ? "MG Media " + UpdateCheck.latest(this) + " is available."
                    : "MG Media is up to date.");
        });
    }

    /** Once a day at most: a newer version is ready. */
    void announceUpdate() {
        UpdateCheck.announced(this);
        new CinemaUi.Confirm(this, "Update available")
                .icon("info")
                .message("MG Media " + UpdateCheck.latest(this) + " is ready. It updates in place and keeps your setup.")
                .buttons("Not now", "Update")
                .onAction(this::installUpdate)
                .show();
    }

    /**
     * Downloads the update and hands it to the TV's installer, after asking for the permission to
     * install apps when the TV doesn't give it yet.
     */
    void installUpdate() {
        if (!UpdateInstaller.supported()) {
            notice("Open Downloader, enter " + UpdateCheck.DOWNLOADER_CODE + " and choose Install.");
            return;
        }
        if (UpdateInstaller.busy()) {
            notice("The update is already downloading.");
            return;
        }
        if (!UpdateInstaller.allowedToInstall(this)) {
            new CinemaUi.Confirm(this, "Allow updates")
                    .icon("lock")
                    .message("This TV asks before an app installs its own updates. Allow MG Media in the "
                            + "TV's settings, then choose Update again.")
                    .buttons("Not now", "Open TV settings")
                    .onAction(() -> UpdateInstaller.openInstallPermission(this))
                    .focusAction()
                    .show();
            return;
        }
        CinemaUi.Confirm progress = new CinemaUi.Confirm(this, "Updating MG Media")
                .icon("info")
                .message("The installer opens when the download is ready. You can keep watching.")
                .buttons("Cancel", "Hide")
                .onCancel(UpdateInstaller::cancel);
        progress.show();
        progress.say("Downloading…");
        UpdateInstaller.start(this, updateListener(progress));
    }

    UpdateInstaller.Listener updateListener(CinemaUi.Confirm progress) {
        return new UpdateInstaller.Listener() {
            @Override public void progress(int percent) {
                progress.say(percent < 0 ? "Downloading…" : "Downloaded " + percent + "%");
            }

            @Override public void ready(int version, Runnable handOff) {
                // Set before the hand-off: the installed version reopens the app once.
                prefs.edit().putBoolean("self_update_reopen", true).commit();
                handOff.run();
            }

            @Override public void installerOpened() {
                if (progress.dialog.isShowing()) progress.dialog.dismiss();
            }

            @Override public void failed(String message) {
                prefs.edit().remove("self_update_reopen").apply();
                if (progress.dialog.isShowing()) progress.say(message);
                else notice(message);
            }
        };
    }

    // ---- Transfer, sync, phone remote (J51-J54) ----

    // ---- Keys, dialogs and shared helpers ----

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) lastInteraction = SystemClock.elapsedRealtime();
        if (consumeWakeKey(event)) return true;
        if (settingsKey(event)) return true;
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
