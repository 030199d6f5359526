/*
 * Builds, in code, one horizontal list row: a square check view, a fixed-size logo frame, a
 * weighted column with a name line and a detail line, then a number label and a bordered quality
 * label. The constructor creates every view once, keeps references in final fields, and tags the
 * row with this holder so code holding only the row view can reach these children through getTag.
 */
package com.lanmelix.mgtv;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RowViews {
        final LinearLayout row;
        final View check;
        final FrameLayout logo;
        final TextView name;
        final TextView detail;
        final TextView number;
        final TextView quality;
        String logoFor = "";

        RowViews(final MainActivity activity) {
            row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(14), activity.dp(6), activity.dp(16), activity.dp(6));
            row.setMinimumHeight(activity.dp(58));
            StateListDrawable state = new StateListDrawable();
            // StateListDrawable uses the first state set that matches, so selected and pressed
            // come before the empty set, which matches every state; adding the empty set first
            // would hide both highlights.
            state.addState(new int[]{android.R.attr.state_selected},
                    CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.GOLD, 2f, 12f));
            state.addState(new int[]{android.R.attr.state_pressed},
                    CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.GOLD, 2f, 12f));
            state.addState(new int[]{}, CinemaUi.shape(activity, CinemaUi.PANEL, CinemaUi.PANEL, 0f, 12f));
            row.setBackground(state);
            check = new View(activity);
            row.addView(check, new LinearLayout.LayoutParams(activity.dp(24), activity.dp(24)));
            logo = new FrameLayout(activity);
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                    activity.dp(56), activity.dp(34));
            logoParams.leftMargin = activity.dp(14);
            row.addView(logo, logoParams);
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(activity.dp(14), 0, activity.dp(8), 0);
            name = CinemaUi.text(activity, "", 16f, true, CinemaUi.TEXT);
            // One line with an end ellipsis keeps long names from changing the row height.
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(name);
            detail = CinemaUi.text(activity, "", 12f, false, CinemaUi.MUTED);
            detail.setMaxLines(1);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(detail);
            // Width 0 with weight 1 lets the text column take the space left over, which pushes
            // the number and quality labels to the right edge.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            number = CinemaUi.text(activity, "", 15f, true, CinemaUi.GOLD);
            number.setPadding(activity.dp(10), 0, activity.dp(10), 0);
            row.addView(number);
            quality = CinemaUi.text(activity, "", 11f, true, CinemaUi.MUTED);
            quality.setPadding(activity.dp(8), activity.dp(2), activity.dp(8), activity.dp(2));
            quality.setBackground(CinemaUi.shape(activity, Color.TRANSPARENT, CinemaUi.LINE, 1f, 6f));
            row.addView(quality);
            row.setTag(this);
        }
    }
