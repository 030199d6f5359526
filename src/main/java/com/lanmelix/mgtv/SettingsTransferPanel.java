/*
 * Runs the TV side of moving settings through a server relay, one QR-code screen at a time.
 * Receiving (restore, or copy in from another TV) makes a key pair, registers a transfer and polls
 * until an encrypted package arrives. It then opens, unzips and checks the package and gives it to
 * the Host as a two-phase restore job. Sending (backup, or send to another TV) zips the Host
 * payload and registers a transfer; once polling reports a peer public key, it seals the package
 * to that key and uploads it in chunks. Network and crypto work runs on two single-thread
 * executors, and each UI change is posted through ui(), which drops any action from a superseded
 * flow.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nayuki.qrcodegen.QrCode;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone backup/restore for the whole TV: profiles and kids rules, favorites,
 * guide corrections and preferences.
 */
final class SettingsTransferPanel {
    private static final int GOLD = Color.rgb(213, 180, 106);
    private static final int TEXT = Color.rgb(245, 242, 234);
    private static final int MUTED = Color.rgb(189, 199, 216);
    private static final int NAVY = Color.rgb(11, 22, 48);
    private static final int PANEL = Color.rgb(21, 36, 64);

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs a whole flow, setup plus the blocking poll loop, so a newly started flow queues here
     * until the old loop notices the generation change on its next pass, after up to a 3-second
     * sleep.
     */
    private final ExecutorService copyExecutor = Executors.newSingleThreadExecutor(task -> new Thread(task, "MG-settings-copy"));
    /**
     * Kept separate so short join and cancel requests never wait behind a poll loop that is
     * holding copyExecutor.
     */
    private final ExecutorService requests = Executors.newSingleThreadExecutor(task -> new Thread(task, "MG-settings-copy-request"));
    private final Host host;
    /**
     * The single full-screen dialog currently shown; each new screen dismisses the previous one
     * before replacing it.
     */
    private AlertDialog dialog;
    /**
     * Set only by destroy(); volatile because the worker threads read it in poll() and inside
     * posted actions.
     */
    private volatile boolean closed;
    /**
     * Incremented by every new flow and by close(); each task captures its value as run, and a
     * mismatch means the task's flow has been superseded. Volatile so poll loops on worker threads
     * see changes.
     */
    private volatile int generation;
    /**
     * Server id of the current transfer, empty when there is none; close() consumes it to send a
     * cancel.
     */
    private String session = "";

