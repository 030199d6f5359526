/*
 * Runs a full-screen account page in a dialog that checks this TV's account status, shows a
 * pairing QR code and typed code when the TV is not approved, polls until approval arrives, and
 * then hands control to a callback. Every network step goes through work(), which runs a Task on
 * the client's executor, posts the result back to the UI thread, drops stale results by comparing
 * a generation number, and redraws the page with renderActions(). The shared flags busy, pending,
 * approved, accountVerified, completionScheduled, completionDelivered and hostActive decide when
 * polling, queued work and completion may run. show() must run first because every other method
 * uses the dialog and views it creates; the host forwards its lifecycle through onHostStop() and
 * onHostStart().
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class HouseholdPanel {
    /**
     * A unit of account work that runs on the client's executor and returns the status text to
     * show. Any exception it throws is replaced in work() by a generic failure message, and the
     * remembered pairing is read again.
     */
    interface Task { String run() throws Exception; }

    final Activity activity;
    /**
     * Bound to the main looper so approvalPoll and approvalComplete run on the UI thread, which is
     * the only thread that touches the views.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable providerSetup;
    final HouseholdClient client;
    AlertDialog dialog, addressDialog;
    AlertDialog transitionDialog;
    /**
     * All of these views are created in show() and stay null until it runs.
     */
    TextView status; Button pairButton, logoutButton, retryButton, manageButton, profileButton, kidsButton, helpButton, closeButton; ProgressBar activityProgress; LinearLayout body, pairLayout, summaryHost; ImageView pairQr;
    /**
     * The last status object passed to AccountSummaryCards. renderSummary compares it by identity,
     * so the cards are rebuilt only when a new verified result object arrives.
     */
    private JSONObject renderedData;
    /**
     * Holds a value only while a pairing code is outstanding. The empty string turns off polling
     * and the QR image, and lets closePage dismiss the page directly.
     */
    String pairUrl = "";
    /**
     * The URL already drawn into pairQr, so the bitmap is rebuilt only when the code changes.
     */
    String renderedPairUrl = "";
    String title = "Account & Subscription";
    /**
     * Text placed before every status message that work() writes.
     */
    String introduction = "";
    /**
     * Completion fires only when client.canStart() is true and no onPairingReady is set.
     */
    Runnable onAccessReady;
    /**
     * Takes precedence over onAccessReady and fires without the canStart() check.
     */
    Runnable onPairingReady;
    Runnable onKidsAccess;
    Runnable onHelp;
    Runnable onSwitchProfile;
    /**
     * Called from the dismiss listener only when no completion callback has been delivered and the
     * activity is still alive.
     */
    Runnable onClosed;
    /**
     * busy means a task is in flight and backgroundWork means that task is quiet.
     * completionScheduled means approvalComplete is posted, and completionDelivered means a
     * callback has run, after which work() does nothing.
     */
    boolean approved, pending, busy, backgroundWork, requestFailed, retryOffered, completionDelivered, completionScheduled, hostActive = true, accountVerified;
    /**
     * Set by any D-pad arrow press. While it is set, renderActions stops moving focus on its own.
     * Sign out clears it.
     */
    boolean userMoved;
    /**
     * Incremented when work starts, when pairing is cancelled and when the page is dismissed. A
     * result that carries an older number is discarded.
     */
    int generation;
    /**
     * The pairing instructions are kept so that later quiet checks that still see "pending" show
     * them again instead of a generic line.
     */
    String pendingMessage = "";
    /**
     * Holds at most one foreground task that waits behind quiet work. Any further requests are
     * dropped until it runs.
     */
    Task deferredForeground;
    /**
     * A deadline on the SystemClock.elapsedRealtime() scale. Zero means no code has been issued,
     * or closePage has cleared it.
     */
    long approvalDeadline;

    /**
     * Runs on the handler. It exits unless the page is showing and active and a code is pending
     * without a delivered completion. Past the deadline it expires the code. Otherwise it runs a
     * quiet check, or retries in one second while other work is busy.
     */
    final Runnable approvalPoll = () -> {
        if (dialog == null || !dialog.isShowing() || !hostActive || !pending || pairUrl.isEmpty() || completionDelivered) return;
        if (SystemClock.elapsedRealtime() >= approvalDeadline) expirePairing();
        else if (!busy) checkAccount(true); else schedulePoll(1000);
    };
    /**
     * Fires 650 ms after maybeComplete. Every condition is checked again because a dismiss or a
     * host stop during that delay must stop the handoff.
     */
    final Runnable approvalComplete = () -> {
        completionScheduled = false;
        if (hostActive && dialog != null && dialog.isShowing() && !completionDelivered && approved && accountVerified
                && (onPairingReady != null || (HouseholdPanel.this.client.canStart() && onAccessReady != null))) {
            // Set before the callback runs so that neither a second post nor a later work() call
            // can deliver completion twice.
            completionDelivered = true;
            handler.removeCallbacks(approvalPoll);
            (onPairingReady != null ? onPairingReady : onAccessReady).run();
        }
    };

    /**
     * Uses the shared client returned by HouseholdClient.get for this activity.
     */
    HouseholdPanel(Activity activity, Runnable providerSetup) {
        this(activity, providerSetup, HouseholdClient.get(activity));
    }

    HouseholdPanel(Activity activity, Runnable providerSetup, HouseholdClient client) {
        this.activity = activity;
        this.providerSetup = providerSetup;
        this.client = client;
    }

    /**
     * Builds the page, shows the dialog, installs its listeners, starts the first account check
     * and picks the initial focus.
     */
    void show() {
        FrameLayout root = new FrameLayout(activity);
        root.setTag("mg_fullscreen_page");
        root.setBackgroundColor(CinemaUi.BG);
        int inset = activity.getResources().getDimensionPixelSize(R.dimen.mg_tv_inset_horizontal);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(inset, dp(30), inset, dp(24));
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout topbar = new LinearLayout(activity);
        topbar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout heading = new LinearLayout(activity); heading.setOrientation(LinearLayout.VERTICAL);
        heading.addView(CinemaUi.eyebrow(activity, "MG Media")); TextView titleLabel = CinemaUi.text(activity, title, 26, true, CinemaUi.TEXT);
        heading.addView(titleLabel); topbar.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        // INVISIBLE rather than GONE keeps the 28 dp slot in the top bar, so the heading does not
        // shift when the spinner appears.
        activityProgress = new ProgressBar(activity);
        activityProgress.setContentDescription("Checking account access");
        activityProgress.setTag("account_work_progress");
        activityProgress.setVisibility(View.INVISIBLE);
        topbar.addView(activityProgress, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView hint = CinemaUi.text(activity, "  Back to close", 12, false, CinemaUi.MUTED); topbar.addView(hint);
        page.addView(topbar);

        LinearLayout main = new LinearLayout(activity);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(-1, 0, 1); mainParams.topMargin = dp(18);
        page.addView(main, mainParams);
        // The status label sits inside pairLayout beside the QR code. When renderSummary hides
        // pairLayout for the summary cards, the status text is hidden with it.
        status = label("Checking your account…", 15); status.setTextColor(CinemaUi.MUTED);
        ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
        pairLayout = new LinearLayout(activity); pairLayout.setGravity(Gravity.CENTER_VERTICAL); pairLayout.setOrientation(LinearLayout.HORIZONTAL);
        int qrPadding = dp(18); pairLayout.setPadding(qrPadding, dp(16), qrPadding, dp(16));
        GradientDrawable pairBg = CinemaUi.shape(activity, CinemaUi.PANEL, CinemaUi.LINE, 1, 14);
        pairLayout.setBackground(pairBg); body.addView(pairLayout);
        // The QR view stays GONE until renderActions sees a pending code with a URL.
        pairQr = new ImageView(activity); pairQr.setContentDescription("Scan to sign in to MG Media and approve this TV"); pairQr.setTag("account_pair_qr"); pairQr.setVisibility(View.GONE); pairQr.setBackground(CinemaUi.shape(activity, CinemaUi.TEXT, CinemaUi.TEXT, 0, 10)); pairQr.setPadding(dp(8), dp(8), dp(8), dp(8)); pairLayout.addView(pairQr, new LinearLayout.LayoutParams(dp(176), dp(176))); LinearLayout.LayoutParams statusInFlow = new LinearLayout.LayoutParams(0, -2, 1); statusInFlow.setMargins(dp(16), 0, 0, 0); pairLayout.addView(status, statusInFlow);
        summaryHost = new LinearLayout(activity); summaryHost.setOrientation(LinearLayout.VERTICAL); summaryHost.setVisibility(View.GONE); body.addView(summaryHost);
        scroll.addView(body);
        main.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1));

        LinearLayout actions = new LinearLayout(activity); actions.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(dp(330), -2); actionsParams.leftMargin = dp(24); main.addView(actions, actionsParams);
        // Retry runs a non-quiet account check. Its visibility is managed entirely by
        // renderActions.
        retryButton = button("Couldn’t check your account · Retry", this::refresh);
        retryButton.setTextColor(CinemaUi.GOLD);
        StateListDrawable retryBg = new StateListDrawable();
        retryBg.addState(new int[]{android.R.attr.state_focused}, CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.GOLD, 2, 12));
        retryBg.addState(new int[]{}, CinemaUi.shape(activity, Color.argb(40, 213, 180, 106), CinemaUi.GOLD, 1, 12));
        retryButton.setBackground(retryBg); actions.addView(retryButton);
        pairButton = action("profile", "Sign in / Pair TV", this::pair); actions.addView(pairButton);
        // This page only shows information. safeAddress is used so that a client address that
        // throws still produces a message.
        manageButton = action("settings", "Manage account", () ->
                FullScreenDialog.show(new FullScreenDialog.Builder(activity, R.style.MgSetupTheme)
                        .setTitle("Manage your account")
                        .setMessage("Open " + safeAddress() + "/account on your phone or computer to manage your TVs and see your membership. Payment checkout is not connected in this private pilot.").setPositiveButton("Close", null).create()));
        actions.addView(manageButton);
        kidsButton = action("tv", "Kids access", () -> { if (onKidsAccess != null) onKidsAccess.run(); });
        actions.addView(kidsButton);
        // Dismissing first bumps the generation and marks the host inactive, so any in-flight
        // result is dropped before the profile switch.
        profileButton = action("profile", "Switch profile", () -> { dialog.dismiss(); if (onSwitchProfile != null) onSwitchProfile.run(); });
        actions.addView(profileButton);
        helpButton = action("help", "Help", () -> {
            if (onHelp != null) onHelp.run();
            else FullScreenDialog.show(new FullScreenDialog.Builder(activity).setTitle("MG Media account help")
                    .setMessage("Manage account opens your membership and your TVs on your phone. Switch profile changes who is watching without signing this TV out. Your TV service and channels are in Settings › TV Sources.").setPositiveButton("Close", null).create()); });
        actions.addView(helpButton);
        // userMoved is cleared so focus follows the signed-out layout. approved and pending are
        // reset inside the task only after client.logout() returns, so a failed logout leaves them
        // to the failure path in work().
        logoutButton = action("exit", "Sign out", () -> CinemaUi.confirm(activity, "Sign out of MG Media?")
                .icon("exit")
                .message("You'll need to sign in again on this TV.")
                .keep("Stays saved: profiles, your TV service, channels and recordings")
                .keep("This TV keeps its spot on your account")
                .buttons("Cancel", "Sign out")
                .onAction(() -> { userMoved = false; work(() -> { client.logout(); approved = false; pending = false; return "Signed out. Your TV sources and profiles are kept."; }); })
                .show()); actions.addView(logoutButton);
        closeButton = button("Close", this::closePage); closeButton.setVisibility(View.GONE); actions.addView(closeButton);

        dialog = new FullScreenDialog.Builder(activity, R.style.AppTheme).create();
        // The dialog is shown before its content and window background are set.
        dialog.show();
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(CinemaUi.BG));
        FullScreenDialog.apply(dialog);
        // Bumping the generation and clearing hostActive make any in-flight result, poll or queued
        // task a no-op after close.
        dialog.setOnDismissListener(d -> { generation++; hostActive = false; deferredForeground = null; handler.removeCallbacks(approvalPoll); handler.removeCallbacks(approvalComplete); completionScheduled = false; if (!completionDelivered && onClosed != null && !activity.isFinishing() && !activity.isDestroyed()) onClosed.run(); });
        // Cancelling does nothing extra; the dismiss listener above still runs its cleanup.
        dialog.setOnCancelListener(d -> { });
        // While a code is pending, Back is consumed on both down and up. On up it calls closePage,
        // which cancels pairing instead of closing the page. Otherwise Back falls through to the
        // dialog's normal handling.
        dialog.setOnKeyListener((d, key, event) -> { if (event.getAction() == KeyEvent.ACTION_DOWN && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) userMoved = true; if (key == KeyEvent.KEYCODE_BACK && pending) { if (event.getAction() == KeyEvent.ACTION_UP) closePage(); return true; } return false; });
        // On a fresh panel, refresh leaves work busy in the foreground, which hides the pair
        // button, so focus lands on Help. The pair button receives focus only when the executor
        // rejects the task and busy is cleared again.
        refresh(); (manageButton.getVisibility() == View.VISIBLE && approved ? manageButton : pairButton.getVisibility() == View.VISIBLE ? pairButton : helpButton).requestFocus();
    }

    /**
     * Builds an icon-led action button whose focused look inverts the colors: a light fill with a
     * gold border, and the text and icon in the background color.
     */
    Button action(String icon, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setMinHeight(dp(54));
        button.setPadding(dp(16), 0, dp(16), 0);
        // The focused entry is listed first because a ColorStateList uses the first matching
        // state, and the empty array matches every state.
        ControlIcon leading = new ControlIcon(icon).tint(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_focused}, new int[]{}},
                new int[]{CinemaUi.BG, CinemaUi.GOLD}));
        leading.setBounds(0, 0, dp(20), dp(20));
        button.setCompoundDrawables(leading, null, null, null);
        button.setCompoundDrawablePadding(dp(14));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused}, CinemaUi.shape(activity, CinemaUi.TEXT, CinemaUi.GOLD, 2, 12));
        background.addState(new int[]{}, CinemaUi.shape(activity, CinemaUi.PANEL, CinemaUi.LINE, 1, 12));
        button.setBackground(background);
        button.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_focused}, new int[]{}}, new int[]{CinemaUi.BG, CinemaUi.TEXT}));
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Removing the state list animator drops the default elevation change on press and focus.
        button.setStateListAnimator(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, dp(8));
        button.setLayoutParams(params);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * With no pairing in progress and no completion queued, Back or Close simply dismisses the
     * page. Otherwise pairing is cancelled and the page stays open.
     */
    void closePage() {
        if (!pending && pairUrl.isEmpty() && !completionScheduled) { dialog.dismiss(); return; }
        // Clearing busy lets the user start new work at once, and the generation bump drops the
        // cancelled request's result. A zero deadline restores the "Sign in / Pair TV" label.
        generation++; busy = false; backgroundWork = false; deferredForeground = null; handler.removeCallbacks(approvalPoll); handler.removeCallbacks(approvalComplete); completionScheduled = false; pending = false; pairUrl = ""; approvalDeadline = 0;
        setStatus("Sign in to MG Media to continue. If you already approved this TV, choose Retry account check. After clearing app data, choose your existing device on the account page to reconnect without adding a slot."); retryOffered = true; renderActions(); (pairButton.getVisibility() == View.VISIBLE ? pairButton : retryButton).requestFocus();
    }

    /**
     * Derives every button, spinner and QR state from the flags. It is called after each state
     * change.
     */
    void renderActions() {
        renderSummary();
        // Only visible work, whether running or queued, shows the spinner and disables Pair and
        // Retry. Quiet polling leaves the controls usable.
        boolean foreground = (busy && !backgroundWork) || deferredForeground != null;
        activityProgress.setVisibility(foreground ? View.VISIBLE : View.INVISIBLE);
        pairButton.setAlpha(foreground ? 0.6f : 1f);
        // expirePairing keeps approvalDeadline, so after a code expires the button still reads
        // "Generate New QR Code".
        String pairText = !pending && approvalDeadline <= 0 ? "Sign in / Pair TV" : "Generate New QR Code";
        if (!TextUtils.equals(pairButton.getText(), pairText)) pairButton.setText(pairText);
        // Example: a remembered pairing that cannot be verified sets approved true,
        // accountVerified false and retryOffered true, so Retry is shown.
        pairButton.setEnabled(!foreground); retryButton.setEnabled(!foreground); retryButton.setVisibility((retryOffered && (requestFailed || !accountVerified)) ? View.VISIBLE : View.GONE);
        pairQr.setVisibility(pending && !pairUrl.isEmpty() ? View.VISIBLE : View.GONE);
        if (pending && !pairUrl.isEmpty() && !pairUrl.equals(renderedPairUrl)) { pairQr.setImageBitmap(PairingQr.bitmap(pairUrl)); renderedPairUrl = pairUrl; }
        // The pair button is also hidden while foreground work runs, which removes it from the
        // focus order.
        pairButton.setVisibility(approved || foreground ? View.GONE : View.VISIBLE);
        manageButton.setVisibility(approved ? View.VISIBLE : View.GONE);
        profileButton.setVisibility(approved && onSwitchProfile != null ? View.VISIBLE : View.GONE);
        kidsButton.setVisibility(approved && onKidsAccess != null ? View.VISIBLE : View.GONE);
        logoutButton.setVisibility(approved ? View.VISIBLE : View.GONE);
        // The pair button is about to disappear, so focus moves to Manage before it is lost.
        if (approved && dialog.getCurrentFocus() == pairButton) manageButton.requestFocus();
        View layoutFocus = dialog.getCurrentFocus();
        // Unless the user has moved, focus jumps to the most relevant control in the order Retry,
        // Manage, Pair.
        if (!userMoved && layoutFocus != null && layoutFocus.isShown()) {
            Button next = retryButton.getVisibility() == View.VISIBLE ? retryButton : manageButton.getVisibility() == View.VISIBLE ? manageButton : pairButton.getVisibility() == View.VISIBLE ? pairButton : null;
            if (next != null && next != layoutFocus) next.requestFocus();
        }
        // layoutFocus was read before the requests above. If that view is still on screen, no
        // fallback is needed. Otherwise focus goes to the first visible button in the order below,
        // with Help as the last resort.
        if (layoutFocus != null && layoutFocus.isShown()) return;
        Button fallback = pairButton.getVisibility() == View.VISIBLE ? pairButton : manageButton.getVisibility() == View.VISIBLE ? manageButton
                : retryButton.getVisibility() == View.VISIBLE ? retryButton : logoutButton.getVisibility() == View.VISIBLE ? logoutButton : helpButton;
        if (fallback != null) fallback.requestFocus();
    }

    /**
     * Offers a fixed account service through the confirmation dialog, or a manual address edit.
     */
    void advanced() {
        FullScreenDialog.show(new FullScreenDialog.Builder(activity, R.style.MgSetupTheme)
                .setTitle("Advanced account setup")
                .setMessage("Saved account service: " + safeAddress() + "\nThese controls are for this private pilot. Provider setup is under TV Sources & Guide.")
                .setPositiveButton("Use MG Media HTTPS", (d, w) -> confirmService("https://accounts.example"))
                .setNeutralButton("Edit service address", (d, w) -> address())
                .setNegativeButton("Close", null).create());
    }

    /**
     * Runs off the UI thread. An approved status ends the flow, and a remembered pairing is
     * treated as approved but unverified. Only then is a new code requested, named after the
     * device model.
     */
    void pair() {
        work(() -> {
            final int issued = generation;
            client.configure(client.address());
            JSONObject status = client.checkStatus();
            accountVerified = "approved".equals(status.optString("status"));
            if ("approved".equals(status.optString("status"))) {
                approved = true; pending = false;
                return "This TV is already paired. " + (client.canStart() ? "Playback access is active." : client.accessMessage());
            }
            if (client.rememberedPairing()) { approved = true; retryOffered = true; return "This TV’s registration is retained. Account verification is unavailable. Choose Retry account check."; }
            JSONObject pairing = client.request("pair", new JSONObject().put("name", Build.MODEL));
            String code = pairing.getString("code");
            // The code must be exactly 10 hex digits. Any other value becomes an IOException and
            // the generic failure message, which also protects the 5 + 5 split used in the message
            // below.
            if (!code.matches("[0-9A-Fa-f]{10}")) throw new IOException("Pairing service returned an invalid code. Try again.");
            approved = false;
            // Server expiry, clamped to at most ten minutes from now
            long serverMilliseconds = Math.max(0, Math.min(600000,
                    pairing.optLong("expiresAt", System.currentTimeMillis() + 600000) - System.currentTimeMillis()));
            // The wall-clock expiry is turned into an elapsedRealtime deadline so later clock
            // changes cannot shift it. Example: expiresAt 300000 ms ahead gives a deadline 300 s
            // away; a missing value gives 600 s; a past value gives 0, so the next check expires
            // it.
            final long deadline = SystemClock.elapsedRealtime() + serverMilliseconds;
            final String url = client.address() + "/account/#pair=" + code;
            final String message = "Scan to sign in or create your MG Media account, then approve this TV. This does not connect your TV service. After clearing app data or reinstalling, select your existing device on the account page to reconnect without adding another slot.\n\nOr open " + client.address() + "/account/ and enter TV code:\n" + code.substring(0, 5) + "-" + code.substring(5) + "\n\nExpires in 10 minutes. Keep this screen open; approval updates automatically. No same-network connection is required for MG Media account pairing.";
            // The pairing state is applied on the UI thread only while this request is still current.
            activity.runOnUiThread(() -> { if (busy && generation == issued) { pending = true; approvalDeadline = deadline; pairUrl = url; pendingMessage = message; } });
            return message;
        });
    }

    void refresh() { checkAccount(false); }

    /**
     * With quiet set, the check neither resets the status nor disables buttons, and a foreground
     * request can queue behind it.
     */
    void checkAccount(boolean quiet) {
        work(() -> {
            JSONObject result = client.checkStatus();
            accountVerified = "approved".equals(result.optString("status"));
            // Only an approved response is kept for the summary cards. Any other status clears
            // them.
            verifiedData = accountVerified ? result : null;
            if (!result.optString("status").equals("approved")) {
                approved = client.rememberedPairing();
                // A server status of "pending" counts only if this panel issued the code. Without
                // a local pairUrl the TV is treated as not pending.
                pending = result.optString("status").equals("pending") && !pairUrl.isEmpty();
                if (approved && !pending) { retryOffered = true; return "This TV’s registration is retained. Could not verify account access. Choose Retry account check."; }
                // A pending code with no deadline gets the default ten minutes.
                if (pending && approvalDeadline == 0) approvalDeadline = SystemClock.elapsedRealtime() + 600000;
                return pending ? (!pendingMessage.isEmpty() ? pendingMessage : "Waiting for approval. Enter the TV code on your signed-in account page.") : "TV account approval is required. Choose Sign in / Pair TV. Your saved channels are retained.";
            }
            approved = true; pending = false;
            try {
                JSONObject devices = client.request("devices", null);
                // The device list is attached only when its household and current device match the
                // ids in the status response. Any failure is ignored, so the summary still shows
                // without the list.
                if (result.getJSONObject("account").optString("id").equals(devices.optString("household")) && result.getJSONObject("device").optString("id").equals(devices.optString("currentDevice"))) result.put("devices", devices.getJSONArray("devices"));
            } catch (Exception ignored) {}
            // getJSONObject and getString throw when a field is missing, which sends the check to
            // the failure path and leaves accountVerified false.
            JSONObject account = result.getJSONObject("account");
            JSONObject trial = account.getJSONObject("trial");
            JSONObject subscription = account.optJSONObject("subscription");
            String state = subscription == null ? "none" : subscription.optString("state");
            // The subscription state takes priority and trial state is used only when no
            // subscription is active or expired. A subscription in any other state falls through
            // to the trial lines.
            String expiryLine = state.equals("active") ? "Subscription active · ends " + date(subscription.optLong("endsAt"))
                    : state.equals("expired") ? "Subscription expired · ended " + date(subscription.optLong("endsAt"))
                    : trial.getString("state").equals("active") ? "Trial active · ends " + date(trial.getLong("endsAt"))
                    : trial.getString("state").equals("expired") ? "Trial expired · ended " + date(trial.getLong("endsAt"))
                    : "Trial not started · connect your provider to begin";
            return "Welcome, " + account.getString("name")
                    + "\nTV: " + result.getJSONObject("device").getString("name")
                    + " · " + result.optInt("deviceCount", 1) + " of " + account.getInt("deviceLimit") + " device slots used"
                    + "\nDevice ID: " + result.getJSONObject("device").optString("id", "unavailable").substring(0, Math.min(8, result.getJSONObject("device").optString("id", "unavailable").length()))
                    + " · Keep this entry when removing unused devices."
                    + "\n" + expiryLine
                    + "\n" + (client.canStart() ? "Playback and recording access is active." : "New live TV, movies, episodes and recordings require active access. Saved recordings remain watchable.");
        }, quiet);
    }
    /**
     * Only written on the executor thread, in checkAccount; renderSummary reads it on the UI
     * thread.
     */
    private JSONObject verifiedData;

    /**
     * Falls back to fixed text whenever client.address() throws.
     */
    String safeAddress() { try { return client.address(); } catch (Exception ignored) { return "your MG Media account page"; } }

    /**
     * Formats epoch milliseconds in the device locale, using a new formatter on each call.
     */
    String date(long value) { return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault()).format(new Date(value)); }

    /**
     * The Save listener is replaced after the dialog is shown so that invalid input keeps the
     * dialog open. AlertDialog's own handler would dismiss it.
     */
    void address() {
        EditText address = new EditText(activity); address.setSingleLine(); address.setText(safeAddress());
        SearchKeyboard.bind(activity, address, "Account service address");
        addressDialog = new FullScreenDialog.Builder(activity, R.style.MgSetupTheme).setTitle("Account service address").setView(address).setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        FullScreenDialog.show(addressDialog);
        addressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Saving is refused while work is running, because work() would drop or only queue the
            // request.
            if (busy) { Toast.makeText(activity, "Account request finishing. Please press Save again shortly.", Toast.LENGTH_SHORT).show(); return; }
            // HouseholdClient.origin validates the input, and its exception text is shown as the
            // field error.
            String value; try { value = HouseholdClient.origin(address.getText().toString()); } catch (Exception error) { address.setError(error.getMessage()); return; }
            // A changed address goes through confirmService, which replaces the service. The same
            // address only reconfigures the client and reports it.
            addressDialog.dismiss(); if (!value.equals(safeAddress())) confirmService(value); else work(() -> { client.configure(value); return "Account service saved: " + client.address() + "\nChoose Sign in / Pair TV."; });
        });
    }

    /**
     * Confirming replaces the saved service and clears approved and pending, so the page returns
     * to the sign-in state.
     */
    void confirmService(String value) {
        transitionDialog = new FullScreenDialog.Builder(activity, R.style.MgSetupTheme)
                .setTitle("Use this account service?")
                .setMessage(value + "\n\nThis replaces this TV's saved account pairing. Pair it again with your existing household. Provider settings, profiles and recordings stay saved. Your household trial is not reset. If the old TV approval is still listed on your account website, remove it there to free its slot.")
                .setPositiveButton("Use this service", null).setNegativeButton("Cancel", null).create();
        FullScreenDialog.show(transitionDialog);
        transitionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (busy) { Toast.makeText(activity, "Account request finishing. Please try again shortly.", Toast.LENGTH_SHORT).show(); return; }
            transitionDialog.dismiss();
            work(() -> { client.replaceService(value); approved = false; pending = false; return "Account service saved: " + client.address() + "\nChoose Sign in / Pair TV."; });
        });
    }

    /**
     * The cards appear only for an approved, verified, non-pending account with stored data. They
     * take pairLayout's place, which also hides the status line.
     */
    private void renderSummary() {
        if (summaryHost == null) return;
        boolean show = approved && accountVerified && !pending && verifiedData != null;
        if (show && verifiedData != renderedData) {
            summaryHost.removeAllViews(); summaryHost.addView(new AccountSummaryCards(activity, verifiedData)); renderedData = verifiedData;
        }
        summaryHost.setVisibility(show ? View.VISIBLE : View.GONE);
        pairLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * TextUtils.equals compares characters only, so a message whose only difference is styling
     * spans does not replace the current text.
     */
    void setStatus(CharSequence message) {
        if (!TextUtils.equals(status.getText(), message)) status.setText(message);
    }

    /**
     * The existing poll is removed first, so at most one poll is ever queued, and none is posted
     * once pairing has ended or completion is under way.
     */
    void schedulePoll(long milliseconds) {
        handler.removeCallbacks(approvalPoll);
        if (hostActive && dialog != null && dialog.isShowing() && pending && !pairUrl.isEmpty() && !completionDelivered && !completionScheduled) handler.postDelayed(approvalPoll, milliseconds);
    }

    /**
     * Leaves approvalDeadline non-zero on purpose so the pair button offers a new QR code.
     */
    void expirePairing() {
        pending = false; pairUrl = ""; handler.removeCallbacks(approvalPoll);
        setStatus("Pairing expired. Choose Generate New QR Code to try again."); renderActions();
    }

    /**
     * The 650 ms delay keeps the success message on screen before the handoff. completionScheduled
     * makes work() refuse new tasks in the meantime.
     */
    void maybeComplete() {
        if (hostActive && approved && accountVerified && (onPairingReady != null
                    || (client.canStart() && onAccessReady != null))
                && !completionDelivered && !completionScheduled) {
            handler.removeCallbacks(approvalPoll);
            completionScheduled = true;
            activityProgress.setVisibility(View.VISIBLE);
            setStatus("TV paired successfully. Finishing setup…");
            handler.postDelayed(approvalComplete, 650);
        }
    }

    /**
     * A stopped host cancels a scheduled completion. onHostStart schedules it again if the account
     * is still verified.
     */
    void onHostStop() {
        hostActive = false;
        handler.removeCallbacks(approvalPoll);
        handler.removeCallbacks(approvalComplete);
        completionScheduled = false;
    }

    /**
     * A result that arrives while the host is stopped only clears busy. On resume the page is
     * redrawn, and it either completes or runs a quiet check to catch up.
     */
    void onHostStart() {
        if (dialog == null || !dialog.isShowing()) return;
        hostActive = true;
        if (completionDelivered) return;
        renderActions();
        if (approved && accountVerified && (onPairingReady != null
                || (client.canStart() && onAccessReady != null)))
            maybeComplete();
        else if (!busy) checkAccount(true);
    }

    void work(Task task) { work(task, false); }

    /**
     * Runs a task off the UI thread and applies its result on the UI thread. At most one task runs
     * at a time.
     */
    void work(Task task, boolean quiet) {
        if (dialog == null || !dialog.isShowing() || !hostActive || completionDelivered || completionScheduled) return;
        if (busy) {
            // Only a foreground request may wait behind quiet work. A foreground request made
            // during foreground work, or any quiet request while busy, is dropped.
            if (!quiet && backgroundWork && deferredForeground == null) {
                deferredForeground = task;
                renderActions();
            }
            return;
        }
        // The pre-incremented generation stamps this run so that its result can be matched later.
        busy = true; backgroundWork = quiet; final int current = ++generation;
        if (!quiet) {
            requestFailed = false;
            // While a code is pending, the pairing instructions stay on screen instead of the
            // checking message.
            if (!pending) setStatus(introduction + "Checking your saved account…");
            renderActions();
        }
        try {
            // The task runs on client.io and changes the panel's flags from that thread. The UI
            // reads the flags once the result is posted back.
            client.io.execute(() -> {
                String message; boolean success;
                try { message = task.run(); success = true; }
                catch (Exception error) {
                    // On failure the account counts as unverified, and approved falls back to the
                    // remembered pairing, or stays as it was if that call also throws.
                    success = false; accountVerified = false;
                    try { approved = client.rememberedPairing(); } catch (Exception ignored) {}
                    message = (approved ? "This TV’s saved pairing is retained. " : "") + "Could not check your account right now. Your saved setup is kept. Choose Retry account check.";
                }
                final String finalMessage = message; final boolean finalSuccess = success;
                activity.runOnUiThread(() -> {
                    // Ignore results from superseded or closed work
                    if (current != generation || !dialog.isShowing()) return;
                    // busy is cleared first so that the redraw and any queued work see an idle
                    // panel. The deadline check keeps a late result from reviving an expired code.
                    busy = false; backgroundWork = false; requestFailed = !finalSuccess; retryOffered |= requestFailed; if (!hostActive) { deferredForeground = null; return; } handler.removeCallbacks(approvalPoll); if (pending && approvalDeadline > 0 && SystemClock.elapsedRealtime() >= approvalDeadline) expirePairing(); else { setStatus(styledStatus(introduction + finalMessage)); renderActions(); }
                    // A verified approval takes the completion path and drops any queued task.
                    if (finalSuccess && approved && accountVerified && (onPairingReady != null
                            || (client.canStart() && onAccessReady != null))) { deferredForeground = null; maybeComplete(); return; }
                    // A queued foreground task runs next. Otherwise a poll is scheduled in 3 s,
                    // which schedulePoll posts only while a code is pending.
                    Task next = deferredForeground; deferredForeground = null; if (next != null) work(next, false); else schedulePoll(3000);
                });
            });
        } catch (RejectedExecutionException error) {
            busy = false; backgroundWork = false; requestFailed = true; retryOffered = true;
            setStatus("Account check is busy. Your saved setup is retained. Choose Retry account check."); renderActions(); schedulePoll(3000);
        }
    }

    /**
     * Colors the whole words "active" green and "expired" amber, ignoring case. Word boundaries
     * keep "inactive" uncolored because no boundary falls between its "n" and "a".
     */
    static CharSequence styledStatus(String message) {
        SpannableString styled = new SpannableString(message);
        Matcher words = Pattern.compile("\\b(active|expired)\\b", Pattern.CASE_INSENSITIVE).matcher(message);
        while (words.find()) {
            int color = words.group().equalsIgnoreCase("active") ? Color.rgb(114, 211, 155) : Color.rgb(239, 190, 94);
            styled.setSpan(new ForegroundColorSpan(color), words.start(), words.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return styled;
    }

    TextView label(String text, int sizeSp) {
        TextView view = new TextView(activity); view.setText(text); view.setTextSize(sizeSp); view.setTextColor(Color.rgb(220, 228, 238)); view.setPadding(0, dp(5), 0, dp(12)); return view;
    }

    /**
     * A plainer full-width button that uses the app's focus drawable, used for Retry and Close.
     */
    Button button(String text, Runnable action) {
        Button button = new Button(activity); button.setText(text); button.setAllCaps(false); button.setTextSize(17); button.setTextColor(Color.WHITE); button.setBackground(activity.getDrawable(R.drawable.mg_focus)); button.setMinHeight(dp(52));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dp(4), 0, dp(4)); button.setLayoutParams(params); button.setOnClickListener(v -> action.run()); return button;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.0, dp(28) gives 56.
     */
    int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
