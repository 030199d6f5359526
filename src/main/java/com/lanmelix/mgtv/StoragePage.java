/*
 * Measures what the app stores on the device and shows it as a page of focusable rows, with
 * actions that remove unfinished recordings, saved pictures or cached artwork. open() builds the
 * dialog and calls refresh(), which queues measure() on a single worker thread and posts the
 * resulting Usage to render() on the UI thread. run() takes the same path but first performs a
 * cleanup action, then shows a toast. render() rebuilds every row on each pass, so it saves and
 * restores keyboard focus through focusedRow and the Back button. The static helpers autoClean,
 * closeStaleRecordings and removeUnfinished work directly on RecordingStorage entries and need no
 * page instance.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/** Settings page showing what the app keeps on this device, measured live. */
final class StoragePage {

    /**
     * Seven days in milliseconds, 604,800,000. It is the minimum age an unfinished recording must
     * reach before the week-only rule allows removal.
     */
    static final long KEEP_UNFINISHED_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Preference key for automatic removal. autoRemoveOn reads it with a default of true, so
     * automatic removal is on until the user turns it off.
     */
    static final String AUTO_REMOVE = "unfinished_auto_remove";
    /**
     * Preference key for the last measured total in bytes. render writes it and lastTotal reads
     * it; an absent key reads as -1.
     */
    static final String LAST_TOTAL = "storage_last_total";
    /** Cache folders of downloaded artwork that are fetched again on demand. */
    static final String[] ARTWORK = {"channel-logos", "vod-posters-v1"};

    /**
     * Navigation callbacks supplied by the caller. render binds each one as the click action of a
     * row.
     */
    interface Host {
        void openRecordings();

        void openRetention();

        void openOptions();
    }

    /**
     * Byte and count tallies filled by measure on the worker thread and read by render. Entries
     * that have a File count as recordingsHere, and entries that have only a uri count as
     * recordingsElsewhere.
     */
    static final class Usage {
        long recordingsHere;
        long recordingsElsewhere;
        long unfinished;
        int recordingCount;
        int unfinishedCount;
        long artwork;
        /** App-owned screenshots kept for support. */
        long pictures;
        /** Everything the app keeps other than its own recordings folder, artwork and pictures. */
        long other;
        long total;
        long free;
    }

    private final Activity activity;
    private final Host host;
    private final SharedPreferences prefs;
    /**
     * A single thread runs measurements and cleanups one at a time, in submission order, so a
     * cleanup and a measurement never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set in open; render checks isShowing so results that arrive after dismissal are dropped.
     */
    private AlertDialog dialog;
    private LinearLayout rows;
    private TextView summary;
    private Button back;
    /** Index of the row that last held keyboard focus, so a state change (a
     *  "removed" toast, a setting flipping) returns focus to the row that was
     *  acted on rather than snapping back to the top. -1 = nothing focused yet. */
    private int focusedRow = -1;

    /**
     * Only show() constructs a page, and it opens the page straight away.
     */
    private StoragePage(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        prefs = SplitPreferences.of(activity);
    }

    static StoragePage show(Activity activity, Host host) {
        StoragePage page = new StoragePage(activity, host);
        page.open();
        return page;
    }

    static boolean autoRemoveOn(Context context) {
        return SplitPreferences.of(context).getBoolean(AUTO_REMOVE, true);
    }

    /**
     * Removes unfinished recordings older than seven days when automatic removal
     * is on and nothing is currently recording.
     */
    static int autoClean(Context context) {
        // Returns 0 while anything is recording, so no file is removed while it is being written.
        // Otherwise returns the count removed under the week-only rule.
        if (!autoRemoveOn(context) || RecordingService.busy()) {
            return 0;
        }
        return removeUnfinished(context, true);
    }