    SettingsTransferPanel(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    void backupToPhone() {
        // The sign-in dialog replaces the flow entirely; the user starts again after pairing.
        if (!signedIn()) return;
        backup();
    }

    void restoreFromPhone() {
        if (!signedIn()) return;
        // Restore reuses the receive path, which changes the role, URL prefix and steps, and adds
        // a confirmation dialog.
        receive(true);
    }

    /**
     * Returns true when paired; otherwise offers pairing in a dialog and returns false so the
     * caller simply stops.
     */
    private boolean signedIn() {
        if (host.paired()) return true;
        new FullScreenDialog.Builder(activity)
                .setTitle("Sign in first")
                .setMessage("Phone backups use your MG Media account. Pair this TV with your account, then try again.")
                .setPositiveButton("Pair this TV", (dialog, which) -> host.pair())
                .setNegativeButton("Back", null).show();
        return false;
    }

    void receive(boolean restore) {
        // Claiming a new generation makes any older flow's pending posts and poll loop stop.
        int run = ++generation;
        Screen screen = new Screen(restore ? "RESTORE FROM YOUR PHONE" : "COPY SETTINGS TO THIS TV", "Scan with your phone's camera");
        screen.status("Preparing a secure code…");
        screen.show();
        copyExecutor.execute(() -> {
            try {
                // A fresh key pair for each attempt; only its public half is sent, so only this
                // flow's private key can open the package sealed for it.
                KeyPair keys = SettingsTransferCrypto.keyPair();
                JSONObject started = host.request("transfer/start",
                        new JSONObject().put("role", restore ? "restore" : "receive")
                                .put("publicKey", SettingsTransferCrypto.publicKey(keys)));
                // The code is carried in the fragment after #, and the prefix tells the phone page
                // the role: t= for restore, r= for copy-in.
                String url = host.accountAddress() + "/transfer#" + (restore ? "t=" : "r=") + started.getString("code");
                ui(run, () -> {
                    session = started.optString("id");
                    // Copy-in also shows the short code so another TV can type it instead of
                    // scanning; restore passes null, which keeps the code hidden.
                    screen.qr(url, restore ? null : started.optString("short"));
                    screen.steps(restore ? new String[]{
                            "Scan this code with the phone that has your backup.",
                            "Choose the backup file and enter its password.",
                            "Confirm the restore here."
                    } : new String[]{
                            "On your other TV, open Settings › Copy settings › Send settings to another TV.",
                            "Scan this code with your phone. A page opens; no app needed.",
                            "Scan the code on your other TV. Your settings arrive here."
                    });
                    screen.status("Waiting for your phone · code expires in 10 minutes");
                });
                // Blocks this worker until the step returns true or poll gives up; the step
                // returns false on each state that has no package yet.
                poll(run, started.getString("id"), state -> {
                    JSONObject pkg = state.optJSONObject("package");
                    if (pkg == null) return false;
                    // Mirrors start(): there the payload is gzipped then sealed, here it is opened
                    // with the private key, the sender's key and the IV, then gunzipped. A
                    // JSONException or GeneralSecurityException from this chain reaches poll(),
                    // which ends the flow with the "could not be opened" message.
                    String json = SettingsTransferCrypto.gunzip(SettingsTransferCrypto.open(
                            keys.getPrivate(), pkg.getString("senderKey"), pkg.getString("iv"), pkg.getString("data")));
                    JSONObject payload = new JSONObject(json);
                    ProviderPreferenceArchive.validTransfer(payload);
                    // Sender name falls back from the server's fromName to the payload's from,
                    // then to generic text.
                    String from = state.optString("fromName", payload.optString("from", "your other TV"));
                    ui(run, () -> {
                        // Restore asks for confirmation first; copy-in applies straight away.
                        if (restore) confirmRestore(payload, from);
                        else finish(payload, from);
                    });
                    return true;
                });
            } catch (Exception failure) {
                // Catches setup failures such as key generation, the start request, or a missing
                // code or id, which getString reports as a JSONException.
                fail(run, failure);
            }
        });
    }

    /**
     * The message names the payload's own from value, or "your phone" when it is empty; the from
     * argument is only passed on to finish(). Cancel goes through close(), which also cancels the
     * server session.
     */
    private void confirmRestore(JSONObject payload, String from) {
        new FullScreenDialog.Builder(activity)
                .setTitle("Restore these settings?")
                .setMessage("Profiles, lineup, favorites, guide corrections and preferences from your backup ("
                        + (payload.optString("from").isEmpty() ? "your phone" : payload.optString("from"))
                        + ") replace the ones on this TV. Your TV source and viewing history are kept.")
                .setPositiveButton("Restore", (dialog, which) -> finish(payload, from))
                .setNegativeButton("Cancel", (dialog, which) -> close()).show();
    }

    /**
     * Restores in three stages: host.restore builds the job here on the main thread, prepare()
     * runs on copyExecutor, and apply() runs back on the main thread. A failure at any stage shows
     * an error and skips the later stages.
     */
    private void finish(JSONObject payload, String from) {
        Restore job;
        try {
            job = host.restore(payload);
        } catch (Exception failure) {
            showError("This backup could not be opened on this TV. Nothing was changed. ("
                    + failure.getClass().getSimpleName() + ")");
            return;
        }
        // A new run supersedes the finished receive flow, so if the user leaves while prepare()
        // runs, the posted apply is dropped and never runs.
        int run = ++generation;
        if (dialog != null) dialog.dismiss();
        LinearLayout waiting = page();
        TextView heading = text("Restoring your settings…", 30, false);
        heading.setTextColor(TEXT);
        waiting.addView(heading);
        waiting.addView(text("Matching your lineup and favorites to the channels on this TV. "
                + "This can take a moment. Please keep MG Media open.", 18, false));
        dialog = present(waiting);
        copyExecutor.execute(() -> {
            try {
                job.prepare();
            } catch (Exception failure) {
                ui(run, () -> showError("Your settings could not be restored. Nothing on this TV was changed. ("
                        + failure.getClass().getSimpleName() + ")"));
                return;
            }
            // apply() is posted to the main thread, as the Restore contract requires.
            ui(run, () -> {
                String summary;
                try {
                    summary = job.apply();
                } catch (Exception failure) {
                    showError("Your settings could not be saved. Nothing on this TV was changed. ("
                            + failure.getClass().getSimpleName() + ")");
                    return;
                }
                restored(summary);
            });
        });
    }

    /**
     * Whether a TV source is connected decides the primary button's label and whether a Later
     * button appears.
     */
    private void restored(String summary) {
        if (dialog != null) dialog.dismiss();
        LinearLayout page = page();
        TextView tick = text("✓", 54, true);
        tick.setTextColor(NAVY);
        tick.setGravity(Gravity.CENTER);
        tick.setBackground(circle(GOLD));
        page.addView(tick, new LinearLayout.LayoutParams(dp(96), dp(96)));
        TextView title = text("Settings restored", 30, false);
        title.setPadding(0, dp(20), 0, dp(6));
        page.addView(title);
        page.addView(text(summary, 18, false));
        boolean needsSource = !host.hasSource();
        if (needsSource) {
            TextView next = text("Last step: connect your TV source on this TV. "
                    + "Your lineup matches its channels automatically.", 19, false);
            next.setTextColor(TEXT);
            next.setPadding(0, dp(24), 0, dp(12));
            page.addView(next);
        }
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER);
        Button primary = button(needsSource ? "Connect TV source" : "Done", true);
        // close() runs before connectSource(), so the restore dialog is gone before source setup
        // opens.
        primary.setOnClickListener(view -> {
            close();
            if (needsSource) host.connectSource();
        });
        buttons.addView(primary);
        if (needsSource) {
            Button later = button("Later", false);
            later.setOnClickListener(view -> close());
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            gap.leftMargin = dp(16);
            buttons.addView(later, gap);
        }
        page.addView(buttons);
        dialog = present(page);
        primary.requestFocus();
    }

