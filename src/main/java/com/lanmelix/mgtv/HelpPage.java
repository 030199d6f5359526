/*
 * Builds the full-screen help page as a dialog, with a column of topic rows on the left, an answer
 * panel on the right and a footer holding a scan code, a report button and a support-tools button.
 * Focus drives the content: when a topic row gains focus, showTopic rebuilds the answer blocks for
 * that topic. The D-pad moves focus between the rows, the answers and the footer buttons through
 * key listeners that pass focus explicitly. The fields answers, answerTitle, answerScroll and
 * tools are created in show(), so showTopic, focusAnswers and focusTopic only work after show()
 * has run.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The in-app, D-pad-first troubleshooting guide and its phone-scan support. */
final class HelpPage {
    private final Activity activity;
    private final Runnable supportTools;
    private final Runnable streamCheck;
    /**
     * Loaded once per page; each index matches the row at the same index in topicViews.
     */
    private final List<HelpTopics.Topic> topics = HelpTopics.all();
    private final ArrayList<View> topicViews = new ArrayList<>();
    private LinearLayout answers;
    private TextView answerTitle;
    private ScrollView answerScroll;
    /**
     * -1 means no topic has been rendered yet, so focusTopic does nothing until a row has been
     * focused once.
     */
    private int current = -1;
    /**
     * Assigned at the end of show(); answer blocks check it for null before sending DPAD_DOWN
     * focus here.
     */
    private Button tools;
    /**
     * Package-visible so callers can reach the dialog that show() returns.
     */
    AlertDialog dialog;

    HelpPage(Activity activity, Runnable supportTools) {
        // With no stream-check runnable, answers whose action is stream_check render without the
        // Open Stream check button.
        this(activity, supportTools, null);
    }

    HelpPage(Activity activity, Runnable supportTools, Runnable streamCheck) {
        this.activity = activity;
        this.supportTools = supportTools;
        this.streamCheck = streamCheck;
    }

    private int dp(float v) { return CinemaUi.dp(activity, v); }

