/*
 * Shows a full-screen PIN entry dialog with a keypad, avatar or lock glyph, progress dots and a
 * message line. The constructor builds the layout and shows the dialog at once. Digits from the
 * on-screen keys or from remote number keys all go through press. press fills the typed buffer and
 * calls send when it reaches the known length (or 8 when the length is unknown), or when the check
 * key is pressed with at least 4 digits. send passes the PIN and the pad to the Entered callback
 * and blocks further input until fail runs. Cancel, dismiss or close set closed, after which press
 * and fail do nothing.
 */
package com.lanmelix.mgtv;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PinPad {
  /**
   * The callback receives the PIN and this pad. A RuntimeException thrown from accept has its
   * message shown through fail.
   */
  interface Entered {
    void accept(String pin, PinPad dialog);
  }

  /**
   * Bounds on PIN length. show replaces a knownLength outside them with 0, meaning the length is
   * unknown.
   */
  static final int MIN = 4;
  static final int MAX = 8;

  final AlertDialog dialog;
  final Activity activity;
  private final LinearLayout dots;
  private final TextView message;
  private final String hint;
  private final int knownLength;
  private final Entered entered;
  private final StringBuilder typed = new StringBuilder();
  /**
   * checking lasts from send until fail. error holds while the message shows a problem and clears
   * on the next key. Once closed becomes true it is never reset.
   */
  private boolean checking;
  private boolean error;
  private boolean closed;
  private int keyW;
  private int keyH;
  private int gap;

  private PinPad(
      Activity activity,
      String title,
      String hint,
      int knownLength,
      View avatar,
      Entered entered,
      Runnable cancelled) {
    this.activity = activity;
    this.knownLength = knownLength;
    this.entered = entered;
    this.hint = hint == null ? "" : hint;

    DisplayMetrics m = activity.getResources().getDisplayMetrics();
    // Sizes come from the longer screen side, so they do not change with orientation. At 1920 px
    // the keys are 163 by 121 px, the gap is 9 px and the column is 576 px.
    int w = Math.max(m.widthPixels, m.heightPixels);
    keyW = Math.round(w * 0.085f);
    keyH = Math.round(keyW * 0.74f);
    gap = Math.max(4, Math.round(w * 0.0045f));
    int column = Math.round(w * 0.30f);

    FrameLayout root = new FrameLayout(activity);
    root.setTag("pin_pad");
    root.setBackgroundColor(CinemaUi.BG);

    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setGravity(Gravity.CENTER_HORIZONTAL);
    root.addView(body, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    body.addView(row, new LinearLayout.LayoutParams(-2, -2));

    LinearLayout left = new LinearLayout(activity);
    left.setOrientation(LinearLayout.VERTICAL);
    left.setGravity(Gravity.CENTER_HORIZONTAL);
    if (avatar != null) {
      // Clips the avatar to an oval that fits its bounds.
      avatar.setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(View v, Outline o) {
          o.setOval(0, 0, v.getWidth(), v.getHeight());
        }
      });
      avatar.setClipToOutline(true);
      LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
          Math.round(keyW * 1.10f), Math.round(keyW * 1.10f));
      ap.bottomMargin = dp(14);
      left.addView(avatar, ap);
    } else {
      TextView glyph = CinemaUi.text(activity, "\uD83D\uDD12", 34, false, CinemaUi.GOLD);
      glyph.setGravity(Gravity.CENTER);
      left.addView(glyph, new LinearLayout.LayoutParams(-2, -2));
    }
    TextView header = CinemaUi.text(activity, title, 24, true, CinemaUi.TEXT);
    header.setGravity(Gravity.CENTER);
    header.setMaxLines(2);
    left.addView(header, new LinearLayout.LayoutParams(column, -2));

    dots = new LinearLayout(activity);
    dots.setOrientation(LinearLayout.HORIZONTAL);
    dots.setGravity(Gravity.CENTER);
    dots.setTag("pin_dots");
    LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-2, dp(28));
    dp.topMargin = dp(22);
    left.addView(dots, dp);

    message = CinemaUi.text(activity, this.hint, 14, false, CinemaUi.MUTED);
    message.setGravity(Gravity.CENTER);
    message.setTag("pin_message");
    LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(column, -2);
    mp.topMargin = dp(14);
    left.addView(message, mp);
    row.addView(left, new LinearLayout.LayoutParams(-2, -2));

    GridLayout grid = new GridLayout(activity);
    grid.setColumnCount(3);
    grid.setTag("pin_grid");
    Button five = null;
    // Read in order, these fill a 3-column phone-style grid. press compares the delete and check
    // glyphs directly, so each label is also the key's identity.
    String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "\u232B", "0", "\u2713"};
    for (String key : keys) {
      Button b = new Button(activity);
      b.setText(key);
      b.setAllCaps(false);
      b.setTextSize(22);
      b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      b.setMinWidth(0);
      b.setMinimumWidth(0);
      b.setMinHeight(0);
      b.setMinimumHeight(0);
      b.setPadding(0, 0, 0, 0);
      b.setTag("pin_key_" + key);
      b.setContentDescription(key.equals("\u232B") ? "Delete"
          : key.equals("\u2713") ? "Enter PIN" : key);
      StateListDrawable out = new StateListDrawable();
      out.addState(new int[]{android.R.attr.state_focused},
          CinemaUi.shape(activity, CinemaUi.TEXT, CinemaUi.GOLD, 2, 14));
      out.addState(new int[]{}, CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.LINE, 1, 14));
      b.setBackground(out);
      // A focused key inverts to a light fill with dark text, so D-pad focus stays visible.
      b.setTextColor(new ColorStateList(
          new int[][]{{android.R.attr.state_focused}, {}},
          new int[]{CinemaUi.BG, CinemaUi.TEXT}));
      GridLayout.LayoutParams p = new GridLayout.LayoutParams();
      p.width = keyW;
      p.height = keyH;
      p.setMargins(gap, gap, gap, gap);
      b.setLayoutParams(p);
      // Replaces the earlier 22sp size with 38% of the key height, so text scales with the key.
      b.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyH * 0.38f);
      b.setOnClickListener(view -> press(key));
      grid.addView(b);
      // Kept so that focus starts on the center key.
      if (key.equals("5")) five = b;
    }
    LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, -2);
    gp.leftMargin = Math.round(w * 0.05f);
    row.addView(grid, gp);

    TextView foot = CinemaUi.text(activity,
        "Number keys on your remote work too \u00b7 Back to cancel", 12, false, CinemaUi.DIM);
    foot.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2, -2);
    fp.topMargin = Math.round(keyH * 0.8f);
    body.addView(foot, fp);

    dialog = new FullScreenDialog.Builder(activity, R.style.AppTheme).create();
    // Key-up events for digits and delete are consumed as well as key-down. Every other key,
    // including Back, is passed on, so Back still cancels the dialog.
    dialog.setOnKeyListener((d, keyCode, event) -> {
      if (event.getAction() != KeyEvent.ACTION_DOWN) {
        return (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0
            && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
            || keyCode == KeyEvent.KEYCODE_DEL;
      }
      int digit = digit(keyCode);
      if (digit >= 0) {
        press(String.valueOf(digit));
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_DEL) {
        press("\u232B");
        return true;
      }
      return false;
    });
    // Only a cancel, such as Back, runs the cancelled callback. A plain dismiss, including one
    // from close, just marks the pad closed.
    dialog.setOnCancelListener(d -> {
      closed = true;
      if (cancelled != null) cancelled.run();
    });
    dialog.setOnDismissListener(d -> closed = true);
    dialog.show();
    dialog.setContentView(root, new ViewGroup.LayoutParams(-1, -1));
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(CinemaUi.BG));
    }
    FullScreenDialog.apply(dialog);
    if (dialog.getWindow() != null) {
      dialog.getWindow().setLayout(-1, -1);
    }
    renderDots();
    if (five != null) five.requestFocus();
  }

  static int usable(int knownLength) {
    // For example, 6 is kept, while 3 or 9 becomes 0.
    return knownLength >= MIN && knownLength <= MAX ? knownLength : 0;
  }

  static PinPad show(
      Activity activity,
      String title,
      String hint,
      int knownLength,
      View avatar,
      Entered entered,
      Runnable cancelled) {
    return new PinPad(activity, title, hint, usable(knownLength), avatar, entered, cancelled);
  }

  /**
   * Maps top-row and numpad digit codes to 0 through 9, and any other code to -1.
   */
  static int digit(int keyCode) {
    if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
      return keyCode - KeyEvent.KEYCODE_0;
    }
    if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
      return keyCode - KeyEvent.KEYCODE_NUMPAD_0;
    }
    return -1;
  }

  void press(String key) {
    if (closed || checking) return;
    // Any key, even delete or check, clears a shown error and restores the hint before acting.
    if (error) {
      error = false;
      message.setTextColor(CinemaUi.MUTED);
      message.setText(hint);
    }
    if (key.equals("\u232B")) {
      if (typed.length() > 0) typed.setLength(typed.length() - 1);
      renderDots();
      return;
    }
    if (key.equals("\u2713")) {
      if (typed.length() < MIN) {
        say("Enter at least " + MIN + " digits.");
        return;
      }
      send();
      return;
    }
    // Digits past 8 are ignored. With knownLength 6 the sixth digit sends. With an unknown length,
    // sending happens only at 8 digits, or earlier through the check key.
    if (typed.length() >= MAX) return;
    typed.append(key);
    renderDots();
    if (typed.length() == (knownLength > 0 ? knownLength : MAX)) send();
  }

  /**
   * checking stays true after accept returns, so the callback must eventually call fail or close,
   * or the pad takes no more input.
   */
  private void send() {
    String pin = typed.toString();
    checking = true;
    message.setTextColor(CinemaUi.MUTED);
    message.setText("Checking\u2026");
    try {
      entered.accept(pin, this);
    } catch (RuntimeException failure) {
      fail(failure.getMessage());
    }
  }

  /**
   * Does nothing after close. It clears the digits, shows the reason in red or a default line, and
   * shakes the dots sideways for 380 ms.
   */
  void fail(String why) {
    if (closed) return;
    checking = false;
    error = true;
    typed.setLength(0);
    renderDots();
    message.setTextColor(Color.rgb(240, 149, 123));
    message.setText(why == null || why.isEmpty() ? "That PIN didn't match. Try again." : why);
    ObjectAnimator shake = ObjectAnimator.ofFloat(dots, "translationX",
        0, dp(14), -dp(14), dp(10), -dp(10), dp(5), 0);
    shake.setDuration(380);
    shake.start();
  }

  /**
   * Unlike fail, this keeps the typed digits and does not touch checking.
   */
  private void say(String why) {
    error = true;
    message.setTextColor(Color.rgb(240, 149, 123));
    message.setText(why);
  }

  void close() {
    if (closed) return;
    closed = true;
    try {
      dialog.dismiss();
    } catch (RuntimeException ignored) {
    }
  }

  boolean isShowing() {
    // Reports false after close even if dismiss threw.
    return !closed && dialog.isShowing();
  }

  boolean isChecking() {
    return checking;
  }

  boolean showingError() {
    return error;
  }

  int typedLength() {
    return typed.length();
  }

  private void renderDots() {
    dots.removeAllViews();
    // With an unknown length, 0 to 3 digits show 4 circles, 5 digits show 6 (one empty slot
    // ahead), and 8 digits show 8. A known length always shows exactly that many.
    int shown = knownLength > 0 ? knownLength
        : Math.max(MIN, Math.min(MAX, typed.length() + (typed.length() < MAX ? 1 : 0)));
    if (knownLength == 0 && typed.length() < MIN) shown = MIN;
    for (int i = 0; i < shown; i++) {
      View dot = new View(activity);
      GradientDrawable g = new GradientDrawable();
      g.setShape(GradientDrawable.OVAL);
      if (i < typed.length()) {
        g.setColor(CinemaUi.TEXT);
      } else {
        g.setColor(Color.TRANSPARENT);
        g.setStroke(dp(2), CinemaUi.DIM);
      }
      dot.setBackground(g);
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(18), dp(18));
      p.setMargins(dp(9), 0, dp(9), 0);
      dots.addView(dot, p);
    }
    // Accessibility announces only the count, never the digits.
    dots.setContentDescription(typed.length() + " digits entered");
  }

  private int dp(float value) {
    return CinemaUi.dp(activity, value);
  }
}
