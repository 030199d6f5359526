package com.lanmelix.mgtv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the app's screens as a user meets them. What a window shows, as text; keys, clicks
 * and list choices; waiting while the main looper and its clock run and background work lands.
 */
final class Screens {
    private Screens() {}

    /** Starts the app and leaves the account page with Back, as a user does on a TV without access. */
    static MainActivity start() {
        return start(Robolectric.buildActivity(MainActivity.class));
    }

    static MainActivity start(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.setup().get();
        idle();
        press(FullScreenDialog.top(activity), KeyEvent.KEYCODE_BACK);
        return activity;
    }

    /** Started past the account page, with the guide loaded. */
    static MainActivity guide() {
        MainActivity activity = start();
        await("the guide", () -> !activity.guideLoading);
        return activity;
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** What a dialog shows; nothing for none. */
    static String text(AlertDialog dialog) {
        return dialog == null ? "" : text(decor(dialog));
    }

    /** What the activity shows on top: its top page, else its own window. */
    static String screen(Activity activity) {
        AlertDialog top = FullScreenDialog.top(activity);
        return text(top != null ? decor(top) : activity.getWindow().getDecorView());
    }

    static View decor(AlertDialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, its clock standing still, until background work has made done hold. */
    static void await(BooleanSupplier done) {
        await("", done);
    }

    static void await(String what, BooleanSupplier done) {
        await(what, done, 0);
    }

    /** As await, the main looper's clock keeping pace: players and the app's timers run. */
    static void awaitInTime(BooleanSupplier done) {
        awaitInTime("", done);
    }

    static void awaitInTime(String what, BooleanSupplier done) {
        await(what, done, 50);
    }

    private static void await(String what, BooleanSupplier done, long tickMs) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            idleFor(tickMs);
            if (done.getAsBoolean()) {
                idle();
                return;
            }
            if (System.currentTimeMillis() > end) fail("timed out: " + what + "\non screen:\n" + topWindow());
            try {
                Thread.sleep(20);
            } catch (InterruptedException stop) {
                throw new AssertionError(stop);
            }
        }
    }

    private static String topWindow() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return windows.isEmpty() ? "" : text(windows.get(windows.size() - 1));
    }

    /** The top dialog once it shows text. */
    static AlertDialog awaitPage(Activity activity, String text) {
        await(text, () -> text(FullScreenDialog.top(activity)).contains(text));
        return FullScreenDialog.top(activity);
    }

    /** A remote key, down and up, on an activity or a dialog. */
    static void press(Window.Callback target, int code) {
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void button(AlertDialog dialog, int which) {
        click(dialog.getButton(which));
    }

    /** On the activity's top page, once the screen has settled. */
    static void click(Activity activity, String label) {
        idle();
        AlertDialog top = FullScreenDialog.top(activity);
        assertNotNull(top);
        click(top, label);
    }

    static void click(AlertDialog dialog, String label) {
        click(decor(dialog), label);
    }

    /** Clicks what shows this text, or this description (or one that starts "label. "): the view or its clickable parent. */
    static void click(View root, String label) {
        View view = clickable(root, label);
        assertNotNull(label + " in\n" + text(root), view);
        click(view);
    }

    private static View clickable(View view, String label) {
        if (!view.isShown()) return null;
        CharSequence said = view.getContentDescription();
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())
                || said != null && (label.contentEquals(said) || said.toString().startsWith(label + "."))) {
            for (View target = view; target != null;
                    target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                if (target.isClickable() && target.isEnabled()) return target;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks an entry of a list dialog. */
    static void choose(AlertDialog dialog, String entry) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail(entry + " not in the list");
    }

    /** Types into the search keyboard on top and presses its Search key. */
    static void type(Activity activity, String text) {
        AlertDialog keyboard = FullScreenDialog.top(activity);
        ((EditText) decor(keyboard).findViewWithTag("search_draft")).setText(text);
        click(keyboard, "Search");
    }

    /** Digits from the remote's number keys on the dialog on top, once the screen has settled; that dialog. */
    static AlertDialog typeDigits(Activity activity, String digits) {
        idle();
        AlertDialog top = FullScreenDialog.top(activity);
        assertNotNull(top);
        for (char digit : digits.toCharArray()) press(top, KeyEvent.KEYCODE_0 + (digit - '0'));
        return top;
    }

    static AlertDialog openSettings(MainActivity activity) {
        press(activity, KeyEvent.KEYCODE_SETTINGS);
        AlertDialog settings = FullScreenDialog.top(activity);
        assertNotNull(settings);
        assertTrue(text(settings).startsWith("Settings\n"));
        return settings;
    }

    /** Opens Settings › section and clicks its row. */
    static void openRow(MainActivity activity, String section, String row) {
        AlertDialog settings = openSettings(activity);
        find(settings, section).requestFocus();
        idle();
        click(find(settings, row));
    }

    /** This TV's profile of this name. */
    static UserProfiles.Profile profile(MainActivity activity, String name) {
        for (UserProfiles.Profile profile : activity.profiles.list()) if (profile.name.equals(name)) return profile;
        throw new AssertionError("no profile " + name);
    }

    /** The focusable row or button that shows this text. */
    static View find(AlertDialog dialog, String text) {
        View found = shown(decor(dialog), text);
        if (found == null) fail("not shown: " + text);
        while (!found.isFocusable()) found = (View) found.getParent();
        return found;
    }

    private static View shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View inner = shown(((ViewGroup) view).getChildAt(i), text);
            if (inner != null) return inner;
        }
        return null;
    }

    /** The value a settings row shows: its last text. */
    static String value(AlertDialog dialog, String title) {
        String[] texts = text(find(dialog, title)).split("\n");
        return texts[texts.length - 1];
    }

    /** The shown view of this type whose text holds text. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        for (T view : all(root, type)) {
            if (view.isShown() && text(view).contains(text)) return view;
        }
        throw new AssertionError("no " + type.getSimpleName() + " with " + text + " in " + text(root));
    }

    static <T extends View> T first(View root, Class<T> type) {
        List<T> found = all(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The views of this type, the root's own first, in the order a window draws them. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }
}
