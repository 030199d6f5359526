package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
        verifyParentPinsWithHousehold();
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
        if (HouseholdClient.get(this).cachedAccessReady()) afterAccount();
        else showAccount(this::afterAccount);
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStarted = true;
        handler.postDelayed(idleReturn, IDLE_RETURN_MS);
        if (account != null) account.onHostStart();
    }

    @Override
    protected void onStop() {
        activityStarted = false;
        handler.removeCallbacks(idleReturn);
        if (account != null) account.onHostStop();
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

    /** The account page, opened from another page: closing it returns there. */
    void showAccount() { showAccount(null); }

    /**
     * The account page; at start it comes first while this TV has no verified access. then runs
     * once when the page closes or hands off: when access is ready, or at a first start (no source
     * yet) as soon as the pairing is verified, on to source setup.
     */
    void showAccount(Runnable then) {
        HouseholdPanel panel = new HouseholdPanel(this, this::afterAccount);
        account = panel;
        Runnable ready = () -> {
            panel.dialog.dismiss();
            if (then != null) then.run();
        };
        panel.onAccessReady = ready;
        if (then != null && !hasSource()) panel.onPairingReady = ready;
        // The page dismisses itself before switching; its close then leads nowhere else.
        panel.onSwitchProfile = () -> {
            panel.onClosed = null;
            showProfiles(this::openGuide);
        };
        panel.onClosed = then;
        panel.show();
        // The service address is behind Advanced account setup, below Help.
        LinearLayout actions = (LinearLayout) panel.helpButton.getParent();
        actions.addView(panel.action("settings", "Advanced account setup", panel::advanced),
                actions.indexOfChild(panel.helpButton) + 1);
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
            keepProfileSources();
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

    /** The account page last shown; it follows this activity's stop and start. */
    HouseholdPanel account;
    /** "Who's watching" while it is open; it redraws when profiles change underneath it. */
    ProfilePanel profilePanel;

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

    /**
     * Call after a TV source connects: the account service learns of it (the trial begins with the
     * first provider) and an open account page checks again.
     */
    void sourceConnected() {
        HouseholdClient.get(this).providerConnected();
        if (account != null) account.refresh();
    }

    /** A parent PIN the household account accepts also unlocks this TV's profiles. */
    void verifyParentPinsWithHousehold() {
        HouseholdClient client = HouseholdClient.get(this);
        UserProfiles.householdVerifier = pin -> {
            try {
                client.request("family/parent/unlock", new JSONObject().put("pin", pin));
                return true;
            } catch (Exception refused) {
                return false;
            }
        };
    }

    /** Opens "Who's watching"; after runs once a profile has been switched to. */
    void showProfiles(Runnable after) {
        UserProfiles viewers = new UserProfiles(SplitPreferences.of(this));
        profilePanel = new ProfilePanel(this, viewers, new ProfilePanel.Host() {
            @Override public void switchTo(String profile) { protectedSwitchTo(profile, "", ""); }

            @Override public void protectedSwitchTo(String profile, String parentPin, String profilePin) {
                viewers.switchTo(profile, parentPin, profilePin);
                profileChanged();
                if (after != null) after.run();
            }

            @Override public void choices(String kind, ProfilePanel.Result<List<ProfilePanel.Choice>> done) {
                if (kind.equals("channels")) done.accept(channelChoices());
                else vodCategoryChoices(kind.equals("series"), done);
            }

            @Override public void changed() { profileChanged(); }

            @Override public void approvalsChanged(String profile, String kind) {
                if (profile.equals(profiles.activeId())) profileChanged();
            }

            @Override public void removed(String profile) { viewers.delete(profile); }

            @Override public void userSettings() { notice("Settings open from the guide's menu."); }

            @Override public void familyProfiles(ProfilePanel.Result<List<ProfilePanel.FamilyChoice>> done,
                    ProfilePanel.Result<String> failed) {
                householdKids(done, failed);
            }

            @Override public View logo(ProfilePanel.Choice item) {
                for (Channel channel : catalog) {
                    if (channel.id.equals(item.id) && channel.name.equals(item.name)) {
                        return NativeLogoCache.view(MainActivity.this, channel.logo.isEmpty()
                                ? Collections.<String>emptyList() : Collections.singletonList(channel.logo), channel.name);
                    }
                }
                return null;
            }
        });
        profilePanel.show();
    }

    /** Reloads what depends on the active profile. */
    void profileChanged() {
        loadLineup();
        renderGuide();
        if (profilePanel != null) profilePanel.refresh();
    }

    /**
     * The channels a parent may approve for a Kids profile: the chosen channels of the lineup,
     * whoever is watching, and never an adult channel.
     */
    List<ProfilePanel.Choice> channelChoices() {
        Set<String> chosen = prefs.getStringSet("selected_channels", null);
        Set<String> adult = prefs.getStringSet("adult_channel_ids", Collections.emptySet());
        ArrayList<ProfilePanel.Choice> choices = new ArrayList<>();
        for (Channel channel : catalog) {
            if ((chosen == null || chosen.contains(channel.id)) && !adult.contains(channel.id)) {
                choices.add(new ProfilePanel.Choice(channel.id, channel.name));
            }
        }
        return choices;
    }

    /** The provider's movie or series categories; none when the provider can't be reached. */
    void vodCategoryChoices(boolean series, ProfilePanel.Result<List<ProfilePanel.Choice>> done) {
        CredentialStore.Credentials credentials = providerCredentials.current();
        if (credentials.isEmpty()) {
            done.accept(Collections.emptyList());
            return;
        }
        try {
            serverIo.execute(() -> {
                ArrayList<ProfilePanel.Choice> choices = new ArrayList<>();
                try (VodCatalog vod = new VodCatalog(getCacheDir(), credentials)) {
                    for (VodCatalog.Item item : vod.categories(series)) choices.add(new ProfilePanel.Choice(item.id, item.name));
                } catch (Exception unavailable) {
                    choices.clear();
                }
                runOnUiThread(() -> done.accept(choices));
            });
        } catch (RejectedExecutionException busy) {
            done.accept(Collections.emptyList());
        }
    }

    /** The household's Kids profiles from the account service, for linking to a profile here. */
    void householdKids(ProfilePanel.Result<List<ProfilePanel.FamilyChoice>> done, ProfilePanel.Result<String> failed) {
        HouseholdClient client = HouseholdClient.get(this);
        try {
            client.io.execute(() -> {
                try {
                    String household = client.request("me", null).getJSONObject("account").getString("id");
                    JSONArray rows = client.request("family/profiles", null).getJSONArray("profiles");
                    ArrayList<ProfilePanel.FamilyChoice> kids = new ArrayList<>();
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        if ("kids".equals(row.optString("kind"))) {
                            kids.add(new ProfilePanel.FamilyChoice(row.getString("id"), row.optString("name"), household));
                        }
                    }
                    runOnUiThread(() -> done.accept(kids));
                } catch (Exception error) {
                    String message = error instanceof HouseholdClient.RequestFailure ? error.getMessage()
                            : "Refresh Account & Subscription before linking household Kids controls.";
                    runOnUiThread(() -> failed.accept(message));
                }
            });
        } catch (RejectedExecutionException busy) {
            failed.accept("Account check is busy. Try again shortly.");
        }
    }

    /**
     * Keeps current what the profile checks compare against: the content and household source
     * (the provider login's identity) and the catalogue's adult channels, which a Kids profile
     * never sees.
     */
    void keepProfileSources() {
        String source = providerSourceIdentity();
        HashSet<String> adult = new HashSet<>();
        for (Channel channel : catalog) {
            if (AdultChannelPolicy.restricted(channel.providerName, channel.category, false)) adult.add(channel.id);
        }
        if (source.equals(prefs.getString("profile_content_source", ""))
                && source.equals(prefs.getString("profile_family_source", ""))
                && adult.equals(prefs.getStringSet("adult_channel_ids", Collections.emptySet()))) return;
        prefs.edit().putString("profile_content_source", source).putString("profile_family_source", source)
                .putStringSet("adult_channel_ids", adult).apply();
    }

    // ---- Kids: hub, access, allowance, approvals (J41-J44) ----

    // ---- Settings and tools (J46-J50, J55) ----

    // ---- Transfer, sync, phone remote (J51-J54) ----

    // ---- Keys, dialogs and shared helpers ----

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) lastInteraction = SystemClock.elapsedRealtime();
        if (consumeWakeKey(event)) return true;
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