    /**
     * Marks unfinished recordings that the journal still lists as recording, but
     * that have had no active writer for at least two minutes, as interrupted and
     * reports them.
     */
    static int closeStaleRecordings(Context context) {
        // Returns how many entries were closed; returns 0 at once while a recording is in
        // progress.
        if (RecordingService.busy()) {
            return 0;
        }
        int closed = 0;
        long now = System.currentTimeMillis();
        for (RecordingStorage.Entry e : RecordingStorage.entries(context)) {
            // Only unfinished entries with no active writer are candidates.
            if (!e.partial || RecordingService.writing(e) != null) {
                continue;
            }
            // Skips entries with an unknown creation time or younger than 120,000 ms; for example,
            // an entry created 90 seconds ago is left for a later call.
            if (e.created <= 0 || now - e.created < 2 * 60_000L) {
                continue;
            }
            JSONObject ledger = RecordingJournal.get(context, e.key);
            // Only entries whose journal state is still "recording" are handled. Once finished()
            // marks an entry, later calls skip it, so each one is reported only once.
            if (!"recording".equals(ledger.optString("state"))) {
                continue;
            }
            String reason = "MG Media or the TV stopped while recording (restart, power loss or the app was closed).";
            // The end time is the file's last-modified time when known, otherwise the current
            // time.
            long ended = (e.file != null && e.file.lastModified() > 0)
                    ? e.file.lastModified() : now;
            RecordingJournal.finished(context, e.key, e.key, "interrupted", reason);
            // Journal values are preferred, falling back to the entry's own title and creation
            // time; the planned end is 0 when the journal lacks it.
            ProblemReporter.get(context).recordingStoppedEarly(
                    ledger.optString("channel"), ledger.optString("title", e.title),
                    ledger.optLong("started", e.created),
                    ledger.optLong("plannedEnd", 0),
                    ended, entrySize(context, e), "interrupted", reason);
            closed++;
        }
        return closed;
    }

    /** Whether an unfinished recording that is not being written may be removed;
     *  with olderThanWeekOnly, only once it is at least a week old. */
    static boolean removable(RecordingStorage.Entry e, long now, boolean olderThanWeekOnly,
                             boolean liveWriter) {
        // A null entry, a finished recording or one with a live writer is never removable.
        if (e == null || !e.partial || liveWriter) {
            return false;
        }
        // Example: an entry created eight days ago gives 691,200,000 ms, which is at least
        // 604,800,000, so it is removable. An entry with created = 0 fails the week rule but
        // passes when olderThanWeekOnly is false.
        return !olderThanWeekOnly || (e.created > 0 && now - e.created >= KEEP_UNFINISHED_MS);
    }

