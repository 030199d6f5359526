/*
 * Builds a full-screen, two-pane settings dialog for D-pad use, with a left column of focusable
 * section items and a right panel listing the selected section's rows. Focus drives selection:
 * focusing a section item calls show, and D-pad right or a click moves focus into its rows. D-pad
 * left or the next-focus-left link moves focus from a row back to the current section. Each
 * section's Rows callback runs again on every show, so the panel always lists fresh rows. After a
 * row action, or when the dialog window regains focus, refresh rebuilds the current section and
 * tries to keep or restore the focused row. The listeners share current, rebuilding, lastRow and
 * rebuildFromReturn to coordinate this.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class SettingsHome {
    private static final int NAVY = Color.rgb(11, 22, 48);

    private static final int PANEL = Color.rgb(21, 36, 64);

    private static final int ROW = Color.rgb(15, 29, 56);

    private static final int RAISED = Color.rgb(35, 53, 89);

    private static final int LINE = Color.rgb(43, 61, 97);

    private static final int GOLD = Color.rgb(213, 180, 106);

    private static final int TEXT = Color.rgb(245, 242, 234);

    private static final int MUTED = Color.rgb(189, 199, 216);

    /**
     * Called on every rebuild of its section; a RuntimeException thrown here is caught by show and
     * replaced with a single "unavailable" row.
     */
    interface Rows {
        List<Row> rows();
    }

    static final class Section {
        final String title;
        final String hint;
        final String icon;
        final Rows rows;

        Section(String title, String hint, Rows rows) {
            this(title, hint, "", rows);
        }

        Section(String title, String hint, String icon, Rows rows) {
            this.title = title;
            this.hint = hint;
            // A null icon becomes "" so the constructor's isEmpty check needs no null test; an
            // empty icon means no icon view is added.
            this.icon = icon == null ? "" : icon;
            this.rows = rows;
        }
    }

    /**
     * A null detail or value becomes "", which row treats as absent. A null action leaves the row
     * focusable but not clickable. profile adds a "This profile" pill after the title.
     */
    static final class Row {
        final String title;
        final String detail;
        final String value;
        final boolean profile;
        final Runnable action;

        Row(String title, String detail, String value, boolean profile, Runnable action) {
            this.title = title;
            this.detail = detail == null ? "" : detail;
            this.value = value != null ? value : "";
            this.profile = profile;
            this.action = action;
        }
    }

    final Activity activity;
    final AlertDialog dialog;
    private final List<Section> sections;
    private final List<View> sectionViews = new ArrayList<>();
    private final TextView heading;
    private final TextView summary;
    private final LinearLayout rows;
    /**
     * -1 until the first successful show; selected reports it as 0, and refresh and the
     * window-focus listener do nothing while it is negative.
     */
    private int current = -1;
    /**
     * Set while show moves focus onto a section item itself, so that item's focus listener does
     * not start a nested show.
     */
    private boolean rebuilding;
    /**
     * Maps a section index to the position of the row that last held focus in it, so focus can be
     * restored on a later rebuild.
     */
    private final HashMap<Integer, Integer> lastRow = new HashMap<>();
    /**
     * True when a rebuild starts while focus is not on a section item; only then may show reuse
     * the remembered row from lastRow. show clears it after each seamless rebuild.
     */
    private boolean rebuildFromReturn;

    SettingsHome(Activity activity, String subtitle, List<Section> sections, int initial) {
        this.activity = activity;
        this.sections = sections;
        FrameLayout screen = new FrameLayout(activity);
        screen.setTag("mg_fullscreen_page");
        screen.setBackgroundColor(NAVY);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        // 90% of the screen width, capped at 1120dp; for example, 1920px at density 2 gives
        // min(1728, 2240) = 1728px.
        int width = Math.min((int) (activity.getResources().getDisplayMetrics().widthPixels * .90f), dp(1120));
        FrameLayout.LayoutParams pageParams = new FrameLayout.LayoutParams(width, -1, Gravity.CENTER_HORIZONTAL);
        pageParams.topMargin = dp(30);
        pageParams.bottomMargin = dp(28);
        screen.addView(page, pageParams);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.BOTTOM);
        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView title = text("Settings", 24, true, TEXT);
        titles.addView(title);
        titles.addView(text(subtitle, 13, false, MUTED));
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(text("Back to close", 12, false, MUTED));
        page.addView(header);
        LinearLayout body = new LinearLayout(activity);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1);
        bodyParams.topMargin = dp(16);
        page.addView(body, bodyParams);
        ScrollView leftScroll = new ScrollView(activity);
        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        leftScroll.addView(left);
        body.addView(leftScroll, new LinearLayout.LayoutParams(dp(270), -1));
        for (int i = 0; i < sections.size(); i++) {
            final int index = i;
            Section section = sections.get(i);
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setFocusable(true);
            item.setClickable(true);
            // The generated id lets each row of this section point its next-focus-left link at
            // this item.
            item.setId(View.generateViewId());
            item.setPadding(dp(12), dp(6), dp(12), dp(6));
            item.setMinimumHeight(dp(48));
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setBackground(sectionBackground());
            if (!section.icon.isEmpty()) {
                View icon = new View(activity);
                ControlIcon ci = new ControlIcon(section.icon);
                ci.setColorFilter(new PorterDuffColorFilter(GOLD, PorterDuff.Mode.SRC_IN));
                icon.setBackground(ci);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(20), dp(20));
                ip.rightMargin = dp(12);
                item.addView(icon, ip);
            }
            LinearLayout names = new LinearLayout(activity);
            names.setOrientation(LinearLayout.VERTICAL);
            names.addView(text(section.title, 15, true, TEXT));
            names.addView(text(section.hint, 11, false, MUTED));
            item.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
            // Moving focus onto a section selects it; show returns early for the section that is
            // already current, so refocusing it does not rebuild.
            item.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus || rebuilding) return;
                show(index, false);
            });
            // Click and D-pad right both jump to the first focusable row. If the section has no
            // focusable rows, focus stays put.
            item.setOnClickListener(v -> focusFirstRow());
            item.setOnKeyListener((v, code, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    focusFirstRow();
                    return true;
                }
                return false;
            });
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
            ip.bottomMargin = dp(4);
            left.addView(item, ip);
            sectionViews.add(item);
        }
        ScrollView rightScroll = new ScrollView(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(16), dp(20), dp(16));
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(PANEL);
        panelBg.setCornerRadius(dp(16));
        panel.setBackground(panelBg);
        heading = text("", 20, true, TEXT);
        panel.addView(heading);
        summary = text("", 13, false, MUTED);
        summary.setPadding(0, dp(2), 0, dp(12));
        panel.addView(summary);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        panel.addView(rows);
        rightScroll.addView(panel);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -1, 1);
        rp.leftMargin = dp(16);
        body.addView(rightScroll, rp);

        dialog = new FullScreenDialog.Builder(activity, R.style.AppTheme).create();
        dialog.show();
        dialog.setContentView(screen);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(NAVY));
        FullScreenDialog.apply(dialog);
        // When the dialog window gets focus back, for example after a window opened by a row
        // action closes, the current section is rebuilt so its values update. The remembered row
        // is reused only if focus was outside the section column.
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(
                hasFocus -> {
                    if (!hasFocus || current < 0) return;
                    View now = dialog.getCurrentFocus();
                    rebuildFromReturn = now == null || !sectionViews.contains(now);
                    show(current, true);
                });
        // Clamps initial into range. With no sections, start is 0, show returns at its range
        // check, and no focus is requested.
        int start = Math.max(0, Math.min(initial, sections.size() - 1));
        show(start, false);
        if (!sectionViews.isEmpty()) sectionViews.get(start).requestFocus();
    }

    /**
     * Never negative, so callers can use the result as an index even before anything is shown.
     */
    int selected() {
        return Math.max(0, current);
    }

    /**
     * Rebuilds the current section in place, marking whether the remembered row may be restored,
     * exactly as the window-focus listener does.
     */
    void refresh() {
        if (current >= 0) {
            View now = dialog.getCurrentFocus();
            rebuildFromReturn = now == null || !sectionViews.contains(now);
            show(current, true);
        }
    }

    // seamless: rebuild the current section and keep the focused row where possible
    private void show(int index, boolean seamless) {
        // Out-of-range indexes are ignored, and a non-seamless show of the already current section
        // is a no-op.
        if (index < 0 || index >= sections.size() || (index == current && !seamless)) return;
        int focusedRow = -1;
        if (seamless) {
            // hasFocus also covers a row whose child holds focus, so the index of the row
            // containing focus is found.
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (rows.getChildAt(i).hasFocus() || rows.getChildAt(i).isFocused()) {
                    focusedRow = i;
                }
            }
        }
        // Focus is parked on the section item before removeAllViews drops the focused row;
        // rebuilding keeps that focus change from calling show again.
        if (seamless && focusedRow >= 0 && index < sectionViews.size()) {
            rebuilding = true;
            sectionViews.get(index).requestFocus();
        }
        current = index;
        for (int j = 0; j < sectionViews.size(); j++) {
            sectionViews.get(j).setSelected(j == index);
        }
        Section section = sections.get(index);
        heading.setText(section.title);
        summary.setText(section.hint);
        summary.setVisibility(section.hint.isEmpty() ? View.GONE : View.VISIBLE);
        rows.removeAllViews();
        List<Row> list;
        try {
            list = section.rows.rows();
        } catch (RuntimeException unavailable) {
            list = new ArrayList<Row>();
            list.add(new Row("This section is unavailable right now", "Please try again", "", false, null));
        }
        // Every row's next-focus-left points at this section's item in the left column.
        int leftId = sectionViews.get(index).getId();
        final int section_ = index;
        for (Row row : list) {
            View rowView = row(row);
            rowView.setNextFocusLeftId(leftId);
            // Read before the row is added, so it equals the row's index in the list.
            final int position = rows.getChildCount();
            rowView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) lastRow.put(section_, position);
            });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.bottomMargin = dp(6);
            rows.addView(rowView, rp);
        }
        if (seamless) {
            Integer resume = lastRow.get(index);
            // A row that held focus wins; otherwise the remembered row is used only when
            // rebuildFromReturn is set, and -1 leaves focus where it is.
            int target = focusedRow >= 0 ? focusedRow
                    : (resume != null && rebuildFromReturn ? resume : -1);
            rebuildFromReturn = false;
            if (target >= 0 && rows.getChildCount() > 0) {
                // Clamped to the new row count; for example, if row 4 held focus and only 3 rows
                // remain, focus goes to row 2.
                target = Math.min(target, rows.getChildCount() - 1);
                View want = rows.getChildAt(target);
                if (want.isFocusable()) want.requestFocus();
                else focusFirstRow();
            }
        }
        // Cleared on every path past the early return, even when focus was never parked.
        rebuilding = false;
    }

    /**
     * Focuses the first focusable row and stops there; does nothing when the section has none.
     */
    private void focusFirstRow() {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).isFocusable()) {
                rows.getChildAt(i).requestFocus();
                return;
            }
        }
    }

    private View row(Row row) {
        LinearLayout item = new LinearLayout(activity);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setFocusable(true);
        item.setClickable(true);
        item.setMinimumHeight(dp(50));
        item.setPadding(dp(14), dp(6), dp(14), dp(6));
        item.setBackground(rowBackground());
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleLine = new LinearLayout(activity);
        titleLine.setGravity(Gravity.CENTER_VERTICAL);
        titleLine.addView(text(row.title, 15, true, TEXT));
        if (row.profile) {
            TextView pill = text("This profile", 10, true, NAVY);
            pill.setPadding(dp(8), dp(1), dp(8), dp(1));
            GradientDrawable p = new GradientDrawable();
            p.setColor(MUTED);
            p.setCornerRadius(dp(10));
            pill.setBackground(p);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2);
            pp.leftMargin = dp(10);
            titleLine.addView(pill, pp);
        }
        texts.addView(titleLine);
        if (!row.detail.isEmpty()) texts.addView(text(row.detail, 12, false, MUTED));
        item.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        if (!row.value.isEmpty()) {
            TextView value = text(row.value, 14, false, GOLD);
            value.setPadding(dp(12), 0, 0, 0);
            item.addView(value);
        }
        // D-pad left goes back to the current section item, and the row consumes the event. This
        // only happens after a show has set current.
        item.setOnKeyListener((v, code, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN || code != KeyEvent.KEYCODE_DPAD_LEFT
                    || current < 0) return false;
            sectionViews.get(current).requestFocus();
            return true;
        });
        // Action-less rows stay focusable so the D-pad can still reach and scroll through them,
        // but they do not take clicks.
        if (row.action == null) {
            item.setFocusable(true);
            item.setClickable(false);
        }
        // After the action runs, the section is rebuilt only if the dialog is still showing, so an
        // action that dismisses the dialog triggers no rebuild.
        item.setOnClickListener(v -> {
            if (row.action == null) return;
            row.action.run();
            if (dialog.isShowing()) refresh();
        });
        return item;
    }

    /**
     * StateListDrawable uses the first matching state, so focused wins over selected. The empty
     * state matches everything and must stay last.
     */
    private StateListDrawable sectionBackground() {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, shape(RAISED, GOLD));
        d.addState(new int[]{android.R.attr.state_selected}, shape(Color.rgb(27, 43, 77), 0));
        d.addState(new int[0], shape(0, 0));
        return d;
    }

    private StateListDrawable rowBackground() {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, shape(RAISED, GOLD));
        d.addState(new int[0], shape(ROW, LINE));
        return d;
    }

    /**
     * A stroke of 0 draws no border, and a fill of 0 is fully transparent, which sectionBackground
     * uses for its default state.
     */
    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(12));
        if (stroke != 0) g.setStroke(dp(2), stroke);
        return g;
    }

    /**
     * setTextSize with a plain number uses sp units.
     */
    private TextView text(String value, int size, boolean bold, int color) {
        TextView t = new TextView(activity);
        t.setText(value);
        t.setTextSize(size);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    /**
     * Converts dp to pixels with rounding; for example, 30dp at density 1.5 gives 45px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
