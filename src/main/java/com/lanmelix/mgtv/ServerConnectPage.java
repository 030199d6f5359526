/*
 * Builds two full-screen TV dialogs for reaching an MG Media Server: a short page with a single
 * server card and a Back button, and a pairing page where the user either scans a QR code with a
 * phone or types a server address and a 6-digit code with the remote. pair wires the views into a
 * Pair object, which holds the dialog, the input fields and a local PhoneSetupServer whose
 * submissions run through the same submit path as manual entry. Validated input goes to the
 * caller's Pairing callback, and every dialog exit path stops the phone server. Both pages pin
 * D-pad focus with explicit next-focus ids so it cannot wander off the page.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Pages for connecting this TV to an MG Media Server. */
final class ServerConnectPage {
    private ServerConnectPage() {}

    /**
     * State of one open pairing page; pair fills every view field before returning it, and the
     * Pairing callback receives this object with its busy, say and close methods.
     */
    static final class Pair {
        private final Activity activity;
        private final Pairing pairing;
        AlertDialog dialog;
        EditText address;
        EditText code;
        TextView status;
        Button pairButton;
        android.widget.ImageView qr;
        TextView qrNote;
        /**
         * Current phone setup server, or null when none is running.
         */
        private PhoneSetupServer phone;

        private Pair(Activity activity, Pairing pairing) {
            this.activity = activity;
            this.pairing = pairing;
        }

        /**
         * Disables the Pair button and swaps its label while a request is in flight; busy(false)
         * restores both.
         */
        void busy(boolean on) {
            pairButton.setEnabled(!on);
            pairButton.setText(on ? "Pairing…" : "Pair");
        }

        /**
         * Null or empty clears and hides the status line, so say("") removes an old error without
         * leaving blank space.
         */
        void say(String message) {
            status.setText(message == null ? "" : message);
            status.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /**
         * Stops the phone server before dismissing; the dismiss listener then calls stopPhone
         * again, which does nothing the second time.
         */
        void close() {
            stopPhone();
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }

        /**
         * Validates before handing off: the address must be non-empty after trimming and the code
         * exactly six digits, so " 123456 " passes while "12345" or "12 456" fail. Each failure
         * shows a message and moves focus to the field that needs fixing.
         */
        void submit() {
            String server = address.getText().toString().trim();
            String pin = code.getText().toString().trim();
            if (server.isEmpty()) {
                say("Enter the server address.");
                address.requestFocus();
                return;
            }
            if (!pin.matches("\\d{6}")) {
                say("Enter the 6-digit pairing code.");
                code.requestFocus();
                return;
            }
            // Clears any earlier error before the callback runs, so a stale message does not
            // linger next to the new attempt.
            say("");
            pairing.pair(this, server, pin);
        }

        /**
         * Sets the field to null before closing, so the overlapping calls from close, the dismiss
         * listener and the cancel listener close a given server at most once.
         */
        private void stopPhone() {
            PhoneSetupServer current = phone;
            phone = null;
            if (current != null) current.close();
        }

        /**
         * Replaces any running server, so each selection of the QR panel starts a new server and
         * draws a new QR image.
         */
        void startPhone() {
            stopPhone();
            try {
                PhoneSetupServer server = new PhoneSetupServer(
                        PhoneSetupServer.lanAddress(), fields -> {
                            activity.runOnUiThread(() -> {
                                // The page may have been closed between the phone submission and
                                // this post; filling a dismissed page would start a pairing no one
                                // sees.
                                if (dialog == null || !dialog.isShowing()) return;
                                address.setText(fields.get("base").trim());
                                code.setText(fields.get("code").trim());
                                qrNote.setText("Received from your phone. Pairing…");
                                // Phone input goes through the same validation as remote entry.
                                submit();
                            });
                            return true;
                        }, false).serverPairing();
                // Stored before the QR image is built, so a later stopPhone still closes this
                // server even if building the image throws.
                phone = server;
                android.graphics.Bitmap bitmap = PairingQr.bitmap(server.url());
                qr.setImageBitmap(bitmap);
                qr.setAlpha(1f);
                qrNote.setText("Scan with your phone's camera. Phone and TV must be on the same Wi-Fi. The code works for 5 minutes; select it for a new one.");
            } catch (Exception e) {
                qr.setImageDrawable(null);
                qr.setAlpha(.3f);
                qrNote.setText("The phone option needs this TV on your home Wi-Fi or network. Enter the details with the remote instead.");
            }
        }
    }

    /**
     * Receives the page together with a non-empty trimmed server address and a six-digit pin.
     */
    interface Pairing {
        void pair(Pair page, String serverBase, String pin);
    }

