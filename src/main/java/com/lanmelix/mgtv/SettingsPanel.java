/*
 * Shows a full-screen, single-column settings dialog with a title, a subtitle, a scrolling list of
 * item rows and a fixed Close row below the list. Clicking an item stores its position in a static
 * map keyed by the panel title, then runs its action. When a later panel with the same title
 * opens, focus starts on that stored row. Each panel also passes "Settings: " plus its title to
 * ProblemReporter.screen.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

final class SettingsPanel {
    /**
     * Static, so it is shared by every panel and outlives each dialog; panels with the same title
     * share one slot.
     */
    private static final HashMap<String, Integer> rememberedRows =
            new HashMap<>();

    static final class Item {
        final String title;
        final String detail;
        final Runnable action;

        /**
         * detail must not be null, because row calls isEmpty on it.
         */
        Item(String title, String detail, Runnable action) {
            this.title = title;
            this.detail = detail;
            this.action = action;
        }
    }

    final Activity activity;
    final AlertDialog dialog;
    final TextView subtitleView;
    final LinearLayout body;

    SettingsPanel(Activity activity, String title, String subtitle, Item... items) {
        this.activity = activity;
        ProblemReporter.screen("Settings: " + title);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(16), dp(24), dp(16));
        root.setBackgroundColor(Color.rgb(11, 22, 48));

        TextView heading = label(title, 21, true);
        root.addView(heading);
        subtitleView = label(subtitle, 13, false);
        root.addView(subtitleView);

        ScrollView scroll = new ScrollView(activity);
        scroll.setClipToPadding(true);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(8), 0, dp(8));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        dialog = new FullScreenDialog.Builder(activity, R.style.AppTheme).create();

        for (Item item : items) {
            View row = row(item);
            final int rowIndex = body.getChildCount();
            // Replaces the click listener set inside row, adding the remember step before the
            // action runs.
            row.setOnClickListener(ignored -> {
                rememberedRows.put(title, rowIndex);
                item.action.run();
            });
            body.addView(row);
        }
        // Added to root rather than body, so Close stays outside the scroll list and its position
        // is never remembered.
        View close = row(new Item("Close", "", () -> dialog.dismiss()));
        close.setTag("settings_close");
        root.addView(close);

        dialog.show();
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(11, 22, 48)));
        FullScreenDialog.apply(dialog);
        Integer remembered = rememberedRows.get(title);
        // Clamps a stored position to the current item count; for example, a stored 5 with only 3
        // items starts at index 2.
        int start = remembered == null ? 0
                : Math.min(remembered, Math.max(0, body.getChildCount() - 1));
        if (body.getChildCount() > 0) {
            View first = body.getChildAt(start);
            first.requestFocus();
            // Posted so the scroll view brings the row into view after layout; the first row needs
            // no scroll.
            if (start > 0) scroll.post(() -> scroll.requestChildFocus(body, first));
        }
    }

    View row(Item item) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(14), dp(7), dp(14), dp(7));
        row.setMinimumHeight(dp(50));
        row.setBackground(activity.getDrawable(R.drawable.mg_focus));
        row.setFocusable(true);
        row.setClickable(true);
        // Blocks focus on the text children so the row itself takes focus. The content description
        // reads title and detail together, for example "Audio. Stereo".
        row.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        row.setContentDescription(item.title + (item.detail.isEmpty() ? "" : ". " + item.detail));
        TextView title = label(item.title, 16, true);
        title.setTextColor(Color.rgb(245, 242, 234));
        row.addView(title);
        if (!item.detail.isEmpty()) row.addView(label(item.detail, 12, false));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(4), 0, dp(4));
        row.setLayoutParams(params);
        row.setOnClickListener(ignored -> item.action.run());
        return row;
    }

    TextView label(String text, int size, boolean heading) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        // Headings are gold and bold; other labels use the muted blue-grey.
        view.setTextColor(heading ? Color.rgb(225, 184, 83) : Color.rgb(189, 199, 216));
        view.setPadding(0, dp(3), 0, dp(4));
        view.setLineSpacing(dp(2), 1f);
        if (heading) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Converts dp to whole pixels using the screen density.
     */
    int dp(int n) {
        return Math.round(n * activity.getResources().getDisplayMetrics().density);
    }
}
