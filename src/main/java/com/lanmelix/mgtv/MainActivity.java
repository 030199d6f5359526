package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: the live guide with its preview and player, and the host that starts and
 * joins the app's pages. Pages are full-screen dialogs; this activity holds the lineup, the player
 * and the shared state they use.
 */
public class MainActivity extends Activity implements VodBrowser.Playback, KidsHub.Host {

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
        QualityScanJob.schedule(this);
        setUpPlayer();
        TimeshiftStore.deleteLeftovers(timeshiftDir());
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
        qualityScanForeground(true);
        resumePlayback();
        if (vod != null) { vod.returnedFromExternalTrailer(); vod.resume(); }
        handler.postDelayed(householdApprovalsTimer, FAMILY_REFRESH_MS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHouseholdApprovals("resume");
    }

    @Override
    protected void onStop() {
        activityStarted = false;
        handler.removeCallbacks(idleReturn);
        qualityScanForeground(false);
        pausePlayback();
        if (vod != null && !vod.retainingExternalTrailer()) vod.suspend();
        handler.removeCallbacks(householdApprovalsTimer);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopPlayback();
        sourceHealth.flush();
        handler.removeCallbacksAndMessages(null);
        if (familyControls != null) familyControls.close();
        serverIo.shutdownNow();
        if (idleScanner != null) idleScanner.close();
        if (vod != null) vod.close();
        speechCaptions.stop();
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        memoryPressure(level);
        trimVodArtwork(level);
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

    /** How long a tune waits for its source's connection slot (the previous channel's closing). */
    static final long SLOT_WAIT_MS = 4_000L;
    /** Buffer target of movies, episodes, catch-up and recordings. */
    static final int VOD_SECONDS = 60;
    /** How long typed channel digits wait for the next digit. */
    static final long DIGITS_MS = 1_500L;

    /** The main screen's player (J11); null while nothing plays. */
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
    /** The gate PlaybackResponseDataSource copies raw TS through for pause and rewind (J17). */
    final TimeshiftGate timeshiftGate = new TimeshiftGate();
    /** The pause-and-rewind store mgtimeshift: addresses read from (J17); null while none. */
    volatile TimeshiftStore timeshiftStore;
    /** Caption position advance, read on every render (CaptionTimingRenderer; J14 sets it). */
    volatile long captionAdvanceUs;
    /** On-device speech captions; its processor taps the audio path of every player (J14 starts it). */
    DeviceSpeechCaptions speechCaptions;
    /** A linked kids profile's allowance; null when the active profile has none (J43 sets it). */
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
        scorecard = DailyScorecard.decode(prefs.getString("daily_scorecard", ""));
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
                Set<String> favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
                if (!favorites.remove(channelId)) favorites.add(channelId);
                prefs.edit().putStringSet("favorites", favorites).apply();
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

    /** Hides the guide over the playing channel. */
    void watchFullScreen() {
        guide.setVisibility(View.GONE);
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
        try {
            JSONArray old = new JSONArray(prefs.getString("recent_channels", "[]"));
            for (int i = 0; i < old.length() && recent.length() < 10; i++) {
                if (!channel.id.equals(old.optString(i))) recent.put(old.optString(i));
            }
        } catch (Exception unreadable) {
            PlaybackDiagnostics.event(this, "recent_channels_unreadable", null, unreadable);
        }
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
            still = ChannelHandoff.capture(playerView.getVideoSurfaceView(), firstFrameAt >= 0 && player.isPlaying());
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
        if (!buffering.sameVisit(currentTitle)) {
            reportBuffering(buffering.finish(now));
            buffering.begin(currentTitle, now);
        }
        handoff.beginCaptured(playerFrame, still, currentTitle);
        if (channel != null) handoff.showLogo(logoView(channel));
        String scope = channel == null ? "iptv" : SingleConnectionDataSource.scopeForChannel(channel.id);
        Pipeline pipeline = newPlayer(url, live, currentHeaders, scope, false, recoveryAttempt);
        if (live) {
            long wall = System.currentTimeMillis();
            pipeline.load.beginFreshConnection();
            pipeline.load.carefulStart(FastStartPolicy.careful(wall, prefs.getLong("live_early_pause_at", 0)));
        }
        playing = pipeline;
        player = pipeline.player;
        playerView.setPlayer(player);
        pipeline.monitor = new PlaybackQualityMonitor(player, () -> playing == pipeline,
                QualityCatalog.open(this), qualityNamespace(channel));
        player.addListener(new MainPlayerListener(pipeline));
        player.addAnalyticsListener(new MainAnalytics(pipeline));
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
                + " reserveMs=" + pipeline.load.startupReserveMs(), null, null);
        showStatus(AheadText.loading(0, LiveCushion.lastNeedUs / 1000), true);
        handler.removeCallbacks(playbackTick);
        lastTickAt = now;
        watchedSince = 0;
        handler.postDelayed(playbackTick, 1000);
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
        String address;
        if (!channel.url.isEmpty()) {
            address = channel.url;
        } else {
            CredentialStore.Credentials login = providerCredentials.current();
            String ext = channel.ext.isEmpty() ? "ts" : channel.ext;
            try {
                address = login.base + "/live/" + URLEncoder.encode(login.user, "UTF-8") + "/"
                        + URLEncoder.encode(login.password, "UTF-8") + "/" + channel.id + "." + ext;
            } catch (java.io.UnsupportedEncodingException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        long now = System.currentTimeMillis();
        if (otherVersionChannel.equals(channel.id) && now < otherVersionUntil) {
            String other = LiveHlsPreference.isConvertedHls(address) ? LiveHlsPreference.toTs(address)
                    : LiveHlsPreference.toHls(address);
            if (!hlsBlocked(other, now)) address = other;
        }
        return address;
    }

    /** True when the source of this converted HLS address refused HLS within the last hour. */
    boolean hlsBlocked(String address, long now) {
        if (!LiveHlsPreference.isConvertedHls(address)) return false;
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
            JSONObject health = sourceHealth.copy().optJSONObject(copy.id);
            SourceQualityEvidence evidence = new SourceQualityEvidence(stats);
            if (health != null) evidence.historyDetails(health.optDouble("fps", 0), health.optLong("videoBitrate", 0),
                    health.optString("videoCodec", ""));
            SourceQualityPolicy.Picture picture = null;
            if (evidence.width > 0) {
                picture = new SourceQualityPolicy.Picture();
                picture.fps = evidence.fps;
                picture.bitrate = evidence.bitrate;
                picture.codec = evidence.codec;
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
        for (Channel channel : catalog) {
            if (channel.tunerScope.startsWith("import:")) SingleConnectionDataSource.setSourceLimit(channel.tunerScope, 1);
        }
    }

    String qualityNamespace(Channel channel) {
        if (channel != null && !channel.tunerScope.isEmpty()) return channel.tunerScope;
        CredentialStore.Credentials login = providerCredentials.current();
        try {
            return VodCatalog.hash(login.base + '\n' + login.user);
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
                .setConnectTimeoutMs(Reliability2525.LIVE_CONNECT_SECONDS * 1000)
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
        if (Reliability2525.capAt1080(Math.min(screen.heightPixels, screen.widthPixels),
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
        /** Where the text renderers' cues go: the captions view, newest first (J14). */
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
                liveEnded();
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
            if (pipeline == playing) codecWatchdog.finished("video:" + generation);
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
                restartSame();
                break;
            case BACKUP:
                backup();
                break;
            case RESTART_VIDEO:
                restartVideoDecoder();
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

    /** A failing live channel: its other version (HLS or TS) first, then another copy, else a reconnect. */
    void backup() {
        if (!currentLive || current == null) {
            restartSame();
            return;
        }
        long wall = System.currentTimeMillis();
        String other = LiveHlsPreference.isConvertedHls(currentAddress) ? LiveHlsPreference.toTs(currentAddress)
                : LiveHlsPreference.convertible(currentAddress) ? LiveHlsPreference.toHls(currentAddress) : null;
        if (other != null && !otherVersionChannel.equals(current.id) && !hlsBlocked(other, wall)) {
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
        PlaybackDiagnostics.event(this, "copy_return to=" + best.id, null, null);
        start(best, liveAddress(best), best.headers, true, C.TIME_UNSET, currentTitle, false);
    }

    /** The live stream ended: a planned cutoff after a calm stretch forgives the budget; then the policy's step. */
    void liveEnded() {
        long now = SystemClock.elapsedRealtime();
        long ahead = player == null ? 0 : aheadMs(player);
        if (Reliability2525.plannedCutoff(now, lastTroubleAt, startedAt)) recovery.forgiveCalmCutoff();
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
            int after = Reliability2525.retryAfterSeconds(retryAfter(io));
            long wall = System.currentTimeMillis();
            if (Reliability2525.busyRetryAllowed(status, after, wall, lastBusyRetryAt)) {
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
        stopPlayback();
        new CinemaUi.Confirm(this, "Could not play")
                .icon("warning")
                .message(message)
                .buttons("Back", channel != null ? "Retry channel" : "Try again")
                .onAction(() -> {
                    if (channel != null) tune(indexOf(channel.id));
                    // Saved recordings (local files) stay watchable; anything else asks the access check again.
                    else if (!url.startsWith("http") || accessAllowed()) playAddress(url, headers, live, position, title);
                })
                .focusAction()
                .show();
    }

    /** Stops playback and releases everything a start holds. */
    void stopPlayback() {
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
            connection.setConnectTimeout(Reliability2525.LIVE_CONNECT_SECONDS * 1000);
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
                && frameSignal(frame).healthyStill();
        frame.recycle();
        if (player != this.player || !handoff.active() || handoff.serial() != stamp) return;
        long now = SystemClock.elapsedRealtime();
        if (result != PixelCopy.SUCCESS) reveal(stamp, attempt, "copy_failed_" + result);
        else if (picture) reveal(stamp, attempt, "picture");
        else if (now >= deadline) reveal(stamp, attempt, "deadline");
        else handler.postDelayed(new ConfirmPictureRunnable(this, channel, player, stamp, deadline, playerView,
                now + 250, attempt + 1), 250);
    }

    /** FrameSignal over a 16 x 9 grid of the copied frame. */
    static FrameSignal frameSignal(Bitmap frame) {
        int[] pixels = new int[16 * 9];
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 16; x++) {
                pixels[y * 16 + x] = frame.getPixel(Math.min(frame.getWidth() - 1, frame.getWidth() * x / 16),
                        Math.min(frame.getHeight() - 1, frame.getHeight() * y / 9));
            }
        }
        return new FrameSignal(pixels, 16);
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
        warmPlayer = null;
        warmParts = null;
        warmIndex = -1;
        warmReady = false;
        warmChannel = null;
        releasePlayer();
        generation++;
        long now = SystemClock.elapsedRealtime();
        String title = tuned != null ? tuned.name : copy.name;
        if (!buffering.sameVisit(title)) {
            reportBuffering(buffering.finish(now));
            buffering.begin(title, now);
        }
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
        playing = parts;
        player = parts.player;
        playerView.setPlayer(player);
        parts.monitor = new PlaybackQualityMonitor(player, () -> playing == parts, QualityCatalog.open(this),
                qualityNamespace(copy));
        player.addListener(new MainPlayerListener(parts));
        player.addAnalyticsListener(new MainAnalytics(parts));
        player.setVolume(1f);
        player.setPlayWhenReady(true);
        PlaybackDiagnostics.event(this, "seamless_copy_switch adopted=" + copy.id, null, null);
    }

    void releaseWarmPlayer() {
        ExoPlayer old = warmPlayer;
        warmPlayer = null;
        warmParts = null;
        warmIndex = -1;
        warmReady = false;
        warmChannel = null;
        if (old != null) old.release();
    }

    // Source health (source_health: channel id -> SourceHealthPolicy.Stats fields)

    JSONObject healthRow(String source) {
        JSONObject all = sourceHealth.live();
        JSONObject row = all.optJSONObject(source);
        if (row == null) {
            row = new JSONObject();
            try {
                all.put(source, row);
            } catch (JSONException unreachable) {
                throw new IllegalStateException(unreachable);
            }
        }
        return row;
    }

    SourceHealthPolicy.Stats healthStats(String source) {
        JSONObject row = sourceHealth.copy().optJSONObject(source);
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
        synchronized (sourceHealth) {
            JSONObject row = healthRow(source);
            try {
                int streak = row.optInt("failureStreak", 0) + 1;
                row.put("failures", row.optInt("failures", 0) + 1)
                        .put("attempts", row.optInt("attempts", 0) + 1)
                        .put("failureStreak", streak)
                        .put("lastFailure", wall)
                        .put("lastAttempt", wall)
                        .put("quarantineUntil", SourceHealthPolicy.quarantineDeadline(streak, wall));
            } catch (JSONException unreachable) {
                throw new IllegalStateException(unreachable);
            }
            sourceHealth.changed();
        }
    }

    void recordSourceSuccess(String source, long startupMs, Format video) {
        long wall = System.currentTimeMillis();
        synchronized (sourceHealth) {
            JSONObject row = healthRow(source);
            try {
                double average = row.optDouble("avgStartupMs", 0);
                row.put("successes", row.optInt("successes", 0) + 1)
                        .put("attempts", row.optInt("attempts", 0) + 1)
                        .put("failureStreak", 0)
                        .put("lastAttempt", wall)
                        .put("avgStartupMs", average <= 0 ? startupMs : average * 0.7 + startupMs * 0.3);
                SourceVideoObservation.record(row, video, wall);
            } catch (JSONException unreachable) {
                throw new IllegalStateException(unreachable);
            }
            sourceHealth.changed();
        }
    }

    void recordDroppedFrames(String source, ExoPlayer exo) {
        DecoderCounters video = exo.getVideoDecoderCounters();
        if (video == null) return;
        video.ensureUpdated();
        int shown = video.renderedOutputBufferCount + video.droppedBufferCount;
        if (shown < 250) return;
        synchronized (sourceHealth) {
            JSONObject row = healthRow(source);
            try {
                row.put("droppedRatio", (double) video.droppedBufferCount / shown);
            } catch (JSONException unreachable) {
                throw new IllegalStateException(unreachable);
            }
            sourceHealth.changed();
        }
    }

    // Buffering reports, pause causes, the daily scorecard

    /** A counted pause (BufferingTracker): its likely cause, the scorecard, the source's rebuffers, the weak Wi-Fi tip. */
    void countedPause(long pauseMs) {
        long wall = System.currentTimeMillis();
        SpeedTest.Result internet = SpeedTest.recent(SpeedTest.decode(prefs.getString(SpeedTestPanel.HISTORY_KEY, "")), wall);
        Format video = player == null ? null : player.getVideoFormat();
        PauseCause.Verdict verdict = PauseCause.classify(arrival.ratio(), internet == null ? -1 : internet.down,
                internet == null ? -1 : wall - internet.at, video == null ? 0 : video.height,
                RecordingService.busy() ? "a recording" : "");
        scorecard.pause(DailyScorecard.dayKey(wall, TimeZone.getDefault()), pauseMs, verdict.kind);
        saveScorecard();
        if (current != null) {
            synchronized (sourceHealth) {
                JSONObject row = healthRow(current.id);
                try {
                    row.put("rebuffers", row.optInt("rebuffers", 0) + 1).put("lastRebuffer", wall);
                } catch (JSONException unreachable) {
                    throw new IllegalStateException(unreachable);
                }
                sourceHealth.changed();
            }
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
        if (scorecard != null) prefs.edit().putString("daily_scorecard", scorecard.encode()).apply();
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
        if (Reliability2525.afterStandby(stoppedAt, SystemClock.elapsedRealtime())) {
            CancellableLiveDataSource.forgetAddresses();
            CancellableLiveDataSource.freshConnections();
        }
        int index = indexOf(channel.id);
        if (index < 0 || !accessAllowed() || !kidsAllow(lineup.get(index), () -> tune(index))) return;
        selected = index;
        startChannel(lineup.get(index), true);
    }

    // Changing channels (J12)

    QuickTuneStrip quickTune;
    /** Digits typed with the number keys, and where they show. */
    final StringBuilder typedDigits = new StringBuilder();
    TextView typedNumber;
    final Runnable digitsDone = () -> tuneTypedNumber();
    /** CH+/CH- settle: the channel starts once the presses stop. */
    final Runnable flipSettled = () -> {
        if (selected >= 0 && selected < lineup.size()
                && (player == null || tuned == null || !lineup.get(selected).id.equals(tuned.id))) tune(selected);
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
        ArrayList<String> numbers = new ArrayList<>(), names = new ArrayList<>();
        for (Channel channel : lineup) {
            numbers.add(channel.number);
            names.add(channel.name);
        }
        int index = ChannelNumbers.indexFor(ChannelNumbers.forLineup(numbers, names), typed);
        if (index < 0) {
            notice("Channel " + typed + " isn't in your lineup.");
            return;
        }
        tune(index);
    }

    /** The last channel: the newest recent channel other than the one watched. */
    void lastChannel() {
        String here = tuned != null ? tuned.id : selected >= 0 && selected < lineup.size() ? lineup.get(selected).id : "";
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

    /** The quick-tune strip: the channel watched, then the recent ones, with their logos. */
    void showQuickTune(int direction) {
        String here = tuned != null ? tuned.id : selected >= 0 && selected < lineup.size() ? lineup.get(selected).id : "";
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

    // ---- Around playback (J13-J17) ----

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
        String watching = tuned != null ? tuned.number + "  " + tuned.name : currentTitle;
        new SettingsPanel(this, "Playback options", watching.isEmpty() ? "Nothing playing" : watching,
                new SettingsPanel.Item("Captions", captionSummary(), () -> showCaptionOptions()),
                new SettingsPanel.Item("Picture", "Fill the screen: " + pictureValue("auto_fill_borders")
                        + " · Match frame rate: " + pictureValue("match_frame_rate"), () -> showPictureOptions()),
                new SettingsPanel.Item("Multiview", paneFrame == null ? "Watch two channels side by side"
                        : "Open · " + paneChannel.name, () -> showMultiview()),
                new SettingsPanel.Item("Stream info", "What is playing and how it arrives", () -> showStreamInfo()));
    }

    /** The options page showing now; its rows rebuild it after a change, so values stay current. */
    SettingsPanel optionsPanel;

    void reopen(Runnable show) {
        if (optionsPanel != null) optionsPanel.dialog.dismiss();
        show.run();
    }

    // Stream info and save picture (J13)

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
        Channel channel = current != null ? current
                : selected >= 0 && selected < lineup.size() ? lineup.get(selected) : null;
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
                    QualitySurvey.shape(video.width, video.height, video.pixelWidthHeightRatio,
                            lastBorders != null && lastBorders.usable ? lastBorders.horizontal : -1f,
                            lastBorders != null && lastBorders.usable ? lastBorders.vertical : -1f),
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

    // Captions and speech captions (J14)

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

    // Picture: frame rate, resolution, borders (J15)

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
        String shape = QualitySurvey.shape(video.width, video.height, video.pixelWidthHeightRatio,
                lastBorders != null && lastBorders.usable ? lastBorders.horizontal : -1f,
                lastBorders != null && lastBorders.usable ? lastBorders.vertical : -1f);
        return "Fill the screen automatically · " + shape + (borderZoom.current() > 1f
                ? String.format(java.util.Locale.US, " · zoomed %.2f×", borderZoom.current()) : " · not zoomed")
                + (borderZoom.topAnchored() ? " from the top (ticker below)" : "");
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

    void aroundPlayback(Pipeline pipeline, long now) {
        ExoPlayer exo = pipeline.player;
        if (aroundGeneration != generation) {
            aroundGeneration = generation;
            measuredFps = 0;
            fpsFromPosition = -1;
            borderZoom.reset();
            zoomPicture(1f, false);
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
            if (!mainPaneLabel.getText().toString().equals(tuned != null ? tuned.number + "  " + tuned.name : currentTitle)) {
                layoutPanes();
            }
            exo.setVolume(leftActive ? 1f : 0f);
        }
        TimeshiftStore store = timeshiftStore;
        if (store != null) observeTimeshift(store, exo, now);
    }

    // Multiview (J16)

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
        mainPaneLabel.setText(tuned != null ? tuned.number + "  " + tuned.name : currentTitle);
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

    // Pause live TV and rewind (J17)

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
        int index = tuned == null ? -1 : indexOf(tuned.id);
        if (index < 0 || !accessAllowed() || !kidsAllow(lineup.get(index), () -> tune(index))) return;
        selected = index;
        startChannel(lineup.get(index), false);
        hideStatus();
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

    // ---- Stream check and quality scan (J18-J19) ----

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
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        int inset = getResources().getDimensionPixelSize(R.dimen.mg_tv_inset_horizontal);
        panel.setPadding(inset, dp(28), inset, dp(22));
        outer.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        panel.addView(CinemaUi.eyebrow(this, "Troubleshooting"));
        panel.addView(CinemaUi.heading(this, "Stream check", 26));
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
        JSONObject backups;
        try {
            backups = new JSONObject(prefs.getString("smart_backups", "{}"));
        } catch (Exception unreadable) {
            backups = new JSONObject();
        }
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
            row.setOnClickListener(v -> tune(index));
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

    /** The open movies & series browser; null while none is open. */
    VodBrowser vod;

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
        long chosen = vod.takeStart();
        if (!accessAllowed()) return;
        // J43 joins here: for a profile linked to household Kids controls KidsAccessController.allow
        // decides next, retrying this start once it allows.
        String source;
        try {
            source = origin.stream(item, item.isEpisode);
        } catch (Exception refused) {
            notice(refused.getMessage());
            return;
        }
        long saved;
        try {
            saved = Math.max(0, getSharedPreferences("mgtv_vod_resume", MODE_PRIVATE).getLong(
                    vodResumeKey(origin.namespace, profiles.activeId(), episode, item.id),
                    item.resumePosition));
        } catch (ClassCastException unreadable) {
            saved = 0;
        }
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
        // J36, next wave: the player starts source here from resumeAt (vod.hideForPlayback(),
        // progress under vodResumeKey and vod.saveProgress, Up next, vod.returnFromPlayback(item)).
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
     * Gives poster memory back when the TV runs low: the browser's own posters, and the shared
     * cache down to half, or all of it once memory is critical or the app is in the background.
     */
    void trimVodArtwork(int level) {
        if (vod != null) vod.trimArtworkMemory();
        VodPosterCache.trimShared(level == TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_MODERATE
                ? 0 : VodPosterCache.SHARED_MEMORY / 2);
    }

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

    /** How often household approvals are checked again while the activity is started. */
    static final long FAMILY_REFRESH_MS = 5 * 60_000L;

    KidsHub kidsHub;
    FamilyParentPanel familyControls;

    /** The parent hub for Kids (J41). */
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

    /** Manage Kids Access: the household's requests, approvals and limits (J42). */
    void showFamilyControls() {
        if (familyControls != null) return;
        familyControls = new FamilyParentPanel(this, HouseholdClient.get(this),
                new ProviderCatalog(this, providerSourceIdentity()), () -> {
            familyControls = null;
            if (!isDestroyed()) refreshHouseholdApprovals("family");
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
     * channels join its household approvals, blocked and pending ones leave them, and blocked
     * ones are kept from every child profile. A source changed meanwhile drops the sets.
     */
    void lambdaApplyKidsSets(String region, Set allowed, Set blocked, Set pending) {
        if (!region.equals(providerSourceIdentity())) return;
        Set<String> approved = profiles.approved(profiles.activeId(), "channels");
        for (Object id : allowed) approved.add((String) id);
        approved.removeAll(blocked);
        approved.removeAll(pending);
        Set<String> adult = new HashSet<>();
        for (Object id : blocked) adult.add((String) id);
        prefs.edit().putStringSet("adult_channel_ids", adult).apply();
        profiles.applyHouseholdApprovals(profiles.activeId(), "channels", approved);
        householdApprovalsChanged();
    }

    /**
     * Household approvals changed: family approvals are matched against the current provider
     * source and the lineup is filtered again.
     */
    void householdApprovalsChanged() {
        prefs.edit().putString("profile_family_source", providerSourceIdentity()).apply();
        loadLineup();
        renderGuide();
        if (vod != null) vod.permissionsChanged();
    }

    // ---- Settings and tools (J46-J50, J55) ----

    // ---- Transfer, sync, phone remote (J51-J54) ----

    // ---- Keys, dialogs and shared helpers ----

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) lastInteraction = SystemClock.elapsedRealtime();
        if (event.getAction() == KeyEvent.ACTION_DOWN && idleScanner != null && idleScanner.running()) IdleQualityScanner.yieldToViewing();
        if (consumeWakeKey(event)) return true;
        if (vod != null && vod.ownsRemote()) return !vod.onScreen() || super.dispatchKeyEvent(event);
        if (playbackKey(event)) return true;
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