    void backup() {
        // Unlike backupToPhone(), this skips the sign-in check.
        start(true);
    }

    /** Settings › Copy settings › Send settings to another TV: the new TV's code, typed or scanned. */
    void sendToTv() {
        if (!signedIn()) return;
        start(false);
    }

    private void start(boolean toPhone) {
        // The generation is claimed before the payload is built, so even a failed preparation
        // supersedes the previous flow.
        int run = ++generation;
        JSONObject payload;
        String title;
        String subtitle;
        try {
            // The payload is built on the main thread; if that fails, only an error dialog appears
            // and no screen is shown.
            payload = host.payload();
            title = toPhone ? "SAVE A BACKUP TO YOUR PHONE" : "SEND SETTINGS FROM THIS TV";
            subtitle = toPhone ? "Scan with your phone's camera" : "Scan with the same phone";
        } catch (Exception failure) {
            showError("This TV's settings could not be prepared. (" + failure.getClass().getSimpleName() + ")");
            return;
        }
        Screen screen = new Screen(title, subtitle);
        // Only sending to another TV offers typed-code entry.
        EditText typed = toPhone ? null : screen.codeEntry();
        screen.status("Preparing…");
        screen.show();
        copyExecutor.execute(() -> {
            try {
                // Compressed once and reused for both the peer copy and the phone copy.
                byte[] package_ = SettingsTransferCrypto.gzip(payload.toString());
                // No public key is sent here; the receiving side's key arrives later in the polled
                // state.
                JSONObject started = host.request("transfer/start", new JSONObject().put("role", toPhone ? "backup" : "send"));
                String url = host.accountAddress() + "/transfer#" + (toPhone ? "b=" : "s=") + started.getString("code");
                String id = started.getString("id");
                ui(run, () -> {
                    session = id;
                    screen.qr(url, null);
                    screen.steps(toPhone ? new String[]{
                            "Scan this code with your phone.",
                            "Choose a password for the backup file on your phone.",
                            "The encrypted file is saved on your phone."
                    } : new String[]{
                            "Copied: profiles and kids rules, lineup, favorites, guide corrections and preferences.",
                            "Stays on this TV: your TV provider sign-in, recently watched and kids' viewing history.",
                            "Scan this code with the phone you used on the new TV, or type the new TV's code."
                    });
                    screen.status("Waiting for your phone · code expires in 10 minutes");
                    // Joins go on the requests executor so they don't queue behind the poll loop.
                    // Their results are posted through ui(), so a stale flow's answer is dropped.
                    // A failed join shows message() in the status line.
                    if (typed != null) screen.onCode(code -> requests.execute(() -> {
                        try {
                            JSONObject joined = host.request("transfer/join", new JSONObject().put("id", id).put("short", code));
                            ui(run, () -> screen.status("Linked to " + joined.optString("peerName", "your new TV") + " · sending…"));
                        } catch (Exception failure) {
                            ui(run, () -> screen.status(message(failure)));
                        }
                    }));
                });
                // A one-element array lets the poll lambda keep state, so the package is uploaded
                // once per flow even though the step runs about every 3 seconds.
                boolean[] sent = {false};
                poll(run, id, state -> {
                    String peer = state.optString("peerPublicKey");
                    // Once a receiver has joined, its key appears as peerPublicKey; for a backup
                    // the phone itself is the peer.
                    if (!sent[0] && !peer.isEmpty()) {
                        ui(run, () -> screen.status("Sending encrypted settings…"));
                        // If this upload throws, sent[0] is still false. Unless poll() treats the
                        // error as final, the next poll retries the peer upload.
                        upload(id, "peer", SettingsTransferCrypto.seal(peer, package_));
                        // Set before the phone's copy, so a failed phone upload never resends the peer's.
                        sent[0] = true;
                        String phoneKey = state.optString("phoneKey");
                        // The phone copy is looked for only in the same pass that uploads to the
                        // peer.
                        if (!toPhone && !phoneKey.isEmpty()) upload(id, "phone", SettingsTransferCrypto.seal(phoneKey, package_));
                    }
                    String stage = state.optString("state");
                    // A backup is finished once the state is sent or done; sending to a TV waits
                    // for done.
                    if (toPhone && ("sent".equals(stage) || "done".equals(stage))) {
                        ui(run, () -> sentScreen("Backup sent to your phone", "Finish on your phone: choose a password and save the file."));
                        return true;
                    }
                    if (!toPhone && "done".equals(stage)) {
                        ui(run, () -> sentScreen("Settings sent to " + state.optString("peerName", "your new TV"),
                                "Finish on that TV by connecting its TV source."));
                        return true;
                    }
                    return false;
                });
            } catch (Exception failure) {
                fail(run, failure);
            }
        });
    }

