/*
 * Shows a QR code that signs a phone in through the household service, and watches until the code
 * is used. The constructor lays out the image and text, then calls fetch. fetch requests a
 * link/start code on a worker thread, renders it, and then stores it on the main thread and starts
 * poll. poll checks link/status every POLL_MS. A connection fetches a fresh code after 4 s, an
 * expiry fetches at once, and a failed start retries after 15 s. Views and fields change only on
 * the main handler, and stop cancels queued posts and makes every callback return early.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;

/// The TV's end of signing a phone into the browser remote. Shows a QR for the
/// household service's /remote/#link=CODE route, polls its status, and fetches
/// a new code when the old one is used or expires.
final class PhoneLinkQr {
    static final int POLL_MS = 3_000;

    final Activity activity;
    final String scope, familyAuthorization;
    /// Host this into whatever screen reads naturally around it; it paints its
    /// own row of QR + words.
    final LinearLayout view;

    private final ImageView qr;
    private final TextView status;
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
    private boolean stopped;
    /**
     * An empty code means no code is live. poll ends on it, and only the main thread replaces it.
     */
    private String code = "", connected = "";
    /**
     * Compared with System.currentTimeMillis in poll, so the local clock can expire a code even
     * while the service still says waiting.
     */
    private long expiresAt;

    PhoneLinkQr(Activity activity, String scope, String familyAuthorization, String caption) {
        this.activity = activity;
        this.scope = scope;
        this.familyAuthorization = familyAuthorization;
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTag("phone_link_" + scope);
        qr = new ImageView(activity);
        qr.setTag("phone_link_qr");
        qr.setVisibility(android.view.View.INVISIBLE); // keeps its place until fetched
        view.addView(qr, new LinearLayout.LayoutParams(CinemaUi.dp(activity, 200), CinemaUi.dp(activity, 200)));
        LinearLayout words = new LinearLayout(activity);
        words.setOrientation(LinearLayout.VERTICAL);
        words.setPadding(CinemaUi.dp(activity, 24), 0, 0, 0);
        words.addView(CinemaUi.text(activity, caption, 18, true, CinemaUi.TEXT));
        words.addView(CinemaUi.text(activity, "Point the phone's camera at the code. It opens "
                + "MG Media on the phone, already signed in. Works once, for 10 minutes.",
                14, false, CinemaUi.MUTED));
        status = CinemaUi.text(activity, "Getting a code…", 15, false, CinemaUi.GOLD);
        status.setTag("phone_link_status");
        status.setPadding(0, CinemaUi.dp(activity, 12), 0, 0);
        words.addView(status);
        view.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        fetch();
    }

    /// The address the QR code opens on the phone.
    static String linkUrl(String origin, String code) {
        return origin + "/remote/#link=" + code;
    }

    /**
     * Removes queued posts. Worker threads already running still finish, but the stopped checks
     * drop their results.
     */
    void stop() { stopped = true; main.removeCallbacksAndMessages(null); }
    String code() { return code; }
    String connectedPhone() { return connected; }

    private void fetch() {
        if (stopped) return;
        new Thread(() -> {
            try {
                HouseholdClient h = HouseholdClient.get(activity);
                // Only this start request carries familyAuthorization. The status checks in poll
                // send none.
                org.json.JSONObject r = h.request("link/start", new org.json.JSONObject()
                        .put("scope", scope), familyAuthorization);
                String c = r.getString("code");
                long until = r.getLong("expiresAt");
                String url = linkUrl(HouseholdClient.origin(h.address()), c);
                Bitmap image = PairingQr.bitmap(url);
                // Network work and QR rendering stay off the main thread. Views and fields are
                // touched only inside this posted block.
                main.post(() -> {
                    if (stopped) return;
                    code = c; expiresAt = until;
                    qr.setImageBitmap(image);
                    qr.setVisibility(android.view.View.VISIBLE);
                    status.setText("Waiting for your phone…");
                    poll();
                });
            } catch (Exception e) {
                // A null message becomes empty so the contains checks below cannot throw.
                String why = e.getMessage() == null ? "" : e.getMessage();
                main.post(() -> {
                    if (stopped) return;
                    qr.setVisibility(android.view.View.INVISIBLE);
                    // Tested in order: pairing missing, then service lacking the route, then I/O
                    // failures other than RequestFailure, else a generic note.
                    status.setText(why.contains("Pair this TV") ? "Pair this TV with your MG Media "
                            + "account first (Settings › Account)."
                            : why.contains("not installed") || why.contains("Not found")
                            ? "Your MG Media account service needs its latest update for this."
                            : e instanceof IOException && !(e instanceof HouseholdClient.RequestFailure)
                            ? "Can't reach your MG Media account right now. Check the TV's "
                            + "internet; trying again shortly." : "Couldn't get a code. Trying again shortly.");
                    // Every failed start retries after 15 s, repeating until stop.
                    main.postDelayed(this::fetch, 15_000);
                });
            }
        }, "phone-link").start();
    }

    private void poll() {
        main.postDelayed(() -> {
            // A cleared code means a fetch is under way, so this chain ends and that fetch starts
            // a new one.
            if (stopped || code.isEmpty()) return;
            // Captured so that a reply for a code replaced in the meantime is ignored by the check
            // below.
            String asked = code;
            new Thread(() -> {
                String state = "waiting", phone = "";
                try {
                    org.json.JSONObject s = HouseholdClient.get(activity).request(
                            "link/status?code=" + asked, null);
                    state = s.optString("state", "waiting"); phone = s.optString("phone", "");
                } catch (Exception ignored) { /* on any failure: keep waiting */ }
                String st = state, ph = phone;
                main.post(() -> {
                    // Drops results after stop or for a code that is no longer current.
                    if (stopped || !asked.equals(code)) return;
                    if ("connected".equals(st)) {
                        connected = ph;
                        status.setText("✓ " + (ph.isEmpty() ? "A phone" : ph)
                                + " is now connected. Scan again to add another phone.");
                        // Clearing code ends polling for the used code. A new one is fetched 4 s
                        // later while the success message shows.
                        code = "";
                        main.postDelayed(this::fetch, 4_000);
                    } else if ("expired".equals(st) || System.currentTimeMillis() > expiresAt) {
                        status.setText("Getting a new code…");
                        code = "";
                        fetch();
                    } else poll();
                });
            }, "phone-link-status").start();
        }, POLL_MS);
    }
}
