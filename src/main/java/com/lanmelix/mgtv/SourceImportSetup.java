/*
 * Runs the TV screen that adds or refreshes a TV source, either typed with the remote or sent from
 * a phone that scans a QR code served by a local PhoneSetupServer. connect() checks the form, then
 * either hands an account to the Host or fetches and classifies the address on a worker thread; a
 * picked file goes through file() the same way. prepare() parses the playlist, stream or XMLTV,
 * looks for a guide, and posts a review dialog whose save runs on another worker and calls
 * Host.save. Each worker captures the generation counter, and current() drops its result once
 * close() or a newer attempt bumps it; phone sessions use phoneGeneration the same way. The
 * working flag blocks a second connect, options or phone session until ready() clears it.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.nayuki.qrcodegen.QrCode;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * close() marks the setup closed, cancels the phone session and any network request or file stream
 * in flight, and dismisses its dialogs; back() does the same and then returns to the opener page.
 */
final class SourceImportSetup implements AutoCloseable {
    /**
     * Callbacks into the screen that owns this setup; save and guide may throw, and a throw keeps
     * the existing setup (save also rolls the store back).
     */
    interface Host {
        /**
         * Declared connection count used to prefill the form; show() clamps it into 1..4.
         */
        default int connections() { return 1; }
        /**
         * Receives account-style connections (input.account) without any fetch here; connect()
         * closes this setup right after the call.
         */
        void account(SourceConnection connection, SourceSetupDetails details);
        void accountSetup();
        String homeZip();
        // Returns true when the host takes over to confirm the home ZIP; `resume` re-runs connect afterwards.
        default boolean confirmArea(String newZip, Runnable resume) { return false; }
        void chooseFile();
        /**
         * Called on the UI thread after the store already holds the new source; throwing makes
         * reviewSource write the previous store snapshot back.
         */
        void save(JSONObject source, XmltvImporter.Result guide, String guideAddress) throws Exception;
        void guide(XmltvImporter.Result guide, String address) throws Exception;
    }

    final Activity activity; final Host host; final ImportedSources store;
    /**
     * Bound to the main looper, so the renewal and expiry runnables posted here run on the UI
     * thread next to the views they update.
     */
    final Handler phoneHandler = new Handler(Looper.getMainLooper());
    AlertDialog dialog;
    /**
     * request and reading are volatile because close() on the UI thread reads them to abort a
     * worker's network call or file stream; generation is volatile for the cross-thread checks in
     * current(), while phoneGeneration is read and changed from UI-thread code here.
     */
    EditText address, user, password, zip, connections; TextView feedback, qrInfo; Button connectButton, optionsButton, cancelButton; ImageView qrImage; AlertDialog review; volatile SourceMetadataClient request; volatile InputStream reading; volatile boolean closed; volatile long generation; long phoneGeneration;
    /**
     * existingId is set when refreshing a saved source from manage(); empty means prepare() looks
     * up or creates an id. sourceLabel prefills the name in the review dialog.
     */
    String existingId = "", sourceLabel = "";
    /** The page that opened this one, where Back leads; none only closes it. */
    Runnable opener;
    /**
     * The QR panel; option and manage dialogs return focus here on Back, and ready() re-enables
     * it.
     */
    View phoneEntry;
    AlertDialog phoneDialog;
    /**
     * Holds whichever timer is pending, the 15 second renewal or the post-submission shutdown, so
     * stopPhone() can cancel it.
     */
    Runnable phoneExpiry;

    SourceImportSetup(Activity activity, Host host, ImportedSources store) {
        this.activity = activity; this.host = host; this.store = store;
    }

    void show() { show(""); }

    /**
     * Builds the whole page afresh on each call, so calling it again (as manage() does) replaces
     * the views and every field reference; an open copy is dismissed first.
     */
    void show(String sourceAddress) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        FrameLayout root = CinemaUi.screen(activity, false);
        int edge = activity.getResources().getDimensionPixelSize(R.dimen.mg_tv_inset_horizontal);
        // Layout params use -1 for MATCH_PARENT and -2 for WRAP_CONTENT throughout.
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(edge, dp(28), edge, dp(22)); root.addView(box, new FrameLayout.LayoutParams(-1, -1));
        box.addView(CinemaUi.eyebrow(activity, "TV Sources"));
        box.addView(CinemaUi.text(activity, "Connect your TV source", 26, true, CinemaUi.TEXT));
        box.addView(CinemaUi.text(activity, "Your sign-in stays on this TV and is never sent to MG Media. MG Media doesn't provide TV services, channels, movies, series or other content. Only add TV services and tuners you subscribe to and are allowed to watch.", 13, false, CinemaUi.MUTED));

