package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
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
        else showAccount();
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStarted = true;
        handler.postDelayed(idleReturn, IDLE_RETURN_MS);
        startProviderShare();
    }

    @Override
    protected void onStop() {
        activityStarted = false;
        handler.removeCallbacks(idleReturn);
        stopProviderShare();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (sourceUi != null) sourceUi.close();
        if (sourceSetup != null) sourceSetup.close();
        serverIo.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sourceFileChosen(requestCode, resultCode, data);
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
        if (!hasSource()) { connectSource(); return; }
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

    /** Request code of the file picker a source import opens (J4). */
    static final int PICK_SOURCE_FILE = 4104;

    /** The source setup page while one is open (J3-J5). */
    SourceImportSetup sourceSetup;
    /** Host of source setup and TV-service sign-in; made on first use. */
    SourceSetupUi sourceUi;
    /** The "How does this TV get its channels?" page while it shows. */
    AlertDialog sourceChooser;
    /** The helper side of "Copy login from another TV" while this TV is started (J8). */
    ProviderShare.Server providerShare;
    /**
     * Settings sync between TVs (J52 starts and stops it); "Copy login from another TV" asks it for
     * the account's TVs, their home-network addresses and this TV's keys. Null while sync is off.
     */
    SettingsSync sync;

    /**
     * "How does this TV get its channels?" (J2): the first run without a source, and Settings › TV
     * Sources › Add a source. On the first run its pill is Exit.
     */
    void connectSource() {
        if (sourceChooser != null && sourceChooser.isShowing()) return;
        boolean firstRun = !hasSource();
        sourceChooser = SourceChooserPage.show(this, Arrays.asList(
                new SourceChooserPage.Choice("tv", "Your TV service",
                        "Sign in with the server address, username and password your TV service gave you.",
                        () -> sourceUi().accountSetup()),
                new SourceChooserPage.Choice("link", "Playlist or link",
                        "An M3U playlist or stream link, an XMLTV guide, or a file on this TV.",
                        () -> showSourceImport("")),
                new SourceChooserPage.Choice("antenna", "Other connections",
                        "An MG Media Server at home or online.",
                        () -> ServerConnectPage.other(this, this::showServerPairing))),
                firstRun, firstRun ? this::finish : null);
    }

    SourceSetupUi sourceUi() {
        if (sourceUi == null) sourceUi = new SourceSetupUi();
        return sourceUi;
    }

    /** The playlist-or-link page (J3), with address filled in when given. */
    void showSourceImport(String address) {
        if (sourceSetup != null) sourceSetup.close();
        sourceSetup = null;
        try {
            sourceSetup = new SourceImportSetup(this, sourceUi(), new ImportedSources(this));
        } catch (Exception unreadable) {
            PlaybackDiagnostics.event(this, "imported_sources_unreadable", null, unreadable);
            notice("Saved sources could not be opened. Try again.");
            return;
        }
        sourceSetup.show(address);
    }

    /** The picked file (J4): keeps read access to it and hands it to the setup page. */
    void sourceFileChosen(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_SOURCE_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri file = data.getData();
        try {
            // A refresh reads the same file again later.
            getContentResolver().takePersistableUriPermission(file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException notPersistable) {
            PlaybackDiagnostics.event(this, "source_file_permission_not_kept", null, notPersistable);
        }
        // A closed page ignores everything, so a new one reads the file.
        if (sourceSetup == null || sourceSetup.closed) showSourceImport("");
        if (sourceSetup != null) sourceSetup.file(file);
    }

    /**
     * Settings › TV Sources: adding a source, logins on this household's TVs, the local area, the
     * connections in the plan, the MG Media Server and the provider check.
     */
    void showTvSources() {
        CredentialStore.Credentials account = providerCredentials.current();
        String zip = prefs.getString("home_zip", "");
        new SettingsPanel(this, "TV Sources", account.isEmpty() ? "No TV service signed in"
                : "Signed in to " + Uri.parse(account.base).getHost(),
                new SettingsPanel.Item("Add a source", "Your TV service, a playlist or link, or other connections",
                        this::connectSource),
                new SettingsPanel.Item("TV-service logins", "Copy a login from another TV in your home",
                        this::showProviderLogins),
                new SettingsPanel.Item("Local area", zip.isEmpty() ? "Not set" : "ZIP " + zip, this::showLocalArea),
                new SettingsPanel.Item("Connections in your plan", String.valueOf(prefs.getInt("connection_budget", 1)),
                        this::chooseConnections),
                new SettingsPanel.Item("MG Media Server", prefs.getString("mgtv_server_url", "").isEmpty()
                        ? "Not paired" : prefs.getString("mgtv_server_url", ""), this::showServerPairing),
                new SettingsPanel.Item("Why isn't my TV service playing?", "Check your network and TV service step by step",
                        () -> showProviderCheck(null)));
    }

    /** How many streams the TV-service plan allows at once (connection_budget). */
    void chooseConnections() {
        new FullScreenDialog.Builder(this).setTitle("Connections in your plan")
                .setItems(new String[] {"1", "2", "3", "4"}, (d, which) ->
                        prefs.edit().putInt("connection_budget", which + 1).apply())
                .setNegativeButton("Back", null).show();
    }

    /**
     * Host of the source setup page and of TV-service sign-in (J3-J6): the account page with the
     * phone QR, the sign-in with its smart lineup, and the saves.
     */
    final class SourceSetupUi implements SourceImportSetup.Host {
        static final String LOGIN_REFUSED = "Your TV service didn't accept this username and password. "
                + "Check them (capital letters matter) and try again. Existing setup is unchanged.";
        static final ProviderSetupRequest.Progress QUIET = (done, total) -> { };

        /** The account page's phone session, kept open to show the phone how setup goes. */
        PhoneSetupServer phone;
        AlertDialog accountPage, progressPage;
        TextView progressTitle, progressStatus;
        /** The sign-in in progress; a newer one or a cancel makes its results stale. */
        ProviderSetupRequest request;
        /** The provider's live channels as saved rows ("channels"), filled by start's worker. */
        ArrayList<JSONObject> channels = new ArrayList<>();
        SmartLineupPlan plan;
        /** Home ZIP and connections entered with the login; null when none were. */
        SourceSetupDetails details;
        /** This TV's archived setup of the provider, as prepared for its new channels. */
        JSONObject prepared = new JSONObject();
        /** The lineup the sign-in replaces, archived under the outgoing provider. */
        List<Channel> outgoingCatalog = Collections.emptyList(), outgoingLineup = Collections.emptyList();

        @Override public int connections() { return prefs.getInt("connection_budget", 1); }

        @Override public void account(SourceConnection connection, SourceSetupDetails details) {
            this.details = details;
            start(Uri.parse(connection.address).getHost(), connection.address, connection.user, connection.password);
        }

        /** The TV-service page: the phone QR, or typing the details with the remote. */
        @Override public void accountSetup() {
            closePhone();
            FrameLayout root = CinemaUi.screen(MainActivity.this, false);
            LinearLayout body = new LinearLayout(MainActivity.this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setGravity(Gravity.CENTER_HORIZONTAL);
            root.addView(body, new FrameLayout.LayoutParams(dp(760), -2, Gravity.CENTER));
            body.addView(CinemaUi.eyebrow(MainActivity.this, "TV Sources"));
            body.addView(CinemaUi.heading(MainActivity.this, "Sign in to your TV service", 28));
            TextView sub = CinemaUi.text(MainActivity.this, "Scan with your phone's camera and enter the server address, "
                    + "username and password there. They go straight to this TV.", 14, false, CinemaUi.MUTED);
            sub.setGravity(Gravity.CENTER);
            body.addView(sub);
            ImageView qr = new ImageView(MainActivity.this);
            qr.setBackground(CinemaUi.shape(MainActivity.this, 0xFFFFFFFF, 0xFFFFFFFF, 0, 12));
            qr.setPadding(dp(8), dp(8), dp(8), dp(8));
            qr.setContentDescription("QR code for entering your TV service on your phone");
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(192), dp(192));
            qrParams.topMargin = dp(20);
            body.addView(qr, qrParams);
            TextView note = CinemaUi.text(MainActivity.this, "", 13, false, CinemaUi.MUTED);
            note.setGravity(Gravity.CENTER);
            note.setPadding(0, dp(10), 0, 0);
            body.addView(note);
            LinearLayout actions = new LinearLayout(MainActivity.this);
            actions.setPadding(0, dp(20), 0, 0);
            Button type = CinemaUi.pill(MainActivity.this, "Type with the remote", true);
            Button back = CinemaUi.pill(MainActivity.this, "Back", false);
            LinearLayout.LayoutParams typeParams = new LinearLayout.LayoutParams(-2, dp(42));
            typeParams.rightMargin = dp(12);
            actions.addView(type, typeParams);
            actions.addView(back, new LinearLayout.LayoutParams(-2, dp(42)));
            body.addView(actions);
            AlertDialog page = CinemaUi.page(MainActivity.this, root, false);
            accountPage = page;
            page.setOnCancelListener(d -> closePhone());
            back.setOnClickListener(v -> { page.dismiss(); closePhone(); });
            type.setOnClickListener(v -> { page.dismiss(); closePhone(); showSourceImport(""); });
            type.requestFocus();
            try {
                PhoneSetupServer session = new PhoneSetupServer(PhoneSetupServer.lanAddress(), values -> {
                    runOnUiThread(() -> { if (phone != null && page.isShowing()) received(values); });
                    return true;
                });
                phone = session;
                session.observe((event, status) -> PlaybackDiagnostics.event(MainActivity.this,
                        "provider_setup_" + event + " http=" + status, null, null));
                session.afterSubmission(() -> runOnUiThread(() ->
                        note.setText("Details received from your phone. Connecting…")));
                qr.setImageBitmap(PairingQr.bitmap(session.url()));
                note.setText(QrHelp.text(session.typedUrl(), CinemaUi.GOLD));
            } catch (Exception noNetwork) {
                qr.setAlpha(.3f);
                note.setText("The phone option needs this TV on your home Wi-Fi or network. "
                        + "Type your details with the remote instead.");
            }
        }

        /** The phone's form, checked as a typed one: an account signs in, a link goes to the source page. */
        void received(Map<String, String> values) {
            try {
                SourceConnection connection = new SourceConnection(SourceAddress.normalize(values.get("base")),
                        values.get("user"), values.get("pass"));
                SourceSetupDetails entered = new SourceSetupDetails(values.get("zip"), values.get("connections"));
                if (!connection.account) {
                    if (accountPage != null) accountPage.dismiss();
                    closePhone();
                    showSourceImport(connection.address);
                    if (sourceSetup != null) sourceSetup.connect();
                    return;
                }
                if (accountPage != null) accountPage.dismiss();
                if (!entered.homeZip.isEmpty() && confirmArea(entered.homeZip, () -> account(connection, entered))) return;
                account(connection, entered);
            } catch (IllegalArgumentException invalid) {
                phoneFailed();
                notice(invalid.getMessage());
            }
        }

        @Override public String homeZip() { return prefs.getString("home_zip", ""); }

        /** Asks for the home ZIP's local area once (J9); false when it is already confirmed. */
        @Override public boolean confirmArea(String zip, Runnable resume) {
            if (!LocalAreaUi.choice(prefs, zip).isEmpty()) return false;
            LocalAreaUi.confirm(MainActivity.this, prefs, zip, resume);
            return true;
        }

        /** A local M3U or XMLTV file (J4); the result comes to sourceFileChosen. */
        @Override public void chooseFile() {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"audio/x-mpegurl", "audio/mpegurl",
                            "application/x-mpegurl", "application/vnd.apple.mpegurl", "text/xml", "application/xml",
                            "application/gzip", "text/plain", "application/octet-stream"});
            try {
                startActivityForResult(pick, PICK_SOURCE_FILE);
            } catch (ActivityNotFoundException noPicker) {
                notice("This TV has no file picker. Use a playlist link instead.");
            }
        }

        /**
         * An imported source the store has saved: its channels join the lineup under scope
         * import:&lt;id&gt;, their headers are registered and its guide is loaded and matched.
         */
        @Override public void save(JSONObject source, XmltvImporter.Result guide, String guideAddress) throws Exception {
            JSONArray rows = source.getJSONArray("channels");
            ArrayList<String> ids = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ids.add(row.getString("id"));
                JSONObject given = row.optJSONObject("headers");
                if (given == null) continue;
                Map<String, String> headers = new HashMap<>();
                for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    headers.put(key, given.getString(key));
                }
                StreamHeaders.register(row.optString("url"), headers);
            }
            SharedPreferences.Editor editor = prefs.edit();
            Set<String> selectedIds = prefs.getStringSet("selected_channels", null);
            int added = ids.size();
            if (selectedIds != null) {
                added = LineupAdditions.newCount(selectedIds, ids);
                editor.putStringSet("selected_channels", LineupAdditions.merge(selectedIds, ids));
            }
            String zip = source.optString("homeZip");
            if (!zip.isEmpty()) editor.putString("home_zip", zip).putString("smart_market", LocalAreaUi.choice(prefs, zip));
            if (!editor.commit()) throw new IOException("The lineup could not be saved.");
            loadLineup();
            numberBlankChannels();
            if (guide != null) loadXmltvGuide(guide, Collections.singleton("import:" + source.getString("id")));
            renderGuide();
            notice(source.optString("name") + ": " + ids.size() + (ids.size() == 1 ? " channel" : " channels")
                    + (added < ids.size() ? " (" + added + " new)" : "") + (guide == null ? "" : " with its guide"));
            openGuide();
        }

        /**
         * A standalone XMLTV guide: kept as the guide of the imported sources without one, loaded
         * and matched to their channels, or to the TV service's when there are none.
         */
        @Override public void guide(XmltvImporter.Result guide, String address) throws Exception {
            ImportedSources store = new ImportedSources(MainActivity.this);
            JSONArray sources = store.read().getJSONArray("sources");
            Set<String> scopes = new HashSet<>();
            for (int i = 0; i < sources.length(); i++) {
                JSONObject source = sources.getJSONObject(i);
                if (!source.optString("guideAddress").isEmpty()) continue;
                store.guide(source.getString("id"), address);
                scopes.add("import:" + source.getString("id"));
            }
            // Without such a source the guide is for the TV service's channels.
            loadXmltvGuide(guide, scopes.isEmpty() ? Collections.singleton("") : scopes);
            notice("Guide connected: " + guide.stations.size() + " stations.");
            openGuide();
        }

        /** Signs in to a TV-service account (J6): the login, the live catalog and its smart lineup, off the UI thread. */
        void start(String name, String address, String login, String secret) {
            if (request != null) request.cancel();
            request = new ProviderSetupRequest(120_000);
            channels = new ArrayList<>();
            prepared = new JSONObject();
            // The background quality scan waits while a source is being set up.
            prefs.edit().putBoolean("source_setup_pending", true).apply();
            String zip = details == null ? "" : details.homeZip;
            String region = zip.isEmpty() ? prefs.getString("smart_market", "") : LocalAreaUi.choice(prefs, zip);
            plan = new SmartLineupPlan(region);
            showProgress("Connecting to " + name, "Checking your sign-in…");
            if (phone != null) phone.progress(PhoneSetupServer.State.VERIFYING, 0, 0);
            PlaybackDiagnostics.event(MainActivity.this, "provider_setup_start", null, null);
            new Thread(new StartSetupRunnable(this, request, channels, name, address, login, secret, region, plan),
                    "MG-provider-setup").start();
        }

        void lambdaStart(ProviderSetupRequest request, ArrayList<JSONObject> channels, String name, String address,
                         String login, String secret, String region, SmartLineupPlan plan) {
            try {
                String api = address + "/player_api.php?username=" + URLEncoder.encode(login, "UTF-8")
                        + "&password=" + URLEncoder.encode(secret, "UTF-8");
                JSONObject user = new JSONObject(request.get(api, QUIET)).optJSONObject("user_info");
                if (user == null || user.optInt("auth") != 1) throw new ProtocolException(LOGIN_REFUSED);
                stage(request, "Signed in. Loading your channels…");
                Map<String, String> groups = new HashMap<>();
                JSONArray categories = new JSONArray(request.get(api + "&action=get_live_categories", QUIET));
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.optJSONObject(i);
                    if (category != null) groups.put(category.optString("category_id"), category.optString("category_name"));
                }
                JSONArray streams = new JSONArray(request.get(api + "&action=get_live_streams",
                        (done, total) -> request.advance("catalog", (int) (done >> 16))));
                request.beginPreparation();
                stage(request, "Preparing your lineup…");
                ArrayList<Channel> toChannels = new ArrayList<>();
                for (int i = 0; i < streams.length(); i++) {
                    JSONObject stream = streams.optJSONObject(i);
                    if (stream == null || stream.optString("stream_id").isEmpty()) continue;
                    String category = stream.optString("category_id");
                    JSONObject row = new JSONObject().put("id", stream.optString("stream_id"))
                            .put("name", stream.optString("name")).put("epg", stream.optString("epg_channel_id"))
                            .put("number", stream.optString("num")).put("logo", stream.optString("stream_icon"))
                            .put("category", groups.containsKey(category) ? groups.get(category) : "")
                            .put("category_id", category).put("ext", stream.optString("container_extension"))
                            .put("archive", stream.optInt("tv_archive_duration"));
                    channels.add(row);
                    toChannels.add(new Channel(row.getString("id"), row.getString("name"), row.getString("name"),
                            row.getString("epg"), row.getString("number"), "", "", row.getString("logo"),
                            row.getString("category"), row.getString("ext"), row.getInt("archive"),
                            Collections.emptyMap()));
                    request.advance("rows", i);
                    PhoneSetupServer session = phone;
                    if (session != null && i % 500 == 0) session.progress(PhoneSetupServer.State.PREPARING, i, streams.length());
                }
                if (channels.isEmpty()) throw new IOException("No live channels.");
                plan.prepare(channels, request);
                // This TV's archive of the same provider gives its saved lineup back.
                ProviderPreferenceArchive archive = new ProviderPreferenceArchive(MainActivity.this, prefs);
                JSONObject restored = archive.prepare(providerCredentials.current(),
                        new CredentialStore.Credentials(address, login, secret), toChannels);
                boolean remember = restored.optBoolean("own") && archive.hasSavedSelection(restored, profiles.activeId());
                runOnUiThread(() -> { if (request == this.request) prepared = restored; });
                request.check();
                runOnUiThread(new StartSetupCompleteRunnable(this, request, name, address, login, remember, secret));
            } catch (Exception failure) {
                runOnUiThread(() -> failed(request, address, login, "Could not connect", LOGIN_REFUSED.equals(failure.getMessage())
                        ? LOGIN_REFUSED : failure instanceof ConnectException ? SourceSetupFailure.message(failure)
                        : ProviderSetupRequest.error(failure), failure));
            }
        }

        /**
         * The sign-in is ready: the lineup to save is the one this TV remembers for the provider,
         * the current lineup with the provider's new channels, or the smart lineup.
         */
        void lambdaStartComplete(ProviderSetupRequest request, String name, String address, String login,
                                 boolean remember, String secret) {
            if (request != this.request || request.cancelled()) return;
            if (progressPage != null) progressPage.dismiss();
            if (phone != null) phone.progress(PhoneSetupServer.State.READY, channels.size(), channels.size());
            LinkedHashSet<String> all = new LinkedHashSet<>();
            for (JSONObject row : channels) all.add(row.optString("id"));
            Set<String> chosen;
            String label, message;
            Set<String> current = prefs.getStringSet("selected_channels", null);
            CredentialStore.Credentials now = providerCredentials.current();
            boolean same = address.equals(now.base) && login.equals(now.user);
            if (remember) {
                try {
                    chosen = new ProviderPreferenceArchive(MainActivity.this, prefs).reviewSelection(prepared, profiles.activeId());
                } catch (Exception unreadable) {
                    chosen = new HashSet<>();
                }
                if (chosen.isEmpty()) chosen = new LinkedHashSet<>(plan.order);
                label = "Your saved lineup";
                message = "This TV remembers your lineup for " + name + ": " + chosen.size() + " of its "
                        + all.size() + " channels.";
            } else if (same && current != null) {
                Set<String> known = new HashSet<>();
                for (Channel channel : catalog) known.add(channel.id);
                ArrayList<String> fresh = new ArrayList<>();
                for (String id : plan.order) if (!known.contains(id)) fresh.add(id);
                Set<String> kept = new HashSet<>(current);
                kept.retainAll(all);
                int added = LineupAdditions.newCount(kept, fresh);
                chosen = LineupAdditions.merge(kept, fresh);
                label = "Your lineup";
                message = "Your lineup keeps its " + kept.size() + " channels"
                        + (added > 0 ? " and adds " + added + " new from " + name : "") + ".";
            } else {
                chosen = new LinkedHashSet<>(plan.order);
                label = "Recommended lineup";
                message = chosen.size() < all.size()
                        ? "MG Media picked " + chosen.size() + " of the " + all.size() + " channels at " + name
                                + ": the networks people watch most, one copy of each."
                        : "All " + all.size() + " channels at " + name + " are in your lineup.";
            }
            final Set<String> lineupIds = chosen;
            CinemaUi.Confirm review = new CinemaUi.Confirm(MainActivity.this, "Your channels")
                    .icon("tv")
                    .message(message + "\n\nChoose channels any time in Settings › Channels & Guide › Choose channels.")
                    .buttons("Back", "Save " + lineupIds.size() + (lineupIds.size() == 1 ? " channel" : " channels"))
                    .onAction(() -> savePreparedSource(name, address, login, secret, new HashSet<>(lineupIds), true, label))
                    .onCancel(() -> { cancel(); editDetails(address, login); })
                    .focusAction();
            if (lineupIds.size() < all.size()) review.alternative("All " + all.size() + " channels",
                    () -> savePreparedSource(name, address, login, secret, new HashSet<>(all), false, "All channels"));
            review.show();
        }

        /** Saves the reviewed lineup and the login, off the UI thread. */
        void savePreparedSource(String name, String address, String login, String secret, HashSet<String> seen,
                                boolean enabled, String label) {
            outgoingCatalog = new ArrayList<>(catalog);
            outgoingLineup = new ArrayList<>(lineup);
            showProgress("Saving your lineup", label + " · " + seen.size() + (seen.size() == 1 ? " channel" : " channels"));
            new Thread(new SavePreparedFinalRunnable(this, channels, seen, plan, name, address, login, secret,
                    plan.market, enabled, seen.size(), label), "MG-provider-save").start();
        }

        /**
         * The save: the outgoing provider's setup is archived, then the login, the catalog and the
         * lineup keys are written; this provider's own archive, or a settings transfer waiting for a
         * source, is applied over them.
         */
        void lambdaSavePreparedSourceFinal(List<JSONObject> channels, HashSet<String> seen, SmartLineupPlan plan,
                                           String name, String address, String login, String secret, String region,
                                           boolean enabled, int count, String label) {
            ProviderSetupRequest saving = request;
            CredentialStore.Credentials previous = providerCredentials.current();
            CredentialStore.Credentials next = new CredentialStore.Credentials(address, login, secret);
            try {
                ProviderPreferenceArchive archive = new ProviderPreferenceArchive(MainActivity.this, prefs);
                String identity = ProviderPreferenceArchive.identity(next);
                boolean replaced = !previous.isEmpty() && !identity.equals(ProviderPreferenceArchive.identity(previous));
                if (replaced) archive.save(previous, outgoingCatalog, outgoingLineup);
                JSONArray rows = new JSONArray();
                ArrayList<String> order = new ArrayList<>();
                LinkedHashSet<String> ordered = new LinkedHashSet<>();
                if (enabled) for (String id : plan.order) if (seen.contains(id)) ordered.add(id);
                ArrayList<String> provided = new ArrayList<>(), shown = new ArrayList<>();
                Map<String, JSONObject> byId = new HashMap<>();
                for (JSONObject row : channels) {
                    rows.put(row);
                    byId.put(row.optString("id"), row);
                    if (seen.contains(row.optString("id"))) ordered.add(row.optString("id"));
                }
                order.addAll(ordered);
                for (String id : order) {
                    provided.add(byId.get(id).optString("number"));
                    shown.add(enabled ? plan.names.optString(id, byId.get(id).optString("name")) : byId.get(id).optString("name"));
                }
                List<String> assigned = ChannelNumbers.forLineup(provided, shown);
                JSONObject numbers = new JSONObject();
                for (int i = 0; i < order.size(); i++) numbers.put(order.get(i), assigned.get(i));
                JSONObject logins = ProviderList.parse(prefs.getString("provider_list_v1", ""));
                logins.put(identity, new ProviderList.Row(identity, name, System.currentTimeMillis(), true).json());
                SharedPreferences.Editor editor = prefs.edit()
                        .putString("channels", rows.toString())
                        .putStringSet("selected_channels", new HashSet<>(seen))
                        .putString("lineup_order", new JSONArray(order).toString())
                        .putString("lineup_numbers", numbers.toString())
                        .putString("smart_names", enabled ? plan.names.toString() : "{}")
                        .putString("smart_backups", enabled ? plan.backups.toString() : "{}")
                        .putString("smart_market", region)
                        .putString("profile_content_source", identity)
                        .putString("provider_list_v1", logins.toString())
                        .putBoolean("iptv_enabled", true)
                        .putBoolean("source_setup_pending", false);
                if (replaced) {
                    // The outgoing provider's channels leave with it; imported and tuner channels stay.
                    Set<String> favorites = new HashSet<>();
                    for (String id : prefs.getStringSet("favorites", Collections.emptySet())) if (id.contains(":")) favorites.add(id);
                    editor.putStringSet("favorites", favorites).remove("recent_channels");
                    if (!prefs.getString("last_channel", "").contains(":")) editor.remove("last_channel");
                }
                if (details != null) {
                    if (!details.homeZip.isEmpty()) editor.putString("home_zip", details.homeZip);
                    editor.putInt("connection_budget", details.connections);
                }
                if (prepared.optBoolean("own") || prepared.optBoolean("transfer")) archive.apply(prepared, editor, identity, seen);
                providerCredentials.save(next);
                if (!editor.commit()) {
                    providerCredentials.save(previous);
                    throw new IOException("The lineup could not be saved.");
                }
                runOnUiThread(new SavePreparedSourceRunnable(this, enabled, order, replaced, seen, count, label));
            } catch (Exception failure) {
                PlaybackDiagnostics.event(MainActivity.this, "provider_setup_save_failed", null, failure);
                runOnUiThread(() -> failed(saving, address, login, "Could not save your lineup",
                        "Could not save your lineup. Your saved setup is unchanged.", failure));
            }
        }

        /** After the save: the guide shows the new lineup and the first channel. */
        void lambdaSavePreparedSource(boolean enabled, ArrayList<String> rows, boolean force, HashSet<String> seen,
                                      int count, String label) {
            if (progressPage != null) progressPage.dismiss();
            if (phone != null) {
                PhoneSetupServer done = phone;
                done.progress(PhoneSetupServer.State.COMPLETE, count, count);
                // The phone's page reads the result before its session ends.
                handler.postDelayed(() -> { if (phone == done) closePhone(); }, 10_000);
            }
            if (force) selected = -1;
            loadLineup();
            renderGuide();
            HouseholdClient.get(MainActivity.this).providerConnected();
            archiveProvider();
            notice(label + " saved: " + rows.size() + (rows.size() == 1 ? " channel." : " channels."));
            openGuide();
            // The first channel of the lineup starts here once live TV (J11) joins.
        }

        /** The current provider's setup, archived off the UI thread so other TVs can copy its login. */
        void archiveProvider() {
            CredentialStore.Credentials account = providerCredentials.current();
            ArrayList<Channel> all = new ArrayList<>(catalog), shown = new ArrayList<>(lineup);
            try {
                serverIo.execute(() -> {
                    try {
                        new ProviderPreferenceArchive(MainActivity.this, prefs).save(account, all, shown);
                    } catch (Exception failure) {
                        PlaybackDiagnostics.event(MainActivity.this, "provider_archive_failed", null, failure);
                    }
                });
            } catch (RejectedExecutionException busy) {
                PlaybackDiagnostics.event(MainActivity.this, "provider_archive_busy", null, null);
            }
        }

        /** A sign-in or save that went wrong; Edit details returns to the form with the address and username. */
        void failed(ProviderSetupRequest failedRequest, String address, String login, String title, String message,
                    Exception failure) {
            if (failedRequest != request || failedRequest.cancelled()) return;
            PlaybackDiagnostics.event(MainActivity.this, "provider_setup_failed", null, failure);
            prefs.edit().putBoolean("source_setup_pending", false).apply();
            if (progressPage != null) progressPage.dismiss();
            phoneFailed();
            new CinemaUi.Confirm(MainActivity.this, title)
                    .icon("warning")
                    .message(message)
                    .buttons("Back", "Edit details")
                    .onAction(() -> editDetails(address, login))
                    .focusAction()
                    .show();
        }

        void editDetails(String address, String login) {
            showSourceImport(address);
            if (sourceSetup != null) sourceSetup.user.setText(login);
        }

        void showProgress(String title, String status) {
            if (progressPage == null || !progressPage.isShowing()) {
                FrameLayout root = CinemaUi.screen(MainActivity.this, false);
                LinearLayout body = new LinearLayout(MainActivity.this);
                body.setOrientation(LinearLayout.VERTICAL);
                body.setGravity(Gravity.CENTER_HORIZONTAL);
                root.addView(body, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
                body.addView(CinemaUi.eyebrow(MainActivity.this, "TV Sources"));
                progressTitle = CinemaUi.heading(MainActivity.this, title, 28);
                body.addView(progressTitle);
                progressStatus = CinemaUi.text(MainActivity.this, status, 15, false, CinemaUi.MUTED);
                progressStatus.setPadding(0, dp(8), 0, 0);
                body.addView(progressStatus);
                Button cancel = CinemaUi.pill(MainActivity.this, "Cancel", false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(42));
                params.topMargin = dp(24);
                body.addView(cancel, params);
                AlertDialog page = CinemaUi.page(MainActivity.this, root, false);
                progressPage = page;
                page.setOnCancelListener(d -> cancel());
                cancel.setOnClickListener(v -> { page.dismiss(); cancel(); });
                cancel.requestFocus();
            }
            progressTitle.setText(title);
            progressStatus.setText(status);
        }

        /** A step of the sign-in, shown while it is still the current one. */
        void stage(ProviderSetupRequest of, String status) {
            runOnUiThread(() -> {
                if (of == request && progressPage != null && progressPage.isShowing()) progressStatus.setText(status);
            });
        }

        void cancel() {
            if (request != null) request.cancel();
            prefs.edit().putBoolean("source_setup_pending", false).apply();
            phoneFailed();
        }

        void phoneFailed() {
            if (phone == null) return;
            phone.progress(PhoneSetupServer.State.ERROR, 0, 0);
            phone.allowRetry();
        }

        void closePhone() {
            if (phone != null) phone.close();
            phone = null;
        }

        /** Ends what is under way when the activity goes. */
        void close() {
            if (request != null) request.cancel();
            closePhone();
        }
    }

    /**
     * The smart lineup a TV-service login starts with (J6): the recommended networks found among
     * the provider's channels, local stations of the home market first, each network's best copy
     * shown under its network name and its other copies kept as backups. A provider without any
     * recommended network keeps every eligible channel. Adult, other-country, event and 24/7
     * channels and local stations of another market are left out.
     */
    static final class SmartLineupPlan {
        /** The home market ("atlanta-ga"), "" when none is set. */
        final String market;
        /** Channel ids of the lineup, in order. */
        final ArrayList<String> order = new ArrayList<>();
        /** Channel id to the network name it shows (smart_names). */
        final JSONObject names = new JSONObject();
        /** Channel id to the ids of its other copies (smart_backups). */
        final JSONObject backups = new JSONObject();

        SmartLineupPlan(String market) {
            this.market = market == null ? "" : market;
        }

        /** Builds the plan from the provider's channel rows; request is advanced and checked as it goes. */
        void prepare(List<JSONObject> channels, ProviderSetupRequest request) throws Exception {
            request.longStep("smart_lineup", 60_000);
            LineupPatterns.withMemoScope(() -> {
                HashSet<JSONObject> used = new HashSet<>();
                for (JSONObject channel : channels) {
                    if (market.isEmpty() || !eligible(channel) || !LocalStationPolicy.localCandidate(
                            channel.optString("name"), channel.optString("epg"), channel.optString("category"))) continue;
                    used.add(channel);
                    order.add(channel.getString("id"));
                }
                CoreLineupIndex<JSONObject> index = new CoreLineupIndex<>(channels, SmartLineupPlan::network,
                        this::eligible, (done, total) -> { request.advance("smart_lineup", done); request.check(); });
                for (String wanted : RecommendedNetworks.fillOrder()) {
                    String key = wanted.toLowerCase(Locale.US);
                    JSONObject best = index.firstAvailable(key, used);
                    if (best == null) continue;
                    used.add(best);
                    String id = best.getString("id");
                    order.add(id);
                    names.put(id, wanted);
                    JSONArray copies = new JSONArray();
                    for (JSONObject copy; (copy = index.firstAvailable(key, used)) != null; ) {
                        used.add(copy);
                        // An East copy is no stand-in for a West one.
                        if (!StationFeedIdentity.conflict(best.optString("name"), copy.optString("name"))) {
                            copies.put(copy.getString("id"));
                        }
                    }
                    if (copies.length() > 0) backups.put(id, copies);
                }
                if (names.length() == 0) {
                    for (JSONObject channel : channels) {
                        if (!used.contains(channel) && eligible(channel)) order.add(channel.getString("id"));
                    }
                }
                return null;
            });
            request.endLongStep();
        }

        boolean eligible(JSONObject channel) {
            String name = channel.optString("name"), category = channel.optString("category");
            if (AdultChannelPolicy.restricted(name, category, false)) return false;
            if (ChannelCategories.otherCountry(name, category)) return false;
            String kind = ChannelCategories.classify(name, null, category).key;
            if (ChannelCategories.EVENTS.equals(kind) || ChannelCategories.LOOPS.equals(kind)) return false;
            return LocalStationPolicy.initialEligible(name, channel.optString("epg"), category, market);
        }

        /** The network a channel carries, as RecommendedNetworks names it in lower case ("espn 2"). */
        static String network(JSONObject channel) {
            String name = channel.optString("name");
            return LineupPatterns.memo("smart_network\u0001" + name,
                    () -> GuideMatcher.cleanName(name).toLowerCase(Locale.US));
        }
    }

    /**
     * Loads an XMLTV guide into MediaDb under its station ids, in the provider's listing form, and
     * matches the channels of the given scopes ("import:&lt;id&gt;", "" for the TV service) to its
     * stations (guide_mappings), off the UI thread.
     */
    void loadXmltvGuide(XmltvImporter.Result guide, Set<String> scopes) {
        ArrayList<Channel> channels = new ArrayList<>();
        for (Channel channel : catalog) if (scopes.contains(channel.tunerScope)) channels.add(channel);
        String market = prefs.getString("smart_market", "");
        new Thread(() -> {
            try {
                long now = System.currentTimeMillis();
                Base64.Encoder base64 = Base64.getEncoder();
                MediaDb.GuideWriter writer = MediaDb.get(this).guideWriter();
                try {
                    for (XmltvImporter.Programme programme : guide.programmes) {
                        if (!writer.add(programme.channel, programme.start, programme.stop, new JSONObject()
                                .put("title", base64.encodeToString(programme.title.getBytes(StandardCharsets.UTF_8)))
                                .put("description", base64.encodeToString(programme.description.getBytes(StandardCharsets.UTF_8)))
                                .put("start_timestamp", String.valueOf(programme.start / 1000))
                                .put("stop_timestamp", String.valueOf(programme.stop / 1000)).toString())) break;
                    }
                    // Catch-up keeps up to a week of past programmes.
                    writer.finish(now - 7L * 86_400_000L);
                } catch (Exception failure) {
                    writer.abort();
                    throw failure;
                }
                // A channel matches only stations of its own source.
                ArrayList<GuideMatcher.Station> stations = new ArrayList<>();
                for (String scope : scopes) {
                    for (XmltvImporter.Station station : guide.stations.values()) {
                        GuideMatcher.Station candidate = new GuideMatcher.Station(station.id);
                        candidate.scope = scope;
                        candidate.names.addAll(station.names);
                        stations.add(candidate);
                    }
                }
                Map<String, GuideMatcher.Channel> wanted = new LinkedHashMap<>();
                for (Channel channel : channels) wanted.put(channel.id, new GuideMatcher.Channel(channel.providerName,
                        channel.epgId, Collections.emptyList(), market, Collections.emptyList(), channel.tunerScope));
                runOnUiThread(() -> {
                    try {
                        JSONObject saved = new JSONObject(prefs.getString("guide_mappings", "{}"));
                        Map<String, String> mappings = new HashMap<>();
                        for (Iterator<String> ids = saved.keys(); ids.hasNext(); ) {
                            String id = ids.next();
                            mappings.put(id, saved.getString(id));
                        }
                        int before = mappings.size();
                        GuideMatcher.mapUnmapped(wanted, stations, mappings);
                        prefs.edit().putString("guide_mappings", new JSONObject(mappings).toString())
                                .putLong("xmltv_updated", now).apply();
                        PlaybackDiagnostics.event(this, "xmltv_loaded stations=" + guide.stations.size()
                                + " matched=" + (mappings.size() - before), null, null);
                        renderGuide();
                    } catch (Exception unreadable) {
                        PlaybackDiagnostics.event(this, "guide_mappings_unreadable", null, unreadable);
                    }
                });
            } catch (Exception failure) {
                PlaybackDiagnostics.event(this, "xmltv_load_failed", null, failure);
            }
        }, "MG-xmltv-load").start();
    }

    /** Gives lineup channels without a number one (ChannelNumbers), keeping every number already shown. */
    void numberBlankChannels() {
        ArrayList<String> provided = new ArrayList<>(), names = new ArrayList<>();
        for (Channel channel : lineup) {
            provided.add(channel.number);
            names.add(channel.name);
        }
        try {
            JSONObject numbers = new JSONObject(prefs.getString("lineup_numbers", "{}"));
            List<String> assigned = ChannelNumbers.forLineup(provided, names);
            for (int i = 0; i < lineup.size(); i++) {
                if (lineup.get(i).number.isEmpty()) numbers.put(lineup.get(i).id, assigned.get(i));
            }
            prefs.edit().putString("lineup_numbers", numbers.toString()).apply();
        } catch (Exception unreadable) {
            PlaybackDiagnostics.event(this, "lineup_numbers_unreadable", null, unreadable);
        }
        loadLineup();
    }

    /** Other connections › MG Media Server (J7): pairs this TV with a code from the server's Settings. */
    void showServerPairing() {
        String saved = prefs.getString("mgtv_server_url", "");
        ServerConnectPage.pair(this, saved.isEmpty() ? getString(R.string.default_server_url) : saved, true,
                this::pairMediaServer, null);
    }

    /** Sends what the pairing page collected to the server (POST /api/pair), off the UI thread. */
    void pairMediaServer(ServerConnectPage.Pair page, String serverBase, String pin) {
        String base;
        try {
            base = SourceAddress.normalize(serverBase).replaceAll("/+$", "");
        } catch (IllegalArgumentException invalid) {
            page.say("Enter the server address, starting with http:// or https://.");
            return;
        }
        page.busy(true);
        new Thread(() -> {
            String problem;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(base + "/api/pair").openConnection();
                try {
                    connection.setConnectTimeout(8_000);
                    connection.setReadTimeout(15_000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(new JSONObject().put("pin", pin).put("device", Build.MODEL).toString()
                                .getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (in != null) try (InputStream stream = in) {
                        byte[] buffer = new byte[4096];
                        for (int read; (read = stream.read(buffer)) != -1 && body.size() < 65_536; ) body.write(buffer, 0, read);
                    }
                    JSONObject answer = new JSONObject(body.size() == 0 ? "{}" : body.toString("UTF-8"));
                    if (status == 200 && !answer.optString("token").isEmpty()) {
                        runOnUiThread(() -> {
                            prefs.edit().putString("mgtv_server_url", base)
                                    .putString("mgtv_server_token", answer.optString("token")).apply();
                            page.close();
                            notice("Paired with " + answer.optString("server", "your MG Media Server") + ".");
                        });
                        return;
                    }
                    problem = answer.optString("error", "The server refused pairing (HTTP " + status + ").");
                } finally {
                    connection.disconnect();
                }
            } catch (Exception unreachable) {
                problem = "Could not reach the server. Check the address and that the server is on.";
            }
            String message = problem;
            runOnUiThread(() -> {
                page.say(message);
                page.busy(false);
            });
        }, "MG-server-pair").start();
    }

    /**
     * Settings › TV Sources › TV-service logins (J8): the household's logins; one this TV lacks is
     * offered from each other TV on the home network as "Copy login from &lt;TV&gt;".
     */
    void showProviderLogins() {
        JSONObject logins = ProviderList.parse(prefs.getString("provider_list_v1", ""));
        String mine = providerSourceIdentity();
        List<String[]> peers = sync == null ? Collections.emptyList() : sync.peers();
        ArrayList<SettingsPanel.Item> items = new ArrayList<>();
        for (Iterator<String> ids = logins.keys(); ids.hasNext(); ) {
            String id = ids.next();
            ProviderList.Row row = ProviderList.Row.of(id, logins.optJSONObject(id));
            if (row == null || !row.present) continue;
            if (row.id.equals(mine)) {
                items.add(new SettingsPanel.Item(row.name, "Signed in on this TV",
                        () -> notice("This TV already uses this login.")));
                continue;
            }
            for (String[] peer : peers) {
                ProviderList.Row login = row;
                items.add(new SettingsPanel.Item(row.name, "Copy login from " + peer[0],
                        () -> copyLoginFromOtherTv(login, peer[0], peer[1])));
            }
        }
        new SettingsPanel(this, "TV-service logins", items.isEmpty()
                ? "Logins saved on your other TVs show here once settings sync is on."
                : "Your TVs share which services they use; a login is copied straight from the TV that has it.",
                items.toArray(new SettingsPanel.Item[0]));
    }

    /** Asks the TV at address for the login of row, off the UI thread; Cancel drops its answer. */
    void copyLoginFromOtherTv(ProviderList.Row row, String label, String address) {
        boolean[] flags = new boolean[1];
        AlertDialog dialog = new FullScreenDialog.Builder(this).setTitle("Copy login from " + label)
                .setMessage("Asking " + label + " for your " + row.name + " login. Keep " + label + " on.")
                .setNegativeButton("Cancel", (d, w) -> flags[0] = true).create();
        dialog.setOnCancelListener(d -> flags[0] = true);
        FullScreenDialog.show(dialog);
        new Thread(new CopyLoginRunnable(this, flags, dialog, providerCredentials.current(), address, row, label),
                "MG-provider-copy").start();
    }

    void lambdaCopyLoginFromOtherTv(boolean[] flags, AlertDialog dialog, CredentialStore.Credentials credentials,
                                    String token, ProviderList.Row row, String label) {
        try {
            SettingsSync share = sync;
            KeyPair keys = share == null ? null : share.shareKeys();
            if (keys == null) throw new ProviderShare.Refused(503, "Turn on settings sync on this TV first.");
            CredentialStore.Credentials login = ProviderShare.ask(token, row.id, share.devices(), keys, 15_000);
            runOnUiThread(() -> {
                if (flags[0]) return;
                dialog.dismiss();
                CredentialStore.Credentials now = providerCredentials.current();
                // A login set up on this TV while asking stays.
                if (!now.base.equals(credentials.base) || !now.user.equals(credentials.user)) return;
                PlaybackDiagnostics.event(this, "provider_share_copied", null, null);
                sourceUi().details = null;
                sourceUi().start(row.name, login.base, login.user, login.password);
            });
        } catch (Exception failure) {
            PlaybackDiagnostics.event(this, "provider_share_ask_failed", null, failure);
            String reason = failure instanceof ProviderShare.Refused || failure instanceof IOException
                    && failure.getMessage() != null ? failure.getMessage() : "";
            runOnUiThread(() -> {
                if (flags[0] || !dialog.isShowing()) return;
                dialog.setMessage("Could not copy the login from " + label + "." + (reason.isEmpty() ? "" : " " + reason)
                        + " Check that both TVs are on and on the same home network.");
            });
        }
    }

    /**
     * The helper side of copying a login: while this TV is started it answers its household's
     * other TVs on the home network, with the logins archived on it. Without a home network
     * nothing is served.
     */
    void startProviderShare() {
        if (providerShare != null) return;
        try {
            providerShare = new ProviderShare.Server(providerShareHost());
            SettingsSync.shareAddress = providerShare.address;
        } catch (IOException noHomeNetwork) {
            SettingsSync.shareAddress = "";
        }
    }

    void stopProviderShare() {
        if (providerShare != null) providerShare.close();
        providerShare = null;
        SettingsSync.shareAddress = "";
    }

    ProviderShare.Host providerShareHost() {
        return new ProviderShare.Host() {
            @Override public CredentialStore.Credentials login(String provider) {
                try {
                    for (CredentialStore.Credentials saved : new ProviderPreferenceArchive(MainActivity.this, prefs).providers()) {
                        if (provider.equals(ProviderPreferenceArchive.identity(saved))) return saved;
                    }
                } catch (Exception unreadable) {
                    PlaybackDiagnostics.event(MainActivity.this, "provider_archive_unreadable", null, unreadable);
                }
                return null;
            }

            @Override public JSONArray devices() throws Exception {
                SettingsSync share = sync;
                if (share == null) throw new IOException("Settings sync is off");
                return share.devices();
            }

            @Override public KeyPair keys() {
                SettingsSync share = sync;
                return share == null ? null : share.shareKeys();
            }

            @Override public void event(String code) {
                PlaybackDiagnostics.event(MainActivity.this, code, null, null);
            }
        };
    }

    /**
     * Settings › TV Sources › Local area (J9): the home ZIP and the place it stands for, the local
     * stations found among this TV's channels, and where the local-area data comes from.
     */
    void showLocalArea() {
        String zip = prefs.getString("home_zip", "");
        String place = "Add your ZIP code to put your local channels first in your guide.";
        if (!zip.isEmpty()) {
            LocalArea.Result resolved = LocalArea.resolve(this, zip);
            String area = LocalAreaUi.choice(prefs, zip);
            place = "ZIP " + zip + " · " + (resolved.area != null ? resolved.area.label : resolved.reason)
                    + ("atlanta-ga".equals(area) ? " · Atlanta, Georgia area" : "manual".equals(area) ? " · channels chosen by hand" : "");
        }
        SettingsPanel[] panel = new SettingsPanel[1];
        panel[0] = new SettingsPanel(this, "Local area", place,
                new SettingsPanel.Item("Home ZIP code", zip.isEmpty() ? "Not set" : zip,
                        () -> LocalAreaUi.editZip(this, prefs, zip, () -> {
                            String saved = prefs.getString("home_zip", "");
                            prefs.edit().putString("smart_market", LocalAreaUi.choice(prefs, saved)).apply();
                            panel[0].dialog.dismiss();
                            showLocalArea();
                        })),
                new SettingsPanel.Item("Local channels", "Local stations of your area among your channels",
                        this::showLocalStations),
                new SettingsPanel.Item("Data sources", "Where the local-area tables come from",
                        () -> LocalAreaUi.sources(this)));
    }

    /** The local stations found among this TV's channels, confirmed through the account service where it can. */
    void showLocalStations() {
        ArrayList<Channel> channels = new ArrayList<>(catalog);
        new Thread(() -> {
            StringBuilder text = new StringBuilder();
            try {
                LocalAreaCatalog data = LocalAreaUi.catalog(this);
                Map<LocalAreaCatalog.Station, Channel> found = new LinkedHashMap<>();
                for (Channel channel : channels) {
                    LocalAreaCatalog.Station station = data.identify(channel.providerName, channel.epgId);
                    if (station == null) station = data.historicalCandidate(channel.providerName, channel.epgId);
                    if (station != null && !found.containsKey(station)) found.put(station, channel);
                }
                ArrayList<String> calls = new ArrayList<>();
                for (LocalAreaCatalog.Station station : found.keySet()) calls.add(station.call);
                Map<String, LocalPicker.Fcc> fcc = LocalArea.fcc(this, calls);
                for (Map.Entry<LocalAreaCatalog.Station, Channel> entry : found.entrySet()) {
                    LocalAreaCatalog.Station station = entry.getKey();
                    LocalPicker.Fcc licence = fcc == null ? null : fcc.get(station.call);
                    boolean confirmed = licence != null && licence.found && licence.licensed;
                    text.append(station.call).append(" · channel ")
                            .append(confirmed && !licence.virtual.isEmpty() ? licence.virtual : station.number)
                            .append(" · ").append(confirmed ? licence.city + ", " + licence.state : station.city + ", " + station.state)
                            .append("\nIn your channels as ").append(entry.getValue().name).append("\n\n");
                }
                if (found.isEmpty()) text.append("No local stations of your area were found among your channels.");
            } catch (IOException unreadable) {
                text.append("Local-area data is unavailable on this TV.");
            }
            runOnUiThread(() -> new FullScreenDialog.Builder(this).setTitle("Local channels")
                    .setMessage(text.toString().trim()).setPositiveButton("Close", null).show());
        }, "MG-local-stations").start();
    }

    /**
     * "Why isn't my TV service playing?" (J10), from Help and from a failed tune: the network, the
     * internet and the TV service checked one by one off the UI thread, and what was found.
     * streamUrl is the channel that failed; null checks the selected channel.
     */
    void showProviderCheck(String streamUrl) {
        String channelUrl = streamUrl != null ? streamUrl : checkStreamUrl();
        CredentialStore.Credentials account = providerCredentials.current();
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        CinemaUi.Confirm[] page = new CinemaUi.Confirm[1];
        page[0] = new CinemaUi.Confirm(this, "Why isn't my TV service playing?")
                .icon("help")
                .message("MG Media checks your home network, the internet and your TV service, one step at a time.")
                .extra(rows)
                .buttons("Close", "Check again")
                .onActionCheck(() -> {
                    runProviderCheck(page[0], rows, account, channelUrl);
                    return false;
                });
        page[0].show();
        runProviderCheck(page[0], rows, account, channelUrl);
    }

    void runProviderCheck(CinemaUi.Confirm page, LinearLayout rows, CredentialStore.Credentials account, String channelUrl) {
        page.say("Checking…");
        rows.removeAllViews();
        new Thread(() -> {
            ProviderCheck.Result result = ProviderCheckRunner.run(this, account, channelUrl, RequestName.video());
            PlaybackDiagnostics.event(this, "provider_check " + ProviderCheck.evidence(result), null, null);
            runOnUiThread(() -> {
                if (page.dialog == null || !page.dialog.isShowing()) return;
                rows.removeAllViews();
                for (String[] line : ProviderCheck.lines(result)) {
                    rows.addView(CinemaUi.text(this, line[1] + "  " + line[0] + " · " + line[2], 14, false,
                            "✗".equals(line[1]) ? CinemaUi.GOLD : CinemaUi.TEXT));
                }
                page.say(ProviderCheck.message(result));
            });
        }, "MG-provider-check").start();
    }

    /** The stream of the selected channel (or the first), as the provider check tries it; null when there is none. */
    String checkStreamUrl() {
        if (lineup.isEmpty()) return null;
        Channel channel = lineup.get(selected >= 0 && selected < lineup.size() ? selected : 0);
        if (!channel.tunerScope.isEmpty()) return channel.url;
        CredentialStore.Credentials account = providerCredentials.current();
        try {
            return account.base + "/live/" + URLEncoder.encode(account.user, "UTF-8") + "/"
                    + URLEncoder.encode(account.password, "UTF-8") + "/" + channel.id + "."
                    + (channel.ext.isEmpty() ? "ts" : channel.ext);
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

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
