/*
 * Builds and drives a full-screen TV search dialog for channels. It has a search field with a row
 * of top buttons, a heading and count line, a sports bar with tabs and league chips, and a list of
 * category or channel rows, each with Watch and lineup buttons. The Host runs searches and lineup
 * changes, then drives the panel through beginQuery, setLoading, replaceRows, loadingFailed,
 * showCategories and setSportsCounts, each of which calls refreshCount so the texts, sports bar
 * and busy overlay follow the query, loading and failed state. Key listeners route D-pad focus
 * between the field, top bar, sports bar and rows. Built row views are cached and evicted whenever
 * rows or lineup state change.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Parcelable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Owns the dialog and every view in it; the rows list passed in is shared with the adapter, so it
 * is changed in place and then announced with notifyDataSetChanged.
 */
final class ChannelSearchPanel {
    private final Activity activity;
    private final Host host;
    private final TextView heading;
    private final TextView count;
    private final ProgressBar countSpinner;
    private final LinearLayout sportsBar;
    private final Button networksTab;
    private final Button gamesTab;
    private final LinearLayout leagueRow;
    private final View leagueScroll;
    final ListView list;
    private final TextView empty;
    private final LinearLayout busy;
    private final ProgressBar busySpinner;
    private final TextView busyText;
    private final ArrayAdapter<Row> adapter;
    private final List<Row> rows;
    /**
     * Built row views keyed by their render key, holding up to 64 entries; every method that
     * changes rows or lineup membership empties it first so no stale row is shown.
     */
    private final LruCache<String, View> rowViews = new LruCache<>(64);
    /**
     * An empty query means category mode: the heading, the count text, the Back handling and the
     * focus targets all branch on it.
     */
    private String query;
    /**
     * Number of channels being searched; it appears in the busy text only when above zero.
     */
    private int searchTotal;
    /**
     * Uptime in milliseconds when the current load began, used to show elapsed seconds.
     */
    private long loadingSince;
    /**
     * Redraws the busy text and, while loading, runs again one second later so the elapsed time
     * keeps counting.
     */
    private final Runnable busyTick = new Runnable() {
        @Override public void run() {
            refreshBusy();
            if (loading) busyText.postDelayed(this, 1000L);
        }
    };
    /**
     * loading and failed choose between the spinners, the "Finding channels…" or "Search failed"
     * suffix, and the empty-list message.
     */
    private boolean loading;
    private boolean failed;
    private final List<Button> leagueChips = new ArrayList<>();
    /**
     * A count of -1 means unknown, and the tab label then shows no number.
     */
    private int networkCount = -1;
    private int gameCount = -1;
    final EditText input;
    /**
     * Order matters: Keyboard, Categories, Browse all, Close. Left/Right move by index, and
     * focusTopBar picks index 0 or 1.
     */
    private List<Button> topButtons;
    final AlertDialog dialog;