    /**
     * Posts the sealed package one chunk at a time, each carrying the same senderKey and IV plus
     * its position. For example, 3 chunks go out as index 0, 1 and 2 with total 3. The first
     * failing request throws and leaves the remaining chunks unsent.
     */
    private void upload(String id, String target, SettingsTransferCrypto.Sealed sealed) throws Exception {
        List<String> parts = sealed.chunks();
        for (int i = 0; i < parts.size(); i++) {
            host.request("transfer/upload", new JSONObject().put("id", id).put("target", target)
                    .put("index", i).put("total", parts.size()).put("senderKey", sealed.senderKey)
                    .put("iv", sealed.iv).put("data", parts.get(i)));
        }
    }

    /**
     * Replaces the QR screen with a check mark, title, detail and a Done button that closes the
     * flow.
     */
    private void sentScreen(String title, String detail) {
        if (dialog != null) dialog.dismiss();
        LinearLayout page = page();
        TextView tick = text("✓", 54, true);
        tick.setTextColor(NAVY);
        tick.setGravity(Gravity.CENTER);
        tick.setBackground(circle(GOLD));
        page.addView(tick, new LinearLayout.LayoutParams(dp(96), dp(96)));
        TextView heading = text(title, 30, false);
        heading.setPadding(0, dp(20), 0, dp(6));
        page.addView(heading);
        page.addView(text(detail, 18, false));
        Button done = button("Done", true);
        done.setOnClickListener(view -> close());
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap.topMargin = dp(28);
        page.addView(done, gap);
        dialog = present(page);
        done.requestFocus();
    }

