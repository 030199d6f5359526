/*
 * Builds a vertical stack of three cards from an account JSON object: the account holder, the
 * membership status, and the TVs on the account. All the work happens in the constructor, which
 * reads the nested "account" and "device" objects and leaves the view empty when either one is
 * absent. Private helpers create the card frames, text rows, status badges and density-scaled
 * sizes. The static daysLeft formats the time remaining for the membership line.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account, membership and device overview cards. */
final class AccountSummaryCards extends LinearLayout {
    AccountSummaryCards(Context context, JSONObject account) {
        super(context);
        setOrientation(VERTICAL);

        JSONObject customer = account.optJSONObject("account");
        JSONObject currentDevice = account.optJSONObject("device");
        // Without both objects nothing is added, so the caller still gets a valid, empty layout.
        if (customer == null || currentDevice == null) return;

        LinearLayout customerCard = card("Account");
        customerCard.addView(text(customer.optString("name"), 20, true, CinemaUi.TEXT));
        if (!customer.optString("email").isEmpty()) customerCard.addView(text(customer.optString("email"), 14, false, CinemaUi.MUTED));
        add(customerCard);

        LinearLayout membership = card("Membership");
        // Membership branches are checked in priority order: active subscription, active trial,
        // expired subscription, expired trial, then a not-started prompt. An active subscription
        // therefore hides an active trial.
        JSONObject subscription = customer.optJSONObject("subscription"),
                trial = customer.optJSONObject("trial");
        // A missing subscription becomes "none", which matches neither "active" nor "expired", so
        // only the trial branches or the prompt can apply.
        String subscriptionState = subscription == null ? "none" : subscription.optString("state");
        boolean subscriptionActive = subscriptionState.equals("active");
        boolean trialActive = trial != null && trial.optString("state").equals("active");
        long now = System.currentTimeMillis();
        if (subscriptionActive) {
            membership.addView(headline("Membership", true));
            membership.addView(text("Access until " + date(subscription.optLong("endsAt"))
                    + daysLeft(subscription.optLong("endsAt"), now),
                    14, false, CinemaUi.MUTED));
        } else if (trialActive) {
            membership.addView(headline("Free trial", true));
            membership.addView(text("Access until " + date(trial.optLong("endsAt"))
                    + daysLeft(trial.optLong("endsAt"), now),
                    14, false, CinemaUi.MUTED));
        } else if (subscriptionState.equals("expired")) {
            membership.addView(headline("Membership", false));
            membership.addView(text("Ended " + date(subscription.optLong("endsAt")),
                    14, false, CinemaUi.MUTED));
        } else if (trial != null && trial.optString("state").equals("expired")) {
            membership.addView(headline("Free trial", false));
            membership.addView(text("Ended " + date(trial.optLong("endsAt")),
                    14, false, CinemaUi.MUTED));
        } else {
            membership.addView(text("Trial not started · connect your TV service to begin",
                    15, false, CinemaUi.TEXT));
        }
        add(membership);

        LinearLayout devices = card("Your TVs");
        // A missing or zero count is raised to 1 because this TV is counted. A limit of 0 or less
        // drops the " of N" part, giving for example "2 TVs of 5" or "1 TV".
        int deviceCount = Math.max(1, account.optInt("deviceCount", 1));
        int deviceLimit = customer.optInt("deviceLimit", 0);
        devices.addView(text(deviceCount + (deviceCount == 1 ? " TV" : " TVs")
                + (deviceLimit > 0 ? " of " + deviceLimit : ""), 20, true, CinemaUi.TEXT));
        devices.addView(text("This one: " + currentDevice.optString("name", "this TV"),
                14, false, CinemaUi.MUTED));
        JSONArray devicesJson = account.optJSONArray("devices");
        if (devicesJson != null) {
            StringBuilder others = new StringBuilder();
            int shown = 0;
            // Names up to three other TVs, skipping entries that are not objects and the current
            // device, matched by id.
            for (int i = 0; i < devicesJson.length() && shown < 3; i++) {
                JSONObject other = devicesJson.optJSONObject(i);
                if (other == null || other.optString("id").equals(currentDevice.optString("id")))
                    continue;
                if (others.length() > 0) others.append(" · ");
                others.append(other.optString("name"));
                shown++;
            }
            if (others.length() > 0) {
                // The remainder counts TVs beyond this one that were not named. With deviceCount 6
                // and three names shown, 6 - 1 - 3 gives " · +2 more". When no other TV could be
                // named, the whole line is left out even if the count is above one.
                if (deviceCount - 1 > shown)
                    others.append(" · +").append(deviceCount - 1 - shown).append(" more");
                TextView names = text("Also: " + others, 13, false, CinemaUi.DIM);
                names.setMaxLines(2);
                names.setEllipsize(TextUtils.TruncateAt.END);
                devices.addView(names);
            }
        }
        add(devices);
    }

    /**
     * Rounds the remaining time up to whole days by adding one day less a millisecond before
     * dividing. For example, 25 hours left gives (90,000,000 + 86,399,999) / 86,400,000 = 2 days,
     * and 1 ms left gives 1 day. An end at or before now, including an absent endsAt read as 0,
     * gives an empty suffix.
     */
    static String daysLeft(long endsAt, long now) {
        if (endsAt <= now) return "";
        long days = (endsAt - now + 86_399_999L) / 86_400_000L;
        return days == 1L ? " · 1 day left" : " · " + days + " days left";
    }

    private void add(LinearLayout card) {
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = dp(12);
        addView(card, layout);
    }

    /**
     * Builds a title row followed by a rounded pill badge reading Active or Expired, with its own
     * fill and text colour for each state.
     */
    private LinearLayout headline(String title, boolean active) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(title, 20, true, CinemaUi.TEXT));
        TextView badge = text(active ? "Active" : "Expired", 11, true,
                active ? CinemaUi.BG : CinemaUi.TEXT);
        badge.setPadding(dp(10), dp(2), dp(10), dp(2));
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(dp(10));
        pill.setColor(active ? 0xFF72D39B : 0xFFB2584A);
        badge.setBackground(pill);
        LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layout.leftMargin = dp(10);
        row.addView(badge, layout);
        return row;
    }

    /**
     * Converts dp to pixels using the display density, with rounding: 12 dp at density 2.0 becomes
     * 24 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Zero or negative times, such as an absent endsAt, show as "unavailable". Other times are
     * formatted in the device's default locale.
     */
    private String date(long millis) {
        if (millis <= 0) return "unavailable";
        return new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * TextView.setTextSize treats the size as scaled pixels. semiBold switches to the bold default
     * typeface.
     */
    private TextView text(String value, int size, boolean semiBold, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        if (semiBold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(2), 0, dp(2));
        return view;
    }

    /**
     * The border width is kept at one pixel or more, so the card stays outlined when dp(1) rounds
     * to zero on low-density screens.
     */
    private LinearLayout card(String heading) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(18), dp(12), dp(18), dp(14));
        GradientDrawable background = new GradientDrawable();
        background.setColor(CinemaUi.PANEL);
        background.setCornerRadius(dp(14));
        background.setStroke(Math.max(1, dp(1)), CinemaUi.LINE);
        card.setBackground(background);
        // Uppercasing with Locale.US keeps the heading independent of the case rules of the device
        // language.
        TextView title = text(heading.toUpperCase(Locale.US), 11, true, CinemaUi.GOLD);
        title.setLetterSpacing(0.12f);
        card.addView(title);
        return card;
    }
}
