/*
 * Gates Kids playback so that content plays only while it is covered by a time allocation from the
 * household service. A static single-thread control executor runs all network passes (allocate,
 * prepare, usage, reconcile, finish) and blocking saves, while a second single-thread disk
 * executor writes session state. One lock guards the session state and the selection fields shared
 * by the main thread and both executors, and results reach the host through a main-thread handler.
 * Construction loads saved state in the background, after which a 500 ms tick samples playback,
 * saves changes, stops playback when time ends and schedules network passes. allow selects
 * content, finishViewing closes the current view, and close stops the tick and writes a final
 * snapshot.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is bound to a local profile, household, profile and device; matches lets callers
 * reuse it until close sets closed.
 */
final class KidsAccessController {
    /**
     * Callbacks into the playing screen. Background results reach them through main.post, and tick
     * calls them directly on the main thread. The retry runnable passed to blocked and
     * stopForLimit sends a parent request in most calls and is null where none is offered;
     * reconnect restarts authorization.
     */
    interface Host {
        boolean active();
        boolean viewingExpected();
        KidsPlaybackMeter.Sample sample();
        void blocked(String reason, Runnable retry, Runnable reconnect);
        void stopForLimit(String reason, Runnable retry, Runnable reconnect);
        void stopForSwitch();
        void pauseForFinish();
        void confirmViewExit(Runnable confirmed);
        void warning(int minutes);
    }

    /**
     * Identity of one playable item, validated on construction; key joins source, kind and id with
     * colons and is the unit the session approves and revokes.
     */
    static final class Content {
        final String source, kind, id, title, key, seriesId;
        String category = "";
        Content(String source, String kind, String id, String title) {
            this(source, kind, id, title, "");
        }

        Content(String source, String kind, String id, String title, String seriesId) {
            // The source must be exactly 32 lowercase hex characters, the kind one of the four
            // listed, and the id 1 to 120 characters from letters, digits and ._:-; anything else
            // throws before a key is built.
            if (source == null || !source.matches("[a-f0-9]{32}")
                    || !Arrays.asList("channel", "movie", "episode", "series").contains(kind)
                    || id == null || !id.matches("[A-Za-z0-9._:-]{1,120}")) {
                throw new IllegalArgumentException("Content identity could not be verified");
            }
            this.source = source;
            this.kind = kind;
            this.id = id;
            // A null title becomes a fixed placeholder, and longer titles are cut to their first
            // 160 characters.
            this.title = title == null ? "Approved content" : title.length() > 160
                    ? title.substring(0, 160) : title;
            this.key = source + ":" + kind + ":" + id;
            this.seriesId = seriesId != null ? seriesId : "";
            // A series id is accepted only on an episode, and then both the series id and the
            // episode id must be 1 to 20 digits; for example kind "movie" with series "7" throws.
            if (!this.seriesId.isEmpty()
                    && (!"episode".equals(kind) || !this.seriesId.matches("[0-9]{1,20}")
                    || !id.matches("[0-9]{1,20}"))) {
                throw new IllegalArgumentException("Episode identity could not be verified");
            }
        }

        /**
         * Mutates this object and returns it for chaining; the value is trimmed, cut to 120
         * characters, and null becomes empty, so json leaves the field out.
         */
        Content withCategory(String value) {
            category = value == null ? "" : value.trim().length() > 120
                    ? value.trim().substring(0, 120) : value.trim();
            return this;
        }

        /**
         * Episodes of one series share the group source:series:seriesId, so moving between them is
         * not treated as leaving the view; any other item is its own group, its key.
         */
        String groupHint() {
            return seriesId.isEmpty() ? key : source + ":series:" + seriesId;
        }

        /**
         * seriesId is always sent, possibly empty, while category is sent only when set.
         */
        JSONObject json() throws JSONException {
            JSONObject value = new JSONObject()
                    .put("source", source).put("kind", kind)
                    .put("id", id).put("title", title)
                    .put("seriesId", seriesId);
            if (!category.isEmpty()) value.put("category", category);
            return value;
        }
    }

