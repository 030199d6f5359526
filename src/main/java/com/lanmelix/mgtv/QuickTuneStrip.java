/*
 * Builds a row of channel cards, each with a favorite button beneath, adds the row to the host and
 * drives it from remote keys passed into handle. Focus changes on cards and buttons update the
 * selected index and whether a button holds focus, and each action restarts a five-second timer
 * that dismisses the strip. OK switches channel through the Listener after dismissing, Down and Up
 * move between a card and its button, and Back closes. dismiss clears all views and lists and
 * returns focus to the view that held it before show.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Compact TV channel rail drawn at the bottom edge of the host. It owns
 * focus while visible.
 */
final class QuickTuneStrip {
    /**
     * selected receives the chosen channel id; favorite and toggleFavorite default to reporting no
     * favorite and doing nothing.
     */
    interface Listener {
        void selected(String channelId);
        default boolean favorite(String channelId) { return false; }
        default void toggleFavorite(String channelId) {}
    }

    static final class Item {
        final String id;
        final String title;
        final View logo;
        Item(String id, String title, View logo) {
            this.id = id;
            this.title = title;
            this.logo = logo;
        }
    }

    private final Context context;
    private final FrameLayout host;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in refresh and dismiss cancels the pending
     * auto-close.
     */
    private final Runnable timeout = this::dismiss;
    /**
     * cards and hearts run parallel to items: index i in each refers to the same channel.
     */
    private final ArrayList<View> cards = new ArrayList<>();
    private final ArrayList<Button> hearts = new ArrayList<>();
    private List<Item> items = Collections.emptyList();
    private int selected;
    /**
     * True while a favorite button, not a card, holds focus; OK then toggles the favorite instead
     * of switching channel.
     */
    private boolean heartFocus;
    private LinearLayout panel;
    private HorizontalScrollView scroll;
    private View previousFocus;
    /**
     * Key whose ACTION_UP must be swallowed because its ACTION_DOWN was handled here; -1 when
     * none.
     */
    private int releaseKey = -1;