    /**
     * Page with one server card and a Back button. connectServer runs when the card is chosen;
     * Back and the back key cancel the page.
     */
    static android.app.AlertDialog other(Activity activity, Runnable connectServer) {
        FrameLayout root = CinemaUi.screen(activity, false);
        LinearLayout body = column(activity, root, 760);
        body.addView(CinemaUi.eyebrow(activity, "TV Sources"));
        TextView head = CinemaUi.heading(activity, "Other connections", 28);
        head.setPadding(0, CinemaUi.dp(activity, 6), 0, 0);
        body.addView(head);
        TextView sub = CinemaUi.text(activity, "Connect to a server you already use with MG Media.",
                14, false, CinemaUi.MUTED);
        sub.setPadding(0, CinemaUi.dp(activity, 4), 0, 0);
        body.addView(sub);
        // One-slot holder so the card and the Back listener can refer to the dialog that is only
        // created at the end of this method.
        final android.app.AlertDialog[] modal = new android.app.AlertDialog[1];
        View server = SourceChooserPage.card(activity, new SourceChooserPage.Choice(
                "link", "MG Media Server", "Your own MG Media Server at home or online. " +
                "Pair with a code from its Settings, or scan a QR code with your phone.",
                connectServer), modal);
        LinearLayout.LayoutParams serverParams = new LinearLayout.LayoutParams(
                CinemaUi.dp(activity, 380), ViewGroup.LayoutParams.WRAP_CONTENT);
        serverParams.topMargin = CinemaUi.dp(activity, 24);
        body.addView(server, serverParams);
        android.widget.Button cancel = CinemaUi.pill(activity, "Back", false);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, CinemaUi.dp(activity, 42));
        cancelParams.topMargin = CinemaUi.dp(activity, 24);
        body.addView(cancel, cancelParams);
        // Focus is boxed in: down from the card reaches Back, up from Back returns to the card,
        // and every other direction points a view at itself, so the D-pad cannot leave the page.
        server.setNextFocusDownId(cancel.getId());
        server.setNextFocusUpId(server.getId());
        server.setNextFocusLeftId(server.getId());
        server.setNextFocusRightId(server.getId());
        cancel.setNextFocusUpId(server.getId());
        cancel.setNextFocusDownId(cancel.getId());
        cancel.setNextFocusLeftId(cancel.getId());
        cancel.setNextFocusRightId(cancel.getId());
        modal[0] = CinemaUi.page(activity, root, false);
        // Only Back or the back key close the page, and both go through cancel, so a cancel
        // listener set by the caller sees either route.
        modal[0].setCanceledOnTouchOutside(false);
        cancel.setOnClickListener(v -> modal[0].cancel());
        server.requestFocus();
        return modal[0];
    }