        LinearLayout row = new LinearLayout(activity);
        // Height 0 with weight 1 lets the two-column row take all the space left under the header
        // text.
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, 0, 1); rp.topMargin = dp(16); box.addView(row, rp);

        // Left column: phone setup by QR code. The form is beside it.
        LinearLayout phoneBox = new LinearLayout(activity);
        phoneBox.setOrientation(LinearLayout.VERTICAL);
        phoneBox.setGravity(Gravity.CENTER_HORIZONTAL);
        phoneBox.setPadding(dp(22), dp(16), dp(22), dp(16));
        // Focusable and clickable so the remote can land on the panel and press OK; the generated
        // id is what the nextFocus links below point at.
        phoneBox.setFocusable(true); phoneBox.setClickable(true); phoneBox.setId(View.generateViewId());
        StateListDrawable heroBg = new StateListDrawable();
        // The focused entry comes first because StateListDrawable uses the first matching state
        // set; the empty set is the fallback.
        heroBg.addState(new int[] {android.R.attr.state_focused},
                CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.GOLD, 2, 16));
        heroBg.addState(new int[0],
                CinemaUi.shape(activity, CinemaUi.PANEL, CinemaUi.LINE, 1, 16));
        phoneBox.setBackground(heroBg);
        TextView heroTitle = CinemaUi.text(activity, "Set up with your phone", 18, true, CinemaUi.TEXT);
        heroTitle.setGravity(Gravity.CENTER);
        phoneBox.addView(heroTitle, new LinearLayout.LayoutParams(-1, -2));
        TextView heroLabel = CinemaUi.text(activity, "Scan with your phone's camera and enter your details there. They go straight to this TV.", 13, false, CinemaUi.MUTED);
        heroLabel.setGravity(Gravity.CENTER); heroLabel.setPadding(0, dp(4), 0, dp(10));
        phoneBox.addView(heroLabel, new LinearLayout.LayoutParams(-1, -2));
        qrImage = new ImageView(activity);
        qrImage.setContentDescription("Scan to enter source details on your phone");
        qrImage.setBackground(CinemaUi.shape(activity, Color.WHITE, Color.WHITE, 0, 12));
        qrImage.setPadding(dp(6), dp(6), dp(6), dp(6));
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        phoneBox.addView(qrImage, new LinearLayout.LayoutParams(dp(168), dp(168)));
        qrInfo = CinemaUi.text(activity, "Preparing the QR code…", 12, false, CinemaUi.MUTED);
        qrInfo.setGravity(Gravity.CENTER); qrInfo.setPadding(0, dp(10), 0, 0);
        phoneBox.addView(qrInfo, new LinearLayout.LayoutParams(-1, -2));
        // OK on the panel starts a fresh QR code.
        phoneBox.setOnClickListener(phoneClick -> phone());
        phoneEntry = phoneBox;
        // Weights 0.9 and 1.1 split the row width 45% to the phone panel and 55% to the form.
        LinearLayout.LayoutParams php = new LinearLayout.LayoutParams(0, -1, 0.9f); row.addView(phoneBox, php);

        LinearLayout form = new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(24), 0, 0, dp(4));
        ScrollView formScroll = new ScrollView(activity);
        // fillViewport stretches a short form to the full scroll height.
        formScroll.setFillViewport(true); formScroll.setVerticalScrollBarEnabled(false); formScroll.setClipToPadding(false);
        formScroll.addView(form, new FrameLayout.LayoutParams(-1, -2));
        formScroll.setId(R.id.source_setup_form);
        LinearLayout formColumn = new LinearLayout(activity);
        formColumn.setOrientation(LinearLayout.VERTICAL);
        formColumn.addView(formScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The action row stays pinned below the scrolling form.
        row.addView(formColumn, new LinearLayout.LayoutParams(0, -1, 1.1f));
        form.addView(CinemaUi.eyebrow(activity, "Or type it here"));
        // field() adds the label and input to the form and returns the input; the initial address
        // comes from the caller, such as a saved source being refreshed.
        address = field(form, "Source address", sourceAddress, false);
        user = field(form, "Username", "", false); password = field(form, "Password", "", true);
        // Credentials are case-sensitive.
        user.setHint("Capital letters matter");
        password.setHint("Capital letters matter");
        // Optional home ZIP: digits only, capped at 5.
        zip = field(form, "Home ZIP code · optional, US only", "", false);
        TextView zipHint = CinemaUi.text(activity,
                "Puts your local channels first in your guide. You can add or change it any time in Settings → Local area.",
                12, false, CinemaUi.MUTED);
        zipHint.setPadding(0, dp(4), 0, 0);
        form.addView(zipHint);
        // The number keypad plus a length filter keep the field to at most five digits.
        zip.setInputType(InputType.TYPE_CLASS_NUMBER);
        zip.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        // Never added to the layout; it only holds the declared connection count. The host value
        // is clamped to 1..4, so 0 becomes 1 and 6 becomes 4.
        connections = new EditText(activity); connections.setText(String.valueOf(Math.max(1, Math.min(4, host.connections()))));
        feedback = CinemaUi.text(activity, "", 13, false, CinemaUi.GOLD); feedback.setPadding(0, dp(8), 0, 0); feedback.setMaxLines(3); form.addView(feedback);
        LinearLayout actions = new LinearLayout(activity); actions.setPadding(0, dp(12), 0, 0); actions.setPadding(dp(24), dp(10), 0, 0); actions.setId(R.id.source_setup_buttons);
        connectButton = pill("Connect", true, this::connect);
        optionsButton = pill("More options", false, this::options); cancelButton = pill("Back", false, this::back);
        for (Button b : new Button[] {connectButton, optionsButton, cancelButton}) {
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, dp(42)); bp.rightMargin = dp(10); actions.addView(b, bp);
        }
        formColumn.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        // LEFT from the form always goes to the phone panel.
        for (View v : new View[] {address, user, password, zip, connectButton}) {
            v.setNextFocusLeftId(phoneBox.getId());
        }
        // RIGHT from the phone panel goes to the address field.
        phoneBox.setNextFocusRightId(address.getId());
        // Moves focus on the key press itself in addition to the nextFocusRight link; the matching
        // key up falls through unhandled.
        phoneBox.setOnKeyListener((pv, pk, pe) -> {
            if (pe.getAction() != KeyEvent.ACTION_DOWN || pk != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            address.requestFocus(); return true;
        });
        // DOWN/UP move between fields and are always consumed; DOWN past the last field reaches Connect.
        for (EditText input : new EditText[] {address, user, password, zip}) {
            // Inside an EditText the arrows would otherwise move the text cursor, so each arrow is
            // handled here, and returning true for both down and up keeps the field from also
            // acting on it.
            input.setOnKeyListener((iv, ik, ie) -> {
                if (ik == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // LEFT always leaves the field for the phone panel.
                    if (ie.getAction() == KeyEvent.ACTION_DOWN) phoneBox.requestFocus();
                    return true;
                }
                if (ik != KeyEvent.KEYCODE_DPAD_DOWN && ik != KeyEvent.KEYCODE_DPAD_UP) {
                    // Any other key, such as typed characters, returns false so the field handles
                    // it normally.
                    if (ik != KeyEvent.KEYCODE_DPAD_CENTER && ik != KeyEvent.KEYCODE_ENTER
                            && ik != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
                    // OK/Enter clicks the field on key up.
                    if (ie.getAction() == KeyEvent.ACTION_UP && !ie.isCanceled()) iv.performClick();
                    return true;
                }
                // Focus moves only on key down; key up is still consumed.
                if (ie.getAction() == KeyEvent.ACTION_DOWN) {
                    View next = iv.focusSearch(ik == KeyEvent.KEYCODE_DPAD_DOWN
                            ? View.FOCUS_DOWN : View.FOCUS_UP);
                    // When focus search finds nothing below, Connect is the fallback target.
                    if (next == null && ik == KeyEvent.KEYCODE_DPAD_DOWN) next = connectButton;
                    if (next != null) next.requestFocus();
                }
                return true;
            });
        }
        dialog = CinemaUi.page(activity, root, false);
        // Cancelling the page with the system Back runs back(), which closes and then reopens the
        // opener.
        dialog.setOnCancelListener(d -> back()); address.requestFocus();
        // Posted so the QR session starts after the page is laid out, and skipped if the page was
        // closed or replaced first.
        root.post(() -> { if (!closed && dialog != null && dialog.isShowing()) phone(); });
    }

    /**
     * Makes a rounded button. Disabled is listed first in both the background and text colour
     * lists so a disabled button never shows focus styling, then focused, then the plain state;
     * primary buttons use TEXT as fill with BG text, others a raised fill with TEXT text.
     */
    private Button pill(String text, boolean primary, Runnable click) {
        Button b = new Button(activity);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setMinHeight(0); b.setMinimumHeight(0); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setPadding(dp(22), 0, dp(22), 0);
        b.setId(View.generateViewId());
        StateListDrawable pillBg = new StateListDrawable();
        pillBg.addState(new int[] {-android.R.attr.state_enabled},
                CinemaUi.shape(activity, CinemaUi.BG, CinemaUi.LINE, 1, 21));
        pillBg.addState(new int[] {android.R.attr.state_focused},
                CinemaUi.shape(activity, CinemaUi.TEXT, CinemaUi.GOLD, 2, 21));
        pillBg.addState(new int[0], primary
                ? CinemaUi.shape(activity, CinemaUi.TEXT, CinemaUi.TEXT, 0, 21)
                : CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.LINE, 1, 21));
        b.setBackground(pillBg);
        b.setTextColor(new ColorStateList(
                new int[][] {{-android.R.attr.state_enabled}, {android.R.attr.state_focused}, new int[0]},
                new int[] {CinemaUi.DIM, CinemaUi.BG, primary ? CinemaUi.BG : CinemaUi.TEXT}));
        b.setOnClickListener(v -> click.run());
        return b;
    }
    /**
     * Converts dp to pixels with rounding; at density 2.0, dp(28) gives 56, and at 1.5, dp(42)
     * gives 63.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Ends any phone session. Bumping phoneGeneration first makes pending fill tasks, submission
     * handlers and timers from the old session return without acting; calling it with no session
     * open only bumps the counter and clears the timer.
     */
    private void stopPhone() {
        // Invalidate callbacks from the previous phone session.
        phoneGeneration++;
        if (phoneExpiry != null) phoneHandler.removeCallbacks(phoneExpiry);
        phoneExpiry = null;
        boolean wasOpen = phoneServer != null;
        if (phoneServer != null) { phoneServer.close(); phoneServer = null; }
        if (phoneDialog != null) { phoneDialog.dismiss(); phoneDialog = null; }
        // Only dims when a session was running, so a page that never got a code keeps its own
        // text.
        if (wasOpen && qrImage != null) {
            // Keep the old code visible but dimmed; OK on the panel makes a new one.
            qrImage.setAlpha(0.2f);
            qrInfo.setText("Press OK here for a new QR code.");
        }
    }

    PhoneSetupServer phoneServer;

    /**
     * Starts a new phone session: stops the previous one, opens a PhoneSetupServer on the LAN
     * address, draws its URL as a QR code and schedules renewal. Any exception on the way,
     * including QR encoding, tears the session down with stopPhone() and shows fallback text.
     */
    void phone() {
        if (closed || dialog == null || !dialog.isShowing()) return;
        if (working) { Toast.makeText(activity, "Already connecting. Press Back to stop first.", Toast.LENGTH_SHORT).show(); return; }
        stopPhone();
        try {
            // Read after stopPhone()'s increment, so this value identifies this session alone.
            final long attempt = phoneGeneration;
            // The server thread waits at most five seconds for the UI to accept submitted details.
            PhoneSetupServer started = new PhoneSetupServer(PhoneSetupServer.lanAddress(), submitted -> {
                // Runs on the UI thread; it refuses when the page has closed, a newer session
                // started or a connect is running, and then returns false to the server.
                FutureTask<Boolean> task = new FutureTask<>(() -> {
                    if (closed || phoneServer == null || attempt != phoneGeneration
                            || !dialog.isShowing() || working) return false;
                    address.setText(submitted.get("base"));
                    user.setText(submitted.get("user"));
                    password.setText(submitted.get("pass"));
                    String homeZip = submitted.get("zip");
                    if (homeZip != null && !homeZip.trim().isEmpty()) zip.setText(homeZip);
                    String tuners = submitted.get("connections");
                    // Only a single digit 1 to 4 is accepted, matching the clamp on the host
                    // value; anything else keeps the current count.
                    if (tuners != null && tuners.trim().matches("[1-4]")) {
                        connections.setText(tuners.trim());
                    }
                    return true;
                });
                activity.runOnUiThread(task);
                try {
                    // Blocks the server thread; on timeout or interruption the task is cancelled
                    // without interrupting, so a fill that has not started yet never runs.
                    return task.get(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    task.cancel(false);
                    return false;
                }
            }, true);
            phoneServer = started;
            started.observe((phase, status) -> PlaybackDiagnostics.event(activity,
                    "source_setup_" + phase + " http=" + status, null, null));
            PlaybackDiagnostics.event(activity, "source_setup_phone_open", null, null);
            // Runs once the phone's details have been submitted.
            started.afterSubmission(() -> activity.runOnUiThread(() -> {
                // The started check ignores a callback from a server that has since been replaced.
                if (closed || phoneServer != started || attempt != phoneGeneration) return;
                // Fill the form and connect right away; the session expires 30 seconds later.
                if (phoneDialog != null) { phoneDialog.dismiss(); phoneDialog = null; }
                // The renewal timer is cancelled because the submission has arrived.
                if (phoneExpiry != null) phoneHandler.removeCallbacks(phoneExpiry);
                if (qrInfo != null) qrInfo.setText("Details received from your phone.");
                PlaybackDiagnostics.event(activity, "source_setup_tv_received", null, null);
                feedback.setText("Details received from your phone. Connecting…");
                connectButton.requestFocus();
                if (!working) connect();
                phoneExpiry = () -> { if (phoneServer == started && attempt == phoneGeneration) stopPhone(); };
                phoneHandler.postDelayed(phoneExpiry, 30_000L);
            }));
            QrCode code = QrCode.encodeText(
                    started.url(), QrCode.Ecc.MEDIUM);
            // Each module becomes a 6×6 pixel block with a 4-module white quiet border on every
            // side; a 25-module code gives (25 + 8) × 6 = 198 pixels square.
            int scale = 6, quiet = 4, size = (code.size + quiet * 2) * scale;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            for (int y = 0; y < code.size; y++) {
                for (int x = 0; x < code.size; x++) {
                    if (!code.getModule(x, y)) continue;
                    for (int py = 0; py < scale; py++) {
                        for (int px = 0; px < scale; px++) {
                            // Module (x, y) starts at pixel (x + 4) × 6, so module (0, 0) fills
                            // pixels 24 to 29 in each direction.
                            bitmap.setPixel(
                                    (x + quiet) * scale + px,
                                    (y + quiet) * scale + py,
                                    Color.BLACK);
                        }
                    }
                }
            }
            // Full opacity undoes the dimming left by a previous stopped session.
            qrImage.setImageBitmap(bitmap); qrImage.setAlpha(1f);
            // Also show the address for typing it by hand.
            qrInfo.setText(QrHelp.text(started.typedUrl(), CinemaUi.GOLD));
            // Renew the session every 15 seconds; drop the code if the TV's LAN address changed.
            phoneExpiry = new Runnable() {
                @Override public void run() {
                    if (closed || phoneServer != started || attempt != phoneGeneration) return;
                    try {
                        // An address change is turned into an IOException so it shares the
                        // renewal-failure path below.
                        if (!started.address().equals(PhoneSetupServer.lanAddress())) {
                            throw new IOException();
                        }
                        started.renew();
                        // Reposts itself, so renewals continue until a check fails or the session
                        // is replaced.
                        phoneHandler.postDelayed(this, 15_000);
                    } catch (IOException renewalFailed) {
                        stopPhone();
                        feedback.setText("TV network changed. Press OK on the QR code for a new one, or use the form. Entered details are kept.");
                    }
                }
            };
            phoneHandler.postDelayed(phoneExpiry, 15_000);
        } catch (Exception e) {
            // Clears any half-started server before showing the fallback text.
            stopPhone();
            if (qrImage != null) {
                qrImage.setAlpha(0.2f);
                qrInfo.setText("Phone setup isn't available on this network right now. "
                        + "Press OK here to try again.");
            }
            feedback.setText("Phone setup unavailable. Check the TV network, or enter details with the remote.");
        }
    }

    /**
     * Adds a label and a single-line input to box and returns the input; secure inputs get the
     * password variation and go through PasswordVisibility.add instead of being added directly.
     * The generated id lets other views link focus to it.
     */
    private EditText field(LinearLayout box, String label, String value, boolean secure) {
        TextView text = CinemaUi.text(activity, label, 12, true, CinemaUi.MUTED);
        text.setPadding(0, dp(8), 0, dp(3)); box.addView(text);
        EditText input = new EditText(activity); input.setSingleLine(); input.setText(value);
        input.setContentDescription(label); input.setTextColor(CinemaUi.TEXT); input.setHintTextColor(CinemaUi.DIM);
        input.setTextSize(15); input.setPadding(dp(12), 0, dp(12), 0); input.setId(View.generateViewId());
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | (secure ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        StateListDrawable fieldBg = new StateListDrawable();
        fieldBg.addState(new int[] {android.R.attr.state_focused},
                CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.GOLD, 2, 10));
        fieldBg.addState(new int[0], CinemaUi.shape(activity, CinemaUi.PANEL, CinemaUi.LINE, 1, 10));
        input.setBackground(fieldBg); input.setMinHeight(dp(42)); SearchKeyboard.bind(activity, input, label);
        if (secure) PasswordVisibility.add(box, input); else box.addView(input, new LinearLayout.LayoutParams(-1, dp(42)));
        return input;
    }

    /**
     * Choosing item 1 hands over to the host's account setup and closes this page; the other items
     * keep it open. Back from the list refocuses the phone panel.
     */
    private void options() {
        if (closed) return;
        if (working) { Toast.makeText(activity, "Already connecting. Press Back to stop first.", Toast.LENGTH_SHORT).show(); return; }
        new FullScreenDialog.Builder(activity)
            .setTitle("Other source options")
            .setItems(new String[] {"Choose local M3U or XMLTV file", "Phone setup or saved account", "Manage imported sources"}, (d, which) -> {
                if (which == 0) host.chooseFile();
                else if (which == 1) { host.accountSetup(); close(); }
                else manage();
            }).setNegativeButton("Back", (d, w) -> phoneEntry.requestFocus()).show();
    }

    /**
     * Lists saved sources by name ("Imported TV" when unnamed) and reopens the page prefilled to
     * refresh one. The chosen id goes into existingId before show(), so the next prepare() updates
     * that source instead of creating a new one.
     */
    private void manage() {
        try {
            JSONArray imported = store.read().optJSONArray("sources"); if (imported == null || imported.length() == 0) { feedback.setText("No imported sources saved yet."); return; }
            String[] names = new String[imported.length()]; for (int i = 0; i < names.length; i++) names[i] = imported.getJSONObject(i).optString("name", "Imported TV");
            new FullScreenDialog.Builder(activity).setTitle("Refresh imported source").setItems(names, (d, which) -> { try {
                JSONObject source = imported.getJSONObject(which);
                existingId = source.getString("id");
                sourceLabel = source.optString("name");
                // content: addresses are local files that can't be typed, so the address field
                // stays empty and the file is re-read below.
                show(source.optString("address").startsWith("content:") ? "" : source.optString("address"));
                // The ZIP starts empty and the connection count comes from the saved source, 1
                // when absent.
                zip.setText("");
                connections.setText(String.valueOf(source.optInt("declaredConnections", 1)));
                if (source.optString("address").startsWith("content:")) {
                    file(Uri.parse(source.optString("address")));
                }
            }
            catch (Exception e) { show(); feedback.setText("Could not read this source."); } }).setNegativeButton("Back", (d, w) -> phoneEntry.requestFocus()).show();
        } catch (Exception e) { feedback.setText("Could not open saved sources. Existing sources are unchanged."); }
    }

    private boolean working;

    /**
     * Marks a fetch in progress: working blocks connect, options and phone, the phone session is
     * stopped, inputs are disabled and focus moves to Back so the user can stop.
     */
    private void busy(String text) {
        working = true;
        stopPhone();
        feedback.setText(text); address.setEnabled(false); user.setEnabled(false); password.setEnabled(false); zip.setEnabled(false);
        connections.setEnabled(false); cancelButton.requestFocus();
    }

    /**
     * Undoes busy() and also re-enables the buttons and the phone panel, returning focus to the
     * address.
     */
    private void ready() {
        working = false;
        connectButton.setEnabled(true); optionsButton.setEnabled(true);
        phoneEntry.setEnabled(true);
        address.setEnabled(true); user.setEnabled(true); password.setEnabled(true); zip.setEnabled(true);
        connections.setEnabled(true); address.requestFocus();
    }

    /**
     * True only while this setup is open, id is still the latest attempt and the activity is
     * alive; a worker started with id 3 is ignored once close() or another connect has moved
     * generation to 4.
     */
    private boolean current(long id) { return !closed && id == generation && !activity.isFinishing() && !activity.isDestroyed(); }

    private void rejected(Exception e) {
        // Show the message and focus the field it concerns.
        feedback.setText(e.getMessage());
        if (e instanceof SourceValidationException) {
            SourceValidationException validation = (SourceValidationException) e;
            PlaybackDiagnostics.event(activity, "source_setup_validation_" + validation.reason.name(), null, null);
            EditText target = address;
            // reason.field names the input at fault; unknown names and connections land on the
            // address field, the default target.
            switch (validation.reason.field) {
                case "user": target = user; break;
                case "pass": target = password; break;
                case "zip": target = zip; break;
                case "connections": target = address; break;
                default: break;
            }
            target.requestFocus();
        } else {
            PlaybackDiagnostics.event(activity, "source_setup_input_rejected", null, e);
        }
    }

    /**
     * Checks the form on the UI thread and either hands an account connection to the host or
     * starts a worker that fetches and classifies the address; results and failures come back
     * through prepare() and failed(), guarded by the generation id.
     */
    void connect() {
        if (working) { Toast.makeText(activity, "Already connecting. Press Back to stop.", Toast.LENGTH_SHORT).show(); return; }
        stopPhone();
        // The address is normalized first; any exception from normalizing or building the
        // connection goes to rejected() and nothing starts.
        SourceConnection input; try { input = new SourceConnection(SourceAddress.normalize(address.getText().toString()), user.getText().toString(), password.getText().toString()); } catch (Exception e) { rejected(e); return; }
        SourceSetupDetails details; try { details = new SourceSetupDetails(zip.getText().toString(), connections.getText().toString()); } catch (IllegalArgumentException e) { rejected(e); return; }
        // Let the host confirm the home ZIP before connecting.
        if (!details.homeZip.isEmpty() && host.confirmArea(details.homeZip, () -> { if (!closed) connect(); })) return;
        PlaybackDiagnostics.event(activity, "source_setup_connect kind=" + (input.account ? "ACCOUNT" : SourceInput.address(input.address).name()), null, null);
        if (input.account) { host.account(input, details); close(); return; }
        busy("Checking your source…");
        // Pre-increment gives this attempt a new id, which makes any older worker's results stale.
        long id = ++generation;
        new Thread(() -> {
            SourceMetadataClient owner = new SourceMetadataClient();
            try (SourceMetadataClient client = owner) {
                // Published before the check so close() can abort this client; checking again
                // after publishing covers a close that came in between.
                request = client; if (!current(id)) return;
                // This classifier may perform network IO, so it must never run on the UI thread.
                SourceMetadataClient.Response inspected = client.inspect(input.address);
                PlaybackDiagnostics.event(activity, "source_setup_metadata kind=" + inspected.kind.name(), null, null);
                prepare(inspected.kind, inspected.text, input.address, inspected.resolved, id, inspected.hls, inspected.vodDropped);
            } catch (Exception failure) { failed(id, failure); }
            finally { if (request == owner) request = null; }
        }, "MG-source-import").start();
    }

    /**
     * Reads a picked file off the UI thread, reopening the page if needed. GZIP input is found by
     * its 0x1f 0x8b magic bytes and unpacked on the fly; the first 64 KiB decide whether it is a
     * playlist, compacted as it streams, or otherwise loaded whole for classification, and both
     * paths use a 32 MiB (33,554,432 byte) limit.
     */
    void file(Uri uri) {
        if (dialog == null || !dialog.isShowing()) show();
        busy("Reading selected file…"); long id = ++generation;
        new Thread(() -> {
            try (InputStream opened = activity.getContentResolver().openInputStream(uri)) {
                // Published so close() can close the stream and end a blocked read.
                if (opened == null) throw new IOException(); reading = opened; if (!current(id)) return;
                // mark(2) lets the two peeked bytes be read again by whichever stream follows.
                BufferedInputStream raw = new BufferedInputStream(opened); raw.mark(2); int a = raw.read(), b = raw.read(); raw.reset();
                InputStream source = a == 0x1f && b == 0x8b ? new GZIPInputStream(raw) : raw;
                BufferedInputStream buffered = new BufferedInputStream(source, 65_536);
                // The loop fills up to 65,536 bytes because one read may return fewer; the mark
                // size equals the probe size so reset() stays valid.
                buffered.mark(65_536); byte[] probe = new byte[65_536]; int used = 0, read;
                while (used < probe.length && (read = buffered.read(probe, used, probe.length - used)) != -1) used += read;
                buffered.reset();
                if (PlaylistCompactor.looksLikePlaylist(probe, used)) {
                    // The callback throws once the attempt is stale, which ends the import through
                    // failed().
                    PlaylistCompactor.Result compact = PlaylistCompactor.read(buffered, 32 * 1_048_576, () -> { if (!current(id)) throw new IOException("Cancelled"); });
                    prepare(SourceInput.Kind.PLAYLIST, compact.text, uri.toString(), "", id, false, compact.vodDropped);
                } else {
                    ByteArrayOutputStream body = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int written;
                    // Each chunk re-checks staleness, and a body that would pass the cap throws;
                    // 33,554,000 bytes plus an 8,192 byte chunk fails.
                    while ((written = buffered.read(buffer)) != -1) { if (!current(id) || body.size() + written > 32 * 1_048_576) throw new IOException(); body.write(buffer, 0, written); }
                    // The bytes are classified by content and decoded as UTF-8 for the parsers.
                    byte[] all = body.toByteArray(); prepare(SourceInput.content(all, ""), new String(all, StandardCharsets.UTF_8), uri.toString(), "", id, false, 0);
                }
            } catch (Exception failure) { failed(id, failure); }
            finally { reading = null; }
        }, "MG-source-file").start();
    }

    /**
     * Runs on a worker thread; parsing, id lookup and the guide fetch happen here, and only the
     * review dialog is posted to the UI thread.
     */
    private void prepare(SourceInput.Kind kind, String text, String address, String base, long id, boolean hls, int vodDropped) throws Exception {
        if (!current(id)) return;
        // A guide file skips source ids entirely and goes to the guide review.
        if (kind == SourceInput.Kind.XMLTV) {
            XmltvImporter.Result guide = XmltvImporter.parse(text, System.currentTimeMillis());
            activity.runOnUiThread(() -> { if (current(id)) reviewGuide(guide, address); }); return;
        }
        // Id order: the refreshed source's id, then a saved source with the same address, then a
        // new UUID. The loop has no break, so with duplicate addresses the last match wins.
        String sourceId = existingId;
        if (sourceId.isEmpty()) {
            JSONArray sources = store.read().optJSONArray("sources");
            if (sources != null) for (int i = 0; i < sources.length(); i++) {
                JSONObject source = sources.getJSONObject(i);
                if (address.equals(source.optString("address"))) {
                    sourceId = source.getString("id");
                    sourceLabel = source.optString("name");
                }
            }
        }
        if (sourceId.isEmpty()) sourceId = UUID.randomUUID().toString();
        PlaylistImporter.Result imported;
        if (kind == SourceInput.Kind.PLAYLIST) {
            imported = PlaylistImporter.parse(text, sourceId, base);
            // Entries already dropped by PlaylistCompactor are added so the review reports them
            // too.
            imported.vodSkipped += vodDropped;
        } else if (kind == SourceInput.Kind.STREAM) {
            imported = new PlaylistImporter.Result();
            // A single stream becomes a one-entry result named My channel until the review renames
            // it.
            imported.entries.add(PlaylistImporter.direct(sourceId, "My channel", address));
            imported.entries.get(0).hls = hls;
        } else throw new IOException("Unsupported source.");
        // Without a guide hint from the playlist, derive one from the source address; local files get none.
        if (imported.guideHint.isEmpty() && !address.startsWith("content:")) {
            imported.guideHint = new SourceConnection(address, "", "").guideHint();
        }
        String finalId = sourceId;
        PlaylistImporter.Result adopted = imported;
        XmltvImporter.Result guide = null; String guideAddress = "";
        // Any failure while finding or reading the guide is swallowed; the source is still
        // reviewed, just without a guide.
        if (!imported.guideHint.isEmpty()) try {
            // With a base (the resolved address from inspect), a relative hint such as epg.xml
            // resolves against the base's directory before guideAddress combines it with the
            // source address.
            String hint = base.isEmpty() ? imported.guideHint : SourceConnection.guideAddress(address, new URI(base).resolve(imported.guideHint).toString());
            SourceInput.http(hint);
            if (current(id)) {
                try (SourceMetadataClient client = new SourceMetadataClient()) {
                    // Same publish-then-check as in connect(), so close() can abort the guide
                    // fetch.
                    request = client; if (!current(id)) return;
                    SourceMetadataClient.Response guideResponse = client.inspect(hint);
                    // A response that is not XMLTV leaves guide null.
                    if (guideResponse.kind == SourceInput.Kind.XMLTV) {
                        guide = XmltvImporter.parse(guideResponse.text, System.currentTimeMillis()); guideAddress = hint;
                    }
                }
            }
        } catch (Exception ignored) { }
        // Effectively final copies for the UI lambda.
        var found = guide; var foundAddress = guideAddress;
        activity.runOnUiThread(() -> { if (current(id)) reviewSource(finalId, address, kind, adopted, found, foundAddress); });
    }

    /**
     * Shows channel counts, guide status and skipped or over-limit entries, and asks for a name
     * before saving.
     */
    private void reviewSource(String id, String address, SourceInput.Kind kind, PlaylistImporter.Result imported,
                              XmltvImporter.Result guide, String guideAddress) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        EditText name = field(box, kind == SourceInput.Kind.STREAM ? "Channel name" : "Source name",
                sourceLabel.isEmpty() ? kind == SourceInput.Kind.STREAM ? "My channel" : "My TV Provider" : sourceLabel, false);
        TextView detail = new TextView(activity); detail.setTextColor(0xFFF5F2EA);
        detail.setText("Channels found: " + imported.entries.size() + "\nGuide: " + (guide == null
                ? "Not connected — add XMLTV later" : "Connected") + (imported.skipped > 0
                ? "\nUnsupported entries skipped: " + imported.skipped : "") + (imported.overLimit > 0
                ? "\nThe first " + String.format(Locale.US, "%,d", imported.entries.size())
                + " live channels were imported (" + String.format(Locale.US, "%,d", imported.overLimit) + " more were left out). Sign in with Your TV service to get every channel." : "")
                + (imported.vodSkipped > 0
                ? "\nMovies and series in this playlist are not added as channels. Sign in with Your TV service for movies and series."
                : ""));
        box.addView(detail);
        PlaybackDiagnostics.event(activity, "source_setup_review channels=" + imported.entries.size(), null, null);
        // The positive listener is null here so the dialog does not close on click; the real
        // handler is attached once it is shown.
        review = new FullScreenDialog.Builder(activity)
                .setTitle("Review Source").setView(box).setPositiveButton("Review Channels", null)
                .setNegativeButton("Back", (d, w) -> ready()).create();
        review.setOnCancelListener(d -> ready());
        // Save on a worker thread; if the host rejects it, restore the previous store and keep the dialog open.
        review.setOnShowListener(shown -> review.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(save -> {
            try {
                // An empty name blocks the save and keeps the dialog open.
                String sourceName = name.getText().toString().trim(); if (sourceName.isEmpty()) { detail.setText("Enter a name."); return; }
                String areaZip = zip.getText().toString();
                String tuners = connections.getText().toString();
                // Details are rebuilt from the fields; a constructor exception reaches the outer
                // catch and shows the error before any button is disabled.
                SourceSetupDetails details = new SourceSetupDetails(areaZip, tuners);
                if (kind == SourceInput.Kind.STREAM) { imported.entries.get(0).name = sourceName; imported.entries.get(0).guideName = sourceName; }
                // Disabling both buttons and cancel prevents a second save or leaving mid-save.
                review.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                review.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                review.setCancelable(false);
                detail.setText("Saving your source securely…");
                // Captured so a close during the save stops host.save and the later UI updates.
                long run = generation;
                new Thread(() -> {
                    try {
                        // Snapshot taken before saving so a host failure can restore it.
                        JSONObject previous = store.read();
                        JSONObject saved = store.save(id, sourceName, address, kind.name(), imported.entries,
                                imported.guideHint, guideAddress, details);
                        activity.runOnUiThread(() -> {
                            if (!current(run)) return;
                            // The page closes only after host.save returns normally.
                            try { host.save(saved, guide, guideAddress); close(); }
                            catch (Exception failure) {
                                // The rollback runs on its own worker; a rollback failure is
                                // ignored and the same message is still shown.
                                new Thread(() -> { try { store.write(previous); } catch (Exception ignored) { }
                                    activity.runOnUiThread(() -> { if (current(run)) {
                                        detail.setText("Could not save this source. Existing setup was retained.");
                                        review.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                        review.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                                        review.setCancelable(true);
                                    }});
                                }, "MG-source-rollback").start();
                            }
                        });
                    } catch (Exception failure) {
                        // Reached when reading or saving the store throws; nothing has been handed
                        // to the host yet.
                        activity.runOnUiThread(() -> { if (current(run)) {
                            detail.setText("Could not save this source. Existing setup was retained.");
                            review.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            review.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                            review.setCancelable(true);
                        }});
                    }
                }, "MG-source-save").start();
            } catch (Exception ignored) {
                detail.setText("Could not save this source. Existing setup was retained.");
            }
        }));
        FullScreenDialog.show(review);
    }

    /**
     * Guide-only review: host.guide runs on the UI thread, and on failure the dialog is dismissed
     * and the form re-enabled with a message.
     */
    private void reviewGuide(XmltvImporter.Result guide, String address) {
        review = new FullScreenDialog.Builder(activity)
                .setTitle("Review Guide").setMessage("Guide stations found: " + guide.stations.size()
                + "\nMatch original channel IDs and region/feed metadata. Saved manual corrections are retained.")
                .setPositiveButton("Connect guide", null).setNegativeButton("Back", (d, w) -> ready()).create();
        review.setOnCancelListener(d -> ready());
        review.setOnShowListener(d -> review.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(was -> {
            try { host.guide(guide, address); close(); }
            catch (Exception e) { feedback.setText("Could not save the guide. Existing setup was retained."); review.dismiss(); ready(); }
        }));
        FullScreenDialog.show(review);
    }

    /**
     * Logs the failure, with the HTTP status when there is one, then shows SourceSetupFailure's
     * message and re-enables the form only if the attempt is still current.
     */
    private void failed(long id, Throwable failure) {
        PlaybackDiagnostics.event(activity, "source_setup_failed" + (failure instanceof SourceMetadataClient.HttpFailure
                ? " http=" + ((SourceMetadataClient.HttpFailure) failure).status : ""), null, failure);
        activity.runOnUiThread(() -> { if (current(id)) { feedback.setText(SourceSetupFailure.message(failure)); ready(); } });
    }

    /**
     * Closes first so the opener page is not shown under this one.
     */
    void back() {
        close();
        if (opener != null) opener.run();
    }

    /**
     * closed is never cleared, so after this phone() and options() stop early and every worker
     * check fails. Bumping generation makes in-flight workers stale, and closing the client and
     * stream ends their blocked IO; the exceptions that follow reach failed(), which drops them as
     * stale.
     */
    @Override public void close() {
        closed = true; generation++; stopPhone();
        SourceMetadataClient client = request; if (client != null) client.close();
        InputStream stream = reading; if (stream != null) try { stream.close(); } catch (IOException ignored) { }
        if (review != null) review.dismiss(); if (dialog != null) dialog.dismiss();
    }
}