    ChannelSearchPanel(Activity activity, String initialQuery,
            List<Row> rows, Host host) {
        this.activity = activity;
        this.host = host;
        query = initialQuery;
        this.rows = rows;
        // margin is 16dp; dp() converts with the screen density, so at density 2 it is 32px.
        int margin = dp(16);
        FrameLayout root = new SearchBackdrop(activity);
        root.setTag("mg_search_panel");
        root.setTag(R.id.mg_dialog_navigation_owned, Boolean.TRUE);
        root.setBackgroundColor(0xcc0b1630);
        root.setPadding(dp(32), dp(24), dp(32), dp(24));

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(margin, margin, margin, margin);
        panel.setClipToPadding(false);
        // Panel width is the screen width less 64dp, capped at 800dp; on a 1920px screen at
        // density 2 that is min(1920-128, 1600) = 1600px.
        int width = Math.min(activity.getResources().getDisplayMetrics()
                .widthPixels - dp(64), dp(800));
        root.addView(panel, new FrameLayout.LayoutParams(width,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        TextView titleView = text("Search MG Media", 24);
        titleView.setPadding(dp(8), 0, dp(8), dp(8));
        panel.addView(titleView);
        input = new EditText(activity);
        input.setTag("channel_search_input");
        input.setId(View.generateViewId());
        input.setSingleLine(true);
        // The soft keyboard does not open on focus alone.
        input.setShowSoftInputOnFocus(false);
        input.setHint("Search channels or categories");
        input.setTextColor(0xfff5f2ea);
        input.setHintTextColor(0xffc7cfdf);
        input.setBackground(activity.getDrawable(R.drawable.mg_focus));
        input.setPadding(dp(16), dp(10), dp(16), dp(10));
        input.setContentDescription("Search channels or categories. OK opens keyboard.");
        // Zero width with weight 1 lets the field take whatever space the four buttons leave.
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(
                0, dp(56), 1f);
        inputLp.setMargins(dp(4), 0, dp(4), 0);
        LinearLayout top = new LinearLayout(activity);
        top.setTag("channel_search_top_bar");
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(0, dp(4), 0, dp(12));
        top.addView(input, inputLp);
        Button go = button("⌨  Keyboard");
        Button back = button("▦  Categories");
        Button close = button("✕  Close");
        Button browse = button("☰  Browse all");
        browse.setTag("search_bar_browse_all");
        browse.setContentDescription(
                "Browse all provider channels. Every live channel from your provider, "
                        + "in its own groups, with the names your provider uses.");
        go.setTag("search_bar_keyboard");
        back.setTag("search_bar_categories");
        close.setTag("search_bar_close");
        // This list fixes the Left/Right order used by the top-bar key listeners further down.
        topButtons = Arrays.asList(go, back, browse, close);
        for (Button button : topButtons) {
            button.setTextSize(15);
            LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(52));
            buttonLp.setMargins(dp(6), 0, 0, 0);
            top.addView(button, buttonLp);
        }
        panel.addView(top);
        // Clicking the field opens the host's search instead of typing in place, because the soft
        // keyboard does not open on focus.
        input.setOnClickListener(view -> host.search());

        heading = text("", 20);
        heading.setTag("channel_search_heading");
        heading.setMaxLines(2);
        heading.setPadding(dp(8), dp(4), dp(8), dp(6));
        panel.addView(heading);
        count = text("", 14);
        count.setTag("channel_search_count");
        count.setPadding(dp(8), 0, dp(8), 0);
        LinearLayout countRow = new LinearLayout(activity);
        countRow.setGravity(Gravity.CENTER_VERTICAL);
        countRow.setPadding(0, 0, 0, dp(8));
        // The small spinner beside the count is visible whenever loading is true, even after some
        // rows have arrived.
        countSpinner = spinner();
        countSpinner.setVisibility(View.GONE);
        LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(
                dp(18), dp(18));
        spinnerLp.setMargins(dp(8), 0, 0, 0);
        countRow.addView(countSpinner, spinnerLp);
        countRow.addView(count, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(countRow);

        // Sports bar: Networks / Games & PPV tabs and, for games, league chips.
        // It is shown only for sports queries.
        sportsBar = new LinearLayout(activity);
        sportsBar.setOrientation(LinearLayout.VERTICAL);
        sportsBar.setTag("search_sports_bar");
        sportsBar.setPadding(dp(8), 0, dp(8), dp(8));
        sportsBar.setVisibility(View.GONE);
        LinearLayout tabRow = new LinearLayout(activity);
        networksTab = pill("Networks");
        gamesTab = pill("Games & PPV");
        networksTab.setTag("search_sports_networks");
        gamesTab.setTag("search_sports_games");
        for (Button tab : Arrays.asList(networksTab, gamesTab)) {
            LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
            tabLp.setMargins(0, 0, dp(10), 0);
            tabRow.addView(tab, tabLp);
        }
        // The tabs submit a new query; which tab looks selected comes later from
        // ChannelCategories.key(query), not from the click.
        networksTab.setOnClickListener(view -> submit("Sports"));
        gamesTab.setOnClickListener(view -> submit("Games & PPV"));
        sportsBar.addView(tabRow);
        HorizontalScrollView leagueScroll = new HorizontalScrollView(activity);
        leagueScroll.setHorizontalScrollBarEnabled(false);
        leagueScroll.setFocusable(false);
        leagueRow = new LinearLayout(activity);
        leagueRow.setPadding(0, dp(8), 0, 0);
        leagueScroll.addView(leagueRow);
        this.leagueScroll = leagueScroll;
        // One chip per league; each submits that league's games query, and selectedChip matches
        // chip text against the query's league filter.
        for (String league : ChannelCategories.LEAGUES) {
            Button chip = pill(league);
            chip.setTextSize(14);
            chip.setTag("search_league_" + league);
            LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(38));
            chipLp.setMargins(0, 0, dp(8), 0);
            leagueRow.addView(chip, chipLp);
            leagueChips.add(chip);
            chip.setOnClickListener(view -> submit(ChannelCategories.gamesQuery(league)));
        }
        sportsBar.addView(leagueScroll);
        panel.addView(sportsBar);

        // The list, the empty text and the busy overlay share one frame; busy is added last, so it
        // draws over the other two when visible.
        FrameLayout resultsHost = new FrameLayout(activity);
        resultsHost.setTag("channel_search_content");
        panel.addView(resultsHost, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        list = new ListView(activity);
        list.setTag("channel_search_results");
        list.setId(View.generateViewId());
        list.setDividerHeight(dp(8));
        list.setPadding(dp(8), dp(6), dp(8), dp(6));
        list.setClipToPadding(false);
        list.setSelector(activity.getDrawable(R.drawable.mg_settings_focus));
        list.setDrawSelectorOnTop(true);
        // Rows hold their own Watch and Add/Remove buttons, which must be
        // reachable by focus.
        list.setItemsCanFocus(true);
        // The list takes focus before its rows; the rows themselves block their buttons until a
        // key moves focus into one.
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        resultsHost.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        empty = text("", 18);
        empty.setTag("channel_search_empty");
        empty.setPadding(margin, margin, margin, margin);
        resultsHost.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // ListView shows the empty text whenever the adapter has no rows; refreshCount blanks that
        // text while loading.
        list.setEmptyView(empty);
        busy = new LinearLayout(activity);
        busy.setTag("channel_search_busy");
        busy.setOrientation(LinearLayout.VERTICAL);
        busy.setGravity(Gravity.CENTER);
        busy.setVisibility(View.GONE);
        busySpinner = spinner();
        busy.addView(busySpinner, new LinearLayout.LayoutParams(dp(56), dp(56)));
        busyText = text("", 18);
        busyText.setGravity(Gravity.CENTER);
        busyText.setPadding(margin, dp(16), margin, 0);
        busy.addView(busyText);
        busy.setContentDescription("Searching. Please wait.");
        resultsHost.addView(busy, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // getView builds a fresh row unless the cache holds one for the same render key; the
        // recycled convert view is returned only when it is that cached view.
        adapter = new ArrayAdapter<Row>(activity,
                android.R.layout.simple_list_item_1, rows) {
            @Override public View getView(int position, View convert,
                    ViewGroup parent) {
                Row item = getItem(position);
                // Category rows are never treated as selected, so they never show lineup text or
                // the Remove label.
                boolean selected = !item.category && host.selected(item);
                // Built rows are cached by everything that affects their content.
                String renderKey = position + "|" + item.id + "|"
                        + selected + "|" + item.muted + "|" + item.label
                        + "|" + item.detail;
                View cached = rowViews.get(renderKey);
                // A cached view that is attached to another list slot cannot be added twice, so it
                // is reused only when detached or when it is the very view the list is recycling.
                if (cached != null && (cached.getParent() == null
                        || cached == convert)) return cached;
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(14), dp(10), dp(14), dp(10));
                row.setMinimumHeight(dp(76));
                row.setBackground(activity.getDrawable(R.drawable.mg_focus));
                // Blocking descendants keeps focus on the list item; focusInRow lifts the block
                // when a key enters a button.
                row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                // Only channel rows ask the host for a logo; a null logo simply leaves space for
                // the labels.
                View logo = item.category ? null : host.logo(item.id);
                if (logo != null) row.addView(logo, new LinearLayout.LayoutParams(
                        dp(56), dp(44)));
                LinearLayout labels = new LinearLayout(activity);
                labels.setOrientation(LinearLayout.VERTICAL);
                labels.setPadding(dp(14), dp(2), dp(12), dp(2));
                TextView label = text(item.label, 18);
                label.setMaxLines(2);
                labels.addView(label);
                // Second line: a category shows its detail, or "Browse channel category" if that
                // is empty; a muted channel shows only its detail; other channels show lineup
                // status plus " · detail" when detail is not empty, e.g. "In your lineup · HD".
                labels.addView(text(item.category
                        ? (item.detail.isEmpty()
                        ? "Browse channel category" : item.detail)
                        : item.muted
                        ? item.detail
                        : (selected
                        ? "In your lineup" : "Not in your lineup · Watch without adding")
                        + (item.detail.isEmpty()
                        ? "" : " · " + item.detail), 14));
                row.addView(labels, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Muted rows dim only the labels; their buttons keep full opacity.
                if (item.muted) labels.setAlpha(0.6f);

                Button watchButton = null;
                if (!item.category) {
                    watchButton = button("▶  Watch");
                    watchButton.setTag("search_watch_action");
                    watchButton.setTextSize(14);
                    watchButton.setTextColor(0xff0b1630);
                    watchButton.setBackground(activity.getDrawable(R.drawable.mg_search_watch));
                    watchButton.setContentDescription("Watch " + item.label
                            + (selected ? "" : ". Plays without adding it to your lineup."));
                    LinearLayout.LayoutParams watchLp =
                            new LinearLayout.LayoutParams(dp(104),
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    watchLp.setMargins(dp(8), dp(4), dp(4), dp(4));
                    row.addView(watchButton, watchLp);
                    Button watch = watchButton;
                    watch.setOnClickListener(view -> host.watch(item));
                }
                // The leftmost button of the row; it is null for category rows, so Left from the
                // action button then returns to the list.
                Button focusableAction = watchButton;

                Button action = button(item.category ? "Search"
                        : selected ? "Remove from lineup" : "Add to lineup");
                action.setTag("search_lineup_action");
                action.setTextSize(14);
                action.setContentDescription(item.label + ". "
                        + action.getText());
                LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(
                        dp(170), ViewGroup.LayoutParams.WRAP_CONTENT);
                actionLp.setMargins(dp(8), dp(4), dp(4), dp(4));
                row.addView(action, actionLp);
                // Category rows submit their label as the new query; channel rows toggle
                // membership and ask for focus to land back on this action button after the
                // refresh.
                action.setOnClickListener(view -> {
                    if (item.category) submit(item.label);
                    else mutate(item, position, true);
                });
                // leaveRow runs first so that keys moving focus out of the row restore the focus
                // block before focus moves.
                action.setOnKeyListener((view, keyCode, event) -> {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    leaveRow(row, keyCode);
                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        input.requestFocus();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (focusableAction != null) focusInRow(focusableAction);
                        else {
                            list.setSelection(position);
                            list.requestFocus();
                        }
                        return true;
                    }
                    // Right is consumed because the action button is the last button in the row.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return true;
                    // Up/down move to the neighbouring row; up from the first
                    // row returns to the search field.
                    if (keyCode != KeyEvent.KEYCODE_DPAD_UP
                            && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                    // Example: Up at position 0 gives -1 and moves to the search field; Down at
                    // the last row is clamped by Math.min to the last row.
                    int target = position + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                    if (target < 0) input.requestFocus();
                    else {
                        list.setSelection(Math.min(rows.size() - 1, target));
                        list.requestFocus();
                    }
                    return true;
                });
                if (focusableAction != null) {
                    Button watch = focusableAction;
                    // Watch sits between the list item and the action button: Left goes back to
                    // the row, Right moves to the action button.
                    watch.setOnKeyListener((view, keyCode, event) -> {
                        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                        leaveRow(row, keyCode);
                        if (keyCode == KeyEvent.KEYCODE_MENU) {
                            input.requestFocus();
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            list.setSelection(position);
                            list.requestFocus();
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            focusInRow(action);
                            return true;
                        }
                        if (keyCode != KeyEvent.KEYCODE_DPAD_UP
                                && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                        int target = position + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                        if (target < 0) input.requestFocus();
                        else {
                            list.setSelection(Math.min(rows.size() - 1, target));
                            list.requestFocus();
                        }
                        return true;
                    });
                }
                // Spoken description for accessibility, telling what OK and Right do for this kind
                // of row.
                row.setContentDescription(item.label + ". "
                        + (item.category ? "OK searches category."
                        : selected
                        ? "In your lineup. OK watches. Right reaches Watch, then Remove from lineup."
                        : "Not in your lineup. OK adds. Right reaches Watch, which plays it without adding, then Add to lineup."));
                rowViews.put(renderKey, row);
                return row;
            }
        };
        list.setAdapter(adapter);
        dialog = new FullScreenDialog.Builder(activity).create();
        dialog.setContentView(root);
        // OK on a list item: a category submits a new query, a lineup channel is activated through
        // the host, and any other channel is added via mutate without moving focus to the action
        // button.
        list.setOnItemClickListener((parent, view, position, id) -> {
            Row item = rows.get(position);
            if (item.category) submit(item.label);
            else if (host.selected(item)) {
                host.activate(item, () -> refreshMembership(position, false));
            } else {
                mutate(item, position, false);
            }
        });
        // Up on the first row goes to the sports bar when it is shown, otherwise to the search
        // field further below; Left goes to the top bar.
        list.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            int position = list.getSelectedItemPosition();
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position <= 0
                    && focusSportsBar(true)) return true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                focusTopBar();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Enter the selected row at its first button.
                View selected = list.getChildAt(position - list.getFirstVisiblePosition());
                // Watch is tried before the action button because it is the leftmost button;
                // category rows only have the action button.
                if (selected != null) {
                    View first = selected.findViewWithTag("search_watch_action");
                    if (first == null) first = selected.findViewWithTag("search_lineup_action");
                    if (first != null) focusInRow(first);
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU
                    || (keyCode == KeyEvent.KEYCODE_DPAD_UP && position <= 0)) {
                input.requestFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_PAGE_UP
                    || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                    || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                    || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                // Page and rewind/fast-forward keys jump ten rows.
                page(keyCode == KeyEvent.KEYCODE_PAGE_UP
                        || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ? -10 : 10);
                return true;
            }
            // Down on the last row is consumed so focus does not leave the list; every other key
            // gets default handling.
            return keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    && position == rows.size() - 1;
        });
        Button search = go;
        input.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                search.requestFocus();
                return true;
            }
            // Down skips to the sports bar when visible, otherwise to the list.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return focusBelowTopBar();
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                host.search();
                return true;
            }
            return false;
        });
        go.setOnClickListener(view -> host.search());
        back.setOnClickListener(view -> backToCategories());
        close.setOnClickListener(view -> {
            dialog.dismiss();
            host.close();
        });
        browse.setOnClickListener(view -> host.browseAll());
        // Left from the first button returns to the field, Right on the last one and Up anywhere
        // are consumed so focus stays in the bar.
        for (int index = 0; index < topButtons.size(); index++) {
            int buttonIndex = index;
            topButtons.get(index).setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (buttonIndex == 0) input.requestFocus();
                    else topButtons.get(buttonIndex - 1).requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (buttonIndex < topButtons.size() - 1) {
                        topButtons.get(buttonIndex + 1).requestFocus();
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return focusBelowTopBar();
                return false;
            });
        }
        // Cancelling and the Close button both end with host.close; Close also dismisses the
        // dialog first.
        dialog.setOnCancelListener(ignored -> host.close());
        // While a query is active, Back returns to the category list instead
        // of closing the dialog.
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            // With an empty query Back falls through to the normal cancel. Otherwise both down and
            // up are consumed so the dialog does not close, and only an uncancelled up returns to
            // the categories.
            if (keyCode != KeyEvent.KEYCODE_BACK || query.isEmpty()) return false;
            if (event.getAction() == KeyEvent.ACTION_UP
                    && !event.isCanceled()) backToCategories();
            return true;
        });
        // Shared by both tabs and every league chip; membership in leagueChips tells which kind of
        // button got the key.
        View.OnKeyListener barKeys = (view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            boolean chip = leagueChips.contains(view);
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Chips go up to the tabs; tabs go up to the top bar.
                if (chip) selectedTab().requestFocus();
                else focusTopBar();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Down from a tab goes to the league chips when they show; from a chip, or a tab
                // without chips, it goes to the first row, and it is consumed even when there are
                // no rows.
                if (!chip && leagueScroll.getVisibility() == View.VISIBLE) {
                    selectedChip().requestFocus();
                } else if (!rows.isEmpty()) {
                    list.setSelection(0);
                    list.requestFocus();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                input.requestFocus();
                return true;
            }
            return false;
        };
        networksTab.setOnKeyListener(barKeys);
        gamesTab.setOnKeyListener(barKeys);
        for (Button chip : leagueChips) chip.setOnKeyListener(barKeys);

        // Initial draw of the heading, count, sports bar and empty text for the initial query.
        refreshCount();
    }

    /**
     * Clears the field before handing the value to the host; the default Host.submit ignores the
     * value and just opens search.
     */
    private void submit(String value) {
        input.setText("");
        host.submit(value);
    }

    /**
     * Rows block focus so the list keeps it while a row is selected; a row's button takes focus
     * only when a key moves it there.
     */
    private static void focusInRow(View button) {
        ((ViewGroup) button.getParent()).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The block on the parent row must be lifted before requestFocus, otherwise the row
        // refuses focus for its buttons.
        button.requestFocus();
    }

    /** A key that leaves a row's buttons blocks the row again first. */
    private static void leaveRow(ViewGroup row, int keyCode) {
        // Right is left out so that Right from Watch can move to the action button while the row
        // stays unblocked.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    private void mutate(Row row, int position, boolean actionFocus) {
        // The host calls the runnable once the lineup change is saved, and only then does the
        // panel redraw.
        host.change(row, () -> refreshMembership(position, actionFocus));
    }

    /**
     * Called after a lineup change; the count line is refreshed too because it shows the lineup
     * size.
     */
    private void refreshMembership(int position, boolean actionFocus) {
        // Cached rows show the old lineup state; rebuild them.
        rowViews.evictAll();
        // Saved before notifyDataSetChanged and restored right after, so the list keeps its scroll
        // position.
        Parcelable scroll = list.onSaveInstanceState();
        adapter.notifyDataSetChanged();
        refreshCount();
        // Keep the scroll position unchanged.
        list.onRestoreInstanceState(scroll);
        // Posted so that the rebuilt row views exist before the action button is searched for; if
        // it cannot be found, focus goes back to the list.
        list.post(() -> {
            if (actionFocus) {
                View selected = list.getChildAt(position - list.getFirstVisiblePosition());
                View action = selected == null ? null
                        : selected.findViewWithTag("search_lineup_action");
                if (action != null) {
                    focusInRow(action);
                    return;
                }
            }
            list.requestFocus();
        });
    }

    /**
     * Clamps the selection into range; e.g. 12 with 5 rows selects 4, and with no rows it is
     * max(0, -1) = 0.
     */
    void show(int selection) {
        FullScreenDialog.show(dialog);
        // Runs on every show; the decor view tag inside it keeps the window callback from being
        // wrapped twice.
        installBackToCategories();
        if (query.isEmpty()) input.requestFocus();
        else {
            list.setSelection(Math.max(0, Math.min(selection,
                    rows.size() - 1)));
            list.requestFocus();
        }
    }

    void showCategories() {
        // Category mode has no active query and no pending load.
        rowViews.evictAll();
        // Category mode has no active query and no pending load.
        query = "";
        loading = false;
        failed = false;
        rows.clear();
        for (String category : ChannelCategories.CATEGORIES) {
            // Category rows carry the id "category:" plus their name; only Sports gets a detail
            // line pointing to its tabs.
            rows.add(new Row("category:" + category, category,
                    "Sports".equals(category) ? "Networks · Games & PPV inside" : "",
                    new ArrayList<>(), true));
        }
        adapter.notifyDataSetChanged();
        refreshCount();
    }

    void beginQuery(String value) { beginQuery(value, 0); }

    /**
     * Clears the rows and marks loading, so refreshBusy shows the full busy overlay until
     * replaceRows supplies rows.
     */
    void beginQuery(String value, int total) {
        rowViews.evictAll();
        searchTotal = total;
        loadingSince = android.os.SystemClock.uptimeMillis();
        query = value;
        input.setText("");
        rows.clear();
        loading = true;
        failed = false;
        adapter.notifyDataSetChanged();
        refreshCount();
    }

    String submittedQuery() { return query; }

    boolean isLoading() { return loading; }

    /**
     * Clears loading and sets failed, so the count and the empty text show the failure messages.
     */
    void loadingFailed() {
        loading = false;
        failed = true;
        refreshCount();
    }

    /**
     * The timer restarts only on a change from not loading to loading, so repeated true calls keep
     * the elapsed time running.
     */
    void setLoading(boolean value) {
        if (value && !loading) loadingSince = android.os.SystemClock.uptimeMillis();
        loading = value;
        failed = false;
        refreshCount();
    }

    /**
     * Swaps in new results; keepLoading keeps the spinners when more results are still coming.
     */
    void replaceRows(List<Row> next, boolean keepLoading) {
        rowViews.evictAll();
        Parcelable scroll = list.onSaveInstanceState();
        int selected = list.getSelectedItemPosition();
        // Remember the selected row's id so the selection survives the refresh.
        String selectedKey = selected >= 0 && selected < rows.size()
                ? rows.get(selected).id : "";
        rows.clear();
        rows.addAll(next);
        loading = keepLoading;
        failed = false;
        adapter.notifyDataSetChanged();
        refreshCount();
        // Scroll is restored first, then the selection moves to the row with the same id; if that
        // id is gone, the restored state stays.
        list.onRestoreInstanceState(scroll);
        if (selectedKey.isEmpty()) return;
        for (int index = 0; index < rows.size(); index++) {
            if (selectedKey.equals(rows.get(index).id)) {
                list.setSelection(index);
                break;
            }
        }
    }

    /**
     * Wraps the window's Window.Callback in a Proxy so Back is seen in dispatchKeyEvent before
     * normal handling.
     */
    private void installBackToCategories() {
        Window window = dialog.getWindow();
        if (window == null || Boolean.TRUE.equals(
                window.getDecorView().getTag(R.id.mg_search_back))) return;
        window.getDecorView().setTag(R.id.mg_search_back, Boolean.TRUE);
        Window.Callback delegate = window.getCallback();
        window.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, (ignored, method, args) -> {
                    // Back with an active query returns to the categories;
                    // every other call goes to the original callback.
                    if ("dispatchKeyEvent".equals(method.getName()) && args != null
                            && args.length == 1 && args[0] instanceof KeyEvent) {
                        KeyEvent event = (KeyEvent) args[0];
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !query.isEmpty()) {
                            // Back down and up are both consumed; only an uncancelled up acts,
                            // matching the dialog key listener.
                            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) backToCategories();
                            return true;
                        }
                    }
                    try {
                        // Every other call is forwarded to the original callback.
                        return method.invoke(delegate, args);
                    } catch (InvocationTargetException wrapped) {
                        // Unwrapping rethrows the callback's own exception instead of the
                        // reflection wrapper.
                        throw wrapped.getCause();
                    }
                }));
    }

    /**
     * Submitting the empty query asks the host to return to categories; the post selects and
     * focuses the first row after that has run.
     */
    private void backToCategories() {
        submit("");
        list.post(() -> {
            list.setSelection(0);
            list.requestFocus();
        });
    }

    /**
     * The counts shown on the Networks and Games & PPV tabs; -1 hides a count.
     */
    void setSportsCounts(int networks, int games) {
        networkCount = networks;
        gameCount = games;
        refreshCount();
    }

    private boolean sportsQuery() {
        String key = ChannelCategories.key(query);
        // Both the networks key and the events key count as sports, so the sports bar shows on
        // either tab.
        return "sports".equals(key) || "events".equals(key);
    }

    private Button selectedTab() {
        return "events".equals(ChannelCategories.key(query))
                ? gamesTab : networksTab;
    }

    /**
     * Compares chip text with the query's league filter, with "All" standing for an empty filter;
     * if nothing matches, the first chip is used.
     */
    private Button selectedChip() {
        String selected = ChannelCategories.leagueFilter(query);
        for (Button chip : leagueChips) {
            if (chip.getText().toString().equals(selected.isEmpty()
                    ? "All" : selected)) return chip;
        }
        return leagueChips.get(0);
    }

    private void focusTopBar() {
        // Without a query the Keyboard button gets focus, otherwise Categories.
        (query.isEmpty() ? topButtons : topButtons.subList(1, topButtons.size()))
                .get(0).requestFocus();
    }

    /**
     * Returns true even with no sports bar and no rows, so Down from the top is consumed and focus
     * stays where it is.
     */
    private boolean focusBelowTopBar() {
        if (focusSportsBar(false)) return true;
        if (!rows.isEmpty()) list.requestFocus();
        return true;
    }

    private void page(int direction) {
        if (rows.isEmpty()) return;
        // With no selection (-1) paging starts from 0; e.g. selection 3 paging +10 with 8 rows
        // lands on 7.
        int current = Math.max(0, list.getSelectedItemPosition());
        int target = Math.max(0, Math.min(rows.size() - 1, current + direction));
        list.setSelection(target);
        list.requestFocus();
    }

    /**
     * Returns false when the bar is hidden so callers fall back to another target.
     */
    private boolean focusSportsBar(boolean fromList) {
        if (sportsBar.getVisibility() != View.VISIBLE) return false;
        // From the list the league chips come first; from above, the tabs.
        (fromList && leagueScroll.getVisibility() == View.VISIBLE
                ? selectedChip() : selectedTab()).requestFocus();
        return true;
    }

    /**
     * The bar shows only for sports queries; the Games tab also shows the league chips and marks
     * the chip for the current league filter.
     */
    private void refreshSportsBar() {
        boolean visible = sportsQuery();
        boolean games = "events".equals(ChannelCategories.key(query));
        sportsBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        // Example: networkCount 12 gives "Networks · 12", while -1 leaves just "Networks".
        networksTab.setText("Networks" + (networkCount >= 0 ? " · " + networkCount : ""));
        gamesTab.setText("Games & PPV" + (gameCount >= 0 ? " · " + gameCount : ""));
        networksTab.setSelected(!games);
        gamesTab.setSelected(games);
        leagueScroll.setVisibility(games ? View.VISIBLE : View.GONE);
        Button selected = selectedChip();
        for (Button chip : leagueChips) chip.setSelected(chip == selected);
    }

    /**
     * Recomputes every text from the query, the rows, loading, failed and the host's lineup count;
     * the sports bar and busy state are refreshed as part of it.
     */
    private void refreshCount() {
        refreshSportsBar();
        // A category query is a non-empty query that ChannelCategories recognizes; anything else
        // is treated as a channel name search.
        boolean categoryQuery = !query.isEmpty() && !ChannelCategories.key(query).isEmpty();
        boolean sportsEvents = "events".equals(ChannelCategories.key(query));
        heading.setText(query.isEmpty() ? "Browse categories"
                : sportsQuery() ? "Sports"
                : categoryQuery ? query
                : "Channels · " + query);
        // Example: category query "News" with 40 rows and 5 in the lineup gives "40 channels ·
        // your lineup first · other countries last · 5 in your lineup".
        count.setText(query.isEmpty() ? "Choose a category or enter a channel name"
                : rows.size() + (sportsEvents
                ? " game feeds · games with a listing first · "
                : categoryQuery
                ? " channels · your lineup first · other countries last · " : " matching channels · ")
                + host.lineupCount() + " in your lineup"
                + (loading ? " · Finding channels…"
                : failed ? " · Search failed. Try again." : ""));
        refreshBusy();
        // The empty text is blank while loading so it does not show under the busy overlay.
        empty.setText(!loading ? failed
                ? "Search could not complete. Submit again to retry."
                : "No matching channels. Search another name or category."
                : "");
    }

    private void refreshBusy() {
        // The overlay covers the list only while loading with no rows yet; once partial results
        // arrive, only the count spinner remains.
        boolean busyVisible = loading && rows.isEmpty();
        countSpinner.setVisibility(loading ? View.VISIBLE : View.GONE);
        busy.setVisibility((busyVisible ? View.VISIBLE : View.GONE));
        // Pending ticks are removed first so that stopping the load stops the updates.
        busyText.removeCallbacks(busyTick);
        if (!loading) return;
        // Refresh every second while loading to update the elapsed time.
        busyText.postDelayed(busyTick, 1000L);
        long seconds = Math.max(0L,
                (android.os.SystemClock.uptimeMillis() - loadingSince) / 1000L);
        boolean categoryQuery = !ChannelCategories.key(query).isEmpty();
        // Locale.US grouping, e.g. 12345 becomes "12,345 ".
        String amount = searchTotal > 0
                ? String.format(Locale.US, "%,d ", searchTotal) : "";
        String lead = categoryQuery
                ? "Sorting " + amount + "channels into " + query + "…"
                : "Searching " + amount + "channels for “" + query + "”…";
        // From two seconds on, the elapsed time replaces "Please wait"; e.g. 5,400 ms shows "5 s ·
        // large lineups can take a few seconds".
        busyText.setText(lead + (seconds >= 2
                ? "\n" + seconds + " s · large lineups can take a few seconds"
                : "\nPlease wait"));
    }

    private ProgressBar spinner() {
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminate(true);
        spinner.setFocusable(false);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xffd5b46a));
        return spinner;
    }

    private Button button(String value) {
        Button button = new Button(activity);
        button.setId(View.generateViewId());
        button.setText(value);
        button.setAllCaps(false);
        button.setTextColor(0xfff5f2ea);
        button.setBackground(activity.getDrawable(R.drawable.mg_focus));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        return button;
    }

    /**
     * Rounds density-scaled pixels; e.g. 16dp at density 1.5 is 24px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private Button pill(String value) {
        Button button = button(value);
        button.setBackground(activity.getDrawable(R.drawable.mg_search_tab));
        // The first matching state wins: focused or selected pills get dark text, all others light
        // text.
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_selected},
                new int[0]}, new int[]{0xff0b1630, 0xff0b1630, 0xfff5f2ea}));
        button.setPadding(dp(16), 0, dp(16), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setTextSize(15);
        return button;
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(0xfff5f2ea);
        return view;
    }

    /**
     * Callbacks the panel needs from its owner. By default submit ignores the query and opens
     * search, change activates, watch activates with an empty callback, and browseAll does
     * nothing.
     */
    interface Host {
        void search();

        default void submit(String query) {
            search();
        }

        default void browseAll() { }

        View logo(String id);

        boolean selected(Row row);

        int lineupCount();

        /**
         * The runnable is called once the change is saved; the panel passes one that rebuilds rows
         * and refocuses.
         */
        void activate(Row row, Runnable selectionSaved);

        default void change(Row row, Runnable selectionSaved) {
            activate(row, selectionSaved);
        }

        default void watch(Row row) { activate(row, () -> { }); }

        void close();
    }

    /**
     * One list entry, either a category (category true) or a channel; muted dims the labels and
     * replaces the lineup text with the detail alone.
     */
    static final class Row {
        final String id;
        final String label;
        final String detail;
        final List<String> equivalents;
        final boolean category;
        final boolean muted;

        Row(String id, String label, String detail, List<String> equivalents) {
            this(id, label, detail, equivalents, false);
        }

        Row(String id, String label, String detail, List<String> equivalents,
            boolean category) {
            this(id, label, detail, equivalents, category, false);
        }

        Row(String id, String label, String detail,
            List<String> equivalents, boolean category, boolean muted) {
            this.id = id;
            this.label = label;
            this.detail = detail;
            this.equivalents = equivalents;
            this.category = category;
            this.muted = muted;
        }

        /**
         * Only the equivalents list is duplicated, so changing the copy's list does not touch the
         * original; the strings are shared.
         */
        Row copy() {
            return new Row(id, label, detail, new ArrayList<>(equivalents),
                    category, muted);
        }
    }
}