    /**
     * Builds the pairing page and returns its Pair with the dialog created and the phone server
     * started. savedAddress pre-fills the address field, cancellable only switches the secondary
     * button's label between Cancel and Exit, and cancel runs when the page is abandoned through
     * that button or the back key, not on a plain dismiss.
     */
    static Pair pair(Activity activity, String savedAddress, boolean cancellable,
                     Pairing pairing, Runnable cancel) {
        Pair result = new Pair(activity, pairing);
        FrameLayout root = CinemaUi.screen(activity, false);
        LinearLayout body = column(activity, root, 1000);
        body.addView(CinemaUi.eyebrow(activity, "MG Media Server"));
        TextView head = CinemaUi.heading(activity, "Pair this TV", 28);
        head.setPadding(0, CinemaUi.dp(activity, 6), 0, 0);
        body.addView(head);
        TextView sub = CinemaUi.text(activity, "On your MG Media Server, open Settings "
                + "and generate a device pairing code. Then scan the QR code with your phone, "
                + "or type the details here.", 14, false, CinemaUi.MUTED);
        sub.setPadding(0, CinemaUi.dp(activity, 4), 0, 0);
        sub.setLineSpacing(0, 1.1f);
        body.addView(sub);

        // Two columns side by side: the QR panel at a fixed 300 dp and the form taking the
        // remaining width.
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.topMargin = CinemaUi.dp(activity, 22);
        body.addView(content, contentParams);

        LinearLayout qrPanel = new LinearLayout(activity);
        qrPanel.setOrientation(LinearLayout.VERTICAL);
        qrPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        // A generated id lets the explicit focus links below point at the panel; focusable and
        // clickable make it selectable with the remote.
        qrPanel.setId(View.generateViewId());
        qrPanel.setFocusable(true);
        qrPanel.setClickable(true);
        qrPanel.setPadding(CinemaUi.dp(activity, 18), CinemaUi.dp(activity, 18),
                CinemaUi.dp(activity, 18), CinemaUi.dp(activity, 16));
        android.graphics.drawable.StateListDrawable qrBkg = new android.graphics.drawable.StateListDrawable();
        // StateListDrawable uses the first matching entry and the empty state set matches
        // everything, so the focused look has to be added before the default.
        qrBkg.addState(new int[]{android.R.attr.state_focused},
                CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.GOLD, 2, 18));
        qrBkg.addState(new int[]{}, CinemaUi.shape(activity, CinemaUi.PANEL, CinemaUi.LINE, 1, 18));
        qrPanel.setBackground(qrBkg);
        TextView qrTitle = CinemaUi.text(activity, "Use your phone", 16, true, CinemaUi.TEXT);
        qrTitle.setGravity(Gravity.CENTER);
        qrPanel.addView(qrTitle);
        FrameLayout qrFrame = new FrameLayout(activity);
        qrFrame.setBackground(CinemaUi.shape(activity, 0xFFFFFFFF, 0xFFFFFFFF, 0, 12));
        qrFrame.setPadding(CinemaUi.dp(activity, 8), CinemaUi.dp(activity, 8),
                CinemaUi.dp(activity, 8), CinemaUi.dp(activity, 8));
        // Kept on result so startPhone can later set the image and the note beneath it.
        result.qr = new android.widget.ImageView(activity);
        result.qr.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        result.qr.setContentDescription("QR code for pairing from your phone");
        qrFrame.addView(result.qr, new FrameLayout.LayoutParams(
                CinemaUi.dp(activity, 176), CinemaUi.dp(activity, 176)));
        LinearLayout.LayoutParams qrFrameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qrFrameParams.topMargin = CinemaUi.dp(activity, 12);
        qrPanel.addView(qrFrame, qrFrameParams);
        result.qrNote = CinemaUi.text(activity, "", 12, false, CinemaUi.MUTED);
        result.qrNote.setGravity(Gravity.CENTER);
        result.qrNote.setLineSpacing(0, 1.1f);
        result.qrNote.setPadding(0, CinemaUi.dp(activity, 10), 0, 0);
        qrPanel.addView(result.qrNote);
        LinearLayout.LayoutParams qrPanelParams = new LinearLayout.LayoutParams(
                CinemaUi.dp(activity, 300), ViewGroup.LayoutParams.WRAP_CONTENT);
        content.addView(qrPanel, qrPanelParams);

        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(CinemaUi.dp(activity, 28), CinemaUi.dp(activity, 4), 0, 0);
        TextView left = CinemaUi.text(activity, "Or with the remote", 16, true, CinemaUi.TEXT);
        form.addView(left);
        result.address = field(activity, "Server address",
                "for example http://192.168.1.20:8080", savedAddress, InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_URI);
        result.code = field(activity, "6-digit pairing code", "from your server's Settings",
                "", InputType.TYPE_CLASS_NUMBER);
        form.addView(label(activity, "Server address"));
        form.addView(result.address, fieldParams(activity));
        form.addView(label(activity, "Pairing code"));
        form.addView(result.code, fieldParams(activity));
        SearchKeyboard.bind(activity, result.address, "MG Media server address");
        SearchKeyboard.bind(activity, result.code, "Pairing code");
        // Hidden until say shows a message.
        result.status = CinemaUi.text(activity, "", 13, true, CinemaUi.GOLD);
        result.status.setPadding(0, CinemaUi.dp(activity, 10), 0, 0);
        result.status.setVisibility(View.GONE);
        form.addView(result.status);
        LinearLayout actions = new LinearLayout(activity);
        actions.setPadding(0, CinemaUi.dp(activity, 18), 0, 0);
        result.pairButton = CinemaUi.pill(activity, "Pair", true);
        android.widget.Button cancelButton = CinemaUi.pill(activity,
                cancellable ? "Cancel" : "Exit", false);
        LinearLayout.LayoutParams pairParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, CinemaUi.dp(activity, 42));
        pairParams.rightMargin = CinemaUi.dp(activity, 12);
        actions.addView(result.pairButton, pairParams);
        actions.addView(cancelButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, CinemaUi.dp(activity, 42)));
        form.addView(actions);
        // Width 0 with weight 1 gives the form all width left over after the QR panel.
        LinearLayout.LayoutParams formParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        content.addView(form, formParams);

        // Focus map: the QR panel sits left of the fields and Pair, the address field leads down
        // to the code field and then to Pair, Cancel is right of Pair, and each outer edge points
        // a view at itself so the D-pad stays on the page.
        qrPanel.setNextFocusRightId(result.address.getId());
        qrPanel.setNextFocusLeftId(qrPanel.getId());
        qrPanel.setNextFocusUpId(qrPanel.getId());
        qrPanel.setNextFocusDownId(result.pairButton.getId());
        result.address.setNextFocusLeftId(qrPanel.getId());
        result.code.setNextFocusLeftId(qrPanel.getId());
        result.address.setNextFocusDownId(result.code.getId());
        result.code.setNextFocusUpId(result.address.getId());
        result.code.setNextFocusDownId(result.pairButton.getId());
        result.pairButton.setNextFocusUpId(result.code.getId());
        cancelButton.setNextFocusUpId(result.code.getId());
        result.pairButton.setNextFocusLeftId(qrPanel.getId());
        result.pairButton.setNextFocusRightId(cancelButton.getId());
        cancelButton.setNextFocusLeftId(result.pairButton.getId());
        cancelButton.setNextFocusRightId(cancelButton.getId());
        result.pairButton.setNextFocusDownId(result.pairButton.getId());
        cancelButton.setNextFocusDownId(cancelButton.getId());
        result.dialog = CinemaUi.page(activity, root, false);
        result.dialog.setCanceledOnTouchOutside(false);
        // Any dismissal stops the phone server; the cancel listener also runs the caller's cancel
        // when the back key closes the page.
        result.dialog.setOnDismissListener(ignored -> result.stopPhone());
        result.dialog.setOnCancelListener(ignored -> { result.stopPhone(); if (cancel != null) cancel.run(); });
        // Button route: close stops the server and dismisses, then the caller's cancel runs;
        // dismiss does not fire the cancel listener, so cancel runs exactly once on this path.
        cancelButton.setOnClickListener(v -> { result.close(); if (cancel != null) cancel.run(); });
        result.pairButton.setOnClickListener(v -> result.submit());
        qrPanel.setOnClickListener(v -> result.startPhone());
        // Started at once so the QR code is visible when the page opens; focus then goes to the
        // code field when an address was saved, since only the code is left to enter, and
        // otherwise to the QR panel.
        result.startPhone();
        (savedAddress != null && !savedAddress.isEmpty() ? result.code : qrPanel).requestFocus();
        return result;
    }

    /**
     * Wraps root in a scroll view and returns a vertical column centred in it, with width min(90%
     * of the screen width, CinemaUi.dp(activity, maxDp)); on a 1920-pixel-wide screen the first
     * term is 1728 pixels, used whenever the second is larger. fillViewport stretches the centring
     * frame to the screen height, so short content sits centred and tall content scrolls.
     */
    private static LinearLayout column(Activity activity, FrameLayout root, int maxDp) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout center = new FrameLayout(activity);
        scroll.addView(center, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(
                Math.min((int) (screen * .90f), CinemaUi.dp(activity, maxDp)),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        bodyParams.topMargin = CinemaUi.dp(activity, 40);
        bodyParams.bottomMargin = CinemaUi.dp(activity, 24);
        center.addView(body, bodyParams);
        return body;
    }

    /**
     * Small muted caption with space above to separate it from the previous field and a smaller
     * gap below before its own field.
     */
    private static TextView label(Activity activity, String value) {
        TextView text = CinemaUi.text(activity, value, 12, true, CinemaUi.MUTED);
        text.setPadding(0, CinemaUi.dp(activity, 14), 0, CinemaUi.dp(activity, 6));
        return text;
    }

    /**
     * Full width and a fixed height; a new object on each call so no two views share one
     * LayoutParams instance.
     */
    private static LinearLayout.LayoutParams fieldParams(Activity activity) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                CinemaUi.dp(activity, 48));
    }

    /**
     * Builds a single-line input with a generated id, which the next-focus links in pair rely on.
     * A null value leaves the field empty so the hint shows, and the background uses the same
     * focused-first state order as the QR panel.
     */
    private static EditText field(Activity activity, String accessibilityLabel, String hint,
                                  String value, int inputType) {
        EditText field = new EditText(activity);
        field.setId(View.generateViewId());
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setHint(hint);
        field.setContentDescription(accessibilityLabel);
        if (value != null) field.setText(value);
        field.setTextColor(CinemaUi.TEXT);
        field.setHintTextColor(CinemaUi.DIM);
        field.setTextSize(16);
        field.setPadding(CinemaUi.dp(activity, 14), 0, CinemaUi.dp(activity, 14), 0);
        android.graphics.drawable.StateListDrawable bkg = new android.graphics.drawable.StateListDrawable();
        bkg.addState(new int[]{android.R.attr.state_focused},
                CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.GOLD, 2, 12));
        bkg.addState(new int[]{}, CinemaUi.shape(activity, CinemaUi.BG, CinemaUi.LINE, 1, 12));
        field.setBackground(bkg);
        return field;
    }
}