    private void poll(int run, String id, Step step) {
        // The deadline is 11 minutes (660,000 ms), one minute past the 10-minute expiry shown on
        // screen.
        long until = SystemClock.elapsedRealtime() + 11 * 60_000L;
        // Loops until the step finishes, the flow is superseded or destroyed, or the deadline
        // passes; there is one state request per pass, then a 3-second sleep.
        while (run == generation && !closed && SystemClock.elapsedRealtime() < until) {
            try {
                JSONObject state = host.request("transfer/state", new JSONObject().put("id", id));
                // Exceptions from the step land in the same catch as those from the request.
                if (step.on(state)) return;
            } catch (Exception failure) {
                // JSON and crypto errors cannot be cured by asking again, so they end the flow at
                // once; any other error is retried on the next pass.
                if (failure instanceof JSONException || failure instanceof GeneralSecurityException) {
                    fail(run, failure);
                    return;
                }
                // String.valueOf turns a null message into "null", so the contains checks below
                // cannot throw.
                String m = String.valueOf(failure.getMessage());
                if (m.contains("ended") || m.contains("expired")) {
                    fail(run, failure);
                    return;
                }
            }
            try {
                Thread.sleep(3_000);
            } catch (InterruptedException ignored) {
                // shutdownNow() in destroy() interrupts this sleep; the loop then stops without
                // any UI.
                return;
            }
        }
        // Shows the expiry error only when the deadline, not supersession, ended the loop.
        if (run == generation && !closed) ui(run, () -> showError("The code expired. Start again when both TVs are ready."));
    }

    /**
     * The generation and closed check runs when the post executes on the main thread, so a close
     * between posting and running drops the action.
     */
    private void ui(int run, Runnable action) {
        main.post(() -> {
            if (run == generation && !closed) action.run();
        });
    }

    private void fail(int run, Exception failure) {
        // Logs only the exception class name, never its message.
        PlaybackDiagnostics.event(activity,
                "settings_copy_failed error=" + failure.getClass().getSimpleName(), null, null);
        ui(run, () -> showError(message(failure)));
    }

    /**
     * Other exceptions show their own message as is; a null or blank message falls back to the
     * connectivity text.
     */
    private static String message(Exception failure) {
        if (failure instanceof GeneralSecurityException || failure instanceof JSONException) {
            return "The settings could not be opened on this TV. Nothing was changed. Please start again.";
        }
        String m = failure.getMessage();
        return m == null || m.trim().isEmpty()
                ? "Phone backup is unavailable right now. Check the internet connection and try again." : m;
    }

    /**
     * The current dialog is cleared first; OK then runs close(), which ends the flow and cancels
     * its session.
     */
    private void showError(String text) {
        if (dialog != null) dialog.dismiss();
        dialog = null;
        new FullScreenDialog.Builder(activity)
                .setTitle("Phone backup").setMessage(text)
                .setPositiveButton("OK", (d, w) -> close()).show();
    }

    void close() {
        // Bumped first, so workers and posted actions from the ending flow stop.
        ++generation;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
        // The id is taken and cleared before the cancel is queued, so a second close() sends no
        // second cancel.
        String ending = session;
        session = "";
        if (!ending.isEmpty()) requests.execute(() -> {
            // Cancel failures are ignored; the panel is already closed on the TV.
            try { host.request("transfer/cancel", new JSONObject().put("id", ending)); } catch (Exception ignored) {}
        });
    }

    void destroy() {
        // Set before close(), so posted actions that are already queued are dropped even if they
        // share the new generation.
        closed = true;
        close();
        // shutdownNow() interrupts a running poll; requests gets a plain shutdown() so the cancel
        // queued by close() still runs.
        copyExecutor.shutdownNow();
        requests.shutdown();
    }

    /**
     * Shared base layout for the result and progress pages: a centred vertical column on navy.
     */
    private LinearLayout page() {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(NAVY);
        page.setPadding(dp(96), dp(48), dp(96), dp(48));
        return page;
    }

    private AlertDialog present(View content) {
        AlertDialog shown = new FullScreenDialog.Builder(activity, R.style.AppTheme).create();
        shown.show();
        // The content is set after show(), because AlertDialog installs its own layout when first
        // shown and would replace content set earlier.
        shown.setContentView(content);
        shown.getWindow().setBackgroundDrawable(new ColorDrawable(NAVY));
        FullScreenDialog.apply(shown);
        return shown;
    }

