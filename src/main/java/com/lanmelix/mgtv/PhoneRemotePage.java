/*
 * Builds and maintains a full-screen settings dialog where phone remote control is switched on or
 * off, pairing codes and QR images are shown, guest access is managed and paired phones are
 * removed. The static show method lays out a centered scrolling column and then calls render,
 * which clears and rebuilds every control from whatever the Host reports at that moment. Each
 * button click calls a Host method and then renders again, either directly or through the Host's
 * completion callback. A main-thread ticker polls every two seconds and rebuilds only when the
 * pairing code or the phone count has changed. Dismissing the dialog stops both the ticker and the
 * phone link QR.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * The "Phone remote" Settings page. It toggles the feature, shows the local
 * pairing code and QR, away-from-home pairing and guest codes, and lists the
 * paired phones with remove controls.
 *
 * This page only renders host-supplied state and reports toggle/remove events
 * back through {@link Host}.
 */
final class PhoneRemotePage {

    /** Owner callbacks. {@link #setOn} switches the feature and returns a
     * user-facing problem string, or null when there is nothing to report. */
    interface Host {
        /**
         * Read on every render and on every tick, so the page always follows the Host's current
         * state rather than keeping its own copy.
         */
        boolean on();

        /**
         * The page passes the opposite of the current state and shows any non-null returned string
         * in gold under the toggle.
         */
        String setOn(boolean enable);

        /**
         * Used both as visible text and as the QR payload, with "#pair=" and the current code
         * appended.
         */
        String url();

        /**
         * Compared with shownCode on each tick, so a new code from the Host appears within about
         * two seconds.
         */
        String code();

        long codeExpiresAt();

        /**
         * Shown in the instruction for phones that are already paired with another TV.
         */
        String tvCode();

        /** This TV's name as phones see it. */
        String tvName();

        /**
         * Appended as-is to the sentence that explains guest access.
         */
        String anywhere();

        /** True when a VPN is on. */
        boolean vpn();

        /** The active guest code ("" when none). */
        String guestCode();

        /** Generates a fresh guest code, then calls back so the page redraws. */
        void newGuestCode(Runnable onDone);

        /** Removes guests, then calls back. */
        void removeGuests(Runnable onDone);

        /**
         * Its size is stored in shownPhones and compared on each tick; each element supplies the
         * name and id for a remove button.
         */
        List<RemoteAuth.Phone> phones();

        /**
         * Called with a phone's id, and the page renders again immediately afterwards without
         * waiting for a callback.
         */
        void remove(String id);

        void removeAll();
    }

    private final Activity activity;
    private final Host host;
    /**
     * Bound to the main looper, so the polling runnable touches views on the UI thread.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());

    /**
     * Assigned in show before the first render; render reads it for the current focus and the Back
     * button dismisses it.
     */
    private AlertDialog dialog;
    private LinearLayout body;
    /**
     * The code and phone count from the last render; tick compares the Host against these to
     * decide whether a rebuild is needed.
     */
    private String shownCode = "";
    private int shownPhones = -1;
    // Created on the first render with the feature on, then reused.
    private PhoneLinkQr link;