    QuickTuneStrip(Context context, FrameLayout host, Listener listener) {
        this.context = context;
        this.host = host;
        this.listener = listener;
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable background(int color, int outline) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(10));
        if (outline != 0) drawable.setStroke(dp(3), outline);
        return drawable;
    }

    boolean visible() { return panel != null; }

    void show(List<Item> selectedItems, String currentId, int direction) {
        dismiss();
        // show starts from an empty strip and goes no further for an empty list.
        if (selectedItems.isEmpty()) return;
        // Cards are shown in the reverse of the given order.
        items = new ArrayList<>(selectedItems);
        Collections.reverse(items);
        // Defaults to the last reversed card, which is the first given item, when currentId isn't
        // present. Example: given A, B, C with current B, the cards are C, B, A and selected is 1.
        selected = items.size() - 1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(currentId)) {
                selected = i;
                break;
            }
        }
        // Remembered so dismiss can give focus back.
        previousFocus = host.findFocus();
        panel = new LinearLayout(context);
        panel.setTag("quick_tune_overlay");
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(18), dp(12), dp(18), dp(12));
        panel.setBackground(background(Color.argb(224, 11, 22, 48), 0));
        TextView hint = new TextView(context);
        hint.setText("Quick Tune  ·  Left / Right: browse  ·  OK: switch  ·  Down: Favorites  ·  Back: close");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(15);
        panel.addView(hint);
        scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(context);
        scroll.addView(row);
        panel.addView(scroll);
        cards.clear();
        hearts.clear();
        heartFocus = false;
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            final Item item = items.get(i);
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(dp(10), dp(8), dp(10), dp(8));
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);
            card.setContentDescription(item.title + ". Press OK to watch.");
            if (item.logo != null) card.addView(item.logo, new LinearLayout.LayoutParams(dp(64), dp(42)));
            TextView title = new TextView(context);
            title.setText(item.title);
            title.setTextColor(Color.WHITE);
            title.setTextSize(16);
            title.setGravity(Gravity.CENTER);
            title.setMaxLines(2);
            card.addView(title, new LinearLayout.LayoutParams(-1, -2));
            Button favorite = new Button(context);
            favorite.setTag("quick_tune_favorite");
            favorite.setTextColor(Color.WHITE);
            favorite.setTextSize(15);
            favorite.setMinHeight(dp(48));
            favorite.setMinimumHeight(dp(48));
            favorite.setPadding(dp(6), dp(4), dp(6), dp(4));
            favorite.setBackground(background(Color.argb(180, 25, 42, 66), 0));
            // Focusing a button selects its channel and restarts the timer; the gold outline marks
            // focus.
            favorite.setOnFocusChangeListener((heartView, focused) -> {
                if (focused) {
                    selected = index;
                    heartFocus = true;
                    refresh();
                }
                heartView.setBackground(background(Color.argb(180, 25, 42, 66),
                        focused ? Color.rgb(213, 180, 106) : 0));
            });
            favorite.setOnClickListener(view -> toggleFavorite());
            card.addView(favorite, new LinearLayout.LayoutParams(-1, -2));
            hearts.add(favorite);
            // updateHeart reads items and hearts at this index, so the button must already be
            // added to hearts.
            updateHeart(index);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(200), -2);
            cardParams.setMargins(dp(5), dp(8), dp(5), 0);
            row.addView(card, cardParams);
            cards.add(card);
            card.setOnFocusChangeListener((view, focused) -> {
                if (focused) { selected = index; heartFocus = false; refresh(); }
                view.setBackground(background(Color.argb(180, 25, 42, 66),
                        focused ? Color.rgb(213, 180, 106) : 0));
            });
            card.setOnClickListener(view -> confirm());
            card.setBackground(background(Color.argb(180, 25, 42, 66), 0));
        }
        // The panel is 64 dp narrower than the screen, capped at 1080 dp.
        int width = Math.min(host.getResources().getDisplayMetrics().widthPixels - dp(64), dp(1080));
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                width, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        layout.bottomMargin = dp(42);
        // Continuing the example, direction 1 moves from B at 1 to A at 2, direction -1 moves to C
        // at 0, and 0 keeps B; at either end the step is clamped.
        int initialSelection = selected;
        host.addView(panel, layout);
        panel.setElevation(dp(20));
        // Move once toward the neighbouring channel in the pressed direction.
        selected = QuickTuneSelection.step(initialSelection, items.size(), direction);
        focus();
    }

    /**
     * Each call pushes the auto-dismiss to 5000 ms from now.
     */
    private void refresh() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, 5000L);
    }
    /**
     * Always lands on a card, never on a favorite button.
     */
    private void focus() {
        if (!visible() || cards.isEmpty()) return;
        heartFocus = false;
        final View target = cards.get(selected);
        target.requestFocus();
        // Scrolling waits for a posted step so the card has its laid-out size, and it is skipped
        // if the strip closed in the meantime.
        target.post(() -> { if (visible()) target.requestRectangleOnScreen(
                new Rect(0, 0, target.getWidth(), target.getHeight()), true); });
        refresh();
    }
    /**
     * The label and spoken description come from listener.favorite, so they follow its current
     * answer.
     */
    private void updateHeart(int index) {
        Item item = items.get(index);
        Button favorite = hearts.get(index);
        boolean saved = listener.favorite(item.id);
        favorite.setText(saved ? "♥ Remove favorite" : "♡ Add favorite");
        favorite.setContentDescription((saved ? "Remove " : "Add ") + item.title
                + (saved ? " from Favorites" : " to Favorites"));
    }
    /**
     * For callers that change favorites elsewhere while the strip is open.
     */
    void refreshFavorites() {
        if (!visible()) return;
        for (int i = 0; i < items.size(); i++) updateHeart(i);
    }
    private void toggleFavorite() {
        if (!visible()) return;
        listener.toggleFavorite(items.get(selected).id);
        updateHeart(selected);
        refresh();
    }
    /**
     * The id is read before dismiss empties items, and the listener is called only after the strip
     * is gone.
     */
    private void confirm() {
        if (!visible()) return;
        final String id = items.get(selected).id;
        dismiss();
        listener.selected(id);
    }
    boolean handle(KeyEvent event) {
        int code = event.getKeyCode();
        // Swallows the release of a key whose press was handled here, even after the strip has
        // closed, so the release doesn't reach other views.
        if (event.getAction() == KeyEvent.ACTION_UP && releaseKey == code) {
            releaseKey = -1;
            return true;
        }
        if (!visible()) return false;
        boolean close = code == KeyEvent.KEYCODE_BACK;
        boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
        int direction = (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_MEDIA_REWIND) ? -1 :
                ((code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) ? 1 : 0);
        // Up and Down are always consumed; only ACTION_DOWN moves focus, and the matching release
        // is swallowed later.
        if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_UP) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                releaseKey = code;
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                    heartFocus = true;
                    hearts.get(selected).requestFocus();
                    refresh();
                } else {
                    // Up moves focus from the favorite buttons back to the cards.
                    heartFocus = false;
                    focus();
                }
            }
            return true;
        }
        // Other keys keep the strip open by restarting the timer, but return false so the host
        // handles them.
        if (!close && !ok && direction == 0) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                refresh();
                // Other keys pass through; Menu also closes the strip.
                if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_DPAD_UP
                        || code == KeyEvent.KEYCODE_DPAD_DOWN) dismiss();
            }
            return false;
        }
        // Back, OK and left/right act only on ACTION_DOWN; their other actions are still consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        // OK acts only on the first press, so holding it doesn't toggle or switch repeatedly;
        // left/right moves one card per press or repeat.
        releaseKey = code;
        if (close) dismiss();
        else if (ok) { if (event.getRepeatCount() == 0) { if (heartFocus) toggleFavorite(); else confirm(); } }
        else {
            selected = QuickTuneSelection.step(selected, items.size(), direction);
            focus();
        }
        return true;
    }
    /**
     * Also runs when nothing is shown, which show relies on before building.
     */
    void dismiss() {
        handler.removeCallbacks(timeout);
        if (panel != null) host.removeView(panel);
        panel = null;
        cards.clear();
        hearts.clear();
        heartFocus = false;
        items = Collections.emptyList();
        // Focus goes back only if the old view is still attached and the host's window has focus.
        if (previousFocus != null && previousFocus.isAttachedToWindow() && host.hasWindowFocus())
            previousFocus.requestFocus();
        previousFocus = null;
    }
}