    /**
     * Static, so every controller shares this one thread and its network passes, finishing and
     * final saves run strictly in submission order; the daemon flag lets the process exit with
     * tasks queued.
     */
    private static final ExecutorService CONTROL = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "MG-Kids-control");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Separate from CONTROL so saves do not wait behind network calls; durable blocks the control
     * thread on this executor for up to 8 seconds.
     */
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "MG-Kids-usage");
        thread.setDaemon(true);
        return thread;
    });

    final String localProfile, household, profile, device;
    private final Activity activity;
    private final HouseholdClient account;
    private final Host host;
    /**
     * Turns each warning level reported by the service into a minute count for host.warning; used
     * only on the main thread, inside notice.
     */
    private final KidsTimeWarnings warnings = new KidsTimeWarnings();
    private final KidsSessionPersistence persistence;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Held only for short field updates and reads; it is never held while a network call runs or
     * while durable waits for the disk executor.
     */
    private final Object lock = new Object();
    /**
     * Per-instance aliases of the shared static executors.
     */
    private final ExecutorService network = CONTROL, disk = DISK;
    /**
     * Runs on the main thread after a network pass finds the wanted content allowed for the same
     * intent; cleared once taken so it runs once.
     */
    private Runnable retry;
    /**
     * Null until initialize loads it; ready is set in the same locked step, so code that checks
     * ready first may use state.
     */
    private KidsPlaybackSession state;
    /**
     * Current boot identifier; work closes allocations recorded under another boot, and adopt
     * stamps new allocations with it.
     */
    private String boot = "";
    /**
     * Revision of the last completed asynchronous save; persist does nothing while
     * state.revision() still equals it.
     */
    private long persistedRevision = -1L;
    private Content content;
    /**
     * Generation counter raised when the selection changes or a view finishes; results of a
     * network pass started under an older value are dropped on the main thread.
     */
    private int intent;
    /**
     * Elapsed time of the last network pass start; tick waits 5 seconds after it, or 15 seconds
     * while blocked.
     */
    private long lastNetworkMs;
    /**
     * networkPending allows one work pass at a time and diskPending one asynchronous save;
     * criticalWrite makes persist skip while a blocking durable write of a chosen snapshot is in
     * progress.
     */
    private boolean ready, initializing, networkPending, diskPending, blocked, criticalWrite;
    /**
     * Volatile because it is read without the lock by tick, background tasks and matches.
     */
    private volatile boolean closed;
    /**
     * startRequested keeps tick scheduling work until content starts; requestPending allows one
     * parent request in flight; pollApproval keeps tick polling while a parent decides.
     */
    private boolean startRequested, requestPending, pollApproval;
    /**
     * Last content approved to play, with its view session id and group; a non-empty view means
     * moving to other content must queue a finish for it.
     */
    private Content playingContent;
    private String playingView = "", playingGroup = "";
    /**
     * Key the user agreed to switch to, so the second allow call made from the confirmation skips
     * the dialog.
     */
    private String confirmedExit = "";
    /**
     * Copied from the host every tick and set when allow approves; work treats it, or
     * startRequested, as the reason to keep allocations open.
     */
    private volatile boolean viewExpected;

    KidsAccessController(Activity activity, SharedPreferences preferences, HouseholdClient account,
            String localProfile, String household, String profile, String device, Host host) {
        this.activity = activity;
        this.account = account;
        this.localProfile = localProfile;
        this.household = household;
        this.profile = profile;
        this.device = device;
        this.host = host;
        persistence = new KidsSessionPersistence(KidsAllowancePreferences
                .session(preferences, household, profile, device));
        // Loading is asynchronous; until it finishes, allow only records the wanted content and
        // returns false, and the posted work call after loading picks it up.
        initialize();
    }

    boolean matches(String localProfile, String household, String profile, String device) {
        // Also false once closed, so a closed controller is never reused.
        return this.localProfile.equals(localProfile) && this.household.equals(household)
                && this.profile.equals(profile) && this.device.equals(device) && !closed;
    }

    boolean canResumeCurrent() {
        synchronized (lock) {
            // True only after loading, with no view finish pending and the session allowing
            // playback at the current elapsed time.
            return ready && !state.pendingViewFinish()
                    && state.allowed(SystemClock.elapsedRealtime());
        }
    }

    boolean resumeCurrent(Runnable retry) {
        Content value;
        synchronized (lock) {
            value = playingContent;
        }
        // Re-runs the full allow path, including the exit confirmation, for the last approved
        // content; false when nothing has been approved.
        return value != null && allow(value, retry);
    }

    /**
     * Used as the reconnect action: with state loaded it starts a network pass, otherwise it
     * retries the load, which returns early if a load is already running.
     */
    private void retryAuthorization() {
        boolean existing;
        synchronized (lock) {
            startRequested = true;
            existing = ready;
        }
        if (existing) work();
        else initialize();
    }

    /**
     * Marks polling so tick keeps calling work while a parent decides, then starts a pass at once.
     */
    void waitForApproval() {
        synchronized (lock) {
            pollApproval = true;
            startRequested = true;
        }
        work();
    }

    /**
     * Stores the callback without contacting the network; the next successful pass for the same
     * intent runs it.
     */
    void retryWhenReady(Runnable value) {
        synchronized (lock) {
            retry = value;
            startRequested = true;
        }
    }

    void observeNow() {
        synchronized (lock) {
            // Feeds the host's current sample into the session only after loading; persist then
            // saves if the revision changed.
            if (ready) state.sample(host.sample());
        }
        persist();
    }

    void finishViewing(Runnable saved) {
        finishViewing(saved, false);
    }

    /**
     * Samples and pauses before the lock so the time just played is counted and saved before the
     * view is closed.
     */
    void finishViewing(Runnable saved, boolean keepChapter) {
        observeNow();
        host.pauseForFinish();
        synchronized (lock) {
            // With keepChapter and a series group such as "src:series:7", the view stays open and
            // playingContent, view and group are kept for the next episode; otherwise the view is
            // finished and its id queued under the group or the key.
            boolean sameSeries = keepChapter && playingGroup.contains(":series:");
            if (state != null) {
                if (!sameSeries) {
                    state.finishSelectedView();
                    if (playingContent != null && !playingView.isEmpty()) {
                        state.queueFinish(playingGroup.isEmpty() ? playingContent.key : playingGroup,
                                playingView);
                    }
                }
                state.select("");
            }
            content = null;
            retry = null;
            if (!sameSeries) {
                playingContent = null;
                playingView = "";
                playingGroup = "";
            }
            startRequested = false;
            // Raising intent stops any network pass in flight from running the cleared retry or
            // showing stale results.
            intent++;
        }
        // Writes the closed view durably, reports saved to the host, then settles queued finishes
        // and closes each remaining allocation on the service.
        network.execute(() -> {
            try {
                List<KidsPlaybackSession.Entry> settled;
                Map<String, String> views;
                synchronized (lock) {
                    if (state == null) {
                        // Without loaded state there is nothing to write, so the caller is still
                        // let through.
                        main.post(() -> { if (!closed && host.active()) saved.run(); });
                        return;
                    }
                    // Set before taking the snapshot so an asynchronous persist cannot start
                    // between the snapshot and the blocking write.
                    criticalWrite = true;
                    settled = state.snapshot();
                    views = state.pendingViews();
                }
                try {
                    durable(settled, views);
                } finally {
                    synchronized (lock) { criticalWrite = false; }
                }
                // saved runs once the local write succeeds; later network failures still lead to
                // the blocked message below.
                main.post(() -> { if (!closed && host.active()) saved.run(); });
                settleFinishedViews();
                synchronized (lock) { settled = state.snapshot(); }
                // Each allocation is reported with its used time and close set, then removed and
                // saved, one by one, so a failure midway keeps the rest for a later pass.
                for (KidsPlaybackSession.Entry item : settled) {
                    account.request("family/usage", new JSONObject()
                            .put("profile", profile).put("id", item.allocation.id)
                            .put("playedMs", item.allocation.usedMs).put("close", true));
                    remove(item.allocation.id);
                }
            } catch (Exception ignored) {
                // Any failure, local or remote, ends here, offering only reconnect.
                main.post(() -> {
                    if (!closed && host.active()) {
                        host.blocked("Viewing progress could not be saved or synchronized. "
                                + "Your saved details are retained.", null, this::retryAuthorization);
                    }
                });
            }
        });
    }

    private void initialize() {
        synchronized (lock) {
            // The guard keeps loads from overlapping and avoids reloading state that is already in
            // memory.
            if (closed || ready || initializing) return;
            initializing = true;
        }
        network.execute(() -> {
            try {
                // The boot id is read before the session is built so saved allocations can be
                // compared with the current boot.
                boot = bootIdentity(activity);
                // Loads on the disk thread with an 8-second limit; a timeout or read error falls
                // into the catch and blocks playback.
                KidsSessionPersistence.Saved saved = disk.submit(persistence::loadState)
                        .get(8, TimeUnit.SECONDS);
                KidsPlaybackSession loaded = new KidsPlaybackSession(household, profile, device,
                        boot, saved.entries, saved.pending);
                synchronized (lock) {
                    state = loaded;
                    persistedRevision = loaded.revision();
                    ready = true;
                }
                // Back on the main thread: authorize any content chosen during loading and start
                // the tick; removing callbacks first keeps a single tick chain.
                main.post(() -> {
                    if (!closed && host.active()) {
                        work();
                        main.removeCallbacks(tick);
                        main.post(tick);
                    }
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (!closed && host.active()) {
                        host.blocked("Saved Kids viewing time could not be verified. Reconnect "
                                + "before continuing.", null, this::retryAuthorization);
                    }
                });
            } finally {
                // Cleared even on failure so retryAuthorization can start a new load.
                synchronized (lock) { initializing = false; }
            }
        });
    }

    /**
     * Returns true only when wanted can play right now; otherwise it asks to confirm leaving the
     * open view or starts authorization, and the retry callback runs later once allowed.
     */
    boolean allow(Content wanted, Runnable retry) {
        boolean leaving;
        synchronized (lock) {
            // A switch needs confirmation only when a view is open, the wanted item is neither the
            // same key nor in the same group, and it was not already confirmed; another episode of
            // series 7 after one from series 7 needs none.
            leaving = playingContent != null && !playingContent.key.equals(wanted.key)
                    && !playingGroup.equals(wanted.groupHint()) && !playingView.isEmpty()
                    && !confirmedExit.equals(wanted.key);
        }
        if (leaving) {
            // After confirmation the whole check runs again with confirmedExit set, and retry runs
            // only if that call allows playback at once.
            host.confirmViewExit(() -> {
                synchronized (lock) { confirmedExit = wanted.key; }
                if (allow(wanted, retry)) retry.run();
            });
            return false;
        }
        boolean changedView = false;
        synchronized (lock) {
            // Same content as already selected: refresh the callback and start immediately if the
            // session still allows it.
            if (content != null && content.key.equals(wanted.key)) {
                this.retry = retry;
                startRequested = true;
                if (ready && !state.pendingViewFinish()
                        && state.allowedFor(wanted.key, SystemClock.elapsedRealtime())) {
                    state.select(wanted.key);
                    playingContent = wanted;
                    // The view id and group come from the session entry that covers this key at
                    // the current time.
                    playingView = state.usableFor(wanted.key, SystemClock.elapsedRealtime())
                            .approvals.get(wanted.key);
                    playingGroup = state.usableFor(wanted.key, SystemClock.elapsedRealtime())
                            .groupFor(wanted.key);
                    viewExpected = true;
                    startRequested = false;
                    // confirmedExit is reset on each approval so the next switch asks again.
                    confirmedExit = "";
                    this.retry = null;
                    persist();
                    return true;
                }
            } else {
                if (state != null) {
                    // Leaving another group queues the finish of the open view; finishing the
                    // selected view is skipped when staying in the same group, so one series view
                    // carries across episodes.
                    if (playingContent != null && !playingContent.key.equals(wanted.key)
                            && !playingGroup.equals(wanted.groupHint())
                            && playingView != null && !playingView.isEmpty()) {
                        state.queueFinish(playingGroup.isEmpty() ? playingContent.key : playingGroup,
                                playingView);
                        changedView = true;
                    }
                    if (playingGroup.isEmpty() || !playingGroup.equals(wanted.groupHint())) {
                        changedView = state.finishSelectedView() || changedView;
                    }
                }
                content = wanted;
                this.retry = retry;
                // Raising intent makes results of any pass started for the previous selection be
                // ignored.
                intent++;
                startRequested = true;
                // Cleared so tick uses the 5-second interval and may show a new stop for the new
                // content.
                blocked = false;
                if (ready && !state.pendingViewFinish()
                        && state.allowedFor(wanted.key, SystemClock.elapsedRealtime())) {
                    state.select(wanted.key);
                    playingContent = wanted;
                    playingView = state.usableFor(wanted.key, SystemClock.elapsedRealtime())
                            .approvals.get(wanted.key);
                    playingGroup = state.usableFor(wanted.key, SystemClock.elapsedRealtime())
                            .groupFor(wanted.key);
                    viewExpected = true;
                    startRequested = false;
                    this.retry = null;
                    confirmedExit = "";
                    persist();
                    return true;
                }
            }
        }
        // Called after the lock is released so the host runs outside it; work then requests an
        // allocation for the new content.
        if (changedView) host.stopForSwitch();
        work();
        return false;
    }

    private void persist() {
        synchronized (lock) {
            // Skips before loading, after close, during a blocking write, while a save runs, or
            // when nothing changed since the last save.
            if (!ready || closed || criticalWrite || diskPending
                    || state.revision() == persistedRevision) return;
            diskPending = true;
        }
        try {
            disk.execute(() -> {
                try {
                    List<KidsPlaybackSession.Entry> snapshot;
                    Map<String, String> pending;
                    long revision;
                    synchronized (lock) {
                        // The snapshot, pending views and revision are read together so the
                        // revision recorded matches what was written.
                        snapshot = state.snapshot();
                        pending = state.pendingViews();
                        revision = state.revision();
                    }
                    persistence.save(snapshot, pending);
                    synchronized (lock) {
                        // Math.max keeps the recorded revision from moving backwards.
                        persistedRevision = Math.max(persistedRevision, revision);
                    }
                } catch (Exception ignored) {
                    // A failed save stops playback because time played could otherwise go
                    // unrecorded.
                    main.post(() -> {
                        if (!closed && host.active()) {
                            blocked = true;
                            host.stopForLimit("Viewing time could not be saved. Reconnect before "
                                    + "continuing.", null, this::retryAuthorization);
                        }
                    });
                } finally {
                    synchronized (lock) { diskPending = false; }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // If the executor refuses the task, the flag is released so a later call can try
            // again.
            synchronized (lock) { diskPending = false; }
        }
    }

    /**
     * Saves the given entries with the session's current pending view finishes.
     */
    private void durable(List<KidsPlaybackSession.Entry> snapshot) throws Exception {
        Map<String, String> pending;
        synchronized (lock) { pending = state.pendingViews(); }
        durable(snapshot, pending);
    }

    /**
     * Blocking save on the disk thread; a failed save or the 8-second timeout is thrown to the
     * caller, which leaves its state change unconfirmed.
     */
    private void durable(List<KidsPlaybackSession.Entry> snapshot,
            Map<String, String> pending) throws Exception {
        disk.submit(() -> {
            persistence.save(snapshot, pending);
            return null;
        }).get(8, TimeUnit.SECONDS);
    }

    private void adopt(JSONObject response, Content wanted, long startedAt) throws Exception {
        if (!response.optBoolean("allowed")) {
            String reason = response.optString("reason");
            String message = "The viewing window has ended. Ask a parent for more time.";
            // The daily-allowance reason gets its own message, a schedule reason keeps the
            // default, and any other reason asks to reconnect; a positive nextAllowedAt then
            // replaces whichever was chosen.
            if (reason.equals("daily_allowance_used_or_reserved")) message = "Daily time is used or allocated to another TV. Request more time, or stop playback on the other TV.";
            else if (!reason.equals("outside_viewing_schedule")) message = "The previous viewing allocation needs to be verified. Reconnect and check again.";
            long next = response.optLong("nextAllowedAt", 0);
            if (next > 0) {
                // The next allowed time is shown in the response's time zone, UTC when absent,
                // using the device locale.
                SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d h:mm a z", Locale.getDefault());
                format.setTimeZone(TimeZone.getTimeZone(response.optString("timeZone", "UTC")));
                message = "You can watch again " + format.format(new Date(next))
                        + ". A parent can approve more time.";
            }
            throw new PolicyDenied(message);
        }
        // An answer for another household, profile or device is an IOException rather than a
        // refusal, so work does not revoke the approval and asks to reconnect.
        if (!household.equals(response.optString("household"))
                || !profile.equals(response.optString("profile"))
                || !device.equals(response.optString("device"))) {
            throw new IOException("Kids response identity mismatch");
        }
        // startedAt is taken before the request and the second elapsed value after the response,
        // so the receive step is given the round trip around the server time.
        KidsOfflineAllowance.Allocation allocation = KidsOfflineAllowance.receive(
                response.getString("id"), household, profile, device, boot,
                response.getLong("grantedMs"), response.getLong("reportedMs"),
                response.getLong("serverNowMs"), response.getLong("expiresAt"),
                startedAt, SystemClock.elapsedRealtime());
        // Keeps persist from saving the live state while the proposed copy is being written.
        synchronized (lock) { criticalWrite = true; }
        try {
            KidsPlaybackSession proposed;
            synchronized (lock) {
                // Builds a copy of the live session with the allocation accepted, so the change is
                // on disk before the live state takes it.
                proposed = new KidsPlaybackSession(household, profile, device, boot,
                        state.snapshot(), state.pendingViews());
                String view = response.optString("viewSessionId", "");
                // If the selection moved to content in another group while this request ran, the
                // view is stored with a "closed:" prefix so settleFinishedViews later queues its
                // finish instead of leaving it open.
                if (!view.isEmpty() && content != null && !content.key.equals(wanted.key)
                        && !viewGroup(response, wanted).equals(content.groupHint())) {
                    view = "closed:" + view;
                }
                proposed.accept(allocation, wanted.key, view, viewGroup(response, wanted));
            }
            // If this write fails, the live state is left without the new allocation.
            durable(proposed.snapshot(), proposed.pendingViews());
            synchronized (lock) {
                String view = response.optString("viewSessionId", "");
                if (!view.isEmpty() && content != null && !content.key.equals(wanted.key)
                        && !viewGroup(response, wanted).equals(content.groupHint())) {
                    view = "closed:" + view;
                }
                // The same prefix decision as above, applied to the live session after the
                // proposed copy was saved.
                state.accept(allocation, wanted.key, view, viewGroup(response, wanted));
            }
            List<KidsPlaybackSession.Entry> snapshot;
            synchronized (lock) { snapshot = state.snapshot(); }
            // Saves again from the live state, which may have changed between the two locked
            // steps.
            durable(snapshot);
        } finally {
            synchronized (lock) { criticalWrite = false; }
        }
        // Warning minutes are checked only after the allocation is safely stored.
        notice(response);
    }

    private String viewGroup(JSONObject response, Content wanted) throws Exception {
        JSONObject value = response.optJSONObject("viewContent");
        // Without viewContent the content is its own group.
        if (value == null) return wanted.key;
        Content group = new Content(value.getString("source"), value.getString("kind"),
                value.getString("id"), wanted.title);
        // The returned group must share the source and match either the key or the series group;
        // the wanted title is reused because the group carries none.
        if (!group.source.equals(wanted.source) || !(group.key.equals(wanted.key)
                || group.key.equals(wanted.groupHint()))) throw new IOException("Viewing group identity mismatch");
        return group.key;
    }

    private void notice(JSONObject response) {
        // The localDay value and remaining time are passed to the warning tracker; a missing
        // remaining time becomes Long.MAX_VALUE.
        String timeZone = response.optString("localDay", "");
        long remaining = response.optLong("warningRemainingMs", Long.MAX_VALUE);
        main.post(() -> {
            if (!closed && host.active()) {
                int minutes = warnings.observe(timeZone, remaining);
                if (minutes > 0) host.warning(minutes);
            }
        });
    }

    private void remove(String id) throws Exception {
        synchronized (lock) {
            // Marks the allocation settled and sets criticalWrite in the same locked step, so no
            // asynchronous save starts before the blocking write.
            criticalWrite = true;
            state.settled(id);
        }
        try {
            List<KidsPlaybackSession.Entry> snapshot;
            synchronized (lock) { snapshot = state.snapshot(); }
            durable(snapshot);
        } finally {
            synchronized (lock) { criticalWrite = false; }
        }
    }

    /**
     * Queues finishes for views stored as "closed:"; when any finish is pending it writes, closes
     * every allocation, reconciles those the service still lists, sends each finish, then marks
     * all settled and writes again.
     */
    private void settleFinishedViews() throws Exception {
        List<KidsPlaybackSession.Entry> snapshot;
        Map<String, String> pending;
        synchronized (lock) {
            snapshot = state.snapshot();
            for (KidsPlaybackSession.Entry entry : snapshot) {
                for (Map.Entry<String, String> view : entry.approvals.entrySet()) {
                    if (view.getValue().startsWith("closed:")) {
                        state.queueFinish(entry.groupFor(view.getKey()),
                                view.getValue().substring("closed:".length()));
                    }
                }
            }
            pending = state.pendingViews();
            // Returning here, before criticalWrite is set, needs no cleanup.
            if (pending.isEmpty()) return;
            criticalWrite = true;
        }
        try {
            durable(snapshot, pending);
            // Every allocation in the snapshot is closed, not only those of the finished views.
            for (KidsPlaybackSession.Entry entry : snapshot) {
                account.request("family/usage", new JSONObject().put("profile", profile)
                        .put("id", entry.allocation.id).put("playedMs", entry.allocation.usedMs)
                        .put("close", true));
            }
            // Reconciles each allocation id the service still reports as outstanding for the
            // profile.
            JSONArray active = account.request("family/outstanding",
                    new JSONObject().put("profile", profile)).getJSONArray("allocations");
            for (int index = 0; index < active.length(); index++) {
                account.request("family/reconcile", new JSONObject()
                        .put("profile", profile)
                        .put("id", active.getJSONObject(index).getString("id")));
            }
            for (Map.Entry<String, String> finished : pending.entrySet()) {
                String key = finished.getKey();
                // Keys are source:kind:id with a 32-character source, so the search starts after
                // the source and its colon and the first colon found ends the kind; ids may
                // themselves contain colons.
                int separator = key.indexOf(':', 33);
                if (separator < 0) throw new IOException("Invalid saved viewing identity");
                Content content = new Content(key.substring(0, 32),
                        key.substring(33, separator), key.substring(separator + 1), "Approved content");
                account.request("family/finish-content", new JSONObject()
                        .put("profile", profile).put("content", content.json())
                        .put("viewSessionId", finished.getValue()));
            }
            // Local state is marked settled and finished only after all requests succeed; any
            // failure throws and keeps the pending views for the next pass.
            synchronized (lock) {
                for (KidsPlaybackSession.Entry entry : snapshot) state.settled(entry.allocation.id);
                for (Map.Entry<String, String> done : pending.entrySet()) {
                    state.finished(done.getKey(), done.getValue());
                }
                snapshot = state.snapshot();
                pending = state.pendingViews();
            }
            durable(snapshot, pending);
        } finally { synchronized (lock) { criticalWrite = false; } }
    }

    private void work() {
        Content wanted;
        int generation;
        synchronized (lock) {
            // One pass at a time, and only once loaded with content selected.
            if (closed || !ready || content == null || networkPending) return;
            networkPending = true;
            wanted = content;
            // The intent at the start of the pass; main-thread results compare against it.
            generation = intent;
            lastNetworkMs = SystemClock.elapsedRealtime();
        }
        try {
            network.execute(() -> {
                try {
                    if (closed) return;
                    settleFinishedViews();
                    List<KidsPlaybackSession.Entry> snapshot;
                    synchronized (lock) { snapshot = state.snapshot(); }
                    long elapsed = SystemClock.elapsedRealtime();
                    for (KidsPlaybackSession.Entry entry : snapshot) {
                        // Allocations from another boot, past their deadline, or fully used are
                        // closed on the service and removed locally.
                        if (!entry.allocation.boot.equals(boot)
                                || entry.allocation.deadlineElapsedMs <= elapsed
                                || entry.allocation.usedMs >= entry.allocation.grantedMs) {
                            account.request("family/usage", new JSONObject()
                                    .put("profile", profile).put("id", entry.allocation.id)
                                    .put("playedMs", entry.allocation.usedMs).put("close", true));
                            remove(entry.allocation.id);
                        }
                    }
                    boolean watchingAuthorized;
                    synchronized (lock) {
                        watchingAuthorized = viewExpected || startRequested;
                    }
                    // When nothing is being watched or started, every allocation is closed and the
                    // pass ends without allocating.
                    if (!watchingAuthorized) {
                        synchronized (lock) { snapshot = state.snapshot(); }
                        for (KidsPlaybackSession.Entry entry : snapshot) {
                            account.request("family/usage", new JSONObject()
                                    .put("profile", profile).put("id", entry.allocation.id)
                                    .put("playedMs", entry.allocation.usedMs).put("close", true));
                            remove(entry.allocation.id);
                        }
                        return;
                    }
                    boolean usable;
                    KidsPlaybackSession.Entry current;
                    int sessionCount;
                    synchronized (lock) {
                        // usable is judged before any request, so the later prepare step relies on
                        // this earlier view of the session.
                        usable = state.allowedFor(wanted.key, SystemClock.elapsedRealtime())
                                && !state.pendingViewFinish();
                        current = state.usableFor(wanted.key, SystemClock.elapsedRealtime());
                        sessionCount = state.snapshot().size();
                    }
                    if (!usable) {
                        // For a series episode the catalog-episodes request is sent before
                        // allocating.
                        if (!wanted.seriesId.isEmpty()) {
                            account.request("family/catalog-episodes", new JSONObject()
                                    .put("profile", profile).put("source", wanted.source)
                                    .put("series", wanted.seriesId)
                                    .put("episodes", new JSONArray().put(wanted.id)));
                        }
                        long startedAt = SystemClock.elapsedRealtime();
                        JSONObject request = new JSONObject()
                                .put("profile", profile).put("content", wanted.json());
                        JSONObject response = account.request("family/allocate", request);
                        // When the service asks to settle an allocation that local state does not
                        // know, it is reconciled and allocate is sent once more; a known id goes
                        // to adopt and is refused with the reconnect message.
                        if (!response.optBoolean("allowed")
                                && response.optString("reason").equals("settle_previous_session")) {
                            String oldId = response.optString("id");
                            boolean missing;
                            synchronized (lock) { missing = state.find(oldId) == null; }
                            if (missing) {
                                account.request("family/reconcile", new JSONObject()
                                        .put("profile", profile).put("id", oldId));
                                // The second request gets its own start time.
                                startedAt = SystemClock.elapsedRealtime();
                                response = account.request("family/allocate", request);
                            }
                        }
                        adopt(response, wanted, startedAt);
                    } else {
                        long startedAt = SystemClock.elapsedRealtime();
                        adopt(account.request("family/allocate", new JSONObject()
                                .put("profile", profile).put("content", wanted.json())), wanted, startedAt);
                    }
                    // A follow-on allocation is prepared when the current one ends within 15
                    // seconds and fewer than two entries exist; a deadline 12,000 ms away with one
                    // entry qualifies.
                    if (usable && sessionCount < 2 && current != null && current.allocation.deadlineElapsedMs
                            - SystemClock.elapsedRealtime() <= 15_000) {
                        long startedAt = SystemClock.elapsedRealtime();
                        JSONObject prepared = account.request("family/prepare", new JSONObject()
                                .put("profile", profile).put("content", wanted.json())
                                .put("parentId", current.allocation.id));
                        // Warnings are checked before adopt, since adopt handles only an allowed
                        // answer.
                        notice(prepared);
                        if (prepared.optBoolean("allowed")) adopt(prepared, wanted, startedAt);
                    }
                    List<KidsPlaybackSession.Entry> sessions;
                    synchronized (lock) { sessions = state.snapshot(); }
                    // Each open allocation's used time is reported without closing it, and each
                    // reply is checked for warnings.
                    for (KidsPlaybackSession.Entry entry : sessions) {
                        notice(account.request("family/usage", new JSONObject()
                                .put("profile", profile).put("id", entry.allocation.id)
                                .put("playedMs", entry.allocation.usedMs)));
                    }
                    main.post(() -> {
                        Runnable action;
                        synchronized (lock) {
                            // The callback runs only if the selection has not changed and the
                            // content is still allowed.
                            if (closed || generation != intent || !host.active()
                                    || state.pendingViewFinish()
                                    || !state.allowedFor(wanted.key,
                                            SystemClock.elapsedRealtime())) return;
                            action = retry;
                            retry = null;
                            blocked = false;
                        }
                        if (action != null) action.run();
                    });
                } catch (Exception error) {
                    // Policy refusals and client errors other than rate limiting revoke the approval
                    boolean stop = error instanceof PolicyDenied
                            || error instanceof HouseholdClient.RequestFailure
                            && ((HouseholdClient.RequestFailure) error).status < 500
                            && ((HouseholdClient.RequestFailure) error).status != 429;
                    // Dropped if the selection changed; a transient error while the content is
                    // still allowed is ignored.
                    main.post(() -> {
                        if (closed || generation != intent || !host.active()) return;
                        boolean playing, allowed;
                        synchronized (lock) {
                            playing = state.content().equals(wanted.key);
                            // Only refusals and client errors revoke; playing chooses between
                            // stopping playback and showing a block.
                            if (stop) state.revoke(wanted.key);
                            allowed = !stop && state.allowedFor(wanted.key, SystemClock.elapsedRealtime());
                        }
                        if (allowed) return;
                        blocked = true;
                        String message = stop
                                ? error.getMessage()
                                : "Reconnect to verify approval and obtain more viewing time.";
                        if (stop && playing) host.stopForLimit(message, this::request,
                                () -> { blocked = false; retryAuthorization(); });
                        else host.blocked(message, this::request,
                                () -> { blocked = false; retryAuthorization(); });
                    });
                } finally {
                    // Released before persist so a state change made during the pass is saved.
                    synchronized (lock) { networkPending = false; }
                    persist();
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor refused the task, so the guard is released for a later attempt.
            synchronized (lock) { networkPending = false; }
        }
    }

    /**
     * Main-thread loop every 500 ms while open; it closes the controller itself once the host is
     * no longer active.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            if (!host.active()) {
                close();
                return;
            }
            viewExpected = host.viewingExpected();
            try {
                boolean allowed;
                synchronized (lock) {
                    if (ready && content != null) {
                        KidsPlaybackMeter.Sample sample = host.sample();
                        state.sample(sample);
                        // Operator precedence groups this as: nothing selected, or not playing, or
                        // (no pending finish and allowed); so a paused player is never stopped.
                        allowed = state.content().isEmpty()
                                || !sample.playing
                                || !state.pendingViewFinish()
                                && state.allowed(SystemClock.elapsedRealtime());
                    } else {
                        allowed = false;
                    }
                }
                persist();
                // blocked limits this to one stop per blocked period until reconnect clears it.
                if (!allowed && content != null && !blocked) {
                    blocked = true;
                    host.stopForLimit("Viewing time ended, or this TV needs to reconnect for more time.",
                            KidsAccessController.this::request,
                            () -> { blocked = false; retryAuthorization(); });
                }
                boolean settleFinishedView;
                synchronized (lock) {
                    // With selected content but nothing watched or starting, remaining entries get
                    // a pass so work closes them.
                    settleFinishedView = ready && content != null && !viewExpected
                            && !startRequested && !state.snapshot().isEmpty();
                }
                // startRequested counts only while not blocked; polling and open viewing still
                // call work, at 15-second intervals while blocked and 5 seconds otherwise.
                if ((viewExpected || startRequested && !blocked || pollApproval
                        || settleFinishedView)
                        && SystemClock.elapsedRealtime() - lastNetworkMs
                        >= (blocked ? 15_000 : 5_000)) work();
            } catch (RuntimeException error) {
                host.stopForLimit("Kids viewing time could not be verified. "
                        + "Your saved details are retained.", null, () -> work());
            }
            if (!closed) main.postDelayed(this, 500);
        }
    };

    /**
     * Sends one parent request for the selected content at a time; the flag is cleared on every
     * exit path.
     */
    private void request() {
        Content wanted;
        synchronized (lock) {
            if (requestPending) return;
            requestPending = true;
            wanted = content;
        }
        if (wanted == null || closed) {
            synchronized (lock) { requestPending = false; }
            return;
        }
        try {
            network.execute(() -> {
                try {
                    account.request("family/requests", new JSONObject()
                            .put("profile", profile).put("content", wanted.json()));
                    // Turns on polling so tick keeps calling work until the approval arrives.
                    synchronized (lock) { pollApproval = true; }
                    main.post(() -> {
                        if (!closed && host.active()) host.blocked("Request sent. A parent can approve it in Manage Kids Access.",
                                null, this::retryAuthorization);
                    });
                } catch (Exception ignored) {
                    main.post(() -> {
                        if (!closed && host.active()) host.blocked("Request could not be sent. Reconnect and try again.",
                                this::request, this::retryAuthorization);
                    });
                } finally {
                    synchronized (lock) { requestPending = false; }
                }
            });
        } catch (RejectedExecutionException ignored) {
            synchronized (lock) { requestPending = false; }
        }
    }

    void close() {
        // Repeated calls return at once; the tick stops before the final save is queued.
        if (closed) return;
        closed = true;
        main.removeCallbacks(tick);
        try {
            // The final save goes through the control executor so it runs after any queued pass;
            // failures are ignored because nothing is shown after close.
            network.execute(() -> {
                try {
                    List<KidsPlaybackSession.Entry> active;
                    synchronized (lock) {
                        if (state == null) return;
                        active = state.snapshot();
                    }
                    durable(active);
                } catch (Exception ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Prefers the boot count available from API 24 and falls back to the kernel boot id, which
     * must be 36 characters of hex digits and dashes; with neither, the device cannot prove it has
     * not restarted, so loading fails.
     */
    private static String bootIdentity(Activity activity) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int value = Settings.Global.getInt(activity.getContentResolver(),
                    Settings.Global.BOOT_COUNT, -1);
            if (value >= 0) return "boot-" + value;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/sys/kernel/random/boot_id"))) {
            String value = reader.readLine();
            if (value != null && value.matches("[a-f0-9-]{36}")) return value;
        }
        throw new IOException("Device clock continuity unavailable");
    }

    /**
     * Marks service refusals so work revokes the approval and shows the message built in adopt.
     */
    private static final class PolicyDenied extends IOException {
        PolicyDenied(String message) { super(message); }
    }
}