    private PhoneRemotePage(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * The body and dialog must exist before render runs, and tick starts only after the first
     * render so its first comparison uses filled-in shownCode and shownPhones.
     */
    static PhoneRemotePage show(Activity activity, Host host) {
        PhoneRemotePage page = new PhoneRemotePage(activity, host);
        FrameLayout screen = CinemaUi.screen(activity, false);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        screen.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Wrap the body in a MATCH_PARENT frame so its width is a fixed fraction
        // of the screen and it stays centered.
        FrameLayout holder = new FrameLayout(activity);
        scroll.addView(holder, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.body = new LinearLayout(activity);
        page.body.setOrientation(LinearLayout.VERTICAL);
        int maxWidth = CinemaUi.dp(activity, 1000);
        // Width is 90% of the screen, capped at 1000dp. For example, a 1920 px screen at density 2
        // gives min(1728, 2000) = 1728 px, while at density 1 the cap gives min(1728, 1000) = 1000
        // px.
        int width = Math.min((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f), maxWidth);
        FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        bodyParams.topMargin = CinemaUi.dp(activity, 40);
        bodyParams.bottomMargin = CinemaUi.dp(activity, 24);
        holder.addView(page.body, bodyParams);
        page.dialog = CinemaUi.page(activity, screen, false);
        // Removing all callbacks cancels the pending tick, so polling does not outlive the dialog.
        page.dialog.setOnDismissListener(d -> {
            page.ticker.removeCallbacksAndMessages(null);
            if (page.link != null) page.link.stop();
        });
        page.render(null);
        page.tick();
        return page;
    }

    /**
     * Lets the owner force a rebuild after an outside change; it does nothing while the dialog is
     * hidden.
     */
    void refresh() {
        if (dialog != null && dialog.isShowing()) render(null);
    }

    boolean showing() {
        return dialog != null && dialog.isShowing();
    }

    /** Checks every two seconds while shown; redraws only when the pairing code
     * or the phone count changed. */
    private void tick() {
        // Each run schedules the next one, which makes a repeating two-second loop. The loop ends
        // when the page is no longer showing or when dismissal removes the callback.
        ticker.postDelayed(() -> {
            if (!showing()) return;
            // No rebuild happens while the feature is off, even if the phone list changes.
            if (host.on() && (!host.code().equals(shownCode)
                    || host.phones().size() != shownPhones)) {
                render(null);
            }
            tick();
        }, 2000);
    }

    /**
     * Any non-null problem string appears under the toggle only for this one render; the next
     * render without a problem hides it again.
     */
    private void render(String problem) {
        // The body is rebuilt from scratch, so remember which control had focus
        // and focus it again afterwards.
        View prior = dialog == null ? null : dialog.getCurrentFocus();
        // Every focusable control carries a string tag so it can be found again after the rebuild;
        // an untagged or missing prior focus gives "", which means no restore.
        String priorTag = prior != null && prior.getTag() != null ? prior.getTag().toString() : "";
        body.removeAllViews();
        body.addView(CinemaUi.eyebrow(activity, "Settings"));
        TextView title = CinemaUi.heading(activity, "Phone remote", 28);
        title.setPadding(0, CinemaUi.dp(activity, 6), 0, 0);
        body.addView(title);
        TextView sub = CinemaUi.text(activity, "Use your phone as a remote for MG Media on this TV: arrows, channels, MG Media's volume, typing, your channels, movies and series. On the same Wi-Fi the phone talks to the TV directly; away from home it goes through your MG Media account. Your provider's details never leave the TV.", 14, false, CinemaUi.MUTED);
        sub.setPadding(0, CinemaUi.dp(activity, 4), 0, CinemaUi.dp(activity, 16));
        body.addView(sub);

        boolean on = host.on();
        Button toggle = CinemaUi.pill(activity, on ? "Phone remote: On" : "Phone remote: Off", !on);
        toggle.setTag("toggle");
        toggle.setOnClickListener(view -> {
            // The opposite of the Host's live state is sent, not the value captured at render
            // time, so a stale page still flips the real setting.
            String wentWrong = host.setOn(!host.on());
            render(wentWrong);
        });
        body.addView(toggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, CinemaUi.dp(activity, 46)));

        if (problem != null) {
            TextView warning = CinemaUi.text(activity, problem, 14, false, CinemaUi.GOLD);
            warning.setPadding(0, CinemaUi.dp(activity, 10), 0, 0);
            body.addView(warning);
        }

        // Focus falls back to the toggle when the previously focused control no longer exists, for
        // example after its phone was removed.
        View firstFocus = toggle;
        if (on) {
            LinearLayout details = new LinearLayout(activity);
            details.setOrientation(LinearLayout.HORIZONTAL);
            details.setPadding(0, CinemaUi.dp(activity, 20), 0, 0);
            ImageView qr = new ImageView(activity);
            String current = host.code();
            // Recording the code here is what stops tick from redrawing again for the same code.
            shownCode = current;
            try {
                // If building the bitmap throws a RuntimeException, the image is hidden and the
                // typed code and URL remain as the way to pair.
                qr.setImageBitmap(PairingQr.bitmap(host.url() + "#pair=" + current));
            } catch (RuntimeException tooLong) {
                qr.setVisibility(View.GONE);
            }
            details.addView(qr, new LinearLayout.LayoutParams(
                    CinemaUi.dp(activity, 220), CinemaUi.dp(activity, 220)));

            LinearLayout instructions = new LinearLayout(activity);
            instructions.setOrientation(LinearLayout.VERTICAL);
            instructions.setPadding(CinemaUi.dp(activity, 24), 0, 0, 0);
            instructions.addView(CinemaUi.text(activity, "First phone: scan with the phone's camera", 16, true, CinemaUi.TEXT));
            instructions.addView(CinemaUi.text(activity, "Or open " + host.url() + " on the phone and enter the code.", 14, false, CinemaUi.MUTED));
            TextView codeLabel = CinemaUi.text(activity, "Code", 13, false, CinemaUi.MUTED);
            codeLabel.setPadding(0, CinemaUi.dp(activity, 12), 0, 0);
            instructions.addView(codeLabel);
            // Replacing the empty string inserts a space before each character and at the end, so
            // "1234" becomes " 1 2 3 4 " and then "1 2 3 4" after trim.
            TextView pin = CinemaUi.text(activity, current.replace("", " ").trim(), 40, true, CinemaUi.GOLD);
            pin.setLetterSpacing(0.15f);
            instructions.addView(pin);
            instructions.addView(CinemaUi.text(activity, "Works once; a new code every 5 minutes.", 13, false, CinemaUi.MUTED));
            TextView shortcut = CinemaUi.text(activity, "Phone already paired with another TV? In the phone remote: More › My TVs › Add a TV, and enter " + host.tvCode() + ".", 14, false, CinemaUi.MUTED);
            shortcut.setPadding(0, CinemaUi.dp(activity, 12), 0, 0);
            instructions.addView(shortcut);
            details.addView(instructions, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            body.addView(details);

            TextView tvName = CinemaUi.text(activity, "This TV is called " + host.tvName() + " on phones. Rename it in Fire TV Settings › My Fire TV › About.", 13, false, CinemaUi.MUTED);
            tvName.setPadding(0, CinemaUi.dp(activity, 12), 0, 0);
            body.addView(tvName);
            if (host.vpn()) {
                TextView vpn = CinemaUi.text(activity, "A VPN is on. If the phone can't connect, turn on \"Allow LAN / local network access\" in the VPN app.", 13, false, CinemaUi.GOLD);
                vpn.setPadding(0, CinemaUi.dp(activity, 8), 0, 0);
                body.addView(vpn);
            }

        }

        // Away-from-home pairing through the phone link QR.
        if (on) {
            TextView awayHeading = CinemaUi.heading(activity, "Away from home", 18);
            awayHeading.setPadding(0, CinemaUi.dp(activity, 24), 0, CinemaUi.dp(activity, 4));
            body.addView(awayHeading);
            // Created only once and then reused across renders and on/off switches; stop is called
            // on it only when the dialog is dismissed.
            if (link == null) link = new PhoneLinkQr(activity, "remote", null,
                    "Scan to use your phone as the remote");
            // A view can have only one parent, so it is detached from any existing parent before
            // it is added to the rebuilt body.
            if (link.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) link.view.getParent()).removeView(link.view);
            }
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            qrParams.topMargin = CinemaUi.dp(activity, 6);
            qrParams.bottomMargin = CinemaUi.dp(activity, 10);
            body.addView(link.view, qrParams);
            body.addView(CinemaUi.text(activity,
                    "Phones added this way can use this TV only, at home or away, until you remove them below (Remove guests). "
                            + host.anywhere(), 13, false, CinemaUi.MUTED));

            // The active guest code, if any, shown as the first three characters and the rest.
            String guest = host.guestCode();
            // An empty string means no active guest code. Otherwise the code is split after the
            // third character, so "ABC123" shows as "ABC 123".
            if (!guest.isEmpty()) {
                TextView codeFormatted = CinemaUi.text(activity,
                        guest.substring(0, 3) + " " + guest.substring(3), 36, true, CinemaUi.GOLD);
                codeFormatted.setLetterSpacing(0.15f);
                codeFormatted.setPadding(0, CinemaUi.dp(activity, 8), 0, 0);
                body.addView(codeFormatted);
                body.addView(CinemaUi.text(activity,
                        "Guest code: at tvlink.example/remote choose “I have a guest code”. Works once, within 10 minutes. The guest can use this TV (only this TV) for 24 hours.",
                        13, false, CinemaUi.MUTED));
            }
            LinearLayout guestRow = new LinearLayout(activity);
            guestRow.setOrientation(LinearLayout.HORIZONTAL);
            guestRow.setPadding(0, CinemaUi.dp(activity, 10), 0, 0);
            Button newCode = CinemaUi.pill(activity, "Guest code", false);
            newCode.setTag("guestCode");
            // The page does not redraw here; it waits for the Host to call back after the new code
            // exists.
            newCode.setOnClickListener(view -> host.newGuestCode(() -> render(null)));
            LinearLayout.LayoutParams newCodeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, CinemaUi.dp(activity, 42));
            newCodeParams.rightMargin = CinemaUi.dp(activity, 10);
            guestRow.addView(newCode, newCodeParams);
            Button removeGuests = CinemaUi.pill(activity, "Remove guests", false);
            removeGuests.setTag("removeGuests");
            removeGuests.setOnClickListener(view -> host.removeGuests(
                    () -> render("Guests removed. Their phones can no longer use this TV.")));
            guestRow.addView(removeGuests, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, CinemaUi.dp(activity, 42)));
            body.addView(guestRow);
        }

        List<RemoteAuth.Phone> phones = host.phones();
        // Stored even when the feature is off, but tick compares it only while the feature is on.
        shownPhones = phones.size();
        TextView phonesHeading = CinemaUi.heading(activity, "Paired phones (" + phones.size() + " of 10)", 18);
        phonesHeading.setPadding(0, CinemaUi.dp(activity, 24), 0, CinemaUi.dp(activity, 8));
        body.addView(phonesHeading);
        if (phones.isEmpty()) body.addView(CinemaUi.text(activity, "None yet.", 14, false, CinemaUi.MUTED));

        // One remove button per paired phone, in a horizontally scrolling row.
        LinearLayout removeRow = new LinearLayout(activity);
        removeRow.setOrientation(LinearLayout.HORIZONTAL);
        for (RemoteAuth.Phone phone : phones) {
            Button remove = CinemaUi.pill(activity, "Remove " + phone.name, false);
            // The id is part of the tag, so focus returns to the same phone's button if it still
            // exists; after that phone is removed, focus goes back to the toggle.
            remove.setTag("remove:" + phone.id);
            remove.setOnClickListener(view -> {
                host.remove(phone.id);
                render(null);
            });
            LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, CinemaUi.dp(activity, 42));
            removeParams.rightMargin = CinemaUi.dp(activity, 10);
            removeRow.addView(remove, removeParams);
        }
        // Only added when there is at least one phone, so an empty list shows "None yet." and an
        // empty scroll row.
        if (!phones.isEmpty()) {
            // Revokes every paired phone in one action.
            Button removeAll = CinemaUi.pill(activity, "Remove all", false);
            removeAll.setTag("removeAll");
            removeAll.setOnClickListener(view -> {
                host.removeAll();
                render(null);
            });
            removeRow.addView(removeAll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, CinemaUi.dp(activity, 42)));
        }
        HorizontalScrollHolder.wrap(activity, body, removeRow);

        TextView note = CinemaUi.text(activity, "Up to 4 phones can use this TV at the same time. MG Media's volume changes MG Media's sound only; the TV's volume and power stay with the TV remote or Alexa.", 13, false, CinemaUi.MUTED);
        note.setPadding(0, CinemaUi.dp(activity, 16), 0, 0);
        body.addView(note);

        Button back = CinemaUi.pill(activity, "Back", false);
        back.setTag("back");
        back.setOnClickListener(view -> dialog.dismiss());
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, CinemaUi.dp(activity, 42));
        backParams.topMargin = CinemaUi.dp(activity, 20);
        body.addView(back, backParams);

        // findViewWithTag searches the new body, so only a control rebuilt with the same tag gets
        // focus back.
        View restored = priorTag.isEmpty() ? null : body.findViewWithTag(priorTag);
        (restored != null ? restored : firstFocus).requestFocus();
    }

    static final class HorizontalScrollHolder {
        /**
         * Puts the row in a scroller without a scrollbar so a long list of remove buttons stays on
         * one line and can still be reached with horizontal focus movement.
         */
        static void wrap(Activity activity, LinearLayout parent, LinearLayout row) {
            HorizontalScrollView horizontalScroll = new HorizontalScrollView(activity);
            horizontalScroll.setHorizontalScrollBarEnabled(false);
            horizontalScroll.addView(row);
            parent.addView(horizontalScroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
