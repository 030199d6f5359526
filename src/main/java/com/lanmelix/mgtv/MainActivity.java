package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.view.WindowManager;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: the live guide with its preview and player, and the host that starts and
 * joins the app's pages. Pages are full-screen dialogs; this activity holds the lineup, the player
 * and the shared state they use.
 */
public class MainActivity extends Activity implements VodBrowser.Playback, KidsHub.Host, KidsAccessController.Host,
        ChannelSearchPanel.Host {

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
    /** Set while the screen is asleep (sleep timer); the next key only wakes it. */
    boolean asleep;

    FrameLayout root;
    LinearLayout guide;
    LinearLayout guideRows;
    TextView guideStatus;

    // ---- Start ----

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
        QualityScanJob.schedule(this);
        recordingUpkeep();
        setUpPlayer();
        TimeshiftStore.deleteLeftovers(timeshiftDir());
        loadLineup();
        startGuide();
        renderGuide();
        kidsAccessForProfile();
        lastInteraction = SystemClock.elapsedRealtime();
        startUpkeep();
        setUpTransfer();
        if (HouseholdClient.get(this).cachedAccessReady()) afterAccount();
        else showAccount(this::afterAccount);
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStarted = true;
        handler.postDelayed(idleReturn, IDLE_RETURN_MS);
        qualityScanForeground(true);
        resumePlayback();
        if (vod != null) { vod.returnedFromExternalTrailer(); vod.resume(); }
        handler.postDelayed(householdApprovalsTimer, FAMILY_REFRESH_MS);
        startToolTimers();
        handler.postDelayed(guideTick, GUIDE_TICK_MS);
        if (account != null) account.onHostStart();
        startProviderShare();
        RecordingService.addListener(recordingChanged);
        scheduleReminders();
        startTransfer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHouseholdApprovals("resume");
        recordingNotice();
    }

    @Override
    protected void onStop() {
        activityStarted = false;
        handler.removeCallbacks(idleReturn);
        qualityScanForeground(false);
        pausePlayback();
        if (vod != null && !vod.retainingExternalTrailer()) vod.suspend();
        handler.removeCallbacks(householdApprovalsTimer);
        stopToolTimers();
        handler.removeCallbacks(guideTick);
        if (account != null) account.onHostStop();
        stopProviderShare();
        RecordingService.removeListener(recordingChanged);
        handler.removeCallbacks(reminderDue);
        stopTransfer();
        // Events waiting for their delayed write are kept now: a TV in the background may end the app.
        PlaybackDiagnostics.flushSoon();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopPlayback();
        handoff.dispose();
        if (kidsAccess != null) kidsAccess.close();
        sourceHealth.flush();
        handler.removeCallbacksAndMessages(null);
        if (familyControls != null) familyControls.close();
        if (sourceUi != null) sourceUi.close();
        if (sourceSetup != null) sourceSetup.close();
        serverIo.shutdownNow();
        if (idleScanner != null) idleScanner.close();
        if (vod != null) vod.close();
        speechCaptions.stop();
        endTransfer();
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        memoryPressure(level);
        trimVodArtwork(level);
        MemoryReport.warning(level);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sourceFileChosen(requestCode, resultCode, data);
        recordingFolderChosen(requestCode, resultCode, data);
        if (requestCode == VOICE_REQUEST) heard(resultCode, data);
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
        if (!hasSource()) { connectSource(); return; }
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
        panel.onKidsAccess = this::showFamilyControls;
        panel.onHelp = this::showHelp;
        panel.show();
        // The service address is behind Advanced account setup, below Help.
        LinearLayout actions = (LinearLayout) panel.helpButton.getParent();
        actions.addView(panel.action("settings", "Advanced account setup", panel::advanced),
                actions.indexOfChild(panel.helpButton) + 1);
    }

    // ---- Sources ----

    /** Request code of the file picker a source import opens. */
    static final int PICK_SOURCE_FILE = 4104;

    /** The source setup page while one is open. */
    SourceImportSetup sourceSetup;
    /** Host of source setup and TV-service sign-in; made on first use. */
    SourceSetupUi sourceUi;
    /** The "How does this TV get its channels?" page while it shows. */
    AlertDialog sourceChooser;
    /** The helper side of "Copy login from another TV" while this TV is started. */
    ProviderShare.Server providerShare;

    /**
     * "How does this TV get its channels?": the first run without a source, and Settings › TV
     * Sources › Add a source. On the first run its pill is Exit.
     */
    void connectSource() {
        if (sourceChooser != null && sourceChooser.isShowing()) return;
        boolean firstRun = !hasSource();
        sourceChooser = SourceChooserPage.show(this, Arrays.asList(
                new SourceChooserPage.Choice("tv", "Your TV service",
                        "Sign in with the server address, username and password your TV service gave you.",
                        () -> sourceUi().accountSetup(this::connectSource)),
                new SourceChooserPage.Choice("link", "Playlist or link",
                        "An M3U playlist or stream link, an XMLTV guide, or a file on this TV.",
                        () -> showSourceImport("", this::connectSource)),
                new SourceChooserPage.Choice("antenna", "Other connections",
                        "An MG Media Server at home or online.",
                        () -> ServerConnectPage.other(this, this::showServerPairing).setOnCancelListener(d -> connectSource()))),
                firstRun, firstRun ? this::finish : null);
    }

    SourceSetupUi sourceUi() {
        if (sourceUi == null) sourceUi = new SourceSetupUi();
        return sourceUi;
    }

    /** The playlist-or-link page, with address filled in when given. */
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

    /** The playlist-or-link page opened from another page: its Back leads to opener. */
    void showSourceImport(String address, Runnable opener) {
        showSourceImport(address);
        if (sourceSetup != null) sourceSetup.opener = opener;
    }

    /** The picked file: keeps read access to it and hands it to the setup page. */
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

    /** How many streams the TV-service plan allows at once (connection_budget). */
    void chooseConnections() {
        new FullScreenDialog.Builder(this).setTitle("Connections in your plan")
                .setItems(new String[] {"1", "2", "3", "4"}, (d, which) ->
                        prefs.edit().putInt("connection_budget", which + 1).apply())
                .setNegativeButton("Back", null).show();
    }

    /**
     * Host of the source setup page and of TV-service sign-in: the account page with the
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
        /** The signed-in provider's channels, for choosing the lineup by hand. */
        List<Channel> options = new ArrayList<>();
        SmartLineupPlan plan;
        /** Home ZIP and connections entered with the login; null when none were. */
        SourceSetupDetails details;
        /** This TV's archived setup of the provider, as prepared for its new channels. */
        JSONObject prepared = new JSONObject();
        /** The live formats the provider allows (user_info.allowed_output_formats), saved as live_formats. */
        String formats = "";
        /** The lineup the sign-in replaces, archived under the outgoing provider. */
        List<Channel> outgoingCatalog = Collections.emptyList(), outgoingLineup = Collections.emptyList();

        @Override public int connections() { return prefs.getInt("connection_budget", 1); }

        @Override public void account(SourceConnection connection, SourceSetupDetails details) {
            this.details = details;
            start(Uri.parse(connection.address).getHost(), connection.address, connection.user, connection.password);
        }

        /** From the playlist-or-link page's options: Back leads to that page again. */
        @Override public void accountSetup() {
            Runnable opener = sourceSetup == null ? null : sourceSetup.opener;
            accountSetup(() -> showSourceImport("", opener));
        }

        /** The TV-service page: the phone QR, or typing the details with the remote; Back leads to opener. */
        void accountSetup(Runnable opener) {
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
            page.setOnCancelListener(d -> { closePhone(); opener.run(); });
            back.setOnClickListener(v -> page.cancel());
            type.setOnClickListener(v -> { page.dismiss(); closePhone(); showSourceImport("", () -> accountSetup(opener)); });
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

        /** Asks for the home ZIP's local area once; false when it is already confirmed. */
        @Override public boolean confirmArea(String zip, Runnable resume) {
            if (!LocalAreaUi.choice(prefs, zip).isEmpty()) return false;
            LocalAreaUi.confirm(MainActivity.this, prefs, zip, resume);
            return true;
        }

        /** A local M3U or XMLTV file; the result comes to sourceFileChosen. */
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
                if (row.optJSONObject("headers") != null) StreamHeaders.register(row.optString("url"), entryHeaders(row));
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
            applyIncomingTransfer();
            if (guide != null) importGuide("import:" + source.getString("id"), guide);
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
            if (scopes.isEmpty()) scopes.add("");
            for (String scope : scopes) importGuide(scope, guide);
            notice("Guide connected: " + guide.stations.size() + " stations.");
            openGuide();
        }

        /** Signs in to a TV-service account: the login, the live catalog and its smart lineup, off the UI thread. */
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
                String api = providerAddress(new CredentialStore.Credentials(address, login, secret), "player_api.php");
                JSONObject user = new JSONObject(request.get(api, QUIET)).optJSONObject("user_info");
                if (user == null || user.optInt("auth") != 1) throw new ProtocolException(LOGIN_REFUSED);
                List<String> allowed = new ArrayList<>();
                JSONArray reported = user.optJSONArray("allowed_output_formats");
                for (int i = 0; reported != null && i < reported.length(); i++) allowed.add(reported.optString(i));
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
                    toChannels.add(providerChannel(row, row.getString("name")));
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
                runOnUiThread(() -> {
                    if (request != this.request) return;
                    prepared = restored;
                    options = toChannels;
                    formats = LiveHlsPreference.formatList(allowed);
                });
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
            Button choose = CinemaUi.pill(MainActivity.this, "Choose channels", false);
            review.extra(choose).show();
            choose.setOnClickListener(v -> {
                review.dialog.dismiss();
                LinkedHashSet<String> picked = new LinkedHashSet<>(lineupIds);
                showChannelSelector(options, picked, () -> savePreparedSource(name, address, login, secret,
                        new HashSet<>(picked), true, "Your channels"), review::show);
            });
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
            // A save started after this one makes it stale: only the latest saves its login and lineup.
            long update = providerCredentials.beginUpdate();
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
                // With no selection stored every channel shows, so the imported and tuner ones stay chosen.
                HashSet<String> selection = new HashSet<>(seen);
                if (prefs.getStringSet("selected_channels", null) == null) {
                    for (Channel channel : outgoingCatalog) if (channel.id.contains(":")) selection.add(channel.id);
                }
                // Stored imported entries stay (SourcePreferenceEditor): this save writes the provider's own.
                SharedPreferences.Editor editor = new SourcePreferenceEditor(prefs)
                        .putString("channels", rows.toString())
                        .putStringSet("selected_channels", selection)
                        .putString("lineup_order", new JSONArray(order).toString())
                        .putString("lineup_numbers", numbers.toString())
                        .putString("smart_names", enabled ? plan.names.toString() : "{}")
                        .putString("smart_backups", enabled ? plan.backups.toString() : "{}")
                        .putString("smart_market", region)
                        .putString("live_formats", formats)
                        .putString("profile_content_source", identity)
                        .putString("provider_list_v1", logins.toString())
                        .putBoolean("iptv_enabled", true)
                        .putBoolean("source_setup_pending", false);
                if (replaced) {
                    // The outgoing provider's channels and catch-up days leave with it; imported and tuner channels stay.
                    Set<String> favorites = new HashSet<>();
                    for (String id : prefs.getStringSet("favorites", Collections.emptySet())) if (id.contains(":")) favorites.add(id);
                    editor.putStringSet("favorites", favorites).remove("recent_channels").remove(CATCHUP_INDEX);
                    if (!prefs.getString("last_channel", "").contains(":")) editor.remove("last_channel");
                }
                if (details != null) {
                    if (!details.homeZip.isEmpty()) editor.putString("home_zip", details.homeZip);
                    editor.putInt("connection_budget", details.connections);
                }
                if (prepared.optBoolean("own") || prepared.optBoolean("transfer")) archive.apply(prepared, editor, identity, seen);
                if (!providerCredentials.saveIfCurrent(update, next)) return;
                boolean saved = false;
                try {
                    saved = editor.commit();
                } finally {
                    // A lineup not saved (commit false, or its merge threw) keeps the previous login.
                    if (!saved) providerCredentials.saveIfCurrent(update, previous);
                }
                if (!saved) throw new IOException("The lineup could not be saved.");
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
            sourceConnected();
            archiveProvider();
            notice(label + " saved: " + rows.size() + (rows.size() == 1 ? " channel." : " channels."));
            openGuide();
            refreshGuide(true);
            tune(selected);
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
     * The smart lineup a TV-service login starts with: the recommended networks found among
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

    /** Gives lineup channels without a number one (ChannelNumbers), keeping every number already shown. */
    void numberBlankChannels() {
        List<String> assigned = lineupNumbers();
        try {
            JSONObject numbers = new JSONObject(prefs.getString("lineup_numbers", "{}"));
            for (int i = 0; i < lineup.size(); i++) {
                if (lineup.get(i).number.isEmpty()) numbers.put(lineup.get(i).id, assigned.get(i));
            }
            prefs.edit().putString("lineup_numbers", numbers.toString()).apply();
        } catch (Exception unreadable) {
            PlaybackDiagnostics.event(this, "lineup_numbers_unreadable", null, unreadable);
        }
        loadLineup();
    }

    /** Other connections › MG Media Server: pairs this TV with a code from the server's Settings. */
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
     * Settings › TV Sources › TV-service logins: the household's logins; one this TV lacks is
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
     * Settings › TV Sources › Local area: the home ZIP and the place it stands for, the local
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
     * "Why isn't my TV service playing?", from Help and from a failed tune: the network, the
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
        return channel.tunerScope.isEmpty() ? providerLiveAddress(channel) : channel.url;
    }

    // ---- Live TV ----

    /** How long a tune waits for its source's connection slot (the previous channel's closing). */
    static final long SLOT_WAIT_MS = 4_000L;
    /** Buffer target of movies, episodes, catch-up and recordings. */
    static final int VOD_SECONDS = 60;
    /** How long typed channel digits wait for the next digit. */
    static final long DIGITS_MS = 1_500L;

    /** The main screen's player; null while nothing plays. */
    ExoPlayer player;
    /** The parts the player was built from: its data-source chain, media sources and load control. */
    volatile Pipeline playing;
    PlayerView playerView;
    /** The frame of the player layout: the handoff cover and the quick-tune strip go over it. */
    FrameLayout playerFrame;
    /** R.id.mg_captions: caption text over the picture. */
    TextView captionsView;
    /** Loading and buffering words over the picture, with their ring. */
    TextView playerStatus;
    ProgressBar playerRing;
    /** The live channel playing or starting: the tuned channel or one of its copies; null for other media. */
    Channel current;
    /** The lineup channel the user chose; current is this channel or one of its copies. */
    Channel tuned;
    /** What the player was last asked to play. */
    String currentAddress = "", currentTitle = "";
    HashMap<String, String> currentHeaders = new HashMap<>();
    boolean currentLive, currentHls;
    /** Each start and stop bumps it; work deferred for an older value does nothing. */
    long generation;
    /** Elapsed realtime of the current start, of its first READY (-1 before) and of its first frame. */
    long startedAt, readyAt = -1, firstFrameAt = -1;
    /** Transfer bytes counted when the current start began (LiveStartupDeadline). */
    long bytesAtStart;
    long startupLimitMs = LiveStartupDeadline.FIRST_MS;
    boolean startupReopened;
    /** The newest raw live connection of the main player, for stalled-read recovery and cancel. */
    volatile PlaybackResponseDataSource liveConnection;
    /** The gate PlaybackResponseDataSource copies raw TS through for pause and rewind. */
    final TimeshiftGate timeshiftGate = new TimeshiftGate();
    /** The pause-and-rewind store mgtimeshift: addresses read from; null while none. */
    volatile TimeshiftStore timeshiftStore;
    /** Caption position advance, read on every render (CaptionTimingRenderer). */
    volatile long captionAdvanceUs;
    /** On-device speech captions; its processor taps the audio path of every player. */
    DeviceSpeechCaptions speechCaptions;
    /** A linked kids profile's allowance; null when the active profile has none. */
    KidsAccessController kidsAccess;

    final PlaybackRecoveryPolicy recovery = new PlaybackRecoveryPolicy();
    final LiveCushion cushion = new LiveCushion();
    final ArrivalMeter arrival = new ArrivalMeter();
    final CalmDelivery calm = new CalmDelivery();
    final LiveDeliveryRecoveryPolicy deliveryRecovery = new LiveDeliveryRecoveryPolicy();
    final ReserveSpeedPolicy reserveSpeed = new ReserveSpeedPolicy();
    final ExpiredAddressPolicy expiredAddress = new ExpiredAddressPolicy();
    final PlaybackProgressWatch progressWatch = new PlaybackProgressWatch();
    final BufferingTracker buffering = new BufferingTracker();
    final BufferingReportThrottle bufferingReports = new BufferingReportThrottle();
    final CodecPreparationWatchdog codecWatchdog = new CodecPreparationWatchdog();
    final ScoreEvents.CloseCallWatch closeCalls = new ScoreEvents.CloseCallWatch();
    final CopyReturn copyReturn = new CopyReturn();
    final StreamOrigins origins = new StreamOrigins();
    final ChannelHandoff handoff = new ChannelHandoff();
    SourceHealthStore sourceHealth;
    WeakWifi.Tip weakWifiTip;
    DailyScorecard scorecard;
    /** Video decoder restarts on this channel, and when the last one ran. */
    int decoderRestarts;
    long decoderRestartAt;
    /** Renderer scheduling of the next video frame (VideoFrameMetadataListener), for timing evidence. */
    volatile long nextVideoTimeUs = -1, nextVideoReleaseNs = -1;
    long lastBusyRetryAt, lastTroubleAt, lastLiveJumpAt, lastTickAt, watchedSince;
    /** The version switch of a live channel: HLS in place of TS (or back) until this time. */
    String otherVersionChannel = "";
    long otherVersionUntil;

    /** The next channel or a copy connected in the background (Seamless). */
    ExoPlayer warmPlayer;
    Pipeline warmParts;
    int warmIndex = -1;
    boolean warmReady;
    Channel warmChannel;
    long warmStartedAt;
    /** The direction of the last channel change, for the channel worth warming. */
    int lastFlip = 1;

    /** One player and the parts it was built from. */
    static final class Pipeline {
        final ExoPlayer player;
        final NativeCaptionMediaSources sources;
        final AdaptiveLoadControl load;
        final DefaultHttpDataSource.Factory http;
        PlaybackQualityMonitor monitor;

        Pipeline(ExoPlayer player, NativeCaptionMediaSources sources, AdaptiveLoadControl load,
                 DefaultHttpDataSource.Factory http) {
            this.player = player; this.sources = sources; this.load = load; this.http = http;
        }
    }

    /** Finds the player layout's views and sets up the state playback keeps across channels. */
    void setUpPlayer() {
        playerFrame = root.findViewWithTag("mg_player_content");
        playerView = playerFrame.findViewWithTag("mg_player_surface");
        captionsView = playerFrame.findViewById(R.id.mg_captions);
        playerRing = new ProgressBar(this);
        playerRing.setVisibility(View.GONE);
        playerFrame.addView(playerRing, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));
        playerStatus = CinemaUi.text(this, "", 16, false, CinemaUi.TEXT);
        playerStatus.setBackgroundColor(CinemaUi.SHADE);
        playerStatus.setPadding(dp(12), dp(6), dp(12), dp(6));
        playerStatus.setVisibility(View.GONE);
        FrameLayout.LayoutParams status = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        status.setMargins(dp(24), dp(24), dp(24), dp(24));
        playerFrame.addView(playerStatus, status);
        typedNumber = CinemaUi.text(this, "", 40, true, CinemaUi.GOLD);
        typedNumber.setBackgroundColor(CinemaUi.SHADE);
        typedNumber.setPadding(dp(18), dp(8), dp(18), dp(8));
        typedNumber.setVisibility(View.GONE);
        FrameLayout.LayoutParams number = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        number.setMargins(dp(24), dp(24), dp(24), dp(24));
        root.addView(typedNumber, number);
        speechCaptions = new DeviceSpeechCaptions(this, new DeviceSpeechCaptions.Listener() {
            @Override public void text(String text) {
                captionsView.setText(text);
                captionsView.setVisibility(View.VISIBLE);
            }
            @Override public void state(String status) {
                PlaybackDiagnostics.event(MainActivity.this, "speech_captions " + status, null, null);
            }
        });
        sourceHealth = new SourceHealthStore(new SourceHealthStore.Storage() {
            @Override public String read() { return prefs.getString("source_health", "{}"); }
            @Override public void write(String value) { prefs.edit().putString("source_health", value).apply(); }
        }, (task, delayMs) -> handler.postDelayed(task, delayMs));
        weakWifiTip = new WeakWifi.Tip(prefs.getLong("weak_wifi_tip_at", 0));
        scorecard = DailyScorecard.decode(prefs.getString(SCORECARD, ""));
        handoff.evidence = fact -> PlaybackDiagnostics.event(this, fact, null, null);
        buffering.listener = pauseMs -> countedPause(pauseMs);
        quickTune = new QuickTuneStrip(this, playerFrame, new QuickTuneStrip.Listener() {
            @Override public void selected(String channelId) {
                int index = indexOf(channelId);
                if (index >= 0) tune(index);
            }
            @Override public boolean favorite(String channelId) {
                return prefs.getStringSet("favorites", Collections.emptySet()).contains(channelId);
            }
            @Override public void toggleFavorite(String channelId) {
                MainActivity.this.toggleFavorite(channelId);
            }
        });
    }

    /**
     * OK on a guide row, CH+/CH-, digits, the last channel and the quick-tune strip end here: the
     * access check, a kids profile's allowance, then the channel starts. OK on the channel that
     * already plays goes full screen.
     */
    void tune(int lineupIndex) {
        if (lineupIndex < 0 || lineupIndex >= lineup.size()) return;
        selected = lineupIndex;
        Channel channel = lineup.get(lineupIndex);
        if (tuned != null && tuned.id.equals(channel.id) && player != null) {
            watchFullScreen();
            return;
        }
        renderGuide();
        if (!accessAllowed()) return;
        if (!kidsAllow(channel, () -> tune(lineupIndex))) return;
        startChannel(channel, false);
        previewId = channel.id;
    }

    /** A linked kids profile asks its allowance before a channel starts; retry runs once it allows. */
    boolean kidsAllow(Channel channel, Runnable retry) {
        if (kidsAccess == null) return true;
        KidsAccessController.Content content;
        try {
            content = new KidsAccessController.Content(providerSourceIdentity(), "channel", channel.id,
                    channel.name).withCategory(channel.category);
        } catch (IllegalArgumentException unverified) {
            notice(unverified.getMessage());
            return false;
        }
        return kidsAccess.allow(content, retry);
    }

    /**
     * Starts lineup[index] again without tune's guide steps: the access check, a kids allowance
     * (whose retry goes through tune), then the channel; false when none started.
     */
    boolean startChecked(int index, boolean autoplay) {
        if (index < 0 || !accessAllowed() || !kidsAllow(lineup.get(index), () -> tune(index))) return false;
        selected = index;
        startChannel(lineup.get(index), autoplay);
        return true;
    }

    /** Hides the guide over the playing channel. */
    void watchFullScreen() {
        enterFullScreen();
        playerFrame.requestFocus();
    }

    /**
     * Starts a lineup channel on its best copy. Behind the access check: callers have passed it.
     * autoplay marks a start the user did not ask for (after standby).
     */
    void startChannel(Channel channel, boolean autoplay) {
        endTimeshift();
        boolean newChannel = tuned == null || !tuned.id.equals(channel.id);
        tuned = channel;
        if (newChannel) newChannel(channel);
        if (warmPlayer != null && warmReady && warmIndex == selected) {
            adoptWarm();
            return;
        }
        Channel copy = bestCopy(channel, null);
        start(copy, liveAddress(copy), copy.headers, true, C.TIME_UNSET, channel.name, autoplay);
    }

    /** A different channel starts its watching over: the policies forget the previous one. */
    void newChannel(Channel channel) {
        recovery.reset(SystemClock.elapsedRealtime());
        cushion.newChannel();
        arrival.newChannel();
        calm.newChannel();
        copyReturn.newChannel();
        expiredAddress.newChannel();
        AddressRefresh.LIVE.newChannel();
        NetworkGate.newChannel();
        decoderRestarts = 0;
        lastTroubleAt = 0;
        closeCalls.reset();
        rememberChannel(channel);
    }

    /** last_channel and recent_channels (newest first, ten kept). */
    void rememberChannel(Channel channel) {
        JSONArray recent = new JSONArray().put(channel.id);
        for (String id : recentChannels()) if (recent.length() < 10 && !channel.id.equals(id)) recent.put(id);
        prefs.edit().putString("last_channel", channel.id).putString("recent_channels", recent.toString()).apply();
    }

    /**
     * The general start of the main player (live channels, catch-up, movies, episodes and
     * recordings on http(s), file or content addresses). Callers have passed the access check where
     * one applies. startPositionMs is where non-live media begin (C.TIME_UNSET: the start or the
     * live edge); title shows on the handoff cover.
     */
    void playAddress(String url, Map<String, String> headers, boolean live, long startPositionMs, String title) {
        endAroundPlayback();
        tuned = null;
        recovery.reset(SystemClock.elapsedRealtime());
        start(null, url, headers, live, startPositionMs, title, false);
    }

    private void start(Channel channel, String url, Map<String, String> headers, boolean live,
                       long startPositionMs, String title, boolean autoplay) {
        long now = SystemClock.elapsedRealtime();
        ChannelHandoff.PendingStill still = handoff.takeHealthyFrame();
        if (still == null && player != null) {
            still = ChannelHandoff.captureSharp(playerView.getVideoSurfaceView(), firstFrameAt >= 0 && player.isPlaying());
        }
        boolean recoveryAttempt = channel != null && current != null && channel.id.equals(current.id);
        releaseWarmPlayer();
        releasePlayer();
        generation++;
        current = channel;
        currentAddress = url;
        currentTitle = title == null ? "" : title;
        currentHeaders = new HashMap<>(headers == null ? Collections.emptyMap() : headers);
        currentLive = live;
        currentHls = Util.inferContentType(Uri.parse(url)) == C.CONTENT_TYPE_HLS;
        StreamHeaders.register(url, currentHeaders);
        startedAt = now;
        readyAt = -1;
        firstFrameAt = -1;
        bytesAtStart = PlaybackResponseDataSource.transferBytes();
        startupLimitMs = LiveStartupDeadline.FIRST_MS;
        startupReopened = false;
        recovery.onNewPlayer(now);
        expiredAddress.newPlayer();
        progressWatch.reset();
        if (live) MetadataFill.channelStarting();
        applyConnectionLimits();
        bufferingVisit(currentTitle, now);
        handoff.beginCaptured(playerFrame, still, currentTitle);
        // The still was copied unzoomed from a picture Fill the screen zoomed: the cover zooms as it did.
        handoff.matchZoom(borderZoom.current(), borderZoom.topAnchored());
        if (channel != null) handoff.showLogo(logoView(channel));
        String scope = channel == null ? "iptv" : SingleConnectionDataSource.scopeForChannel(channel.id);
        Pipeline pipeline = newPlayer(url, live, currentHeaders, scope, false, recoveryAttempt);
        if (live) {
            long wall = System.currentTimeMillis();
            pipeline.load.beginFreshConnection();
            pipeline.load.carefulStart(FastStartPolicy.careful(wall, prefs.getLong("live_early_pause_at", 0)));
        }
        becomeMain(pipeline, channel);
        player.setVideoFrameMetadataListener((timeUs, releaseNs, format, mediaFormat) -> {
            nextVideoTimeUs = timeUs;
            nextVideoReleaseNs = releaseNs;
        });
        MediaItem.Builder item = new MediaItem.Builder().setUri(url).setMediaId(channel == null ? url : channel.id);
        if (channel != null) origins.remember(url, channel.id);
        if (live) player.setMediaItem(item.build());
        else player.setMediaItem(item.build(), startPositionMs == C.TIME_UNSET ? 0 : startPositionMs);
        codecWatchdog.started("video:" + generation, now);
        player.prepare();
        player.setPlayWhenReady(true);
        PlaybackDiagnostics.event(this, "playback_start generation=" + generation + " live=" + live
                + " hls=" + currentHls + " recovery=" + recoveryAttempt + " autoplay=" + autoplay
                + " reserveMs=" + pipeline.load.startupReserveMs() + (live ? " reserve=" + LiveStartupReservePolicy.reason(
                System.currentTimeMillis(), prefs.getLong("live_queue_depletion_at", 0), !currentHls) : ""), null, null);
        showStatus(AheadText.loading(0, LiveCushion.lastNeedUs / 1000), true);
        handler.removeCallbacks(playbackTick);
        lastTickAt = now;
        watchedSince = 0;
        handler.postDelayed(playbackTick, 1000);
    }

    /** A title other than the one being watched ends that visit's buffering count (reported) and starts its own. */
    void bufferingVisit(String title, long now) {
        if (!buffering.sameVisit(title)) {
            reportBuffering(buffering.finish(now));
            buffering.begin(title, now);
        }
    }

    /**
     * The pipeline becomes the main player: shown in playerView, its quality monitored under
     * channel's namespace while it plays, and its events heard by MainPlayerListener and MainAnalytics.
     */
    void becomeMain(Pipeline pipeline, Channel channel) {
        playing = pipeline;
        player = pipeline.player;
        playerView.setPlayer(player);
        pipeline.monitor = new PlaybackQualityMonitor(player, () -> playing == pipeline,
                QualityCatalog.open(this), qualityNamespace(channel));
        player.addListener(new MainPlayerListener(pipeline));
        player.addAnalyticsListener(new MainAnalytics(pipeline));
    }

    /** The stream address of a live channel now: its base address, or the fresh one AddressRefresh holds for it. */
    String liveAddress(Channel channel) {
        String address = baseAddress(channel);
        String fresh = AddressRefresh.LIVE.take(address, SystemClock.elapsedRealtime());
        return fresh != null ? fresh : address;
    }

    /**
     * base/live/user/pass/id.ext (ts unless the source gives another), or an imported or tuner
     * channel's own address; the channel's other version (TS or HLS) while a switch to it holds.
     */
    String baseAddress(Channel channel) {
        String address = channel.url.isEmpty() ? providerLiveAddress(channel) : channel.url;
        long now = System.currentTimeMillis();
        if (otherVersionChannel.equals(channel.id) && now < otherVersionUntil) {
            String other = LiveHlsPreference.isConvertedHls(address) ? LiveHlsPreference.toTs(address)
                    : LiveHlsPreference.toHls(address);
            if (!hlsBlocked(other, now)) address = other;
        }
        return address;
    }

    /**
     * True when this converted HLS address may not play: "Play live channels as TS" is on, the
     * provider's live formats leave HLS out, or its source refused HLS within the last hour.
     */
    boolean hlsBlocked(String address, long now) {
        if (!LiveHlsPreference.isConvertedHls(address)) return false;
        if (prefs.getBoolean("live_direct_ts", false)) return true;
        Boolean allowed = LiveHlsPreference.hlsAllowed(prefs.getString("live_formats", ""));
        if (Boolean.FALSE.equals(allowed)) return true;
        return LiveHlsPreference.blocked(LiveHlsPreference.decode(prefs.getString("live_hls_blocked", ""), now),
                StreamHeaders.origin(address), now);
    }

    /** The copies of a channel (smart_backups) that play best now, by health and picture evidence. */
    Channel bestCopy(Channel channel, String excluded) {
        long wall = System.currentTimeMillis();
        Channel best = null;
        double bestScore = -Double.MAX_VALUE;
        boolean weak = weakWifi();
        for (Channel copy : copies(channel)) {
            if (copy.id.equals(excluded)) continue;
            SourceHealthPolicy.Stats stats = healthStats(copy.id);
            if (SourceHealthPolicy.quarantined(stats, wall) && !copy.id.equals(channel.id)) continue;
            SourceQualityEvidence evidence = new SourceQualityEvidence(stats);
            boolean software;
            synchronized (sourceHealth) {
                JSONObject health = sourceHealth.live().optJSONObject(copy.id);
                if (health != null) evidence.historyDetails(health.optDouble("fps", 0),
                        health.optLong("videoBitrate", 0), health.optString("videoCodec", ""));
                software = health != null && health.optBoolean("softwareDecoder");
            }
            SourceQualityPolicy.Picture picture = null;
            if (evidence.width > 0) {
                picture = new SourceQualityPolicy.Picture();
                picture.fps = evidence.fps;
                picture.bitrate = evidence.bitrate;
                picture.codec = evidence.codec;
                picture.softwareDecoder = software;
                picture.displayPixels = (long) getResources().getDisplayMetrics().widthPixels
                        * getResources().getDisplayMetrics().heightPixels;
            }
            double score = SourceQualityPolicy.selectionScore(copy.providerName, stats, copy.id.equals(channel.id),
                    wall, evidence.width, evidence.height, picture)
                    + FeedRegion.usOnlyBonus(copy.providerName) + (weak ? WeakWifi.lighterBonus(copy.providerName) : 0);
            if (best == null || score > bestScore) {
                best = copy;
                bestScore = score;
            }
        }
        return best == null ? channel : best;
    }

    /** The channel and its smart_backups copies that MidShowCopyPolicy accepts as the same station. */
    List<Channel> copies(Channel channel) {
        ArrayList<Channel> out = new ArrayList<>();
        out.add(channel);
        try {
            JSONArray backups = new JSONObject(prefs.getString("smart_backups", "{}")).optJSONArray(channel.id);
            MidShowCopyPolicy.Feed primary = new MidShowCopyPolicy.Feed(channel.providerName, channel.epgId, "", "", "");
            for (int i = 0; backups != null && i < backups.length(); i++) {
                for (Channel copy : catalog) {
                    if (!copy.id.equals(backups.optString(i))) continue;
                    boolean sameGuide = GuideStreamEquivalence.explicitSameFeed(channel.providerName,
                            copy.providerName, channel.epgId, copy.epgId);
                    if (MidShowCopyPolicy.allowed(primary, new MidShowCopyPolicy.Feed(copy.providerName,
                            copy.epgId, "", "", ""), sameGuide)) out.add(copy);
                }
            }
        } catch (Exception unreadable) {
            PlaybackDiagnostics.event(this, "smart_backups_unreadable", null, unreadable);
        }
        return out;
    }

    /** The channel's logo for the handoff cover and the quick-tune strip; the app's mark when it has none. */
    View logoView(Channel channel) {
        if (!channel.logo.isEmpty()) return NativeLogoCache.view(this, channel.logo, channel.name);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.mg_mark_2486);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return mark;
    }

    /** The provider's connection budget and each tuner's and imported source's own limit. */
    void applyConnectionLimits() {
        SingleConnectionDataSource.setConnectionLimit(prefs.getInt("connection_budget", 1));
        try {
            JSONArray tuners = new JSONArray(prefs.getString("network_tuners", "[]"));
            for (int i = 0; i < tuners.length(); i++) {
                JSONObject tuner = tuners.optJSONObject(i);
                if (tuner != null) SingleConnectionDataSource.setSourceLimit("tuner:" + tuner.optString("id"),
                        tuner.optInt("capacity", 1));
            }
        } catch (Exception unreadable) {
            PlaybackDiagnostics.event(this, "network_tuners_unreadable", null, unreadable);
        }
        HashSet<String> imports = new HashSet<>();
        for (Channel channel : catalog) {
            if (channel.tunerScope.startsWith("import:") && imports.add(channel.tunerScope)) {
                SingleConnectionDataSource.setSourceLimit(channel.tunerScope, 1);
            }
        }
    }

    String qualityNamespace(Channel channel) {
        if (channel != null && !channel.tunerScope.isEmpty()) return channel.tunerScope;
        CredentialStore.Credentials login = providerCredentials.current();
        try {
            return ProviderPreferenceArchive.identity(login);
        } catch (Exception noDigest) {
            return "iptv";
        }
    }

    /**
     * A player over the app's data-source chain: TimeshiftDataSource.route in front of the
     * connection limit of scope (SingleConnectionDataSource) over PlaybackResponseDataSource
     * (lambdaNewPlayer), NativeCaptionMediaSources, AdaptiveLoadControl, and renderers with caption
     * timing and the speech-caption tap. live: a live channel (hls: over HLS); warm: a background
     * connection, which never waits for a slot.
     */
    Pipeline newPlayer(String url, boolean live, HashMap<String, String> headers, String scope, boolean warm,
                       boolean recoveryAttempt) {
        boolean hls = Util.inferContentType(Uri.parse(url)) == C.CONTENT_TYPE_HLS;
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(RequestName.video())
                .setConnectTimeoutMs(Reliability.LIVE_CONNECT_SECONDS * 1000)
                .setAllowCrossProtocolRedirects(true);
        TimeshiftGate gate = live ? timeshiftGate : null;
        // Recordings and local files need no network connection and no slot; pause-and-rewind
        // addresses go through the route to the store.
        DataSource.Factory media = url.startsWith("http://") || url.startsWith("https://")
                || TimeshiftDataSource.isAddress(Uri.parse(url))
                ? connection(new NewPlayerDataSourceFactory(this, live && !hls, headers, http, gate), scope, warm)
                : new DefaultDataSource.Factory(this);
        NativeCaptionMediaSources sources = new NativeCaptionMediaSources(this, media, media, live && !hls);
        AdaptiveLoadControl load;
        if (live) {
            long wall = System.currentTimeMillis();
            int reserve = LiveStartupReservePolicy.reserveMs(wall, prefs.getLong("live_queue_depletion_at", 0),
                    recoveryAttempt, !hls);
            load = new AdaptiveLoadControl(new LiveTarget(), false, reserve);
        } else {
            load = new AdaptiveLoadControl(() -> VOD_SECONDS, VodCushion.byteBudget(Runtime.getRuntime().maxMemory(),
                    AdaptiveLoadControl.deviceByteBudget()), VOD_SECONDS);
        }
        DefaultTrackSelector selector = new DefaultTrackSelector(this);
        android.util.DisplayMetrics screen = getResources().getDisplayMetrics();
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        ((android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memory);
        if (Reliability.capAt1080(Math.min(screen.heightPixels, screen.widthPixels),
                memory.totalMem / (1024 * 1024))) {
            selector.setParameters(selector.buildUponParameters().setMaxVideoSize(1920, 1080));
        }
        PlayerRenderers renderers = new PlayerRenderers();
        ExoPlayer built = new ExoPlayer.Builder(this, renderers)
                .setMediaSourceFactory(sources)
                .setLoadControl(load)
                .setTrackSelector(selector)
                .build();
        renderers.captions.owner = built;
        return new Pipeline(built, sources, load, http);
    }

    /** The chain in front of lambdaNewPlayer's sources: the connection slot, then the timeshift route. */
    private DataSource.Factory connection(DataSource.Factory sources, String scope, boolean warm) {
        DataSource.Factory limited = warm ? SingleConnectionDataSource.wrapAvailable(sources, scope)
                : SingleConnectionDataSource.wrapBounded(sources, scope, SLOT_WAIT_MS);
        return TimeshiftDataSource.route(limited, () -> timeshiftStore);
    }

    /**
     * One connection of a player (NewPlayerDataSourceFactory): a raw live TS stream over
     * CancellableLiveDataSource (its headers come from StreamHeaders), anything else (HLS lists and
     * pieces, files) over QuickHttpDataSource made from the player's HTTP factory with the shared
     * headers as they stand now; all through PlaybackResponseDataSource.
     */
    DataSource lambdaNewPlayer(boolean isLive, HashMap headers, DefaultHttpDataSource.Factory httpFactory, TimeshiftGate gate) {
        DataSource inner;
        if (isLive) {
            inner = new CancellableLiveDataSource();
        } else {
            QuickHttpDataSource quick = new QuickHttpDataSource(timeoutMs -> {
                synchronized (httpFactory) {
                    return httpFactory.setConnectTimeoutMs(timeoutMs).setReadTimeoutMs(timeoutMs).createDataSource();
                }
            });
            @SuppressWarnings("unchecked") Map<String, String> sent = headers;
            if (sent != null) for (Map.Entry<String, String> header : sent.entrySet()) {
                quick.setRequestProperty(header.getKey(), header.getValue());
            }
            inner = quick;
        }
        PlaybackResponseDataSource source = new PlaybackResponseDataSource(this, inner, isLive, gate);
        Pipeline main = playing;
        if (isLive && main != null && main.http == httpFactory) liveConnection = source;
        return source;
    }

    /** The live buffer target: the cushion's, within what the byte budget holds at the stream's bitrate. */
    final class LiveTarget implements AdaptiveLoadControl.Target {
        @Override public int seconds() {
            int wanted = cushion.target(SystemClock.elapsedRealtime());
            Pipeline pipeline = playing;
            long bitrate = pipeline == null ? -1 : pipeline.sources.encodedInputBitrate();
            return AdaptiveBufferPolicy.sustainableTargetSeconds(wanted, bitrate,
                    AdaptiveLoadControl.deviceByteBudget(), wanted);
        }
    }

    /**
     * Renderers with the caption timing around each text renderer, their cues to the captions view,
     * and the speech-caption tap in the audio path.
     */
    final class PlayerRenderers extends DefaultRenderersFactory {
        /** Where the text renderers' cues go: the captions view, newest first. */
        final CaptionSink captions = new CaptionSink();

        PlayerRenderers() {
            super(MainActivity.this);
        }

        @Override protected void buildTextRenderers(android.content.Context context, TextOutput output,
                                                    Looper looper, int mode, ArrayList<Renderer> out) {
            int first = out.size();
            super.buildTextRenderers(context, new LatestCaptionOutput(captions, handler), looper, mode, out);
            for (int i = first; i < out.size(); i++) {
                out.set(i, new CaptionTimingRenderer(out.get(i), () -> captionAdvanceUs));
            }
        }

        @Override protected AudioSink buildAudioSink(android.content.Context context, boolean floatOutput,
                                                     boolean trackParams) {
            return new DefaultAudioSink.Builder(context)
                    .setEnableFloatOutput(floatOutput)
                    .setEnableAudioTrackPlaybackParams(trackParams)
                    .setAudioProcessors(new AudioProcessor[]{speechCaptions.processor()})
                    .build();
        }
    }

    /** Events of the main player; events of a replaced player are ignored. */
    final class MainPlayerListener implements Player.Listener {
        final Pipeline pipeline;

        MainPlayerListener(Pipeline pipeline) {
            this.pipeline = pipeline;
        }

        @Override public void onPlaybackStateChanged(int state) {
            if (pipeline != playing) return;
            long now = SystemClock.elapsedRealtime();
            if (state == Player.STATE_READY) {
                buffering.resumed(now);
                resumedAt = now;
                framesAtResume = renderedFrames(pipeline.player);
                if (readyAt >= 0) return;
                readyAt = now;
                hideStatus();
                confirmPictureThenReveal(current, pipeline.player);
                expiredAddress.ready(now);
                if (current != null) recordSourceSuccess(current.id, now - startedAt, pipeline.player.getVideoFormat());
                if (currentLive) MetadataFill.channelStarted();
                PlaybackDiagnostics.event(MainActivity.this, "playback_ready generation=" + generation
                        + " startupMs=" + (now - startedAt) + pipeline.load.decisionEvidence(), null, null);
            } else if (state == Player.STATE_BUFFERING && readyAt >= 0) {
                long ahead = aheadMs(pipeline.player);
                buffering.stalled(now, ahead);
                lastTroubleAt = now;
                cushion.trouble(now);
                if (currentLive) {
                    long wall = System.currentTimeMillis();
                    SharedPreferences.Editor edit = prefs.edit().putLong("live_queue_depletion_at", wall);
                    if (now - readyAt < FastStartPolicy.EARLY_PAUSE_MS) edit.putLong("live_early_pause_at", wall);
                    edit.apply();
                }
                PlaybackDiagnostics.event(MainActivity.this, "player_buffering aheadMs=" + ahead
                        + " arrival=" + ArrivalMeter.describe(arrival.ratio())
                        + PlaybackTimingEvidence.evidence(pipeline.player.getCurrentPosition(), nextVideoTimeUs,
                        nextVideoReleaseNs, System.nanoTime(), pipeline.player.getPlaybackParameters().speed)
                        + pipeline.sources.trackInputEvidence(), null, null);
            } else if (state == Player.STATE_ENDED && currentLive) {
                ExoPlayer exo = pipeline.player;
                // An imported file channel that reached its end is finished, not a failure to recover.
                if (!ImportedPlaybackPolicy.finished(current == null ? null : current.id, !exo.isCurrentMediaItemDynamic(),
                        exo.isCurrentMediaItemLive(), exo.getDuration(), exo.getCurrentPosition())) liveEnded();
            }
        }

        @Override public void onPlayerError(PlaybackException error) {
            if (pipeline == playing) playerFailed(error);
        }

        @Override public void onRenderedFirstFrame() {
            if (pipeline != playing || firstFrameAt >= 0) return;
            firstFrameAt = SystemClock.elapsedRealtime();
            if (current != null) {
                renderedChannel = current.id;
                renderedAt = firstFrameAt;
            }
        }

        @Override public void onTracksChanged(Tracks tracks) {
            if (pipeline != playing || current == null) return;
            Format video = pipeline.player.getVideoFormat(), audio = pipeline.player.getAudioFormat();
            if (video != null && ForeignFeed.detectLive(current.providerName, video.frameRate,
                    video.sampleMimeType, audio == null ? null : audio.sampleMimeType)) {
                PlaybackDiagnostics.event(MainActivity.this, "foreign_feed channel=" + current.id, null, null);
                showStatus(ForeignFeed.substitute(current.name), false);
            }
        }
    }

    /** Decoder evidence of the main player: a video decoder that came up ends its preparation watch. */
    final class MainAnalytics implements AnalyticsListener {
        final Pipeline pipeline;

        MainAnalytics(Pipeline pipeline) {
            this.pipeline = pipeline;
        }

        @Override public void onVideoDecoderInitialized(EventTime time, String name, long initializedMs, long durationMs) {
            if (pipeline != playing) return;
            codecWatchdog.finished("video:" + generation);
            // A copy this TV decodes in software scores lower when its copies are compared (bestCopy).
            if (current != null) editHealth(current.id, row -> row.put("softwareDecoder", PictureQualityPolicy.softwareDecoder(name)));
        }

        @Override public void onVideoCodecError(EventTime time, Exception error) {
            if (pipeline == playing) PlaybackDiagnostics.event(MainActivity.this, "decoder_recovery codec_error", null, error);
        }
    }

    /** Where the spinner's frames and time count from after the last resume. */
    long resumedAt;
    int framesAtResume, framesAtRestart;
    /** The channel that last showed a picture, and when (LiveStartupDeadline.playedRecently). */
    String renderedChannel = "";
    long renderedAt;

    /** Once a second while something plays: the policies watch the player and act. */
    final Runnable playbackTick = () -> observePlayback();

    void observePlayback() {
        Pipeline pipeline = playing;
        if (pipeline == null) return;
        ExoPlayer exo = pipeline.player;
        long now = SystemClock.elapsedRealtime();
        int state = exo.getPlaybackState();
        long position = exo.getCurrentPosition();
        long ahead = aheadMs(exo);
        boolean expected = exo.getPlayWhenReady();
        boolean stalled = state == Player.STATE_BUFFERING;
        boolean steady = state == Player.STATE_READY && exo.isPlaying();
        DecoderCounters video = exo.getVideoDecoderCounters();
        if (video != null) video.ensureUpdated();
        int frames = video == null ? -1 : video.renderedOutputBufferCount;
        int inputs = video == null ? -1 : video.queuedInputBufferCount;
        long generationBefore = generation;
        keepScore(now, steady);
        if (codecWatchdog.stalled(now)) {
            codecWatchdog.finished("video:" + generation);
            act(recovery.failedDecoder(now), "codec_preparation");
        } else if (currentLive && current != null) {
            observeLive(pipeline, now, state, position, ahead, expected, stalled, steady, frames, inputs);
        } else {
            act(recovery.observe(now, position, frames, expected, stalled, ahead), "progress");
        }
        if (generation != generationBefore || playing != pipeline) return;
        handoff.rememberHealthyFrame(playerView.getVideoSurfaceView(), steady && firstFrameAt >= 0 && frames > 0);
        PlaybackProgressWatch.Change change = progressWatch.observe(now, position, expected && state != Player.STATE_IDLE);
        if (change == PlaybackProgressWatch.Change.STOPPED) {
            PlaybackDiagnostics.snapshotPause("position=" + position + " aheadMs=" + ahead + " since=" + progressWatch.stoppedSince());
        }
        if (stalled && readyAt >= 0) {
            showStatus(AheadText.bar(ahead, true), true);
        } else if (readyAt >= 0 && playerRing.getVisibility() == View.VISIBLE
                && SpinnerPolicy.pictureMoving(frames - framesAtResume, now - resumedAt)) {
            hideStatus();
        }
        aroundPlayback(pipeline, now);
        handler.postDelayed(playbackTick, 1000);
    }

    /** The live rules of a tick: start deadline, speed, stalls, delivery, live window, copies. */
    void observeLive(Pipeline pipeline, long now, int state, long position, long ahead, boolean expected,
                     boolean stalled, boolean steady, int frames, int inputs) {
        ExoPlayer exo = pipeline.player;
        arrival.sample(now, exo.getBufferedPosition(), ahead, exo.isLoading());
        double ratio = arrival.ratio();
        LiveCushion.arrivalRatio = ratio;
        if (ArrivalMeter.slow(ratio)) cushion.trouble(now);
        QuickAnswer.LIVE.steady(steady);
        PieceRescue.cushion(ahead, now);
        for (String note; (note = PieceRescue.nextNote()) != null; ) PlaybackDiagnostics.event(this, note, null, null);
        NetworkGate.state(true, ahead < CalmDelivery.LOW_MS);
        float speed = reserveSpeed.decide(now, ahead, steady, !currentHls, new LiveTarget().seconds());
        if (exo.getPlaybackParameters().speed != speed) exo.setPlaybackSpeed(speed);
        if (readyAt < 0) {
            long delivered = PlaybackResponseDataSource.transferBytes() - bytesAtStart;
            startupLimitMs = LiveStartupDeadline.nextLimit(startupLimitMs,
                    LiveStartupDeadline.answering(delivered, PlaybackResponseDataSource.lastTransferAgeMs()));
            showStatus(AheadText.loading(ahead, LiveCushion.lastNeedUs / 1000), true);
            if (LiveStartupDeadline.expired(expected, false, false, now - startedAt, startupLimitMs)) {
                boolean replay = LiveStartupDeadline.playedRecently(current.id, renderedChannel, renderedAt, now);
                if (LiveStartupDeadline.reopenOnce(startupReopened, delivered, replay)) {
                    PlaybackDiagnostics.event(this, "live_startup_reopen deliveredBytes=" + delivered, null, null);
                    restartSame();
                    startupReopened = true;
                } else {
                    recordSourceFailure(current.id);
                    act(recovery.failed(now), "startup_deadline");
                }
                return;
            }
        }
        boolean invalid = pipeline.load.invalidTimeline(ahead, position)
                || pipeline.sources.hasUnambiguousVideoTimestampRegression();
        long before = generation;
        act(recovery.observe(now, position, frames, expected, stalled, ahead, invalid, inputs), "progress");
        if (before == generation) act(recovery.memoryBlocked(now, expected, stalled, ahead, pipeline.load.memoryBlocked()), "memory");
        if (before != generation) return;
        if (currentHls) {
            Timeline timeline = exo.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                Timeline.Window window = timeline.getWindow(exo.getCurrentMediaItemIndex(), new Timeline.Window());
                long windowMs = window.getDurationMs() == C.TIME_UNSET ? 0 : window.getDurationMs();
                long jump = LiveWindowPolicy.jumpTo(windowMs, windowMs - position, ahead, stalled,
                        new LiveTarget().seconds() * 1000L, now - lastLiveJumpAt);
                if (jump >= 0) {
                    lastLiveJumpAt = now;
                    PlaybackDiagnostics.event(this, "live_window_jump windowMs=" + windowMs + " toMs=" + jump, null, null);
                    exo.seekTo(jump);
                }
            }
        }
        PlaybackResponseDataSource connection = liveConnection;
        if (!currentHls && connection != null) {
            deliveryRecovery.observedRead(LiveDeliveryControl.completedWait(connection));
            long idle = LiveDeliveryControl.idle(connection, now);
            if (deliveryRecovery.eligible(now, idle, ahead, readyAt >= 0 && exo.isLoading())
                    && LiveDeliveryControl.reconnect(connection, now, deliveryRecovery.minimumIdleMs())) {
                deliveryRecovery.started(now);
                PlaybackDiagnostics.event(this, "direct_source_reconnect_stalled idleMs=" + idle
                        + " attempts=" + deliveryRecovery.attempts(), null, null);
            }
        }
        long quiet = PlaybackResponseDataSource.lastTransferAgeMs();
        if (readyAt >= 0 && calm.allow(now, ratio, ahead, Math.max(0, quiet), ratio >= 1.0, currentHls)) {
            calm.took(now, ratio);
            PlaybackDiagnostics.event(this, "live_delivery_step arrival=" + ArrivalMeter.describe(ratio)
                    + " aheadMs=" + ahead, null, null);
            if (currentHls) PieceRescue.request();
            else {
                CancellableLiveDataSource.freshConnections();
                LiveDeliveryControl.reconnect(connection, now, 0);
            }
        }
        if (closeCalls.observe(ahead, exo.isPlaying(), state == Player.STATE_IDLE, readyAt < 0 ? 0 : now - readyAt)) {
            ScoreEvents.note(ScoreEvents.Kind.CLOSE_CALL);
            PlaybackDiagnostics.event(this, "close_call lowestMs=" + closeCalls.lowestMs(), null, null);
            closeCalls.clearLowest();
        }
        if (AddressRefresh.LIVE.shouldStart(now, steady, timeshiftGate)) refreshAddressEarly(current, "missing_answers");
        reportBuffering(buffering.dueNow(now));
        if (tuned != null && before == generation) {
            Channel best = bestCopy(tuned, null);
            if (copyReturn.update(now, steady, best.id.equals(current.id))) returnToCopy(best, now);
        }
        pollWarm(now);
        warmNext(now, steady);
    }

    long aheadMs(ExoPlayer exo) {
        return Math.max(0, exo.getBufferedPosition() - exo.getCurrentPosition());
    }

    int renderedFrames(ExoPlayer exo) {
        DecoderCounters video = exo.getVideoDecoderCounters();
        if (video == null) return 0;
        video.ensureUpdated();
        return video.renderedOutputBufferCount;
    }

    /** A recovery step the policy chose. */
    void act(PlaybackRecoveryPolicy.Action action, String reason) {
        if (action == PlaybackRecoveryPolicy.Action.NONE || playing == null) return;
        long now = SystemClock.elapsedRealtime();
        lastTroubleAt = now;
        cushion.trouble(now);
        PlaybackDiagnostics.event(this, "playback_recovery action=" + action + " reason=" + reason
                + recovery.budgetEvidence() + playing.sources.trackInputEvidence(), null, null);
        switch (action) {
            case RESUME:
                if (currentLive) player.seekToDefaultPosition();
                player.prepare();
                break;
            case REBUILD:
            case RECONNECT:
                if (action == PlaybackRecoveryPolicy.Action.RECONNECT) CancellableLiveDataSource.freshConnections();
                // A second decoder failure in the window tries the channel's verified backup copy.
                if (action == PlaybackRecoveryPolicy.Action.RECONNECT && recovery.shouldTryVerifiedDecoderBackup()) backup(true);
                else restartSame();
                break;
            case BACKUP:
                backup(false);
                break;
            case RESTART_VIDEO:
                // Once a recovery attempt is spent, the decoder restarts on a new player.
                if (recovery.decoderPlayerReplacementRequired()) restartSame();
                else restartVideoDecoder();
                break;
            case EXHAUSTED:
                couldNotPlay(currentTitle + " could not play." + (tuned == null ? "" : " Try another channel first."
                        + " If others play, that channel may be down at your provider for a moment."));
                break;
            default:
                break;
        }
    }

    /** The same media again on a new player: live at the live edge, other media where they were. */
    void restartSame() {
        long position = player == null || currentLive ? C.TIME_UNSET : player.getCurrentPosition();
        start(current, currentAddress, currentHeaders, currentLive, position, currentTitle, false);
    }

    /**
     * A failing live channel: its other version (HLS or TS) first, then another copy, else a
     * reconnect. copyOnly (the decoder failed): straight to another copy.
     */
    void backup(boolean copyOnly) {
        if (!currentLive || current == null) {
            restartSame();
            return;
        }
        long wall = System.currentTimeMillis();
        String other = LiveHlsPreference.isConvertedHls(currentAddress) ? LiveHlsPreference.toTs(currentAddress)
                : LiveHlsPreference.convertible(currentAddress) ? LiveHlsPreference.toHls(currentAddress) : null;
        if (!copyOnly && other != null && !otherVersionChannel.equals(current.id) && !hlsBlocked(other, wall)) {
            otherVersionChannel = current.id;
            otherVersionUntil = wall + LiveHlsPreference.SESSION_FALLBACK_MS;
            PlaybackDiagnostics.event(this, "live_other_version hls=" + LiveHlsPreference.isConvertedHls(other), null, null);
            start(current, other, currentHeaders, true, C.TIME_UNSET, currentTitle, false);
            return;
        }
        Channel copy = tuned == null ? current : bestCopy(tuned, current.id);
        String address = liveAddress(copy);
        if (origins.sameSetup(currentAddress, address, copy.id)) {
            restartSame();
            return;
        }
        ScoreEvents.note(ScoreEvents.Kind.COPY_SWITCH);
        PlaybackDiagnostics.event(this, "seamless_copy_switch from=" + current.id + " to=" + copy.id + " "
                + Seamless.note(prefs.getInt("connection_budget", 1), RecordingService.busy()), null, null);
        start(copy, address, copy.headers, true, C.TIME_UNSET, currentTitle, false);
    }

    /** Back to the better copy once CopyReturn's patience is over: seamless when a second connection is free. */
    void returnToCopy(Channel best, long now) {
        ScoreEvents.note(ScoreEvents.Kind.COPY_RETURN);
        if (warmPlayer == null && seamlessPossible()) {
            warm(best, selected, false, now);
            return;
        }
        PlaybackDiagnostics.event(this, "copy_return to=" + best.id + " tries=" + copyReturn.tries(), null, null);
        start(best, liveAddress(best), best.headers, true, C.TIME_UNSET, currentTitle, false);
    }

    /** The live stream ended: a planned cutoff after a calm stretch forgives the budget; then the policy's step. */
    void liveEnded() {
        long now = SystemClock.elapsedRealtime();
        long ahead = player == null ? 0 : aheadMs(player);
        if (Reliability.plannedCutoff(now, lastTroubleAt, startedAt)) recovery.forgiveCalmCutoff();
        boolean reconnect = recovery.canReconnectLiveEnd();
        PlaybackDiagnostics.event(this, "live_stream_ended reconnect=" + reconnect + recovery.budgetEvidence(), null, null);
        act(recovery.liveEnded(now), "live_end");
        // The reconnect gets room for a fresh queue.
        if (playing != null && currentLive) startupLimitMs = Math.max(startupLimitMs, LivePrefillPolicy.ticketMs(true, ahead));
    }

    /** A player error: busy answers, expired addresses, refused HLS, decoders, then the policy's step. */
    void playerFailed(PlaybackException error) {
        if (timeshifted && storeFailed(error)) return;
        long now = SystemClock.elapsedRealtime();
        IOException io = error.getCause() instanceof IOException ? (IOException) error.getCause() : null;
        int status = io == null ? -1 : ProviderLoadErrorPolicy.responseCode(io);
        PlaybackDiagnostics.event(this, "playback_error code=" + error.getErrorCodeName() + " status=" + status, null, error);
        if (status == 429 || status == 503) {
            int after = Reliability.retryAfterSeconds(retryAfter(io));
            long wall = System.currentTimeMillis();
            if (Reliability.busyRetryAllowed(status, after, wall, lastBusyRetryAt)) {
                lastBusyRetryAt = wall;
                long retrying = generation;
                handler.postDelayed(() -> { if (retrying == generation) restartSame(); }, after * 1000L);
                return;
            }
            if (status == 429) {
                couldNotPlay(StreamLimit.message(prefs.getInt("connection_budget", 1)));
                return;
            }
        }
        if (!currentLive || current == null) {
            act(recovery.failed(now), "error");
            return;
        }
        if (ExpiredAddressPolicy.expired(status, false) && expiredAddress.freshReconnect(status, now)) {
            ScoreEvents.note(ScoreEvents.Kind.EXPIRED_ADDRESS);
            refreshAddressLater(current, baseAddress(current), currentTitle);
            return;
        }
        if (recovery.retryMissingSource(status)) {
            restartSame();
            return;
        }
        if (LiveHlsPreference.isConvertedHls(currentAddress) && LiveHlsPreference.definitiveRefusal(status, false)) {
            long wall = System.currentTimeMillis();
            Map<String, Long> blocked = LiveHlsPreference.decode(prefs.getString("live_hls_blocked", ""), wall);
            blocked.put(StreamHeaders.origin(currentAddress), wall);
            prefs.edit().putString("live_hls_blocked", LiveHlsPreference.encode(blocked)).apply();
            otherVersionUntil = 0;
            start(current, LiveHlsPreference.toTs(currentAddress), currentHeaders, true, C.TIME_UNSET, currentTitle, false);
            return;
        }
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition();
            player.prepare();
            return;
        }
        if (error.errorCode >= 4000 && error.errorCode < 5000) {
            act(recovery.failedDecoder(now), "decoder_error");
            return;
        }
        recordSourceFailure(current.id);
        act(recovery.failed(now), "error");
    }

    static String retryAfter(IOException error) {
        if (!(error instanceof HttpDataSource.InvalidResponseCodeException)) return null;
        for (Map.Entry<String, List<String>> header
                : ((HttpDataSource.InvalidResponseCodeException) error).headerFields.entrySet()) {
            if ("Retry-After".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    /** Playback stops and says why, with the way to try the channel or the same media again. */
    void couldNotPlay(String message) {
        Channel channel = tuned;
        String url = currentAddress, title = currentTitle;
        Map<String, String> headers = currentHeaders;
        boolean live = currentLive;
        long position = player == null || live ? C.TIME_UNSET : player.getCurrentPosition();
        VodCatalog.Item item = vodPlaying() ? vodItem : null;
        VodCatalog origin = vodOrigin;
        boolean episode = vodEpisode;
        stopPlayback();
        CinemaUi.Confirm confirm = new CinemaUi.Confirm(this, "Could not play")
                .icon("warning")
                .message(message)
                .buttons("Back", channel != null ? "Retry channel" : "Try again")
                .onAction(() -> {
                    if (channel != null) tune(indexOf(channel.id));
                    // A movie or episode starts again through its own checks (access, kids allowance).
                    else if (item != null && origin != null) { if (vod != null) playChecked(item, episode, origin, position); }
                    // Saved recordings (local files) stay watchable; anything else asks the access check again.
                    else if (!url.startsWith("http") || accessAllowed()) playAddress(url, headers, live, position, title);
                })
                .focusAction();
        if (channel != null) confirm.alternative("Check TV service", () -> showProviderCheck(url));
        confirm.show();
    }

    /** Stops playback and releases everything a start holds. */
    void stopPlayback() {
        vodStopping();
        kidsViewingStops();
        long now = SystemClock.elapsedRealtime();
        endAroundPlayback();
        handler.removeCallbacks(playbackTick);
        releaseWarmPlayer();
        releasePlayer();
        handoff.clear();
        generation++;
        reportBuffering(buffering.finish(now));
        current = null;
        tuned = null;
        MetadataFill.channelStarted();
        NetworkGate.state(false, false);
        QuickAnswer.LIVE.steady(false);
        saveScorecard();
        hideStatus();
    }

    /** Releases the main player; its raw live connection is cancelled first, so release does not wait on it. */
    void releasePlayer() {
        Pipeline old = playing;
        if (old == null) return;
        playing = null;
        player = null;
        playerView.setPlayer(null);
        if (current != null) recordDroppedFrames(current.id, old.player);
        if (old.monitor != null) old.monitor.close();
        PlaybackCancellation.cancel(liveConnection);
        liveConnection = null;
        codecWatchdog.finished("video:" + generation);
        old.player.release();
    }

    // Address refresh

    /** Misses of the live address while playing steadily: a fresh address is fetched before it fails. */
    void refreshAddressEarly(Channel channel, String note) {
        handler.post(new RefreshAddressEarlyRunnable(this, generation, player, channel, baseAddress(channel),
                currentTitle, note));
    }

    void lambdaRefreshAddressEarly(long generation, ExoPlayer player, Channel channel, String address,
                                   String label, String note) {
        if (generation != this.generation || player != this.player) return;
        ScoreEvents.note(ScoreEvents.Kind.EXPIRED_ADDRESS);
        PlaybackDiagnostics.event(this, "address_refresh_early note=" + note + " channel=" + label, null, null);
        refreshAddressLater(channel, address, label);
    }

    /** Asks the channel's address again, off the UI thread, and plays where it answers. */
    void refreshAddressLater(Channel channel, String address, String label) {
        RedirectMemory.forgetOriginal(address);
        new Thread(new RefreshAddressLaterRunnable(this, currentHeaders, address, label, generation, player, channel),
                "mgtv-address-refresh").start();
    }

    void lambdaRefreshAddressLater(HashMap headers, String address, String label, long generation,
                                   ExoPlayer player, Channel channel) {
        String answered = address;
        IOException failure = null;
        try {
            @SuppressWarnings("unchecked") Map<String, String> sent = headers;
            answered = answeringAddress(address, sent);
        } catch (IOException unanswered) {
            failure = unanswered;
        }
        String fresh = answered;
        IOException problem = failure;
        runOnUiThread(() -> {
            if (generation != this.generation || player != this.player) return;
            PlaybackDiagnostics.event(this, "address_refreshed channel=" + label + " moved="
                    + !fresh.equals(address), null, problem);
            if (problem == null) AddressRefresh.LIVE.fresh(address, fresh, SystemClock.elapsedRealtime());
            start(channel, fresh, currentHeaders, true, C.TIME_UNSET, currentTitle, false);
        });
    }

    /** Where a live address answers now: its redirect target, or itself when it answers with the stream. */
    static String answeringAddress(String address, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(Reliability.LIVE_CONNECT_SECONDS * 1000);
            connection.setReadTimeout(8_000);
            connection.setRequestProperty("User-Agent", RequestName.video());
            if (headers != null) for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                return new URL(new URL(address), connection.getHeaderField("Location")).toString();
            }
            if (code < 200 || code >= 300) throw new IOException("Live address answered HTTP " + code);
            if (LiveHlsPreference.isConvertedHls(address) || Util.inferContentType(Uri.parse(address)) == C.CONTENT_TYPE_HLS) {
                byte[] body = new byte[64];
                int length = 0;
                try (InputStream in = connection.getInputStream()) {
                    for (int read; length < body.length && (read = in.read(body, length, body.length - length)) > 0; ) length += read;
                }
                if (!AddressRefresh.looksLikePlaylist(body, length)) throw new IOException("Live address answered without a playlist");
            }
            return address;
        } finally {
            connection.disconnect();
        }
    }

    // Decoder restart

    /** Frozen video after a rebuild: the video decoder alone restarts, if DecoderRestarts still allows one. */
    void restartVideoDecoder() {
        long now = SystemClock.elapsedRealtime();
        int frames = renderedFrames(player);
        if (!DecoderRestarts.allowed(decoderRestarts, now - decoderRestartAt, frames > framesAtRestart)) {
            act(recovery.failedDecoder(now), "decoder_restarts");
            return;
        }
        decoderRestarts++;
        decoderRestartAt = now;
        framesAtRestart = frames;
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build());
        handler.postDelayed(new RestartVideoDecoderRunnable(this, player, player.getCurrentPosition(), generation), 200);
    }

    void lambdaRestartVideoDecoder(ExoPlayer player, long position, long generation) {
        if (player != this.player || generation != this.generation) return;
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false).build());
        if (!currentLive) player.seekTo(position);
        recovery.videoDecoderRestarted();
        codecWatchdog.started("video:" + generation, SystemClock.elapsedRealtime());
        PlaybackDiagnostics.event(this, "video_decoder_restart positionMs=" + position
                + " restarts=" + decoderRestarts, null, null);
    }

    // Picture check before the reveal

    /** Ready to play: the handoff cover goes once a copy of the picture shows one, or at the deadline. */
    void confirmPictureThenReveal(Channel channel, ExoPlayer player) {
        long now = SystemClock.elapsedRealtime();
        if (!handoff.active()) return;
        handler.postDelayed(new ConfirmPictureRunnable(this, channel, player, handoff.serial(), now + 3_000,
                playerView, now + 100, 0), 100);
    }

    void lambdaConfirmPictureThenReveal(Channel channel, ExoPlayer player, long stamp, long deadline,
                                        PlayerView playerView, long revealAt, int attempt) {
        if (player != this.player || !handoff.active() || handoff.serial() != stamp) return;
        long now = SystemClock.elapsedRealtime();
        View surface = playerView.getVideoSurfaceView();
        Surface target = surface instanceof SurfaceView ? ((SurfaceView) surface).getHolder().getSurface() : null;
        if (now >= deadline || target == null || !target.isValid() || surface.getWidth() < 1) {
            reveal(stamp, attempt, now >= deadline ? "deadline" : "no_surface");
            return;
        }
        int[] size = HandoffStillSize.fit(surface.getWidth(), surface.getHeight(),
                ChannelHandoff.SMALL_WIDTH, ChannelHandoff.SMALL_HEIGHT);
        Bitmap frame = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request((SurfaceView) surface, frame, new ConfirmPictureCopyListener(this, frame, stamp,
                    channel, player, deadline, revealAt, playerView, attempt), handler);
        } catch (RuntimeException unavailable) {
            frame.recycle();
            reveal(stamp, attempt, "copy_unavailable");
        }
    }

    void lambdaConfirmPictureThenRevealCopy(Bitmap frame, long stamp, Channel channel, ExoPlayer player,
                                            long deadline, long revealAt, PlayerView playerView, int attempt,
                                            int result) {
        boolean picture = result == PixelCopy.SUCCESS && ChannelHandoff.showsPicture(frame)
                && ChannelHandoff.signal(frame).healthyStill();
        frame.recycle();
        if (player != this.player || !handoff.active() || handoff.serial() != stamp) return;
        long now = SystemClock.elapsedRealtime();
        if (result != PixelCopy.SUCCESS) reveal(stamp, attempt, "copy_failed_" + result);
        else if (picture) reveal(stamp, attempt, "picture");
        else if (now >= deadline) reveal(stamp, attempt, "deadline");
        else handler.postDelayed(new ConfirmPictureRunnable(this, channel, player, stamp, deadline, playerView,
                now + 250, attempt + 1), 250);
    }

    void reveal(long stamp, int attempt, String why) {
        if (!handoff.reveal(stamp)) return;
        PlaybackDiagnostics.event(this, "picture_confirmed why=" + why + " attempt=" + attempt, null, null);
        hideStatus();
    }

    // Warm player: the next channel or a better copy, connected in the background

    boolean seamlessPossible() {
        // Multiview's second pane and pause-and-rewind's saving use the connections a warm player would.
        if (paneFrame != null || timeshiftStore != null) return false;
        int budget = prefs.getInt("connection_budget", 1);
        return Seamless.possible(budget, RecordingService.recordingConnections() + 2 <= budget, RecordingService.busy());
    }

    /** After ten steady seconds, the next channel in the last direction connects in the background. */
    void warmNext(long now, boolean steady) {
        if (warmPlayer != null || tuned == null || !steady || readyAt < 0 || now - readyAt < 10_000
                || lineup.size() < 2 || !seamlessPossible()) return;
        int here = indexOf(tuned.id);
        if (here < 0) return;
        int index = ChannelFlip.next(here, lastFlip, lineup.size());
        warm(bestCopy(lineup.get(index), null), index, true, now);
    }

    /** Connects a channel's copy on a silent, paused player that never waits for a connection slot. */
    void warm(Channel copy, int index, boolean candidate, long now) {
        String address = liveAddress(copy);
        StreamHeaders.register(address, copy.headers);
        warmParts = newPlayer(address, true, new HashMap<>(copy.headers),
                SingleConnectionDataSource.scopeForChannel(copy.id), true, false);
        warmPlayer = warmParts.player;
        warmIndex = index;
        warmReady = false;
        warmChannel = copy;
        warmStartedAt = now;
        warmPlayer.addListener(candidate ? new WarmCandidateListener(this, warmPlayer, index, copy.id)
                : new WarmSourceListener(this, warmPlayer, index, copy.id));
        warmPlayer.setVolume(0f);
        warmPlayer.setMediaItem(new MediaItem.Builder().setUri(address).setMediaId(copy.id).build());
        warmPlayer.prepare();
        warmPlayer.setPlayWhenReady(false);
        PlaybackDiagnostics.event(this, "warm_start channel=" + copy.id + " candidate=" + candidate, null, null);
    }

    /** A warm copy of the playing channel takes over once ready, or is given up (Seamless.next). */
    void pollWarm(long now) {
        if (warmPlayer == null || warmIndex != selected || warmChannel == null || current == null
                || warmChannel.id.equals(current.id)) return;
        Seamless.Next next = Seamless.next(now, warmStartedAt, warmReady, warmPlayer != null);
        if (next == Seamless.Next.TAKE_OVER) adoptWarm();
        else if (next == Seamless.Next.GIVE_UP) {
            copyReturn.tried();
            releaseWarmPlayer();
        }
    }

    /** The warm player becomes the main player, without a new connection. */
    void adoptWarm() {
        Pipeline parts = warmParts;
        Channel copy = warmChannel;
        clearWarm();
        releasePlayer();
        generation++;
        long now = SystemClock.elapsedRealtime();
        String title = tuned != null ? tuned.name : copy.name;
        bufferingVisit(title, now);
        currentTitle = title;
        current = copy;
        currentAddress = parts.player.getCurrentMediaItem() == null ? liveAddress(copy)
                : parts.player.getCurrentMediaItem().localConfiguration.uri.toString();
        currentHeaders = new HashMap<>(copy.headers);
        currentLive = true;
        currentHls = Util.inferContentType(Uri.parse(currentAddress)) == C.CONTENT_TYPE_HLS;
        startedAt = now;
        readyAt = now;
        recovery.onNewPlayer(startedAt);
        becomeMain(parts, copy);
        player.setVolume(1f);
        player.setPlayWhenReady(true);
        PlaybackDiagnostics.event(this, "seamless_copy_switch adopted=" + copy.id, null, null);
    }

    void releaseWarmPlayer() {
        ExoPlayer old = warmPlayer;
        clearWarm();
        if (old != null) old.release();
    }

    /** No warm player any more: it was released or became the main player. */
    void clearWarm() {
        warmPlayer = null;
        warmParts = null;
        warmIndex = -1;
        warmReady = false;
        warmChannel = null;
    }

    // Source health (source_health: channel id -> SourceHealthPolicy.Stats fields)

    /** A change of one source's row. */
    interface HealthEdit {
        void apply(JSONObject row) throws JSONException;
    }

    /** Changes a source's row (a new one when it has none) under the store's lock, and marks the store changed. */
    void editHealth(String source, HealthEdit edit) {
        synchronized (sourceHealth) {
            JSONObject all = sourceHealth.live();
            try {
                JSONObject row = all.optJSONObject(source);
                if (row == null) all.put(source, row = new JSONObject());
                edit.apply(row);
            } catch (JSONException unreachable) {
                throw new IllegalStateException(unreachable);
            }
            sourceHealth.changed();
        }
    }

    /** A source's row as Stats (empty ones when it has none), read under the store's lock without copying the store. */
    SourceHealthPolicy.Stats healthStats(String source) {
        synchronized (sourceHealth) {
            return healthStats(sourceHealth.live().optJSONObject(source));
        }
    }

    /** The Stats fields of a source_health row; empty ones when row is null. */
    static SourceHealthPolicy.Stats healthStats(JSONObject row) {
        SourceHealthPolicy.Stats stats = new SourceHealthPolicy.Stats();
        if (row == null) return stats;
        stats.successes = row.optDouble("successes", 0);
        stats.failures = row.optDouble("failures", 0);
        stats.attempts = row.optDouble("attempts", 0);
        stats.avgStartupMs = row.optDouble("avgStartupMs", 0);
        stats.width = row.optDouble("width", 0);
        stats.height = row.optDouble("height", 0);
        stats.droppedRatio = row.optDouble("droppedRatio", 0);
        stats.rebuffers = row.optDouble("rebuffers", 0);
        stats.videoMeasuredAt = row.optLong("videoMeasuredAt", 0);
        stats.failureStreak = row.optDouble("failureStreak", 0);
        stats.lastFailure = row.optLong("lastFailure", 0);
        stats.lastRebuffer = row.optLong("lastRebuffer", 0);
        stats.lastAttempt = row.optLong("lastAttempt", 0);
        stats.quarantineUntil = row.optLong("quarantineUntil", 0);
        return stats;
    }

    /** A source that failed: its streak grows, and three in a row put it in quarantine. */
    void recordSourceFailure(String source) {
        long wall = System.currentTimeMillis();
        editHealth(source, row -> {
            int streak = row.optInt("failureStreak", 0) + 1;
            row.put("failures", row.optInt("failures", 0) + 1)
                    .put("attempts", row.optInt("attempts", 0) + 1)
                    .put("failureStreak", streak)
                    .put("lastFailure", wall)
                    .put("lastAttempt", wall)
                    .put("quarantineUntil", SourceHealthPolicy.quarantineDeadline(streak, wall));
        });
    }

    void recordSourceSuccess(String source, long startupMs, Format video) {
        long wall = System.currentTimeMillis();
        editHealth(source, row -> {
            double average = row.optDouble("avgStartupMs", 0);
            row.put("successes", row.optInt("successes", 0) + 1)
                    .put("attempts", row.optInt("attempts", 0) + 1)
                    .put("failureStreak", 0)
                    .put("lastAttempt", wall)
                    .put("avgStartupMs", average <= 0 ? startupMs : average * 0.7 + startupMs * 0.3);
            SourceVideoObservation.record(row, video, wall);
        });
    }

    void recordDroppedFrames(String source, ExoPlayer exo) {
        DecoderCounters video = exo.getVideoDecoderCounters();
        if (video == null) return;
        video.ensureUpdated();
        int shown = video.renderedOutputBufferCount + video.droppedBufferCount;
        if (shown < 250) return;
        editHealth(source, row -> row.put("droppedRatio", (double) video.droppedBufferCount / shown));
    }

    // Buffering reports, pause causes, the daily scorecard

    /** A counted pause (BufferingTracker): its likely cause, the scorecard, the source's rebuffers, the weak Wi-Fi tip. */
    void countedPause(long pauseMs) {
        long wall = System.currentTimeMillis();
        SpeedTest.Result internet = SpeedTest.recent(SpeedTest.decode(prefs.getString(SpeedTestPanel.HISTORY_KEY, "")), wall);
        Format video = player == null ? null : player.getVideoFormat();
        PauseCause.Verdict verdict = PauseCause.classify(arrival.ratio(), internet == null ? -1 : internet.down,
                internet == null ? -1 : wall - internet.at, video == null ? 0 : video.height,
                RecordingService.busy() ? "a recording" : BackgroundWork.competing(wall));
        scorecard.pause(DailyScorecard.dayKey(wall, TimeZone.getDefault()), pauseMs, verdict.kind);
        saveScorecard();
        if (current != null) {
            editHealth(current.id, row -> row.put("rebuffers", row.optInt("rebuffers", 0) + 1).put("lastRebuffer", wall));
        }
        PlaybackDiagnostics.event(this, "player_buffering_counted pauseMs=" + pauseMs + " " + verdict.line(), null, null);
        if (weakWifiTip.pause(wall, weakWifi())) {
            prefs.edit().putLong("weak_wifi_tip_at", weakWifiTip.shownAt()).apply();
            notice("Weak Wi-Fi keeps pausing the picture. 5 GHz Wi-Fi or an Ethernet adapter helps.");
        }
    }

    void reportBuffering(BufferingTracker.Summary summary) {
        if (summary == null) return;
        if (!bufferingReports.allow(summary.channel, System.currentTimeMillis(), summary.count, summary.totalMs,
                summary.longestMs)) return;
        String held = bufferingReports.takeHeld(summary.channel);
        PlaybackDiagnostics.event(this, "player_buffering_summary " + summary.summaryLine()
                + (held.isEmpty() ? "" : " · " + held) + " · " + NetworkGate.reportLine(), null, null);
    }

    /** Time watched and the early warnings of ScoreEvents go into today's scorecard. */
    void keepScore(long now, boolean steady) {
        if (steady) {
            scorecard.watched(DailyScorecard.dayKey(System.currentTimeMillis(), TimeZone.getDefault()), now - lastTickAt);
            watchedSince += now - lastTickAt;
        }
        lastTickAt = now;
        if (watchedSince >= 60_000) {
            watchedSince = 0;
            int[] early = ScoreEvents.drain();
            if (ScoreEvents.any(early)) scorecard.early(DailyScorecard.dayKey(System.currentTimeMillis(), TimeZone.getDefault()), early);
            saveScorecard();
        }
    }

    void saveScorecard() {
        if (scorecard != null) prefs.edit().putString(SCORECARD, scorecard.encode()).apply();
    }

    boolean weakWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivity == null ? null
                : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        boolean wifi = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        if (!wifi) return false;
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        return info != null && WeakWifi.weak(true, info.getRssi(), info.getLinkSpeed());
    }

    void showStatus(String text, boolean ring) {
        playerStatus.setText(text);
        playerStatus.setVisibility(View.VISIBLE);
        playerRing.setVisibility(ring ? View.VISIBLE : View.GONE);
    }

    void hideStatus() {
        playerStatus.setVisibility(View.GONE);
        playerRing.setVisibility(View.GONE);
    }

    /** Memory pressure: the load control's budget shrinks, the logos go, and the moment is counted. */
    void memoryPressure(int level) {
        AdaptiveLoadControl.onMemoryPressure(level);
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            ScoreEvents.note(ScoreEvents.Kind.LOW_MEMORY);
            NativeLogoCache.trimMemory();
        }
        PlaybackDiagnostics.event(this, "memory_pressure level=" + level, null, null);
    }

    /** The channel the TV played when it went to standby starts again on return, through the checks. */
    Channel standbyChannel;
    long stoppedAt;

    void pausePlayback() {
        standbyChannel = tuned;
        stoppedAt = SystemClock.elapsedRealtime();
        stopPlayback();
    }

    void resumePlayback() {
        Channel channel = standbyChannel;
        standbyChannel = null;
        if (channel == null) return;
        if (Reliability.afterStandby(stoppedAt, SystemClock.elapsedRealtime())) {
            CancellableLiveDataSource.forgetAddresses();
            CancellableLiveDataSource.freshConnections();
        }
        startChecked(indexOf(channel.id), true);
    }

    // Changing channels

    QuickTuneStrip quickTune;
    /** Digits typed with the number keys, and where they show. */
    final StringBuilder typedDigits = new StringBuilder();
    TextView typedNumber;
    final Runnable digitsDone = () -> tuneTypedNumber();
    /** CH+/CH- settle: the channel starts once the presses stop. */
    final Runnable flipSettled = () -> {
        Channel chosen = selectedChannel();
        if (chosen != null && (player == null || tuned == null || !chosen.id.equals(tuned.id))) tune(selected);
    };

    /** The keys of watching and changing channels; true when used. */
    boolean channelKey(KeyEvent event) {
        if (quickTune.handle(event)) return true;
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean fullScreen = guide.getVisibility() != View.VISIBLE;
        if (code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (down) flip(code == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1);
        } else if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            if (down) digit(code - KeyEvent.KEYCODE_0);
        } else if (code == KeyEvent.KEYCODE_LAST_CHANNEL) {
            if (down) lastChannel();
        } else if (fullScreen && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (down && event.getRepeatCount() == 0) showQuickTune(code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
        } else if (fullScreen && code == KeyEvent.KEYCODE_BACK) {
            if (down) openGuide();
        } else {
            return false;
        }
        return true;
    }

    /** CH+/CH-: the selection steps through the lineup at once; the channel starts when the presses settle. */
    void flip(int direction) {
        if (lineup.isEmpty()) return;
        lastFlip = direction;
        selected = ChannelFlip.next(selected, direction, lineup.size());
        renderGuide();
        handler.removeCallbacks(flipSettled);
        handler.postDelayed(flipSettled, ChannelFlip.SETTLE_MS);
    }

    void digit(int value) {
        handler.removeCallbacks(digitsDone);
        if (typedDigits.length() >= 5) typedDigits.setLength(0);
        typedDigits.append(value);
        typedNumber.setText(typedDigits);
        typedNumber.setVisibility(View.VISIBLE);
        handler.postDelayed(digitsDone, DIGITS_MS);
    }

    /** The typed number's channel starts; a number no single lineup channel has gets a note. */
    void tuneTypedNumber() {
        String typed = typedDigits.toString();
        typedDigits.setLength(0);
        typedNumber.setVisibility(View.GONE);
        if (typed.isEmpty()) return;
        int index = indexOfNumber(typed);
        if (index < 0) {
            notice("Channel " + typed + " isn't in your lineup.");
            return;
        }
        tune(index);
    }

    /** The last channel: the newest recent channel other than the one watched. */
    void lastChannel() {
        Channel watched = watchedChannel();
        String here = watched == null ? "" : watched.id;
        for (String id : recentChannels()) {
            int index = indexOf(id);
            if (!id.equals(here) && index >= 0) {
                tune(index);
                return;
            }
        }
        notice("No earlier channel yet.");
    }

    List<String> recentChannels() {
        ArrayList<String> out = new ArrayList<>();
        try {
            JSONArray recent = new JSONArray(prefs.getString("recent_channels", "[]"));
            for (int i = 0; i < recent.length(); i++) out.add(recent.optString(i));
        } catch (Exception unreadable) {
            PlaybackDiagnostics.event(this, "recent_channels_unreadable", null, unreadable);
        }
        return out;
    }

    /** Makes a channel a favourite, or no longer one; true when it is one now. */
    boolean toggleFavorite(String channelId) {
        Set<String> favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
        boolean favorite = !favorites.remove(channelId);
        if (favorite) favorites.add(channelId);
        prefs.edit().putStringSet("favorites", favorites).apply();
        // A strip on screen (the phone remote may toggle one) shows its hearts as they are now.
        quickTune.refreshFavorites();
        return favorite;
    }

    /** The quick-tune strip: the channel watched, then the recent ones, with their logos. */
    void showQuickTune(int direction) {
        Channel watched = watchedChannel();
        String here = watched == null ? "" : watched.id;
        ArrayList<String> ids = new ArrayList<>();
        if (!here.isEmpty()) ids.add(here);
        for (String id : recentChannels()) if (!ids.contains(id) && indexOf(id) >= 0) ids.add(id);
        ArrayList<QuickTuneStrip.Item> items = new ArrayList<>();
        for (String id : ids) {
            Channel channel = lineup.get(indexOf(id));
            items.add(new QuickTuneStrip.Item(channel.id, channel.number + "  " + channel.name, logoView(channel)));
        }
        quickTune.show(items, here, direction);
    }

    // ---- Around playback ----

    /**
     * Info, Menu, Play/Pause, RW and FF while watching full screen, the Captions key anywhere, and
     * the keys of multiview while it is open; true when used.
     */
    boolean playbackKey(KeyEvent event) {
        int code = event.getKeyCode();
        boolean press = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        if (code == KeyEvent.KEYCODE_CAPTIONS) {
            if (press) setCaptions(!prefs.getBoolean("cc_enabled", false));
            return true;
        }
        if (guide.getVisibility() == View.VISIBLE) return false;
        if (paneFrame != null && multiviewKey(event)) return true;
        switch (code) {
            case KeyEvent.KEYCODE_INFO:
                if (press) showStreamInfo();
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (press) showPlaybackOptions();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (press) playPause(code);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (press) skipTimeshift(code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? SKIP_MS : -SKIP_MS);
                return true;
            default:
                return false;
        }
    }

    /** Menu while watching: the playback options page. */
    void showPlaybackOptions() {
        String watching = watchingLine();
        new SettingsPanel(this, "Playback options", watching.isEmpty() ? "Nothing playing" : watching,
                new SettingsPanel.Item("Captions", captionSummary(), () -> showCaptionOptions()),
                new SettingsPanel.Item("Picture", "Fill the screen: " + pictureValue("auto_fill_borders")
                        + " · Match frame rate: " + pictureValue("match_frame_rate"), () -> showPictureOptions()),
                new SettingsPanel.Item("Multiview", paneFrame == null ? "Watch two channels side by side"
                        : "Open · " + paneChannel.name, () -> showMultiview()),
                new SettingsPanel.Item("Stream info", "What is playing and how it arrives", () -> showStreamInfo()));
    }

    /** What plays as the pages name it: the tuned channel's number and name, else the title. */
    String watchingLine() {
        return tuned != null ? tuned.number + "  " + tuned.name : currentTitle;
    }

    /** The options page showing now; its rows rebuild it after a change, so values stay current. */
    SettingsPanel optionsPanel;

    void reopen(Runnable show) {
        if (optionsPanel != null) optionsPanel.dialog.dismiss();
        show.run();
    }

    // Stream info and save picture

    /** The stream info page: the player's lines, the delivery evidence and, while a picture shows, Save picture. */
    void showStreamInfo() {
        AlertDialog page = StreamInfoPanel.show(this, streamDiagnostic(playing),
                playing == null ? null : this::savePicture);
        // An info page: it gives way to playback after IDLE_RETURN_MS.
        page.getWindow().getDecorView().setTag(R.id.mg_dialog_idle_return, Boolean.TRUE);
    }

    /** "Label: value" lines for StreamInfoPanel from a player and the app's evidence about it. */
    String streamDiagnostic(Pipeline pipeline) {
        StringBuilder out = new StringBuilder();
        Channel channel = current != null ? current : selectedChannel();
        line(out, "Channel", channel != null ? channel.number + "  " + channel.name : currentTitle);
        ExoPlayer exo = pipeline == null ? null : pipeline.player;
        if (exo == null) {
            line(out, "Playback", "Nothing playing");
        } else {
            Format video = exo.getVideoFormat(), audio = exo.getAudioFormat();
            float fps = contentFrameRate(video);
            if (video != null) {
                line(out, "Resolution", video.width + " × " + video.height);
                line(out, "Frame rate", fps > 0 ? String.format(java.util.Locale.US, "%.3f fps", fps)
                        .replaceAll("\\.?0+ fps", " fps") : "Measuring…");
                line(out, "Video codec", NowPlayingLine.codec(video.sampleMimeType)
                        + (video.codecs == null ? "" : " (" + video.codecs + ")") + " · "
                        + QualitySurvey.hdr(video.colorInfo == null ? -1 : video.colorInfo.colorTransfer));
                if (video.bitrate > 0) line(out, "Video bitrate", PictureQualityPolicy.label(video.width,
                        video.height, fps, video.bitrate));
                String scan = QualitySurvey.interlace(video.height, fps);
                line(out, "Scan", "no".equals(scan) ? "Progressive" : "likely".equals(scan) ? "Likely interlaced" : "Unknown");
            }
            Display.Mode mode = getWindowManager().getDefaultDisplay().getMode();
            line(out, "Shown at", mode.getPhysicalWidth() + " × " + mode.getPhysicalHeight() + " at "
                    + Math.round(mode.getRefreshRate()) + " Hz");
            line(out, "Quality policy", VideoQuality.selectionReason(exo));
            JSONArray formats = VideoQuality.tracks(exo.getCurrentTracks());
            if (formats.length() > 0) line(out, "Available video formats", VideoQuality.choices(formats));
            if (video != null) line(out, "Scaling", scalingLine(video));
            if (audio != null) line(out, "Audio", audio.sampleMimeType + (audio.channelCount > 0 ? " · "
                    + audio.channelCount + " ch" : "") + (audio.sampleRate > 0 ? " · " + audio.sampleRate + " Hz" : ""));
            line(out, "Captions", captionSummary() + (pipeline.sources.hasBroadcast708Data()
                    ? " · broadcast 708 captions" : ""));
            line(out, "Playback", playbackLine(exo));
            long ahead = aheadMs(exo);
            line(out, "Buffer ahead", String.format(java.util.Locale.US, "%.1f s", ahead / 1000.0));
            if (currentLive && !timeshifted) {
                line(out, "Live delivery", "Arrival " + ArrivalMeter.describe(arrival.ratio()));
                line(out, "Adaptive target", new LiveTarget().seconds() + " s");
            } else if (!currentLive) {
                line(out, "Delivery", VodCushion.rateText(pipeline.load.cushion.rate()));
            }
            line(out, "Buffer memory budget", AdaptiveLoadControl.deviceByteBudget() / (1024 * 1024) + " MB");
            if (video != null) line(out, "Playback health", surveyLine(channel, exo, video, audio, fps));
            line(out, "Frame-rate matching", frameRateLine(fps));
        }
        line(out, "Speech captions", speechCaptions.running() ? speechCaptions.status() : speechCaptions.limitation());
        if (channel != null) line(out, "Saved quality evidence", QualityCatalog.summary(QualityCatalog.open(this)
                .get(QualityCatalog.key(qualityNamespace(channel), baseAddress(channel)))));
        String server = PlaybackResponseDataSource.serverCode();
        line(out, "Server", server.isEmpty() ? "No answer yet" : server);
        line(out, "Network", PlaybackResponseDataSource.transferEvidence().trim());
        line(out, "Device", Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE);
        return out.toString();
    }

    static void line(StringBuilder out, String label, String value) {
        out.append(label).append(": ").append(value).append('\n');
    }

    String playbackLine(ExoPlayer exo) {
        String state = exo.getPlaybackState() == Player.STATE_BUFFERING ? "Buffering"
                : exo.getPlaybackState() == Player.STATE_ENDED ? "Ended"
                : exo.getPlaybackState() == Player.STATE_IDLE ? "Stopped"
                : exo.getPlayWhenReady() ? "Playing" : "Paused";
        TimeshiftStore store = timeshiftStore;
        if (store != null) return state + " · " + timeshiftLine(store);
        return state + (currentLive ? " · live" : "");
    }

    /** Frame counts since the last sample go into quality_survey (QualitySurvey); its entry for this channel. */
    String surveyLine(Channel channel, ExoPlayer exo, Format video, Format audio, float fps) {
        DecoderCounters counters = exo.getVideoDecoderCounters();
        if (counters != null) counters.ensureUpdated();
        int rendered = counters == null ? 0 : counters.renderedOutputBufferCount;
        int dropped = counters == null ? 0 : counters.droppedBufferCount;
        String id = channel == null ? currentTitle : channel.id;
        try {
            JSONObject survey = new JSONObject(prefs.getString("quality_survey", "{}"));
            boolean same = surveyPlayer == exo;
            QualitySurvey.add(survey, id, video.sampleMimeType, video.width, video.height, fps, video.bitrate,
                    audio == null ? null : audio.sampleMimeType, audio == null ? 0 : audio.channelCount,
                    video.colorInfo == null ? -1 : video.colorInfo.colorTransfer,
                    pictureShape(video),
                    System.currentTimeMillis(), rendered - (same ? surveyRendered : 0),
                    dropped - (same ? surveyDropped : 0), 0);
            prefs.edit().putString("quality_survey", survey.toString()).apply();
            surveyPlayer = exo;
            surveyRendered = rendered;
            surveyDropped = dropped;
            JSONObject entry = survey.optJSONObject(id.length() > 60 ? id.substring(0, 60) : id);
            return rendered + " frames shown, " + dropped + " dropped"
                    + (entry != null && entry.has("drop%") ? " · " + entry.optDouble("drop%") + "% dropped over "
                    + entry.optInt("samples") + " looks" : "");
        } catch (Exception unreadable) {
            return rendered + " frames shown, " + dropped + " dropped";
        }
    }

    /** The player last sampled into the survey and its frame counts then. */
    ExoPlayer surveyPlayer;
    int surveyRendered, surveyDropped;

    /** Save picture: three frames in a row at the picture's own size, into the folder Storage counts. */
    void savePicture() {
        View surface = playerView.getVideoSurfaceView();
        if (!showsSurface(surface)) {
            notice("There is no picture to save right now.");
            return;
        }
        File folder = getExternalFilesDir(CAPTURES);
        if (folder == null) {
            notice("Pictures can't be saved: this TV's storage is not available.");
            return;
        }
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US)
                .format(new java.util.Date());
        saveFrame((SurfaceView) surface, folder, stamp, 1);
    }

    /** Pictures saved from Stream info (StoragePage's "Saved pictures"); the newest 24 are kept. */
    static final String CAPTURES = "captures";
    static final int CAPTURES_KEPT = 24;

    void saveFrame(SurfaceView surface, File folder, String stamp, int number) {
        Bitmap frame = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(surface, frame, result -> {
                if (result != PixelCopy.SUCCESS) {
                    frame.recycle();
                    notice("The picture could not be copied (" + result + ").");
                    return;
                }
                new Thread(() -> {
                    File file = new File(folder, "picture-" + stamp + "-" + number + ".png");
                    boolean saved;
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                        saved = frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (IOException failed) {
                        saved = false;
                    }
                    frame.recycle();
                    boolean written = saved;
                    runOnUiThread(() -> {
                        if (!written) notice("The picture could not be saved.");
                        else if (number < 3 && showsSurface(surface)) saveFrame(surface, folder, stamp, number + 1);
                        else {
                            keepNewestCaptures(folder);
                            notice("Saved " + number + (number == 1 ? " picture" : " pictures")
                                    + " for support. Settings › Storage keeps the newest " + CAPTURES_KEPT + ".");
                        }
                    });
                }, "mgtv-save-picture").start();
            }, handler);
        } catch (RuntimeException unavailable) {
            frame.recycle();
            notice("The picture could not be copied.");
        }
    }

    /** A laid-out video SurfaceView whose surface can be copied. */
    static boolean showsSurface(View view) {
        if (!(view instanceof SurfaceView) || view.getWidth() < 1 || view.getHeight() < 1) return false;
        Surface surface = ((SurfaceView) view).getHolder().getSurface();
        return surface != null && surface.isValid();
    }

    static void keepNewestCaptures(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.startsWith("picture-") && name.endsWith(".png"));
        if (files == null || files.length <= CAPTURES_KEPT) return;
        java.util.Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
        for (int i = CAPTURES_KEPT; i < files.length; i++) files[i].delete();
    }

    // Captions and speech captions

    /** Caption text size at 100%. */
    static final float CAPTION_SP = 26f;
    /** Caption timing steps the Timing row goes through (CaptionSyncPolicy: positive shows captions earlier). */
    static final long[] CAPTION_OFFSETS = {0, 500, 1_000, 2_000, 3_000, 5_000, -500, -1_000, -2_000, -3_000, -5_000};
    static final int SPEECH_PERMISSION = 0x5c;

    /** The cues of one player's text renderers; only the main player's show (through LatestCaptionOutput). */
    final class CaptionSink implements TextOutput {
        ExoPlayer owner;

        @Override public void onCues(CueGroup cues) {
            if (owner == player) showCues(cues.cues);
        }
    }

    /**
     * Laid out by CaptionLayout (joined, cleaned, placed): text into the captions view, at the
     * chosen size, at the bottom, the top or where the broadcast puts it; picture captions into the
     * player's subtitle view.
     */
    void showCues(List<Cue> cues) {
        boolean top = "top".equals(prefs.getString("caption_position", "bottom"));
        float scale = CaptionSize.clamp(prefs.getInt("caption_size_percent", 100)) / 100f;
        Format video = player == null ? null : player.getVideoFormat();
        float aspect = video != null && video.width > 0 && video.height > 0
                ? video.width * video.pixelWidthHeightRatio / video.height : 16f / 9f;
        ArrayList<Cue> pictures = new ArrayList<>();
        CharSequence text = null;
        boolean textTop = top;
        if (prefs.getBoolean("cc_enabled", false)) {
            // 0.22: the bottom inset CaptionLayout uses by default.
            for (Cue cue : CaptionLayout.normalize(cues, 0.22f, aspect, scale,
                    prefs.getBoolean("caption_follow_broadcast", false), CaptionLayout.TOP_INSET)) {
                if (cue.bitmap != null) {
                    pictures.add(top ? cue.buildUpon().setLine(CaptionLayout.TOP_INSET, Cue.LINE_TYPE_FRACTION)
                            .setLineAnchor(Cue.ANCHOR_TYPE_START).build() : cue);
                } else {
                    text = cue.text;
                    if (cue.line == CaptionLayout.TOP_INSET && cue.lineType == Cue.LINE_TYPE_FRACTION) textTop = true;
                }
            }
        }
        if (playerView.getSubtitleView() != null) playerView.getSubtitleView().setCues(pictures);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) captionsView.getLayoutParams();
        place.gravity = (textTop ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
        int inset = getResources().getDimensionPixelSize(R.dimen.mg_tv_inset_vertical);
        place.topMargin = textTop ? Math.max(inset, (int) (playerFrame.getHeight() * CaptionLayout.TOP_INSET)) : 0;
        place.bottomMargin = textTop ? 0 : inset;
        captionsView.setLayoutParams(place);
        captionsView.setTextSize(CAPTION_SP * scale);
        captionsView.setBackgroundColor(text == null ? Color.TRANSPARENT : CinemaUi.SHADE);
        captionsView.setText(text == null ? "" : text);
        captionsView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /** Captions on or off (the Captions key, the Captions page and Settings). */
    void setCaptions(boolean on) {
        prefs.edit().putBoolean("cc_enabled", on).apply();
        Pipeline pipeline = playing;
        if (pipeline != null) chooseCaptionTrack(pipeline);
        if (!on) showCues(Collections.emptyList());
        notice(on ? "Captions on" : "Captions off");
    }

    /**
     * With captions on, the text track to show: the stream's own captions first, else the
     * broadcast captions NativeCaptionMediaSources announces for TS (service 1 of 708 once 708
     * bytes were seen, CC1 of 608 before). With captions off, text is not selected at all.
     */
    void chooseCaptionTrack(Pipeline pipeline) {
        ExoPlayer exo = pipeline.player;
        boolean on = prefs.getBoolean("cc_enabled", false);
        boolean broadcast708 = pipeline.sources.hasBroadcast708Data();
        Tracks.Group own = null, broadcast = null;
        for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT || !group.isTrackSupported(0)) continue;
            Format format = group.getTrackFormat(0);
            boolean fallback = false;
            for (Format announced : NativeCaptionMediaSources.fallbackFormats()) {
                if (announced.id.equals(format.id)) fallback = true;
            }
            if (!fallback && own == null) own = group;
            else if (fallback && NativeCaptionMediaSources.isFallback708(format) == broadcast708) broadcast = group;
        }
        Tracks.Group chosen = own != null ? own : broadcast;
        TrackSelectionParameters now = exo.getTrackSelectionParameters();
        TrackSelectionParameters.Builder next = now.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !on)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setPreferredTextLanguage(prefs.getString("caption_language", "").isEmpty() ? null
                        : prefs.getString("caption_language", ""));
        if (on && chosen != null) next.setOverrideForType(new TrackSelectionOverride(chosen.getMediaTrackGroup(), 0));
        TrackSelectionParameters wanted = next.build();
        if (!wanted.equals(now)) exo.setTrackSelectionParameters(wanted);
    }

    String captionSummary() {
        if (!prefs.getBoolean("cc_enabled", false)) return "Off";
        return "On · " + (int) CaptionSize.clamp(prefs.getInt("caption_size_percent", 100)) + "% · "
                + CaptionSyncPolicy.describe(prefs.getLong("caption_offset_ms", 0), player == null ? 0 : aheadMs(player));
    }

    /** Captions page: on/off, size, timing, placement and speech captions; each change holds. */
    void showCaptionOptions() {
        long offset = CaptionSyncPolicy.clampSetting(prefs.getLong("caption_offset_ms", 0));
        String placement = prefs.getBoolean("caption_follow_broadcast", false) ? "Where the broadcast puts them"
                : "top".equals(prefs.getString("caption_position", "bottom")) ? "Top" : "Bottom";
        optionsPanel = new SettingsPanel(this, "Captions", "Captions of the channel or programme you watch",
                new SettingsPanel.Item("Captions", prefs.getBoolean("cc_enabled", false) ? "On" : "Off", () -> reopen(() -> {
                    setCaptions(!prefs.getBoolean("cc_enabled", false));
                    showCaptionOptions();
                })),
                new SettingsPanel.Item("Size", (int) CaptionSize.clamp(prefs.getInt("caption_size_percent", 100)) + "%",
                        () -> reopen(() -> {
                            float size = CaptionSize.clamp(prefs.getInt("caption_size_percent", 100));
                            prefs.edit().putInt("caption_size_percent", (int) (size >= 150 ? 75 : CaptionSize.clamp(size + 25))).apply();
                            showCaptionOptions();
                        })),
                new SettingsPanel.Item("Timing", CaptionSyncPolicy.describe(offset, player == null ? 0 : aheadMs(player)),
                        () -> reopen(() -> {
                            int at = 0;
                            for (int i = 0; i < CAPTION_OFFSETS.length; i++) if (CAPTION_OFFSETS[i] == offset) at = i;
                            setCaptionOffset(CAPTION_OFFSETS[(at + 1) % CAPTION_OFFSETS.length]);
                            showCaptionOptions();
                        })),
                new SettingsPanel.Item("Placement", placement, () -> reopen(() -> {
                    boolean follow = prefs.getBoolean("caption_follow_broadcast", false);
                    boolean top = "top".equals(prefs.getString("caption_position", "bottom"));
                    // Bottom, then top, then where the broadcast puts them.
                    prefs.edit().putString("caption_position", follow || top ? "bottom" : "top")
                            .putBoolean("caption_follow_broadcast", top && !follow).apply();
                    showCaptionOptions();
                })),
                new SettingsPanel.Item("Speech captions", prefs.getBoolean("speech_captions_enabled", false)
                        ? "On · " + speechCaptions.status() : "Off · captions made on this TV from the sound",
                        () -> reopen(() -> {
                            setSpeechCaptions(!prefs.getBoolean("speech_captions_enabled", false));
                            showCaptionOptions();
                        })));
    }

    /** The timing setting, and the advance CaptionTimingRenderer applies from now on. */
    void setCaptionOffset(long settingMs) {
        long setting = CaptionSyncPolicy.clampSetting(settingMs);
        prefs.edit().putLong("caption_offset_ms", setting).apply();
        captionAdvanceUs = CaptionSyncPolicy.effectiveAdvanceMs(setting, player == null ? 0 : aheadMs(player)) * 1000L;
    }

    /**
     * Speech captions on: the on-device recognizer starts over the playback audio, after the audio
     * permission when it is missing; where the device can't, its limitation is the answer.
     */
    void setSpeechCaptions(boolean on) {
        prefs.edit().putBoolean("speech_captions_enabled", on).apply();
        if (!on) {
            speechCaptions.stop();
            captionsView.setVisibility(View.GONE);
            return;
        }
        speechCaptions.clearFailure();
        speechCaptions.start(prefs.getString("caption_language", ""));
        if (speechCaptions.running()) return;
        if (Build.VERSION.SDK_INT >= 33 && android.speech.SpeechRecognizer.isOnDeviceRecognitionAvailable(this)
                && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {android.Manifest.permission.RECORD_AUDIO}, SPEECH_PERMISSION);
        } else {
            notice(speechCaptions.status());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode == SPEECH_PERMISSION && prefs.getBoolean("speech_captions_enabled", false)) {
            speechCaptions.start(prefs.getString("caption_language", ""));
            if (!speechCaptions.running()) notice(speechCaptions.status());
        }
    }

    // Picture: frame rate, resolution, borders

    /** Picture page (Menu › Picture): fill the screen, match frame rate, match source resolution. */
    void showPictureOptions() {
        Format video = player == null ? null : player.getVideoFormat();
        String shown = video == null ? "Nothing playing" : "This channel: " + PictureQualityPolicy.label(video.width,
                video.height, contentFrameRate(video), video.bitrate);
        optionsPanel = new SettingsPanel(this, "Picture", shown,
                new SettingsPanel.Item("Fill the screen", pictureValue("auto_fill_borders")
                        + " · Original size shows the channel as it is sent",
                        () -> reopen(() -> { togglePicture("auto_fill_borders"); showPictureOptions(); })),
                new SettingsPanel.Item("Match frame rate", pictureValue("match_frame_rate"),
                        () -> reopen(() -> { togglePicture("match_frame_rate"); showPictureOptions(); })),
                new SettingsPanel.Item("Match source resolution", pictureValue("match_source_resolution"),
                        () -> reopen(() -> { togglePicture("match_source_resolution"); showPictureOptions(); })));
    }

    /** Settings › Picture & Sound and Menu › Picture: flips one picture setting and applies it now. */
    void togglePicture(String key) {
        prefs.edit().putBoolean(key, !pictureOn(key)).apply();
        if (key.equals("auto_fill_borders")) {
            borderZoom.reset();
            zoomPicture(1f, false);
        } else {
            applyDisplayMode();
        }
    }

    boolean pictureOn(String key) {
        return prefs.getBoolean(key, key.equals("auto_fill_borders"));
    }

    String pictureValue(String key) {
        if (key.equals("auto_fill_borders")) return pictureOn(key) ? "Automatic" : "Original size";
        return pictureOn(key) ? "On" : "Off";
    }

    /** The content's frame rate: the stream's, snapped to a broadcast rate, else the one measured while playing. */
    float contentFrameRate(Format video) {
        if (video != null && video.frameRate > 0) {
            float snapped = FrameRatePolicy.snap(video.frameRate);
            if (snapped > 0) return snapped;
        }
        return measuredFps;
    }

    /**
     * The window's preferredDisplayModeId for a picture of this size and rate: the mode
     * DisplayModePolicy picks when the resolution is matched (by rate too when that is on), the
     * same-resolution mode FrameRatePolicy picks when only the rate is; 0 (the TV's own choice)
     * when neither is on, -1 to keep the mode asked for now.
     */
    int displayModeFor(int width, int height, float fps) {
        boolean rate = pictureOn("match_frame_rate"), size = pictureOn("match_source_resolution");
        if (!rate && !size) return 0;
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode mode = display.getMode();
        Display.Mode[] modes = display.getSupportedModes();
        int[] ids = new int[modes.length], widths = new int[modes.length], heights = new int[modes.length];
        float[] rates = new float[modes.length];
        for (int i = 0; i < modes.length; i++) {
            ids[i] = modes[i].getModeId();
            widths[i] = modes[i].getPhysicalWidth();
            heights[i] = modes[i].getPhysicalHeight();
            rates[i] = modes[i].getRefreshRate();
        }
        if (size) return DisplayModePolicy.pick(width, height, fps, rate, mode.getModeId(), mode.getPhysicalWidth(),
                mode.getPhysicalHeight(), mode.getRefreshRate(), ids, widths, heights, rates);
        return FrameRatePolicy.pickMode(mode.getPhysicalWidth(), mode.getPhysicalHeight(), mode.getRefreshRate(),
                fps, ids, widths, heights, rates);
    }

    /** Asks the TV for the display mode the playing picture wants (or gives the choice back). */
    void applyDisplayMode() {
        Format video = player == null ? null : player.getVideoFormat();
        int wanted = video == null ? 0 : displayModeFor(video.width, video.height, contentFrameRate(video));
        WindowManager.LayoutParams window = getWindow().getAttributes();
        if (wanted < 0 || window.preferredDisplayModeId == wanted) return;
        window.preferredDisplayModeId = wanted;
        getWindow().setAttributes(window);
        PlaybackDiagnostics.event(this, "display_mode preferred=" + wanted, null, null);
    }

    String frameRateLine(float fps) {
        int wanted = getWindow().getAttributes().preferredDisplayModeId;
        return "Match frame rate " + pictureValue("match_frame_rate") + " · match source resolution "
                + pictureValue("match_source_resolution") + (fps > 0 ? " · content " + fps + " fps" : "")
                + (wanted > 0 ? " · display mode " + wanted + " asked for" : " · the TV chooses the display mode");
    }

    /** Frame-rate measurement: decoder frames and media position at its start (FrameRatePolicy.measure). */
    float measuredFps;
    long fpsFromPosition = -1;
    int fpsFromFrames;

    final BorderZoomPolicy borderZoom = new BorderZoomPolicy();
    BorderZoomPolicy.Borders lastBorders;

    String scalingLine(Format video) {
        if (!pictureOn("auto_fill_borders")) return "Original size";
        String shape = pictureShape(video);
        return "Fill the screen automatically · " + shape + (borderZoom.current() > 1f
                ? String.format(java.util.Locale.US, " · zoomed %.2f×", borderZoom.current()) : " · not zoomed")
                + (borderZoom.topAnchored() ? " from the top (ticker below)" : "");
    }

    /** The picture's shape (QualitySurvey.shape), with the black bars last measured when they are usable. */
    String pictureShape(Format video) {
        return QualitySurvey.shape(video.width, video.height, video.pixelWidthHeightRatio,
                lastBorders != null && lastBorders.usable ? lastBorders.horizontal : -1f,
                lastBorders != null && lastBorders.usable ? lastBorders.vertical : -1f);
    }

    /** A small copy of the frame, measured for black bars while Fill the screen is automatic. */
    void sampleBorders() {
        View surface = playerView.getVideoSurfaceView();
        if (!pictureOn("auto_fill_borders") || !showsSurface(surface)) return;
        int[] size = HandoffStillSize.fit(surface.getWidth(), surface.getHeight(), 160, 90);
        Bitmap frame = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        long sampled = generation;
        try {
            PixelCopy.request((SurfaceView) surface, frame, result -> {
                if (result == PixelCopy.SUCCESS && sampled == generation) {
                    int[] pixels = new int[size[0] * size[1]];
                    frame.getPixels(pixels, 0, size[0], 0, 0, size[0], size[1]);
                    measureBorders(pixels, size[0], size[1]);
                }
                frame.recycle();
            }, handler);
        } catch (RuntimeException unavailable) {
            frame.recycle();
        }
    }

    /** One measured frame: BorderZoomPolicy decides the zoom, which the picture takes. */
    void measureBorders(int[] pixels, int width, int height) {
        lastBorders = BorderZoomPolicy.measure(pixels, width, height);
        float zoom = pictureOn("auto_fill_borders") ? borderZoom.update(lastBorders) : 1f;
        zoomPicture(zoom, borderZoom.topAnchored());
    }

    void zoomPicture(float zoom, boolean top) {
        View surface = playerView.getVideoSurfaceView();
        if (surface == null || surface.getScaleX() == zoom && surface.getScaleY() == zoom) return;
        surface.setPivotX(surface.getWidth() / 2f);
        surface.setPivotY(top ? 0f : surface.getHeight() / 2f);
        surface.setScaleX(zoom);
        surface.setScaleY(zoom);
    }

    /** The playback tick's share here: caption timing and track, display mode, borders, multiview, pause and rewind. */
    long aroundGeneration = -1;
    /** The channel whose picture borderZoom measured last. */
    String zoomChannel = "";

    void aroundPlayback(Pipeline pipeline, long now) {
        ExoPlayer exo = pipeline.player;
        if (aroundGeneration != generation) {
            aroundGeneration = generation;
            measuredFps = 0;
            fpsFromPosition = -1;
            // The same channel again (a reconnect, another copy) keeps its zoom until the picture confirms or clears it.
            String channel = tuned == null ? "" : tuned.id;
            if (!channel.isEmpty() && channel.equals(zoomChannel)) borderZoom.preset(borderZoom.current(), borderZoom.topAnchored());
            else borderZoom.reset();
            zoomChannel = channel;
            zoomPicture(borderZoom.current(), borderZoom.topAnchored());
        }
        captionAdvanceUs = CaptionSyncPolicy.effectiveAdvanceMs(prefs.getLong("caption_offset_ms", 0), aheadMs(exo)) * 1000L;
        chooseCaptionTrack(pipeline);
        if (exo.getPlaybackState() == Player.STATE_READY && exo.isPlaying()) {
            Format video = exo.getVideoFormat();
            if (video != null && measuredFps == 0 && (video.frameRate <= 0 || FrameRatePolicy.snap(video.frameRate) == 0)) {
                int frames = renderedFrames(exo);
                long position = exo.getCurrentPosition();
                if (fpsFromPosition < 0) {
                    fpsFromPosition = position;
                    fpsFromFrames = frames;
                } else {
                    measuredFps = FrameRatePolicy.measure(fpsFromFrames, frames, fpsFromPosition, position);
                    if (position - fpsFromPosition > 20_000) fpsFromPosition = -1;
                }
            }
            applyDisplayMode();
            sampleBorders();
        }
        if (paneFrame != null) {
            // A new channel on the main pane: its name, description and sound follow.
            if (!mainPaneLabel.getText().toString().equals(watchingLine())) {
                layoutPanes();
            }
            exo.setVolume(leftActive ? 1f : 0f);
        }
        TimeshiftStore store = timeshiftStore;
        if (store != null) observeTimeshift(store, exo, now);
    }

    // Multiview

    /** The second pane: its frame, player view, swap still and name; paneFrame is null while multiview is closed. */
    FrameLayout paneFrame;
    PlayerView paneView;
    ImageView paneStill;
    TextView paneLabel, mainPaneLabel;
    Pipeline pane;
    Channel paneChannel;
    long paneStartedAt;
    /** The active pane (audio and focus): the main picture on the left, or the second pane. */
    boolean leftActive = true;
    ViewGroup.LayoutParams mainPaneParams;

    /** Menu › Multiview: the second channel to choose, or, while open, the pane's options. */
    void showMultiview() {
        if (paneFrame != null) {
            optionsPanel = new SettingsPanel(this, "Multiview", Multiview.activePaneDescription(
                    leftActive ? tuned == null ? currentTitle : tuned.name : paneChannel.name),
                    new SettingsPanel.Item("Switch the active pane", "Sound and the remote go to the other picture",
                            () -> { FullScreenDialog.dismissOthers(this, null); setActivePane(!leftActive); }),
                    new SettingsPanel.Item("Change the second channel", paneChannel.number + "  " + paneChannel.name,
                            () -> reopen(this::showSecondChannels)),
                    new SettingsPanel.Item("Close multiview", "The active picture stays on full screen",
                            () -> { FullScreenDialog.dismissOthers(this, null); closeMultiview(true); }));
            return;
        }
        showSecondChannels();
    }

    void showSecondChannels() {
        ArrayList<SettingsPanel.Item> items = new ArrayList<>();
        for (int i = 0; i < lineup.size(); i++) {
            Channel channel = lineup.get(i);
            int index = i;
            items.add(new SettingsPanel.Item(channel.number + "  " + channel.name, "", () -> {
                FullScreenDialog.dismissOthers(this, null);
                chooseSecondPane(index);
            }));
        }
        optionsPanel = new SettingsPanel(this, "Multiview", "Choose the channel for the second picture",
                items.toArray(new SettingsPanel.Item[0]));
    }

    /** A channel for the second pane: not the one already showing; then the access check and the kids allowance. */
    void chooseSecondPane(int index) {
        if (index < 0 || index >= lineup.size()) return;
        Channel channel = lineup.get(index);
        if (tuned != null && tuned.id.equals(channel.id)) {
            notice(Multiview.refusalMessage(Multiview.SecondPaneRefusal.SAME_CHANNEL));
            return;
        }
        if (!accessAllowed()) return;
        if (!kidsAllow(channel, () -> chooseSecondPane(index))) return;
        startPane(channel);
    }

    /**
     * Starts a channel in the second pane on its own player. Its connection never waits for a
     * slot: a refused second stream (this TV's budget or the provider's limit) shows at once.
     */
    void startPane(Channel channel) {
        endTimeshift();
        if (paneFrame == null) openPanes();
        else if (pane != null) {
            ChannelHandoff.PendingStill still = ChannelHandoff.capture(paneView.getVideoSurfaceView(), pane.player.isPlaying());
            if (still != null) still.ready = () -> { paneStill.setImageBitmap(still.bitmap); paneStill.setVisibility(View.VISIBLE); };
            releasePane();
        }
        paneChannel = channel;
        String address = liveAddress(channel);
        StreamHeaders.register(address, channel.headers);
        Pipeline parts = newPlayer(address, true, new HashMap<>(channel.headers),
                SingleConnectionDataSource.scopeForChannel(channel.id), true, false);
        pane = parts;
        paneStartedAt = SystemClock.elapsedRealtime();
        paneView.setPlayer(parts.player);
        parts.player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                if (pane == parts) paneRefused(error);
            }
            @Override public void onRenderedFirstFrame() {
                if (pane == parts) paneStill.setVisibility(View.GONE);
            }
        });
        parts.player.setVolume(leftActive ? 0f : 1f);
        parts.player.setMediaItem(new MediaItem.Builder().setUri(address).setMediaId(channel.id).build());
        parts.player.prepare();
        parts.player.setPlayWhenReady(true);
        paneLabel.setText(channel.number + "  " + channel.name);
        layoutPanes();
        PlaybackDiagnostics.event(this, "multiview_pane_start channel=" + channel.id, null, null);
    }

    /** The second pane could not play: why (Multiview.classifyError), then multiview closes. */
    void paneRefused(PlaybackException error) {
        String code = error.getErrorCodeName();
        Multiview.SecondPaneRefusal reason = Multiview.classifyError(code, SystemClock.elapsedRealtime() - paneStartedAt);
        PlaybackDiagnostics.event(this, "multiview_refused reason=" + reason + " code=" + code, null, error);
        closeMultiview(false);
        notice(reason == Multiview.SecondPaneRefusal.UNKNOWN ? Multiview.unknownFailureMessage(code)
                : Multiview.refusalMessage(reason));
    }

    /** The main picture on the left, the second pane on the right, sized by Multiview.weights. */
    void openPanes() {
        ViewGroup host = (ViewGroup) playerFrame.getParent();
        mainPaneParams = playerFrame.getLayoutParams();
        paneFrame = new FrameLayout(this);
        paneFrame.setBackgroundColor(Color.BLACK);
        paneView = new PlayerView(this);
        paneView.setUseController(false);
        paneView.setFocusable(false);
        paneFrame.addView(paneView, new FrameLayout.LayoutParams(-1, -1));
        paneStill = new ImageView(this);
        paneStill.setId(R.id.mg_swap_still);
        paneStill.setScaleType(ImageView.ScaleType.FIT_CENTER);
        paneStill.setVisibility(View.GONE);
        paneFrame.addView(paneStill, new FrameLayout.LayoutParams(-1, -1));
        paneLabel = paneName();
        paneFrame.addView(paneLabel, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START));
        mainPaneLabel = paneName();
        playerFrame.addView(mainPaneLabel, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START));
        host.addView(paneFrame);
    }

    TextView paneName() {
        TextView name = CinemaUi.text(this, "", 16, true, CinemaUi.TEXT);
        name.setBackgroundColor(CinemaUi.SHADE);
        name.setPadding(dp(10), dp(4), dp(10), dp(4));
        return name;
    }

    void layoutPanes() {
        int[] weights = Multiview.weights(leftActive);
        int total = getResources().getDisplayMetrics().widthPixels, sum = weights[0] + weights[1];
        int left = total * weights[0] / sum, right = total * weights[1] / sum;
        playerFrame.setLayoutParams(new FrameLayout.LayoutParams(left, left * 9 / 16, Gravity.START | Gravity.CENTER_VERTICAL));
        paneFrame.setLayoutParams(new FrameLayout.LayoutParams(right, right * 9 / 16, Gravity.END | Gravity.CENTER_VERTICAL));
        android.graphics.drawable.Drawable mark = CinemaUi.shape(this, Color.TRANSPARENT, CinemaUi.GOLD, 3, 0);
        playerFrame.setForeground(leftActive ? mark : null);
        paneFrame.setForeground(leftActive ? null : mark);
        String main = tuned != null ? tuned.name : currentTitle;
        mainPaneLabel.setText(watchingLine());
        playerFrame.setContentDescription(leftActive ? Multiview.activePaneDescription(main)
                : Multiview.inactivePaneDescription(main));
        paneFrame.setContentDescription(leftActive ? Multiview.inactivePaneDescription(paneChannel == null ? "" : paneChannel.name)
                : Multiview.activePaneDescription(paneChannel == null ? "" : paneChannel.name));
        if (player != null) player.setVolume(leftActive ? 1f : 0f);
        if (pane != null) pane.player.setVolume(leftActive ? 0f : 1f);
    }

    /** Sound and the remote's channel keys go to the other pane; the panes stay where they are. */
    void setActivePane(boolean left) {
        leftActive = left;
        layoutPanes();
        (left ? playerFrame : paneFrame).announceForAccessibility(left ? playerFrame.getContentDescription()
                : paneFrame.getContentDescription());
    }

    /** Keys while multiview is open: Left/Right pick the active pane, CH+/CH- change its channel, Back closes. */
    boolean multiviewKey(KeyEvent event) {
        int code = event.getKeyCode();
        boolean press = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (press) setActivePane(code == KeyEvent.KEYCODE_DPAD_LEFT);
        } else if (code == KeyEvent.KEYCODE_BACK) {
            if (press) closeMultiview(true);
        } else if (!leftActive && (code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN)) {
            if (press && paneChannel != null && lineup.size() > 2) {
                int direction = code == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1;
                int index = ChannelFlip.next(Math.max(0, indexOf(paneChannel.id)), direction, lineup.size());
                if (tuned != null && lineup.get(index).id.equals(tuned.id)) index = ChannelFlip.next(index, direction, lineup.size());
                chooseSecondPane(index);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Closes the second pane. keepActive: when the second pane is the active one, its channel
     * stays on full screen on its own player, with no new connection (adoptWarm).
     */
    void closeMultiview(boolean keepActive) {
        if (paneFrame == null) return;
        Pipeline parts = pane;
        Channel channel = paneChannel;
        int index = channel == null ? -1 : indexOf(channel.id);
        if (keepActive && !leftActive && parts != null && index >= 0 && parts.player.getPlayerError() == null) {
            pane = null;
            paneView.setPlayer(null);
            releaseWarmPlayer();
            tuned = lineup.get(index);
            selected = index;
            newChannel(tuned);
            warmParts = parts;
            warmPlayer = parts.player;
            warmChannel = channel;
            warmIndex = index;
            adoptWarm();
            renderGuide();
        } else {
            releasePane();
        }
        ((ViewGroup) paneFrame.getParent()).removeView(paneFrame);
        playerFrame.removeView(mainPaneLabel);
        playerFrame.setLayoutParams(mainPaneParams);
        playerFrame.setForeground(null);
        playerFrame.setContentDescription(null);
        paneFrame = null;
        paneView = null;
        paneStill = null;
        paneLabel = null;
        mainPaneLabel = null;
        paneChannel = null;
        leftActive = true;
        if (player != null) player.setVolume(1f);
        if (guide.getVisibility() != View.VISIBLE) playerFrame.requestFocus();
    }

    void releasePane() {
        Pipeline old = pane;
        pane = null;
        if (old == null) return;
        paneView.setPlayer(null);
        if (old.monitor != null) old.monitor.close();
        old.player.release();
    }

    // Pause live TV and rewind

    /** How far RW and FF move. */
    static final long SKIP_MS = 10_000L;
    /** Closer than this to the newest saved moment counts as live. */
    static final long LIVE_EDGE_MS = 3_000L;

    /** The feeder that keeps saving the channel while the main player reads the store; null before. */
    TimeshiftFeeder timeshiftFeeder;
    /** True while the main player reads the store (mgtimeshift: addresses). */
    boolean timeshifted;
    /** Store media time at position 0 of the player that reads the store. */
    long timeshiftBaseMs;
    /** Live player: its position (in its period) when the store began, plus what it held ahead then. */
    long timeshiftOriginMs;
    /** The live address and kind the store saves, when the live player was paused, and whether this pause handed over. */
    String timeshiftAddress = "";
    boolean timeshiftHls;
    long timeshiftPausedAt;
    boolean timeshiftHandOver;
    /** The store position the player reading the store opened at. */
    long timeshiftOpenedAt;

    File timeshiftDir() {
        return new File(getCacheDir(), TimeshiftStore.FOLDER);
    }

    /** Play/Pause, Play and Pause: nothing playing starts the selected channel (through the checks). */
    void playPause(int code) {
        ExoPlayer exo = player;
        if (exo == null) {
            if (code != KeyEvent.KEYCODE_MEDIA_PAUSE && selected >= 0) tune(selected);
            return;
        }
        boolean playingNow = exo.getPlayWhenReady();
        if (playingNow && code != KeyEvent.KEYCODE_MEDIA_PLAY) pausePlayer();
        else if (!playingNow && code != KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // What a kids allowance let play goes on only while its time allows; else it asks first.
            if (kidsAccess != null && (tuned != null || vodPlaying()) && !kidsAccess.canResumeCurrent()
                    && !kidsAccess.resumeCurrent(() -> { if (player == exo) exo.play(); })) return;
            exo.play();
            if (timeshiftStore == null) hideStatus();
        }
    }

    /**
     * Pause. A live channel starts to be saved from here: a new store, and the gate copies what
     * the paused player's connection still reads (raw TS, or HLS pieces, whose last one it notes).
     */
    void pausePlayer() {
        if (currentLive && current != null && !timeshifted && timeshiftStore == null) {
            if (paneFrame != null) {
                notice("Close multiview to pause live TV.");
                return;
            }
            startTimeshift();
        }
        player.pause();
        timeshiftPausedAt = SystemClock.elapsedRealtime();
        timeshiftHandOver = false;
        TimeshiftStore store = timeshiftStore;
        showStatus(store == null ? "Paused" : "Paused · " + timeshiftLine(store), false);
    }

    void startTimeshift() {
        File dir = timeshiftDir();
        TimeshiftStore store = new TimeshiftStore(dir, () -> getCacheDir().getUsableSpace());
        releaseWarmPlayer();
        timeshiftStore = store;
        timeshifted = false;
        timeshiftAddress = currentAddress;
        timeshiftHls = currentHls;
        timeshiftOriginMs = periodPositionMs(player) + aheadMs(player);
        timeshiftGate.attach(store, currentHls);
        PlaybackDiagnostics.event(this, "timeshift_start hls=" + currentHls, null, null);
        if (!TimeshiftBudget.storageUsable(TimeshiftBudget.capBytes(getCacheDir().getUsableSpace(), 0))) {
            notice("This TV's storage is nearly full, so only a few minutes can be paused and rewound.");
        }
    }

    /** The player's position in its period: continuous on live HLS, whose window moves. */
    static long periodPositionMs(ExoPlayer exo) {
        long position = exo.getCurrentPosition();
        Timeline timeline = exo.getCurrentTimeline();
        if (timeline.isEmpty()) return position;
        return position + timeline.getWindow(exo.getCurrentMediaItemIndex(), new Timeline.Window()).getPositionInFirstPeriodMs();
    }

    /** The store media time shown now: before the store begins (negative) while the paused live player still shows. */
    long timeshiftNowMs() {
        ExoPlayer exo = player;
        if (exo == null) return 0;
        return timeshifted ? timeshiftBaseMs + exo.getCurrentPosition() : periodPositionMs(exo) - timeshiftOriginMs;
    }

    String timeshiftLine(TimeshiftStore store) {
        long behind = Math.max(0, store.endMediaMs() - timeshiftNowMs());
        long minutes = TimeshiftBudget.minutes(store.capBytes(), store.bitsPerSecond());
        return TimeshiftLabels.clock(behind) + " behind live · " + TimeshiftLabels.duration(store.savedMs()) + " saved"
                + (store.inMemory() ? " · storage is short: " + TimeshiftBudget.describe(minutes) + " kept" : "");
    }

    /**
     * RW and FF: move through what is saved. Past the oldest saved moment stops there and says so;
     * past the newest goes back to live. Each move starts the store's player, behind the access check.
     */
    void skipTimeshift(long deltaMs) {
        TimeshiftStore store = timeshiftStore;
        if (store == null || !store.ready()) {
            notice(store == null ? "Pause and rewind is not available until you pause: press Pause while"
                    + " watching a live channel, then rewind up to 30 minutes."
                    : "Nothing is saved yet. Try again in a few seconds.");
            return;
        }
        long oldest = store.startMediaMs(), newest = store.endMediaMs();
        long target = timeshiftNowMs() + deltaMs;
        if (deltaMs > 0 && target >= newest - LIVE_EDGE_MS) {
            backToLive();
            return;
        }
        if (target < oldest) {
            target = oldest;
            notice("That's as far back as this channel is saved: " + TimeshiftLabels.duration(newest - oldest) + ".");
        }
        if (!accessAllowed()) return;
        playFromStore(target, true);
    }

    /** Live again: the store closes and the channel starts at the live edge (through the checks). */
    void backToLive() {
        if (startChecked(tuned == null ? -1 : indexOf(tuned.id), false)) hideStatus();
    }

    /**
     * The main player reads the store from the saved point nearest mediaMs, through the routed
     * factory. The first time, the feeder takes over saving: after the gate's last HLS piece, or
     * with a gap on a plain stream.
     */
    void playFromStore(long mediaMs, boolean play) {
        TimeshiftStore store = timeshiftStore;
        Channel channel = current;
        long position = store.positionAt(mediaMs);
        boolean handOver = timeshiftFeeder == null;
        String lastPiece = timeshiftGate.lastPiece();
        if (handOver) timeshiftGate.detach();
        timeshiftBaseMs = store.mediaAt(position);
        timeshiftOpenedAt = position;
        start(channel, TimeshiftDataSource.address(position).toString(), currentHeaders, false, 0, currentTitle, false);
        timeshifted = true;
        if (!play) player.setPlayWhenReady(false);
        if (handOver && channel != null) {
            timeshiftFeeder = new TimeshiftFeeder(this, store, timeshiftHls, timeshiftAddress, lastPiece,
                    SingleConnectionDataSource.scopeForChannel(channel.id),
                    message -> PlaybackDiagnostics.event(this, message, null, null));
            timeshiftFeeder.start();
        }
        showStatus((play ? "" : "Paused · ") + timeshiftLine(store), false);
    }

    /**
     * Each tick while a store exists: a paused live player whose buffer is full hands the saving to
     * the feeder (once); a store read that reached a gap goes on after it; the line updates.
     */
    void observeTimeshift(TimeshiftStore store, ExoPlayer exo, long now) {
        if (!timeshifted && !exo.getPlayWhenReady() && !exo.isLoading() && !timeshiftHandOver
                && now - timeshiftPausedAt >= 2_000 && store.ready()) {
            timeshiftHandOver = true;
            if (accessAllowed()) playFromStore(store.startMediaMs(), false);
            return;
        }
        if (timeshifted && exo.getPlaybackState() == Player.STATE_ENDED) {
            long next = store.boundaryAfter(timeshiftOpenedAt);
            if (next == Long.MAX_VALUE) backToLive();
            else playFromStore(store.mediaFrom(next), true);
            return;
        }
        showStatus((exo.getPlayWhenReady() ? "" : "Paused · ") + timeshiftLine(store), false);
    }

    /** A store read failed: a part removed to make room gives its message, and the oldest saved part plays. */
    boolean storeFailed(PlaybackException error) {
        TimeshiftStore store = timeshiftStore;
        Throwable cause = error.getCause();
        if (store == null || !(cause instanceof TimeshiftStore.RolledOffException)) return false;
        notice(cause.getMessage() + ". Playing the oldest part still saved.");
        playFromStore(store.startMediaMs(), true);
        return true;
    }

    /** Channel change or stop: the feeder stops, the gate lets go, the store closes and deletes its pieces. */
    void endTimeshift() {
        TimeshiftStore store = timeshiftStore;
        if (store == null) return;
        timeshiftStore = null;
        timeshifted = false;
        if (timeshiftFeeder != null) timeshiftFeeder.stop();
        timeshiftFeeder = null;
        timeshiftGate.detach();
        store.close();
        PlaybackDiagnostics.event(this, "timeshift_end", null, null);
    }

    /** Playback stops or other media start: pause and rewind ends and multiview closes. */
    void endAroundPlayback() {
        endTimeshift();
        closeMultiview(false);
    }

    // ---- Stream check and quality scan ----

    /** The open Stream check page and its parts; streamCheckPage is null while it is closed. */
    AlertDialog streamCheckPage;
    TextView streamCheckStatus;
    LinearLayout streamCheckRows;
    Button streamCheckAction;
    /** The in-app quality scan, made on first use; it runs only while this TV sits idle in the app. */
    IdleQualityScanner idleScanner;

    /**
     * Stream check, reached from Settings and Help: tests every lineup channel in turn, shows its
     * progress, then a verdict per channel with the ones most likely to buffer first.
     */
    void showStreamCheck() {
        if (lineup.isEmpty()) {
            notice("No channels in your lineup. Choose channels in Settings.");
            return;
        }
        FrameLayout outer = CinemaUi.screen(this, false);
        LinearLayout panel = titledPage(outer, "Troubleshooting", "Stream check", 26, 28, 22);
        streamCheckStatus = CinemaUi.text(this, "", 14, false, CinemaUi.MUTED);
        streamCheckStatus.setPadding(0, dp(4), 0, dp(12));
        panel.addView(streamCheckStatus);
        LinearLayout buttons = new LinearLayout(this);
        streamCheckAction = CinemaUi.pill(this, "", true);
        buttons.addView(streamCheckAction, new LinearLayout.LayoutParams(-2, dp(42)));
        Button back = CinemaUi.pill(this, "Back", false);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(-2, dp(42));
        backParams.leftMargin = dp(12);
        buttons.addView(back, backParams);
        panel.addView(buttons);
        ScrollView scroll = new ScrollView(this);
        streamCheckRows = new LinearLayout(this);
        streamCheckRows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(streamCheckRows);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1);
        scrollParams.topMargin = dp(12);
        panel.addView(scroll, scrollParams);
        AlertDialog page = CinemaUi.page(this, outer, false);
        streamCheckPage = page;
        page.setOnDismissListener(d -> { if (streamCheckPage == page) streamCheckPage = null; });
        back.setOnClickListener(v -> page.dismiss());
        streamCheckAction.setOnClickListener(v -> {
            if (StreamCheck.running()) {
                StreamCheck.stop();
                streamCheckStatus.setText("Stopping…");
            } else {
                startStreamCheck();
            }
        });
        if (StreamCheck.running()) {
            streamCheckStatus.setText("Checking…");
            streamCheckAction.setText("Stop");
        } else {
            renderStreamCheck("Tests every channel in your lineup, one at a time, and lists the ones most"
                    + " likely to buffer first. About 20 seconds per channel; watching stops while it runs.");
        }
        streamCheckAction.requestFocus();
    }

    /** Starts the check over the lineup; its progress and its end show on the open page. */
    void startStreamCheck() {
        // Watching stops while the check runs (HelpTopics).
        stopPlayback();
        streamCheckRows.removeAllViews();
        streamCheckAction.setText("Stop");
        StreamCheck.start(this, streamCheckTargets(), new StreamCheck.Progress() {
            @Override public void at(int done, int total, String channelName) {
                if (streamCheckPage == null) return;
                streamCheckStatus.setText("Checking " + channelName + " · " + done + " of " + total + " done");
            }

            @Override public void finished(boolean stopped) {
                if (streamCheckPage == null) return;
                renderStreamCheck(stopped ? "Stopped. The channels checked so far are listed."
                        : "Checked. The channels most likely to buffer come first.");
            }
        });
    }

    /**
     * The lineup's channels as check targets, each with its Smart Backup copies (smart_backups) as
     * the others to try when it fails.
     */
    List<StreamCheck.Target> streamCheckTargets() {
        Map<String, Channel> byId = new HashMap<>();
        for (Channel channel : catalog) byId.put(channel.id, channel);
        JSONObject backups = guideJson(prefs.getString("smart_backups", "{}"));
        ArrayList<StreamCheck.Target> targets = new ArrayList<>();
        for (Channel channel : lineup) {
            StreamCheck.Target target = streamCheckTarget(channel);
            if (target == null) continue;
            JSONArray copies = backups.optJSONArray(channel.id);
            for (int i = 0; copies != null && i < copies.length(); i++) {
                Channel copy = byId.get(copies.optString(i));
                StreamCheck.Target other = copy == null ? null : streamCheckTarget(copy);
                if (other != null) target.others.add(other);
            }
            targets.add(target);
        }
        return targets;
    }

    /** One channel's feed; a live MPEG-TS address is measured alongside its HLS version. */
    StreamCheck.Target streamCheckTarget(Channel channel) {
        if (channel.url.isEmpty() && providerCredentials.current().base.isEmpty()) return null;
        String url = baseAddress(channel);
        return new StreamCheck.Target(channel.id, channel.name, url,
                SingleConnectionDataSource.scopeForChannel(channel.id),
                LiveHlsPreference.convertible(url) ? LiveHlsPreference.toHls(url) : null);
    }

    /** The saved results: this TV's internet, then a verdict per lineup channel, riskiest first. */
    void renderStreamCheck(String status) {
        JSONObject results = StreamCheck.results(this);
        JSONObject internet = results.optJSONObject(StreamCheck.INTERNET);
        streamCheckStatus.setText(status + (internet == null ? ""
                : internet.optBoolean("ok")
                        ? String.format(java.util.Locale.US, "\nThis TV's internet: %.1f Mb/s",
                                internet.optLong("kbps") / 1000.0)
                        : "\nThis TV's internet speed could not be measured."));
        streamCheckAction.setText("Check " + lineup.size() + (lineup.size() == 1 ? " channel" : " channels"));
        ArrayList<Channel> order = new ArrayList<>(lineup);
        Collections.sort(order, (a, b) -> StreamCheckScore.risk(results.optJSONObject(b.id))
                - StreamCheckScore.risk(results.optJSONObject(a.id)));
        streamCheckRows.removeAllViews();
        for (Channel channel : order) {
            JSONObject result = results.optJSONObject(channel.id);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setFocusable(true);
            row.setBackground(getDrawable(R.drawable.mg_guide_row));
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            row.addView(CinemaUi.text(this, channel.number + "  " + channel.name, 16, true, CinemaUi.TEXT));
            row.addView(CinemaUi.text(this, StreamCheckScore.verdict(result), 14, true,
                    StreamCheckScore.risk(result) >= 40 ? CinemaUi.GOLD : CinemaUi.TEXT));
            for (String detail : new String[] {StreamCheckScore.line(result), StreamCheckScore.versions(result)}) {
                if (!detail.isEmpty()) row.addView(CinemaUi.text(this, detail, 13, false, CinemaUi.MUTED));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(4);
            streamCheckRows.addView(row, params);
        }
    }

    /**
     * The background scan follows the activity: the job stays out of the way while the app is in
     * front, and the in-app scan is looked at every minute while it is started.
     */
    void qualityScanForeground(boolean started) {
        QualityScanJob.foreground(started);
        handler.removeCallbacks(idleScan);
        if (started) handler.postDelayed(idleScan, QualityScanPolicy.IDLE_MS);
        else if (idleScanner != null && idleScanner.running()) idleScanner.pause("Scan paused");
    }

    /**
     * Whether the in-app scan may use the connection now: enabled, the app in front, nothing
     * watched, checked or recorded, access ready, no source setup pending, not a child profile, and
     * a minute without keys.
     */
    boolean qualityScanIdle() {
        return QualityScanPolicy.eligible(prefs.getBoolean("quality_auto_scan", true), activityStarted,
                player != null || StreamCheck.running(), RecordingService.busy(), HouseholdClient.get(this).canStart(),
                prefs.getBoolean("source_setup_pending", false), profiles.isChild(),
                SystemClock.elapsedRealtime() - lastInteraction);
    }

    /** Every minute while started: starts the in-app scan once the TV is idle and the scan is due. */
    private final Runnable idleScan = new Runnable() {
        @Override public void run() {
            handler.postDelayed(this, QualityScanPolicy.IDLE_MS);
            if (idleScanner != null && idleScanner.running() || !qualityScanIdle()) return;
            try {
                serverIo.execute(() -> {
                    List<IdleQualityScanner.Entry> entries;
                    try {
                        entries = QualityScanJob.entries(MainActivity.this);
                    } catch (Exception unavailable) {
                        PlaybackDiagnostics.event(MainActivity.this, "quality_idle_scan_unavailable", null, unavailable);
                        return;
                    }
                    runOnUiThread(() -> startIdleScan(entries));
                });
            } catch (RejectedExecutionException busy) {
                // Tried again on the next minute.
            }
        }
    };

    void startIdleScan(List<IdleQualityScanner.Entry> entries) {
        if (isDestroyed()) return;
        if (idleScanner == null) {
            idleScanner = new IdleQualityScanner(getSharedPreferences("quality_scan", MODE_PRIVATE),
                    QualityCatalog.open(this), new IdleQualityScanner.Host() {
                        @Override public boolean idle() { return qualityScanIdle(); }

                        @Override public void changed() {
                            handler.post(() -> {
                                if (idleScanner != null && !idleScanner.running()) {
                                    PlaybackDiagnostics.event(MainActivity.this,
                                            "quality_idle_scan " + idleScanner.status(), null, null);
                                }
                            });
                        }
                    });
        }
        idleScanner.start(entries, true);
    }

    // ---- Lineup ----

    /** True once a provider login, an imported source or a network tuner is set up. */
    boolean hasSource() {
        return !catalog.isEmpty() || !providerCredentials.current().isEmpty();
    }

    /**
     * Rebuilds catalog and lineup from the saved source catalogues and lineup keys: the chosen
     * channels (selected_channels), in lineup_order, numbered by lineup_numbers, named by
     * smart_names, and only those the active profile may watch; lineup_sort_mode "number" orders them
     * by number, "alphabetical" A to Z numbered from 1 (ChannelSort).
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
                catalog.add(providerChannel(c, names.optString(c.optString("id"), c.optString("name"))));
            }
            JSONArray sources = new ImportedSources(this).read().optJSONArray("sources");
            for (int s = 0; sources != null && s < sources.length(); s++) {
                JSONObject source = sources.getJSONObject(s);
                String scope = "import:" + source.optString("id");
                JSONArray channels = source.getJSONArray("channels");
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject c = channels.getJSONObject(i);
                    String id = c.getString("id");
                    catalog.add(new Channel(id, names.optString(id, c.optString("name")), c.optString("name"),
                            c.optString("epgId"), c.optString("number"), scope, c.optString("url"),
                            c.optString("logo"), c.optString("group"), c.optBoolean("hls") ? "m3u8" : "",
                            0, entryHeaders(c)));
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
            Set<String> listed = new HashSet<>();
            for (int i = 0; i < order.length(); i++) {
                if (byId.containsKey(order.optString(i))) {
                    ids.add(order.optString(i));
                    listed.add(order.optString(i));
                }
            }
            for (Channel channel : catalog) if (listed.add(channel.id)) ids.add(channel.id);
            for (String id : ids) {
                if (chosen != null && !chosen.contains(id)) continue;
                if (!profiles.allowsChannel(id)) continue;
                Channel channel = byId.get(id);
                lineup.add(channel.as(channel.name, numbers.optString(id, channel.number)));
            }
            String sort = prefs.getString("lineup_sort_mode", "saved");
            if (sort.equals("number")) lineup.sort((a, b) -> ChannelSort.compareNumbers(a.number, b.number));
            if (sort.equals("alphabetical")) {
                List<String> shown = ChannelSort.alphabeticalNumbers(lineup, c -> c.name, c -> c.id, Locale.getDefault());
                for (int i = 0; i < lineup.size(); i++) lineup.set(i, lineup.get(i).as(lineup.get(i).name, shown.get(i)));
            }
        } catch (Exception broken) {
            PlaybackDiagnostics.event(this, "lineup_unreadable", null, broken);
        }
        if (selected >= lineup.size()) selected = lineup.isEmpty() ? -1 : 0;
    }

    /** A provider channel of a saved catalogue row ("channels"), shown under name. */
    static Channel providerChannel(JSONObject row, String name) {
        return new Channel(row.optString("id"), name, row.optString("name"), row.optString("epg"),
                row.optString("number"), "", "", row.optString("logo"), row.optString("category"),
                row.optString("ext", "ts"), row.optInt("archive"), Collections.emptyMap());
    }

    /** The request headers of an imported source's channel row; none when it gives none. */
    static Map<String, String> entryHeaders(JSONObject row) throws JSONException {
        Map<String, String> headers = new HashMap<>();
        JSONObject given = row.optJSONObject("headers");
        for (Iterator<String> keys = given == null ? null : given.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            headers.put(key, given.getString(key));
        }
        return headers;
    }

    int indexOf(String channelId) {
        for (int i = 0; i < lineup.size(); i++) if (lineup.get(i).id.equals(channelId)) return i;
        return -1;
    }

    /** The lineup channel selected in the guide; null when none is. */
    Channel selectedChannel() {
        return selected >= 0 && selected < lineup.size() ? lineup.get(selected) : null;
    }

    /** The channel being watched: the one tuned, else the one selected in the guide; null when neither. */
    Channel watchedChannel() {
        return tuned != null ? tuned : selectedChannel();
    }

    /** The numbers the lineup's channels answer to, in lineup order (ChannelNumbers.forLineup). */
    List<String> lineupNumbers() {
        ArrayList<String> numbers = new ArrayList<>(), names = new ArrayList<>();
        for (Channel channel : lineup) {
            numbers.add(channel.number);
            names.add(channel.name);
        }
        return ChannelNumbers.forLineup(numbers, names);
    }

    /** The lineup index of a channel number as the lineup numbers it; -1 when no channel has it. */
    int indexOfNumber(String number) {
        return ChannelNumbers.indexFor(lineupNumbers(), number);
    }

    // ---- Guide ----

    /** Row height and the gap above each row; the channel column's width. */
    static final int GUIDE_ROW_DP = 52, GUIDE_GAP_DP = 4, GUIDE_CHANNEL_DP = 220;
    /** The clock tick of the guide; the wait before the rows in view fetch their own listings. */
    static final long GUIDE_TICK_MS = 60_000, GUIDE_INTEREST_MS = 800, GUIDE_RETRY_MS = 60_000;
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
    /** When the listings of the rows in view were last fetched (elapsed time); -1 before the first. */
    long guideInterestAt = -1;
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
        Set<String> recent = new HashSet<>(recentChannels());
        int[] masks = new int[lineup.size()];
        for (int i = 0; i < lineup.size(); i++) masks[i] = guideMask(lineup.get(i));
        int[] counts = new int[GuideFilters.KEYS.length];
        int active = 0;
        for (int k = 0; k < GuideFilters.KEYS.length; k++) {
            if (GuideFilters.KEYS[k].equals(guideFilter)) active = k;
            for (int i = 0; i < lineup.size(); i++) {
                if (guideAllows(GuideFilters.KEYS[k], masks[i], lineup.get(i), favorites, recent)) counts[k]++;
            }
        }
        // A chip left with no channels (after a profile or lineup change) gives way to All.
        if (counts[active] == 0) guideFilter = GuideFilters.ALL;
        for (int i = 0; i < lineup.size(); i++) {
            if (guideAllows(guideFilter, masks[i], lineup.get(i), favorites, recent)) guideIndices.add(i);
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
    boolean guideAllows(String filter, int mask, Channel channel, Set<String> favorites, Set<String> recent) {
        return GuideFilters.allows(filter, mask, favorites.contains(channel.id), recent.contains(channel.id));
    }

    /** A channel's genre mask (GuideFilters.mask), kept in guideMasks by its id, name and category. */
    int guideMask(Channel channel) {
        String key = channel.id + "\n" + channel.providerName + "\n" + channel.category;
        Integer mask = guideMasks.get(key);
        if (mask == null) {
            mask = GuideFilters.mask(ChannelCategories.classify(channel.providerName, null, channel.category).key,
                    ChannelCategories.key(channel.category),
                    GuideFilters.localStationName(channel.providerName) || ChannelCategories.localGroup(channel.category));
            guideMasks.put(key, mask);
        }
        return mask;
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
            strip.addView(guideOption("now", "Now", false, () -> guideToNow(System.currentTimeMillis())));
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

    /** Moves the window back to the current time, with the focus on now. */
    void guideToNow(long now) {
        guideFocusTime = now;
        guideMoveTo(GuideDay.nowWindow(now));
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
        if (station == null) return LogoSources.candidates(channel.logo, guideChannel(channel), null, "");
        return LogoSources.candidates(channel.logo, guideChannel(channel), guideStation(key, station),
                station.optString("icon"));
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
        else if (!guidePlaceholder(program)) restText = timeOf(program.start);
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
        return Math.max(1, VodTimes.minutesLeft(now, program.end)) + " min left";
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
                if (down) guideToNow(now);
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (!down) return false;
                if (GuideDay.awayFromNow(guideStart, now)) {
                    guideToNow(now);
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
        handler.postDelayed(guideNumberJump, DIGITS_MS);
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
     * The guide's one call into playback: starts lineup[index] in the preview through tune(index),
     * whose access check comes first, and returns true once the channel is the one tuned.
     */
    boolean playFromGuide(int index) {
        tune(index);
        return tuned != null && tuned.id.equals(lineup.get(index).id);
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

    /** A programme's page from the guide. */
    void showProgramme(int index, Program program) {
        programmeDetails(lineup.get(index), program, null);
    }

    /** The programme on the channel at now: the last of its listings airing then; null when none is. */
    Program airing(Channel channel, long now) {
        Program airing = null;
        for (Program program : programs(channel)) if (program.airingAt(now)) airing = program;
        return airing;
    }

    /** Menu on a channel in the guide: its options as a page of actions. */
    void showChannelOptions(int index) {
        if (index < 0 || index >= lineup.size()) return;
        Channel channel = lineup.get(index);
        long now = System.currentTimeMillis();
        Program current = airing(channel, now);
        FrameLayout screen = CinemaUi.screen(this, false);
        LinearLayout page = titledPage(screen, "Channel options", channel.number + "  " + channel.name, 28, 40, 32);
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
        // A later programme of this channel under the focus can be reminded of.
        View focus = guideFocusView();
        Program later = focus != null && focus.getTag() instanceof Program ? (Program) focus.getTag() : null;
        if (later != null && later.channelId.equals(channel.id) && later.start > now && !guidePlaceholder(later)) {
            CinemaUi.Action remind = CinemaUi.action(this, "bell", "Remind me", false);
            remindLabel(remind, reminders().has(reminderKey(channel, later)), false);
            remind.onClick(() -> remindLabel(remind, toggleReminder(channel, later), false));
            actions.add(remind);
        }
        CinemaUi.Action schedule = CinemaUi.action(this, "recent", "Schedule", false);
        schedule.onClick(() -> {
            dialog[0].dismiss();
            showChannelSchedule(channel);
        });
        actions.add(schedule);
        CinemaUi.Action tonight = CinemaUi.action(this, "timer", "Tonight", false);
        tonight.onClick(() -> {
            dialog[0].dismiss();
            showTonight();
        });
        actions.add(tonight);
        CinemaUi.Action fresh = CinemaUi.action(this, "plus", "New tonight", false);
        fresh.onClick(() -> {
            dialog[0].dismiss();
            showNewTonight();
        });
        actions.add(fresh);
        CinemaUi.Action details = CinemaUi.action(this, "info", "Channel details", false);
        details.onClick(() -> {
            dialog[0].dismiss();
            showChannelDetails(channel);
        });
        actions.add(details);
        CinemaUi.Action search = CinemaUi.action(this, "search", "Search channels", false);
        search.onClick(() -> {
            dialog[0].dismiss();
            showChannelSearch("", "");
        });
        actions.add(search);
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
        // Record what is on now, or stop the channel's recording.
        Program onNow = current;
        boolean recording = recordingOf(channel) != null;
        if (recording || onNow != null) {
            CinemaUi.Action record = CinemaUi.action(this, recording ? "record-active" : "record",
                    recording ? "Stop recording" : "Record", false);
            record.onClick(() -> {
                dialog[0].dismiss();
                if (recording) stopRecording(channel);
                else recordLocalProgramme(channel, onNow);
            });
            actions.add(record);
        }
        // The app's other pages.
        CinemaUi.Action movies = CinemaUi.action(this, "movies", "Movies & Series", false);
        movies.onClick(() -> {
            dialog[0].dismiss();
            showVod(null);
        });
        actions.add(movies);
        CinemaUi.Action recordings = CinemaUi.action(this, "record", "Recordings", false);
        recordings.onClick(() -> {
            dialog[0].dismiss();
            showRecordings();
        });
        actions.add(recordings);
        CinemaUi.Action settings = CinemaUi.action(this, "settings", "Settings", false);
        settings.onClick(() -> {
            dialog[0].dismiss();
            showSettings();
        });
        actions.add(settings);
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-1, -2);
        row.topMargin = dp(28);
        // More actions than the screen is wide: the row scrolls with the focus.
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        scroller.setPadding(0, dp(8), 0, dp(8));
        scroller.addView(CinemaUi.actionRow(this, 28, actions.toArray(new CinemaUi.Action[0])));
        page.addView(scroller, row);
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
        if (main.isEmpty() && own.isEmpty()) networkPrograms(channel, main);
        boolean byHand = prefs.getStringSet("manual_guide_mapping_ids", Collections.emptySet()).contains(channel.id);
        List<Program> programs = CatchupGuide.merge(blendListings(main, own, byHand), archived, PROGRAM_TIMES);
        guidePrograms.put(channel.id, programs);
        return programs;
    }

    /** A channel without listings: its network's airings in the day's saved schedule (MetadataFill.dailyRefresh). */
    void networkPrograms(Channel channel, List<Program> out) {
        long now = System.currentTimeMillis();
        JSONArray airings = MetadataFill.get(this).networkAirings(MetadataMatch.networkFor(channel.providerName,
                TimeZone.getDefault()), now - GuideCacheView.BEHIND_MS, now + GuideCacheView.AHEAD_MS);
        for (int i = 0; i < airings.length(); i++) {
            JSONObject airing = airings.optJSONObject(i);
            out.add(new Program(channel.id, airing.optString("name"), airing.optString("summary"),
                    airing.optLong("air"), airing.optLong("end")));
        }
    }

    /**
     * Where own listings disagree with the station's (GuideBlend), they win and the station's rows
     * only fill their gaps; otherwise the station's do, with the own rows in the gaps. A station
     * chosen by hand always wins.
     */
    static ArrayList<Program> blendListings(ArrayList<Program> main, ArrayList<Program> own, boolean byHand) {
        if (own.isEmpty()) return main;
        if (main.isEmpty()) return own;
        long[][] mainTimes = programTimes(main), ownTimes = programTimes(own);
        String[] mainTitles = programTitles(main), ownTitles = programTitles(own);
        boolean ownWins = !byHand && GuideBlend.ownListingsWin(GuideBlend.agreement(mainTimes, mainTitles, ownTimes, ownTitles),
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

    /** A lineup channel as GuideMatcher sees it, preferring the coast feed of this TV's time zone where there are coast feeds. */
    static GuideMatcher.Channel guideChannel(Channel channel) {
        GuideMatcher.Channel matcher = new GuideMatcher.Channel(channel.providerName, channel.epgId,
                Collections.emptyList(), "", Collections.emptyList(), channel.tunerScope);
        if (GuideBlend.coastFeeds(GuideBlend.country(Locale.getDefault().getCountry(), TimeZone.getDefault().getID()))) {
            matcher.preferredFeed = GuideFeedPreference.forUtcOffsetMs(TimeZone.getDefault().getRawOffset());
        }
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
     * retried once. While the picture fills the screen QuietDownloads keeps them quiet.
     */
    void refreshGuideInterest(int from, int to, boolean retry, boolean fresh) {
        CredentialStore.Credentials credentials = providerCredentials.current();
        if (guideInterestBusy || credentials.isEmpty() || from >= to || guideCache == null) return;
        Player playing = player;
        if (!fresh && !QuietDownloads.nearbyAllowed(guideFullScreen, guideInterestAt < 0 ? -1
                : SystemClock.elapsedRealtime() - guideInterestAt, playing == null ? 0 : playing.getTotalBufferedDuration())) return;
        guideInterestAt = SystemClock.elapsedRealtime();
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
                merged.add(new String[] {channel.id,
                        keptListings(credentials, channel, channel.archiveDays > 0, channel.archiveDays, now)});
            } catch (Exception failed) {
                failures++;
            }
        }
        boolean again = failures > 0 && !retry;
        runOnUiThread(() -> {
            guideInterestBusy = false;
            if (!merged.isEmpty()) {
                try {
                    keepListings(guide, merged, now);
                } catch (JSONException impossible) {
                    return;
                }
                if (!guideFullScreen) renderGuideRows(guideFocused());
            }
            if (again) handler.postDelayed(() -> refreshGuideInterest(from, to, true, fresh), GUIDE_RETRY_MS);
        });
    }

    /**
     * A channel's own listings as the guide keeps them (an epg_listings text): the provider's rows,
     * ended ones only as catch-up its archive still holds for days.
     */
    static String keptListings(CredentialStore.Credentials credentials, Channel channel, boolean table, int days,
                               long now) throws Exception {
        JSONArray rows = providerListings(credentials, channel, table), kept = new JSONArray();
        for (int r = 0; r < rows.length(); r++) {
            JSONObject row = rows.optJSONObject(r);
            if (row == null) continue;
            long start = row.optLong("start_timestamp") * 1000, end = row.optLong("stop_timestamp") * 1000;
            // Ended rows stay only as catch-up the archive still holds.
            if (end <= now && !(row.optInt("has_archive") == 1 && CatchupGuide.keep(start, end, now, days))) continue;
            kept.put(row);
        }
        return new JSONObject().put("epg_listings", kept).toString();
    }

    /** Own listings fetched at now ({channel id, epg_listings text}) go into the guide's cache, to be read again. */
    void keepListings(JSONObject guide, List<?> fetched, long now) throws JSONException {
        JSONObject times = guideJson(prefs.getString("epg_updated", "{}"));
        for (Object entry : fetched) {
            String[] listings = (String[]) entry;
            guide.put(listings[0], listings[1]);
            times.put(listings[0], now);
            guidePrograms.remove(listings[0]);
        }
        prefs.edit().putString("epg_cache", guide.toString()).putString("epg_updated", times.toString()).apply();
    }

    /** One channel's provider listings: get_simple_data_table (with catch-up rows) or get_short_epg. */
    static JSONArray providerListings(CredentialStore.Credentials credentials, Channel channel, boolean table)
            throws Exception {
        HttpURLConnection connection = ProviderApiHttp.open(providerAddress(credentials, "player_api.php")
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
            Player player = this.player;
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
            sources.add(new String[] {"", providerAddress(login, "xmltv.php")});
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
                : "Guide updated " + timeOf(now)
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
                        note = "Guide updated " + timeOf(now);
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
            ArrayList<GuideMatcher.Station> list = guideStationList(stations);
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

    /** The guide's stations (epg_stations) as GuideMatcher sees them. */
    static ArrayList<GuideMatcher.Station> guideStationList(JSONObject stations) {
        ArrayList<GuideMatcher.Station> list = new ArrayList<>();
        for (Iterator<String> keys = stations.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject saved = stations.optJSONObject(key);
            if (saved != null) list.add(guideStation(key, saved));
        }
        return list;
    }

    /** One saved station of epg_stations, under its station key, as GuideMatcher sees it. */
    static GuideMatcher.Station guideStation(String key, JSONObject saved) {
        GuideMatcher.Station station = new GuideMatcher.Station(key);
        station.originalId = saved.optString("id");
        station.scope = saved.optString("scope");
        JSONArray names = saved.optJSONArray("names");
        for (int n = 0; names != null && n < names.length(); n++) station.names.add(names.optString(n));
        return station;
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
        FrameLayout screen = CinemaUi.screen(this, false);
        LinearLayout page = titledPage(screen, "Channels & Guide", "Guide health", 26, 32, 24);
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

    // ---- Programmes, catch-up, tonight, reminders, guide fixes ----

    /** The saved CatchupIndex: the provider's catch-up days by channel and the zone of its times. */
    static final String CATCHUP_INDEX = "catchup_index";
    /** Reminders: "<channel id>@<start>" → {channel, title, start, end}. */
    static final String REMINDERS = "reminders";
    /** Half-hour steps back (CatchupGuide.stepBack) one "Load earlier" adds to a channel's schedule. */
    static final int SCHEDULE_STEPS = 6;
    /** Tonight begins at this hour, or now when that is later, and runs to midnight. */
    static final int TONIGHT_HOUR = 18;
    /** Later programmes New tonight asks MetadataFill about at most. */
    static final int NEW_TONIGHT_LOOKUPS = 40;
    /** Stations a listings search shows at most; how long it may look before it shows what it has. */
    static final int MANUAL_LIMIT = 40;
    static final long MANUAL_SEARCH_MS = 5_000;

    /** Where the open channel schedule begins: now, or earlier after "Load earlier". */
    long scheduleFrom;
    /** Fires the reminders whose programmes start. */
    final Runnable reminderDue = this::fireReminders;

    /**
     * A programme's page: when, where and what (its listing, then what MetadataFill finds: episode,
     * genres, year, picture), with the actions its time allows: Catch-up for an ended programme the
     * archive keeps, Remind me for a later one, Watch, Record (Cancel recording while one waits),
     * and the channel's schedule. onClosed runs when the page closes.
     */
    void programmeDetails(Channel channel, Program program, Runnable onClosed) {
        long now = System.currentTimeMillis();
        boolean ended = program.end <= now, airing = program.airingAt(now);
        boolean catchUp = ended && CatchupGuide.keep(program.start, program.end, now, catchupDays(channel));
        int index = indexOf(channel.id);
        String title = guideTitle(channel, program);
        int inset = getResources().getDimensionPixelSize(R.dimen.mg_tv_inset_horizontal);
        FrameLayout screen = CinemaUi.screen(this, false);
        LinearLayout page = new LinearLayout(this);
        page.setPadding(inset, dp(40), inset, dp(32));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.addView(CinemaUi.eyebrow(this, channel.number + " \u00b7 " + channel.name));
        info.addView(CinemaUi.heading(this, title, 28));
        info.addView(CinemaUi.text(this, guideWhenText(program, now), 15, true, CinemaUi.GOLD));
        TextView facts = CinemaUi.text(this, "", 14, true, CinemaUi.TEXT);
        facts.setVisibility(View.GONE);
        info.addView(facts);
        TextView about = CinemaUi.text(this, program.description, 16, false, CinemaUi.MUTED);
        about.setMaxLines(6);
        about.setEllipsize(TextUtils.TruncateAt.END);
        about.setPadding(0, dp(12), 0, 0);
        info.addView(about);
        TextView credit = CinemaUi.text(this, TvdbArt.CREDIT, 11, false, CinemaUi.DIM);
        credit.setVisibility(View.GONE);
        info.addView(credit);
        TextView status = CinemaUi.text(this, "", 14, true, CinemaUi.GOLD);
        status.setPadding(0, dp(12), 0, 0);
        info.addView(status);
        AlertDialog[] dialog = new AlertDialog[1];
        ArrayList<CinemaUi.Action> actions = new ArrayList<>();
        if (catchUp) {
            CinemaUi.Action replay = CinemaUi.action(this, "rewind", "Catch-up", true);
            replay.onClick(() -> {
                if (!accessAllowed() || !kidsAllow(channel, replay.button::performClick)) return;
                programmeWork(replay, status, "Opening catch-up\u2026",
                        new ProgrammeActionRunnable(this, channel, true, replay, null, dialog[0], status, program));
            });
            actions.add(replay);
        }
        if (!ended && !airing) {
            CinemaUi.Action remind = CinemaUi.action(this, "bell", "Remind me", true);
            remindLabel(remind, reminders().has(reminderKey(channel, program)), true);
            remind.onClick(() -> {
                boolean set = toggleReminder(channel, program);
                remindLabel(remind, set, true);
                status.setText(set ? "Reminder set. When it starts, a card counts down and switches to "
                        + channel.name + "." : "Reminder cancelled.");
            });
            actions.add(remind);
        }
        if (index >= 0) {
            CinemaUi.Action watch = CinemaUi.action(this, "play", airing ? "Watch" : "Watch channel", airing);
            watch.onClick(() -> {
                dialog[0].dismiss();
                guideWatch(index, false);
            });
            actions.add(watch);
        }
        if (!ended) {
            CinemaUi.Action record = CinemaUi.action(this, "record", "Record", false);
            recordLabel(record, RecordingSchedules.find(channel.id, program.start, program.end));
            record.onClick(() -> programmeWork(record, status, "Recording\u2026", new ProgrammeActionRunnable(this,
                    channel, false, record, RecordingSchedules.find(channel.id, program.start, program.end), dialog[0],
                    status, program)));
            actions.add(record);
        }
        CinemaUi.Action schedule = CinemaUi.action(this, "recent", "Schedule", false);
        schedule.onClick(() -> showChannelSchedule(channel));
        actions.add(schedule);
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-2, -2);
        row.topMargin = dp(28);
        info.addView(CinemaUi.actionRow(this, 28, actions.toArray(new CinemaUi.Action[0])), row);
        page.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout art = new FrameLayout(this);
        art.setVisibility(View.GONE);
        LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(dp(320), dp(180));
        artParams.leftMargin = dp(32);
        page.addView(art, artParams);
        screen.addView(page);
        dialog[0] = CinemaUi.page(this, screen, false);
        DialogNavigation.allowPlaybackReturn(dialog[0]);
        if (onClosed != null) dialog[0].setOnDismissListener(d -> onClosed.run());
        actions.get(0).button.requestFocus();
        MetadataFill.get(this).program(program.title, "", "", program.description, channel.category, program.start,
                true, fill -> {
            if (fill == null || !dialog[0].isShowing()) return;
            String line = (XmltvDetails.marks(fill.isNew, false) + XmltvDetails.line(fill.episodeLabel, "", fill.genres,
                    XmltvDetails.year(fill.year), fill.stars)).trim();
            facts.setText(line);
            facts.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
            if (program.description.isEmpty()) about.setText(fill.summary);
            String picture = fill.artwork.isEmpty() ? fill.showPicture : fill.artwork;
            if (!picture.isEmpty()) {
                art.addView(NativeLogoCache.view(this, picture, title), new FrameLayout.LayoutParams(-1, -1));
                art.setVisibility(View.VISIBLE);
            }
            credit.setVisibility("TheTVDB".equals(fill.showPictureSource) ? View.VISIBLE : View.GONE);
        });
    }

    /** Record, or Cancel recording while a schedule of the programme waits. */
    static void recordLabel(CinemaUi.Action record, RecordingSchedules.Entry entry) {
        boolean waiting = entry != null && "scheduled".equals(entry.state);
        record.setName(waiting ? "Cancel recording" : "Record");
        record.setIcon(waiting ? "record-active" : "record", false);
    }

    static void remindLabel(CinemaUi.Action remind, boolean set, boolean primary) {
        remind.setName(set ? "Cancel reminder" : "Remind me");
        remind.setIcon(set ? "bell-on" : "bell", primary);
    }

    /**
     * Runs a page action's work off the UI thread, one at a time per action (it stays activated
     * meanwhile, and keeps the focus); its answer comes back through lambdaProgrammeDetails.
     */
    void programmeWork(CinemaUi.Action action, TextView status, String busy, Runnable work) {
        if (action.button.isActivated()) return;
        try {
            serverIo.execute(work);
        } catch (RejectedExecutionException full) {
            status.setText("The TV is busy. Try again shortly.");
            return;
        }
        action.button.setActivated(true);
        status.setText(busy);
    }

    /** A page action's answer: on the page while it shows, as a notice once it has closed; then what follows it. */
    void lambdaProgrammeDetails(CinemaUi.Action action, String message, AlertDialog dialog, TextView status,
                                Runnable onDone) {
        action.button.setActivated(false);
        if (dialog.isShowing()) status.setText(message);
        else if (!message.isEmpty()) notice(message);
        if (onDone != null) onDone.run();
    }

    /**
     * A page action's work, off the UI thread. Catch-up: the programme's address in the archive
     * (catchupAddress), then it plays. Record: a waiting schedule is cancelled; a later programme is
     * scheduled (RecordingSchedules) and one on now records (RecordingService). Both ask the access
     * check first, so without access they stop there with its message.
     */
    void lambdaProgrammeDetailsAction(Channel channel, boolean catchUp, CinemaUi.Action action,
                                      RecordingSchedules.Entry entry, AlertDialog dialog, TextView status,
                                      Program program) {
        long now = System.currentTimeMillis();
        String title = guideTitle(channel, program);
        String message;
        Runnable after;
        try {
            if (catchUp) {
                String address = catchupAddress(providerCredentials.current(), channel, program, now);
                message = "";
                after = () -> {
                    if (!dialog.isShowing()) return;
                    dialog.dismiss();
                    playCatchup(address, title);
                };
            } else {
                if (entry != null && "scheduled".equals(entry.state)) {
                    RecordingSchedules.cancel(this, entry.id);
                    message = "Recording cancelled.";
                } else if (!recordingOn()) {
                    message = "Recording is off. Turn it on in Recording options.";
                } else if (program.start > now) {
                    message = scheduleRecording(channel, title, program);
                } else {
                    lambdaRecordLocalProgramme(channel, title, program, recordingAddress(channel));
                    RecordingService.Session session = RecordingService.forChannel(channel.id);
                    message = session == null || !session.recordsProgram(program.start, program.end) ? ""
                            : "Recording until " + timeOf(program.end) + ".";
                }
                after = () -> recordLabel(action, RecordingSchedules.find(channel.id, program.start, program.end));
            }
        } catch (Exception failed) {
            message = failed.getMessage() == null ? "That didn't work. Try again shortly." : failed.getMessage();
            after = null;
        }
        runOnUiThread(new ProgrammeDetailsRunnable(this, action, message, dialog, status, after));
    }

    String timeOf(long at) {
        return android.text.format.DateFormat.getTimeFormat(this).format(new Date(at));
    }

    /**
     * The channel's schedule: what's on now and next and, after "Load earlier", the ended
     * programmes the catch-up archive keeps; OK on a programme opens its page.
     */
    void showChannelSchedule(Channel channel) {
        FrameLayout screen = CinemaUi.screen(this, false);
        LinearLayout page = titledPage(screen, "Schedule", channel.number + "  " + channel.name, 26, 32, 24);
        ArrayList<Program> items = new ArrayList<>();
        ArrayAdapter<String> adapter = pageRows(null);
        ListView list = pageList(adapter);
        TextView empty = CinemaUi.text(this, MetadataFill.NO_GUIDE_TITLE, 16, false, CinemaUi.MUTED);
        list.setEmptyView(empty);
        page.addView(empty);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, 0, 1);
        listParams.topMargin = dp(12);
        page.addView(list, listParams);
        scheduleFrom = System.currentTimeMillis();
        fillSchedule(channel, items, adapter);
        AlertDialog dialog = CinemaUi.page(this, screen, false);
        DialogNavigation.allowPlaybackReturn(dialog);
        list.setOnItemClickListener(new ChannelScheduleItemClickListener(this, list, channel, items, dialog, adapter));
        list.requestFocus();
        handler.post(new ChannelScheduleRunnable(this, dialog, items, channel, adapter, list));
    }

    /** Text rows of a page's list; each starts with mark(position) when mark is given. */
    ArrayAdapter<String> pageRows(IntFunction<String> mark) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @Override public View getView(int position, View reuse, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, reuse, parent);
                if (mark != null) row.setText(mark.apply(position) + getItem(position));
                row.setTextColor(CinemaUi.TEXT);
                row.setTextSize(16);
                return row;
            }
        };
    }

    /** A page's list of rows, focused as Settings rows are, without dividers. */
    ListView pageList(ArrayAdapter<String> rows) {
        ListView list = new ListView(this);
        list.setId(View.generateViewId());
        list.setDivider(null);
        list.setSelector(getDrawable(R.drawable.mg_settings_focus));
        list.setAdapter(rows);
        return list;
    }

    /**
     * Once the list shows, and each minute while it does: the rows follow the clock and the focus
     * stays on its programme (at first, the one on now).
     */
    void lambdaShowChannelScheduleLater(AlertDialog dialog, ArrayList items, Channel channel, ArrayAdapter adapter,
                                        ListView listView) {
        if (!dialog.isShowing()) return;
        int position = listView.getSelectedItemPosition();
        Object focused = position >= 0 && position < items.size() ? items.get(position) : null;
        fillSchedule(channel, items, adapter);
        int row = focused == null ? -1 : items.indexOf(focused);
        long now = System.currentTimeMillis();
        for (int i = 0; row < 0 && i < items.size(); i++) {
            if (items.get(i) != null && ((Program) items.get(i)).end > now) row = i;
        }
        listView.setSelection(Math.max(0, row));
        handler.postDelayed(new ChannelScheduleRunnable(this, dialog, items, channel, adapter, listView), GUIDE_TICK_MS);
    }

    /**
     * The schedule's rows from scheduleFrom: a "Load earlier" row while the archive reaches further
     * back (CatchupGuide.stepBack), the ended programmes it keeps (CatchupGuide.keep), then what's
     * on now and later, each with its marks.
     */
    void fillSchedule(Channel channel, ArrayList items, ArrayAdapter adapter) {
        long now = System.currentTimeMillis();
        int days = catchupDays(channel);
        long from = GuideDay.floorHalfHour(scheduleFrom);
        items.clear();
        adapter.clear();
        if (days > 0 && CatchupGuide.stepBack(from, now, days) != from) {
            items.add(null);
            adapter.add("\u2039 Load earlier programmes");
        }
        for (Program program : programs(channel)) {
            if (guidePlaceholder(program)) continue;
            boolean ended = program.end <= now;
            if (ended && !(program.start >= scheduleFrom && CatchupGuide.keep(program.start, program.end, now, days))) continue;
            items.add(program);
            adapter.add(guideDayLabel(program.start, now) + "  " + timeOf(program.start) + "   "
                    + guideTitle(channel, program) + (ended ? " \u00b7 Catch-up" : program.airingAt(now) ? " \u00b7 On now" : "")
                    + programmeMarks(channel, program));
        }
    }

    /** " · Reminder" and " · Recording" for a programme with a reminder or a waiting recording. */
    String programmeMarks(Channel channel, Program program) {
        return (reminders().has(reminderKey(channel, program)) ? " \u00b7 Reminder" : "")
                + (RecordingSchedules.scheduledFor(channel.id, program.start) ? " \u00b7 Recording" : "");
    }

    /** OK on a schedule row: a programme opens its page; "Load earlier" reaches SCHEDULE_STEPS half hours further back. */
    void lambdaShowChannelSchedule(ListView listView, Channel channel, ArrayList items, AlertDialog dialog,
                                   ArrayAdapter adapter, AdapterView parent, View itemView, int position, long id) {
        Program program = (Program) items.get(position);
        if (program != null) {
            programmeDetails(channel, program, () -> {
                if (dialog.isShowing()) fillSchedule(channel, items, adapter);
            });
            return;
        }
        long now = System.currentTimeMillis();
        int days = catchupDays(channel), shown = 0;
        long earlier = GuideDay.floorHalfHour(scheduleFrom);
        for (int i = 0; i < SCHEDULE_STEPS; i++) earlier = CatchupGuide.stepBack(earlier, now, days);
        for (Object item : items) if (item != null && ((Program) item).end <= now) shown++;
        long from = earlier;
        try {
            serverIo.execute(new LoadEarlierProgramsRunnable(this, providerCredentials.current(), channel.id, shown,
                    channel, () -> {
                if (!dialog.isShowing()) return;
                scheduleFrom = from;
                fillSchedule(channel, items, adapter);
                listView.setSelection(0);
            }));
        } catch (RejectedExecutionException busy) {
            notice("The guide is busy. Try again shortly.");
            return;
        }
        adapter.remove(adapter.getItem(0));
        adapter.insert("Loading earlier programmes\u2026", 0);
    }

    /**
     * Off the UI thread: the channel's provider listings with the rows its archive keeps, taken
     * into the guide as lambdaRefreshGuideInterest does; then onDone. count is how many ended
     * programmes the schedule showed before: when the archive holds no more, it says so.
     */
    void lambdaLoadEarlierPrograms(CredentialStore.Credentials credentials, String channelId, int count,
                                   Channel channel, Runnable onDone) {
        long now = System.currentTimeMillis();
        int days = catchupDays(channel);
        String listings = null;
        try {
            listings = keptListings(credentials, channel, true, days, now);
        } catch (Exception failed) {
            PlaybackDiagnostics.event(this, "earlier_listings_failed", null, failed);
        }
        String loaded = listings;
        runOnUiThread(() -> {
            if (loaded == null) {
                notice("Earlier programmes could not load. Try again shortly.");
            } else {
                try {
                    keepListings(guideCache, Collections.singletonList(new String[] {channelId, loaded}), now);
                } catch (JSONException impossible) {
                    return;
                }
                int known = 0;
                for (Program program : programs(channel)) {
                    if (CatchupGuide.keep(program.start, program.end, now, days)) known++;
                }
                if (known <= count) notice("The catch-up archive holds no earlier programmes.");
            }
            onDone.run();
        });
    }

    // Catch-up

    /** Days of catch-up of a channel: the provider's catalogue (CatchupIndex) while fresh, else the lineup's. */
    int catchupDays(Channel channel) {
        CatchupIndex index = CatchupIndex.decode(prefs.getString(CATCHUP_INDEX, ""));
        return index.stale(System.currentTimeMillis()) ? channel.archiveDays : index.daysFor(channel.id);
    }

    /**
     * The provider's catch-up days of the lineup's channels and the zone of its times, asked again
     * of get_live_streams (CatchupCheck) and server_info once the saved index is stale. Off the UI
     * thread.
     */
    CatchupIndex catchupIndex(CredentialStore.Credentials login, long now) throws Exception {
        CatchupIndex index = CatchupIndex.decode(prefs.getString(CATCHUP_INDEX, ""));
        if (!index.stale(now)) return index;
        String api = providerAddress(login, "player_api.php");
        Set<String> chosen = prefs.getStringSet("selected_channels", null);
        CatchupCheck.Result result = CatchupCheck.run(api + "&action=get_live_streams",
                chosen == null ? null : new HashSet<>(chosen));
        HttpURLConnection connection = ProviderApiHttp.open(api);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("The provider answered " + connection.getResponseCode());
            JSONObject server = new JSONObject(SourceMetadataClient.readMetadata(connection.getInputStream()))
                    .optJSONObject("server_info");
            index.timeZone = server == null ? "" : server.optString("timezone");
        } finally {
            connection.disconnect();
        }
        index.days.clear();
        index.days.putAll(result.days);
        index.refreshedAt = now;
        prefs.edit().putString(CATCHUP_INDEX, index.encode()).apply();
        return index;
    }

    /** The timeshift address of an ended programme the provider's archive still holds. Off the UI thread. */
    String catchupAddress(CredentialStore.Credentials login, Channel channel, Program program, long now) throws Exception {
        CatchupIndex index = catchupIndex(login, now);
        if (!index.covers(channel.id, program.start, now)) {
            throw new IOException("This programme is no longer in the catch-up archive.");
        }
        return CatchupIndex.address(login.base, URLEncoder.encode(login.user, StandardCharsets.UTF_8),
                URLEncoder.encode(login.password, StandardCharsets.UTF_8), channel.id, program.start,
                CatchupIndex.minutes(program.start, program.end), index.timeZone);
    }

    /** An ended programme plays from the archive, full screen. Behind the access check: callers have passed it. */
    void playCatchup(String address, String title) {
        playAddress(address, Collections.emptyMap(), false, C.TIME_UNSET, title);
        enterFullScreen();
    }

    // Tonight / New tonight

    /** Tonight: from TONIGHT_HOUR, or now when that is later, to midnight. */
    static long[] tonight(long now, TimeZone zone) {
        Calendar evening = Calendar.getInstance(zone);
        evening.setTimeInMillis(GuideDay.dayStart(now, zone));
        evening.set(Calendar.HOUR_OF_DAY, TONIGHT_HOUR);
        return new long[] {Math.max(now, evening.getTimeInMillis()), GuideDay.dayEnd(now, zone)};
    }

    /** The lineup's programmes tonight, in start order, as {channel, programme}. */
    ArrayList<Object[]> tonightPrograms(long now) {
        long[] window = tonight(now, TimeZone.getDefault());
        ArrayList<Object[]> out = new ArrayList<>();
        for (Channel channel : lineup) {
            for (Program program : programs(channel)) {
                if (!guidePlaceholder(program) && program.end > window[0] && program.start < window[1]) {
                    out.add(new Object[] {channel, program});
                }
            }
        }
        out.sort((a, b) -> Long.compare(((Program) a[1]).start, ((Program) b[1]).start));
        return out;
    }

    /** A programme card's time line: the minutes left of what's on now, the start of a later one. */
    String cardTime(Program program, long now) {
        return program.airingAt(now) ? "On now \u00b7 " + guideMinutesLeft(program, now) : timeOf(program.start);
    }

    String cardMeta(Channel channel, Program program) {
        return channel.number + "  " + channel.name + programmeMarks(channel, program);
    }

    /**
     * A programme's card for a row of them (Tonight, ProgramCardsTask): its time, title and
     * channel, ProgramCardsTask.CARD_DP wide and spaced from the next; the caller sets its click.
     */
    CinemaUi.Card programmeCard(Channel channel, Program program, long now) {
        CinemaUi.Card card = CinemaUi.programCard(this, cardTime(program, now), guideTitle(channel, program),
                cardMeta(channel, program), ProgramCardsTask.CARD_DP);
        ((LinearLayout.LayoutParams) card.view.getLayoutParams()).rightMargin = dp(14);
        return card;
    }

    /**
     * Tonight: the lineup's programmes from the evening to midnight as rows of cards, a row for
     * each hour; a card of what's on now plays its channel, a later one opens its page.
     */
    void showTonight() {
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        long from = tonight(now, zone)[0];
        FrameLayout screen = CinemaUi.screen(this, false);
        LinearLayout page = titledPage(screen, "Live guide", "Tonight", 26, 32, 24);
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        AlertDialog[] dialogs = new AlertDialog[1];
        LinearLayout row = null;
        View first = null;
        long hour = -1;
        for (Object[] entry : tonightPrograms(now)) {
            Channel channel = (Channel) entry[0];
            Program program = (Program) entry[1];
            Calendar slot = Calendar.getInstance(zone);
            slot.setTimeInMillis(Math.max(program.start, from));
            slot.set(Calendar.MINUTE, 0);
            slot.set(Calendar.SECOND, 0);
            slot.set(Calendar.MILLISECOND, 0);
            if (slot.getTimeInMillis() != hour) {
                hour = slot.getTimeInMillis();
                TextView label = CinemaUi.text(this, timeOf(hour), 15, true, CinemaUi.GOLD);
                label.setPadding(0, dp(14), 0, dp(6));
                rows.addView(label);
                HorizontalScrollView scroller = new HorizontalScrollView(this);
                scroller.setHorizontalScrollBarEnabled(false);
                scroller.setClipToPadding(false);
                row = new LinearLayout(this);
                scroller.addView(row);
                rows.addView(scroller);
            }
            CinemaUi.Card card = programmeCard(channel, program, now);
            card.view.setOnClickListener(new ShowTonightClickListener(this, program, program.start, dialogs, channel,
                    () -> card.meta.setText(cardMeta(channel, program))));
            row.addView(card.view);
            if (first == null) first = card.view;
        }
        if (first == null) page.addView(CinemaUi.text(this, "Nothing on tonight that the guide knows of.", 16, false, CinemaUi.MUTED));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        dialogs[0] = CinemaUi.page(this, screen, false);
        DialogNavigation.allowPlaybackReturn(dialogs[0]);
        if (first != null) first.requestFocus();
    }

    /** A Tonight card: see pickProgramme; the page gives way once the card's channel is on screen. */
    void lambdaShowTonight(Program program, long startTime, AlertDialog[] dialogs, Channel channel, Runnable onDone,
                           View view) {
        pickProgramme(channel, program, startTime, onDone);
        if (dialogs[0] != null && channel.id.equals(previewId) && startTime <= System.currentTimeMillis()) dialogs[0].dismiss();
    }

    /**
     * A picked programme card: a later programme opens its page (onClosed runs when it closes);
     * one on now plays its channel full screen, through tune and its access check.
     */
    void pickProgramme(Channel channel, Program program, long startAt, Runnable onClosed) {
        if (startAt > System.currentTimeMillis()) {
            programmeDetails(channel, program, onClosed);
            return;
        }
        int index = indexOf(channel.id);
        if (index < 0) notice("This channel isn't in your lineup right now.");
        else guideWatch(index, true);
    }

    /**
     * New tonight: tonight's later programmes that MetadataFill finds to be new episodes (first
     * airing at their start), as a row of cards (ProgramCardsTask) filled while the lookups answer.
     */
    void showNewTonight() {
        long now = System.currentTimeMillis();
        FrameLayout screen = CinemaUi.screen(this, false);
        LinearLayout page = titledPage(screen, "Live guide", "New tonight", 26, 32, 24);
        TextView status = CinemaUi.text(this, "Looking for new episodes\u2026", 15, false, CinemaUi.MUTED);
        status.setPadding(0, dp(6), 0, dp(14));
        page.addView(status);
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        scroller.addView(row);
        page.addView(scroller);
        AlertDialog[] dialogs = new AlertDialog[1];
        dialogs[0] = CinemaUi.page(this, screen, false);
        DialogNavigation.allowPlaybackReturn(dialogs[0]);
        ArrayList<Object[]> found = new ArrayList<>(), asks = new ArrayList<>();
        ProgramCardsTask cards = new ProgramCardsTask(this, row, found, dialogs);
        for (Object[] entry : tonightPrograms(now)) {
            if (((Program) entry[1]).start > now && asks.size() < NEW_TONIGHT_LOOKUPS) asks.add(entry);
        }
        String none = "Nothing new tonight that the guide knows of.";
        if (asks.isEmpty()) status.setText(none);
        int[] left = {asks.size()};
        for (Object[] entry : asks) {
            Channel channel = (Channel) entry[0];
            Program program = (Program) entry[1];
            MetadataFill.get(this).program(program.title, "", "", program.description, channel.category, program.start,
                    false, fill -> {
                left[0]--;
                if (!dialogs[0].isShowing()) return;
                if (fill != null && fill.isNew) {
                    found.add(new Object[] {channel, program, new ShowNewTonightRunnable(this, program, program.start, channel)});
                    found.sort((a, b) -> Long.compare(((Program) a[1]).start, ((Program) b[1]).start));
                    cards.run();
                    if (row.findFocus() == null) row.getChildAt(0).requestFocus();
                }
                status.setText(left[0] == 0 ? (found.isEmpty() ? none : found.size() + " new tonight")
                        : "Looking for new episodes\u2026" + (found.isEmpty() ? "" : " " + found.size() + " so far"));
            });
        }
    }

    /** A New tonight card's pick: see pickProgramme. */
    void lambdaShowNewTonight(Program program, long startAt, Channel channel) {
        pickProgramme(channel, program, startAt, null);
    }

    // Reminders

    static String reminderKey(Channel channel, Program program) {
        return channel.id + "@" + program.start;
    }

    JSONObject reminders() {
        return guideJson(prefs.getString(REMINDERS, "{}"));
    }

    /** Sets a reminder for a later programme, or cancels the one it has; true when one is set now. */
    boolean toggleReminder(Channel channel, Program program) {
        JSONObject reminders = reminders();
        String key = reminderKey(channel, program);
        boolean set = !reminders.has(key);
        try {
            if (set) reminders.put(key, new JSONObject().put("channel", channel.id).put("title", guideTitle(channel, program))
                    .put("start", program.start).put("end", program.end));
            else reminders.remove(key);
        } catch (JSONException impossible) {
            return false;
        }
        prefs.edit().putString(REMINDERS, reminders.toString()).apply();
        scheduleReminders();
        return set;
    }

    /** Recordings › Reminders (RecordingListPanel.Host.reminders): key, title, when and where, channel id, "on" while it airs. */
    List<String[]> reminderRows() {
        long now = System.currentTimeMillis();
        JSONObject reminders = reminders();
        ArrayList<String[]> rows = new ArrayList<>();
        ArrayList<Long> starts = new ArrayList<>();
        for (Iterator<String> keys = reminders.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject reminder = reminders.optJSONObject(key);
            if (reminder == null) continue;
            long start = reminder.optLong("start"), end = reminder.optLong("end");
            int index = indexOf(reminder.optString("channel"));
            String where = index < 0 ? "" : " \u00b7 " + lineup.get(index).number + "  " + lineup.get(index).name;
            int at = 0;
            while (at < starts.size() && starts.get(at) <= start) at++;
            starts.add(at, start);
            rows.add(at, new String[] {key, reminder.optString("title"), guideDayLabel(start, now) + " " + timeOf(start) + where,
                    reminder.optString("channel"), start <= now && now < end ? "on" : ""});
        }
        return rows;
    }

    /** Recordings › Reminders › Cancel reminder (RecordingListPanel.Host.cancelReminder). */
    void removeReminder(String key) {
        JSONObject reminders = reminders();
        reminders.remove(key);
        prefs.edit().putString(REMINDERS, reminders.toString()).apply();
        scheduleReminders();
    }

    /** Waits for the next reminder's start; called when the activity starts and when reminders change. */
    void scheduleReminders() {
        handler.removeCallbacks(reminderDue);
        long next = Long.MAX_VALUE;
        JSONObject reminders = reminders();
        for (Iterator<String> keys = reminders.keys(); keys.hasNext(); ) {
            JSONObject reminder = reminders.optJSONObject(keys.next());
            if (reminder != null) next = Math.min(next, reminder.optLong("start"));
        }
        if (next != Long.MAX_VALUE) handler.postDelayed(reminderDue, Math.max(0, next - System.currentTimeMillis()));
    }

    /** The reminders whose programmes have started leave the list; those still on show their card. */
    void fireReminders() {
        long now = System.currentTimeMillis();
        JSONObject reminders = reminders();
        boolean changed = false;
        for (Iterator<String> keys = reminders.keys(); keys.hasNext(); ) {
            JSONObject reminder = reminders.optJSONObject(keys.next());
            if (reminder != null && reminder.optLong("start") > now) continue;
            keys.remove();
            changed = true;
            if (reminder != null && reminder.optLong("end") > now) showReminder(reminder.optString("channel"), reminder.optString("title"));
        }
        if (changed) prefs.edit().putString(REMINDERS, reminders.toString()).apply();
        scheduleReminders();
    }

    /**
     * A reminder's card: "Switching in 10 s · Dismiss to stay" counts down, then the switch
     * (reminderSwitch) unless ReminderSwitch.blocker objects, which the card then says. Watch now
     * switches at once; Dismiss stays.
     */
    void showReminder(String channelId, String title) {
        int index = indexOf(channelId);
        int[] left = {ReminderSwitch.SECONDS};
        Runnable[] tick = new Runnable[1];
        CinemaUi.Confirm card = new CinemaUi.Confirm(this, title)
                .icon("bell-on")
                .message(index < 0 ? "Starting now." : "Starting now on " + lineup.get(index).number + "  "
                        + lineup.get(index).name + ".")
                .buttons("Dismiss", "Watch now");
        card.onActionCheck(() -> {
            handler.removeCallbacks(tick[0]);
            String blocked = reminderSwitch(channelId);
            card.say(blocked);
            return blocked.isEmpty();
        });
        card.onCancel(() -> handler.removeCallbacks(tick[0]));
        tick[0] = () -> {
            if (card.dialog == null || !card.dialog.isShowing()) return;
            if (left[0] > 0) {
                card.say(ReminderSwitch.label(left[0]--));
                handler.postDelayed(tick[0], 1000);
                return;
            }
            String blocked = reminderSwitch(channelId);
            if (blocked.isEmpty()) card.dialog.dismiss();
            else card.say(blocked);
        };
        card.show();
        tick[0].run();
    }

    /** The reminder's switch to its channel, full screen; returns why it can't happen (ReminderSwitch.blocker), or "" once it did. */
    String reminderSwitch(String channelId) {
        int index = indexOf(channelId);
        boolean other = player != null && tuned == null;
        RecordingService.Session recording = RecordingService.recording();
        String blocked = ReminderSwitch.blocker(index >= 0, other && currentAddress.startsWith("http"),
                other && !currentAddress.startsWith("http"), recording != null && !recording.channel.equals(channelId),
                prefs.getInt("connection_budget", 1), player != null && tuned != null && tuned.id.equals(channelId));
        if (blocked.isEmpty()) guideWatch(index, true);
        return blocked;
    }

    // Fixing guide listings by hand

    /** What a guide station lists at a time, for comparing it with what's playing. */
    static String stationNow(String key, long now) {
        ArrayList<Program> listed = new ArrayList<>();
        readListings("", GuideCacheView.stationListings(key, false), 0, listed, null);
        for (Program program : listed) if (program.airingAt(now)) return "Now: " + program.title;
        return "Nothing listed now";
    }

    /** Settings › Channels & Guide › Fix guide listings: choose the channel, then its listings (manualMatches). */
    void showFixGuideListings() {
        if (lineup.isEmpty()) {
            notice("No channels in your lineup. Choose channels in Settings.");
            return;
        }
        String[] names = new String[lineup.size()];
        for (int i = 0; i < names.length; i++) names[i] = lineup.get(i).number + "  " + lineup.get(i).name;
        FullScreenDialog.show(new FullScreenDialog.Builder(this).setTitle("Fix guide listings")
                .setItems(names, (chooser, which) -> manualMatches(lineup.get(which), new LinkedHashMap<>(), null))
                .create());
    }

    /**
     * A channel's details: where it comes from, the listings it shows and how they were chosen,
     * and how GuideMatcher sees it (Catalog.explain, off the UI thread), with the way to fix them.
     */
    void showChannelDetails(Channel channel) {
        long now = System.currentTimeMillis();
        String station = stationFor(channel);
        boolean manual = prefs.getStringSet("manual_guide_mapping_ids", Collections.emptySet()).contains(channel.id);
        String source = channel.tunerScope.isEmpty() ? "Your TV service"
                : channel.tunerScope.startsWith("import:") ? "Imported playlist" : "Network tuner";
        FrameLayout screen = CinemaUi.screen(this, false);
        LinearLayout page = titledPage(screen, "Channel details", channel.number + "  " + channel.name, 28, 40, 32);
        page.addView(CinemaUi.text(this, source + (channel.epgId.isEmpty() ? " \u00b7 no guide id" : " \u00b7 guide id "
                + channel.epgId), 15, false, CinemaUi.MUTED));
        page.addView(CinemaUi.text(this, station.isEmpty() ? "Listings: none"
                : "Listings: " + station + (manual ? " \u00b7 chosen by hand" : " \u00b7 matched automatically"),
                15, true, CinemaUi.GOLD));
        TextView summary = CinemaUi.text(this, "Checking the guide\u2026", 15, false, CinemaUi.MUTED);
        summary.setPadding(0, dp(12), 0, 0);
        page.addView(summary);
        AlertDialog[] dialog = new AlertDialog[1];
        LinkedHashMap<String, String> matches = new LinkedHashMap<>();
        CinemaUi.Action fix = CinemaUi.action(this, "search", "Fix guide listings", true);
        fix.onClick(() -> manualMatches(channel, matches, () -> {
            dialog[0].dismiss();
            showChannelDetails(channel);
        }));
        CinemaUi.Action schedule = CinemaUi.action(this, "recent", "Schedule", false);
        schedule.onClick(() -> showChannelSchedule(channel));
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-2, -2);
        row.topMargin = dp(28);
        page.addView(CinemaUi.actionRow(this, 28, fix, schedule), row);
        dialog[0] = CinemaUi.page(this, screen, false);
        DialogNavigation.allowPlaybackReturn(dialog[0]);
        fix.button.requestFocus();
        ArrayList<Program> programmes = new ArrayList<>();
        for (Program program : programs(channel)) {
            if (program.end > now && programmes.size() < 2 && !guidePlaceholder(program)) programmes.add(program);
        }
        try {
            serverIo.execute(new ShowChannelDetailsRunnable(this, guideChannel(channel), programmes, dialog[0], matches,
                    channel.name, channel.number, source, summary));
        } catch (RejectedExecutionException busy) {
            summary.setText("The guide is busy. Try again shortly.");
        }
    }

    /**
     * Off the UI thread: how GuideMatcher sees the channel among the guide's stations. matches
     * takes its match and the candidates it turned down, which the listings search marks.
     */
    void lambdaShowChannelDetails(GuideMatcher.Channel guideChannel, ArrayList programmes, AlertDialog dialog,
                                  LinkedHashMap matches, String name, String number, String source, TextView summary) {
        GuideMatcher.Decision decision = new GuideMatcher.Catalog<>(guideStationList(
                guideJson(prefs.getString("epg_stations", "{}")))).explain(guideChannel);
        if (decision.stationId != null) matches.put(decision.stationId, decision.reason);
        matches.putAll(decision.rejected);
        StringBuilder text = new StringBuilder();
        switch (decision.reason) {
            case "verified_unambiguous":
                text.append("The guide finds ").append(decision.stationId).append(" for ").append(name).append('.');
                break;
            case "ambiguous_verified_identity":
                text.append("Several guide stations fit ").append(name).append("; choose the right one.");
                break;
            case "no_candidates":
                text.append("No guide station carries the name or guide id of ").append(name).append('.');
                break;
            default:
                text.append(decision.rejected.size()).append(decision.rejected.size() == 1 ? " station comes" : " stations come")
                        .append(" close to ").append(name).append(", none for sure.");
        }
        long now = System.currentTimeMillis();
        for (Object item : programmes) {
            Program program = (Program) item;
            text.append('\n').append(program.airingAt(now) ? "Now: " : "Next: ").append(program.title);
        }
        if (programmes.isEmpty()) text.append('\n').append(MetadataFill.NO_GUIDE_TITLE).append(" for ").append(number)
                .append("  ").append(name).append(" from ").append(source).append('.');
        String shown = text.toString();
        runOnUiThread(() -> {
            if (dialog.isShowing()) summary.setText(shown);
        });
    }

    /**
     * Fix guide listings for a channel: a search of the guide's stations (GuideMatcher.Catalog.search)
     * with what each lists now, to choose the one that matches what's playing. Save keeps the choice
     * as a hand-made match; Save with none chosen gives the channel back to automatic matching.
     * matches marks the matcher's candidates; onDone runs after a save.
     */
    void manualMatches(Channel channel, LinkedHashMap<String, String> matches, Runnable onDone) {
        FrameLayout screen = CinemaUi.screen(this, false);
        LinearLayout page = titledPage(screen, "Fix guide listings", channel.number + "  " + channel.name, 26, 32, 24);
        page.addView(CinemaUi.text(this, "Choose the listings that match what's playing.", 15, false, CinemaUi.MUTED));
        EditText query = new EditText(this);
        query.setSingleLine(true);
        query.setHint("Station name");
        query.setText(channel.providerName);
        query.setTextColor(CinemaUi.TEXT);
        SearchKeyboard.bind(this, query, "Find listings");
        page.addView(query, new LinearLayout.LayoutParams(-1, -2));
        TextView summary = CinemaUi.text(this, "", 14, false, CinemaUi.MUTED);
        page.addView(summary);
        boolean[] checked = new boolean[MANUAL_LIMIT];
        ArrayList<String> candidates = new ArrayList<>();
        ArrayAdapter<String> adapter = pageRows(position -> checked[position] ? "\u2713  " : "     ");
        ListView list = pageList(adapter);
        page.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView status = CinemaUi.text(this, "", 14, true, CinemaUi.GOLD);
        page.addView(status);
        AlertDialog[] dialog = new AlertDialog[1];
        list.setOnItemClickListener((parent, row, position, id) -> {
            boolean on = !checked[position];
            Arrays.fill(checked, false);
            checked[position] = on;
            adapter.notifyDataSetChanged();
            status.setText(on ? "Save to use these listings." : "Save with none chosen to give the channel back to automatic matching.");
        });
        Button save = CinemaUi.pill(this, "Save", true);
        save.setOnClickListener(v -> {
            try {
                serverIo.execute(new ManualMatchesDoneRunnable(this, dialog[0], status, channel, onDone, checked, summary,
                        candidates));
                status.setText("Saving\u2026");
            } catch (RejectedExecutionException busy) {
                status.setText("The guide is busy. Try again shortly.");
            }
        });
        LinearLayout.LayoutParams pill = new LinearLayout.LayoutParams(-2, dp(42));
        pill.topMargin = dp(10);
        page.addView(save, pill);
        dialog[0] = CinemaUi.page(this, screen, false);
        AtomicLong counter = new AtomicLong();
        ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
        GuideMatcher.Channel guideChannel = guideChannel(channel);
        Runnable search = () -> {
            // Each search's deadline is its mark: a newer search moves the counter on, and older answers drop.
            long deadline = Math.max(SystemClock.elapsedRealtime() + MANUAL_SEARCH_MS, counter.get() + 1);
            counter.set(deadline);
            summary.setText("Searching\u2026");
            try {
                serverIo.execute(new ManualMatchesFullRunnable(this, query.getText().toString().trim(), MANUAL_LIMIT,
                        cache, matches, guideChannel, counter, deadline, dialog, providerCredentials.current(),
                        candidates, adapter, channel, checked, summary));
            } catch (RejectedExecutionException busy) {
                summary.setText("The guide is busy. Try again shortly.");
            }
        };
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable text) { search.run(); }
        });
        search.run();
        list.requestFocus();
    }

    /**
     * Off the UI thread: the stations the search finds, best first, each with what it lists now
     * (kept in cache), until limit or the deadline; the matcher's candidates are marked. The
     * answer shows through lambdaManualMatches unless a newer search has begun.
     */
    void lambdaManualMatchesFull(String query, int limit, ConcurrentHashMap cache, LinkedHashMap matches,
                                 GuideMatcher.Channel guideChannel, AtomicLong counter, long deadline,
                                 AlertDialog[] dialogs, CredentialStore.Credentials credentials, ArrayList candidates,
                                 ArrayAdapter adapter, Channel channel, boolean[] checked, TextView summary) {
        if (counter.get() != deadline) return;
        GuideMatcher.Catalog<GuideMatcher.Station> catalog = new GuideMatcher.Catalog<>(
                guideStationList(guideJson(prefs.getString("epg_stations", "{}"))));
        if (matches.isEmpty()) {
            GuideMatcher.Decision decision = catalog.explain(guideChannel);
            if (decision.stationId != null) matches.put(decision.stationId, decision.reason);
            matches.putAll(decision.rejected);
        }
        long now = System.currentTimeMillis();
        ArrayList<String[]> rows = new ArrayList<>();
        for (GuideMatcher.Station station : catalog.search(guideChannel, query)) {
            if (rows.size() >= limit || SystemClock.elapsedRealtime() > deadline || counter.get() != deadline) break;
            Object listed = cache.get(station.id);
            if (listed == null) {
                listed = stationNow(station.id, now);
                cache.put(station.id, listed);
            }
            rows.add(new String[] {station.id, (station.names.isEmpty() ? station.id : station.names.get(0) + " (" + station.id + ")")
                    + (matches.containsKey(station.id) ? " \u00b7 close match" : "") + " \u00b7 " + listed});
        }
        runOnUiThread(new ManualMatchesRunnable(this, counter, deadline, dialogs, credentials, candidates, rows, adapter,
                channel, checked, summary));
    }

    /** The newest search's stations on the list, the channel's hand-made match checked; or the answer that none was found. */
    void lambdaManualMatches(AtomicLong counter, long deadline, AlertDialog[] dialogs,
                             CredentialStore.Credentials credentials, ArrayList results, List pending,
                             ArrayAdapter adapter, Channel channel, boolean[] checked, TextView summary) {
        if (counter.get() != deadline || !dialogs[0].isShowing()) return;
        String current = prefs.getStringSet("manual_guide_mapping_ids", Collections.emptySet()).contains(channel.id)
                ? guideMappings.optString(channel.id) : "";
        results.clear();
        adapter.clear();
        Arrays.fill(checked, false);
        for (Object row : pending) {
            String[] station = (String[]) row;
            checked[results.size()] = station[0].equals(current);
            results.add(station[0]);
            adapter.add(station[1]);
        }
        summary.setText(pending.isEmpty() ? "No guide station found. Try the name the channel shows on screen."
                : pending.size() + (pending.size() == 1 ? " station" : " stations")
                + " \u00b7 choose the one whose listings match what's playing");
    }

    /**
     * Off the UI thread, one guide write at a time: the checked station becomes the channel's
     * hand-made match (guide_mappings, manual_guide_mapping_ids), which later matching keeps; none
     * checked gives it back to automatic matching. The guide then redraws and the page closes.
     */
    void lambdaManualMatchesDone(AlertDialog dialog, TextView status, Channel channel, Runnable onDone, boolean[] flags,
                                 TextView summary, ArrayList programmes) {
        String chosen = "";
        for (int i = 0; i < programmes.size() && i < flags.length; i++) if (flags[i]) chosen = (String) programmes.get(i);
        boolean saved;
        synchronized (guideLock) {
            JSONObject mappings = guideJson(prefs.getString("guide_mappings", "{}"));
            Set<String> manual = new HashSet<>(prefs.getStringSet("manual_guide_mapping_ids", Collections.emptySet()));
            mappings.remove(channel.id);
            try {
                if (chosen.isEmpty()) manual.remove(channel.id);
                else mappings.put(channel.id, chosen);
            } catch (JSONException impossible) {
                return;
            }
            if (!chosen.isEmpty()) manual.add(channel.id);
            saved = prefs.edit().putString("guide_mappings", mappings.toString())
                    .putStringSet("manual_guide_mapping_ids", manual).commit();
            if (saved && chosen.isEmpty()) matchGuide(Collections.singletonList(channel));
        }
        String picked = chosen;
        runOnUiThread(() -> {
            guideMappings = guideJson(prefs.getString("guide_mappings", "{}"));
            guidePrograms.remove(channel.id);
            renderGuide();
            if (!saved) {
                status.setText("The choice could not be saved. Try again.");
                return;
            }
            dialog.dismiss();
            notice(picked.isEmpty() ? channel.name + " is back on automatic guide matching."
                    : channel.name + " now shows the listings of " + picked + ".");
            if (onDone != null) onDone.run();
        });
    }

    // ---- Channels: search, lineup, choosing, voice ----

    // Search channels

    /** Channels one search run scores; the rows found so far show between runs. */
    static final int SEARCH_SLICE = 2_000;
    /** The lowest SmartChannelSearch score a name search lists (a partial match). */
    static final int SEARCH_MATCH = 100;
    /** The prepared search entries, kept between starts (SearchIndexCache). */
    static final String SEARCH_INDEX_FILE = "channel_search.idx";

    /** One search: the channels it scores (a copy taken when it began) and what its runs add up. */
    static final class SearchRun {
        final int page;
        final List<Channel> channels;
        final CategoryEdits edits;
        final Set<String> adult;
        /** Sports searches: the channels under Networks and under Games & PPV. */
        int networks, games;
        /** Entries prepared by this search's runs rather than restored from the cache. */
        int prepared;

        SearchRun(int page, List<Channel> channels, CategoryEdits edits, Set<String> adult) {
            this.page = page; this.channels = channels; this.edits = edits; this.adult = adult;
        }
    }

    /** A channel a search found, with its score (SmartChannelSearch, or ChannelCategories in a category). */
    static final class SearchHit {
        final Channel channel;
        final int score;

        SearchHit(Channel channel, int score) {
            this.channel = channel; this.score = score;
        }
    }

    /** The open channel search; null while none is open. */
    ChannelSearchPanel channelSearch;
    /** Counts searches; the runs of an earlier one stop. */
    int channelSearchPage;
    /** The search whose runs are current; null once the panel closes or shows its categories. */
    volatile SearchRun searchRun;
    /** Prepared search entries by channel id, with the signature they were prepared from. */
    final HashMap<String, SearchIndexCache.Record> searchIndex = new HashMap<>();
    boolean searchIndexRead;

    /**
     * "Search MG Media": the category tiles, or the channels matching query at once. region ("us",
     * "intl" or "") keeps a spoken region's channels only.
     */
    void showChannelSearch(String query, String region) {
        if (channelSearch != null) channelSearch.dialog.dismiss();
        channelSearch = new ChannelSearchPanel(this, "", new ArrayList<>(), this);
        channelSearch.showCategories();
        channelSearch.show(0);
        if (!query.isEmpty()) searchChannels(query, region);
    }

    /** The remote's keyboard for the search field. */
    @Override
    public void search() {
        AlertDialog[] keyboard = new AlertDialog[1];
        keyboard[0] = SearchKeyboard.show(this, "Search channels or categories", "", typed -> { }, typed -> {
            keyboard[0].dismiss();
            submit(typed);
        }, () -> {
            if (channelSearch != null) channelSearch.input.requestFocus();
        });
    }

    /** A typed name, a category tile or a Games & PPV league; nothing typed shows the tiles again. */
    @Override
    public void submit(String query) {
        if (channelSearch == null) return;
        String value = query.trim();
        if (value.isEmpty()) {
            searchRun = null;
            channelSearch.showCategories();
        } else {
            searchChannels(value, "");
        }
    }

    /**
     * Scores the channels this profile may watch off the UI thread, SEARCH_SLICE at a time. Adult
     * channels (AdultChannelPolicy) stay out of a child's results.
     */
    void searchChannels(String query, String region) {
        Set<String> adult = prefs.getStringSet("adult_channel_ids", Collections.emptySet());
        ArrayList<Channel> channels = new ArrayList<>();
        boolean child = profiles.isChild();
        for (Channel channel : catalog) {
            if (child && (!profiles.allowsChannel(channel.id)
                    || AdultChannelPolicy.restricted(channel.providerName, channel.category, adult.contains(channel.id)))) continue;
            channels.add(channel);
        }
        SearchRun run = new SearchRun(++channelSearchPage, channels,
                CategoryEdits.parse(prefs.getString(CategoryEdits.KEY, "")), new HashSet<>(adult));
        searchRun = run;
        channelSearch.beginQuery(query, channels.size());
        try {
            serverIo.execute(new SearchChannelsRunnable(this, run.page, query, 0, SEARCH_SLICE,
                    ChannelCategories.key(query), new ArrayList<SearchHit>(), providerSourceIdentity(), region,
                    channelSearch.dialog));
        } catch (RejectedExecutionException busy) {
            channelSearch.loadingFailed();
        }
    }

    /**
     * One run of a search, off the UI thread: channels [offset, offset + limit) of the search are
     * scored into results; the rows so far then show and the next run starts. A name search
     * (category "") scores names with SmartChannelSearch; a category tile takes the channels
     * ChannelCategories places in it, with the user's CategoryEdits beating the automatic match.
     * language is a spoken region ("us", "intl") or "" for every channel. Stops once a newer
     * search began, the panel closed or the provider source changed.
     */
    void lambdaSearchChannels(int page, String query, int offset, int limit, String category, ArrayList results,
                              String source, String language, AlertDialog dialog) {
        SearchRun run = searchRun;
        if (run == null || run.page != page) return;
        int end = Math.min(run.channels.size(), offset + limit);
        if (offset == 0 && category.isEmpty()) readSearchIndex(run.channels);
        SmartChannelSearch.Query words = new SmartChannelSearch.Query(query);
        String league = ChannelCategories.leagueFilter(query);
        boolean sports = ChannelCategories.SPORTS.equals(category) || ChannelCategories.EVENTS.equals(category);
        for (int i = offset; i < end; i++) {
            Channel channel = run.channels.get(i);
            boolean other = ChannelCategories.otherCountry(channel.providerName, channel.category);
            if (("us".equals(language) && other) || ("intl".equals(language) && !other)) continue;
            if (category.isEmpty()) {
                int score = SmartChannelSearch.score(words, searchEntry(channel, run));
                if (score >= SEARCH_MATCH) results.add(new SearchHit(channel, score));
                continue;
            }
            boolean adult = AdultChannelPolicy.restricted(channel.providerName, channel.category,
                    run.adult.contains(channel.id));
            ChannelCategories.Result kind = ChannelCategories.classify(channel.providerName, null, channel.category);
            String channelLeague = ChannelCategories.league(channel.providerName, channel.category);
            boolean listed = ChannelCategories.gameListed(channel.providerName);
            if (sports) {
                if (run.edits.in(ChannelCategories.SPORTS, channel.id, !adult && ChannelCategories.score(
                        ChannelCategories.SPORTS, "", kind, other, listed, channelLeague) >= 0)) run.networks++;
                if (run.edits.in(ChannelCategories.EVENTS, channel.id, !adult && ChannelCategories.score(
                        ChannelCategories.EVENTS, "", kind, other, listed, channelLeague) >= 0)) run.games++;
            }
            int score = adult ? -1 : ChannelCategories.score(category, league, kind, other, listed, channelLeague);
            // A channel the user added to the category ranks as a certain match.
            if (run.edits.in(category, channel.id, score >= 0)) results.add(new SearchHit(channel, Math.max(score, 700)));
        }
        boolean more = end < run.channels.size();
        if (!more && run.prepared > 0) writeSearchIndex(run.channels);
        runOnUiThread(() -> {
            if (searchRun != run || channelSearch == null || channelSearch.dialog != dialog || !dialog.isShowing()) return;
            if (!source.equals(providerSourceIdentity())) {
                channelSearch.loadingFailed();
                return;
            }
            channelSearch.replaceRows(searchRows(results, category.isEmpty()), more);
            if (sports) channelSearch.setSportsCounts(run.networks, run.games);
            if (!more) return;
            try {
                serverIo.execute(new SearchChannelsRunnable(this, page, query, end, limit, category, results, source,
                        language, dialog));
            } catch (RejectedExecutionException busy) {
                channelSearch.loadingFailed();
            }
        });
    }

    /**
     * The rows of a search's hits, best first: by score, then your lineup's channels, then by
     * name; a category lists your lineup first. Copies of one channel from one source share a
     * row (SearchIdentityPolicy) and count as its equivalents.
     */
    List<ChannelSearchPanel.Row> searchRows(List<?> results, boolean byName) {
        ArrayList<SearchHit> hits = new ArrayList<>();
        for (Object hit : results) hits.add((SearchHit) hit);
        HashMap<String, String> numbers = new HashMap<>();
        for (Channel channel : lineup) numbers.put(channel.id, channel.number);
        Collections.sort(hits, (a, b) -> {
            int lineupFirst = Boolean.compare(numbers.containsKey(b.channel.id), numbers.containsKey(a.channel.id));
            int score = Integer.compare(b.score, a.score);
            int first = byName ? (score != 0 ? score : lineupFirst) : (lineupFirst != 0 ? lineupFirst : score);
            return first != 0 ? first : a.channel.name.compareToIgnoreCase(b.channel.name);
        });
        LinkedHashMap<String, ArrayList<Channel>> clusters = new LinkedHashMap<>();
        HashMap<String, ArrayList<String>> byIdentity = new HashMap<>();
        for (SearchHit hit : hits) {
            Channel channel = hit.channel;
            String identity = SmartChannelSearch.identityName(channel.providerName);
            ArrayList<String> heads = byIdentity.computeIfAbsent(identity, none -> new ArrayList<>());
            String joined = null;
            for (String head : heads) {
                Channel first = clusters.get(head).get(0);
                if (SearchIdentityPolicy.equivalent(first.tunerScope, channel.tunerScope, first.providerName,
                        channel.providerName, !identity.isEmpty())) joined = head;
            }
            if (joined != null) {
                clusters.get(joined).add(channel);
                continue;
            }
            heads.add(channel.id);
            clusters.put(channel.id, new ArrayList<>(Collections.singletonList(channel)));
        }
        ArrayList<ChannelSearchPanel.Row> rows = new ArrayList<>();
        for (ArrayList<Channel> cluster : clusters.values()) {
            Channel channel = cluster.get(0);
            ArrayList<String> equivalents = new ArrayList<>();
            for (int i = 1; i < cluster.size(); i++) equivalents.add(cluster.get(i).id);
            ArrayList<String> detail = new ArrayList<>();
            if (numbers.containsKey(channel.id)) detail.add("Ch " + numbers.get(channel.id));
            if (!channel.category.isEmpty()) detail.add(channel.category);
            if (!equivalents.isEmpty()) detail.add(cluster.size() + " copies");
            rows.add(new ChannelSearchPanel.Row(channel.id, channel.name, TextUtils.join(" · ", detail), equivalents));
        }
        return rows;
    }

    /** The channel's prepared search entry: from the index when its signature still matches. */
    SmartChannelSearch.Prepared searchEntry(Channel channel, SearchRun run) {
        String signature = searchSignature(channel);
        synchronized (searchIndex) {
            SearchIndexCache.Record record = searchIndex.get(channel.id);
            if (record != null && record.signature.equals(signature)) return record.prepared;
            // Guide ids and numbers are its search text; the provider's group is its tag.
            SmartChannelSearch.Prepared prepared = new SmartChannelSearch.Prepared(channel.name, channel.providerName,
                    channel.epgId + " " + channel.number, channel.category.isEmpty()
                    ? Collections.emptySet() : Collections.singleton(channel.category));
            searchIndex.put(channel.id, new SearchIndexCache.Record(channel.id, signature, prepared));
            run.prepared++;
            return prepared;
        }
    }

    static String searchSignature(Channel channel) {
        return SearchIndexCache.fingerprint(channel.name, channel.providerName, channel.epgId, channel.number,
                channel.category);
    }

    /** Once per start: the entries the cache file holds for these channels as they are now. */
    void readSearchIndex(List<Channel> channels) {
        synchronized (searchIndex) {
            if (searchIndexRead) return;
            searchIndexRead = true;
            HashMap<String, String> expected = new HashMap<>();
            for (Channel channel : channels) expected.put(channel.id, searchSignature(channel));
            File file = new File(getCacheDir(), SEARCH_INDEX_FILE);
            if (!file.isFile()) return;
            try (InputStream in = new FileInputStream(file)) {
                for (Map.Entry<String, SmartChannelSearch.Prepared> entry
                        : SearchIndexCache.read(in, BuildConfig.SEARCH_INDEX_SCHEMA, expected).entrySet()) {
                    searchIndex.put(entry.getKey(), new SearchIndexCache.Record(entry.getKey(),
                            expected.get(entry.getKey()), entry.getValue()));
                }
            } catch (IOException unreadable) {
                // A damaged or foreign file is prepared again and replaced.
                PlaybackDiagnostics.event(this, "search_index_unreadable", null, unreadable);
            }
        }
    }

    /** Writes the entries of these channels (at most SearchIndexCache.MAX_RECORDS) for the next start. */
    void writeSearchIndex(List<Channel> channels) {
        ArrayList<SearchIndexCache.Record> records = new ArrayList<>();
        synchronized (searchIndex) {
            for (Channel channel : channels) {
                SearchIndexCache.Record record = searchIndex.get(channel.id);
                if (record != null && records.size() < SearchIndexCache.MAX_RECORDS) records.add(record);
            }
        }
        File file = new File(getCacheDir(), SEARCH_INDEX_FILE), next = new File(getCacheDir(), SEARCH_INDEX_FILE + ".new");
        try (OutputStream out = new FileOutputStream(next)) {
            SearchIndexCache.write(out, BuildConfig.SEARCH_INDEX_SCHEMA, records);
        } catch (IOException failed) {
            next.delete();
            PlaybackDiagnostics.event(this, "search_index_unwritable", null, failed);
            return;
        }
        if (!next.renameTo(file)) next.delete();
    }

    /** A result's logo; none for a channel without one. */
    @Override
    public View logo(String id) {
        Channel channel = catalogChannel(id);
        return channel == null || channel.logo.isEmpty() ? null : NativeLogoCache.view(this, channel.logo, channel.name);
    }

    /** In your lineup: the row's channel or one of its copies. */
    @Override
    public boolean selected(ChannelSearchPanel.Row row) {
        if (indexOf(row.id) >= 0) return true;
        for (String id : row.equivalents) if (indexOf(id) >= 0) return true;
        return false;
    }

    @Override
    public int lineupCount() {
        return lineup.size();
    }

    /** OK on a channel of your lineup watches it. */
    @Override
    public void activate(ChannelSearchPanel.Row row, Runnable selectionSaved) {
        watch(row);
    }

    /** Add to lineup, or Remove from lineup with its copies. */
    @Override
    public void change(ChannelSearchPanel.Row row, Runnable selectionSaved) {
        Set<String> chosen = chosenChannels();
        if (selected(row)) {
            chosen.remove(row.id);
            chosen.removeAll(row.equivalents);
            saveLineup(chosen);
        } else {
            saveLineup(LineupAdditions.merge(chosen, Collections.singletonList(row.id)));
        }
        selectionSaved.run();
    }

    /**
     * Watch: a lineup channel tunes as from the guide; another plays without joining the lineup.
     * Either way the access check comes first; the search closes once the channel plays.
     */
    @Override
    public void watch(ChannelSearchPanel.Row row) {
        Channel channel = catalogChannel(row.id);
        if (channel == null) return;
        int index = indexOf(channel.id);
        if (index >= 0) guideWatch(index, true);
        else watchOutsideLineup(channel);
        if (channelSearch != null && channel.id.equals(previewId)) {
            channelSearch.dialog.dismiss();
            close();
        }
    }

    @Override
    public void browseAll() {
        showBrowseAll();
    }

    @Override
    public void close() {
        channelSearch = null;
        searchRun = null;
    }

    /** Plays a channel that is not in the lineup, full screen: the access check, the kids allowance, then the channel. */
    void watchOutsideLineup(Channel channel) {
        if (!accessAllowed()) return;
        if (!kidsAllow(channel, () -> watchOutsideLineup(channel))) return;
        // The warm player holds a lineup neighbour, never this channel.
        releaseWarmPlayer();
        startChannel(channel, false);
        previewId = channel.id;
        enterFullScreen();
    }

    Channel catalogChannel(String id) {
        for (Channel channel : catalog) if (channel.id.equals(id)) return channel;
        return null;
    }

    // Lineup and categories

    /** Suggestions of more channels a category page offers from the provider. */
    static final int CATEGORY_EXTRAS = 5;

    /** The channels chosen for the lineup: selected_channels, or every channel while none were chosen. */
    Set<String> chosenChannels() {
        Set<String> saved = prefs.getStringSet("selected_channels", null);
        HashSet<String> chosen = new HashSet<>();
        if (saved != null) chosen.addAll(saved);
        else for (Channel channel : catalog) chosen.add(channel.id);
        return chosen;
    }

    /**
     * Saves chosen as the lineup. The lineup it replaces goes into LineupHistory, removed channels
     * into LineupRemovals, and an added channel whose number another lineup channel has takes the
     * next free one (com.lanmelix.mgtv.ProviderCatalog.nextNumber).
     */
    void saveLineup(Set<String> chosen) {
        Set<String> before = chosenChannels();
        HashSet<String> removed = new HashSet<>(before), added = new HashSet<>(chosen);
        removed.removeAll(chosen);
        added.removeAll(before);
        JSONObject numbers = guideJson(prefs.getString("lineup_numbers", "{}"));
        HashSet<String> used = new HashSet<>(), kept = new HashSet<>();
        for (Channel channel : lineup) if (!removed.contains(channel.id)) kept.add(channel.id);
        // The saved numbers, not those an A to Z order shows.
        for (Channel channel : catalog) if (kept.contains(channel.id)) used.add(numbers.optString(channel.id, channel.number));
        try {
            for (Channel channel : catalog) {
                if (!added.contains(channel.id)) continue;
                String number = numbers.optString(channel.id, channel.number);
                if (number.isEmpty() || used.contains(number)) {
                    number = com.lanmelix.mgtv.ProviderCatalog.nextNumber(used);
                    numbers.put(channel.id, number);
                }
                used.add(number);
            }
        } catch (JSONException impossible) {
            return;
        }
        prefs.edit().putString(LineupHistory.KEY, LineupHistory.push(prefs.getString(LineupHistory.KEY, "[]"),
                        profiles.activeId(), before, System.currentTimeMillis()))
                .putStringSet("selected_channels", new HashSet<>(chosen))
                .putString("lineup_numbers", numbers.toString()).apply();
        String source = providerSourceIdentity();
        LineupRemovals.update(prefs, source.isEmpty() ? "local" : source, removed, added);
        loadLineup();
        renderGuide();
    }

    /** The rows of Settings › Channels & Guide this area adds. */
    List<SettingsHome.Row> lineupSettings() {
        List<SettingsHome.Row> rows = new ArrayList<>();
        rows.add(new SettingsHome.Row("Choose channels", "Search and check the channels your guide shows",
                String.valueOf(lineup.size()), true, this::chooseChannels));
        String sort = prefs.getString("lineup_sort_mode", "saved");
        rows.add(new SettingsHome.Row("Channel order", "Your saved order, by channel number, or A to Z numbered from 1",
                sort.equals("number") ? "By number" : sort.equals("alphabetical") ? "A to Z" : "Saved order", true, () -> {
            prefs.edit().putString("lineup_sort_mode", sort.equals("number") ? "alphabetical"
                    : sort.equals("alphabetical") ? "saved" : "number").apply();
            loadLineup();
            renderGuide();
        }));
        rows.add(new SettingsHome.Row("Categories", "Which channels show under each category", "", false,
                this::showCategoryTiles));
        rows.add(new SettingsHome.Row("Browse all provider channels", "Every live channel in your provider's own groups",
                "", false, this::showBrowseAll));
        int earlier = LineupHistory.entries(prefs.getString(LineupHistory.KEY, "[]"), profiles.activeId()).size();
        rows.add(new SettingsHome.Row("Earlier lineups", "Restore a lineup you had before",
                earlier == 0 ? "None yet" : String.valueOf(earlier), true, this::showLineupHistory));
        return rows;
    }

    /** Category labels as the tiles show them, Games & PPV after Sports. */
    static List<String> categoryLabels() {
        ArrayList<String> labels = new ArrayList<>(Arrays.asList(ChannelCategories.CATEGORIES));
        labels.add(labels.indexOf("Sports") + 1, ChannelCategories.GAMES);
        return labels;
    }

    /** Whether ChannelCategories places the channel in a category by itself; never an adult channel. */
    boolean inCategoryByItself(String key, Channel channel, Set<String> adult) {
        return !AdultChannelPolicy.restricted(channel.providerName, channel.category, adult.contains(channel.id))
                && ChannelCategories.score(key, channel.providerName, null, channel.category) >= 0;
    }

    /** Settings › Categories: each tile with the lineup channels it shows and whether you edited it. */
    void showCategoryTiles() {
        CategoryEdits edits = CategoryEdits.parse(prefs.getString(CategoryEdits.KEY, ""));
        Set<String> adult = prefs.getStringSet("adult_channel_ids", Collections.emptySet());
        ArrayList<SettingsPanel.Item> items = new ArrayList<>();
        for (String label : categoryLabels()) {
            String key = ChannelCategories.key(label);
            int count = 0;
            for (Channel channel : lineup) if (edits.in(key, channel.id, inCategoryByItself(key, channel, adult))) count++;
            int added = edits.added(key).size();
            items.add(new SettingsPanel.Item(label, count + (count == 1 ? " channel" : " channels")
                    + (edits.edited(key) ? " · your edits" + (added > 0 ? ", " + added + " added" : "") : ""),
                    () -> showCategory(label)));
        }
        new SettingsPanel(this, "Categories", "Your edits beat the automatic match",
                items.toArray(new SettingsPanel.Item[0]));
    }

    /**
     * One category: its lineup channels (OK takes one out), a finder for lineup channels to put in,
     * more of its channels from the provider (CategoryEdits.extras) and, once edited, the way back
     * to the automatic match.
     */
    void showCategory(String label) {
        String key = ChannelCategories.key(label);
        CategoryEdits edits = CategoryEdits.parse(prefs.getString(CategoryEdits.KEY, ""));
        Set<String> adult = prefs.getStringSet("adult_channel_ids", Collections.emptySet());
        SettingsPanel[] panel = new SettingsPanel[1];
        ArrayList<SettingsPanel.Item> items = new ArrayList<>();
        HashSet<String> visible = new HashSet<>();
        for (Channel channel : lineup) {
            boolean auto = inCategoryByItself(key, channel, adult);
            if (!edits.in(key, channel.id, auto)) continue;
            visible.add(CategoryEdits.sameChannel(channel.providerName));
            items.add(new SettingsPanel.Item(channel.number + "  " + channel.name,
                    (auto ? "In " : "Added to ") + label + " · OK takes it out", () -> {
                edits.set(key, channel.id, false, auto);
                saveCategoryEdits(edits, panel[0], label);
            }));
        }
        items.add(new SettingsPanel.Item("Add a channel to " + label, "Find one of your channels by name or show", () ->
                findForCategory(label, edits, panel[0])));
        ArrayList<CategoryEdits.Candidate> candidates = new ArrayList<>();
        for (Channel channel : catalog) {
            if (indexOf(channel.id) >= 0 || !profiles.allowsChannel(channel.id)) continue;
            candidates.add(new CategoryEdits.Candidate(channel.id, channel.providerName,
                    edits.in(key, channel.id, inCategoryByItself(key, channel, adult)),
                    ChannelCategories.otherCountry(channel.providerName, channel.category)));
        }
        for (String id : CategoryEdits.extras(candidates, visible, CATEGORY_EXTRAS)) {
            Channel channel = catalogChannel(id);
            items.add(new SettingsPanel.Item("+ " + channel.name, "More " + label + " from your provider · OK adds it to your lineup", () -> {
                saveLineup(LineupAdditions.merge(chosenChannels(), Collections.singletonList(id)));
                panel[0].dialog.dismiss();
                showCategory(label);
            }));
        }
        if (edits.edited(key)) {
            items.add(new SettingsPanel.Item("Use the automatic " + label, "Forget your edits of this category", () -> {
                edits.reset(key);
                saveCategoryEdits(edits, panel[0], label);
            }));
        }
        panel[0] = new SettingsPanel(this, label, "Channels of your lineup in " + label,
                items.toArray(new SettingsPanel.Item[0]));
    }

    void saveCategoryEdits(CategoryEdits edits, SettingsPanel panel, String label) {
        prefs.edit().putString(CategoryEdits.KEY, edits.json()).apply();
        panel.dialog.dismiss();
        showCategory(label);
    }

    /**
     * Finds lineup channels outside a category by their name or what they air
     * (CategoryEdits.matches); OK puts one in.
     */
    void findForCategory(String label, CategoryEdits edits, SettingsPanel category) {
        String key = ChannelCategories.key(label);
        Set<String> adult = prefs.getStringSet("adult_channel_ids", Collections.emptySet());
        AlertDialog[] keyboard = new AlertDialog[1];
        keyboard[0] = SearchKeyboard.show(this, "Add a channel to " + label, "", typed -> { }, typed -> {
            keyboard[0].dismiss();
            ArrayList<SettingsPanel.Item> found = new ArrayList<>();
            SettingsPanel[] results = new SettingsPanel[1];
            for (Channel channel : lineup) {
                boolean auto = inCategoryByItself(key, channel, adult);
                if (edits.in(key, channel.id, auto)) continue;
                ArrayList<String> titles = new ArrayList<>();
                for (Program program : programs(channel)) titles.add(program.title);
                if (!CategoryEdits.matches(typed, channel.name, titles)) continue;
                found.add(new SettingsPanel.Item(channel.number + "  " + channel.name, "OK adds it to " + label, () -> {
                    edits.set(key, channel.id, true, auto);
                    results[0].dialog.dismiss();
                    saveCategoryEdits(edits, category, label);
                }));
            }
            if (found.isEmpty()) {
                notice("None of your other channels match \u201c" + typed.trim() + "\u201d.");
                return;
            }
            results[0] = new SettingsPanel(this, "Add to " + label, "Channels matching \u201c" + typed.trim() + "\u201d",
                    found.toArray(new SettingsPanel.Item[0]));
        }, () -> { });
    }

    /**
     * "Browse all provider channels": the provider's groups on the left (ProviderCatalog, with
     * counts), their channels under the provider's names on the right; search, this country only
     * and hide duplicates narrow both. OK adds a channel to the lineup, or takes it out.
     */
    void showBrowseAll() {
        ArrayList<com.lanmelix.mgtv.ProviderCatalog.Entry> entries = new ArrayList<>();
        for (Channel channel : catalog) {
            if (!channel.tunerScope.isEmpty() || !profiles.allowsChannel(channel.id)) continue;
            entries.add(new com.lanmelix.mgtv.ProviderCatalog.Entry(channel.id, channel.providerName, channel.category,
                    ChannelCategories.otherCountry(channel.providerName, channel.category)));
        }
        if (entries.isEmpty()) {
            notice("Sign in to your TV service to browse its channels.");
            return;
        }
        com.lanmelix.mgtv.ProviderCatalog all = new com.lanmelix.mgtv.ProviderCatalog(entries);
        // The search and the group; this country only and hide duplicates.
        String[] browse = {"", com.lanmelix.mgtv.ProviderCatalog.ALL};
        boolean[] narrow = {false, false};
        ArrayList<com.lanmelix.mgtv.ProviderCatalog.Group> groups = new ArrayList<>();
        ArrayList<com.lanmelix.mgtv.ProviderCatalog.Entry> shown = new ArrayList<>();
        FrameLayout screen = CinemaUi.screen(this, false);
        LinearLayout page = titledPage(screen, "Browse all", "All provider channels", 26, 28, 20);
        TextView status = CinemaUi.text(this, "", 14, false, CinemaUi.MUTED);
        page.addView(status);
        LinearLayout options = new LinearLayout(this);
        options.setPadding(0, dp(12), 0, dp(12));
        Button find = CinemaUi.pill(this, "Search", false), country = CinemaUi.pill(this, "", false),
                duplicates = CinemaUi.pill(this, "", false);
        for (Button option : new Button[] {find, country, duplicates}) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(40));
            params.rightMargin = dp(10);
            options.addView(option, params);
        }
        page.addView(options);
        LinearLayout panes = new LinearLayout(this);
        ArrayAdapter<com.lanmelix.mgtv.ProviderCatalog.Group> groupRows = channelRows(groups, group -> new String[] {
                (group.name.equals(browse[1]) ? "\u25b6 " : "")
                        + (group.name.equals(com.lanmelix.mgtv.ProviderCatalog.ALL) ? "All channels" : group.name),
                group.count + (group.count == 1 ? " channel" : " channels")});
        ListView groupList = channelList(groupRows);
        // lineupByName of the lineup in named: built again only once the lineup is another, not for
        // every row (CategoryEdits.sameChannel runs six regular expressions over each name).
        ArrayList<Channel> named = new ArrayList<>();
        HashMap<String, String> byName = new HashMap<>();
        ArrayAdapter<com.lanmelix.mgtv.ProviderCatalog.Entry> entryRows = channelRows(shown, entry -> {
            int index = indexOf(entry.id);
            if (index < 0 && !named.equals(lineup)) {
                named.clear();
                named.addAll(lineup);
                byName.clear();
                byName.putAll(lineupByName());
            }
            String same = index >= 0 ? null : com.lanmelix.mgtv.ProviderCatalog.sameAs(entry.rawName, byName);
            return new String[] {entry.rawName, index >= 0 ? "In your lineup as channel " + lineup.get(index).number
                    + " · OK takes it out" : (same != null ? "Same as channel " + same + " in your lineup · " : "")
                    + "OK adds it to your lineup"};
        });
        ListView channelList = channelList(entryRows);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -1, 1);
        left.rightMargin = dp(16);
        panes.addView(groupList, left);
        panes.addView(channelList, new LinearLayout.LayoutParams(0, -1, 2));
        page.addView(panes, new LinearLayout.LayoutParams(-1, 0, 1));
        Runnable render = () -> {
            com.lanmelix.mgtv.ProviderCatalog.Filter f = new com.lanmelix.mgtv.ProviderCatalog.Filter(browse[0], browse[1],
                    narrow[0], narrow[1]);
            groups.clear();
            groups.addAll(all.groups(f));
            shown.clear();
            shown.addAll(all.channels(f));
            groupRows.notifyDataSetChanged();
            entryRows.notifyDataSetChanged();
            country.setText("This country only \u00b7 " + (f.countryOnly ? "On" : "Off"));
            duplicates.setText("Hide duplicates \u00b7 " + (f.hideDuplicates ? "On" : "Off"));
            status.setText(shown.size() + " of " + all.size() + " channels"
                    + (f.query.isEmpty() ? "" : " matching \u201c" + f.query + "\u201d") + " · " + lineup.size()
                    + " in your lineup");
        };
        find.setOnClickListener(v -> {
            AlertDialog[] keyboard = new AlertDialog[1];
            keyboard[0] = SearchKeyboard.show(this, "Search provider channels", browse[0], typed -> { }, typed -> {
                keyboard[0].dismiss();
                browse[0] = typed;
                browse[1] = com.lanmelix.mgtv.ProviderCatalog.ALL;
                render.run();
            }, find::requestFocus);
        });
        country.setOnClickListener(v -> {
            narrow[0] = !narrow[0];
            render.run();
        });
        duplicates.setOnClickListener(v -> {
            narrow[1] = !narrow[1];
            render.run();
        });
        groupList.setOnItemClickListener((parent, view, position, id) -> {
            browse[1] = groups.get(position).name;
            render.run();
            channelList.requestFocus();
        });
        channelList.setOnItemClickListener((parent, view, position, id) -> {
            com.lanmelix.mgtv.ProviderCatalog.Entry entry = shown.get(position);
            Set<String> chosen = chosenChannels();
            if (indexOf(entry.id) >= 0) {
                chosen.remove(entry.id);
                saveLineup(chosen);
                notice(entry.rawName + " left your lineup.");
            } else {
                saveLineup(LineupAdditions.merge(chosen, Collections.singletonList(entry.id)));
                int index = indexOf(entry.id);
                if (index >= 0) notice("Added " + entry.rawName + " as channel " + lineup.get(index).number + ".");
            }
            render.run();
        });
        render.run();
        CinemaUi.page(this, screen, false);
        groupList.requestFocus();
    }

    /** Lineup numbers by CategoryEdits.sameChannel name, for "Same as channel N". */
    Map<String, String> lineupByName() {
        HashMap<String, String> numbers = new HashMap<>();
        for (Channel channel : lineup) numbers.putIfAbsent(CategoryEdits.sameChannel(channel.providerName), channel.number);
        return numbers;
    }

    /** Settings › Earlier lineups: this profile's saved lineups, newest first; OK restores one. */
    void showLineupHistory() {
        List<LineupHistory.Entry> entries = LineupHistory.entries(prefs.getString(LineupHistory.KEY, "[]"),
                profiles.activeId());
        if (entries.isEmpty()) {
            notice("No earlier lineup yet. One is kept each time you change your channels.");
            return;
        }
        ArrayList<SettingsPanel.Item> items = new ArrayList<>();
        DateFormat when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        SettingsPanel[] panel = new SettingsPanel[1];
        for (LineupHistory.Entry entry : entries) {
            String title = when.format(new Date(entry.time));
            items.add(new SettingsPanel.Item(title, entry.channels.size() + " channels", () ->
                    new CinemaUi.Confirm(this, "Restore this lineup?")
                            .icon("restart")
                            .message("Your guide goes back to the " + entry.channels.size() + " channels you had on "
                                    + title + ". The lineup you have now is kept here too.")
                            .buttons("Cancel", "Restore")
                            .onAction(() -> {
                                saveLineup(entry.channels);
                                panel[0].dialog.dismiss();
                                notice("Lineup restored: " + lineup.size() + " channels.");
                            })
                            .show()));
        }
        panel[0] = new SettingsPanel(this, "Earlier lineups", "Lineups this profile had before its last changes",
                items.toArray(new SettingsPanel.Item[0]));
    }

    /** A list of the channel pages; its rows look like the settings rows. */
    ListView channelList(ArrayAdapter<?> rows) {
        ListView list = new ListView(this);
        list.setDividerHeight(dp(6));
        list.setSelector(getDrawable(R.drawable.mg_settings_focus));
        list.setAdapter(rows);
        return list;
    }

    /** Rows of items, each shown as its lines: a title and a detail. */
    <T> ArrayAdapter<T> channelRows(List<T> items, Function<T, String[]> lines) {
        return new ArrayAdapter<T>(this, 0, items) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                String[] text = lines.apply(getItem(position));
                LinearLayout row = new LinearLayout(MainActivity.this);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(dp(14), dp(7), dp(14), dp(7));
                row.setMinimumHeight(dp(50));
                row.addView(CinemaUi.text(MainActivity.this, text[0], 16, true, CinemaUi.TEXT));
                if (!text[1].isEmpty()) row.addView(CinemaUi.text(MainActivity.this, text[1], 12, false, CinemaUi.MUTED));
                return row;
            }
        };
    }

    // Choose channels

    /** The most rows one filter of the selector shows; typing narrows the rest. */
    static final int SELECTOR_ROWS = 5_000;
    /** The selector's letter rail (ChannelPicker.Entry.letter). */
    static final String[] SELECTOR_LETTERS = "A B C D E F G H I J K L M N O P Q R S T U V W X Y Z #".split(" ");

    /** Settings › Choose channels: the selector over every channel; Save makes the choice the lineup. */
    void chooseChannels() {
        Set<String> chosen = chosenChannels();
        showChannelSelector(new ArrayList<>(catalog), chosen, () -> saveLineup(chosen), null);
    }

    /**
     * "Choose channels": options merged into one row per channel (ChannelPicker), A to Z with a
     * letter rail, a search field and a check on each row. OK on a row checks or unchecks it (its
     * best copy is the one added); "Save & close (or press Menu)" runs onSaved with selected
     * holding the choice. Back leaves selected as it was and runs onBack, when given (the page that opened it).
     */
    void showChannelSelector(List<Channel> options, Set<String> selected, Runnable onSaved, Runnable onBack) {
        ArrayList<ChannelPicker.Source> sources = new ArrayList<>();
        HashMap<String, Channel> byId = new HashMap<>();
        for (Channel channel : options) {
            sources.add(new ChannelPicker.Source(channel.id, channel.providerName, channel.category,
                    channel.number + " " + channel.epgId + " " + channel.category));
            byId.put(channel.id, channel);
        }
        ArrayList<ChannelPicker.Entry> entries = new ArrayList<>(ChannelPicker.build(sources));
        ArrayList<ChannelPicker.Entry> rows = new ArrayList<>();
        int[] letters = new int[SELECTOR_LETTERS.length];
        AlertDialog[] dialogs = new AlertDialog[1];
        HashSet<String> before = new HashSet<>(selected);

        FrameLayout screen = CinemaUi.screen(this, false);
        LinearLayout page = titledPage(screen, "Your lineup", "Choose channels", 26, 28, 20);
        page.addView(CinemaUi.text(this, "Search, check the channels you want, then choose Save & close (or press Menu).",
                14, false, CinemaUi.MUTED));
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(0, dp(12), 0, dp(8));
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint("Search " + entries.size() + " channels");
        field.setTextColor(CinemaUi.TEXT);
        field.setHintTextColor(CinemaUi.DIM);
        field.setBackground(getDrawable(R.drawable.mg_focus));
        field.setPadding(dp(14), dp(8), dp(14), dp(8));
        SearchKeyboard.bind(this, field, "Search channels");
        top.addView(field, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button confirm = CinemaUi.pill(this, "Save & close (or press Menu)", true);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-2, dp(44));
        confirmParams.leftMargin = dp(12);
        top.addView(confirm, confirmParams);
        page.addView(top);
        LinearLayout body = new LinearLayout(this);
        LinearLayout rail = new LinearLayout(this);
        rail.setOrientation(LinearLayout.VERTICAL);
        body.addView(rail, new LinearLayout.LayoutParams(dp(44), -1));
        ArrayAdapter<ChannelPicker.Entry> adapter = channelRows(rows, entry -> {
            Channel first = byId.get(entry.ids.get(0));
            String copies = entry.copiesLabel();
            return new String[] {(entry.anySelected(selected) ? "\u2611  " : "\u2610  ") + first.providerName,
                    copies + (copies.isEmpty() || entry.category.isEmpty() ? "" : " \u00b7 ") + entry.category};
        });
        ListView list = channelList(adapter);
        TextView empty = CinemaUi.text(this, "", 16, false, CinemaUi.MUTED);
        empty.setPadding(dp(14), dp(14), dp(14), dp(14));
        FrameLayout results = new FrameLayout(this);
        results.addView(list, new FrameLayout.LayoutParams(-1, -1));
        results.addView(empty, new FrameLayout.LayoutParams(-1, -2));
        list.setEmptyView(empty);
        body.addView(results, new LinearLayout.LayoutParams(0, -1, 1));
        page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        Map<String, Integer> counts = ChannelPicker.countByLetter(entries);
        for (int i = 0; i < SELECTOR_LETTERS.length; i++) {
            if (!counts.containsKey(SELECTOR_LETTERS[i])) continue;
            int letter = i;
            TextView jump = CinemaUi.text(this, SELECTOR_LETTERS[i], 13, true, CinemaUi.GOLD);
            jump.setGravity(Gravity.CENTER);
            jump.setFocusable(true);
            jump.setBackground(getDrawable(R.drawable.mg_focus));
            jump.setContentDescription(SELECTOR_LETTERS[i] + ", " + counts.get(SELECTOR_LETTERS[i]) + " channels");
            jump.setOnClickListener(v -> {
                if (letters[letter] < 0) return;
                list.setSelection(letters[letter]);
                list.requestFocus();
            });
            rail.addView(jump, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            ChannelPicker.toggle(rows.get(position), selected);
            adapter.notifyDataSetChanged();
        });
        Runnable onApply = () -> {
            dialogs[0].dismiss();
            onSaved.run();
        };
        Runnable onCancel = () -> {
            selected.clear();
            selected.addAll(before);
            if (onBack != null) onBack.run();
        };
        Runnable[] refilter = new Runnable[1];
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable text) {
                handler.removeCallbacks(refilter[0]);
                String query = text.toString();
                refilter[0] = new ShowChannelSelectorRunnable(MainActivity.this, entries, query,
                        "No channels match \u201c" + query.trim() + "\u201d.", selected, SELECTOR_ROWS, letters, dialogs,
                        rows, adapter, list, onApply, onCancel, confirm);
                handler.postDelayed(refilter[0], SELECTOR_TYPING_MS);
            }
        });
        new ShowChannelSelectorRunnable(this, entries, "", "Your TV service sent no channels to choose from.",
                selected, SELECTOR_ROWS, letters, dialogs, rows, adapter, list, onApply, onCancel, confirm).run();
    }

    /** Typing settles this long before the selector filters again. */
    static final long SELECTOR_TYPING_MS = 250;

    /**
     * The selector shows the rows of query: options filtered and ranked (ChannelPicker.filter),
     * at most limit of them, the letter rail's row positions (indices) and the empty hint. Its
     * first run opens the page: Save & close and Menu apply, Back cancels.
     */
    void lambdaShowChannelSelector(ArrayList options, String query, String hint, Set selected, int limit,
                                   int[] indices, AlertDialog[] dialogs, ArrayList channels, BaseAdapter adapter,
                                   ListView list, Runnable onApply, Runnable onCancel, Button confirm) {
        if (dialogs[0] != null && !dialogs[0].isShowing()) return;
        ArrayList<ChannelPicker.Entry> all = new ArrayList<>();
        for (Object entry : options) all.add((ChannelPicker.Entry) entry);
        List<ChannelPicker.Entry> found = ChannelPicker.filter(all, query, null, null);
        List<ChannelPicker.Entry> shown = found.subList(0, Math.min(limit, found.size()));
        channels.clear();
        channels.addAll(shown);
        for (int i = 0; i < indices.length; i++) indices[i] = ChannelPicker.letterPosition(shown, SELECTOR_LETTERS[i]);
        ((TextView) list.getEmptyView()).setText(hint);
        adapter.notifyDataSetChanged();
        list.setSelection(0);
        confirm.setContentDescription("Save " + selected.size() + " channels and close"
                + (found.size() > shown.size() ? ". " + shown.size() + " of " + found.size() + " shown; type to narrow" : ""));
        if (dialogs[0] != null) return;
        dialogs[0] = CinemaUi.page(this, list.getRootView(), false);
        dialogs[0].setOnCancelListener(closed -> onCancel.run());
        dialogs[0].setOnKeyListener((dialog, key, event) -> {
            if (key != KeyEvent.KEYCODE_MENU) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) onApply.run();
            return true;
        });
        confirm.setOnClickListener(v -> onApply.run());
        list.requestFocus();
    }

    // Voice

    /** The speech request started from the remote's Search key. */
    static final int VOICE_REQUEST = 2730;
    static final String NO_VOICE = "This TV has no voice search. Type a channel or category, or speak into the phone remote.";

    /** When the sleep timer ends (wall clock); 0 while none is set. */
    long sleepAt;

    /** Ends the sleep timer's wait: playback stops and the next key only wakes the screen. */
    final Runnable sleepTimer = () -> {
        sleepAt = 0;
        stopPlayback();
        previewId = "";
        asleep = true;
    };

    /**
     * The remote's Search key: speech where the TV has a recognizer; otherwise the typed channel
     * search, with the note that there is no voice.
     */
    boolean searchKey(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_SEARCH) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) listen();
        return true;
    }

    void listen() {
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a channel, a number, or what to open");
        if (SpeechRecognizer.isRecognitionAvailable(this) && speech.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(speech, VOICE_REQUEST);
            return;
        }
        notice(NO_VOICE);
        showChannelSearch("", "");
    }

    /** What the recognizer heard: its best phrase runs as a voice command. */
    void heard(int resultCode, Intent data) {
        ArrayList<String> phrases = resultCode != RESULT_OK || data == null ? null
                : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (phrases != null && !phrases.isEmpty()) voice(phrases.get(0));
    }

    /**
     * A phrase the recognizer heard: VoiceCommand.parse says what it asks, and it runs as the
     * remote would do it. The phone remote's VOICE commands go to remoteVoice instead, which
     * answers the phone.
     */
    void voice(String text) {
        VoiceCommand command = VoiceCommand.parse(text);
        switch (command.kind) {
            case CHANNEL_NUMBER:
                handler.removeCallbacks(digitsDone);
                typedDigits.setLength(0);
                typedDigits.append(command.value);
                tuneTypedNumber();
                break;
            case CHANNEL:
                voiceChannel(command.value, command.region);
                break;
            case SEARCH:
                showChannelSearch(command.value, "");
                break;
            case OPEN:
                voiceOpen(command.value);
                break;
            case ACTION:
                voiceAction(command.value);
                break;
            case CAPTIONS:
                prefs.edit().putBoolean("cc_enabled", "on".equals(command.value)).apply();
                notice("Captions " + command.value + ".");
                break;
            case SLEEP:
                sleepIn(command.value);
                break;
            default:
                notice("tv_power".equals(command.value) ? "Use the TV's own remote to turn the TV on or off."
                        : "Didn't catch that. Say a channel, a number, or what to open.");
        }
    }

    /**
     * A spoken channel name: the lineup channel RemoteChannelPick picks tunes; a tie offers its
     * channels; no pick searches every channel. A spoken region keeps that region's channels.
     */
    void voiceChannel(String name, String region) {
        boolean byRegion = region != null && Foundations.VOICE_REGION_OVERRIDE_2584;
        RemoteChannelPick.Result pick = RemoteChannelPick.pick(name, remoteChannels(byRegion ? region : null));
        if (pick.chosen != null) {
            tune(indexOf(pick.chosen.id));
            return;
        }
        if (pick.choices.isEmpty()) {
            showChannelSearch(name, byRegion ? region : "");
            return;
        }
        ArrayList<SettingsPanel.Item> items = new ArrayList<>();
        SettingsPanel[] panel = new SettingsPanel[1];
        for (RemoteChannelPick.Channel choice : pick.choices) {
            items.add(new SettingsPanel.Item(choice.number + "  " + choice.name, choice.original, () -> {
                panel[0].dialog.dismiss();
                tune(indexOf(choice.id));
            }));
        }
        panel[0] = new SettingsPanel(this, "Which channel?", "More than one channel answers to \u201c" + name + "\u201d",
                items.toArray(new SettingsPanel.Item[0]));
    }

    /** "Open guide" or "home" shows the live guide; movies, series, continue and favorites open Movies & Series there. */
    void voiceOpen(String screen) {
        if (!"guide".equals(screen) && !"home".equals(screen)) {
            showVod(screen);
            return;
        }
        if (vod != null) vod.closeQuietly();
        vod = null;
        FullScreenDialog.dismissOthers(this, null);
        if (guideFullScreen) returnToGuide();
        else openGuide();
    }

    /** A spoken key: back, info, volume, pause and play, channel up and down, the last channel. */
    void voiceAction(String action) {
        switch (action) {
            case "back": press(KeyEvent.KEYCODE_BACK); break;
            case "info": showChannelOptions(tuned != null ? indexOf(tuned.id) : selected); break;
            case "volup": volume(AudioManager.ADJUST_RAISE); break;
            case "voldown": volume(AudioManager.ADJUST_LOWER); break;
            case "mute": volume(AudioManager.ADJUST_MUTE); break;
            case "unmute": volume(AudioManager.ADJUST_UNMUTE); break;
            case "pause": press(KeyEvent.KEYCODE_MEDIA_PAUSE); break;
            case "play": press(KeyEvent.KEYCODE_MEDIA_PLAY); break;
            case "chup": flip(1); break;
            case "chdown": flip(-1); break;
            default: lastChannel();
        }
    }

    /** A remote key, pressed and released on the page in front. */
    void press(int key) {
        AlertDialog top = FullScreenDialog.top(this);
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, key);
            if (top != null) top.dispatchKeyEvent(event);
            else dispatchKeyEvent(event);
        }
    }

    void volume(int direction) {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
    }

    /** The sleep timer: value minutes, "show" for the end of what's on, "0" to turn it off. */
    void sleepIn(String value) {
        handler.removeCallbacks(sleepTimer);
        sleepAt = 0;
        if ("0".equals(value)) {
            notice("Sleep timer off.");
            return;
        }
        long now = System.currentTimeMillis(), wait;
        if ("show".equals(value)) {
            Program airing = null;
            Channel channel = watchedChannel();
            if (channel != null) airing = airing(channel, now);
            if (airing == null) {
                notice("The guide doesn't say when this show ends. Say a time, like sleep in 30 minutes.");
                return;
            }
            wait = airing.end - now;
        } else {
            wait = Long.parseLong(value) * 60_000L;
        }
        handler.postDelayed(sleepTimer, wait);
        sleepAt = now + wait;
        notice("Sleep timer: playback stops in " + Math.max(1, Math.round(wait / 60_000.0)) + " min.");
    }

    // ---- Recording ----

    /** Where new recordings are saved: "" for this TV, else the document tree the user chose. */
    static final String RECORDING_TREE = "recording_tree";
    /** Recording on or off (Recording options). */
    static final String RECORDING_ON = "recording_enabled";
    static final int REQUEST_RECORDING_TREE = 31, REQUEST_EXPORT_TREE = 33;
    /** Keep finished recordings: the choices, in days; 0 keeps them until deleted. */
    static final int[] RETENTION_DAYS = {0, 7, 14, 30, 90};

    /** The recording Export copies into the folder the user picks next. */
    RecordingStorage.Entry exporting;
    /** A recording started, stopped or finished: its notice shows while the app is in front. */
    final Runnable recordingChanged = this::recordingNotice;

    /** The latest finished recording's notice (saved, or stopped early and why), once. */
    void recordingNotice() {
        String notice = RecordingService.takeNotice();
        if (notice != null) notice(notice);
    }

    /**
     * Upkeep at start, off the UI thread: the saved schedules are read (Recordings lists them),
     * finished recordings past their retention go, recordings the app stopped on are marked
     * interrupted, and unfinished ones older than a week go when that is on.
     */
    void recordingUpkeep() {
        Context app = getApplicationContext();
        Thread upkeep = new Thread(() -> {
            try {
                RecordingSchedules.load(app);
            } catch (Exception unreadable) {
                PlaybackDiagnostics.event(app, "recording_schedules_unreadable", null, unreadable);
            }
            RecordingStorage.cleanup(app);
            StoragePage.closeStaleRecordings(app);
            StoragePage.autoClean(app);
        }, "mgtv-recording-upkeep");
        upkeep.setDaemon(true);
        upkeep.start();
    }

    boolean recordingOn() {
        return prefs.getBoolean(RECORDING_ON, true);
    }

    /** The address a recording reads: the channel's live stream as MPEG-TS, the one form it saves. */
    String recordingAddress(Channel channel) {
        return LiveHlsPreference.toTs(baseAddress(channel));
    }

    /**
     * Record on a programme airing now (the programme page, the channel's Menu): the channel
     * is saved from now until the programme's end, off the UI thread. The recording service asks
     * the access check itself.
     */
    void recordLocalProgramme(Channel channel, Program program) {
        if (!recordingOn()) {
            notice("Recording is off. Turn it on in Recording options.");
            return;
        }
        String title = program.title.isEmpty() ? channel.name : program.title;
        new Thread(new RecordLocalProgrammeRunnable(this, channel, title, program, recordingAddress(channel)),
                "mgtv-record").start();
    }

    void lambdaRecordLocalProgramme(Channel channel, String title, Program program, String source) {
        try {
            RecordingService.Session session = RecordingService.recordInBackground(this, channel.id, source, title,
                    program.start, program.end, prefs.getString(RECORDING_TREE, ""));
            runOnUiThread(() -> notice(session.status));
        } catch (IOException refused) {
            runOnUiThread(() -> recordingRefused(refused.getMessage()));
        } catch (RuntimeException failed) {
            runOnUiThread(() -> recordingRefused("Recording could not start. Check the source and selected storage."));
        }
    }

    /** A recording that did not start or was not scheduled: the access check's page when it refused, else why. */
    void recordingRefused(String message) {
        if (!isDestroyed() && accessAllowed()) notice(message);
    }

    /** The channel's recording in progress; null when none (its Menu offers Stop recording then). */
    RecordingService.Session recordingOf(Channel channel) {
        RecordingService.Session session = RecordingService.forChannel(channel.id);
        return session != null && session.recording && !session.stopped ? session : null;
    }

    /** Stop recording: what was recorded is saved, off the UI thread; its notice follows. */
    void stopRecording(Channel channel) {
        RecordingService.Session session = recordingOf(channel);
        if (session != null) new Thread(session::finishRecording, "mgtv-stop-recording").start();
    }

    /**
     * Record on a later programme, off the UI thread (the programme page's work): the schedule
     * is saved with its exact alarm, which starts the recording service at airtime; the answer is
     * what the page says. A refusal shows the access check's page; without the exact-alarm
     * permission Android's page to allow it opens.
     */
    String scheduleRecording(Channel channel, String title, Program program) throws Exception {
        try {
            RecordingSchedules.schedule(this, channel.id, title, recordingAddress(channel), prefs.getString(RECORDING_TREE, ""),
                    program.start, program.end, RecordingSchedules.providerIdentity(providerCredentials.current()));
        } catch (IOException refused) {
            runOnUiThread(() -> {
                if (isDestroyed() || !accessAllowed() || RecordingSchedules.permitted(this)) return;
                try {
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName())));
                } catch (ActivityNotFoundException none) {
                    // The message already says where to allow it.
                }
            });
            throw refused;
        }
        return "Recording scheduled. It starts on its own at " + timeOf(program.start) + ".";
    }

    /** Recordings: Recorded, Scheduled and Reminders; this activity is the page's host. */
    void showRecordings() {
        new RecordingListPanel(this, new RecordingListPanel.Host() {
            @Override public View logo(String channelId) {
                Channel channel = catalogChannel(channelId);
                return channel == null ? null : logoView(channel);
            }
            @Override public void play(RecordingStorage.Entry entry, String title) { playRecording(entry, title); }
            @Override public void export(RecordingStorage.Entry entry) { exportRecording(entry); }
            @Override public void delete(RecordingStorage.Entry entry) { deleteRecording(entry); }
            @Override public void settings() { showStorage(); }
            @Override public List<String[]> reminders() { return reminderRows(); }
            @Override public void cancelReminder(String key) { removeReminder(key); }
            @Override public void watch(String channelId) {
                int index = indexOf(channelId);
                if (index >= 0) guideWatch(index, true);
            }
        });
    }

    /**
     * A saved recording plays from its file or document, full screen. Saved recordings remain
     * watchable, so no access check comes first, and the player needs no connection for them.
     */
    void playRecording(RecordingStorage.Entry entry, String title) {
        String address = entry.file != null ? Uri.fromFile(entry.file).toString() : entry.uri.toString();
        playAddress(address, Collections.emptyMap(), false, C.TIME_UNSET, title);
        watchFullScreen();
    }

    /** Export: the recording is copied into a folder the user picks. */
    void exportRecording(RecordingStorage.Entry entry) {
        exporting = entry;
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_EXPORT_TREE);
        } catch (ActivityNotFoundException none) {
            exporting = null;
            notice("This TV has no folder picker, so recordings can't be exported.");
        }
    }

    /** Copies the recording into a new document of the chosen tree, off the UI thread. */
    void exportTo(RecordingStorage.Entry entry, Uri tree) {
        Context app = getApplicationContext();
        new Thread(() -> {
            String result = "Recording exported: " + entry.title;
            try (InputStream in = entry.file != null ? new java.io.FileInputStream(entry.file)
                    : app.getContentResolver().openInputStream(entry.uri);
                 java.io.OutputStream out = RecordingStorage.open(app,
                         RecordingStorage.create(app, tree.toString(), entry.title))) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
            } catch (IOException | RuntimeException failed) {
                result = "The recording could not be exported. " + failed.getMessage();
            }
            String done = result;
            runOnUiThread(() -> notice(done));
        }, "mgtv-recording-export").start();
    }

    /** Delete, once confirmed: the file or document goes with its journal and index entries. */
    void deleteRecording(RecordingStorage.Entry entry) {
        Context app = getApplicationContext();
        CinemaUi.confirm(this, "Delete this recording?")
                .icon("trash")
                .message(entry.title)
                .buttons("Cancel", "Delete")
                .onAction(() -> new Thread(() -> {
                    boolean deleted = RecordingStorage.delete(app, entry);
                    runOnUiThread(() -> notice(deleted ? "Recording deleted"
                            : "The recording could not be deleted. Its storage may be unavailable."));
                }, "mgtv-recording-delete").start())
                .show();
    }

    /** Storage used: what MG Media keeps on this TV, measured live, and the recordings' cleanup. */
    void showStorage() {
        StoragePage.show(this, new StoragePage.Host() {
            @Override public void openRecordings() { showRecordings(); }
            @Override public void openRetention() { showRecordingRetention(); }
            @Override public void openOptions() { showRecordingOptions(); }
        });
    }

    /** Keep finished recordings: for a number of days, or until deleted; older ones go at once. */
    void showRecordingRetention() {
        int kept = prefs.getInt("recording_retention_days", 0);
        String[] labels = new String[RETENTION_DAYS.length];
        int checked = 0;
        for (int i = 0; i < RETENTION_DAYS.length; i++) {
            labels[i] = RETENTION_DAYS[i] == 0 ? "Until I delete" : RETENTION_DAYS[i] + " days";
            if (RETENTION_DAYS[i] == kept) checked = i;
        }
        Context app = getApplicationContext();
        FullScreenDialog.show(new FullScreenDialog.Builder(this).setTitle("Keep finished recordings")
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    prefs.edit().putInt("recording_retention_days", RETENTION_DAYS[which]).apply();
                    dialog.dismiss();
                    new Thread(() -> RecordingStorage.cleanup(app), "mgtv-recording-retention").start();
                })
                .setNegativeButton("Close", null).create());
    }

    /** Recording options: recording on or off, and where new recordings are saved. */
    void showRecordingOptions() {
        boolean on = recordingOn();
        String tree = prefs.getString(RECORDING_TREE, "");
        SettingsPanel[] panel = new SettingsPanel[1];
        panel[0] = new SettingsPanel(this, "Recording options", "Recording on or off, where recordings are saved",
                new SettingsPanel.Item("Recording", on ? "On" : "Off", () -> {
                    prefs.edit().putBoolean(RECORDING_ON, !on).apply();
                    panel[0].dialog.dismiss();
                    showRecordingOptions();
                }),
                new SettingsPanel.Item("Save recordings to", tree.isEmpty() ? "This TV" : "A folder you chose", () -> {
                    panel[0].dialog.dismiss();
                    chooseRecordingFolder();
                }));
    }

    /** This TV, or a folder the user picks; the app keeps its permission to that folder. */
    void chooseRecordingFolder() {
        FullScreenDialog.show(new FullScreenDialog.Builder(this).setTitle("Save recordings to")
                .setItems(new String[]{"This TV", "Choose a folder"}, (dialog, which) -> {
                    if (which == 0) {
                        prefs.edit().putString(RECORDING_TREE, "").apply();
                        showRecordingOptions();
                        return;
                    }
                    try {
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), REQUEST_RECORDING_TREE);
                    } catch (ActivityNotFoundException none) {
                        notice("This TV has no folder picker, so recordings are saved on this TV.");
                    }
                })
                .setNegativeButton("Close", null).create());
    }

    /** The folder pickers' answers: Export's folder, or the folder new recordings go to. */
    void recordingFolderChosen(int requestCode, int resultCode, Intent data) {
        Uri tree = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (requestCode == REQUEST_EXPORT_TREE) {
            RecordingStorage.Entry entry = exporting;
            exporting = null;
            if (entry != null && tree != null) exportTo(entry, tree);
        } else if (requestCode == REQUEST_RECORDING_TREE && tree != null) {
            try {
                getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException refused) {
                notice("That folder can't be kept for recordings. Choose another one.");
                return;
            }
            prefs.edit().putString(RECORDING_TREE, tree.toString()).apply();
            showRecordingOptions();
        }
    }

    // ---- Movies and series ----

    /** The open movies & series browser; null while none is open. */
    VodBrowser vod;
    /** Near the end of an episode, how much is left when Up next appears. */
    static final long UP_NEXT_MS = 30_000L;
    /** How often the place of a playing title is kept. */
    static final long VOD_SAVE_MS = 10_000L;
    /** The catalog and kind of the title play() starts: its place is kept under them. */
    VodCatalog vodOrigin;
    boolean vodEpisode;
    /** The movie, episode or trailer playing, its address and its vodResumeKey; null while none plays. */
    VodCatalog.Item vodItem;
    String vodAddress = "", vodPlace = "";
    long vodSavedAt;
    /** The episode Up next offers, and its card over the picture; null while none shows. */
    VodCatalog.Item upNext;
    View upNextCard;
    /** Once a second while a title plays: its place, its end and Up next. */
    final Runnable vodTick = () -> watchVod();

    /**
     * Opens Movies & Series on startWith: "movies" or "series" (their home page), "continue" or
     * "favorites" (that list), or null for where the user last was.
     */
    void showVod(String startWith) {
        if (vod != null) vod.closeQuietly();
        vod = null;
        VodCatalog catalog = null;
        try {
            catalog = new VodCatalog(getCacheDir(), providerCredentials.current());
            catalog.metadata = HouseholdClient.get(this)::metadata;
            vod = new VodBrowser(this, catalog, this, () -> vod = null);
        } catch (Exception unavailable) {
            if (catalog != null) catalog.close();
            notice(unavailable.getMessage());
            return;
        }
        vod.startWith(startWith);
        vod.open();
    }

    /**
     * The browser starts a movie, an episode or a trailer: the access check first, then the
     * stream address, and the start where the page chose it or where the profile left it.
     */
    @Override
    public void play(VodCatalog.Item item, boolean episode, VodCatalog origin) {
        // Taken before the check, so a refused start leaves no choice behind for the next one.
        playChecked(item, episode, origin, vod.takeStart());
    }

    /** play() with the page's chosen start (-1: none); a kids allowance retries it from here. */
    void playChecked(VodCatalog.Item item, boolean episode, VodCatalog origin, long chosen) {
        if (!accessAllowed()) return;
        // For a profile linked to household Kids controls the allowance decides next, retrying
        // this start once it allows.
        if (!kidsAllowVod(item, episode, () -> playChecked(item, episode, origin, chosen))) return;
        String source;
        try {
            source = origin.stream(item, item.isEpisode);
        } catch (Exception refused) {
            notice(refused.getMessage());
            return;
        }
        long saved;
        try {
            saved = Math.max(0, vodResumePlace(origin, episode, item.id, item.resumePosition));
        } catch (ClassCastException unreadable) {
            saved = 0;
        }
        vodOrigin = origin;
        vodEpisode = episode;
        startVod(item, item.name, source, chosen >= 0 ? chosen : saved, chosen < 0);
    }

    /**
     * Starts item from source at resumeAt. With ask set, a resume point past ten seconds first
     * offers Resume from there or Start over.
     */
    void startVod(VodCatalog.Item item, String title, String source, long resumeAt, boolean ask) {
        if (ask && resumeAt > 10_000L) {
            FullScreenDialog.show(new FullScreenDialog.Builder(this).setTitle(title)
                    .setItems(new String[]{"Resume from " + VodTimes.clock(resumeAt), "Start over"},
                            new StartVodClickListener(this, item, title, source, resumeAt))
                    .create());
            return;
        }
        // The browser steps aside for the first title; Up next keeps it aside and keeps the place
        // of the episode it leaves.
        if (vodItem == null && vod != null) vod.hideForPlayback();
        saveVodProgress();
        hideUpNext();
        vodItem = item;
        vodPlace = vodOrigin == null ? "" : vodResumeKey(vodOrigin.namespace, profiles.activeId(), vodEpisode, item.id);
        playAddress(source, null, false, resumeAt, title);
        vodAddress = currentAddress;
        vodSavedAt = SystemClock.elapsedRealtime();
        watchFullScreen();
        handler.removeCallbacks(vodTick);
        handler.postDelayed(vodTick, 1000);
    }

    /** Resume (the first entry) keeps the saved time; Start over plays from the beginning. */
    void lambdaStartVod(VodCatalog.Item item, String title, String source, long resumeAt,
                        DialogInterface dialog, int which) {
        startVod(item, title, source, which == 0 ? resumeAt : 0, false);
    }

    /**
     * Where a movie or episode was left, in "mgtv_vod_resume":
     * vod_resume_<namespace>_[<profile>_]movie_|episode_<id>; the default profile adds no segment.
     */
    static String vodResumeKey(String namespace, String profile, boolean episode, String id) {
        return "vod_resume_" + namespace + "_" + (profile.equals("default") ? "" : profile + "_")
                + (episode ? "episode_" : "movie_") + id;
    }

    /**
     * The watching profile's place in a movie or episode of origin (vodResumeKey), or fallback when
     * none is kept. A value of another type there throws ClassCastException, for the caller to judge.
     */
    long vodResumePlace(VodCatalog origin, boolean episode, String id, long fallback) {
        return getSharedPreferences("mgtv_vod_resume", MODE_PRIVATE).getLong(
                vodResumeKey(origin.namespace, profiles.activeId(), episode, id), fallback);
    }

    /**
     * Keeps a place in "mgtv_vod_resume": under ten seconds left the title counts as watched and
     * starts over next time, under ten seconds in it starts over too, otherwise it resumes there.
     */
    static void keepVodPlace(SharedPreferences resume, String key, long position, long duration) {
        SharedPreferences.Editor edit = resume.edit();
        if (duration > 0 && duration - position < 10_000L) edit.putLong(key, 0).putBoolean(vodWatchedKey(key), true);
        else edit.putLong(key, position < 10_000L ? 0 : position);
        edit.apply();
    }

    /** True while the player plays the title startVod began (recoveries keep its address). */
    boolean vodPlaying() {
        return vodItem != null && player != null && vodAddress.equals(currentAddress);
    }

    /** The place of the playing title, under its resume key and in the browser's Continue watching. */
    void saveVodProgress() {
        // Trailer plays are never kept.
        if (!vodPlaying() || vodItem.id.endsWith("_trailer")) return;
        long position = player.getCurrentPosition(), duration = player.getDuration();
        if (duration == C.TIME_UNSET) duration = 0;
        vodSavedAt = SystemClock.elapsedRealtime();
        if (!vodPlace.isEmpty()) keepVodPlace(getSharedPreferences("mgtv_vod_resume", MODE_PRIVATE), vodPlace, position, duration);
        if (vod != null) vod.saveProgress(vodItem, position, duration, profiles.activeId());
    }

    void watchVod() {
        if (vodItem == null) return;
        if (!vodPlaying()) {
            // Something else took the player.
            forgetVod();
            return;
        }
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            // The end: kept as watched, and back to the browser.
            stopPlayback();
            return;
        }
        if (SystemClock.elapsedRealtime() - vodSavedAt >= VOD_SAVE_MS) saveVodProgress();
        long duration = player.getDuration();
        if (upNext == null && vod != null && duration != C.TIME_UNSET
                && duration - player.getCurrentPosition() <= UP_NEXT_MS) {
            VodCatalog.Item next = vod.nextEpisode(vodItem);
            if (next != null) showUpNext(next);
        }
        handler.postDelayed(vodTick, 1000);
    }

    /** The Up next card: the next episode's still and title; OK plays it. */
    void showUpNext(VodCatalog.Item next) {
        upNext = next;
        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundColor(CinemaUi.SHADE);
        card.setPadding(dp(12), dp(12), dp(18), dp(12));
        ImageView still = new ImageView(this);
        still.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(still, new LinearLayout.LayoutParams(dp(160), dp(90)));
        vod.bindUpNext(still, next);
        LinearLayout words = new LinearLayout(this);
        words.setOrientation(LinearLayout.VERTICAL);
        words.setPadding(dp(14), 0, 0, 0);
        words.addView(CinemaUi.eyebrow(this, "Up next"));
        words.addView(CinemaUi.text(this, vod.upNextTitle(next), 18, true, CinemaUi.TEXT));
        words.addView(CinemaUi.text(this, "Press OK to play", 14, false, CinemaUi.MUTED));
        card.addView(words);
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        at.setMargins(dp(24), dp(24), dp(24), dp(24));
        playerFrame.addView(card, at);
        upNextCard = card;
    }

    void hideUpNext() {
        upNext = null;
        if (upNextCard != null) playerFrame.removeView(upNextCard);
        upNextCard = null;
    }

    void forgetVod() {
        vodItem = null;
        vodAddress = "";
        handler.removeCallbacks(vodTick);
        hideUpNext();
    }

    /** Before the player stops: the playing title keeps its place and the browser comes back. */
    void vodStopping() {
        VodCatalog.Item item = vodItem;
        if (item == null) return;
        saveVodProgress();
        forgetVod();
        guide.setVisibility(View.VISIBLE);
        if (vod != null && !isDestroyed()) vod.returnFromPlayback(item);
    }

    /** The keys of a playing title: Back leaves it for the browser, OK takes Up next. */
    boolean vodKey(KeyEvent event) {
        if (vodItem == null) return false;
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (code == KeyEvent.KEYCODE_BACK) {
            if (down && event.getRepeatCount() == 0) stopPlayback();
        } else if (upNext != null && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
            if (down && vod != null) {
                VodCatalog.Item next = upNext;
                hideUpNext();
                vod.playEpisode(next);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Gives poster memory back when the TV runs low: the browser's own posters, and the shared
     * cache down to half, or all of it once memory is critical or the app is in the background.
     */
    void trimVodArtwork(int level) {
        if (vod != null) vod.trimArtworkMemory();
        VodPosterCache.trimShared(level == TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_MODERATE
                ? 0 : VodPosterCache.SHARED_MEMORY / 2);
    }

    // ---- Account, access check and profiles ----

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

            @Override public void householdFamily() { showKidsHub(); }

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
        kidsAccessForProfile();
        loadLineup();
        renderGuide();
        if (profilePanel != null) profilePanel.refresh();
        refreshHouseholdApprovals("profile");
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

    // ---- Kids: hub, access, allowance, approvals ----

    /** How often household approvals are checked again while the activity is started. */
    static final long FAMILY_REFRESH_MS = 5 * 60_000L;

    KidsHub kidsHub;
    FamilyParentPanel familyControls;

    /** The parent hub for Kids. */
    void showKidsHub() {
        if (kidsHub != null && kidsHub.showing()) return;
        kidsHub = KidsHub.show(this, this);
    }

    @Override public UserProfiles profiles() { return profiles; }

    @Override public void removeLocal(String profileId) {
        try {
            profiles.delete(profileId);
        } catch (RuntimeException kept) {
            notice(kept.getMessage());
        }
    }

    /** "channelId\tcategory" for each chosen channel with a category, whoever is watching. */
    @Override public List<String> liveCategories() {
        ArrayList<String> lines = new ArrayList<>();
        Set<String> chosen = prefs.getStringSet("selected_channels", null);
        for (Channel channel : catalog) {
            if (channel.category.isEmpty() || (chosen != null && !chosen.contains(channel.id))) continue;
            lines.add(channel.id + "\t" + channel.category);
        }
        return lines;
    }

    /** The hub changed kids, limits or categories: restrictions are applied again. */
    @Override public void changed() {
        applyKidsCategories();
        householdApprovalsChanged();
    }

    /** Manage Kids Access: the household's requests, approvals and limits. */
    void showFamilyControls() {
        if (familyControls != null) return;
        familyControls = new FamilyParentPanel(this, HouseholdClient.get(this),
                new ProviderCatalog(this, providerSourceIdentity()), () -> {
            familyControls = null;
            if (!isDestroyed()) refreshHouseholdApprovals("family");
            // What a child waits to watch is asked again at once: a parent may have approved it here.
            if (kidsAccess != null) kidsAccess.waitForApproval();
        });
        familyControls.show();
    }

    /** Household approvals are checked on each resume and every FAMILY_REFRESH_MS while started. */
    private final Runnable householdApprovalsTimer = new Runnable() {
        @Override public void run() {
            refreshHouseholdApprovals("timer");
            handler.postDelayed(this, FAMILY_REFRESH_MS);
        }
    };

    /** The household's approvals and Kids categories for the watching child, if it is linked. */
    void refreshHouseholdApprovals(String label) {
        refreshFamilyPermissions(label);
        applyKidsCategories();
    }

    /**
     * Fetches the household approvals of the active linked child off the UI thread; only a
     * revision newer than the one held is applied.
     */
    void refreshFamilyPermissions(String label) {
        if (!profiles.isChild() || profiles.familyId().isEmpty()) return;
        HouseholdClient client = HouseholdClient.get(this);
        String device = client.prefs.getString("registered_device_id", "");
        if (device.isEmpty()) return;
        try {
            client.io.execute(new RefreshFamilyPermissionsRunnable(this, client, profiles.familyHousehold(),
                    profiles.familyId(), device, profiles.familyRevision(), label));
        } catch (RejectedExecutionException busy) {
            // The household queue is full; the next resume or timer run asks again.
        }
    }

    /**
     * Off the UI thread. token is this TV's registered device id and since the revision this TV
     * holds; fetch returns null when nothing changed since.
     */
    void lambdaRefreshFamilyPermissions(HouseholdClient client, String householdId, String profileId,
                                        String token, long since, String label) {
        FamilyPermissions.Snapshot snapshot = null;
        Exception failure = null;
        try {
            snapshot = FamilyPermissions.fetch(client, householdId, profileId, token, since);
        } catch (Exception error) {
            failure = error;
        }
        final FamilyPermissions.Snapshot fetched = snapshot;
        final Exception failed = failure;
        runOnUiThread(() -> {
            if (failed != null) {
                PlaybackDiagnostics.event(this, "family_permissions_unavailable reason=" + label, null, failed);
                return;
            }
            // applyFamilyPermissions refuses a snapshot of another profile or household, so a
            // switch meanwhile leaves the new profile alone.
            if (fetched != null && !isDestroyed()
                    && profiles.applyFamilyPermissions(profiles.activeId(), fetched)) {
                householdApprovalsChanged();
            }
        });
    }

    /**
     * Turns the household Kids categories of the active linked child into allowed channels: the
     * channels' categories are read here, the child's row is fetched off the UI thread.
     */
    void applyKidsCategories() {
        if (!profiles.isChild() || profiles.familyId().isEmpty()) return;
        HouseholdClient client = HouseholdClient.get(this);
        try {
            client.io.execute(new ApplyKidsCategoriesRunnable(this, client, profiles.familyHousehold(),
                    new ArrayList<>(liveCategories()), providerCredentials.current(), profiles.familyId()));
        } catch (RejectedExecutionException busy) {
            // The household queue is full; the next resume or timer run applies them.
        }
    }

    /**
     * Off the UI thread. The child's household row gives its age and, when a parent chose them,
     * its categories (none chosen means the age's suggestions). Each "channelId\tcategory" line
     * lands in one set: allowed; blocked, a category no child may see; or pending, one a parent
     * has not allowed for this child.
     */
    void lambdaApplyKidsCategories(HouseholdClient client, String householdId, ArrayList categories,
                                   CredentialStore.Credentials credentials, String profileId) {
        try {
            JSONArray rows = client.request("family/profiles", null).getJSONArray("profiles");
            JSONObject row = null;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject candidate = rows.getJSONObject(i);
                if (profileId.equals(candidate.optString("id")) && "kids".equals(candidate.optString("kind"))) row = candidate;
            }
            // A child no longer in the household keeps no category approvals.
            String age = row == null || row.isNull("age") ? "kids" : row.optString("age");
            JSONArray chosen = row == null ? new JSONArray() : row.optJSONArray("categories");
            List<String> explicit = null;
            if (chosen != null) {
                explicit = new ArrayList<>();
                for (int i = 0; i < chosen.length(); i++) explicit.add(chosen.optString(i));
            }
            Set<String> allowed = new HashSet<>(), blocked = new HashSet<>(), pending = new HashSet<>();
            for (Object item : categories) {
                String line = (String) item;
                int tab = line.indexOf('\t');
                if (tab <= 0) continue;
                String id = line.substring(0, tab), category = line.substring(tab + 1);
                if (!KidsPresets.allowed("teens", Collections.singletonList(category), category)) blocked.add(id);
                else if (KidsPresets.allowed(age, explicit, category)) allowed.add(id);
                else pending.add(id);
            }
            String region = credentials.isEmpty() ? "" : ProviderPreferenceArchive.identity(credentials);
            runOnUiThread(() -> {
                if (isDestroyed() || !householdId.equals(profiles.familyHousehold())
                        || !profileId.equals(profiles.familyId())) return;
                new ApplyKidsSetsRunnable(this, region, allowed, blocked, pending).run();
            });
        } catch (Exception error) {
            runOnUiThread(() -> PlaybackDiagnostics.event(this, "kids_categories_unavailable", null, error));
        }
    }

    /**
     * Applies the sets of the provider source region (its identity) to the active child: allowed
     * channels join its household approvals, blocked and pending ones leave them. A source
     * changed meanwhile drops the sets.
     */
    void lambdaApplyKidsSets(String region, Set allowed, Set blocked, Set pending) {
        if (!region.equals(providerSourceIdentity())) return;
        Set<String> approved = profiles.approved(profiles.activeId(), "channels");
        for (Object id : allowed) approved.add((String) id);
        approved.removeAll(blocked);
        approved.removeAll(pending);
        profiles.applyHouseholdApprovals(profiles.activeId(), "channels", approved);
        householdApprovalsChanged();
    }

    /**
     * Household approvals changed: loadLineup matches family approvals against the current
     * provider source (keepProfileSources) and filters the lineup again.
     */
    void householdApprovalsChanged() {
        loadLineup();
        renderGuide();
        if (vod != null) vod.permissionsChanged();
    }

    // Viewing-time allowance at playback

    /** Set while the allowance itself stops the player: its choice stays for a request or a reconnect. */
    boolean kidsStopping;
    /** The allowance's message on screen. */
    AlertDialog kidsMessage;

    /**
     * The allowance of the watching profile: made for a profile linked to household Kids
     * controls, kept while it matches, closed when another profile watches. What plays stops when
     * the allowance changes, so no one watches on another profile's time.
     */
    void kidsAccessForProfile() {
        HouseholdClient client = HouseholdClient.get(this);
        String device = client.prefs.getString("registered_device_id", "");
        String active = profiles.activeId(), household = profiles.familyHousehold(), family = profiles.familyId();
        if (kidsAccess != null ? kidsAccess.matches(active, household, family, device) : family.isEmpty()) return;
        stopPlayback();
        if (kidsAccess != null) kidsAccess.close();
        kidsAccess = family.isEmpty() ? null : new KidsAccessController(this, SplitPreferences.of(this), client,
                active, household, family, device, this);
    }

    /** A linked kids profile asks its allowance before a movie or an episode starts; retry runs once it allows. */
    boolean kidsAllowVod(VodCatalog.Item item, boolean episode, Runnable retry) {
        if (kidsAccess == null) return true;
        KidsAccessController.Content content;
        try {
            content = new KidsAccessController.Content(providerSourceIdentity(), episode ? "episode" : "movie",
                    item.id, item.name, episode ? item.seriesId : "");
        } catch (IllegalArgumentException unverified) {
            notice(unverified.getMessage());
            return false;
        }
        return kidsAccess.allow(content, retry);
    }

    /** Playback stops: the allowance finishes the view, unless it stopped the player itself. */
    void kidsViewingStops() {
        if (kidsAccess != null && !kidsStopping) {
            kidsAccess.finishViewing(() -> PlaybackDiagnostics.event(this, "kids_viewing_saved", null, null));
        }
    }

    /** The allowance stops the player; its view and its choice stay. */
    void kidsStop() {
        kidsStopping = true;
        try {
            stopPlayback();
        } finally {
            kidsStopping = false;
        }
    }

    @Override public boolean active() { return !isFinishing() && !isDestroyed(); }

    @Override public boolean viewingExpected() { return player != null && player.getPlayWhenReady(); }

    /** The main player's position and the frames and audio it put out; nothing plays while it is released. */
    @Override public KidsPlaybackMeter.Sample sample() {
        long now = SystemClock.elapsedRealtime();
        ExoPlayer exo = player;
        if (exo == null) return new KidsPlaybackMeter.Sample(now, 0, -1, -1, generation, false, false, false);
        DecoderCounters video = exo.getVideoDecoderCounters(), audio = exo.getAudioDecoderCounters();
        if (video != null) video.ensureUpdated();
        if (audio != null) audio.ensureUpdated();
        return new KidsPlaybackMeter.Sample(now, exo.getCurrentPosition(),
                video == null ? -1 : video.renderedOutputBufferCount, audio == null ? -1 : audio.renderedOutputBufferCount,
                generation, exo.isPlaying(), exo.getVideoFormat() != null, exo.getAudioFormat() != null);
    }

    /** Why the allowance refused, with a request to a parent (retry) and a reconnect where it offers them. */
    @Override public void blocked(String reason, Runnable retry, Runnable reconnect) {
        if (kidsMessage != null) kidsMessage.dismiss();
        CinemaUi.Confirm message = new CinemaUi.Confirm(this, "Kids viewing time")
                .icon("lock")
                .message(reason)
                .buttons("Not now", "Reconnect")
                .focusAction();
        if (reconnect != null) message.onAction(reconnect);
        if (retry != null) message.alternative("Ask a parent", retry);
        kidsMessage = message.show();
    }

    /**
     * The allowance ran out or could not be verified: playback stops, and what played starts
     * again, through the checks, once the allowance allows it.
     */
    @Override public void stopForLimit(String reason, Runnable retry, Runnable reconnect) {
        Runnable again = null;
        if (tuned != null) {
            String channel = tuned.id;
            again = () -> tune(indexOf(channel));
        } else if (vodPlaying() && vodOrigin != null) {
            VodCatalog.Item item = vodItem;
            VodCatalog origin = vodOrigin;
            boolean episode = vodEpisode;
            long position = player.getCurrentPosition();
            again = () -> { if (vod != null) playChecked(item, episode, origin, position); };
        }
        kidsStop();
        if (again != null && kidsAccess != null) kidsAccess.retryWhenReady(again);
        blocked(reason, retry, reconnect);
    }

    /** Another title or channel group starts: the allowance has queued the view's end. */
    @Override public void stopForSwitch() { kidsStop(); }

    @Override public void pauseForFinish() {
        if (player != null) player.pause();
    }

    @Override public void confirmViewExit(Runnable confirmed) {
        new CinemaUi.Confirm(this, "Stop watching?")
                .icon("info")
                .message("Starting something else ends this viewing.")
                .buttons("Keep watching", "Watch")
                .onAction(confirmed)
                .show();
    }

    /** The 5- and 1-minute warnings before today's viewing time ends. */
    @Override public void warning(int minutes) {
        notice(minutes + (minutes == 1 ? " minute" : " minutes") + " of viewing time left today.");
    }

    // ---- Settings and tools ----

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

    /** Asks the update site when a check is due, then every CHECK_EVERY_MS; the day's metadata refresh with it. */
    final Runnable updateCheck = new Runnable() {
        @Override public void run() {
            MetadataFill.get(MainActivity.this).dailyRefresh();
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
            CredentialStore.Credentials account = providerCredentials.current();
            String zip = prefs.getString("home_zip", "");
            rows.add(new SettingsHome.Row("Add a source", "Your TV service, a playlist or link, or other connections",
                    account.isEmpty() ? "" : Uri.parse(account.base).getHost(), false, this::connectSource));
            rows.add(new SettingsHome.Row("TV-service logins", "Copy a login from another TV in your home", "",
                    false, this::showProviderLogins));
            rows.add(new SettingsHome.Row("Local area", "Your home ZIP for local channels",
                    zip.isEmpty() ? "Not set" : zip, false, this::showLocalArea));
            rows.add(new SettingsHome.Row("Connections in your plan",
                    "How many channels can play or record at once", String.valueOf(prefs.getInt("connection_budget", 1)),
                    false, this::chooseConnections));
            rows.add(new SettingsHome.Row("MG Media Server", "Pair with a media server in your home",
                    prefs.getString("mgtv_server_url", "").isEmpty() ? "Not paired" : "Paired", false,
                    this::showServerPairing));
            rows.add(new SettingsHome.Row("Why isn't my TV service playing?",
                    "Check your network and TV service step by step", "", false, () -> showProviderCheck(null)));
            rows.add(toggle("Play live channels as TS", "Uses the provider's direct TS stream instead of HLS",
                    "live_direct_ts", false));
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
            rows.addAll(lineupSettings());
            rows.add(toggle("Check channel quality when idle", "Tests each channel's picture while the TV rests",
                    "quality_auto_scan", true));
            rows.add(new SettingsHome.Row("Fix guide listings", "Match a channel to the listings that are playing", "",
                    false, this::showFixGuideListings));
            rows.add(new SettingsHome.Row("Stream check", "Finds the channels likely to buffer", "", false,
                    this::showStreamCheck));
            return rows;
        }));
        sections.add(new SettingsHome.Section("Picture & Sound", "Fill the screen, frame rate, captions", "fullscreen", () -> {
            List<SettingsHome.Row> rows = new ArrayList<>();
            rows.add(new SettingsHome.Row("Fill the screen", "Zooms past black bars around the picture",
                    pictureValue("auto_fill_borders"), false, () -> togglePicture("auto_fill_borders")));
            rows.add(new SettingsHome.Row("Match frame rate", "Switches the TV to the channel's frame rate for smooth motion",
                    pictureValue("match_frame_rate"), false, () -> togglePicture("match_frame_rate")));
            rows.add(new SettingsHome.Row("Match resolution", "Switches the TV to the channel's resolution",
                    pictureValue("match_source_resolution"), false, () -> togglePicture("match_source_resolution")));
            rows.add(new SettingsHome.Row("Captions", "Size, timing, placement and speech captions",
                    captionSummary(), true, this::showCaptionOptions));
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
        sections.add(new SettingsHome.Section("Recordings & storage", "Recordings and space on this TV", "record", () -> {
            List<SettingsHome.Row> rows = new ArrayList<>();
            rows.add(new SettingsHome.Row("Recordings", "Recorded, scheduled and reminders", "", false,
                    this::showRecordings));
            rows.add(new SettingsHome.Row("Storage used", "What MG Media keeps on this TV", StoragePage.lastTotal(this),
                    false, this::showStorage));
            return rows;
        }));
        sections.add(new SettingsHome.Section("Kids", "Kids profiles and parent controls", "lock", () -> {
            List<SettingsHome.Row> rows = new ArrayList<>();
            rows.add(new SettingsHome.Row("Kids", "Channels and viewing time for Kids profiles", "", false,
                    this::showKidsHub));
            return rows;
        }));
        sections.add(new SettingsHome.Section("Phone remote", "Use your phone as a remote", "link", this::phoneRemoteRows));
        sections.add(new SettingsHome.Section("Copy settings", "Move your setup between TVs", "link", this::copySettingsRows));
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

    /** A row that flips a yes/no setting, shown On or Off, not marked This profile; its value holds after a restart. */
    SettingsHome.Row toggle(String title, String detail, String key, boolean fallback) {
        boolean value = prefs.getBoolean(key, fallback);
        return new SettingsHome.Row(title, detail, value ? "On" : "Off", false,
                () -> prefs.edit().putBoolean(key, !value).apply());
    }

    void showHelp() {
        new HelpPage(this, this::showSupportTools, this::showStreamCheck).show();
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

    // ---- Transfer, sync, phone remote ----

    /** Whether the phone remote is on, and its paired phones (RemoteAuth.save()). */
    static final String REMOTE_ON = "phone_remote_on", REMOTE_PHONES = "phone_remote_phones";

    /** Back up, restore and copy settings; made on first use, ended with the activity. */
    SettingsTransferPanel transfer;
    /**
     * Settings sync between TVs: it runs while the activity is started on a TV paired with
     * the household account. "Copy login from another TV" asks it for the account's TVs,
     * their home-network addresses and this TV's keys.
     */
    SettingsSync sync;
    final SettingsCopy settingsCopy = new SettingsCopy();
    /** The phone remote's pairing code and paired phones. */
    final RemoteAuth remoteAuth = new RemoteAuth();
    final PhoneRemote phoneRemote = new PhoneRemote();
    /** The phone remote on the home network; null while it is off or the TV has no home network. */
    PhoneRemoteServer remoteServer;
    /** The remote from away, through the account service; null while off. */
    RemoteRelayClient relay;
    /** Settings › Phone remote while it shows. */
    PhoneRemotePage remotePage;
    /** The guest code last made and when it stops working; who uses this TV from away. */
    String guestCode = "", remoteGuests = "";
    long guestCodeUntil;
    /** Titles listed to a phone, by the key it plays them with ("movie:<id>", "series:<id>", "episode:<id>"). */
    final Map<String, VodCatalog.Item> remoteTitles = new ConcurrentHashMap<>();
    /** The player's volume before the phone muted it. */
    float unmutedVolume = 1f;

    /** At create: settings sync and the phones paired with the phone remote. */
    void setUpTransfer() {
        sync = new SettingsSync(this, prefs, settingsCopy);
        // Logins another TV shares show in TV Sources.
        sync.onProviderList = () -> { if (settingsHome != null) settingsHome.refresh(); };
        remoteAuth.load(prefs.getString(REMOTE_PHONES, ""));
    }

    /** While started: settings sync on a paired TV, and the phone remote when it is on. */
    void startTransfer() {
        if (paired()) sync.start();
        if (prefs.getBoolean(REMOTE_ON, false)) startPhoneRemote();
    }

    void stopTransfer() {
        sync.stop();
        stopPhoneRemote();
    }

    void endTransfer() {
        if (transfer != null) transfer.destroy();
        sync.close();
        stopPhoneRemote();
    }

    /** True when this TV is paired with the household account (as last verified). */
    boolean paired() {
        try {
            return HouseholdClient.get(this).rememberedPairing();
        } catch (Exception unreadable) {
            return false;
        }
    }

    /** This TV's name on phones and other TVs: the device name set in the TV's settings. */
    String tvName() {
        String name = Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME);
        return name == null || name.trim().isEmpty() ? Build.MODEL : name.trim();
    }

    SettingsTransferPanel transfer() {
        if (transfer == null) transfer = new SettingsTransferPanel(this, settingsCopy);
        return transfer;
    }

    /** Settings › Copy settings: settings sync, copying between TVs and the phone backup. */
    List<SettingsHome.Row> copySettingsRows() {
        List<SettingsHome.Row> rows = new ArrayList<>();
        rows.add(new SettingsHome.Row("Settings sync", "Keeps profiles, lineups and favorites alike on your TVs",
                syncStatus(), false, this::showSettingsSync));
        rows.add(new SettingsHome.Row("Send settings to another TV", "Profiles, lineup, favorites, guide fixes and preferences",
                "", false, () -> transfer().sendToTv()));
        rows.add(new SettingsHome.Row("Copy settings to this TV", "From your other TV, with your phone or a code", "",
                false, () -> transfer().receive(false)));
        rows.add(new SettingsHome.Row("Back up to your phone", "An encrypted file of this TV's settings", "", false,
                () -> transfer().backupToPhone()));
        rows.add(new SettingsHome.Row("Restore from your phone", "Puts a backup from your phone on this TV", "", false,
                () -> transfer().restoreFromPhone()));
        return rows;
    }

    /** Settings › Copy settings › Settings sync: on or off for this TV, and sync now. */
    void showSettingsSync() {
        boolean on = sync.enabled();
        SettingsPanel[] page = new SettingsPanel[1];
        page[0] = new SettingsPanel(this, "Settings sync", syncStatus(),
                new SettingsPanel.Item(on ? "Turn off on this TV" : "Turn on",
                        on ? "This TV keeps its own settings from now on" : "Profiles, lineups and favorites follow your other TVs",
                        () -> {
                            sync.setEnabled(!on);
                            if (!on && paired()) sync.start();
                            page[0].dialog.dismiss();
                            showSettingsSync();
                        }),
                new SettingsPanel.Item("Sync now", "Sends this TV's settings to your other TVs", () -> {
                    if (!paired()) {
                        notice("Pair this TV with your MG Media account first (Settings › Account).");
                        return;
                    }
                    sync.start();
                    sync.syncNow();
                    page[0].subtitleView.setText(syncStatus());
                }));
    }

    /** How sync stands; it runs only on a TV paired with the household account. */
    String syncStatus() {
        return !sync.enabled() || paired() ? sync.status() : "On · pair this TV with your MG Media account to sync";
    }

    /**
     * A settings copy or sync message that came before this TV had a source waits in
     * settings_transfer_incoming; a TV service sign-in applies it with its save, other sources here.
     */
    void applyIncomingTransfer() {
        JSONObject waiting = new ProviderPreferenceArchive(this, prefs).incomingTransfer();
        if (waiting == null || !hasSource()) return;
        SettingsTransferPanel.Restore job;
        try {
            job = settingsCopy.restore(waiting);
        } catch (Exception unreadable) {
            PlaybackDiagnostics.event(this, "settings_transfer_unreadable", null, unreadable);
            prefs.edit().remove(ProviderPreferenceArchive.INCOMING).apply();
            return;
        }
        new Thread(() -> {
            try {
                job.prepare();
                runOnUiThread(() -> {
                    try {
                        notice("Your copied settings: " + job.apply());
                    } catch (Exception failed) {
                        PlaybackDiagnostics.event(this, "settings_transfer_apply_failed", null, failed);
                    }
                });
            } catch (Exception failed) {
                PlaybackDiagnostics.event(this, "settings_transfer_prepare_failed", null, failed);
            }
        }, "MG-settings-incoming").start();
    }

    /**
     * MainActivity's side of copying settings and of settings sync: the account
     * service's transfer routes, this TV's settings as a package, and a package put back.
     */
    final class SettingsCopy implements SettingsTransferPanel.Host, SettingsSync.Host {
        @Override public JSONObject request(String path, JSONObject body) throws Exception {
            return HouseholdClient.get(MainActivity.this).request(path, body);
        }

        @Override public String accountAddress() throws Exception {
            return HouseholdClient.origin(HouseholdClient.get(MainActivity.this).address());
        }

        /** Profiles, lineup, favorites, guide fixes and preferences; never the provider login or history. */
        @Override public JSONObject payload() throws Exception {
            return new ProviderPreferenceArchive(MainActivity.this, prefs)
                    .transferPayload(providerCredentials.current(), catalog, lineup, tvName());
        }

        /**
         * A package put on this TV: its channels are matched to this TV's source off the UI
         * thread, then its profiles, lineup, favorites and preferences are written. Without a
         * source it waits (settings_transfer_incoming) and its preferences apply now.
         */
        @Override public SettingsTransferPanel.Restore restore(JSONObject payload) throws Exception {
            JSONObject state = ProviderPreferenceArchive.validTransfer(payload);
            ProviderPreferenceArchive archive = new ProviderPreferenceArchive(MainActivity.this, prefs);
            String provider = providerSourceIdentity();
            boolean same = !provider.isEmpty() && provider.equals(payload.optString("provider"));
            boolean waits = !MainActivity.this.hasSource();
            List<Channel> channels = new ArrayList<>(catalog);
            JSONObject[] prepared = {new JSONObject()};
            return new SettingsTransferPanel.Restore() {
                @Override public void prepare() throws Exception {
                    if (waits) return;
                    prepared[0] = archive.prepareState(state, same, channels);
                    // As a copy it brings its profiles along, and the commit consumes a waiting one.
                    if (prepared[0].length() > 0) prepared[0].put("transfer", true);
                }

                @Override public String apply() throws Exception {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (waits) editor.putString(ProviderPreferenceArchive.INCOMING, payload.toString());
                    else archive.apply(prepared[0], editor, providerSourceIdentity());
                    ProviderPreferenceArchive.applyGlobals(payload, editor);
                    if (!editor.commit()) throw new IOException("The settings could not be saved.");
                    if (waits) return "Profiles, lineup, favorites and preferences are kept on this TV. "
                            + "Your lineup and favorites find their channels when your TV source is connected.";
                    profileChanged();
                    int favorites = prefs.getStringSet("favorites", Collections.emptySet()).size();
                    JSONObject pending = prepared[0].optJSONObject("pending");
                    int missing = pending == null ? 0 : pending.length();
                    return lineup.size() + (lineup.size() == 1 ? " channel" : " channels") + " in your lineup, "
                            + favorites + (favorites == 1 ? " favorite." : " favorites.")
                            + (missing == 0 ? "" : " " + missing + (missing == 1 ? " channel isn't" : " channels aren't")
                            + " on this TV's source.");
                }
            };
        }

        @Override public boolean paired() { return MainActivity.this.paired(); }

        @Override public void pair() { showAccount(); }

        @Override public boolean hasSource() { return MainActivity.this.hasSource(); }

        @Override public void connectSource() { MainActivity.this.connectSource(); }

        /** Sync applies another TV's settings only once this TV has a source; until then they wait. */
        @Override public boolean ready() { return MainActivity.this.hasSource(); }

        @Override public void applied(boolean lineupChanged) {
            if (lineupChanged) loadLineup();
            renderGuide();
        }

        /**
         * What another TV changed in the lineup. Channels it removed beyond what sync takes at once
         * stay until the viewer decides: Remove takes them out here too, Keep keeps them on every TV.
         */
        @Override public void lineupNote(int added, int removed, Set<String> held) {
            if (added > 0 || removed > 0) notice("Your other TV changed your lineup: " + added + " added, " + removed + " removed.");
            if (held.isEmpty()) return;
            new CinemaUi.Confirm(MainActivity.this, "Remove " + held.size() + " channels?")
                    .icon("tv")
                    .message("Your other TV removed " + held.size() + " channels from your lineup. "
                            + "They stay on this TV until you choose.")
                    .buttons("Keep them", "Remove")
                    .onAction(() -> {
                        Set<String> chosen = new HashSet<>(prefs.getStringSet("selected_channels", Collections.emptySet()));
                        chosen.removeAll(held);
                        prefs.edit().putStringSet("selected_channels", chosen).apply();
                        loadLineup();
                        renderGuide();
                    })
                    .onCancel(() -> sync.keepChannels(held))
                    .show();
        }

        @Override public void joined(String name) { notice(name + " now shares its settings with this TV."); }

        @Override public String provider() { return providerSourceIdentity(); }

        @Override public List<Channel> catalog() { return new ArrayList<>(catalog); }
    }

    /** Settings › Phone remote. */
    List<SettingsHome.Row> phoneRemoteRows() {
        List<SettingsHome.Row> rows = new ArrayList<>();
        rows.add(new SettingsHome.Row("Set up the phone remote", "Arrows, channels, typing, movies and series on your phone",
                prefs.getBoolean(REMOTE_ON, false) ? "On" : "Off", false, this::showPhoneRemote));
        return rows;
    }

    void showPhoneRemote() {
        remotePage = PhoneRemotePage.show(this, phoneRemote);
        phoneRemote.refreshGuests();
    }

    /**
     * The phone remote on: its server on the home network and, on a paired TV, the remote from
     * away. Returns what the page says when the home network is missing, else null.
     */
    String startPhoneRemote() {
        if (relay == null && paired()) relay = new RemoteRelayClient(this, phoneRemote,
                words -> runOnUiThread(() -> { if (remotePage != null) remotePage.refresh(); }));
        if (remoteServer != null) return null;
        try {
            servePhoneRemote(PhoneSetupServer.lanAddress(), PhoneRemoteServer.PORT);
            return null;
        } catch (IOException noHomeNetwork) {
            PlaybackDiagnostics.event(this, "phone_remote_unavailable", null, noHomeNetwork);
            return "On the same Wi-Fi the phone needs this TV on your home network. "
                    + "Connect the TV to it, or use the remote from away below.";
        }
    }

    /** The phone remote's server on address and port, with the phone page from the app's assets. */
    void servePhoneRemote(InetAddress address, int port) throws IOException {
        if (remoteServer != null) remoteServer.close();
        remoteServer = null;
        remoteServer = new PhoneRemoteServer(address, port, phoneRemote, remoteAuth, this::remoteAsset,
                () -> prefs.edit().putString(REMOTE_PHONES, remoteAuth.save()).apply());
    }

    void stopPhoneRemote() {
        if (remoteServer != null) remoteServer.close();
        remoteServer = null;
        if (relay != null) relay.close();
        relay = null;
    }

    /** A file of the phone page (assets/phone-remote). */
    byte[] remoteAsset(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = getAssets().open("phone-remote/" + name)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * What a phone shows of the TV: its name, the lineup channel chosen, what plays, MG Media's
     * volume, the sleep timer, and whether a text field takes typing.
     */
    JSONObject remoteState() throws JSONException {
        Channel channel = watchedChannel();
        JSONObject state = new JSONObject().put("tv", tvName())
                .put("playing", player != null ? currentTitle : "")
                .put("volume", player != null ? player.getVolume() : 1f)
                .put("sleepAt", sleepAt)
                .put("typing", remoteField() != null);
        if (channel != null) state.put("channel", new JSONObject().put("id", channel.id).put("name", channel.name)
                .put("number", channel.number)
                .put("favorite", prefs.getStringSet("favorites", Collections.emptySet()).contains(channel.id)));
        return state;
    }

    /** One command from a phone, on the UI thread, answered with ok and what the TV did. */
    JSONObject remoteCommand(RemoteCommand command) throws Exception {
        String value = command.value;
        switch (command.kind) {
            case KEY:
            case ACTION:
                return remoteAction(value);
            case TYPE: {
                EditText field = remoteField();
                if (field == null) return remoteAnswer(false, "Nothing on the TV takes typing right now.");
                field.setText(value);
                field.setSelection(field.length());
                return remoteAnswer(true, "");
            }
            case NUMBER:
                return remoteTune(indexOfNumber(value), "Channel " + value);
            case SLEEP:
                return remoteSleep(command.sleepMinutes());
            case PLAY_CHANNEL:
                return remoteTune(indexOf(value), "That channel");
            case PLAY_VOD:
                return remotePlay(command);
            case FAVORITE: {
                if (indexOf(value) < 0) return remoteAnswer(false, "That channel isn't in your lineup.");
                boolean favorite = toggleFavorite(value);
                renderGuide();
                return remoteAnswer(true, favorite ? "Added to favorites." : "Removed from favorites.").put("favorite", favorite);
            }
            case VOICE:
                return remoteVoice(value);
            default:
                // What the phone hears while the viewer still speaks: the TV acts on the final phrase.
                return remoteAnswer(true, "");
        }
    }

    /**
     * A phone's key or action. The remote's keys go to the page in front as the TV's remote
     * sends them; home, exit, power and MG Media's volume are the app's own.
     */
    JSONObject remoteAction(String name) throws JSONException {
        switch (name) {
            case "up": remoteKey(KeyEvent.KEYCODE_DPAD_UP); break;
            case "down": remoteKey(KeyEvent.KEYCODE_DPAD_DOWN); break;
            case "left": remoteKey(KeyEvent.KEYCODE_DPAD_LEFT); break;
            case "right": remoteKey(KeyEvent.KEYCODE_DPAD_RIGHT); break;
            case "ok": remoteKey(KeyEvent.KEYCODE_DPAD_CENTER); break;
            case "back": remoteKey(KeyEvent.KEYCODE_BACK); break;
            case "rew": remoteKey(KeyEvent.KEYCODE_MEDIA_REWIND); break;
            case "ff": remoteKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD); break;
            case "guide": remoteKey(KeyEvent.KEYCODE_GUIDE); break;
            case "info": remoteKey(KeyEvent.KEYCODE_INFO); break;
            case "chup": remoteKey(KeyEvent.KEYCODE_CHANNEL_UP); break;
            case "chdown": remoteKey(KeyEvent.KEYCODE_CHANNEL_DOWN); break;
            case "last": remoteKey(KeyEvent.KEYCODE_LAST_CHANNEL); break;
            case "cc": remoteKey(KeyEvent.KEYCODE_CAPTIONS); break;
            case "search": remoteKey(KeyEvent.KEYCODE_SEARCH); break;
            case "playpause": remoteKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); break;
            case "pause": remoteKey(KeyEvent.KEYCODE_MEDIA_PAUSE); break;
            case "play": remoteKey(KeyEvent.KEYCODE_MEDIA_PLAY); break;
            case "home":
                // Every page and Movies & Series close; the live guide shows.
                if (vod != null) vod.closeQuietly();
                vod = null;
                FullScreenDialog.dismissOthers(this, null);
                openGuide();
                break;
            case "exit": FullScreenDialog.dismissOthers(this, null); break;
            case "power":
                // The TV's own power stays with its remote; MG Media rests as the sleep timer does.
                handler.removeCallbacks(sleepTimer);
                sleepTimer.run();
                break;
            case "mute":
            case "unmute":
            case "volup":
            case "voldown":
                return remoteVolume(name);
            default:
                return remoteAnswer(false, "The TV doesn't know that key.");
        }
        return remoteAnswer(true, "");
    }

    /** A remote key pressed and released on the window in front, as the TV's remote sends it. */
    void remoteKey(int code) {
        AlertDialog top = FullScreenDialog.top(this);
        Window window = top != null ? top.getWindow() : getWindow();
        long now = SystemClock.uptimeMillis();
        window.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        window.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
    }

    /** The text field in focus on the page in front; null when there is none. */
    EditText remoteField() {
        AlertDialog top = FullScreenDialog.top(this);
        View focus = top != null ? top.getCurrentFocus() : getCurrentFocus();
        return focus instanceof EditText ? (EditText) focus : null;
    }

    /** MG Media's own volume as a phone changes it: the player's, never the TV's. */
    JSONObject remoteVolume(String change) throws JSONException {
        if (player == null) return remoteAnswer(false, "Nothing is playing.");
        float volume = player.getVolume();
        if (change.equals("mute") || change.equals("unmute")) {
            if (volume > 0 && change.equals("mute")) {
                unmutedVolume = volume;
                volume = 0;
            } else if (volume == 0) {
                volume = unmutedVolume;
            }
        } else {
            volume = Math.max(0f, Math.min(1f, volume + (change.equals("volup") ? .1f : -.1f)));
        }
        player.setVolume(volume);
        return remoteAnswer(true, "Volume " + Math.round(volume * 100) + "%").put("volume", volume);
    }

    /** The lineup channel at index starts, behind the access check and a kids allowance (tune). */
    JSONObject remoteTune(int index, String asked) throws JSONException {
        if (index < 0) return remoteAnswer(false, asked + " isn't in your lineup.");
        tune(index);
        Channel channel = lineup.get(index);
        return remoteAnswer(true, channel.number + " " + channel.name)
                .put("playing", tuned != null && tuned.id.equals(channel.id) && player != null);
    }

    /** Sets the sleep timer in minutes (0 turns it off); -1 only tells the phone how it stands. */
    JSONObject remoteSleep(int minutes) throws JSONException {
        if (minutes >= 0) sleepIn(String.valueOf(minutes));
        String words = sleepAt == 0 ? "Sleep timer off." : "Sleep timer: playback stops in "
                + Math.max(1, (sleepAt - System.currentTimeMillis() + 59_999) / 60_000) + " min.";
        return remoteAnswer(true, words).put("sleepAt", sleepAt);
    }

    /**
     * A movie or an episode a phone listed: it starts as from Movies & Series, behind the access
     * check, the profile's restrictions and a kids allowance; |start plays from the beginning,
     * |resume from its place, otherwise the TV asks.
     */
    JSONObject remotePlay(RemoteCommand command) throws Exception {
        VodCatalog.Item item = remoteTitles.get(command.vodKey());
        if (item == null || item.isSeries) return remoteAnswer(false, "Choose the title on the phone again.");
        if (!profiles.allowsVod(item)) return remoteAnswer(false, "This profile can't watch that title.");
        VodCatalog origin = new VodCatalog(getCacheDir(), providerCredentials.current());
        long place = vodResumePlace(origin, item.isEpisode, item.id, 0);
        playChecked(item, item.isEpisode, origin, command.vodStart() == 2 ? 0 : command.vodStart() == 1 ? place : -1);
        return remoteAnswer(vodItem == item, vodItem == item ? "Playing " + item.name + "." : "See the TV.");
    }

    /**
     * The lineup as RemoteChannelPick matches spoken and typed names against it; a region ("intl"
     * for other countries' channels, else this country's) keeps that region's channels, null all.
     */
    List<RemoteChannelPick.Channel> remoteChannels(String region) {
        ArrayList<RemoteChannelPick.Channel> out = new ArrayList<>();
        for (int i = 0; i < lineup.size(); i++) {
            Channel channel = lineup.get(i);
            if (region != null && ChannelCategories.otherCountry(channel.providerName, channel.category) != "intl".equals(region)) continue;
            out.add(new RemoteChannelPick.Channel(channel.id, channel.name, channel.number, channel.providerName,
                    channel.epgId, i));
        }
        return out;
    }

    /**
     * A phrase the phone heard (VoiceCommand): a channel RemoteChannelPick picks, a number, a
     * page, a key, captions or the sleep timer. More than one matching channel, or a search, is
     * answered with the channels for the phone to choose from.
     */
    JSONObject remoteVoice(String phrase) throws Exception {
        VoiceCommand said = VoiceCommand.parse(phrase);
        switch (said.kind) {
            case CHANNEL_NUMBER:
                return remoteTune(indexOfNumber(said.value), "Channel " + said.value);
            case CHANNEL:
            case SEARCH: {
                List<RemoteChannelPick.Channel> lineupChannels = remoteChannels(null);
                RemoteChannelPick.Result pick = said.kind == VoiceCommand.Kind.CHANNEL
                        ? RemoteChannelPick.pick(said.value, lineupChannels) : null;
                if (pick != null && pick.chosen != null) return remoteTune(indexOf(pick.chosen.id), said.value);
                List<RemoteChannelPick.Channel> choices = pick != null && !pick.choices.isEmpty() ? pick.choices
                        : RemoteChannelPick.rank(said.value, lineupChannels, 6);
                JSONArray rows = new JSONArray();
                for (RemoteChannelPick.Channel choice : choices) {
                    rows.put(new JSONObject().put("id", choice.id).put("name", choice.name).put("number", choice.number));
                }
                return remoteAnswer(false, choices.isEmpty() ? "No channel answers to \u201c" + said.value + "\u201d."
                        : "Which channel?").put("choices", rows);
            }
            case OPEN:
                if (said.value.equals("guide") || said.value.equals("home")) return remoteAction("home");
                showVod(said.value);
                return remoteAnswer(true, "");
            case ACTION:
                return remoteAction(said.value);
            case CAPTIONS:
                prefs.edit().putBoolean("cc_enabled", said.value.equals("on")).apply();
                return remoteAnswer(true, "Captions " + said.value + ".");
            case SLEEP:
                if (said.value.equals("show")) return remoteAnswer(false, "Say a time, like sleep in 30 minutes.");
                return remoteSleep(Integer.parseInt(said.value));
            default:
                return remoteAnswer(false, said.value.equals("tv_power") ? "Use the TV's own remote to turn the TV on or off."
                        : "Didn't catch that. Say a channel, a number, or what to open.");
        }
    }

    static JSONObject remoteAnswer(boolean ok, String message) throws JSONException {
        return new JSONObject().put("ok", ok).put("message", message);
    }

    /** A title as a phone lists it, kept under the key the phone plays it with. */
    JSONObject remoteTitle(VodCatalog.Item item) throws JSONException {
        String key = (item.isSeries ? "series:" : item.isEpisode ? "episode:" : "movie:") + item.id;
        // The phone plays from its last lists only.
        if (remoteTitles.size() > 2_000) remoteTitles.clear();
        remoteTitles.put(key, item);
        return new JSONObject().put("key", key).put("name", item.name).put("year", item.year)
                .put("series", item.isSeries);
    }

    /**
     * The phones' side (PhoneRemoteServer.Bridge, on its threads and the relay's): each request is
     * answered on the UI thread. And the host of Settings › Phone remote (PhoneRemotePage.Host).
     */
    final class PhoneRemote implements PhoneRemoteServer.Bridge, PhoneRemotePage.Host {
        /** Runs work on the UI thread and waits for it; a TV that takes too long answers busy. */
        JSONObject onUi(Callable<JSONObject> work) {
            FutureTask<JSONObject> task = new FutureTask<>(work);
            handler.post(task);
            try {
                return task.get(10, TimeUnit.SECONDS);
            } catch (Exception failed) {
                task.cancel(false);
                PlaybackDiagnostics.event(MainActivity.this, "phone_remote_failed", null, failed);
                try {
                    return remoteAnswer(false, "The TV is busy. Try again.");
                } catch (JSONException impossible) {
                    throw new IllegalStateException(impossible);
                }
            }
        }

        @Override public JSONObject state() { return onUi(MainActivity.this::remoteState); }

        @Override public JSONObject command(RemoteCommand c) { return onUi(() -> remoteCommand(c)); }

        /** The lineup, or the channels a typed name matches best; at most 500. */
        @Override public JSONObject live(String q) {
            return onUi(() -> {
                List<RemoteChannelPick.Channel> all = remoteChannels(null);
                List<RemoteChannelPick.Channel> shown = q.trim().isEmpty() ? all : RemoteChannelPick.rank(q, all, 50);
                Set<String> favorites = prefs.getStringSet("favorites", Collections.emptySet());
                JSONArray rows = new JSONArray();
                for (RemoteChannelPick.Channel channel : shown.subList(0, Math.min(500, shown.size()))) {
                    rows.put(new JSONObject().put("id", channel.id).put("name", channel.name)
                            .put("number", channel.number).put("favorite", favorites.contains(channel.id)));
                }
                return new JSONObject().put("channels", rows);
            });
        }

        /** A page of movies or series (of a category, or matching q), as this profile may see them. */
        @Override public JSONObject vod(String kind, String category, int page, String q) {
            boolean series = kind.equals("series");
            VodCatalog.Page found;
            CredentialStore.Credentials account = providerCredentials.current();
            try (VodCatalog titles = new VodCatalog(getCacheDir(), account)) {
                if (account.isEmpty()) throw new IOException("This TV has no TV service for movies and series.");
                if (q.trim().isEmpty()) {
                    titles.ensure(series, category, false);
                    found = titles.page(series, category, page, "");
                } else {
                    found = titles.search(series ? 1 : 0, page, q);
                }
            } catch (Exception unavailable) {
                return failed(unavailable);
            }
            return onUi(() -> {
                JSONArray items = new JSONArray();
                for (VodCatalog.Item item : found.items) if (profiles.allowsVod(item)) items.put(remoteTitle(item));
                return new JSONObject().put("items", items).put("more", found.more);
            });
        }

        @Override public JSONObject episodes(String id) {
            VodCatalog.Item listed = remoteTitles.get("series:" + id);
            VodCatalog.Item series = new VodCatalog.Item();
            series.id = id;
            series.isSeries = true;
            if (listed != null) {
                series.name = listed.name;
                series.categoryId = listed.categoryId;
            }
            List<VodCatalog.Item> found;
            CredentialStore.Credentials account = providerCredentials.current();
            try (VodCatalog titles = new VodCatalog(getCacheDir(), account)) {
                if (account.isEmpty()) throw new IOException("This TV has no TV service for movies and series.");
                found = titles.episodes(series);
            } catch (Exception unavailable) {
                return failed(unavailable);
            }
            return onUi(() -> {
                JSONArray items = new JSONArray();
                for (VodCatalog.Item item : found) if (profiles.allowsVod(item)) items.put(remoteTitle(item));
                return new JSONObject().put("episodes", items);
            });
        }

        JSONObject failed(Exception unavailable) {
            try {
                return remoteAnswer(false, unavailable.getMessage() == null ? "Movies and series could not load."
                        : unavailable.getMessage());
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }

        @Override public void paired(String name) {
            handler.post(() -> {
                notice(name + " is now a remote for this TV.");
                if (remotePage != null) remotePage.refresh();
            });
        }

        /** A phone in use counts as the viewer being there. */
        @Override public void phoneSeen() {
            handler.post(() -> lastInteraction = SystemClock.elapsedRealtime());
        }

        @Override public String tvName() { return MainActivity.this.tvName(); }

        @Override public boolean on() { return prefs.getBoolean(REMOTE_ON, false); }

        @Override public String setOn(boolean enable) {
            prefs.edit().putBoolean(REMOTE_ON, enable).apply();
            if (enable) return startPhoneRemote();
            stopPhoneRemote();
            return null;
        }

        @Override public String url() { return remoteServer == null ? "" : remoteServer.url(); }

        @Override public String code() { return remoteAuth.code(System.currentTimeMillis()); }

        @Override public long codeExpiresAt() { return remoteAuth.codeExpiresAt(System.currentTimeMillis()); }

        /** What a phone paired with another TV types to add this one: its address on the home network. */
        @Override public String tvCode() {
            return remoteServer == null ? "this TV's code once it is on your home network"
                    : remoteServer.host() + ":" + remoteServer.port();
        }

        @Override public String anywhere() {
            return (relay == null ? "Pair this TV with your MG Media account (Settings › Account) to use the remote away from home."
                    : relay.words()) + (remoteGuests.isEmpty() ? "" : " " + remoteGuests);
        }

        @Override public boolean vpn() {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = connectivity == null ? null
                    : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }

        @Override public String guestCode() { return System.currentTimeMillis() < guestCodeUntil ? guestCode : ""; }

        /** A new guest code from the account service, off the UI thread. */
        @Override public void newGuestCode(Runnable onDone) {
            new Thread(() -> {
                String code = "", problem = "";
                long until = 0;
                try {
                    JSONObject made = RemoteRelayClient.guestCode(MainActivity.this);
                    code = made.getString("code");
                    until = made.getLong("expiresAt");
                } catch (Exception failed) {
                    problem = failed.getMessage() == null ? "Can't reach your MG Media account right now." : failed.getMessage();
                }
                String made = code, why = problem;
                long expires = until;
                runOnUiThread(() -> {
                    guestCode = made;
                    guestCodeUntil = expires;
                    if (!why.isEmpty()) notice(why);
                    onDone.run();
                });
            }, "MG-remote-guest-code").start();
        }

        @Override public void removeGuests(Runnable onDone) {
            new Thread(() -> {
                String problem = "";
                try {
                    RemoteRelayClient.removeGuests(MainActivity.this, null);
                } catch (Exception failed) {
                    problem = failed.getMessage() == null ? "Can't reach your MG Media account right now." : failed.getMessage();
                }
                String why = problem;
                runOnUiThread(() -> {
                    guestCode = "";
                    remoteGuests = "";
                    if (!why.isEmpty()) notice(why);
                    onDone.run();
                });
            }, "MG-remote-guests-remove").start();
        }

        /** Who uses this TV from away now, asked off the UI thread for the page. */
        void refreshGuests() {
            if (relay == null) return;
            new Thread(() -> {
                StringBuilder names = new StringBuilder();
                try {
                    JSONArray guests = RemoteRelayClient.guests(MainActivity.this).optJSONArray("guests");
                    for (int i = 0; guests != null && i < guests.length(); i++) {
                        names.append(names.length() == 0 ? "" : ", ").append(guests.getJSONObject(i).optString("name"));
                    }
                } catch (Exception unavailable) {
                    return;
                }
                runOnUiThread(() -> {
                    remoteGuests = names.length() == 0 ? "" : "Using this TV from away: " + names + ".";
                    if (remotePage != null) remotePage.refresh();
                });
            }, "MG-remote-guests").start();
        }

        @Override public List<RemoteAuth.Phone> phones() { return remoteAuth.phones(); }

        @Override public void remove(String id) {
            remoteAuth.remove(id);
            prefs.edit().putString(REMOTE_PHONES, remoteAuth.save()).apply();
        }

        @Override public void removeAll() {
            remoteAuth.removeAll();
            prefs.edit().putString(REMOTE_PHONES, remoteAuth.save()).apply();
        }
    }

    // ---- Keys, dialogs and shared helpers ----

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) lastInteraction = SystemClock.elapsedRealtime();
        if (event.getAction() == KeyEvent.ACTION_DOWN && idleScanner != null && idleScanner.running()) IdleQualityScanner.yieldToViewing();
        if (consumeWakeKey(event)) return true;
        if (vod != null && vod.ownsRemote()) return !vod.onScreen() || super.dispatchKeyEvent(event);
        if (vodKey(event)) return true;
        if (settingsKey(event)) return true;
        if (searchKey(event)) return true;
        if (playbackKey(event)) return true;
        if (guideKey(event)) return true;
        if (channelKey(event)) return true;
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

    /**
     * A page's column on its screen, under its eyebrow and its title (titleSp): the TV's side
     * inset, topDp and bottomDp from the screen's edges.
     */
    LinearLayout titledPage(FrameLayout screen, String eyebrow, String title, float titleSp, int topDp, int bottomDp) {
        int inset = getResources().getDimensionPixelSize(R.dimen.mg_tv_inset_horizontal);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(inset, dp(topDp), inset, dp(bottomDp));
        page.addView(CinemaUi.eyebrow(this, eyebrow));
        page.addView(CinemaUi.heading(this, title, titleSp));
        screen.addView(page, new FrameLayout.LayoutParams(-1, -1));
        return page;
    }

    /** A short message over whatever is on screen. */
    void notice(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** The watched marker key of a VOD resume key. */
    static String vodWatchedKey(String resumeKey) { return VodTimes.watchedKey(resumeKey); }

    /** base/script?username=…&password=… of a provider login (player_api.php, xmltv.php); actions add to it. */
    static String providerAddress(CredentialStore.Credentials login, String script) {
        return login.base + "/" + script + "?username=" + URLEncoder.encode(login.user, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(login.password, StandardCharsets.UTF_8);
    }

    /** base/live/user/pass/id.ext of a provider channel under the current login (ts unless the source gives another). */
    String providerLiveAddress(Channel channel) {
        CredentialStore.Credentials login = providerCredentials.current();
        return login.base + "/live/" + URLEncoder.encode(login.user, StandardCharsets.UTF_8) + "/"
                + URLEncoder.encode(login.password, StandardCharsets.UTF_8) + "/" + channel.id + "."
                + (channel.ext.isEmpty() ? "ts" : channel.ext);
    }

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
