/*
 * Restyles AlertDialogs into full-screen dark windows and keeps a static registry of attached
 * dialogs, so callers can find an activity's top or focused dialog and dismiss groups of them.
 * Builder.create records where focus should return, optionally rebuilds the content as a setup
 * page, and installs layout and attach listeners. These listeners re-run apply and, after detach,
 * hand focus back. Because apply runs on show, on attach, in a posted pass and on global layouts,
 * it checks tags and window attributes before changing anything. Weak maps remember which dialogs
 * are translucent and which colour each window last got.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

final class FullScreenDialog {
    /**
     * Weak keys let unreachable dialogs drop out without explicit removal.
     */
    private static final Map<AlertDialog, Boolean> glassDialogs = new WeakHashMap<>();
    /**
     * Lets windowBackground skip making a new drawable when the colour is unchanged, which matters
     * because apply runs on every global layout.
     */
    private static final Map<Window, Integer> windowBackgrounds = new WeakHashMap<>();
    /**
     * Attached dialogs in attach order, newest last; entries are added on attach and pruned on
     * detach or when their referent is gone.
     */
    private static final ArrayList<WeakReference<AlertDialog>> visible = new ArrayList<>();

    private static void windowBackground(Window window, int color) {
        Integer previous = windowBackgrounds.get(window);
        if (previous == null || previous != color) {
            window.setBackgroundDrawable(new ColorDrawable(color));
            windowBackgrounds.put(window, color);
        }
    }

    /**
     * The mark lives in glassDialogs, so every later apply keeps the dialog transparent and
     * undimmed.
     */
    static void translucent(AlertDialog dialog) { glassDialogs.put(dialog, Boolean.TRUE); apply(dialog); }

    /**
     * Unwraps ContextWrapper layers until an Activity appears; returns null for a non-activity
     * context, and stops when a wrapper returns itself as base, which would otherwise loop
     * forever.
     */
    private static Activity activity(Context context) {
        Context current = context;
        while (current instanceof android.content.ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            Context next = ((android.content.ContextWrapper) current).getBaseContext();
            if (next == current) break;
            current = next;
        }
        return null;
    }

    /**
     * Picks the view that should regain focus when a new dialog closes: the focus inside the
     * newest showing dialog of the same activity, else the activity's own focus. Stale or hidden
     * entries met on the way are removed.
     */
    private static View origin(Activity activity) {
        for (int index = visible.size() - 1; index >= 0; index--) {
            AlertDialog open = visible.get(index).get();
            if (open == null || !open.isShowing()) {
                visible.remove(index);
                continue;
            }
            if (activity(open.getContext()) == activity) return open.getCurrentFocus();
        }
        return activity == null ? null : activity.getCurrentFocus();
    }

    /**
     * Returns the newest dialog of the activity whose window has focus. If none has it, the newest
     * showing one is returned only when the activity lacks window focus; otherwise null, meaning
     * the activity window itself is focused.
     */
    static AlertDialog focused(Activity activity) {
        AlertDialog visibleFallback = null;
        for (int index = visible.size() - 1; index >= 0; index--) {
            AlertDialog open = visible.get(index).get();
            if (open == null || !open.isShowing() || activity(open.getContext()) != activity) continue;
            android.view.Window window = open.getWindow();
            if (window != null && window.getDecorView().hasWindowFocus()) return open;
            if (visibleFallback == null) visibleFallback = open;
        }
        return activity != null && activity.hasWindowFocus() ? null : visibleFallback;
    }

    /**
     * Replaces the dialog's content with a dark page: a centred panel holding the title, a
     * scrolling body and a row of equal-width buttons. It must run after dialog.create() so
     * getButton returns the framework buttons, which are detached and moved here.
     */
    private static void setupPage(
            AlertDialog dialog, CharSequence title, CharSequence message, View content) {
        Context context = dialog.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density), lightText = 0xFFF5F2EA, background = Color.rgb(11, 22, 48);
        FrameLayout page = new FrameLayout(context); page.setTag("mg_fullscreen_page");
        page.setBackgroundColor(background);
        LinearLayout panel = new LinearLayout(context); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(background); panel.setPadding(pad, pad, pad, pad);
        int maxWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.92f);
        // Gravity 17 is center and -1 is MATCH_PARENT; the width is the smaller of 92% of the
        // screen and 760dp.
        page.addView(panel, new FrameLayout.LayoutParams(Math.min(maxWidth, (int) (760 * density)), -1, 17));
        TextView head = new TextView(context); head.setText(title); head.setTextColor(0xFFD5B46A);
        head.setTextSize(22); head.setTypeface(null, android.graphics.Typeface.BOLD);
        head.setPadding(pad, 0, pad, pad); panel.addView(head);
        LinearLayout body = new LinearLayout(context); body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(background);
        if (message != null) {
            TextView text = new TextView(context); text.setText(message); text.setTextSize(16);
            text.setTextColor(lightText); text.setPadding(pad, 0, pad, pad);
            // With a caller-supplied ScrollView the message sits above it and stays fixed while
            // the content scrolls; otherwise it scrolls with the content.
            if (content instanceof ScrollView) panel.addView(text); else body.addView(text);
        }
        if (content != null) {
            // A view can have only one parent, so the content is detached first, for example from
            // the framework panel where setView put it.
            if (content.getParent() instanceof ViewGroup)
                ((ViewGroup) content.getParent()).removeView(content);
            body.addView(content, new LinearLayout.LayoutParams(-1, -2));
        }
        ScrollView scroll;
        if (content instanceof ScrollView) {
            // Reuse the caller's ScrollView as the viewport.
            body.removeView(content); scroll = (ScrollView) content;
        } else { scroll = new ScrollView(context); scroll.setFillViewport(false); scroll.addView(body); }
        // Height 0 with weight 1 gives the scroll area whatever the title and button row leave, so
        // the buttons stay on screen.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout actions = new LinearLayout(context); actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, pad, 0, 0); panel.addView(actions);
        // Buttons are laid out left to right as positive, neutral, negative, skipping any that are
        // not visible.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button == null || button.getVisibility() != View.VISIBLE) continue;
            if (button.getParent() instanceof ViewGroup) ((ViewGroup) button.getParent()).removeView(button);
            button.setBackground(context.getDrawable(R.drawable.mg_focus)); button.setTextColor(lightText);
            button.setAllCaps(false); button.setTextSize(15); button.setMinHeight((int) (52 * density));
            button.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(pad / 2, 0, pad / 2, 0); actions.addView(button, params);
        }
        // The tag on page makes later apply calls leave this content untouched.
        dialog.setContentView(page);
    }

    /**
     * Recursively paints known framework dialog panels and list views dark, and gives the three
     * standard buttons the focus drawable and 6dp side margins. Views are matched by resource
     * entry name, so views without an id, or with one not found in resources, match no name.
     */
    private static void styleFrameworkPanels(View root) {
        String name = "";
        try {
            if (root.getId() != View.NO_ID) name = root.getResources().getResourceEntryName(root.getId());
        } catch (android.content.res.Resources.NotFoundException ignored) { }
        if (Arrays.asList("parentPanel", "topPanel", "contentPanel", "customPanel",
                "buttonPanel", "scrollView", "title_template").contains(name))
            root.setBackgroundColor(0xFF0B1630);
        if (root instanceof ListView) {
            ListView list = (ListView) root; list.setBackgroundColor(0xFF0B1630);
            list.setCacheColorHint(0xFF0B1630);
        }
        if (root instanceof Button && Arrays.asList("button1", "button2", "button3").contains(name)) {
            Button button = (Button) root;
            button.setBackground(root.getContext().getDrawable(R.drawable.mg_focus));
            button.setTextColor(0xFFF5F2EA); button.setAllCaps(false);
            android.view.ViewGroup.LayoutParams params = button.getLayoutParams();
            if (params instanceof android.view.ViewGroup.MarginLayoutParams) {
                android.view.ViewGroup.MarginLayoutParams main =
                        (android.view.ViewGroup.MarginLayoutParams) params;
                int gap = (int) (6 * root.getResources().getDisplayMetrics().density);
                // Params are reset only when the margins differ, because setLayoutParams requests
                // another layout and apply runs from the global-layout listener.
                if (main.leftMargin != gap || main.rightMargin != gap) {
                    main.leftMargin = gap; main.rightMargin = gap; button.setLayoutParams(main);
                }
            }
        }
        if (root instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++)
                styleFrameworkPanels(((ViewGroup) root).getChildAt(index));
    }

    /**
     * Handles three content shapes. A search panel gets a transparent, undimmed full-screen window
     * and nothing else. An existing backdrop is only restyled. Any other single child except a
     * setup page is wrapped once in a centred backdrop.
     */
    static void apply(AlertDialog dialog) {
        android.view.Window w = dialog.getWindow();
        if (w == null) return;
        DialogNavigation.install(dialog);
        ViewGroup contentParent = w.findViewById(android.R.id.content);
        // This case returns early, so a search panel never gets the backdrop or the dark panel
        // styling.
        if (contentParent != null && contentParent.getChildCount() == 1
                && "mg_search_panel".equals(contentParent.getChildAt(0).getTag())) {
            w.setFormat(android.graphics.PixelFormat.TRANSLUCENT);
            windowBackground(w, android.graphics.Color.TRANSPARENT); w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (w.getAttributes().width != android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    || w.getAttributes().height != android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                w.setLayout(-1, -1);
            w.getDecorView().setPadding(0, 0, 0, 0);
            w.getDecorView().setBackgroundColor(android.graphics.Color.TRANSPARENT);
            return;
        }
        // Dialogs not marked translucent get the opaque dark colour on both window and decor.
        boolean glass = Boolean.TRUE.equals(glassDialogs.get(dialog));
        w.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        windowBackground(w, glass ? android.graphics.Color.TRANSPARENT
                : Color.rgb(11, 22, 48));
        if (glass) w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // setLayout runs only when the window is not yet MATCH_PARENT both ways, so repeated calls
        // from the layout listener add no attribute updates.
        if (w.getAttributes().width != android.view.ViewGroup.LayoutParams.MATCH_PARENT
                || w.getAttributes().height != android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                w.setLayout(-1, -1);
        w.getDecorView().setPadding(0, 0, 0, 0);
        w.getDecorView().setBackgroundColor(glass ? android.graphics.Color.TRANSPARENT
                : Color.rgb(11, 22, 48));
        ViewGroup content = w.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() == 1) {
            // A backdrop from an earlier pass is only restyled; wrapping again would nest
            // backdrops.
            if ("mg_centered_backdrop".equals(content.getChildAt(0).getTag())) {
                ViewGroup root = (ViewGroup) content.getChildAt(0);
                styleFrameworkPanels(root);
                if (glass) {
                    // Alpha 0x55 gives a faint tint over the whole window, and 0xEA a nearly
                    // opaque panel behind the content.
                    root.setBackgroundColor(0x550B1630);
                    if (root.getChildCount() > 0)
                        root.getChildAt(0).setBackgroundColor(0xEA0B1630);
                }
                return;
            }
            View panel = content.getChildAt(0);
            // Setup pages already fill the window and are left as built.
            if ("mg_fullscreen_page".equals(panel.getTag())) return;
            panel.setBackgroundColor(Color.rgb(11, 22, 48));
            styleFrameworkPanels(panel);
            // A panel containing a ScrollView or ListView gets a fixed height of 90% of the screen
            // so the list scrolls inside it. A panel holding a search_draft view is excluded and,
            // like non-scrolling ones, wraps its content (-2).
            boolean scrollable = containsScroll(panel)
                    && panel.findViewWithTag("search_draft") == null;
            content.removeView(panel);
            FrameLayout backdrop = new FrameLayout(dialog.getContext());
            backdrop.setTag("mg_centered_backdrop"); backdrop.setBackgroundColor(
                    glass ? 0x550B1630 : Color.rgb(11, 22, 48));
            float density = dialog.getContext().getResources().getDisplayMetrics().density;
            android.util.DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
            // Example: a 1920x1080 screen at density 2 gives width min(1728, 1440) = 1440 and
            // height 972.
            int width = Math.min((int) (metrics.widthPixels * 0.90f), (int) (720 * density));
            int height = (int) (metrics.heightPixels * 0.90f);
            FrameLayout.LayoutParams main = new FrameLayout.LayoutParams(
                    width, scrollable ? height : -2, 17);
            // The backdrop fills the content area, and its tag stops the next apply from wrapping
            // again.
            backdrop.addView(panel, main); content.addView(backdrop, new ViewGroup.LayoutParams(-1, -1));
        }
    }

    /**
     * Depth-first search for any ScrollView or ListView in the tree.
     */
    private static boolean containsScroll(View view) {
        if (view instanceof ScrollView || view instanceof ListView) return true;
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                if (containsScroll(((ViewGroup) view).getChildAt(index))) return true;
        return false;
    }

    /**
     * Newest showing dialog of the activity, regardless of focus; unlike origin it leaves stale
     * entries in place.
     */
    static AlertDialog top(Activity activity) {
        for (int index = visible.size() - 1; index >= 0; index--) {
            AlertDialog open = visible.get(index).get();
            if (open != null && open.isShowing() && activity(open.getContext()) == activity) return open;
        }
        return null;
    }

    /**
     * Dialogs are collected first and dismissed afterwards, because dismissing can detach a decor
     * whose listener removes entries from visible during the loop.
     */
    static void dismissPlaybackInfo(Activity activity) {
        ArrayList<AlertDialog> dialogs = new ArrayList<>();
        for (WeakReference<AlertDialog> ref : visible) {
            AlertDialog dialog = ref.get();
            if (dialog != null && activity(dialog.getContext()) == activity
                    && DialogNavigation.allowsPlaybackReturn(dialog)) dialogs.add(dialog);
        }
        for (AlertDialog dialog : dialogs) dialog.dismiss();
    }

    /**
     * Same collect-then-dismiss pattern, sparing retained; passing null dismisses all of the
     * activity's dialogs.
     */
    static void dismissOthers(Activity activity, AlertDialog retained) {
        ArrayList<AlertDialog> dialogs = new ArrayList<>();
        for (WeakReference<AlertDialog> ref : visible) {
            AlertDialog dialog = ref.get();
            if (dialog != null && dialog != retained && activity(dialog.getContext()) == activity) dialogs.add(dialog);
        }
        for (AlertDialog dialog : dialogs) dialog.dismiss();
    }

    /**
     * For dialogs made by a plain builder; styling is applied right after the window is shown.
     */
    static AlertDialog show(AlertDialog dialog) {
        dialog.show();
        apply(dialog);
        return dialog;
    }

    /**
     * Remembers title, message and view so a dialog built with MgSetupTheme can be rebuilt as a
     * setup page, and wires each created dialog into the registry and focus return.
     */
    static final class Builder extends AlertDialog.Builder {
        private boolean setup;
        private CharSequence setupTitle;
        private CharSequence setupMessage;
        private View setupContent;

        Builder(Context context) { super(context); }
        /**
         * Only this constructor with MgSetupTheme enables the setup page; the one-argument
         * constructor never does.
         */
        Builder(Context context, int theme) {
            super(context, theme); setup = theme == R.style.MgSetupTheme;
        }

        @Override public Builder setTitle(CharSequence title) { setupTitle = title; super.setTitle(title); return this; }
        @Override public Builder setMessage(CharSequence message) { setupMessage = message; super.setMessage(message); return this; }
        @Override public Builder setView(View view) { setupContent = view; super.setView(view); return this; }

        @Override
        public AlertDialog create() {
            ProblemReporter.screen(setupTitle == null ? "Dialog" : "Dialog: " + setupTitle);
            Activity owner = FullScreenDialog.activity(getContext());
            // Captured before this dialog exists, so it is the focus in whatever window was on top
            // when the dialog was created.
            View returnTo = FullScreenDialog.origin(owner);
            // dialog.create() builds the framework layout now, so setupPage can take its buttons
            // and the decor exists for the listeners below.
            AlertDialog dialog = super.create(); dialog.create();
            if (setup) setupPage(dialog, setupTitle, setupMessage, setupContent);
            View decor = dialog.getWindow().getDecorView();
            // Re-applies when the content or window size changes. It stays quiet once the window
            // is MATCH_PARENT and DialogSurfacePolicy.ownsBounds accepts the content's tag, which
            // stops the listener from reacting to its own layout changes.
            decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (!dialog.isShowing()) return;
                android.view.Window window = dialog.getWindow();
                ViewGroup content = window.findViewById(android.R.id.content);
                if (content != null && content.getChildCount() == 1) {
                    Object tag = content.getChildAt(0).getTag();
                    android.view.WindowManager.LayoutParams params = window.getAttributes();
                    boolean alreadyOwned = params.width == android.view.ViewGroup.LayoutParams.MATCH_PARENT
                            && params.height == android.view.ViewGroup.LayoutParams.MATCH_PARENT
                            && DialogSurfacePolicy.ownsBounds(tag);
                    if (!alreadyOwned) apply(dialog);
                }
            });
            decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {
                    // The posted apply catches layout changes the framework makes after attach.
                    visible.add(new WeakReference<>(dialog)); apply(dialog);
                    v.post(() -> { if (dialog.isShowing()) apply(dialog); });
                }
                @Override public void onViewDetachedFromWindow(View v) {
                    // Iterates backwards so removing this dialog and cleared references skips no
                    // entries.
                    for (int index = visible.size() - 1; index >= 0; index--)
                        if (visible.get(index).get() == null || visible.get(index).get() == dialog)
                            visible.remove(index);
                    // Snapshot of focus in the return target's window at detach, so the delayed
                    // check can tell whether anything took focus since.
                    View dialogFocus = returnTo == null ? null : returnTo.getRootView().findFocus();
                    // After 32 ms, focus goes back to returnTo only if nothing, or the same view
                    // as at detach, holds focus. The activity must also still be alive and the
                    // view attached, shown and in a focused window, so focus taken meanwhile is
                    // not stolen.
                    if (owner != null && returnTo != null)
                        owner.getWindow().getDecorView().postDelayed(() -> {
                            View now = returnTo.getRootView().findFocus();
                            if ((now == null || now == dialogFocus) && !owner.isFinishing()
                                    && !owner.isDestroyed() && returnTo.isAttachedToWindow()
                                    && returnTo.isShown() && returnTo.hasWindowFocus()) returnTo.requestFocus();
                        }, 32);
                }
            });
            return dialog;
        }

        /**
         * Styles the window right after the framework shows it, as FullScreenDialog.show does.
         */
        @Override public AlertDialog show() { AlertDialog dialog = super.show(); FullScreenDialog.apply(dialog); return dialog; }
    }
}
