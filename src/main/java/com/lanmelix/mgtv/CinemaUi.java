package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared views, colours and focus handling for the full-screen TV pages.
 */
final class CinemaUi {

    // Navy palette with gold as the focus colour.
    static final int BG = Color.rgb(11, 22, 48);
    static final int PANEL = Color.rgb(21, 36, 64);
    static final int RAISED = Color.rgb(28, 46, 80);
    static final int LINE = Color.rgb(41, 59, 87);
    static final int GOLD = Color.rgb(213, 180, 106);
    static final int TEXT = Color.rgb(245, 242, 234);
    static final int MUTED = Color.rgb(189, 199, 216);
    static final int DIM = Color.rgb(138, 154, 181);
    static final int SHADE = Color.argb(235, 11, 22, 48);

    // Page side margin, gap scale and focus room, in dp.
    static final int END_DP = 64;
    static final int GAP_DP = 28;
    static final int ROOM_DP = 32;

    // Logs scroll decisions when set.
    static volatile boolean traceScroll;

    private CinemaUi() {}

    static int dp(Activity a, float dp) {
        // Rounds to the nearest pixel. 28dp is 56px at density 2.0 and 42px at density 1.5.
        return Math.round(dp * a.getResources().getDisplayMetrics().density);
    }

    static TextView text(Activity a, String value, float sp, boolean bold, int color) {
        TextView t = new TextView(a);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setIncludeFontPadding(true);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    /** Puts the MG mark in front of the text. Height is in dp; if the text
     *  starts with "MG ", those letters are dropped so the mark isn't doubled. */
    static void withSymbol(Activity a, TextView eyebrow, float sizeDp) {
        Drawable mark = a.getDrawable(R.drawable.mg_mark_2486);
        if (mark == null) return;
        int h = dp(a, sizeDp);
        // Width follows the drawable's own aspect ratio. Height is clamped to at least 1, which
        // avoids a zero divisor when there is no intrinsic height. A 48x32 mark at 16dp and
        // density 2.0 becomes 48x32px.
        int w = Math.round(h * (float) mark.getIntrinsicWidth()
                / Math.max(1, mark.getIntrinsicHeight()));
        mark.setBounds(0, 0, w, h);
        eyebrow.setCompoundDrawables(mark, null, null, null);
        eyebrow.setCompoundDrawablePadding(dp(a, 8));
        // & binds tighter than |, so the horizontal gravity is kept and only the vertical part
        // becomes centred.
        eyebrow.setGravity(eyebrow.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.CENTER_VERTICAL);
        CharSequence label = eyebrow.getText();
        // Requires more than three characters, so a bare "MG " is left alone. The prefix check
        // ignores case.
        if (label != null && label.length() > 3
                && label.toString().regionMatches(true, 0, "MG ", 0, 3)) {
            eyebrow.setText(label.subSequence(3, label.length()));
            // The full name stays available to screen readers after the prefix is dropped.
            eyebrow.setContentDescription("MG Media");
        }
    }

    /** Gold all-caps eyebrow label. */
    static TextView eyebrow(Activity a, String value) {
        TextView t = text(a, value, 11, true, GOLD);
        t.setLetterSpacing(0.12f);
        t.setAllCaps(true);
        if ("MG Media".equalsIgnoreCase(value)) withSymbol(a, t, 16f);
        return t;
    }

    static TextView heading(Activity a, String value, float sp) {
        TextView t = text(a, value, sp, true, TEXT);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setLineSpacing(0, 1.05f);
        return t;
    }

    static GradientDrawable shape(Activity a, int fill, int stroke, float strokeDp, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(a, radiusDp));
        if (strokeDp > 0) d.setStroke(dp(a, strokeDp), stroke);
        return d;
    }