    /**
     * Creates every view and the dialog, wires focus and key routing, then puts focus on the first
     * topic row.
     */
    AlertDialog show() {
        FrameLayout root = CinemaUi.screen(activity, false);
        root.setTag(R.id.mg_dialog_navigation_owned, Boolean.TRUE);
        // Horizontal safe-area inset for the whole page.
        int gutter = activity.getResources().getDimensionPixelSize(R.dimen.mg_tv_inset_horizontal);
        LinearLayout shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setPadding(gutter, dp(28), gutter, dp(22));
        root.addView(shell, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.BOTTOM);
        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.addView(CinemaUi.eyebrow(activity, "Brightcast"));
        copy.addView(CinemaUi.text(activity, "Help", 26, true, CinemaUi.TEXT));
        copy.addView(CinemaUi.text(activity,
                "Quick answers, right on your TV. They work even without the internet.",
                13, false, CinemaUi.MUTED));
        // Zero width with weight 1 lets the title block take the spare width, which pushes the
        // "Back to close" hint to the right edge.
        header.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(CinemaUi.text(activity, "Back to close", 12, false, CinemaUi.MUTED));
        shell.addView(header);

        LinearLayout split = new LinearLayout(activity);
        // Zero height with weight 1 makes the split area fill all height left under the header.
        LinearLayout.LayoutParams splitLp = new LinearLayout.LayoutParams(-1, 0, 1);
        splitLp.topMargin = dp(16);
        shell.addView(split, splitLp);

        ScrollView leftScroll = new ScrollView(activity);
        leftScroll.setVerticalScrollBarEnabled(false);
        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        leftScroll.addView(left);
        // The topic column has a fixed 300dp width, and the answer side gets the rest through its
        // own weight.
        split.addView(leftScroll, new LinearLayout.LayoutParams(dp(300), -1));
        for (int i = 0; i < topics.size(); i++) {
            final int index = i;
            HelpTopics.Topic topic = topics.get(i);
            View row = topicRow(topic);
            // Focus follows the row, so stepping up or down the list swaps the answers at once
            // without a click.
            row.setOnFocusChangeListener((view, focused) -> { if (focused) showTopic(index); });
            row.setOnClickListener(view -> focusAnswers());
            row.setOnKeyListener((view, key, event) -> {
                // The key is consumed even when the topic has no answers; focusAnswers then does
                // nothing and focus stays on the row.
                if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    focusAnswers();
                    return true;
                }
                return false;
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = dp(6);
            left.addView(row, lp);
            // topicViews is filled in the same order as topics, which is what lets showTopic and
            // focusTopic address a row by topic index.
            topicViews.add(row);
        }

        LinearLayout right = new LinearLayout(activity);
        right.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(0, -1, 1);
        rightLp.leftMargin = dp(20);
        split.addView(right, rightLp);
        LinearLayout answerFrame = new LinearLayout(activity);
        answerFrame.setOrientation(LinearLayout.VERTICAL);
        answerFrame.setPadding(dp(20), dp(14), dp(20), dp(10));
        answerFrame.setBackground(CinemaUi.shape(activity, CinemaUi.PANEL, CinemaUi.LINE, 1, 16));
        answerTitle = CinemaUi.eyebrow(activity, "");
        answerFrame.addView(answerTitle);
        answerScroll = new ScrollView(activity);
        answerScroll.setVerticalScrollBarEnabled(false);
        answers = new LinearLayout(activity);
        answers.setOrientation(LinearLayout.VERTICAL);
        answerScroll.addView(answers);
        // The scroll view takes all frame height under the eyebrow title, so long answers scroll
        // inside the panel.
        answerFrame.addView(answerScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        right.addView(answerFrame, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(dp(16), dp(12), dp(16), dp(12));
        footer.setBackground(CinemaUi.shape(activity, CinemaUi.PANEL, CinemaUi.LINE, 1, 16));
        LinearLayout.LayoutParams footLp = new LinearLayout.LayoutParams(-1, -2);
        footLp.topMargin = dp(12);
        right.addView(footer, footLp);
        ImageView qr = new ImageView(activity);
        qr.setContentDescription("Scan for more help at brightcast.example/help");
        qr.setBackground(CinemaUi.shape(activity, Color.WHITE, Color.WHITE, 0, 8));
        qr.setPadding(dp(4), dp(4), dp(4), dp(4));
        // If building the code image throws a RuntimeException, the image is hidden and the rest
        // of the page still opens.
        try { qr.setImageBitmap(PairingQr.bitmap("https://brightcast.example/help")); }
        catch (RuntimeException ignored) { qr.setVisibility(View.GONE); }
        footer.addView(qr, new LinearLayout.LayoutParams(dp(84), dp(84)));
        LinearLayout footText = new LinearLayout(activity);
        footText.setOrientation(LinearLayout.VERTICAL);
        footText.setPadding(dp(16), 0, dp(12), 0);
        footText.addView(CinemaUi.text(activity, "More help on your phone", 15, true, CinemaUi.TEXT));
        footText.addView(CinemaUi.text(activity,
                "Scan to visit brightcast.example/help and email support.", 13, false, CinemaUi.MUTED));
        footer.addView(footText, new LinearLayout.LayoutParams(0, -2, 1));
        Button report = CinemaUi.pill(activity, "Report a problem", true);
        report.setOnClickListener(view -> reportProblem(report));
        LinearLayout.LayoutParams reportLp = new LinearLayout.LayoutParams(-2, dp(42));
        reportLp.rightMargin = dp(10);
        footer.addView(report, reportLp);
        // DPAD_LEFT returns to the topic that is shown and DPAD_UP jumps to the first answer,
        // instead of leaving either to the default focus search.
        report.setOnKeyListener((view, key, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_LEFT) {
                focusTopic();
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_UP) {
                focusAnswers();
                return true;
            }
            return false;
        });
        Button technical = CinemaUi.pill(activity, "Support tools", false);
        technical.setOnClickListener(view -> { if (supportTools != null) supportTools.run(); });
        footer.addView(technical, new LinearLayout.LayoutParams(-2, dp(42)));
        // DPAD_LEFT steps back to the report button, which sits just to the left in the footer.
        technical.setOnKeyListener((view, key, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_LEFT) {
                report.requestFocus();
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_UP) {
                focusAnswers();
                return true;
            }
            return false;
        });
        // Kept so the last answer block can send DPAD_DOWN focus into the footer.
        tools = technical;
        dialog = CinemaUi.page(activity, root, false);
        // When focus lands on the first row, its focus listener calls showTopic(0), which fills
        // the answer panel.
        if (!topicViews.isEmpty()) topicViews.get(0).requestFocus();
        return dialog;
    }

    /**
     * Builds one focusable topic row with an icon, a title and a summary whose colours invert
     * while focused.
     */
    private View topicRow(HelpTopics.Topic topic) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setFocusable(true);
        row.setFocusableInTouchMode(true);
        row.setClickable(true);
        row.setId(View.generateViewId());
        row.setPadding(dp(14), dp(8), dp(14), dp(8));
        row.setMinimumHeight(dp(56));
        StateListDrawable state = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so a row that is both focused and
        // selected shows the focused look.
        state.addState(new int[]{android.R.attr.state_focused},
                CinemaUi.shape(activity, CinemaUi.TEXT, CinemaUi.GOLD, 2, 12));
        state.addState(new int[]{android.R.attr.state_selected},
                CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.LINE, 1, 12));
        state.addState(new int[0], CinemaUi.shape(activity, CinemaUi.PANEL, CinemaUi.PANEL, 0, 12));
        row.setBackground(state);
        View icon = new View(activity);
        icon.setBackground(new ControlIcon(topic.icon).tint(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{CinemaUi.BG, CinemaUi.GOLD})));
        // Duplicating the parent state lets the icon and text switch colour from the row's focus,
        // although they never take focus themselves.
        icon.setDuplicateParentStateEnabled(true);
        row.addView(icon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(dp(14), 0, 0, 0);
        TextView title = CinemaUi.text(activity, topic.title, 15, true, CinemaUi.TEXT);
        TextView summary = CinemaUi.text(activity, topic.summary, 12, false, CinemaUi.MUTED);
        title.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{CinemaUi.BG, CinemaUi.TEXT}));
        summary.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{CinemaUi.RAISED, CinemaUi.MUTED}));
        title.setDuplicateParentStateEnabled(true);
        summary.setDuplicateParentStateEnabled(true);
        labels.setDuplicateParentStateEnabled(true);
        labels.addView(title);
        labels.addView(summary);
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        row.setContentDescription(topic.title + ". " + topic.summary);
        return row;
    }

    /**
     * Rebuilding is skipped for the topic already shown, so returning focus to the current row
     * keeps its answers and scroll position.
     */
    private void showTopic(int index) {
        if (index == current || index < 0 || index >= topics.size()) return;
        current = index;
        // The selected state keeps the current topic highlighted after focus has moved into the
        // answers.
        for (int i = 0; i < topicViews.size(); i++) topicViews.get(i).setSelected(i == index);
        HelpTopics.Topic topic = topics.get(index);
        answerTitle.setText(topic.title.toUpperCase(Locale.US));
        answers.removeAllViews();
        for (final HelpTopics.Answer answer : topic.answers) {
            LinearLayout block = new LinearLayout(activity);
            block.setOrientation(LinearLayout.VERTICAL);
            block.setFocusable(true);
            block.setFocusableInTouchMode(true);
            block.setPadding(dp(12), dp(10), dp(12), dp(10));
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[]{android.R.attr.state_focused},
                    CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.GOLD, 2, 12));
            state.addState(new int[0], CinemaUi.shape(activity, Color.TRANSPARENT, Color.TRANSPARENT, 0, 12));
            block.setBackground(state);
            TextView q = CinemaUi.text(activity, answer.question, 16, true, CinemaUi.TEXT);
            TextView a = CinemaUi.text(activity, answer.answer, 14, false, CinemaUi.MUTED);
            a.setLineSpacing(0, 1.15f);
            a.setPadding(0, dp(4), 0, 0);
            block.addView(q);
            block.addView(a);
            block.setContentDescription(answer.question + ". " + answer.answer);
            // An action button is added only when the answer's action is stream_check and a
            // stream-check runnable was supplied.
            final Runnable open = "stream_check".equals(answer.action) ? streamCheck : null;
            if (open != null) {
                Button go = CinemaUi.pill(activity, "Open Stream check", false);
                // The button cannot take focus, so the whole block is the single focus target and
                // its click runs the action.
                go.setFocusable(false);
                LinearLayout.LayoutParams goLp = new LinearLayout.LayoutParams(-2, dp(36));
                goLp.topMargin = dp(8);
                block.addView(go, goLp);
                block.setClickable(true);
                block.setOnClickListener(view -> open.run());
            }
            block.setOnKeyListener((view, key, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusTopic();
                    return true;
                }
                // Centre and Enter are consumed only on blocks that carry an action; on other
                // blocks they fall through.
                if (open != null && (key == KeyEvent.KEYCODE_DPAD_CENTER
                        || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                    view.performClick();
                    return true;
                }
                // Only the last block sends DPAD_DOWN to Support tools; earlier blocks leave it to
                // normal focus search.
                if (key == KeyEvent.KEYCODE_DPAD_DOWN
                        && answers.indexOfChild(view) == answers.getChildCount() - 1
                        && tools != null) {
                    tools.requestFocus();
                    return true;
                }
                return false;
            });
            block.setOnFocusChangeListener((view, focused) -> {
                if (!focused) return;
                // Scroll the focused answer into view on the next frame.
                answerScroll.post(() -> {
                    int top = view.getTop(), bottom = view.getBottom();
                    int viewport = answerScroll.getScrollY(), height = answerScroll.getHeight();
                    if (top < viewport) answerScroll.smoothScrollTo(0, top);
                    else if (bottom > viewport + height)
                        answerScroll.smoothScrollTo(0, Math.max(0, Math.min(top, bottom - height)));
                });
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = dp(4);
            answers.addView(block, lp);
        }
        // A new topic always starts with its answers scrolled to the top.
        answerScroll.scrollTo(0, 0);
    }

    /**
     * Asks for an optional note of at most three lines and 400 characters, then reports it with
     * the source label "Help" when the user picks Send report.
     */
    private void reportProblem(Button button) {
        final EditText note = new EditText(activity);
        note.setSingleLine(false);
        note.setMaxLines(3);
        note.setId(View.generateViewId());
        note.setHint("What went wrong? (optional)");
        note.setTextColor(CinemaUi.TEXT);
        note.setHintTextColor(CinemaUi.DIM);
        note.setTextSize(16);
        note.setPadding(dp(14), dp(8), dp(14), dp(8));
        note.setMinHeight(dp(52));
        note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused},
                CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.GOLD, 2, 10));
        state.addState(new int[0], CinemaUi.shape(activity, CinemaUi.BG, CinemaUi.LINE, 1, 10));
        note.setBackground(state);
        // Binds the note field to the app's on-screen keyboard under the same prompt text as the
        // hint.
        SearchKeyboard.bind(activity, note, "What went wrong?");
        // Confirm with the note field as extra content: Cancel / Send report.
        CinemaUi.confirm(activity, "Report a problem").icon("warning")
                .message("It's sent to Brightcast with what this TV was doing just now. "
                        + "Your TV service sign-in and channel links are never included.")
                .extra(note).buttons("Cancel", "Send report").onAction(() -> {
            ProblemReporter.get(activity).manual(note.getText().toString(), "Help");
            // The button shows a confirmation label and goes back to its normal text after 5000
            // ms.
            button.setText("Report sent \u2713");
            button.postDelayed(() -> button.setText("Report a problem"), 5000);
        }).show();
    }

    /**
     * Does nothing when the current topic has no answer blocks.
     */
    private void focusAnswers() { if (answers.getChildCount() > 0) answers.getChildAt(0).requestFocus(); }
    /**
     * Does nothing until a topic has been shown, because current is still -1 before that.
     */
    private void focusTopic() {
        if (current >= 0 && current < topicViews.size()) topicViews.get(current).requestFocus();
    }
}