    private TextView text(String value, int size, boolean bold) {
        TextView t = new TextView(activity);
        t.setText(value);
        t.setTextSize(size);
        t.setTextColor(MUTED);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    private Button button(String label, boolean primary) {
        Button b = new Button(activity);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(18);
        b.setTextColor(TEXT);
        b.setBackground(activity.getDrawable(R.drawable.mg_focus));
        b.setPadding(dp(28), dp(12), dp(28), dp(12));
        if (primary) b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return b;
    }

    private GradientDrawable circle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    /**
     * Converts dp to pixels with rounding; for example, at density 2.0, dp(240) gives 480.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Called once per poll; return true to stop polling. A thrown exception is handled by poll()
     * like a request failure.
     */
    interface Step {
        boolean on(JSONObject state) throws Exception;
    }

    interface CodeSubmit {
        /**
         * Receives the trimmed code as typed, with any dash still in it.
         */
        void code(String value);
    }

    /**
     * Everything outside this panel: relay requests, the account page address, the settings
     * payload, restore jobs, pairing and TV-source setup.
     */
    interface Host {
        JSONObject request(String path, JSONObject body) throws Exception;
        String accountAddress() throws Exception;
        JSONObject payload() throws Exception;
        Restore restore(JSONObject payload) throws Exception;
        boolean paired();
        void pair();
        boolean hasSource();
        void connectSource();
    }

    /** prepare() runs off the UI thread; apply() runs on it. */
    interface Restore {
        void prepare() throws Exception;
        String apply() throws Exception;
    }

    /**
     * Two-column transfer screen: QR code and code controls on the left; eyebrow, heading, steps,
     * status and Cancel on the right. It is built first, and the QR code, steps and status are
     * filled in later from the main thread.
     */
    private final class Screen {
        final LinearLayout page = new LinearLayout(activity);
        final LinearLayout left = new LinearLayout(activity);
        final LinearLayout right = new LinearLayout(activity);
        final ImageView qr = new ImageView(activity);
        final LinearLayout stepList = new LinearLayout(activity);
        final TextView status;
        final TextView shortCode;
        EditText entry;

        /**
         * eyebrow becomes the small gold line; title becomes the large heading under it.
         */
        Screen(String eyebrow, String title) {
            page.setOrientation(LinearLayout.HORIZONTAL);
            page.setGravity(Gravity.CENTER);
            page.setBackgroundColor(NAVY);
            page.setPadding(dp(40), dp(28), dp(40), dp(28));

            left.setOrientation(LinearLayout.VERTICAL);
            left.setGravity(Gravity.CENTER_HORIZONTAL);
            qr.setBackgroundColor(Color.WHITE);
            qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
            qr.setAdjustViewBounds(false);
            qr.setContentDescription("QR code for your phone");
            left.addView(qr, new LinearLayout.LayoutParams(dp(240), dp(240)));
            shortCode = text("", 28, true);
            shortCode.setTextColor(GOLD);
            shortCode.setGravity(Gravity.CENTER);
            shortCode.setVisibility(View.GONE);
            left.addView(shortCode);

            right.setOrientation(LinearLayout.VERTICAL);
            right.setPadding(dp(40), 0, 0, 0);
            TextView top = text(eyebrow, 15, true);
            top.setTextColor(GOLD);
            top.setLetterSpacing(0.12f);
            right.addView(top);
            TextView heading = text(title, 30, false);
            heading.setTextColor(TEXT);
            heading.setPadding(0, dp(6), 0, dp(18));
            right.addView(heading);
            stepList.setOrientation(LinearLayout.VERTICAL);
            right.addView(stepList);
            status = text("", 17, false);
            status.setPadding(0, dp(20), 0, dp(12));
            right.addView(status);
            page.addView(left, new LinearLayout.LayoutParams(dp(240), ViewGroup.LayoutParams.WRAP_CONTENT));
            page.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        void show() {
            // Cancel is added in show(), after the status line, so it sits at the bottom of the
            // right column.
            Button cancel = button("Cancel", false);
            cancel.setOnClickListener(view -> close());
            right.addView(cancel, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (dialog != null) dialog.dismiss();
            dialog = present(page);
            // Back dismisses the dialog as a cancel, which also goes through close().
            dialog.setOnCancelListener(d -> close());
            cancel.requestFocus();
        }

        void qr(String url, String code) {
            // Draws the QR code at a whole-number scale. For example, a 33-module code with a
            // 3-module white border on each side is 39 modules wide. At density 2.0, 480/39 gives
            // a scale of 12 and a 468-pixel bitmap. The max(2) keeps at least 2 pixels per module.
            QrCode qrCode = QrCode.encodeText(url, QrCode.Ecc.MEDIUM);
            int border = 3;
            int scale = Math.max(2, dp(240) / (qrCode.size + border * 2));
            int size = (qrCode.size + border * 2) * scale;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            for (int y = 0; y < qrCode.size; y++) {
                for (int x = 0; x < qrCode.size; x++) {
                    if (!qrCode.getModule(x, y)) continue;
                    for (int yy = 0; yy < scale; yy++)
                        for (int xx = 0; xx < scale; xx++)
                            bitmap.setPixel((x + border) * scale + xx, (y + border) * scale + yy, NAVY);
                }
            }
            BitmapDrawable sharp = new BitmapDrawable(activity.getResources(), bitmap);
            // Filtering and anti-aliasing are off, so scaling into the 240 dp view keeps module
            // edges hard for cameras.
            sharp.setFilterBitmap(false);
            sharp.setAntiAlias(false);
            qr.setImageDrawable(sharp);
            if (code != null && !code.isEmpty()) {
                TextView hint = text("No phone? On your other TV, enter", 15, false);
                hint.setGravity(Gravity.CENTER);
                hint.setPadding(0, dp(14), 0, 0);
                // Inserted at the short code's index, so the hint sits directly above the code.
                left.addView(hint, left.indexOfChild(shortCode));
                shortCode.setText(code);
                shortCode.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Rebuilds the list on each call; the second step gets a gold circle and bright text to
         * mark it as current.
         */
        void steps(String[] lines) {
            stepList.removeAllViews();
            for (int i = 0; i < lines.length; i++) {
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, dp(6), 0, dp(6));
                TextView number = text(String.valueOf(i + 1), 17, true);
                number.setGravity(Gravity.CENTER);
                number.setTextColor(i == 1 ? NAVY : TEXT);
                number.setBackground(circle(i == 1 ? GOLD : PANEL));
                row.addView(number, new LinearLayout.LayoutParams(dp(36), dp(36)));
                TextView line = text(lines[i], 18, false);
                line.setPadding(dp(14), 0, 0, 0);
                if (i == 1) line.setTextColor(TEXT);
                row.addView(line, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                stepList.addView(row);
            }
        }

        void status(String text) {
            status.setText(text);
        }

        /**
         * Must be called before onCode(), which does nothing while entry is null.
         */
        EditText codeEntry() {
            TextView label = text("No phone? Type the code shown on your new TV", 15, false);
            label.setPadding(0, dp(16), 0, dp(6));
            left.addView(label);
            entry = new EditText(activity);
            entry.setSingleLine();
            entry.setHint("ABC-123");
            entry.setTextColor(TEXT);
            entry.setHintTextColor(MUTED);
            entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            entry.setContentDescription("Code shown on your new TV");
            SearchKeyboard.bind(activity, entry, "Code shown on your new TV");
            left.addView(entry, new LinearLayout.LayoutParams(dp(260), ViewGroup.LayoutParams.WRAP_CONTENT));
            return entry;
        }

        /**
         * Adds a Link button under the entry field. Each valid click submits a new join.
         */
        void onCode(CodeSubmit submit) {
            if (entry == null) return;
            Button go = button("Link", false);
            go.setOnClickListener(view -> {
                String code = entry.getText().toString().trim();
                // Only letters and digits are counted, so "abc-123" becomes "abc123" and passes
                // with 6 characters, while the trimmed text with its dash is what gets submitted.
                String compact = code.replaceAll("[^A-Za-z0-9]", "");
                if (compact.length() != 6) {
                    entry.setError("Enter the 6-character code");
                    return;
                }
                submit.code(code);
            });
            left.addView(go, new LinearLayout.LayoutParams(dp(260), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
