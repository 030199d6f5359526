package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** The page where the user picks how this TV connects to its channels, and its cards. */
final class SourceChooserPage {
    private SourceChooserPage() {}

    /** One way to connect. icon is a ControlIcon name such as "link". */
    static final class Choice {
        final String icon;
        final String title;
        final String detail;
        final Runnable action;

        Choice(String icon, String title, String detail, Runnable action) {
            this.icon = icon;
            this.title = title;
            this.detail = detail;
            this.action = action;
        }
    }

    /**
     * Cards side by side and a pill under them: Back, or Exit when the TV has no source yet. back
     * runs after the pill or the back key; choosing a card closes the page and runs its action.
     */
    static AlertDialog show(Activity activity, List<Choice> choices, boolean firstRun, Runnable back) {
        FrameLayout root = CinemaUi.screen(activity, false);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        body.addView(CinemaUi.eyebrow(activity, "TV Sources"));
        TextView head = CinemaUi.heading(activity, "How does this TV get its channels?", 28);
        head.setPadding(0, CinemaUi.dp(activity, 6), 0, 0);
        body.addView(head);
        TextView sub = CinemaUi.text(activity, "Choose one to start. You can add more sources later in Settings › TV Sources.",
                14, false, CinemaUi.MUTED);
        sub.setPadding(0, CinemaUi.dp(activity, 4), 0, 0);
        body.addView(sub);
        final AlertDialog[] modal = new AlertDialog[1];
        LinearLayout row = new LinearLayout(activity);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = CinemaUi.dp(activity, 24);
        body.addView(row, rowParams);
        View[] cards = new View[choices.size()];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = card(activity, choices.get(i), modal);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    CinemaUi.dp(activity, 260), ViewGroup.LayoutParams.MATCH_PARENT);
            if (i > 0) params.leftMargin = CinemaUi.dp(activity, 16);
            row.addView(cards[i], params);
        }
        Button pill = CinemaUi.pill(activity, firstRun ? "Exit" : "Back", false);
        LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, CinemaUi.dp(activity, 42));
        pillParams.topMargin = CinemaUi.dp(activity, 24);
        body.addView(pill, pillParams);
        // Left and right move along the cards and stop at both ends; down reaches the pill and up
        // from it returns to the first card, so focus never leaves the page.
        for (int i = 0; i < cards.length; i++) {
            cards[i].setNextFocusLeftId(cards[Math.max(0, i - 1)].getId());
            cards[i].setNextFocusRightId(cards[Math.min(cards.length - 1, i + 1)].getId());
            cards[i].setNextFocusUpId(cards[i].getId());
            cards[i].setNextFocusDownId(pill.getId());
        }
        pill.setNextFocusUpId(cards.length > 0 ? cards[0].getId() : pill.getId());
        pill.setNextFocusDownId(pill.getId());
        pill.setNextFocusLeftId(pill.getId());
        pill.setNextFocusRightId(pill.getId());
        modal[0] = CinemaUi.page(activity, root, false);
        modal[0].setCanceledOnTouchOutside(false);
        modal[0].setOnCancelListener(d -> { if (back != null) back.run(); });
        pill.setOnClickListener(v -> { modal[0].dismiss(); if (back != null) back.run(); });
        (cards.length > 0 ? cards[0] : pill).requestFocus();
        return modal[0];
    }

    /**
     * A focusable card with a generated id, so callers can link focus to it. Choosing it
     * dismisses modal[0] when that is set, then runs the choice's action.
     */
    static View card(Activity activity, Choice choice, AlertDialog[] modal) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setId(View.generateViewId());
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setClickable(true);
        // The card takes focus as one unit; its icon and texts follow its state.
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        int pad = CinemaUi.dp(activity, 20);
        card.setPadding(pad, pad, pad, pad);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused},
                CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.GOLD, 2, 18));
        background.addState(new int[]{}, CinemaUi.shape(activity, CinemaUi.PANEL, CinemaUi.LINE, 1, 18));
        card.setBackground(background);
        View icon = new View(activity);
        icon.setBackground(new ControlIcon(choice.icon).tint(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{CinemaUi.TEXT, CinemaUi.GOLD})));
        icon.setDuplicateParentStateEnabled(true);
        card.addView(icon, new LinearLayout.LayoutParams(CinemaUi.dp(activity, 32), CinemaUi.dp(activity, 32)));
        TextView title = CinemaUi.text(activity, choice.title, 18, true, CinemaUi.TEXT);
        title.setPadding(0, CinemaUi.dp(activity, 14), 0, 0);
        card.addView(title);
        TextView detail = CinemaUi.text(activity, choice.detail, 13, false, CinemaUi.MUTED);
        detail.setPadding(0, CinemaUi.dp(activity, 6), 0, 0);
        detail.setLineSpacing(0, 1.1f);
        card.addView(detail);
        card.setContentDescription(choice.title + ". " + choice.detail);
        card.setOnClickListener(v -> {
            if (modal[0] != null) modal[0].dismiss();
            choice.action.run();
        });
        return card;
    }
}