    /**
     * Removes unfinished recordings, optionally only those older than a week.
     * Only files actually known to be unfinished are touched.
     */
    static int removeUnfinished(Context context, boolean olderThanWeekOnly) {
        int removed = 0;
        long now = System.currentTimeMillis();
        for (RecordingStorage.Entry e : RecordingStorage.entries(context)) {
            // The writer check happens here, so removable() itself only compares values. The count
            // rises only when delete() reports success.
            boolean live = e.partial && RecordingService.writing(e) != null;
            if (removable(e, now, olderThanWeekOnly, live) && RecordingStorage.delete(context, e)) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * A local File reports its length. A uri-only entry asks its content provider for the SIZE
     * column. No uri, an empty or null column, or a failed query all give 0.
     */
    static long entrySize(Context context, RecordingStorage.Entry e) {
        if (e.file != null) {
            return e.file.length();
        }
        if (e.uri == null) {
            return 0;
        }
        try (Cursor c = context.getContentResolver().query(e.uri,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                // A negative reported size is clamped to 0.
                return Math.max(0, c.getLong(0));
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    static long sizeOf(File file) {
        return sizeOf(file, 0);
    }

    /**
     * Recursive sum of file lengths. A missing file, an unlistable folder or anything more than 12
     * levels deep adds 0, which bounds the recursion depth.
     */
    private static long sizeOf(File file, int depth) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        if (depth > 12) {
            return 0;
        }
        long bytes = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                bytes += sizeOf(child, depth + 1);
            }
        }
        return bytes;
    }

    /**
     * Empties a folder but keeps the folder itself. Subfolders are emptied before delete() is
     * called on them, since a directory must be empty to be deleted. Failed deletions are ignored.
     */
    static void deleteContents(File folder) {
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }

    /**
     * A partial entry with an active writer counts as a recording, not as unfinished data. Only
     * partial entries with no writer add to unfinished and unfinishedCount.
     */
    static Usage measure(Context context) {
        Usage usage = new Usage();
        for (RecordingStorage.Entry e : RecordingStorage.entries(context)) {
            long size = entrySize(context, e);
            if (e.partial) {
                if (RecordingService.writing(e) != null) {
                    usage.recordingCount++;
                    if (e.file != null) {
                        usage.recordingsHere += size;
                    } else {
                        usage.recordingsElsewhere += size;
                    }
                } else {
                    usage.unfinished += size;
                    usage.unfinishedCount++;
                }
            } else {
                usage.recordingCount++;
                if (e.file != null) {
                    usage.recordingsHere += size;
                } else {
                    usage.recordingsElsewhere += size;
                }
            }
        }
        // App-owned recordings (the default save folder) are measured directly so
        // they are not counted as other data.
        long internalRecordings = sizeOf(new File(context.getFilesDir(), "recordings"));
        for (String dir : ARTWORK) {
            usage.artwork += sizeOf(new File(context.getCacheDir(), dir));
        }
        usage.pictures = sizeOf(context.getExternalFilesDir("captures"));
        // The total is the private data folder plus the external files folder, which also holds
        // the captures folder. other is that total minus the internal recordings, artwork and
        // pictures, floored at 0. Example: 500 MB − 300 − 40 − 10 = 150 MB.
        long privateData = sizeOf(new File(context.getApplicationInfo().dataDir));
        long removableData = sizeOf(context.getExternalFilesDir(null));
        usage.total = privateData + removableData;
        usage.other = Math.max(0,
                usage.total - internalRecordings - usage.artwork - usage.pictures);
        // Usable space on the volume holding the files folder.
        usage.free = context.getFilesDir().getUsableSpace();
        return usage;
    }

    private void open() {
        FrameLayout outer = CinemaUi.screen(activity, false);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        outer.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // centered horizontally; scrolled when taller than the viewport
        FrameLayout host = new FrameLayout(activity);
        scroll.addView(host, new ViewGroup.LayoutParams(-1, -2));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Panel width is 90% of the screen width, capped at dp(760). A 1000 px screen gives 900 px
        // unless dp(760) is smaller.
        int w = Math.min((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f), dp(760));
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(w, -2, Gravity.CENTER_HORIZONTAL);
        pp.topMargin = dp(30);
        pp.bottomMargin = dp(28);
        host.addView(panel, pp);

        panel.addView(CinemaUi.eyebrow(activity, "Recordings"));
        TextView title = CinemaUi.heading(activity, "Storage used", 26);
        title.setPadding(0, dp(6), 0, 0);
        panel.addView(title);
        summary = CinemaUi.text(activity, "Measuring what MG Media keeps on this TV…",
                14, false, CinemaUi.MUTED);
        summary.setPadding(0, dp(4), 0, dp(14));
        panel.addView(summary);

        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        panel.addView(rows, new LinearLayout.LayoutParams(-1, -2));

        back = CinemaUi.pill(activity, "Back", false);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(-2, dp(42));
        backParams.topMargin = dp(18);
        panel.addView(back, backParams);

        dialog = CinemaUi.page(activity, outer, false);
        back.setOnClickListener(v -> dialog.dismiss());
        // After shutdown, later refresh() or run() submissions throw RejectedExecutionException,
        // which both methods catch and ignore.
        dialog.setOnDismissListener(d -> worker.shutdown());
        // Re-measure when the page regains focus (returning from the recordings or
        // options screen) so numbers and availability match the current state.
        dialog.getWindow().getDecorView().getViewTreeObserver()
                .addOnWindowFocusChangeListener(hasFocus -> {
                    // The row check skips focus events that arrive before the first render, so the
                    // initial measurement is not queued twice.
                    if (hasFocus && rows.getChildCount() > 0) {
                        refresh();
                    }
                });
        // Back holds focus until the first render. Because focusedRow is still -1 and Back is
        // focused, render then moves focus to the first row.
        back.requestFocus();
        refresh();
    }

    private void refresh() {
        // Records which row holds focus before render discards the rows; if none does, the
        // previous index is kept.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).hasFocus()) {
                focusedRow = i;
            }
        }
        Context app = activity.getApplicationContext();
        try {
            worker.execute(() -> {
                Usage usage = null;
                try {
                    // A measurement failure leaves usage null, which render shows as an error
                    // message.
                    usage = measure(app);
                } catch (RuntimeException ignored) {
                }
                Usage result = usage;
                // Views may only be touched on the UI thread, so rendering is posted there.
                activity.runOnUiThread(() -> render(result));
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Runs a cleanup, then re-measures and re-renders. done is the toast text; null shows no
     * toast.
     */
    private void run(Runnable action, String done) {
        // Application context: a cleanup outliving the page must not pin it.
        Context app = activity.getApplicationContext();
        try {
            worker.execute(() -> {
                try {
                    // A failing action is swallowed so that the page is still re-measured
                    // afterwards.
                    action.run();
                } catch (RuntimeException ignored) {
                }
                Usage usage = null;
                try {
                    usage = measure(app);
                } catch (RuntimeException ignored) {
                }
                Usage result = usage;
                activity.runOnUiThread(() -> {
                    render(result);
                    if (done != null) {
                        Toast.makeText(activity, done, Toast.LENGTH_SHORT).show();
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    private String size(long bytes) {
        // Zero or a negative byte count is shown as "None".
        return bytes <= 0 ? "None" : android.text.format.Formatter.formatShortFileSize(activity, bytes);
    }

    private void render(Usage usage) {
        // Results that arrive after the page is closed are ignored.
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        // If Back already has focus while rows exist, the user moved there, so focus stays on Back
        // after rebuilding.
        boolean stayOnBack = back.isFocused() && rows.getChildCount() > 0;
        rows.removeAllViews();
        if (usage == null) {
            summary.setText("Storage could not be measured right now. Please try again.");
            return;
        }
        // Cached so lastTotal() can show the amount without measuring again.
        prefs.edit().putLong(LAST_TOTAL, usage.total).apply();
        summary.setText("MG Media uses " + size(usage.total) + " on this TV · "
                + size(usage.free) + " free");
        boolean auto = autoRemoveOn(activity);
        // 0 or less means finished recordings are kept until deleted.
        int retain = prefs.getInt("recording_retention_days", 0);
        add("Recordings",
                (usage.recordingCount == 1 ? "1 show" : usage.recordingCount + " shows")
                        + " · open to watch or delete"
                        + (usage.recordingsElsewhere > 0
                        ? " · " + size(usage.recordingsElsewhere) + " in your recording folder" : ""),
                size(usage.recordingsHere + usage.recordingsElsewhere) + " ›",
                host::openRecordings);
        // With nothing unfinished the action is null, so the row cannot be clicked. Otherwise
        // confirmUnfinished gets this render's Usage, so the dialog quotes the measured numbers.
        add("Unfinished recordings",
                usage.unfinishedCount == 0
                        ? "Recordings that stopped early. None right now"
                        : (usage.unfinishedCount == 1 ? "1 recording" : usage.unfinishedCount + " recordings")
                        + " that stopped early · select to remove now",
                size(usage.unfinished),
                usage.unfinishedCount == 0 ? null : () -> confirmUnfinished(usage));
        add("Remove unfinished recordings automatically",
                auto ? "After 7 days, so a show cut short can still be watched this week"
                        : "Off: unfinished recordings stay until you remove them",
                auto ? "On" : "Off", () -> {
                    // Flips the value captured at render time; refresh() re-renders the row with
                    // the new state.
                    prefs.edit().putBoolean(AUTO_REMOVE, !auto).apply();
                    refresh();
                });
        add("Keep finished recordings",
                "Delete after a set time, or keep until you delete",
                (retain <= 0 ? "Until I delete" : retain + " days") + " ›",
                host::openRetention);
        add("Recording options",
                "Recording on or off, where recordings are saved", "›", host::openOptions);
        add("Saved pictures",
                "Pictures saved from Stream info for support · newest 24 kept",
                size(usage.pictures),
                usage.pictures <= 0 ? null : () -> CinemaUi.confirm(activity, "Delete saved pictures?")
                        .icon("trash")
                        .message("Frees " + size(usage.pictures) + ". These are only used when support asks for them.")
                        .buttons("Cancel", "Delete")
                        .onAction(() -> run(() -> deleteContents(activity.getExternalFilesDir("captures")),
                                "Saved pictures deleted"))
                        .show());
        add("Logos and posters", "Downloaded again as you browse",
                size(usage.artwork),
                usage.artwork <= 0 ? null : () -> CinemaUi.confirm(activity, "Clear logos and posters?")
                        .icon("trash")
                        .message("Frees " + size(usage.artwork) + ". Channel logos and movie posters download again the next time they are shown.")
                        .buttons("Cancel", "Clear")
                        .onAction(() -> run(() -> {
                            for (String dir : ARTWORK) {
                                deleteContents(new File(activity.getCacheDir(), dir));
                            }
                        }, "Logos and posters cleared"))
                        .show());
        add("Everything else",
                "Sign-ins, channels, favorites, profiles, guide listings and app files · always kept",
                size(usage.other), null);
        add("Free space on this TV",
                "Space Fire TV has left for apps and recordings", size(usage.free), null);
        // Vertical navigation over the rows only; LEFT/RIGHT stay on the row.
        // DOWN from the last row reaches Back, and UP from Back returns to it.
        int n = rows.getChildCount();
        // Links focus for directional navigation. The first row's UP points to itself because of
        // max(0, i - 1), and LEFT and RIGHT point back to the same row.
        for (int i = 0; i < n; i++) {
            View row = rows.getChildAt(i);
            row.setNextFocusUpId(rows.getChildAt(Math.max(0, i - 1)).getId());
            row.setNextFocusDownId(i == n - 1 ? back.getId() : rows.getChildAt(i + 1).getId());
            row.setNextFocusLeftId(row.getId());
            row.setNextFocusRightId(row.getId());
        }
        // render always adds nine rows, so n - 1 is a valid index here.
        back.setNextFocusUpId(rows.getChildAt(n - 1).getId());
        // Put keyboard focus back where the user was, since removeAllViews()
        // above discarded it. Only move focus the user already had in this page
        // (a row, or Back on the first render).
        View keep = rows.getChildAt(focusedRow >= 0 ? Math.min(focusedRow, n - 1) : 0);
        if (keep != null && !stayOnBack && (focusedRow >= 0 || back.isFocused())) {
            keep.requestFocus();
        }
    }

    private void confirmUnfinished(Usage usage) {
        CinemaUi.confirm(activity, "Remove unfinished recordings?")
                .icon("trash")
                .message((usage.unfinishedCount == 1 ? "1 recording"
                        : usage.unfinishedCount + " recordings")
                        + " that stopped early, " + size(usage.unfinished)
                        + ". A recording in progress is never removed. Finished recordings stay.")
                .buttons("Cancel", "Remove")
                .onAction(() -> run(() -> removeUnfinished(activity.getApplicationContext(), false),
                        "Unfinished recordings removed"))
                .show();
    }

    /**
     * Appends one row to rows. Every row is focusable even without an action, so rows that only
     * show information can still be reached and read.
     */
    private void add(String name, String detail, String amount, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        // Each row needs a fresh view ID so the focus links set in render can refer to it.
        row.setId(View.generateViewId());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setFocusable(true);
        row.setFocusableInTouchMode(true);
        row.setClickable(action != null);
        row.setMinimumHeight(dp(54));
        row.setPadding(dp(16), dp(7), dp(16), dp(7));
        StateListDrawable bg = new StateListDrawable();
        // The focused state draws a raised shape with a 2-wide gold border; every other state
        // draws the panel shape with a 1-wide line border.
        bg.addState(new int[]{android.R.attr.state_focused},
                CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.GOLD, 2, 12));
        bg.addState(new int[]{}, CinemaUi.shape(activity, CinemaUi.PANEL, CinemaUi.LINE, 1, 12));
        row.setBackground(bg);
        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(CinemaUi.text(activity, name, 15, true, CinemaUi.TEXT));
        TextView help = CinemaUi.text(activity, detail, 12, false, CinemaUi.MUTED);
        help.setMaxLines(2);
        help.setEllipsize(android.text.TextUtils.TruncateAt.END);
        labels.addView(help);
        // Zero width with weight 1 lets the labels fill the remaining space and pushes the amount
        // to the right edge.
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = CinemaUi.text(activity, amount, 14, true, CinemaUi.GOLD);
        value.setPadding(dp(14), 0, 0, 0);
        row.addView(value);
        // Accessibility text reads name, amount, then detail.
        row.setContentDescription(name + ", " + amount + ". " + detail);
        if (action != null) {
            row.setOnClickListener(v -> action.run());
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(6);
        rows.addView(row, lp);
    }

    private int dp(float value) {
        return CinemaUi.dp(activity, value);
    }

    /** Cached total for reading; "›" until this page has measured once. */
    static String lastTotal(Context context) {
        // -1 means the page has not measured yet, so only the arrow is shown.
        long total = SplitPreferences.of(context).getLong(LAST_TOTAL, -1);
        return total < 0 ? "›"
                : android.text.format.Formatter.formatShortFileSize(context, total) + " ›";
    }
}