    static GradientDrawable oval(Activity a, int fill, int stroke, float strokeDp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fill);
        if (strokeDp > 0) d.setStroke(dp(a, strokeDp), stroke);
        return d;
    }

    /**
     * A stand-in poster: a hue picked per title with the title set across it.
     * Re-titling a recycled tile goes through {@link #retitle}.
     */
    static TextView titleCard(Activity a, String title, float sizeDp) {
        TextView t = new TextView(a);
        t.setTextColor(TEXT);
        t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(4);
        t.setEllipsize(TextUtils.TruncateAt.END);
        int p = dp(a, 10);
        t.setPadding(p, p, p, p);
        t.setTag("title_card");
        retitle(t, title);
        return t;
    }

    // Paint the hue from the title the view carries now, so a recycled view
    // never keeps the hue of its previous title.
    private static final int[] TONES = {
        Color.rgb(38, 33, 92), Color.rgb(8, 80, 65), Color.rgb(74, 27, 12),
        Color.rgb(60, 52, 137), Color.rgb(12, 68, 124), Color.rgb(68, 68, 65),
        Color.rgb(114, 36, 62), Color.rgb(30, 48, 76)
    };

    static void retitle(TextView t, String title) {
        String value = title == null ? "" : title;
        t.setText(value);
        // The modulo runs before abs, so the index is always 0..7, even for negative hash codes. A
        // null title is treated like an empty one.
        int tone = TONES[Math.abs(value.hashCode() % TONES.length)];
        // The second stop is darker by 16, 16 and 12 per channel, floored at 0. For example,
        // rgb(38, 33, 92) fades to rgb(22, 17, 80).
        t.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
            tone, Color.rgb(Math.max(0, Color.red(tone) - 16), Math.max(0, Color.green(tone) - 16),
                    Math.max(0, Color.blue(tone) - 12))
        }));
    }

    static StateListDrawable focusCard(Activity a, float radiusDp) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[] { android.R.attr.state_focused }, shape(a, RAISED, GOLD, 3, radiusDp));
        d.addState(new int[] { }, new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    /**
     * Scales a view up while it has focus and keeps it clear of the edges.
     * While {@link VodPosterCache#holding()} is true the scale is set at once
     * instead of animated. An earlier focus listener still runs afterwards.
     */
    static void grow(View v) {
        android.view.View.OnFocusChangeListener old = v.getOnFocusChangeListener();
        v.setOnFocusChangeListener((view, focused) -> {
            // Cards wider than 420dp grow by 1.5%, the rest by 5%.
            float grow = view.getWidth() > view.getResources().getDisplayMetrics().density * 420
                    ? 1.015f : 1.05f;
            float scale = focused ? grow : 1f;
            // The running animation is cancelled first so it cannot overwrite the scale set
            // directly.
            if (VodPosterCache.holding()) {
                view.animate().cancel();
                view.setScaleX(scale);
                view.setScaleY(scale);
            } else {
                view.animate().scaleX(scale).scaleY(scale).setDuration(140)
                        .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
            }
            // A focused card keeps room clear on every side while it stays focused.
            if (focused) keepRoom(view);
            // The earlier listener runs after the scale and keepRoom are queued, and gets the same
            // arguments.
            if (old != null) old.onFocusChange(view, focused);
        });
    }

    /** Adds the shared 6dp inset to a resting margin. */
    static int in(int restDp) { return restDp + 6; }

    /** The breathing allowance a focused card needs, in pixels. */
    static int room(android.view.View v) {
        // GAP_DP + 4 is 32dp; at density 2.0 that is 64px.
        return Math.round(v.getResources().getDisplayMetrics().density * (GAP_DP + 4));
    }

    static void keepRoom(android.view.View v) {
        keepRoom(v, 0);
    }

    // Focus can land while the list under the card is still laying out, so
    // retry until the card has a settled size (at most 20 times, 50ms apart).
    private static void keepRoom(android.view.View v, int attempt) {
        if (v == null) return;
        // The first try is posted with no delay so it runs after the current focus change
        // finishes. Retries come 50ms apart, about one second in all.
        v.postDelayed(() -> {
            int r = room(v);
            if (traceScroll) android.util.Log.i("MGTV2512", "SCROLL keepRoom focused=" + v.isFocused()
                    + " tag=" + v.getTag() + " size=" + v.getWidth() + "x" + v.getHeight()
                    + " attempt=" + attempt);
            // Focus has moved on, so this card no longer needs scrolling.
            if (!v.isFocused()) return;
            // After the 20th try it scrolls with whatever size the card has; scrollIntoView itself
            // gives up on a zero size.
            if ((v.getWidth() <= 0 || v.getHeight() <= 0 || v.isLayoutRequested())
                    && attempt < 20) {
                keepRoom(v, attempt + 1);
                return;
            }
            scrollIntoView(v, r);
            // Later layouts can move the card again; follow them for a while
            // so the card stays clear of the edges.
            followLayout(v, r);
        }, attempt == 0 ? 0 : 50);
    }

    static void followLayout(android.view.View v, int r) {
        android.view.ViewTreeObserver obs = v.getViewTreeObserver();
        if (!obs.isAlive()) return;
        final long deadline = SystemClock.uptimeMillis() + 4000L;
        // A one-slot array lets the listener refer to itself, so it can unregister.
        final android.view.ViewTreeObserver.OnGlobalLayoutListener[] self
                = new android.view.ViewTreeObserver.OnGlobalLayoutListener[1];
        self[0] = () -> {
            // The listener removes itself once focus leaves, the 4s window ends or the view
            // detaches.
            if (!v.isFocused() || SystemClock.uptimeMillis() > deadline || !v.isAttachedToWindow()) {
                // The observer is fetched again because the one registered on may no longer be
                // alive.
                android.view.ViewTreeObserver o = v.getViewTreeObserver();
                if (o.isAlive()) o.removeOnGlobalLayoutListener(self[0]);
                return;
            }
            scrollIntoView(v, r);
        };
        obs.addOnGlobalLayoutListener(self[0]);
    }

    static void scrollIntoView(android.view.View v, int overscanRoom) {
        if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) return;
        // Allow for the focus scale (at least 1.05) plus the overscan room.
        float scale = Math.max(1.05f, Math.max(v.getScaleX(), v.getScaleY()));
        int bleed = Math.round(v.getWidth() * (scale - 1f) / 2f) + overscanRoom;
        int bleedY = Math.round(v.getHeight() * (scale - 1f) / 2f) + overscanRoom;
        android.graphics.Rect rect = new android.graphics.Rect(
                -bleed, -bleedY, v.getWidth() + bleed, v.getHeight() + bleedY);
        android.view.View child = v;
        android.view.ViewParent parent = v.getParent();
        while (parent instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) parent;
            // Moves the rect from the child's coordinates into the parent's before the parent
            // decides anything.
            rect.offset(child.getLeft(), child.getTop());
            if (group instanceof android.widget.ScrollView) {
                // Compute the relative delta and scroll explicitly.
                int top = group.getScrollY();
                int bottom = top + group.getHeight();
                int need = 0;
                // Bottom is checked first, then top overrides. A rect taller than the viewport is
                // therefore aligned by its top edge. With top 0, height 500 and rect -40..600,
                // need becomes 100, then -40.
                if (rect.bottom > bottom) need = rect.bottom - bottom;
                if (rect.top - need < top) need = rect.top - top;
                // The ceiling is the end of the content, padding included.
                int childBottom = 0;
                if (group.getChildCount() > 0) {
                    childBottom = group.getChildAt(0).getHeight()
                            + group.getPaddingTop() + group.getPaddingBottom();
                }
                // The highest scroll the content allows is child height plus padding minus
                // viewport height, never below 0. The target is clamped to 0..ceiling so scrollTo
                // never overshoots the content.
                int ceiling = Math.max(0, childBottom - group.getHeight());
                int target = Math.max(0, Math.min(ceiling, top + need));
                if (traceScroll) android.util.Log.i("MGTV2512", "SCROLL vertical " + group.getClass().getSimpleName()
                        + " top=" + top + " height=" + group.getHeight()
                        + " rect=" + rect.toShortString() + " delta=" + need
                        + " max=" + ceiling + " target=" + target);
                if (target != top) group.scrollTo(group.getScrollX(), target);
                // Offsets by the target just set, not a re-read scroll, so outer containers see
                // where the card sits after this scroll.
                rect.offset(-group.getScrollX(), -target);
            } else if (group instanceof android.widget.HorizontalScrollView) {
                int left = group.getScrollX(), right = left + group.getWidth();
                int need = 0;
                if (rect.right > right) need = rect.right - right;
                if (rect.left - need < left) need = rect.left - left;
                int childRight = 0;
                if (group.getChildCount() > 0) {
                    childRight = group.getChildAt(0).getWidth()
                            + group.getPaddingLeft() + group.getPaddingRight();
                }
                int ceiling = Math.max(0, childRight - group.getWidth());
                int target = Math.max(0, Math.min(ceiling, left + need));
                if (target != left) group.scrollTo(target, group.getScrollY());
                rect.offset(-target, -group.getScrollY());
            } else {
                // A non-scrolling group can still have scroll offsets, so they are removed too to
                // keep the rect in the next parent's visible frame.
                rect.offset(-group.getScrollX(), -group.getScrollY());
            }
            child = group;
            parent = group.getParent();
        }
        // Inner scroll containers stop at their own end; if the card is still
        // outside the visible frame, scroll the nearest ScrollView that can
        // move by the remaining amount.
        android.graphics.Rect vis = new android.graphics.Rect();
        v.getWindowVisibleDisplayFrame(vis);
        // An empty or oversized visible frame falls back to the whole display.
        android.util.DisplayMetrics dm = v.getResources().getDisplayMetrics();
        // The fallback also covers a frame that reaches past the display height, as can happen
        // before the window is laid out.
        if (vis.height() <= 0 || vis.bottom > dm.heightPixels) {
            vis.set(0, 0, dm.widthPixels, dm.heightPixels);
        }
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        // Checks the card in screen coordinates against the visible frame, using the same vertical
        // bleed as the container pass.
        int top = loc[1] - bleedY;
        int bottom = loc[1] + v.getHeight() + bleedY;
        int residual = 0;
        if (bottom > vis.bottom) residual = bottom - vis.bottom;
        // A positive residual means scrolling down and a negative one scrolling up. When both
        // edges overflow, the top edge wins, as above.
        if (top - residual < vis.top) residual = top - vis.top;
        if (traceScroll) android.util.Log.i("MGTV2512", "SCROLL display frame=" + vis.toShortString()
                + " cardTop=" + top + " cardBottom=" + bottom + " shift=" + residual
                + " focused=" + v.isFocused());
        if (residual == 0) return;
        android.view.ViewParent p = v.getParent();
        while (p instanceof android.view.ViewGroup) {
            // Only the nearest ScrollView that can still move in that direction is scrolled, and
            // only once. Horizontal overflow is not corrected here.
            if (p instanceof android.widget.ScrollView && ((android.widget.ScrollView) p).canScrollVertically(residual > 0 ? 1 : -1)) {
                ((android.widget.ScrollView) p).scrollBy(0, residual);
                return;
            }
            p = p.getParent();
        }
    }

    /** A circular control with a glyph and a small caption beneath it.
     *  A gold ring on a light fill shows focus; a primary action rests on a
     *  light fill, the others on {@link #RAISED}; a disabled one is dimmed. */
    static final class Action {
        final Button button;
        final TextView label;
        final LinearLayout cell;
        private ControlIcon icon;
        private final Activity activity;

        Action(Activity a, String symbol, String name, boolean primary, int cellDp) {
            activity = a;
            cell = new LinearLayout(a);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            button = new Button(a);
            // Every control owns its id: D-pad navigation targets ids.
            button.setId(View.generateViewId());
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setText("");
            button.setAllCaps(false);
            StateListDrawable chip = new StateListDrawable();
            chip.addState(new int[] { android.R.attr.state_focused },
                    oval(a, TEXT, GOLD, 3));
            // A StateListDrawable uses the first matching state. Because focused comes first, a
            // focused disabled button still shows the focus ring.
            chip.addState(new int[] { -android.R.attr.state_enabled },
                    oval(a, BG, LINE, 1));
            // The empty state set matches everything, so it must stay last.
            chip.addState(new int[0], oval(a,
                    primary ? TEXT : RAISED, primary ? TEXT : LINE, primary ? 0 : 1));
            button.setBackground(chip);
            button.setGravity(Gravity.CENTER);
            label = text(a, name, 11f, false, MUTED);
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(0, dp(a, 6), 0, 0);
            // The circle carries the content description; the caption is not
            // announced separately so the name isn't read twice.
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            cell.addView(button, new LinearLayout.LayoutParams(
                    dp(a, cellDp), dp(a, cellDp)));
            cell.addView(label, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setIcon(symbol, primary);
            setName(name);
            // This listener replaces any earlier one on the button. A later grow() call wraps it
            // rather than dropping it.
            button.setOnFocusChangeListener((view, focused) ->
                    label.setTextColor(focused ? TEXT : MUTED));
        }

        // Sets the glyph, tinted for the button's states, centred in the circle.
        void setIcon(String symbol, boolean primary) {
            ControlIcon glyph = new ControlIcon(symbol);
            // The state order mirrors the background: focused, then disabled, then the rest.
            icon = glyph.tint(new ColorStateList(
                    new int[][] { { android.R.attr.state_focused },
                            { -android.R.attr.state_enabled }, new int[0] },
                    new int[] { BG, Color.rgb(84, 100, 128),
                            primary ? BG : TEXT }));
            int s = dp(activity, 20);
            icon.setBounds(0, 0, s, s);
            // Before the button has layout params, the standard 48dp size is used.
            int size = button.getLayoutParams() == null
                    ? dp(activity, 48) : button.getLayoutParams().width;
            // Left padding of half the spare width centres the 20dp glyph. A 48dp button at
            // density 2.0 gives (96 - 40) / 2 = 28px.
            int pad = Math.max(0, (size - s) / 2);
            button.setCompoundDrawables(icon, null, null, null);
            button.setCompoundDrawablePadding(0);
            button.setPadding(pad, 0, 0, 0);
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        void setName(String name) {
            label.setText(name);
            button.setContentDescription(name);
        }

        void onClick(Runnable action) {
            button.setOnClickListener(v -> action.run());
        }
    }

    // A standard 48dp action.
    static Action action(Activity a, String icon, String name, boolean primary) {
        return new Action(a, icon, name, primary, 48);
    }

    // Lays the actions out in a row and wires left/right focus across it,
    // stopping at both ends.
    static LinearLayout actionRow(Activity a, float gapDp, Action... actions) {
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.TOP);
        row.setClipToPadding(false);
        row.setClipChildren(false);
        for (int i = 0; i < actions.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    dp(a, 76), ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap goes only between cells, not before the first one.
            if (i > 0) lp.leftMargin = dp(a, gapDp);
            row.addView(actions[i].cell, lp);
        }
        for (int i = 0; i < actions.length; i++) {
            // Each end points at itself, so left on the first action and right on the last keep
            // focus in place. A single action points at itself both ways.
            actions[i].button.setNextFocusLeftId(actions[Math.max(0, i - 1)].button.getId());
            actions[i].button.setNextFocusRightId(actions[Math.min(actions.length - 1, i + 1)].button.getId());
        }
        return row;
    }

    /** Program card: time line, two-line title, one-line meta. */
    static final class Card {
        final LinearLayout view;
        final TextView time;
        final TextView title;
        final TextView meta;

        Card(LinearLayout view, TextView time, TextView title, TextView meta) {
            this.view = view;
            this.time = time;
            this.title = title;
            this.meta = meta;
        }
    }

    static Card programCard(Activity a, String time, String title, String meta, float widthDp) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setFocusable(true);
        c.setFocusableInTouchMode(true);
        c.setClickable(true);
        c.setId(View.generateViewId());
        // The card takes focus as one unit, so its text views never take focus themselves.
        c.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        c.setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 10));
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] { android.R.attr.state_focused },
                shape(a, RAISED, TEXT, 2, 14));
        bg.addState(new int[] { }, shape(a, PANEL, PANEL, 0, 14));
        c.setBackground(bg);
        TextView t = text(a, time, 12f, true, GOLD);
        TextView ti = text(a, title, 14f, true, TEXT);
        TextView m = text(a, meta, 11f, false, MUTED);
        ti.setMaxLines(2);
        ti.setEllipsize(TextUtils.TruncateAt.END);
        m.setMaxLines(1);
        m.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(t);
        c.addView(ti);
        c.addView(m);
        c.setLayoutParams(new LinearLayout.LayoutParams(dp(a, widthDp), ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Card(c, t, ti, m);
    }

    /** Neutral placeholder for a missing channel logo. */
    static View logoBox(Activity a) {
        View v = new View(a);
        v.setBackground(shape(a, TEXT, TEXT, 0, 6));
        return v;
    }

    /** Shows a dialog as an edge-to-edge page, either on the app backdrop or
     *  transparent over what is behind it. */
    static AlertDialog page(Activity a, View content, boolean transparent) {
        AlertDialog dialog = new FullScreenDialog.Builder(a, R.style.AppTheme).create();
        // Translucent handling is applied before show and again afterwards, once the window has
        // its final background.
        if (transparent) FullScreenDialog.translucent(dialog);
        // AlertDialog builds its own layout when first shown, so the content is set after show()
        // to replace it.
        dialog.show();
        dialog.setContentView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Set after the content so it replaces the theme's window background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(transparent ? Color.TRANSPARENT : BG));
        if (transparent) {
            // A transparent page shows what is behind it without dimming.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            FullScreenDialog.translucent(dialog);
        } else {
            // Opaque pages take the full-screen treatment.
            FullScreenDialog.apply(dialog);
        }
        return dialog;
    }

    /**
     * Root frame for a full-screen page, on the app backdrop or transparent.
     */
    static FrameLayout screen(Activity a, boolean transparent) {
        FrameLayout root = new FrameLayout(a);
        root.setTag("mg_fullscreen_page");
        root.setBackgroundColor(transparent ? Color.TRANSPARENT : BG);
        return root;
    }

    /**
     * Full-screen confirmation: a shaded scrim with a centred card holding an
     * icon, a title, an optional message, an optional list of kept items, an
     * optional caller view, a live note line and the pill buttons.
     */
    static final class Confirm {
        AlertDialog dialog;
        TextView note;
        private final Activity activity;
        private String icon = "info";
        private String title;
        private String message = "";
        private final java.util.ArrayList<String> keeps = new java.util.ArrayList<>();
        private String safe = "Cancel";
        private String action = "OK";
        private String alt = null;
        private Runnable onSafe, onAlt;
        private Check onAction;
        private View extra;
        private boolean actionFirst;

        Confirm(Activity a, String title) {
            this.activity = a;
            this.title = title == null ? "" : title;
        }

        Confirm icon(String icon) { this.icon = icon; return this; }

        Confirm message(String message) {
            this.message = message == null ? "" : message; return this;
        }

        Confirm keep(String line) { keeps.add(line); return this; }

        Confirm buttons(String safe, String action) {
            this.safe = safe; this.action = action; return this;
        }

        Confirm alternative(String label, Runnable run) {
            this.alt = label; this.onAlt = run; return this;
        }

        Confirm onAction(Runnable action) {
            // A plain Runnable always lets the dialog close.
            this.onAction = () -> { action.run(); return true; }; return this;
        }

        /** An action that may keep the dialog open by returning false. */
        Confirm onActionCheck(Check action) { this.onAction = action; return this; }

        Confirm onCancel(Runnable cancel) { this.onSafe = cancel; return this; }

        /** Caller-owned body (fields, progress) seated between message and buttons. */
        Confirm extra(View view) { this.extra = view; return this; }

        /** Start focus on the confirming action, not the safe side. */
        Confirm focusAction() { this.actionFirst = true; return this; }

        /** Update the live result line. */
        void say(String s) {
            // Before show() there is no note line, so calls then are ignored.
            if (note != null) {
                note.setText(s == null ? "" : s);
                note.setVisibility(s == null || s.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }

        AlertDialog show() {
            // The scrim fills the display and centres one card over a
            // translucent shade.
            FrameLayout shade = screen(activity, true);
            // Replaces the transparent backdrop with a translucent shade.
            shade.setBackgroundColor(Color.argb(170, 5, 10, 24));
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(activity, 26), dp(activity, 22), dp(activity, 26), dp(activity, 22));
            card.setBackground(shape(activity, PANEL, LINE, 1, 20));
            card.setElevation(dp(activity, 18));
            // The card is at most 560dp wide and at most 86% of the screen. At 1920px and density
            // 2.0 that is min(1120, 1651) = 1120px.
            int cardWidth = Math.min(dp(activity, 560),
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.86f));
            shade.addView(card, new FrameLayout.LayoutParams(cardWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            View badge = new View(activity);
            ControlIcon glyph = new ControlIcon(icon).tint(ColorStateList.valueOf(BG));
            android.graphics.drawable.LayerDrawable orb =
                    new android.graphics.drawable.LayerDrawable(new Drawable[] {
                            oval(activity, GOLD, GOLD, 0), glyph });
            int pad = dp(activity, 10);
            // Insetting the glyph 10dp on each side of the 40dp badge leaves a 20dp glyph.
            orb.setLayerInset(1, pad, pad, pad, pad);
            badge.setBackground(orb);
            header.addView(badge, new LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 40)));
            TextView heading = text(activity, title, 20f, true, TEXT);
            heading.setPadding(dp(activity, 14), 0, 0, 0);
            header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card.addView(header);

            if (!message.isEmpty()) {
                TextView body = text(activity, message, 14f, false, MUTED);
                body.setPadding(0, dp(activity, 14), 0, 0);
                body.setLineSpacing(0, 1.15f);
                card.addView(body);
            }
            if (!keeps.isEmpty()) {
                LinearLayout list = new LinearLayout(activity);
                list.setOrientation(LinearLayout.VERTICAL);
                list.setPadding(0, dp(activity, 10), 0, 0);
                for (String line : keeps) {
                    SpannableString row = new SpannableString("✓  " + line);
                    // Only the first character, the check mark, is gold and bold.
                    row.setSpan(new ForegroundColorSpan(GOLD), 0, 1, 0);
                    row.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, 0);
                    TextView t = text(activity, "", 14f, false, TEXT);
                    t.setText(row);
                    t.setPadding(0, dp(activity, 3), 0, dp(activity, 3));
                    list.addView(t);
                }
                card.addView(list);
            }
            if (extra != null) {
                // The caller's view may still sit in an earlier card, as when show() is called
                // again. A view can have only one parent, so it is detached first.
                if (extra.getParent() instanceof ViewGroup) ((ViewGroup) extra.getParent()).removeView(extra);
                LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ep.topMargin = dp(activity, 14);
                card.addView(extra, ep);
            }
            note = text(activity, "", 13f, true, GOLD);
            note.setPadding(0, dp(activity, 8), 0, 0);
            note.setVisibility(View.GONE);
            card.addView(note);

            LinearLayout row = new LinearLayout(activity);
            row.setPadding(0, dp(activity, 20), 0, 0);
            row.setGravity(Gravity.CENTER_VERTICAL);
            Button left = pill(activity, safe, false);
            Button middle = alt == null ? null : pill(activity, alt, false);
            Button right = pill(activity, action, true);
            Button[] items = middle == null ? new Button[] { left, right }
                    : new Button[] { left, middle, right };
            for (Button b : items) {
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 42));
                // Every pill, the last one included, has a 10dp right margin.
                bp.rightMargin = dp(activity, 10);
                row.addView(b, bp);
            }
            card.addView(row);
            // Explicit left/right wiring across the buttons; up leads to the
            // caller's view when there is one.
            for (int i = 0; i < items.length; i++) {
                items[i].setNextFocusLeftId(items[Math.max(0, i - 1)].getId());
                items[i].setNextFocusRightId(items[Math.min(items.length - 1, i + 1)].getId());
                // When the caller's view has no id, this stays View.NO_ID and up uses the default
                // focus search.
                if (extra != null) items[i].setNextFocusUpId(extra.getId() == -1 ? -1 : extra.getId());
            }
            dialog = page(activity, shade, true);
            // The left button and the back key both cancel, so onSafe runs for either. The middle
            // and right buttons dismiss instead and skip it.
            dialog.setOnCancelListener(d -> { if (onSafe != null) onSafe.run(); });
            left.setOnClickListener(v -> dialog.cancel());
            if (middle != null) middle.setOnClickListener(v -> {
                dialog.dismiss();
                if (onAlt != null) onAlt.run();
            });
            // An action check that returns false keeps the dialog open.
            right.setOnClickListener(v -> {
                boolean closed = onAction == null || onAction.run();
                // The action may already have closed the dialog itself, so it is dismissed only if
                // still showing.
                if (closed && dialog.isShowing()) dialog.dismiss();
            });
            // A focusable caller view takes first focus; otherwise the focusAction() choice
            // decides.
            View initial = extra != null && extra.isFocusable() ? extra
                    : (actionFirst ? right : left);
            initial.requestFocus();
            return dialog;
        }

        interface Check { boolean run(); }
    }

    static Confirm confirm(Activity a, String title) {
        return new Confirm(a, title);
    }

    /** Rounded pill button: a gold ring on a light fill when focused; a
     *  primary one rests on a light fill, the others on {@link #RAISED}. */
    static Button pill(Activity a, String label, boolean primary) {
        Button b = new Button(a);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(a, 22), 0, dp(a, 22), 0);
        b.setId(View.generateViewId());
        b.setSingleLine(true);
        // Removing the state list animator drops the default pressed elevation change, so only the
        // drawable marks state.
        b.setStateListAnimator(null);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused },
                shape(a, TEXT, GOLD, 2, 21));
        states.addState(new int[] { }, shape(a, primary ? TEXT : RAISED,
                primary ? TEXT : LINE, primary ? 0 : 1, 21));
        b.setBackground(states);
        // Text flips to the backdrop colour on the light focused fill, matching the background
        // states above.
        b.setTextColor(new ColorStateList(
                new int[][] { { android.R.attr.state_focused }, { } },
                new int[] { BG, primary ? BG : TEXT }));
        return b;
    }
}
