/*
 * Shows a full-screen dialog that walks the catalog in batches of up to six titles of one kind,
 * asks the household service about each one, and lists only those it reports as matched, each with
 * a request button. show builds the views and starts scan(true). Each scan cancels earlier work,
 * increments a generation token and runs the batch on a one-thread executor. Results are posted
 * back to the UI thread and applied only while valid(token) holds. generation, activeCatalog and
 * closed are volatile because the worker reads them. close invalidates the token, stops the
 * executor, dismisses the dialogs and runs onClose.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Verified catalog discovery with server-controlled permitted-rating filtering. */
final class KidsDiscoveryPanel implements AutoCloseable {
    /**
     * Checked before every UI update from background work, so results are dropped once it reports
     * false.
     */
    interface Current { boolean valid(); }

    final Activity activity;
    final HouseholdClient account;
    final CredentialStore.Credentials credentials;
    final String profile;
    final String source;
    final boolean series;
    final Current current;
    final Runnable onClose;
    /**
     * One worker thread and a queue of two, so a submission while one task runs and two wait is
     * rejected. Scans and title requests share this executor.
     */
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2));
    private final VodPosterCache posters;

    private AlertDialog dialog;
    private AlertDialog keyboard;
    private LinearLayout rows;
    private TextView heading;
    private TextView status;
    private Button next;
    private String query = "";
    /**
     * Each scan and close increment this, and a background result is applied only if its captured
     * token still equals it.
     */
    private volatile long generation;
    /**
     * Catalog position of the next title to check, counting titles checked rather than titles
     * shown; it is updated only when a batch completes.
     */
    private int offset;
    /**
     * Keys of the form kind:id for titles whose request succeeded, so a row rebuilt after a new
     * search still shows Pending.
     */
    private final Set<String> requested = new HashSet<>();
    /**
     * Keys of the rows now shown, used to skip duplicates and cleared when the list is replaced.
     */
    private final Set<String> displayed = new HashSet<>();
    private Future<?> pending;
    private volatile VodCatalog activeCatalog;
    private volatile boolean closed;

    KidsDiscoveryPanel(Activity activity, HouseholdClient account,
                       CredentialStore.Credentials credentials, String profile,
                       String source, boolean series, Current current, Runnable onClose) {
        this.activity = activity;
        this.account = account;
        this.credentials = credentials;
        this.profile = profile;
        this.source = source;
        this.series = series;
        this.current = current;
        this.onClose = onClose;
        posters = new VodPosterCache(activity);
    }

    /**
     * Scales by screen height against a 720-pixel reference rather than density; for example, on a
     * 1080-pixel-high screen dp(10) is 15.
     */
    private int dp(int value) {
        return Math.round(activity.getResources().getDisplayMetrics().heightPixels * value / 720f);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(0xfff5f2ea);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(size));
        view.setPadding(dp(8), dp(6), dp(8), dp(6));
        return view;
    }

    private Button button(String value, Runnable action) {
        Button button = new Button(activity);
        button.setText(value);
        button.setTextColor(0xfff5f2ea);
        button.setAllCaps(false);
        button.setMaxLines(2);
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setBackground(activity.getDrawable(R.drawable.mg_focus));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    void show() {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xff0b1630);
        panel.setPadding(dp(24), dp(14), dp(24), dp(14));

        heading = text("Discover & Request · " + (series ? "Series" : "Movies"), 25);
        heading.setTextColor(0xffe1b853);
        panel.addView(heading);
        status = text("Only titles with verified identities and parent-permitted ratings appear. "
                + "Approval is still required to watch.", 16);
        panel.addView(status);

        ScrollView scroller = new ScrollView(activity);
        scroller.setClipToPadding(false);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(dp(4), dp(6), dp(4), dp(10));
        scroller.addView(rows);
        // -1 is MATCH_PARENT width, and the list gets a fixed scaled height.
        panel.addView(scroller, new LinearLayout.LayoutParams(-1, dp(330)));

        LinearLayout toolbar = new LinearLayout(activity);
        Button searchButton = button("Search titles", this::search);
        next = button("Check more titles", () -> scan(false));
        Button close = button("Back", this::close);
        for (Button item : new Button[] {searchButton, next, close}) {
            // Zero width with weight 1 makes the three toolbar buttons share the width equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(62), 1);
            params.setMargins(dp(6), dp(12), dp(6), 0);
            toolbar.addView(item, params);
        }
        panel.addView(toolbar);

        dialog = new FullScreenDialog.Builder(activity).setView(panel).create();
        // Closing by any route, such as the back key, runs close. The closed flag stops a second
        // run when close itself dismisses the dialog.
        dialog.setOnDismissListener(item -> close());
        FullScreenDialog.show(dialog);
        scan(true);
    }

    /**
     * Only the submit callback acts: it trims the text and restarts the scan from the first title.
     * The change and cancel callbacks do nothing.
     */
    private void search() {
        keyboard = SearchKeyboard.show(activity,
                "Find a movie or series",
                query,
                value -> {},
                value -> {
                    query = value.trim();
                    keyboard.dismiss();
                    scan(true);
                },
                () -> {});
    }

    private boolean valid(long token) {
        return !closed && token == generation && current.valid();
    }

    private void scan(boolean replace) {
        if (closed) return;
        // Once 30 rows are shown, more titles are no longer checked, matching the 30-row cap in
        // add.
        if (!replace && rows.getChildCount() >= 30) {
            status.setText("Showing 30 verified titles. Search by name to narrow the results.");
            next.setEnabled(false);
            return;
        }
        // Earlier work is cancelled and its catalog closed. purge removes cancelled tasks still
        // waiting so they stop taking queue slots.
        if (pending != null) pending.cancel(true);
        VodCatalog previousCatalog = activeCatalog;
        if (previousCatalog != null) previousCatalog.close();
        io.purge();
        long token = ++generation;
        if (replace) {
            offset = 0;
            rows.removeAllViews();
            displayed.clear();
        }
        // The offset and query are copied before submitting because the worker must see the values
        // from this moment, not later changes.
        final int start = offset;
        final String term = query;
        heading.setText("Discover & Request · "
                + (term.isEmpty() ? (series ? "Series" : "Movies") : term));
        status.setText("Checking title identity and content ratings…");
        next.setEnabled(false);
        try {
            pending = io.submit(() -> {
                try {
                    JSONObject policy = account.request(
                            "family/discovery?profile=" + profile, null);
                    if (!policy.optBoolean("enabled")) {
                        activity.runOnUiThread(() -> {
                            if (valid(token)) {
                                rows.removeAllViews();
                                status.setText("A parent has not enabled discovery for this "
                                        + "profile. You can still request a specific title "
                                        + "from My Approved Content.");
                            }
                        });
                        return;
                    }
                    if (!policy.optBoolean("metadataAvailable")) {
                        activity.runOnUiThread(() -> {
                            if (valid(token)) {
                                status.setText("Verified title ratings are not available "
                                        + "right now. Use Request a specific title from My "
                                        + "Approved Content instead.");
                            }
                        });
                        return;
                    }

                    VodCatalog catalog = new VodCatalog(activity.getCacheDir(), credentials);
                    activeCatalog = catalog;
                    // Each catalog page is treated as 50 items; for example, offset 56 starts on
                    // page 1 at index 6.
                    int cursor = start / 50;
                    int index = start % 50;
                    // The first argument picks series with 1 and movies with 0.
                    VodCatalog.Page page = catalog.search(series ? 1 : 0, cursor, term, false);
                    int matches = 0;
                    int checked = 0;
                    // Stays true unless the catalog runs out of titles.
                    boolean more = true;
                    // Up to six titles are checked per batch, however many match, and the loop
                    // stops early once the token is stale.
                    while (checked < 6 && valid(token)) {
                        if (index >= page.items.size()) {
                            if (!page.more) {
                                more = false;
                                break;
                            }
                            cursor++;
                            index = 0;
                            page = catalog.search(series ? 1 : 0, cursor, term, false);
                            // An empty next page is treated as the end of the catalog even if the
                            // previous page reported more.
                            if (page.items.isEmpty()) {
                                more = false;
                                break;
                            }
                        }
                        VodCatalog.Item item = page.items.get(index++);
                        checked++;
                        JSONObject content = new JSONObject()
                                .put("source", source)
                                .put("kind", series ? "series" : "movie")
                                .put("id", item.id)
                                .put("title", item.name);
                        JSONObject result = account.request("family/discover",
                                new JSONObject().put("profile", profile).put("content", content)
                                        .put("year", item.year)
                                        .put("metadataId", item.tmdbId));
                        // Checked again after the network call so a batch that was superseded or
                        // closed adds nothing.
                        if (!valid(token)) return;
                        if (result.optString("status").equals("matched")) {
                            matches++;
                            JSONObject metadata = result.getJSONObject("metadata");
                            JSONObject identity = result.getJSONObject("content");
                            activity.runOnUiThread(() -> {
                                if (valid(token)) add(identity, metadata);
                            });
                        }
                    }
                    // More remain if the current page has unchecked items or reports another page;
                    // for example, checking 6 of a 50-item page leaves more true.
                    more = more && (index < page.items.size() || page.more);
                    // The next batch starts after every checked title, so starting at 6 and
                    // checking 6 gives offset 12 whether or not any matched.
                    int finalOffset = start + checked;
                    int finalMatches = matches;
                    boolean finalMore = more;
                    activity.runOnUiThread(() -> {
                        if (valid(token)) {
                            offset = finalOffset;
                            next.setEnabled(finalMore);
                            status.setText(finalMatches > 0
                                    ? "Verified titles appear below. Requesting a title does "
                                    + "not start playback."
                                    : "No verified titles in this batch. Check more titles, "
                                    + "try a name, or request a specific title from My "
                                    + "Approved Content.");
                        }
                    });
                } catch (Exception ignore) {
                    // Rows already shown stay, and Check more is enabled again so the same batch
                    // can be retried from the unchanged offset.
                    activity.runOnUiThread(() -> {
                        if (valid(token)) {
                            status.setText("Discovery could not finish. Reconnect and try "
                                    + "again. Existing results remain here.");
                            next.setEnabled(true);
                        }
                    });
                } finally {
                    // Closes whatever catalog activeCatalog holds when the task ends, whether it
                    // finished, returned early or failed.
                    VodCatalog catalog = activeCatalog;
                    if (catalog != null) catalog.close();
                }
            });
        } catch (RejectedExecutionException ignore) {
            // This runs on the UI thread that called scan, so the views are updated directly.
            status.setText("The previous search is stopping. Try again shortly.");
            next.setEnabled(true);
        }
    }

    private void add(JSONObject content, JSONObject metadata) {
        String contentKey = content.optString("kind") + ':' + content.optString("id");
        // Duplicate kind:id keys and rows beyond 30 are ignored.
        if (rows.getChildCount() >= 30 || !displayed.add(contentKey)) return;
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(dp(8), dp(8), dp(8), dp(10));
        ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(poster, new LinearLayout.LayoutParams(dp(78), dp(116)));
        posters.bind(poster, metadata.optString("poster"));

        LinearLayout details = new LinearLayout(activity);
        details.setOrientation(LinearLayout.VERTICAL);
        details.addView(text(metadata.optString("title"), 20));
        details.addView(text(metadata.optString("year") + " · "
                + metadata.optJSONArray("certifications"), 15));
        TextView synopsis = text(metadata.optString("description"), 15);
        synopsis.setMaxLines(3);
        synopsis.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(synopsis);
        LinearLayout.LayoutParams detailsParam =
                new LinearLayout.LayoutParams(0, -2, 1);
        detailsParam.setMargins(dp(12), 0, dp(12), 0);
        row.addView(details, detailsParam);

        String key = content.optString("kind") + ':' + content.optString("id");
        // The no-op action is replaced by the click listener set below.
        Button request = button(requested.contains(key) ? "Pending" : "Request to watch",
                () -> {});
        request.setEnabled(!requested.contains(key));
        request.setOnClickListener(view -> {
            // Disabled at once so repeated presses cannot send duplicate requests while one is
            // queued or running.
            request.setEnabled(false);
            try {
                io.execute(() -> {
                    try {
                        account.request("family/requests", new JSONObject()
                                .put("profile", profile).put("content", content));
                        activity.runOnUiThread(() -> {
                            // After close, the outcome is neither shown nor recorded.
                            if (!closed && current.valid()) {
                                requested.add(key);
                                request.setText("Pending");
                                status.setText("Request sent. A parent can review it in "
                                        + "Manage Kids Access.");
                            }
                        });
                    } catch (Exception ignore) {
                        activity.runOnUiThread(() -> {
                            if (!closed && current.valid()) {
                                request.setEnabled(true);
                                status.setText("Request could not be sent. Reconnect and "
                                        + "try again.");
                            }
                        });
                    }
                });
            } catch (RejectedExecutionException ignore) {
                // The executor queue was full, so the button is enabled again for another try.
                request.setEnabled(true);
                status.setText("Please wait for the current rating check, then try again.");
            }
        });
        row.addView(request, new LinearLayout.LayoutParams(dp(180), dp(70)));
        LinearLayout.LayoutParams item =
                new LinearLayout.LayoutParams(-1, -2);
        item.setMargins(0, dp(6), 0, dp(10));
        rows.addView(row, item);
    }

    @Override
    public void close() {
        // closed is set first so that callbacks already posted see it and do nothing. Incrementing
        // generation invalidates every outstanding token. shutdownNow interrupts the running task
        // and discards queued ones.
        if (closed) return;
        closed = true;
        generation++;
        if (pending != null) pending.cancel(true);
        VodCatalog catalog = activeCatalog;
        if (catalog != null) catalog.close();
        io.shutdownNow();
        posters.close();
        if (keyboard != null) keyboard.dismiss();
        if (dialog != null) dialog.dismiss();
        onClose.run();
    }
}
