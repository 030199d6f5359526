/*
 * Shows a full-screen recordings browser with three tabs: finished or in-progress recordings,
 * pending or failed schedules, and reminders. Each refresh reads storage, the journal and
 * schedules on a single background thread, then builds a text fingerprint. Back on the main thread
 * it appends the tab and reminder states, and rebuilds the card grid only when that fingerprint
 * differs from the last one. The refresh then reschedules itself every second until close() runs,
 * and dismissing the dialog calls close(). Playing, exporting, deleting, watching and settings are
 * handed to a Host, while stopping recordings and cancelling schedules run here on the background
 * thread.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class RecordingListPanel implements AutoCloseable {
    /**
     * Callbacks the panel delegates to; picture, progress, reminders, cancelReminder and watch
     * have no-op defaults. Each reminders() element is read by index: [0] key, [1] title, [2] meta
     * line, [3] channel, [4] "on" while the program is airing.
     */
    interface Host {
        View logo(String ch);
        default View picture(String ch, String title, long start) { return null; }
        default float progress(RecordingStorage.Entry entry) { return 0; }
        void play(RecordingStorage.Entry e, String title);
        void export(RecordingStorage.Entry e);
        void delete(RecordingStorage.Entry e);
        default List<String[]> reminders() { return Collections.emptyList(); }
        default void cancelReminder(String key) {}
        default void watch(String channel) {}
        void settings();
    }

    private static final String[] TABS = {"Recorded", "Scheduled", "Reminders"};
    /**
     * Cards per grid row; every row is filled to this many slots so card widths stay equal.
     */
    private static final int COLUMNS = 4;

    private final Activity activity;

    private final Host host;
    final AlertDialog dialog;
    /**
     * Every view change happens through this main-thread handler, because storage reads run on io.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so storage reads, stop requests and schedule cancellations run one at a
     * time in submission order.
     */
    private final java.util.concurrent.ExecutorService io = java.util.concurrent.Executors.newSingleThreadExecutor();
    private final ScrollView scroll;
    private final LinearLayout body, tabs;
    private final Button[] tabButtons = new Button[TABS.length];
    private final TextView summary, live;
    /**
     * Read once at construction; it hides the Storage button and empties the reminders list.
     * render re-reads the profile for its other child checks.
     */
    private final boolean child;
    /**
     * tab indexes TABS. visibleLimit caps the rendered cards, and the default of 48 makes twelve
     * full rows of four.
     */
    private int tab, visibleLimit = 48;
    private boolean closed;
    /**
     * Fingerprint of the last rendered data. null forces the next refresh to render and marks that
     * render as a first render.
     */
    private String signature;
    /**
     * Kept as a single instance so removeCallbacks can find the pending delayed refresh and only
     * one timer stays queued.
     */
    private final Runnable refresh = this::refresh;

    RecordingListPanel(Activity context, Host hosting) {
        activity = context;
        host = hosting;
        // Child profiles lose the Storage button here, and render also drops schedules, stop,
        // cancel, export and delete for them.
        child = new UserProfiles(SplitPreferences.of(context)).isChild();
        FrameLayout screen = CinemaUi.screen(context, false);
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(48), dp(32), dp(48), dp(20));
        screen.addView(page, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.BOTTOM);
        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(CinemaUi.text(context, "Recordings", 26f, true, CinemaUi.TEXT));
        summary = CinemaUi.text(context, "Loading…", 12f, false, CinemaUi.MUTED);
        titles.addView(summary);
        header.addView(titles);
        tabs = new LinearLayout(context);
        tabs.setGravity(Gravity.BOTTOM);
        tabs.setPadding(dp(28), 0, 0, dp(2));
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            Button button = new Button(context);
            button.setId(View.generateViewId());
            button.setText(TABS[i]);
            button.setAllCaps(false);
            button.setTextSize(13f);
            button.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setPadding(dp(12), 0, dp(12), dp(3));
            button.setTag("recordings_tab_" + TABS[i].toLowerCase(java.util.Locale.US));
            // StateListDrawable uses the first state that matches, so focused wins over selected.
            // The selected tab shows a gold underline bar, and an idle tab shows nothing.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_focused},
                    CinemaUi.shape(context, CinemaUi.TEXT, CinemaUi.TEXT, 0, 16));
            drawable.addState(new int[]{android.R.attr.state_selected},
                    new GradientDrawableBar(CinemaUi.GOLD, dp(3), dp(10)));
            drawable.addState(new int[0], new ColorDrawable(0));
            button.setBackground(drawable);
            // The colour order follows the drawable states: background colour on the focused fill,
            // text colour when selected, dim otherwise.
            button.setTextColor(new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_focused},
                            new int[]{android.R.attr.state_selected},
                            new int[0]
                    },
                    new int[]{CinemaUi.BG, CinemaUi.TEXT, CinemaUi.DIM}));
            // Clicking the active tab does nothing. A switch clears the signature, so the next
            // render counts as a first render and can move focus back onto the tab strip.
            button.setOnClickListener(v -> {
                if (tab != index) {
                    tab = index;
                    signature = null;
                    for (int j = 0; j < tabButtons.length; j++) tabButtons[j].setSelected(j == tab);
                    refresh();
                }
            });
            tabButtons[i] = button;
            LinearLayout.LayoutParams buttonParams =
                    new LinearLayout.LayoutParams(-2, dp(32));
            buttonParams.rightMargin = dp(6);
            tabs.addView(button, buttonParams);
        }
        // The Recorded tab starts selected to match the initial value of tab.
        tabButtons[0].setSelected(true);
        header.addView(tabs, new LinearLayout.LayoutParams(0, -2, 1));
        live = CinemaUi.text(context, "", 12f, false, CinemaUi.TEXT);
        live.setPadding(dp(12), dp(5), dp(12), dp(5));
        live.setBackground(CinemaUi.shape(context, CinemaUi.PANEL, CinemaUi.LINE, 1, 15));
        // Hidden until a render finds an entry whose state resolves to recording.
        live.setVisibility(View.GONE);
        LinearLayout.LayoutParams liveParams = new LinearLayout.LayoutParams(-2, -2);
        liveParams.rightMargin = dp(12);
        header.addView(live, liveParams);
        if (!child) {
            Button storage = new Button(context);
            storage.setText("Storage used"); storage.setAllCaps(false); storage.setTextSize(13f);
            storage.setTextColor(CinemaUi.TEXT); storage.setMinHeight(0); storage.setMinimumHeight(0);
            storage.setPadding(dp(16), 0, dp(16), 0);
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_focused},
                    CinemaUi.shape(context, CinemaUi.RAISED, CinemaUi.GOLD, 2, 18));
            drawable.addState(new int[0], CinemaUi.shape(context, CinemaUi.PANEL, CinemaUi.LINE, 1, 18));
            storage.setBackground(drawable);
            storage.setOnClickListener(v -> host.settings());
            header.addView(storage, new LinearLayout.LayoutParams(-2, dp(36)));
        }
        page.addView(header);

        scroll = new ScrollView(context);
        scroll.setTag("recording_sections");
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(32), dp(18), dp(32), dp(64));
        body.setClipChildren(false);
        scroll.addView(body);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView controls = CinemaUi.text(context,
                "OK · Play · Menu · Delete, export and more · ◀ ▶ on the tabs · Back to close", 11f, false, CinemaUi.DIM);
        page.addView(controls);
        body.addView(CinemaUi.text(context, "Loading recordings…", 14f, false, CinemaUi.MUTED));
        dialog = CinemaUi.page(context, screen, false);
        // Dismissing the dialog by any route stops the refresh loop and the worker.
        dialog.setOnDismissListener(d -> close());
        tabButtons[0].requestFocus();
        refresh();
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns at once after close(). A task already queued on io still runs, but its main-thread
     * step checks closed again before touching any views.
     */
    private void refresh() {
        if (closed) return;
        io.execute(() -> {
            ArrayList<RecordingStorage.Entry> recordingFiles =
                    RecordingStorage.entries(activity);
            ArrayList<RecordingSchedules.Entry> scheduled = RecordingSchedules.all();
            // The fingerprint joins each entry key with its journal JSON, so any metadata change
            // triggers a re-render.
            StringBuilder fingerprint = new StringBuilder();
            for (RecordingStorage.Entry e : recordingFiles) {
                JSONObject metadata = RecordingJournal.get(activity, e.key);
                fingerprint.append(e.key).append(metadata);
                // While an entry's journal says recording, the current second is appended, so the
                // fingerprint changes every second and the elapsed-time badge keeps ticking.
                if ("recording".equals(metadata.optString("state")))
                    fingerprint.append(System.currentTimeMillis() / 1000);
            }
            for (RecordingSchedules.Entry e : scheduled)
                fingerprint.append(e.id).append(e.state).append(e.problem);
            String files = fingerprint.toString();
            main.post(() -> {
                if (closed) return;
                // The tab and reminder keys with their airing flags are added on the main thread,
                // where tab is read.
                StringBuilder combined = new StringBuilder(files).append('#').append(tab);
                for (String[] reminder : host.reminders()) combined.append('|').append(reminder[0]).append(reminder[4]);
                String value = combined.toString();
                if (!value.equals(signature)) {
                    // Checked before the assignment, because render uses it to decide whether
                    // focus defaults to the tab strip.
                    boolean firstRender = signature == null;
                    signature = value;
                    render(recordingFiles, scheduled, firstRender);
                }
                // Any pending refresh is dropped before the new one is posted, so taps that call
                // refresh directly do not stack extra timers.
                main.removeCallbacks(refresh);
                main.postDelayed(refresh, 1000);
            });
        });
    }

    /**
     * Values at or below zero give the placeholder. Otherwise the value goes straight to Date,
     * which reads it as milliseconds since the epoch, as callers supply.
     */
    private String date(long seconds) {
        if (seconds <= 0) return "Date unavailable";
        SimpleDateFormat format = new SimpleDateFormat(
                "EEE, MMM d · h:mm a", Locale.getDefault());
        return format.format(new Date(seconds));
    }

    /**
     * Sub-second remainders are dropped and negatives clamp to 0:00. For example, 3725000 ms
     * becomes 3725 s and "1:02:05", while 125000 ms gives "2:05".
     */
    private String duration(long milliseconds) {
        long total = Math.max(0, milliseconds / 1000);
        return total >= 3600
                ? String.format(Locale.getDefault(), "%d:%02d:%02d",
                total / 3600, (total / 60) % 60, total % 60)
                : String.format(Locale.getDefault(), "%d:%02d",
                total / 60, total % 60);
    }

    /**
     * A live writer session that is writing this entry's file, or its uri when there is no file,
     * means recording. Without one, a journal state of recording is reported as interrupted, and a
     * missing state as unknown.
     */
    private String state(RecordingStorage.Entry entry, JSONObject info) {
        RecordingService.Session live =
                RecordingService.writing(entry);
        if (live != null &&
                (entry.file != null ? live.isWriting(entry.file) :
                        live.isWriting(entry.uri))) return "recording";
        String value = info.optString("state", "unknown");
        return "recording".equals(value) ? "interrupted" : value;
    }

    private void render(ArrayList<RecordingStorage.Entry> files,
                        ArrayList<RecordingSchedules.Entry> scheduled,
                        boolean firstRender) {
        // Focus owner, its tag and scroll offset are captured before the views are cleared, so
        // they can be restored on the rebuilt grid.
        View restore = dialog.getCurrentFocus();
        Object restoreTag = restore == null ? null : restore.getTag();
        boolean tabFocused = restore != null && restore.getParent() == tabs;
        int scrollPosition = scroll.getScrollY();
        body.removeAllViews();
        UserProfiles profiles = new UserProfiles(SplitPreferences.of(activity));
        Iterator<RecordingStorage.Entry> fileIterator = files.iterator();
        // Removes entries from the caller's lists in place, so the counts and items below only
        // cover content the profile may see.
        while (fileIterator.hasNext()) {
            JSONObject file = RecordingJournal.get(activity, fileIterator.next().key);
            if (!profiles.allowsRecording(file)) fileIterator.remove();
        }
        if (profiles.isChild()) scheduled.clear();
        else
            for (Iterator<RecordingSchedules.Entry> it = scheduled.iterator(); it.hasNext();)
                if (!profiles.allowsChannel(it.next().channel)) it.remove();
        ArrayList<Item> items = new ArrayList<>();
        int recorded = 0, plannedCount = 0;
        String live = "";
        // Every allowed file is counted and checked for a live title on every tab. Items are only
        // built when the Recorded tab is active.
        for (RecordingStorage.Entry entry : files) {
            JSONObject info = RecordingJournal.get(activity, entry.key);
            String state = state(entry, info);
            recorded++;
            // Without a journal title the file name is cleaned up: "1700-News.ts.part" loses its
            // ".ts.part" suffix and its leading digits-and-dash prefix, leaving "News".
            String title = info.optString("title", entry.title
                    .replaceAll("\\.ts(\\.part)?$", "")
                    .replaceAll("^[0-9]+-", ""));
            // If several files are recording at once, the last one in list order names the live
            // chip.
            if ("recording".equals(state)) live = title;
            if (tab != 0) continue;
            long started = info.optLong("started", entry.created);
            Item item = new Item();
            item.tag = entry.key;
            item.title = title;
            item.channel = info.optString("channel");
            item.start = started;
            item.watched = host.progress(entry);
            if ("recording".equals(state)) {
                item.red = true;
                item.meta = "● Recording · " + date(started);
                item.badge = duration(System.currentTimeMillis() - started);
                // Re-checks on the worker that this entry is still being written before asking the
                // session to finish, since the recording may have ended after the card was drawn.
                if (!profiles.isChild()) item.ok = () -> io.execute(() -> {
                    RecordingService.Session writer = RecordingService.writing(entry);
                    if (writer != null && (entry.file != null
                            ? writer.isWriting(entry.file) : writer.isWriting(entry.uri)))
                        writer.finishRecording();
                });
                if (!profiles.isChild()) item.menu.put("Stop & save", item.ok);
            } else {
                boolean complete = "completed".equals(state);
                boolean unknown = "unknown".equals(state);
                item.meta = complete ? date(started) : unknown
                        ? ("Older recording · status unknown")
                        : "Stopped early · " + date(started);
                item.badge = complete
                        ? duration(info.optLong("finished", started) - started)
                        : "Partial";
                // File-backed entries are playable only when the file has bytes. Uri-backed
                // entries always get Play.
                if (entry.file != null ? entry.file.length() > 0 : true) {
                    item.ok = () -> {
                        dialog.dismiss();
                        host.play(entry, title);
                    };
                    item.menu.put(complete ? "Play" : "Play available footage", item.ok);
                }
                if (!profiles.isChild()) {
                    item.menu.put("Export", () -> host.export(entry));
                    item.menu.put("Delete", () -> host.delete(entry));
                }
            }
            items.add(item);
        }
        // Only waiting schedules and failed, missed or interrupted ones are listed; other states
        // are skipped.
        for (RecordingSchedules.Entry plan : scheduled) {
            boolean waiting = "scheduled".equals(plan.state);
            boolean problem = "failed".equals(plan.state)
                    || "missed".equals(plan.state)
                    || "interrupted".equals(plan.state);
            if (!waiting && !problem) continue;
            boolean alreadyRecorded = false;
            // A schedule whose channel and end time match a recorded file's journal channel and
            // plannedEnd is already represented by that file, so it is neither counted nor shown.
            for (RecordingStorage.Entry file : files) {
                JSONObject info = RecordingJournal.get(activity, file.key);
                if (plan.channel.equals(info.optString("channel"))
                        && info.optLong("plannedEnd") == plan.end) {
                    alreadyRecorded = true;
                    break;
                }
            }
            if (alreadyRecorded) continue;
            // Counted on every tab so the summary stays the same whichever tab is open.
            if (waiting) plannedCount++;
            if (tab != 1) continue;
            Item item = new Item();
            item.tag = plan.id;
            item.title = plan.title;
            item.channel = plan.channel;
            item.start = plan.start;
            item.meta = waiting
                    ? date(plan.start) + " – " + new SimpleDateFormat("h:mm a",
                    Locale.getDefault()).format(new Date(plan.end))
                    : plan.state + " · " + plan.problem;
            // Failed and interrupted plans also get the "Missed" badge, while their meta line
            // shows the actual state and problem text.
            item.badge = waiting ? "Scheduled" : "Missed";
            if (waiting && !profiles.isChild()) {
                // Cancellation runs on the worker. A failure is reported by a toast posted back to
                // the main thread, and success shows up through the next refresh.
                Runnable cancel = () -> io.execute(() -> {
                    try {
                        RecordingSchedules.cancel(activity, plan.id);
                    } catch (Exception e) {
                        main.post(() -> Toast.makeText(activity,
                                "Could not cancel the saved schedule", Toast.LENGTH_LONG).show());
                    }
                });
                item.menu.put("Cancel recording", cancel);
                // OK asks for confirmation first. The menu entry cancels directly.
                item.ok = () -> confirm(plan.title,
                        "Cancel this scheduled recording?", "Cancel recording", cancel);
            }
            items.add(item);
        }
        // Children see no reminders, which also makes the summary report zero.
        List<String[]> reminders = child ? Collections.emptyList() : host.reminders();
        if (tab == 2) {
            for (String[] value : reminders) {
                Item item = new Item();
                item.tag = value[0]; item.title = value[1]; item.meta = value[2];
                item.channel = value[3];
                item.badge = "on".equals(value[4]) ? "On now" : "Reminder";
                boolean airing = "on".equals(value[4]);
                String channel = value[3], key = value[0];
                // Only airing reminders get a Watch action. Other reminders fall back to a
                // confirmation prompt that cancels them.
                if (airing) {
                    item.ok = () -> { dialog.dismiss(); host.watch(channel); };
                    item.menu.put("Watch now", item.ok);
                }
                Runnable cancel = () -> {
                    // Clearing the signature forces a rebuild even if the reminder list came back
                    // unchanged.
                    host.cancelReminder(key); signature = null; refresh();
                };
                item.menu.put("Cancel reminder", cancel);
                if (item.ok == null) item.ok = () -> confirm(value[1], value[2], "Cancel reminder", cancel);
                items.add(item);
            }
        }
        summary.setText(recorded + (recorded == 1 ? " recording" : " recordings") +
                " · " + plannedCount + " scheduled · " + reminders.size() +
                (reminders.size() == 1 ? " reminder" : " reminders"));
        this.live.setVisibility(live.isEmpty() ? View.GONE : View.VISIBLE);
        if (!live.isEmpty()) {
            // The span colours only index 0, the dot, red.
            android.text.SpannableString dot = new android.text.SpannableString("●  Recording now · " + live);
            dot.setSpan(new android.text.style.ForegroundColorSpan(Color.rgb(235, 75, 75)), 0, 1,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.live.setText(dot);
        }
        if (items.isEmpty()) body.addView(CinemaUi.text(activity,
                tab == 0 ? "Nothing recorded yet. Highlight a program in the guide, press Menu, and choose Record."
                        : tab == 1 ? "No recordings scheduled."
                        : "No reminders. Highlight a program that starts later, press Menu, and choose Remind me.",
                14f, false, CinemaUi.MUTED));
        LinearLayout row = null; View first = null;
        ArrayList<View> cards = new ArrayList<>();
        // Cards fill rows of COLUMNS left to right, and a new row starts at each multiple of
        // COLUMNS. Every card except the last in a row gets the gap margin.
        for (int i = 0; i < Math.min(items.size(), visibleLimit); i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(activity);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.bottomMargin = dp(32); row.setClipChildren(false);
                body.addView(row, rowParams);
            }
            View card = card(items.get(i));
            LinearLayout.LayoutParams cardParams =
                    new LinearLayout.LayoutParams(0, -2, 1);
            if (i % COLUMNS != COLUMNS - 1) cardParams.rightMargin = dp(28);
            row.addView(card, cardParams); cards.add(card);
            if (first == null) first = card;
        }
        // The last row is padded with weighted spacers. With 6 items, row two holds 2 cards plus 2
        // spacers, so its cards keep the same width as the row above.
        if (row != null) {
            for (int i = row.getChildCount(); i < COLUMNS; i++) {
                View spacer = new View(activity);
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1);
                if (i != COLUMNS - 1) spacerParams.rightMargin = dp(28);
                row.addView(spacer, spacerParams);
            }
        }
        // Each press raises the cap by 48 and forces a rebuild that shows the next twelve rows.
        if (items.size() > visibleLimit) {
            Button more = new Button(activity); more.setText("Show more"); more.setAllCaps(false);
            more.setTag("recordings_more");
            more.setOnClickListener(v -> { visibleLimit += 48; signature = null; refresh(); });
            body.addView(more, new LinearLayout.LayoutParams(-2, dp(40)));
        }
        // Up from the first row goes to the active tab. Down from any tab goes to the first card,
        // or stays on the tab when the grid is empty.
        for (int i = 0; i < cards.size(); i++) if (i < COLUMNS) cards.get(i).setNextFocusUpId(tabButtons[tab].getId());
        for (Button button : tabButtons) button.setNextFocusDownId(first != null ? first.getId() : button.getId());
        // Focus goes back to the active tab if a tab had it. Otherwise it goes to the card with
        // the same tag (entry key, plan id or reminder key), then the first card, then the tab. A
        // first render with nothing focused lands on the tab.
        if (tabFocused) tabButtons[tab].requestFocus();
        else if (restoreTag != null) {
            View match = body.findViewWithTag(restoreTag);
            if (match != null) match.requestFocus();
            else if (first != null) first.requestFocus();
            else tabButtons[tab].requestFocus();
        } else if (firstRender) tabButtons[tab].requestFocus();
        // Posted so the scroll runs after the new children are laid out. Scrolling now would clamp
        // against the emptied body.
        scroll.post(() -> scroll.scrollTo(0, scrollPosition));
    }

    private View card(Item item) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        // Each card needs a generated id for the focus links in render, and carries item.tag so
        // focus can find it again after a rebuild.
        card.setFocusable(true); card.setFocusableInTouchMode(true); card.setClickable(true);
        card.setId(View.generateViewId()); card.setTag(item.tag);
        card.setPadding(dp(CinemaUi.in(8)), dp(CinemaUi.in(8)), dp(CinemaUi.in(8)), dp(CinemaUi.in(10)));
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused},
                CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.TEXT, 2, 14));
        drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        card.setBackground(drawable); CinemaUi.grow(card);
        FrameLayout artwork = new FrameLayout(activity);
        artwork.setBackground(CinemaUi.shape(activity, CinemaUi.PANEL, CinemaUi.LINE, 1, 10));
        // Host artwork is preferred. The channel logo is centred only when there is no picture,
        // and if both are null the panel stays empty.
        View picture = host.picture(item.channel, item.title, item.start);
        if (picture != null) {
            artwork.addView(picture, new FrameLayout.LayoutParams(-1, -1));
            VodPosterCache.round(artwork, dp(10));
        } else {
            View logo = host.logo(item.channel);
            if (logo != null) {
                FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(dp(96), dp(58), Gravity.CENTER);
                artwork.addView(logo, logoParams);
            }
        }
        if (item.watched > 0f) {
            ProgressBar value = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            // Progress is on a 0 to 1000 scale, with a floor of 30 so a barely started item still
            // shows a sliver. For example, 0.01 watched becomes 10 and is raised to 30.
            value.setMax(1000); value.setProgress(Math.max(30, Math.round(item.watched * 1000)));
            value.setProgressTintList(ColorStateList.valueOf(CinemaUi.GOLD));
            value.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(160, 0, 0, 0)));
            artwork.addView(value, new FrameLayout.LayoutParams(-1, dp(4), Gravity.BOTTOM));
        }
        TextView badge = CinemaUi.text(activity, item.badge, 10f, true, CinemaUi.TEXT);
        badge.setPadding(dp(7), dp(2), dp(7), dp(2));
        badge.setBackground(CinemaUi.shape(activity, CinemaUi.BG, CinemaUi.BG, 0, 10));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.TOP);
        badgeParams.setMargins(0, dp(8), dp(8), 0);
        artwork.addView(badge, badgeParams);
        card.addView(artwork, new LinearLayout.LayoutParams(-1, dp(118)));
        TextView title = CinemaUi.text(activity, item.title, 14f, true, CinemaUi.TEXT);
        title.setSingleLine(); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        title.setPadding(0, dp(8), 0, 0);
        card.addView(title);
        TextView meta = CinemaUi.text(activity, item.meta, 11f, false, CinemaUi.MUTED);
        meta.setSingleLine(); meta.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // For live recordings, meta starts with the dot, and only that first character is turned
        // red.
        if (item.red) {
            android.text.SpannableString value = new android.text.SpannableString(item.meta);
            value.setSpan(new android.text.style.ForegroundColorSpan(Color.rgb(235, 75, 75)),
                    0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            meta.setText(value);
        }
        card.addView(meta);
        card.setContentDescription(item.title + ". " + item.meta + ". OK " +
                (item.ok == null ? "has no action" : "to open") + ". Menu for more.");
        // OK runs the primary action. Without one it opens the menu, and with neither it does
        // nothing.
        card.setOnClickListener(v -> { if (item.ok != null) item.ok.run(); else if (!item.menu.isEmpty()) menu(item); });
        card.setOnKeyListener((v, key, event) -> {
            // The Menu key is consumed on both down and up, so the dialog never gets it. The menu
            // opens only on release.
            if (key == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_UP && !item.menu.isEmpty()) menu(item);
                return true;
            }
            return false;
        });
        return card;
    }

    private void menu(Item item) {
        // Labels come out in LinkedHashMap insertion order, so the menu lists actions in the order
        // render added them.
        String[] labels = item.menu.keySet().toArray(new String[0]);
        FullScreenDialog.show(new FullScreenDialog.Builder(activity).setTitle(item.title)
                .setItems(labels, (d, i) -> {
                    Runnable action = item.menu.get(labels[i]);
                    if (action != null) action.run();
                }).setNegativeButton("Close", null).create());
    }

    /**
     * Only the positive button runs the action. Keep just closes the prompt.
     */
    private void confirm(String title, String message, String action, Runnable yes) {
        FullScreenDialog.show(new FullScreenDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(action, (d, i) -> yes.run())
                .setNegativeButton("Keep", null).create());
    }

    /**
     * Safe to call more than once. It drops the pending refresh and stops the worker from taking
     * new tasks.
     */
    @Override public void close() {
        if (closed) return; closed = true; main.removeCallbacks(refresh); io.shutdown();
    }

    /**
     * One card's data. ok is the OK-button action and may be null. menu maps labels to actions in
     * display order, and red marks a live recording.
     */
    private static final class Item {
        String tag, title, meta, badge, channel; long start; Runnable ok; boolean red; float watched;
        LinkedHashMap<String, Runnable> menu = new LinkedHashMap<>();
    }

    /**
     * Draws a pill-shaped bar of the given height along the bottom edge, inset on both sides. The
     * corner radius is half the height, so the ends are round.
     */
    private static final class GradientDrawableBar extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int height, inset;

        GradientDrawableBar(int color, int height, int inset) {
            paint.setColor(color); this.height = height; this.inset = inset;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawRoundRect(bounds.left + inset, bounds.bottom - height,
                    bounds.right - inset, bounds.bottom, height / 2f, height / 2f, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Reports translucent because only the bar is painted and the rest of the bounds stays
         * clear.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
