/*
 * Opens a full-screen dialog with an on-screen key grid for D-pad entry in place of the system
 * input method. bind attaches it to an EditText: a confirm key or click opens show, which copies
 * in the field's text, pushes each edit back through the changed callback and writes the final
 * text when the action button is pressed. show builds the layout and sets explicit focus links
 * between keys. If a caller has set pendingSuggestions and pendingImages just before, it also adds
 * a debounced strip of suggestion cards. insert, deleteBeforeCursor and moveCursor do all text
 * editing on the field's current selection.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/** Focused, controller-specific keyboard that keeps Android's soft keyboard hidden. */
final class SearchKeyboard {
    /**
     * Shared palette. shape treats a stroke color of 0 as no border, and these opaque colors are
     * never 0.
     */
    private static final int NAVY = Color.rgb(11, 22, 48);
    private static final int GOLD = Color.rgb(225, 184, 83);
    private static final int TEXT = Color.rgb(239, 242, 247);
    /**
     * Handoff slots that the next show call reads once and then resets to null, so a caller must
     * set them just before opening the dialog. The suggestion strip appears only when both are
     * non-null.
     */
    static Suggestions pendingSuggestions;
    static VodPosterCache pendingImages;

    /**
     * Receives the dialog's current text, either on every edit or on submit.
     */
    interface TextAction { void accept(String value); }

    interface Picks { void show(List<Pick> results); }
    /**
     * find gets a trimmed query of at least two characters and reports its results through the
     * callback, possibly later. Results from a lookup that a newer edit has superseded are
     * ignored.
     */
    interface Suggestions { void find(String query, Picks callback); }
    /**
     * One suggestion card. title, detail and image are dereferenced, so none may be null. An empty
     * image skips the thumbnail fetch, a non-empty detail is added to the spoken description, and
     * open runs when the card is clicked.
     */
    static final class Pick {
        final String title;
        final String detail;
        final String image;
        final Runnable open;

        Pick(String title, String detail, String image, Runnable open) {
            this.title = title;
            this.detail = detail;
            this.image = image;
            this.open = open;
        }
    }

    /**
     * Static helpers only; never instantiated.
     */
    private SearchKeyboard() {}

