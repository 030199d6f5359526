/*
 * Runs background quality scans through JobScheduler. schedule registers one persisted periodic
 * job that needs an idle device and an unmetered network, and onStartJob rechecks preferences and
 * device state before it builds the stream list on a worker thread. entries collects IPTV,
 * network-tuner and imported channels in viewing-rank order, removes any with a duplicate catalog
 * key, and hands them to an IdleQualityScanner that writes to QualityCatalog. The generation
 * counter and the stopped flag are shared by the worker thread, the main-thread posts and the
 * scanner callbacks, and they turn every older callback into a no-op after a stop or restart.
 */
package com.lanmelix.mgtv;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QualityScanJob extends JobService {
    /**
     * Fixed job id; schedule, cancel and the pending-job lookup all match on it.
     */
    static final int ID = 238700;
    /**
     * Preference key for a JSON array of channel ids that viewingRank appends after the ranked
     * channels.
     */
    static final String PRIORITY_IDS = "quality_priority_ids";
    /**
     * Static, so every job instance sees whether the app is in front; permitted refuses to run
     * while it is set.
     */
    private static volatile boolean foreground;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile IdleQualityScanner scanner;
    private volatile boolean stopped;
    /**
     * Bumped on every start, stop and destroy; callbacks capture the value they began with and do
     * nothing once it has moved on.
     */
    private volatile int generation;

    static void foreground(boolean active) {
        foreground = active;
        // Coming to the foreground also asks the scanner class to give way to viewing.
        if (active) IdleQualityScanner.yieldToViewing();
    }

    static void schedule(Context context) {
        SharedPreferences preferences = SplitPreferences.of(context);
        JobScheduler jobs = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobs == null) return;
        // With auto-scan turned off, any registered job is cancelled instead of scheduled.
        if (!preferences.getBoolean("quality_auto_scan", true)) {
            jobs.cancel(ID);
            return;
        }
        // Leaves an already pending job alone, so repeated calls do not register it again and
        // restart its period.
        for (JobInfo pending : jobs.getAllPendingJobs()) if (pending.getId() == ID) return;
        try {
            // Fifteen minutes is JobScheduler's minimum periodic interval; the outcome is recorded
            // as text in the quality_scan preferences.
            int result = jobs.schedule(new JobInfo.Builder(ID,
                    new ComponentName(context, QualityScanJob.class))
                    .setPeriodic(15L * 60_000L)
                    .setRequiresDeviceIdle(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setPersisted(true)
                    .build());
            context.getSharedPreferences("quality_scan", MODE_PRIVATE).edit()
                    .putString("background_schedule", result == JobScheduler.RESULT_SUCCESS
                            ? "Scheduled: idle device and unmetered network required"
                            : "Background scheduling unavailable").apply();
        } catch (RuntimeException ignored) {
            // Building or scheduling can throw, for example when setPersisted lacks the
            // boot-completed permission, and that case records the same unavailable status.
            context.getSharedPreferences("quality_scan", MODE_PRIVATE).edit()
                    .putString("background_schedule", "Background scheduling unavailable").apply();
        }
    }

    /**
     * Every condition must hold: not stopped, app not in the foreground, screen not interactive,
     * no recording busy, auto-scan on, no pending source setup, no server URL stored, and the
     * active profile not a child; the scanner's idle callback rechecks all of them.
     */
    private boolean permitted() {
        SharedPreferences preferences = SplitPreferences.of(this);
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        return !stopped && !foreground && power != null && !power.isInteractive() && !RecordingService.busy() &&
                preferences.getBoolean("quality_auto_scan", true) &&
                !preferences.getBoolean("source_setup_pending", false) &&
                preferences.getString("mgtv_server_url", "").isEmpty() &&
                !new UserProfiles(preferences).isChild();
    }

    @Override public boolean onStartJob(JobParameters params) {
        stopped = false;
        // Each start takes a new generation, and the lambdas below compare their captured run
        // against it.
        final int run = ++generation;
        // Returning false tells JobScheduler that no work is pending, so no jobFinished call
        // follows.
        if (!permitted()) return false;
        PlaybackDiagnostics.event(this, "quality_background_job_started", null, null);
        // Setup reads preferences and credentials off the main thread; returning true below keeps
        // the job open until jobFinished is called.
        new Thread(() -> {
            try {
                if (!HouseholdClient.get(this).cachedAccessReady()) {
                    // Without cached access the run ends at once, and the periodic schedule brings
                    // the next attempt.
                    main.post(() -> { if (!stopped && run == generation) jobFinished(params, false); });
                    return;
                }
                List<IdleQualityScanner.Entry> entries = entries(this);
                // A stop that arrives while the list is built discards the result before any
                // scanner is created.
                if (stopped || run != generation) return;
                IdleQualityScanner next = new IdleQualityScanner(
                        getSharedPreferences("quality_scan", MODE_PRIVATE), QualityCatalog.open(this),
                        new IdleQualityScanner.Host() {
                            @Override public void changed() {
                                main.post(() -> {
                                    // Finishes only once the scanner current for this run has
                                    // stopped running: it saves that scanner's status, closes it
                                    // and releases the job.
                                    if (!stopped && run == generation && scanner != null && !scanner.running()) {
                                        getSharedPreferences("quality_scan", MODE_PRIVATE).edit()
                                                .putString("background_status", scanner.status()).apply();
                                        PlaybackDiagnostics.event(QualityScanJob.this,
                                                "quality_background_job_finished", null, null);
                                        scanner.close();
                                        scanner = null;
                                        jobFinished(params, false);
                                    }
                                });
                            }

                            @Override public boolean idle() {
                                // Lets the scanner continue only while this run is current, every
                                // permitted condition holds and the household client allows a
                                // start.
                                return run == generation && permitted() && HouseholdClient.get(QualityScanJob.this).canStart();
                            }
                        });
                // Installs the scanner on the main thread, where onStopJob also clears it, so a
                // stop that came first closes the new scanner instead of leaving it open.
                main.post(() -> {
                    if (stopped || run != generation) { next.close(); return; }
                    scanner = next;
                    // If start returns false, the run ends at once and the scanner is closed.
                    if (!next.start(entries, true)) {
                        scanner = null;
                        next.close();
                        jobFinished(params, false);
                    }
                });
            } catch (Exception ignored) {
                // Any setup failure, such as malformed stored JSON or an unavailable catalog key,
                // ends this run with an unavailable event.
                main.post(() -> {
                    if (!stopped && run == generation) {
                        PlaybackDiagnostics.event(this, "quality_background_job_unavailable", null, null);
                        jobFinished(params, false);
                    }
                });
            }
        }, "MGTV-quality-job-setup").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // Setting stopped and advancing generation first makes any worker in flight or posted
        // callback drop its work.
        stopped = true;
        generation++;
        IdleQualityScanner old = scanner;
        scanner = null;
        if (old != null) old.close();
        PlaybackDiagnostics.event(this, "quality_background_job_stopped", null, null);
        // False asks JobScheduler not to reschedule this stopped execution; the periodic job keeps
        // its own schedule.
        return false;
    }

    @Override public void onDestroy() {
        // Repeats the onStopJob teardown so that destroying the service also closes any scanner.
        stopped = true;
        generation++;
        IdleQualityScanner old = scanner;
        scanner = null;
        if (old != null) old.close();
        super.onDestroy();
    }

    /**
     * Ranks channels by viewing history and their Smart Backup alternates,
     * then appends the stored priority ids that are not ranked yet.
     */
    static Map<String, Integer> viewingRank(SharedPreferences preferences) {
        try {
            List<String> recents = new ArrayList<>();
            // A non-string entry becomes an empty string, which the policy skips.
            JSONArray stored = new JSONArray(preferences.getString("recent_channels", "[]"));
            for (int i = 0; i < stored.length(); i++) recents.add(stored.optString(i, ""));
            Map<String, List<String>> backups = new HashMap<>();
            JSONObject stored2 = new JSONObject(preferences.getString("smart_backups", "{}"));
            for (Iterator<String> keys = stored2.keys(); keys.hasNext();) {
                String primary = keys.next();
                // Primaries whose value is not an array are skipped.
                JSONArray replacements = stored2.optJSONArray(primary);
                if (replacements == null) continue;
                List<String> closure = new ArrayList<>();
                for (int i = 0; i < replacements.length(); i++) closure.add(replacements.optString(i, ""));
                backups.put(primary, closure);
            }
            Map<String, Integer> rank = QualityScanPolicy.viewingRank(
                    preferences.getString("last_channel", ""), recents,
                    preferences.getStringSet("favorites", Collections.emptySet()), backups);
            JSONArray priority = new JSONArray(preferences.getString(PRIORITY_IDS, "[]"));
            Map<String, Integer> prioritized = new LinkedHashMap<>(rank);
            for (int i = 0; i < priority.length(); i++) {
                String id = priority.optString(i, "");
                // Priority ids take the next free rank, so they follow every watched channel and
                // backup; with three ids already ranked, the first new priority id gets 3.
                if (!id.isEmpty() && !prioritized.containsKey(id)) prioritized.put(id, prioritized.size());
            }
            return prioritized;
        } catch (Exception error) {
            // Malformed stored JSON gives an empty rank, which leaves prioritize with the catalog
            // order unchanged.
            return Collections.emptyMap();
        }
    }

    /**
     * Builds the scan list from three sources in turn: IPTV channels, enabled network tuners, then
     * imported sources. The identities set drops any stream whose catalog key was already
     * selected, and malformed stored data makes the method throw.
     */
    static List<IdleQualityScanner.Entry> entries(Context context) throws Exception {
        SharedPreferences preferences = SplitPreferences.of(context);
        CredentialStore credentialStore = ProviderCredentials.open(context, preferences);
        credentialStore.initialize();
        CredentialStore.Credentials credentials = credentialStore.current();
        // The namespace separates catalog keys by provider base and user, so evidence for
        // different accounts stays apart.
        String namespace = VodCatalog.hash(credentials.base + '\n' + credentials.user);
        String watch = credentials.base + "/live/" + URLEncoder.encode(credentials.user, "UTF-8") + "/" +
                URLEncoder.encode(credentials.password, "UTF-8") + "/";
        List<IdleQualityScanner.Entry> selected = new ArrayList<>();
        Set<String> identities = new HashSet<>();
        UserProfiles profiles = new UserProfiles(preferences);
        // Applies the stored connection budget, default 1, before any stream is queued.
        SingleConnectionDataSource.setConnectionLimit(preferences.getInt("connection_budget", 1));
        if (preferences.getBoolean("iptv_enabled", true) && !credentials.base.isEmpty()) {
            JSONArray array = new JSONArray(preferences.getString("channels", "[]"));
            List<JSONObject> channels = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject channel = array.optJSONObject(i);
                if (channel != null) channels.add(channel);
            }
            // Scan in viewing order rather than catalog order.
            List<JSONObject> prioritizedChannels = QualityScanPolicy.prioritize(
                    channels, channel -> channel.optString("id"), viewingRank(preferences));
            JSONArray ordered = new JSONArray(prioritizedChannels);
            for (int i = 0; i < ordered.length(); i++) {
                JSONObject channel = ordered.optJSONObject(i);
                if (channel == null) continue;
                String id = channel.optString("id");
                // Channels with no id, or blocked by the active profile, are left out.
                if (id.isEmpty() || !profiles.allowsChannel(id)) continue;
                // An empty or missing ext falls back to ts, so id 101 becomes the watch prefix
                // plus "101.ts".
                String uri = watch + id + "." + (channel.optString("ext", "ts").isEmpty()
                        ? "ts" : channel.optString("ext", "ts"));
                String identity = QualityCatalog.key(namespace, uri);
                if (identities.add(identity)) selected.add(new IdleQualityScanner.Entry(identity, uri, "iptv"));
            }
        }
        JSONArray tuners = new JSONArray(preferences.getString("network_tuners", "[]"));
        for (int i = 0; i < tuners.length(); i++) {
            JSONObject tuner = tuners.optJSONObject(i);
            if (tuner == null || !tuner.optBoolean("enabled", true) ||
                    !tuner.optString("id").matches("[A-F0-9]{8}")) continue;
            String scope = "tuner:" + tuner.optString("id");
            // Each tuner's source limit comes from its capacity, default 1.
            SingleConnectionDataSource.setSourceLimit(scope, tuner.optInt("capacity", 1));
            JSONArray channels = tuner.optJSONArray("channels");
            if (channels == null) continue;
            URI configured = new URI(NetworkTunerClient.base(tuner.optString("base")));
            // At most 4096 channels are considered for each tuner.
            for (int channelIndex = 0; channelIndex < Math.min(channels.length(), 4096); channelIndex++) {
                JSONObject channel = channels.optJSONObject(channelIndex);
                if (channel == null) continue;
                String channelId = channel.optString("id");
                String uri = channel.optString("url");
                try {
                    URI parsed = new URI(uri);
                    String hostedId = scope + ":" + channel.optString("number");
                    // A channel is accepted only when its id equals the scope, a colon and its
                    // number, the profile allows it, and its URL is http or https with no user
                    // info on the configured tuner's host.
                    if (channelId.equals(hostedId) &&
                            profiles.allowsChannel(channelId) && parsed.getHost() != null &&
                            parsed.getHost().equalsIgnoreCase(configured.getHost()) && parsed.getUserInfo() == null &&
                            Arrays.asList("http", "https").contains(parsed.getScheme())) {
                        String identity = QualityCatalog.key(namespace, uri);
                        if (identities.add(identity)) selected.add(new IdleQualityScanner.Entry(identity, uri, scope));
                    }
                } catch (URISyntaxException ignored) {}
            }
        }
        // getJSONArray, getJSONObject and getString throw on a missing field, so one malformed
        // import makes the whole method throw.
        JSONArray imports = new ImportedSources(context).read().getJSONArray("sources");
        for (int s = 0; s < imports.length(); s++) {
            JSONObject source = imports.getJSONObject(s);
            String scope = "import:" + source.getString("id");
            SingleConnectionDataSource.setSourceLimit(scope, 1);
            JSONArray array = source.getJSONArray("channels");
            for (int i = 0; i < array.length(); i++) {
                JSONObject channel = array.getJSONObject(i);
                String id = channel.getString("id");
                // Imported ids must begin with their own source's scope prefix.
                if (!id.startsWith(scope + ":") || !profiles.allowsChannel(id)) continue;
                String uri = SourceInput.http(channel.getString("url")).toString();
                // Imported streams are keyed by their source scope instead of the provider
                // namespace.
                String identity = QualityCatalog.key(scope, uri);
                if (identities.add(identity)) selected.add(new IdleQualityScanner.Entry(identity, uri, scope));
            }
        }
        return selected;
    }
}