    /**
     * After binding, the field holds the dialog's text live, because every edit is copied into it.
     * Password-style and number-class fields open the dialog concealed and numeric.
     */
    static void bind(Activity activity, EditText field, String title) {
        field.setShowSoftInputOnFocus(false);
        // Both the down and up events of a confirm key are consumed, so default handling never
        // runs on the press as well. Other keys fall through.
        field.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                    && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
            // Open the keyboard on the release of an uncancelled confirm key.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) field.performClick();
            return true;
        });
        // A one-element array so the lambdas below can replace the open dialog; null means none is
        // open.
        final AlertDialog[] active = new AlertDialog[1];
        field.setOnClickListener(v -> {
            // Repeat clicks while the dialog is showing are ignored, so at most one dialog per
            // field is open.
            if (active[0] != null && active[0].isShowing()) return;
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes any system input method already shown for the field.
            if (imm != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
            final boolean sensitive = field.getTransformationMethod() instanceof PasswordTransformationMethod;
            // Only the class bits are compared, so TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL
            // still counts as number-only.
            final boolean numberOnly = (field.getInputType() & android.text.InputType.TYPE_MASK_CLASS)
                    == android.text.InputType.TYPE_CLASS_NUMBER;
            // The submit lambda reads active[0] when it runs, which is after this assignment, so
            // it dismisses this dialog. Cancel only returns focus to the field.
            active[0] = show(activity, title, field.getText().toString(), field::setText, text -> { field.setText(text); active[0].dismiss(); }, field::requestFocus, "Done", sensitive, numberOnly);
            // Clearing the slot lets the next click open a fresh dialog. Focus is restored only
            // while the field is still in a window.
            active[0].setOnDismissListener(x -> {
                active[0] = null;
                if (field.isAttachedToWindow()) field.requestFocus();
            });
        });
        // Close an open keyboard when the field leaves the window.
        field.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}

            // Dismissing runs the listener above, which clears the slot.
            @Override public void onViewDetachedFromWindow(View view) {
                if (active[0] != null) active[0].dismiss();
            }
        });
    }

    /**
     * Convenience form for search: labels the action "Search" and shows text in the clear,
     * non-numeric.
     */
    static AlertDialog show(Activity activity, String title, String initial,
            TextAction changed, TextAction submit, Runnable cancel) {
        return show(activity, title, initial, changed, submit, cancel, "Search", false, false);
    }

    /**
     * Builds and shows the dialog and returns it already showing. Callbacks run on the UI thread
     * from button and text events, and submit does not dismiss, so the caller decides when to
     * close.
     */
    static AlertDialog show(Activity activity, String title, String initial,
            TextAction changed, TextAction submit, Runnable cancel, String actionName,
            boolean concealed, boolean numeric) {
        // Layout sizes are designed for a 720-pixel-tall screen and scaled. On a 1080-pixel-tall
        // screen scale is 1.5, so a 46-unit key becomes 69 px.
        float scale = activity.getResources().getDisplayMetrics().heightPixels / 720f;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(px(20, scale), px(14, scale), px(20, scale), px(12, scale));
        root.setBackground(shape(NAVY, GOLD, scale));
        TextView heading = new TextView(activity);
        heading.setText(title);
        heading.setTextColor(GOLD);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * scale);
        root.addView(heading);
        RemoteInput input = new RemoteInput(activity);
        // The ternary picks plain TYPE_CLASS_NUMBER for numeric. Otherwise it uses text with
        // suggestions turned off, because the | binds inside the false branch.
        input.setInputType(numeric
                ? android.text.InputType.TYPE_CLASS_NUMBER
                : android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setShowSoftInputOnFocus(false);
        // A real id is needed because the cursor buttons point their up links at this field.
        input.setId(View.generateViewId());
        input.setText(initial);
        // Places the cursor after the initial text.
        input.setSelection(input.length());
        input.setHint("Enter text");
        input.setTag("search_draft");
        input.setTextColor(TEXT);
        input.setHintTextColor(Color.rgb(156, 170, 192));
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * scale);
        input.setSingleLine();
        if (concealed) input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setPadding(px(12, scale), px(10, scale), px(12, scale), px(10, scale));
        // The field gets a gold border only while focused. The default state passes stroke 0, so
        // it has no border.
        StateListDrawable fieldSurface = new StateListDrawable();
        fieldSurface.addState(new int[]{android.R.attr.state_focused},
                shape(Color.rgb(17, 32, 56), GOLD, scale));
        fieldSurface.addState(new int[0],
                shape(Color.rgb(17, 32, 56), 0, scale));
        input.setBackground(fieldSurface);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(52, scale));
        inputParams.setMargins(0, px(10, scale), 0, px(10, scale));
        root.addView(input, inputParams);
        // This watcher is added after setText(initial), so the initial text is not echoed to
        // changed. Later edits, including Clear, are.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(java.lang.CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(java.lang.CharSequence s, int a, int b, int c) {
                changed.accept(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // These buttons sit above the grid and move the cursor while focus stays off the field.
        Button left = button(activity, "Cursor ◀", scale);
        Button right = button(activity, "Cursor ▶", scale);
        left.setTag("cursor_left");
        right.setTag("cursor_right");
        left.setContentDescription("Move text cursor left");
        right.setContentDescription("Move text cursor right");
        left.setOnClickListener(v -> moveCursor(input, -1));
        right.setOnClickListener(v -> moveCursor(input, 1));
        LinearLayout moveRow = new LinearLayout(activity);
        add(moveRow, left, scale, 1);
        add(moveRow, right, scale, 1);
        root.addView(moveRow);

        // The two arrays are parallel: each character in symbols replaces the one at the same row
        // and column in lower when Symbols is on. The last row is identical in both. Its 8
        // characters plus Shift and Delete fill 10 slots, like the other rows.
        String[] lower = { "1234567890", "qwertyuiop", "asdfghjkl'", "zxcvbnm." };
        String[] symbols = { "!@#$%^&*()", "[]{}<>/\\+=", ":;\"`~|?-_,", "zxcvbnm." };
        // rows holds one 10-slot array per grid row for focus linking. letters, lowerKeys and
        // symbolKeys are parallel lists in creation order, so indices 0 to 9 are the digit row.
        java.util.ArrayList<Button[]> rows = new java.util.ArrayList<>();
        final java.util.ArrayList<Button> letters = new java.util.ArrayList<>();
        final java.util.ArrayList<String> lowerKeys = new java.util.ArrayList<>();
        final java.util.ArrayList<String> symbolKeys = new java.util.ArrayList<>();
        // One-element arrays so click lambdas can flip the modes shared with refresh.
        final boolean[] shift = new boolean[1];
        final boolean[] symbolMode = new boolean[1];
        Button shiftKey = button(activity, "Shift", scale);
        Button deleteKey = button(activity, "Delete", scale);
        for (int row = 0; row < lower.length; row++) {
            LinearLayout line = new LinearLayout(activity);
            Button[] buttons = new Button[10];
            // In the last row, characters shift one slot right so Shift can take slot 0. Letters
            // fill slots 1 to 8 and Delete takes slot 9.
            int start = row == 3 ? 1 : 0;
            if (row == 3) {
                buttons[0] = shiftKey;
                add(line, shiftKey, scale, 1);
            }
            for (int column = 0; column < lower[row].length(); column++) {
                final String value = lower[row].substring(column, column + 1);
                final String logicalKey = value;
                final String symbolValue = symbols[row].substring(column, column + 1);
                Button button = button(activity, value, scale);
                letters.add(button);
                lowerKeys.add(logicalKey);
                symbolKeys.add(symbolValue);
                buttons[column + start] = button;
                // The key's current label is inserted, so shift and symbol modes apply with no
                // extra state check.
                button.setOnClickListener(v -> insert(input,
                        button.getText().toString()));
                add(line, button, scale, 1);
            }
            if (row == 3) {
                buttons[9] = deleteKey;
                add(line, deleteKey, scale, 1);
            }
            rows.add(buttons);
            root.addView(line);
        }

        // Weights 1.5, 1.5, 4 and 3 make Space the widest control and the action button next
        // widest.
        Button symbolsKey = button(activity, "Symbols", scale);
        Button clear = button(activity, "Clear", scale);
        Button space = button(activity, "Space", scale);
        Button search = button(activity, actionName, scale);
        LinearLayout controls = new LinearLayout(activity);
        add(controls, symbolsKey, scale, 1.5f);
        add(controls, clear, scale, 1.5f);
        add(controls, space, scale, 4);
        add(controls, search, scale, 3);
        root.addView(controls);

        // Relabels every character key from the two flags. With shift on and symbols off, the q
        // key shows and inserts "Q". With both on, symbols pass through toUpperCase, but the
        // unchanged last row shows "ZXCVBNM.".
        final Runnable refresh = () -> {
            for (int i = 0; i < letters.size(); i++) {
                String value = symbolMode[0] ? symbolKeys.get(i) : lowerKeys.get(i);
                letters.get(i).setText(shift[0] ? value.toUpperCase(Locale.ROOT) : value);
            }
            shiftKey.setText(shift[0] ? "ABC ✓" : "Shift");
            shiftKey.setSelected(shift[0]);
            symbolsKey.setText(symbolMode[0] ? "Letters" : "Symbols");
            shiftKey.setContentDescription(shift[0] ? "Uppercase enabled" : "Uppercase disabled");
        };
        shiftKey.setOnClickListener(v -> { shift[0] = !shift[0]; refresh.run(); });
        symbolsKey.setOnClickListener(v -> { symbolMode[0] = !symbolMode[0]; refresh.run(); });

        space.setOnClickListener(v -> insert(input, " "));
        deleteKey.setOnClickListener(v -> deleteBeforeCursor(input));
        // Setting the selection keeps the cursor at 0 in the emptied text.
        clear.setOnClickListener(v -> { input.setText(""); input.setSelection(0); });
        TextView hint = new TextView(activity);
        // && binds tighter than ||, so concealed input alone shows the hint. Otherwise the
        // lowercased title must match; for example "Enter User Name" matches "user ?name".
        boolean caseSensitive = concealed || title != null
                && title.toLowerCase(Locale.ROOT).matches(".*(user ?name|password|login).*");
        hint.setText((caseSensitive ? "Capital letters matter: Shift for ABC   ·   " : "")
                + "Cursor arrows: edit position   ·   Menu: " + actionName
                + "   ·   Back: return");
        hint.setTextColor(Color.rgb(156, 170, 192));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * scale);
        hint.setPadding(0, px(8, scale), 0, 0);
        root.addView(hint);

        // Local copies are taken and the statics cleared, so these providers are used by this
        // dialog only.
        final Suggestions suggestionSearch = pendingSuggestions;
        final VodPosterCache suggestionImages = pendingImages;
        pendingSuggestions = null;
        pendingImages = null;
        final LinearLayout suggestionBox = new LinearLayout(activity);
        final Handler handler = new Handler(Looper.getMainLooper());
        // pending holds the one scheduled lookup. generation numbers each edit so stale results
        // can be recognized.
        final Runnable[] pending = new Runnable[1];
        final int[] generation = { 0 };
        if (suggestionSearch != null && suggestionImages != null) {
            TextView label = new TextView(activity);
            label.setText("Suggestions");
            label.setTextColor(GOLD);
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * scale);
            label.setPadding(0, px(10, scale), 0, px(4, scale));
            root.addView(label);
            android.widget.HorizontalScrollView scroll =
                    new android.widget.HorizontalScrollView(activity);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.setClipToPadding(false);
            scroll.setFocusable(false);
            suggestionBox.setTag("search_suggestions");
            suggestionBox.setClipChildren(false);
            scroll.setClipChildren(false);
            suggestionBox.setPadding(px(10, scale), px(10, scale),
                    px(10, scale), px(10, scale));
            scroll.addView(suggestionBox);
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, px(196, scale)));

            // Debounce: each edit cancels the scheduled lookup and bumps the generation. A trimmed
            // query under two characters clears the strip at once. Otherwise find runs 350 ms
            // after the last edit, so typing "ab" then "abc" within that window searches only
            // "abc".
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(java.lang.CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(java.lang.CharSequence s, int a, int b, int c) {
                    String query = s.toString().trim();
                    if (pending[0] != null) handler.removeCallbacks(pending[0]);
                    final int active = ++generation[0];
                    if (query.length() < 2) { suggestionBox.removeAllViews(); return; }
                    // active captures this edit's generation. Results arriving after any newer
                    // edit, or after dismissal, fail the check and are discarded.
                    pending[0] = () -> suggestionSearch.find(query, found -> {
                        if (active != generation[0]) return;
                        // Each accepted result set replaces the whole strip, never appending.
                        suggestionBox.removeAllViews();
                        for (Pick pick : found) {
                            LinearLayout item = new LinearLayout(activity);
                            item.setOrientation(LinearLayout.VERTICAL);
                            item.setFocusable(true);
                            item.setClickable(true);
                            item.setPadding(px(CinemaUi.in(4), scale), px(CinemaUi.in(4), scale),
                                    px(CinemaUi.in(4), scale), px(CinemaUi.in(4), scale));
                            item.setBackground(CinemaUi.focusCard(activity, 10));
                            item.setTag("suggestion");
                            CinemaUi.grow(item);
                            android.widget.FrameLayout poster =
                                    new android.widget.FrameLayout(activity);
                            // The title card fills the frame beneath the artwork, so it stays
                            // visible when no image is loaded.
                            poster.addView(CinemaUi.titleCard(activity, pick.title, 10),
                                    new android.widget.FrameLayout.LayoutParams(-1, -1));
                            android.widget.ImageView artwork = new android.widget.ImageView(activity);
                            artwork.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                            poster.addView(artwork,
                                    new android.widget.FrameLayout.LayoutParams(-1, -1));
                            VodPosterCache.round(poster, px(6, scale));
                            if (!pick.image.isEmpty())
                                suggestionImages.bindThumbnail(artwork, pick.image);
                            item.addView(poster,
                                    new LinearLayout.LayoutParams(-1, px(104, scale)));
                            TextView name = new TextView(activity);
                            name.setText(pick.title);
                            name.setTextColor(TEXT);
                            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * scale);
                            name.setMaxLines(2);
                            name.setEllipsize(TextUtils.TruncateAt.END);
                            item.addView(name);
                            item.setContentDescription(pick.title + (pick.detail.isEmpty() ? "" : ", " + pick.detail));
                            item.setOnClickListener(v -> pick.open.run());
                            LinearLayout.LayoutParams params =
                                    new LinearLayout.LayoutParams(px(90, scale), -2);
                            params.rightMargin = px(16, scale);
                            suggestionBox.addView(item, params);
                        }
                    });
                    handler.postDelayed(pending[0], 350);
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }

        // The Back button runs cancel. Cancelling with the Back key reaches cancel through the
        // cancel listener below.
        AlertDialog dialog = new FullScreenDialog.Builder(activity).setView(root)
                .setNegativeButton("Back", (d, which) -> cancel.run()).create();
        // Submits the raw text, untrimmed.
        search.setOnClickListener(v -> submit.accept(input.getText().toString()));

        // D-pad focus links across the key grid; keys at an edge point back to themselves.
        for (int i = 0; i < rows.size(); i++) {
            // In row 0, up goes to the left cursor button from columns 0 to 4 and to the right one
            // from columns 5 to 9. In the last row, down goes to Symbols from columns 0 and 1,
            // Clear from 2, Space from 3 to 6 and the action button from 7 to 9.
            for (int column = 0; column < 10; column++) {
                Button key = rows.get(i)[column];
                key.setNextFocusLeftId(rows.get(i)[Math.max(0, column - 1)].getId());
                key.setNextFocusRightId(rows.get(i)[Math.min(9, column + 1)].getId());
                View up = i == 0 ? (column < 5 ? left : right) : rows.get(i - 1)[column];
                key.setNextFocusUpId(up.getId());
                key.setNextFocusDownId(i < 3 ? rows.get(i + 1)[column].getId()
                        : (column < 2 ? symbolsKey : (column < 3 ? clear : (column < 7 ? space : search))).getId());
            }
        }
        // Up from each control lands on last-row slot 0 (Shift), 2, 5 or 9 (Delete), in control
        // order.
        Button[] controlButtons = { symbolsKey, clear, space, search };
        int[] draftMap = { 0, 2, 5, 9 };
        for (int i = 0; i < controlButtons.length; i++) {
            controlButtons[i].setNextFocusUpId(rows.get(3)[draftMap[i]].getId());
            controlButtons[i].setNextFocusLeftId(controlButtons[Math.max(0, i - 1)].getId());
            controlButtons[i].setNextFocusRightId(controlButtons[Math.min(3, i + 1)].getId());
        }
        // MENU on any keyboard button moves focus to the action button.
        for (Button[] row : rows) for (Button key : row) shortcut(key, search);
        for (Button key : controlButtons) shortcut(key, search);
        int cursorRightId = right.getId();
        left.setNextFocusLeftId(left.getId());
        left.setNextFocusRightId(right.getId());
        right.setNextFocusLeftId(left.getId());
        // The right cursor button's right link points to itself, so it is an edge.
        right.setNextFocusRightId(cursorRightId);
        left.setNextFocusUpId(input.getId());
        right.setNextFocusUpId(input.getId());
        // Down from the cursor buttons goes to the first and last keys of the top row.
        left.setNextFocusDownId(rows.get(0)[0].getId());
        right.setNextFocusDownId(rows.get(0)[9].getId());
        shortcut(left, search);
        shortcut(right, search);
        java.util.List<Button> allLetters = letters;
        // While the field itself has focus, left and right edit the cursor position. Down and
        // confirm leave for the cursor buttons, and up is swallowed so focus cannot escape the top
        // of the dialog.
        input.setOnKeyListener((view, keyCode, event) -> {
            // Left and right move the text cursor instead of focus.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    moveCursor(input, keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // Focus moves to the cursor buttons on key release.
                if (event.getAction() == KeyEvent.ACTION_UP) left.requestFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return true;
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) search.requestFocus();
                return true;
            }
            return false;
        });
        // Numeric mode leaves only the digit row (letters indices 0 to 9), Delete, Clear and the
        // action button enabled. Focus links are rerouted so down from any digit skips the
        // disabled rows and reaches Delete.
        if (numeric) {
            for (int i = 10; i < allLetters.size(); i++) allLetters.get(i).setEnabled(false);
            shiftKey.setEnabled(false);
            symbolsKey.setEnabled(false);
            space.setEnabled(false);
            for (Button key : rows.get(0)) key.setNextFocusDownId(deleteKey.getId());
            deleteKey.setNextFocusUpId(rows.get(0)[9].getId());
            deleteKey.setNextFocusDownId(clear.getId());
            clear.setNextFocusUpId(deleteKey.getId());
            search.setNextFocusUpId(deleteKey.getId());
            clear.setNextFocusRightId(search.getId());
            search.setNextFocusLeftId(clear.getId());
        }
        // Set on the first key down the dialog sees, so the delayed focus step below does not
        // override the user's navigation.
        final boolean[] userEntered = { false };
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Any key press means the user has started navigating.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                userEntered[0] = true;
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) search.requestFocus();
                return true;
            }
            return false;
        });
        dialog.setOnCancelListener(d -> cancel.run());
        dialog.show();
        FullScreenDialog.apply(dialog);
        // AlertDialog creates its buttons when shown, so the Back button's focus links can only be
        // set after show.
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negative.setTextColor(GOLD);
        // Down from the control row reaches the Back button.
        for (Button key : controlButtons) key.setNextFocusDownId(negative.getId());
        negative.setNextFocusUpId(search.getId());
        negative.setNextFocusRightId(negative.getId());
        negative.setNextFocusLeftId(search.getId());
        negative.setNextFocusDownId(negative.getId());
        if (suggestionSearch != null)
            dialog.setOnDismissListener(done -> {
                if (pending[0] != null) handler.removeCallbacks(pending[0]);
                // A result still in flight then belongs to an old generation and is dropped.
                generation[0]++;
                if (suggestionImages != null) suggestionImages.close();
            });
        // Initial focus is the q key for text entry and the 1 key for numeric entry, whose letter
        // rows are disabled.
        Button initialFocus = rows.get(numeric ? 0 : 1)[0];
        initialFocus.requestFocus();
        // Re-apply the initial focus after layout unless the user has already pressed a key.
        root.post(() -> {
            View current = dialog.getCurrentFocus();
            if (dialog.isShowing() && !userEntered[0]
                    && (current == null || current == initialFocus))
                initialFocus.requestFocus();
        });
        return dialog;
    }

    // Replaces the current selection with value and places the cursor after it.
    private static void insert(EditText input, String value) {
        int start = Math.max(0, Math.min(input.getSelectionStart(), input.getSelectionEnd()));
        int end = Math.max(start, Math.max(input.getSelectionStart(), input.getSelectionEnd()));
        input.getText().replace(start, end, value);
        input.setSelection(Math.min(input.length(), start + value.length()));
    }

    /**
     * With no selection, removes the one code point before the cursor, so a surrogate pair is
     * deleted whole. With a selection, removes exactly the selected range. A cursor at 0 is a
     * no-op.
     */
    private static void deleteBeforeCursor(EditText input) {
        int start = Math.max(0, Math.min(input.getSelectionStart(), input.getSelectionEnd()));
        int end = Math.max(start, Math.max(input.getSelectionStart(), input.getSelectionEnd()));
        if (start == end) {
            if (start == 0) return;
            String value = input.getText().toString();
            start = value.offsetByCodePoints(start, -1);
        }
        input.getText().delete(start, end);
        input.setSelection(start);
    }

    /**
     * A collapsed cursor moves one code point and stops at either end. In "ab" with the cursor at
     * 2, moving right keeps it at 2.
     */
    private static void moveCursor(EditText input, int direction) {
        String value = input.getText().toString();
        int start = Math.max(0, input.getSelectionStart());
        int end = Math.max(0, input.getSelectionEnd());
        int selected = direction < 0 ? Math.min(start, end) : Math.max(start, end);
        if (start == end) {
            selected = direction < 0 ? (selected > 0 ? value.offsetByCodePoints(selected, -1) : 0)
                    : (selected < value.length() ? value.offsetByCodePoints(selected, 1) : value.length());
        }
        input.setSelection(selected);
        // A selection collapses to its boundary in the direction of travel.
        input.bringPointIntoView(selected);
        input.invalidate();
    }

    /**
     * Sets the button's OnKeyListener, so MENU jumps focus to the action button. Other keys keep
     * their default handling.
     */
    private static void shortcut(Button key, Button search) {
        key.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) search.requestFocus();
                return true;
            }
            return false;
        });
    }

    /**
     * Rounds scaled sizes and never returns less than 1 px. For example, 2 units at scale 0.4 is
     * 0.8, which rounds to 1.
     */
    private static int px(float value, float scale) { return Math.max(1, Math.round(value * scale)); }

    /**
     * Rounded rectangle with an optional border; stroke 0 means no border.
     */
    private static GradientDrawable shape(int fill, int stroke, float scale) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(fill);
        result.setCornerRadius(px(8, scale));
        if (stroke != 0) result.setStroke(px(2, scale), stroke);
        return result;
    }

    /**
     * Multi-character labels get 16-unit text and single characters 24. The size is set once here,
     * so character keys keep 24 after refresh relabels them. Minimum sizes and padding are zeroed
     * so layout weights alone decide key width.
     */
    private static Button button(Activity activity, String text, float scale) {
        Button result = new Button(activity);
        result.setId(View.generateViewId());
        result.setText(text);
        result.setAllCaps(false);
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, (text.length() > 1 ? 16 : 24) * scale);
        result.setTextColor(TEXT);
        result.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        result.setMinWidth(0);
        result.setMinimumWidth(0);
        result.setMinHeight(0);
        result.setMinimumHeight(0);
        result.setPadding(0, 0, 0, 0);
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first matching entry, so pressed must come before focused,
        // and the empty default state must come last.
        background.addState(new int[]{android.R.attr.state_pressed}, shape(Color.rgb(115, 89, 33), GOLD, scale));
        background.addState(new int[]{android.R.attr.state_focused}, shape(Color.rgb(80, 64, 29), GOLD, scale));
        background.addState(new int[0], shape(Color.rgb(29, 45, 68), 0, scale));
        result.setBackground(background);
        return result;
    }

    /**
     * Zero width with a weight splits the row width among the keys in proportion to their weights.
     */
    private static void add(LinearLayout row, Button button, float scale, float weight) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, px(46, scale), weight);
        int margin = px(4, scale);
        params.setMargins(margin, margin, margin, margin);
        row.addView(button, params);
    }

    /**
     * Draws its own caret when not focused, because focus usually rests on the keys while typing
     * and the platform caret only shows with focus.
     */
    private static final class RemoteInput extends EditText {
        private final android.graphics.Paint caret = new android.graphics.Paint();

        RemoteInput(Activity activity) {
            super(activity);
            caret.setColor(GOLD);
            caret.setStrokeWidth(Math.max(1,
                    activity.getResources().getDisplayMetrics().density * 2));
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            // Redraws on every selection change so the caret follows the cursor buttons.
            super.onSelectionChanged(selStart, selEnd);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draws a caret at the cursor position while the field is unfocused.
            if (hasFocus() || getSelectionStart() < 0
                    || getSelectionStart() != getSelectionEnd()
                    || getLayout() == null) return;
            // The offset is clamped to the layout's text length, which can lag behind an edit.
            int offset = Math.min(getSelectionEnd(), getLayout().getText().length());
            int line = getLayout().getLineForOffset(offset);
            float x = getTotalPaddingLeft() + getLayout().getPrimaryHorizontal(offset)
                    - getScrollX();
            float top = getTotalPaddingTop() + getLayout().getLineTop(line)
                    - getScrollY();
            float bottom = getTotalPaddingTop() + getLayout().getLineBottom(line)
                    - getScrollY();
            // No caret is drawn when the cursor has scrolled outside the visible text area.
            if (x < getTotalPaddingLeft() || x > getWidth() - getTotalPaddingRight()) return;
            canvas.drawLine(x, top, x, bottom, caret);
        }
    }
}
