/*
 * Shows a full-screen "who's watching" picker over the UserProfiles store, with a second mode for
 * changing profiles. show() builds the page once, and render() rebuilds the profile cards and
 * notes each time the mode or the data changes. Card clicks go through select, enter and
 * switchViewer to switch the viewer, or to actions() when managing is set. Blocking checks such as
 * authorizeManagement, verifySwitch, setParentPin and setProfilePin run on a single worker thread
 * through background(), and the shared busy flag lets only one run at a time. PIN entry goes
 * through pin() and newPin(), which keep at most one PinPad open in the pad field. show() must run
 * before the other methods, because it assigns dialog, title, subtitle, body, notes and manage.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Full-screen profile picker and local management surface. */
final class ProfilePanel {
    /**
     * Single-method callback that carries async results from Host, from PIN entry and from the
     * two-step newPin flow.
     */
    interface Result<T> { void accept(T value); }

    /**
     * Approval candidate returned by Host.choices: id is the value stored in the approved set, and
     * name is shown and searched in the approvals list.
     */
    static final class Choice {
        final String id;
        final String name;

        Choice(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Household Kids profile offered by Host.familyProfiles: id and household are passed to
     * linkFamily, and id is compared with familyId to spot one already on this TV.
     */
    static final class FamilyChoice {
        final String id;
        final String name;
        final String household;

        FamilyChoice(String id, String name, String household) {
            this.id = id;
            this.name = name;
            this.household = household;
        }
    }

    /**
     * Callbacks into the owning screen; only switchTo, removed and userSettings must be
     * implemented, and the defaults below give a working but reduced panel.
     */
    interface Host {
        void switchTo(String profile);
        /**
         * The default ignores both PINs and just calls switchTo; verifySwitch has already checked
         * them before this is called.
         */
        default void protectedSwitchTo(String profile,
                String parentPin, String profilePin) {
            switchTo(profile);
        }
        /**
         * The default returns an empty list, so the approvals editor only shows its "No entries
         * available" toast.
         */
        default void choices(String kind, Result<List<Choice>> done) {
            done.accept(Collections.<Choice>emptyList());
        }
        default void changed() {}
        /**
         * By default every approvals change is reported as a general change.
         */
        default void approvalsChanged(String profile, String kind) {
            changed();
        }
        void removed(String profile);
        void userSettings();
        default void householdFamily() {}
        /**
         * The default reports failure at once, and addHouseholdChild and family() then show the
         * message in the subtitle.
         */
        default void familyProfiles(Result<List<FamilyChoice>> done,
                Result<String> failed) {
            failed.accept("Refresh Account & Subscription before linking "
                    + "household Kids controls.");
        }
        /**
         * Returning null leaves an approval row without an icon.
         */
        default android.view.View logo(Choice item) { return null; }
    }
    final Activity activity;
    final UserProfiles profiles;
    final Host host;
    /**
     * One thread, so queued PIN checks and profile writes run in order; it is shut down when the
     * panel dialog is dismissed.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor();
    /**
     * The PinPad currently on screen, or null; pin() closes any previous pad, so at most one is
     * tracked at a time.
     */
    private PinPad pad;

    AlertDialog dialog;
    android.widget.LinearLayout body;
    private android.widget.LinearLayout notes;
    private ScrollView viewport;
    private android.widget.TextView title;
    android.widget.TextView subtitle;
    private Button manage;
    /**
     * managing selects the management layout and click behaviour; busy is true while worker or
     * host loading is in flight and makes most entry points return early.
     */
    private boolean managing, busy;

    ProfilePanel(Activity activity, UserProfiles profiles, Host host) {
        this.activity = activity;
        this.profiles = profiles;
        this.host = host;
    }

    /**
     * Builds the page layout and the full-screen dialog once, wires the Back handling and draws
     * the first render; card content is filled in by render().
     */
    void show() {
        android.widget.FrameLayout screen =
                new android.widget.FrameLayout(activity);
        screen.setTag("mg_fullscreen_page");
        screen.setBackgroundColor(CinemaUi.BG);
        android.widget.LinearLayout page = column();
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        screen.addView(page, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        android.widget.TextView logo =
                new android.widget.TextView(activity);
        // The span covers characters 0 to 2, so only "MG" is drawn in gold and the rest uses the
        // TEXT colour set below.
        SpannableString logotype = new SpannableString("MG MEDIA");
        logotype.setSpan(new ForegroundColorSpan(CinemaUi.GOLD),
                0, 2, 0);
        logo.setText(logotype);
        logo.setTextColor(CinemaUi.TEXT);
        logo.setTextSize(15);
        logo.setTypeface(android.graphics.Typeface.DEFAULT, Typeface.BOLD);
        logo.setLetterSpacing(.20f);
        logo.setGravity(Gravity.CENTER);
        CinemaUi.withSymbol(activity, logo, 20);
        page.addView(logo, new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        title = CinemaUi.text(activity, "Who’s watching?", 30, true,
                CinemaUi.TEXT);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(14), 0, dp(4));
        page.addView(title);
        subtitle = CinemaUi.text(activity, "", 14, false, CinemaUi.MUTED);
        subtitle.setGravity(Gravity.CENTER);
        page.addView(subtitle);

        android.widget.HorizontalScrollView scroller =
                new android.widget.HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        scroller.setClipChildren(false);
        viewport = null;
        // Horizontal row of profile cards inside the scroller; render() empties and refills it on
        // every call.
        body = new android.widget.LinearLayout(activity);
        body.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        body.setClipChildren(false);
        body.setClipToPadding(false);
        body.setPadding(dp(24), dp(16), dp(24), dp(8));
        scroller.addView(body);
        android.widget.LinearLayout.LayoutParams rowParams =
                new android.widget.LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(28);
        page.addView(scroller, rowParams);

        notes = column();
        notes.setGravity(Gravity.CENTER_HORIZONTAL);
        // The notes width is the smaller of 760dp and the screen width; at density 2 on a 1920px
        // screen, 760dp is 1520px, so 1520 is used.
        page.addView(notes, new android.widget.LinearLayout.LayoutParams(
                Math.min(dp(760),
                        activity.getResources().getDisplayMetrics()
                                .widthPixels),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        android.widget.LinearLayout controls =
                new android.widget.LinearLayout(activity);
        controls.setGravity(Gravity.CENTER);
        // The same button acts as "Manage profiles" or "Parent PIN", depending on managing; both
        // labels lead to management().
        manage = pill("Manage profiles", this::management);
        controls.addView(manage);
        controls.addView(pill("Kids",
                () -> host.householdFamily()));
        // While managing, Back leaves management mode and redraws instead of closing; otherwise it
        // dismisses the whole panel.
        controls.addView(pill("Back", () -> {
            if (managing) {
                managing = false;
                profiles.endManagement();
                host.changed();
                render();
            } else dialog.dismiss();
        }));
        android.widget.LinearLayout.LayoutParams ctlParams =
                new android.widget.LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        ctlParams.topMargin = dp(26);
        page.addView(controls, ctlParams);
        android.widget.TextView tip = CinemaUi.text(activity, "Hold OK on a "
                + "profile to change it · Profiles are saved on this TV",
                12, false, CinemaUi.DIM);
        tip.setGravity(Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams tipParams =
                new android.widget.LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        tipParams.topMargin = dp(22);
        page.addView(tip, tipParams);

        dialog = new FullScreenDialog.Builder(activity,
                R.style.AppTheme).create();
        // Dismissal ends any management session and interrupts the worker; background callbacks
        // then skip their completion work because they check dialog.isShowing().
        dialog.setOnDismissListener(done -> {
            profiles.endManagement();
            worker.shutdownNow();
        });
        // Only Back pressed while managing is intercepted. Both key events are consumed, but the
        // mode changes only on ACTION_UP, so one press leaves management once and does not also
        // close the dialog.
        dialog.setOnKeyListener((done, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK || !managing) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                managing = false;
                profiles.endManagement();
                host.changed();
                render();
            }
            return true;
        });
        dialog.show();
        dialog.setContentView(screen);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(CinemaUi.BG));
        FullScreenDialog.apply(dialog);
        // The first render happens after the content is attached, so the focus request inside
        // render() lands on a shown view.
        render();
    }

    /**
     * Picks a card caption by priority: owner, then Kids, then PIN-protected adult, then plain
     * adult. For example, note(false, true, true, true) gives "Kids · watching now", because the
     * child flag wins over the PIN flag.
     */
    static String note(boolean owner, boolean child,
            boolean protectedProfile, boolean current) {
        String base = owner ? "Owner"
                : child ? "Kids"
                : protectedProfile ? "Adult · PIN" : "Adult";
        return current ? base + " · watching now" : base;
    }

    /**
     * Rebuilds every card from profiles.list() plus the add tile, updates the headings for the
     * current mode and restores focus. It must run on the UI thread after show().
     */
    private void render() {
        // Cards are recreated on each render, so focus is carried over by tag, for example
        // "profile_42" or "profile_add", rather than by view.
        View retained = dialog.getCurrentFocus();
        String focusedTag = retained != null
                && retained.getTag() instanceof String
                ? (String) retained.getTag() : "";
        title.setText(managing ? "Manage profiles" : "Who’s watching?");
        subtitle.setText(managing ? "Choose a profile to change it"
                : "Watching as " + profiles.activeName());
        manage.setText(managing ? "Parent PIN" : "Manage profiles");
        body.removeAllViews();
        notes.removeAllViews();
        View active = null, first = null;
        List<UserProfiles.Profile> all = profiles.list();
        for (UserProfiles.Profile item : all) {
            boolean current = item.id.equals(profiles.activeId());
            android.widget.LinearLayout card = column();
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);
            card.setClickable(true);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            // This tag is what render() looks up after rebuilding, to put focus back on the same
            // profile.
            card.setTag("profile_" + item.id);
            card.setClipChildren(false);
            android.widget.FrameLayout ringWrap = new android.widget.FrameLayout(activity);
            ringWrap.setPadding(dp(5), dp(5), dp(5), dp(5));
            ringWrap.setBackground(CinemaUi.oval(activity, 0, 0, 0));
            ProfileAvatar image = new ProfileAvatar(activity, item.avatar,
                    item.name, item.child);
            round(image);
            ringWrap.addView(image, new android.widget.FrameLayout.LayoutParams(-1, -1));
            // The lock badge appears only on protected adult profiles; Kids profiles never show
            // it, even when protected.
            if (item.protectedProfile && !item.child) {
                android.widget.TextView lock = CinemaUi.text(activity, "🔒",
                        14, false, CinemaUi.TEXT);
                lock.setGravity(Gravity.CENTER);
                lock.setTag("profile_lock_" + item.id);
                lock.setBackground(CinemaUi.oval(activity, CinemaUi.RAISED,
                        CinemaUi.GOLD, 1.5f));
                ringWrap.addView(lock, new android.widget.FrameLayout.LayoutParams(
                        dp(34), dp(34), Gravity.END | Gravity.BOTTOM));
            }
            card.addView(ringWrap, new android.widget.LinearLayout.LayoutParams(dp(114), dp(114)));
            android.widget.TextView name = CinemaUi.text(activity,
                    item.name, 16, true, CinemaUi.TEXT);
            name.setGravity(Gravity.CENTER);
            name.setMaxLines(1);
            name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            name.setPadding(0, dp(10), 0, 0);
            card.addView(name, new android.widget.LinearLayout.LayoutParams(-1, -2));
            // The profile with id "default" is labelled Owner, and the gold caption marks the
            // active profile.
            android.widget.TextView role = CinemaUi.text(activity,
                    note("default".equals(item.id), item.child,
                            item.protectedProfile, current), 12, false,
                    current ? CinemaUi.GOLD : CinemaUi.MUTED);
            role.setGravity(Gravity.CENTER);
            role.setMaxLines(1);
            card.addView(role, new android.widget.LinearLayout.LayoutParams(-1, -2));
            card.setContentDescription(item.name
                    + (current ? ", current profile" : "")
                    + (item.child ? ", Kids profile" : "")
                    + (managing ? ", manage" : ", select to watch"));
            // managing is read when the click happens: a click opens the action list in management
            // mode and a viewer switch otherwise.
            card.setOnClickListener(v -> {
                if (managing) actions(item); else select(item);
            });
            card.setLongClickable(true);
            // A long press always goes to manageOne, which can enter management mode straight from
            // the picker.
            card.setOnLongClickListener(v -> {
                manageOne(item);
                return true;
            });
            // A focused card gets a gold ring, grows to 108% over 120 ms and turns its name gold;
            // keepRoom is called only on gaining focus.
            card.setOnFocusChangeListener((v, focused) -> {
                ringWrap.setBackground(CinemaUi.oval(activity,
                        0, focused ? CinemaUi.GOLD : 0, focused ? 3 : 0));
                v.animate().scaleX(focused ? 1.08f : 1).scaleY(focused ? 1.08f : 1)
                        .setDuration(120).start();
                if (focused) CinemaUi.keepRoom(v);
                name.setTextColor(focused ? CinemaUi.GOLD : CinemaUi.TEXT);
            });
            body.addView(card, cellSize());
            if (current) active = card;
            if (first == null) first = card;
        }
        // Trailing "add profile" tile, built the same way as a card but with a dashed empty ring.
        android.widget.LinearLayout add = column();
        add.setFocusable(true);
        add.setFocusableInTouchMode(true);
        add.setClickable(true);
        add.setGravity(Gravity.CENTER_HORIZONTAL);
        add.setTag("profile_add");
        add.setContentDescription("Add profile");
        android.widget.FrameLayout add_ring = new android.widget.FrameLayout(activity);
        add_ring.setPadding(dp(5), dp(5), dp(5), dp(5));
        android.view.View dashed = new android.view.View(activity);
        android.graphics.drawable.GradientDrawable dashed_bg =
                new android.graphics.drawable.GradientDrawable();
        dashed_bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        dashed_bg.setColor(CinemaUi.PANEL);
        // The ring stroke is dashed, with dashes 8dp long and 6dp gaps; the focus listener changes
        // only its width and colour.
        dashed_bg.setStroke(dp(2), CinemaUi.DIM, dp(8), dp(6));
        dashed.setBackground(dashed_bg);
        add_ring.addView(dashed, new android.widget.FrameLayout.LayoutParams(-1, -1));
        android.widget.TextView plus = CinemaUi.text(activity, "+", 44,
                false, CinemaUi.MUTED);
        plus.setGravity(Gravity.CENTER);
        add_ring.addView(plus, new android.widget.FrameLayout.LayoutParams(-1, -1));
        add.addView(add_ring, new android.widget.LinearLayout.LayoutParams(dp(114), dp(114)));
        android.widget.TextView add_name = CinemaUi.text(activity,
                managing ? "Create profile" : "Add profile", 16, true,
                CinemaUi.MUTED);
        add_name.setGravity(Gravity.CENTER);
        add_name.setPadding(0, dp(10), 0, 0);
        add.addView(add_name, new android.widget.LinearLayout.LayoutParams(-1, -2));
        android.widget.TextView add_note = CinemaUi.text(activity,
                "Adult or Kids", 12, false, CinemaUi.DIM);
        add_note.setGravity(Gravity.CENTER);
        add.addView(add_note, new android.widget.LinearLayout.LayoutParams(-1, -2));
        // In management mode the tile goes straight to the name dialog and creates an adult
        // profile; in picker mode it goes through addProfile and its PIN checks.
        add.setOnClickListener(v -> {
            if (managing) name(null);
            else addProfile();
        });
        add.setOnFocusChangeListener((v, focused) -> {
            dashed_bg.setStroke(dp(focused ? 3 : 2),
                    focused ? CinemaUi.GOLD : CinemaUi.DIM, dp(8), dp(6));
            plus.setTextColor(focused ? CinemaUi.GOLD : CinemaUi.MUTED);
            add_name.setTextColor(focused ? CinemaUi.TEXT : CinemaUi.MUTED);
            v.animate().scaleX(focused ? 1.08f : 1)
                    .scaleY(focused ? 1.08f : 1).setDuration(120).start();
        });
        // When a Kids profile is active, the add tile appears only in management mode.
        if (!profiles.isChild() || managing) {
            body.addView(add, cellSize());
        }
        if (managing) {
            android.widget.TextView guide = CinemaUi.text(activity,
                    "Kids profiles show only parent-approved channels and "
                            + "categories. Provider ratings are not used. "
                            + "Recordings without an identified approved "
                            + "channel and source stay hidden. Profiles "
                            + "stay on this TV.",
                    13, false, CinemaUi.MUTED);
            guide.setGravity(Gravity.CENTER);
            guide.setPadding(dp(16), dp(14), dp(16), 0);
            notes.addView(guide);
        }
        // Focus order: the previously focused tag if it still exists, then the active profile,
        // then the first card; with no profiles, nothing is focused.
        View preferred = focusedTag.isEmpty()
                ? null : body.findViewWithTag(focusedTag);
        if (preferred != null) preferred.requestFocus();
        else if (active != null) active.requestFocus();
        else if (first != null) first.requestFocus();
    }

    /**
     * Long-press path into editing one profile. With a parent PIN, the PIN is checked on the
     * worker first. Without one, adults enter directly, and a Kids viewer gets no response.
     */
    private void manageOne(UserProfiles.Profile item) {
        if (busy) return;
        if (managing) {
            actions(item);
            return;
        }
        // Enters management mode, redraws, then opens the action list; it runs only after
        // authorization succeeds or when none is needed.
        Runnable open = () -> {
            managing = true;
            render();
            actions(item);
        };
        if (profiles.hasParentPin()) {
            pin("Parent PIN to change " + item.name, "parent", null,
                    pin -> background(
                            () -> profiles.authorizeManagement(pin),
                            open));
        } else if (!profiles.isChild()) {
            open.run();
        }
    }

    /**
     * Lets the host redraw after outside changes; it does nothing before show() or after the panel
     * is dismissed.
     */
    void refresh() {
        if (dialog != null && dialog.isShowing()) render();
    }

    /**
     * Each card is 150dp wide with 10dp on each side, so one card takes 170dp of the horizontal
     * row.
     */
    private android.widget.LinearLayout.LayoutParams cellSize() {
        android.widget.LinearLayout.LayoutParams params =
                new android.widget.LinearLayout.LayoutParams(dp(150),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(10), dp(6), dp(10), dp(6));
        return params;
    }

    /**
     * Clips the view to a rounded rectangle whose radius is half its shorter side. A 104×104
     * avatar (114dp ring minus 5dp padding each side) gets a radius of 52, which makes a circle.
     */
    private static void round(View view) {
        view.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View source,
                    android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, source.getWidth(), source.getHeight(),
                        Math.min(source.getWidth(), source.getHeight()) / 2f);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * Builds a rounded footer button that turns light with gold edging when focused.
     */
    private Button pill(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(22), dp(9), dp(22), dp(9));
        android.graphics.drawable.StateListDrawable bg =
                new android.graphics.drawable.StateListDrawable();
        // The focused state must be added before the empty state set, because StateListDrawable
        // uses the first match and an empty set matches every state.
        bg.addState(new int[]{android.R.attr.state_focused},
                CinemaUi.shape(activity, CinemaUi.TEXT, CinemaUi.GOLD,
                        2, 22));
        bg.addState(new int[0], CinemaUi.shape(activity, CinemaUi.RAISED,
                CinemaUi.LINE, 1, 22));
        button.setBackground(bg);
        // The colour list follows the same order rule: focused text uses the background colour,
        // and all other states use TEXT.
        button.setTextColor(new android.content.res.ColorStateList(
                new int[][]{{android.R.attr.state_focused}, new int[0]},
                new int[]{CinemaUi.BG, CinemaUi.TEXT}));
        android.widget.LinearLayout.LayoutParams params =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        dp(42));
        params.setMargins(dp(6), 0, dp(6), 0);
        button.setLayoutParams(params);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Choosing the active profile just closes the panel. Leaving a Kids profile for an adult one
     * first asks for the parent PIN; other moves pass an empty parent PIN.
     */
    private void select(UserProfiles.Profile item) {
        if (busy) return;
        if (item.id.equals(profiles.activeId())) {
            dialog.dismiss();
            return;
        }
        if (profiles.isChild() && !item.child) {
            pin("Parent PIN to leave the Kids profile", "parent", null,
                    pin -> enter(item, pin));
        } else enter(item, "");
    }

    /**
     * Protected targets need their own profile PIN, entered on a pad showing the target's avatar.
     * Passing item.id lets pin() ask pinLength for the digit count.
     */
    private void enter(UserProfiles.Profile item, String parentPin) {
        if (profiles.targetProtected(item.id)) {
            pin("Enter PIN for " + item.name, item.id,
                    new ProfileAvatar(activity, item.avatar,
                            item.name, item.child),
                    pin -> switchViewer(item.id, parentPin, pin));
        } else {
            switchViewer(item.id, parentPin, "");
        }
    }

    /**
     * verifySwitch runs on the worker and rejects by throwing; only if it returns does the host
     * switch and the panel close. The status text says "Switching profile…" only when no PIN was
     * entered.
     */
    private void switchViewer(String id, String parentPin, String profilePin) {
        background(() -> profiles.verifySwitch(id, parentPin, profilePin),
                () -> {
                    host.protectedSwitchTo(id, parentPin, profilePin);
                    dialog.dismiss();
                }, parentPin.isEmpty() && profilePin.isEmpty()
                ? "Switching profile…" : "Checking PIN…");
    }

    private android.widget.LinearLayout.LayoutParams footerSize() {
        android.widget.LinearLayout.LayoutParams params =
                new android.widget.LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(dp(6), dp(8), dp(6), dp(4));
        return params;
    }

    /**
     * Same PIN gate as manageOne: a parent PIN is checked on the worker, no PIN lets adults
     * continue, and a Kids viewer without a parent PIN gets no response.
     */
    private void addProfile() {
        if (busy) return;
        if (profiles.hasParentPin()) {
            pin("Parent PIN to add a profile", "parent", null,
                    pin -> background(
                            () -> profiles.authorizeManagement(pin),
                            this::addProfileKind));
        } else if (!profiles.isChild()) {
            addProfileKind();
        }
    }

    /**
     * Switches to management mode before offering the kind of profile, so the picker behind the
     * chooser already shows management layout.
     */
    private void addProfileKind() {
        managing = true;
        render();
        FullScreenDialog.show(new FullScreenDialog.Builder(activity)
                .setTitle("Add a profile")
                .setItems(new String[]{
                        "Adult profile on this TV",
                        "Kids profile from household"
                }, (done, choice) -> {
                    // Index 0 is the adult entry and goes to the name dialog. The household Kids
                    // entry needs a parent PIN, so one is set first (entered twice, saved on the
                    // worker) when none exists.
                    if (choice == 0) name(null);
                    else if (profiles.hasParentPin()) {
                        addHouseholdChild();
                    } else newPin("Set a parent PIN to protect "
                            + "Kids profiles", pin -> background(
                            () -> profiles.setParentPin(pin),
                            this::addHouseholdChild));
                })
                .setNegativeButton("Back", null)
                .create());
    }

    /**
     * Asks the host for household Kids profiles and lets the user bring one onto this TV as a
     * local linked Kids profile. busy stays set until one of the two host callbacks runs.
     */
    private void addHouseholdChild() {
        if (busy) return;
        busy = true;
        subtitle.setText("Loading household Kids profiles…");
        host.familyProfiles(choices -> {
            busy = false;
            // The host may answer after the panel has closed; in that case the result is dropped.
            if (!dialog.isShowing()) return;
            if (choices.isEmpty()) {
                FullScreenDialog.show(new FullScreenDialog.Builder(activity)
                        .setTitle("Create a household Kids profile first")
                        .setMessage("Open Kids access to create the "
                                + "profile. Then use Add Profile again to "
                                + "bring it onto this TV. Its approvals, "
                                + "schedule and daily allowance are shared "
                                + "with your household.")
                        .setPositiveButton("Open Kids access",
                                (done, value) -> host.householdFamily())
                        .setNegativeButton("Back", null)
                        .create());
                return;
            }
            // names is built in the same order as choices, so the picked index maps straight back
            // to its FamilyChoice.
            String[] names = new String[choices.size()];
            for (int index = 0; index < names.length; index++) {
                names[index] = choices.get(index).name;
            }
            FullScreenDialog.show(new FullScreenDialog.Builder(activity)
                    .setTitle("Choose a household Kids profile")
                    .setItems(names, (done, index) -> attempt(() -> {
                        FamilyChoice choice = choices.get(index);
                        // Refuses a household profile that some local profile is already linked
                        // to, comparing by household profile id.
                        for (UserProfiles.Profile existing : profiles.list()) {
                            if (profiles.familyId(existing.id).equals(choice.id)) {
                                subtitle.setText("This household profile "
                                        + "is already on this TV.");
                                return;
                            }
                        }
                        // The new local profile is created under the household name, marked as
                        // Kids and then linked; approvalsChanged tells the host its rules now come
                        // from the household.
                        String local = profiles.create(choice.name);
                        profiles.setChild(local, true);
                        profiles.linkFamily(
                                local, choice.household, choice.id);
                        host.approvalsChanged(local, "family");
                        render();
                    }))
                    .setNegativeButton("Back", null)
                    .create());
        }, message -> {
            busy = false;
            if (dialog.isShowing()) subtitle.setText(message);
        });
    }

    /**
     * Acts by state. While managing, the button reads "Parent PIN" and sets a new parent PIN
     * through the two-step entry. Outside management it asks for the existing parent PIN, or
     * enters management directly when there is none.
     */
    private void management() {
        if (busy) return;
        if (managing) {
            newPin("Parent PIN", pin -> background(
                    () -> profiles.setParentPin(pin),
                    this::render));
        } else if (profiles.hasParentPin()) {
            pin("Parent PIN to manage profiles", "parent", null,
                    pin -> background(
                            () -> profiles.authorizeManagement(pin),
                            () -> {
                                managing = true;
                                render();
                            }));
        } else {
            managing = true;
            render();
        }
    }

    /**
     * values runs parallel to the shown labels, so picking "Fox" (index 2) stores "fox" as the
     * avatar key.
     */
    private void avatar(UserProfiles.Profile item) {
        final String[] values = {"mountain", "ocean", "fox", "initials"};
        FullScreenDialog.show(new FullScreenDialog.Builder(activity)
                .setTitle("Avatar · " + item.name)
                .setItems(new String[]{"Mountain", "Ocean", "Fox", "Initials"},
                        (done, index) -> attempt(() -> {
                            profiles.setAvatar(item.id, values[index]);
                            render();
                        }))
                .setNegativeButton("Cancel", null)
                .create());
    }

    /**
     * Links an existing local profile to a household Kids profile, after a confirmation that lists
     * what the link adds. It uses the same busy and dismissal rules as addHouseholdChild.
     */
    private void family(UserProfiles.Profile item) {
        if (busy) return;
        busy = true;
        subtitle.setText("Loading household Kids profiles…");
        host.familyProfiles(choices -> {
            busy = false;
            if (!dialog.isShowing()) return;
            if (choices.isEmpty()) {
                subtitle.setText("Create a Kids profile in Manage Kids "
                        + "Access on your account page first.");
                return;
            }
            String[] titles = new String[choices.size()];
            for (int index = 0; index < titles.length; index++) {
                titles[index] = choices.get(index).name;
            }
            FullScreenDialog.show(new FullScreenDialog.Builder(activity)
                    .setTitle("Link " + item.name
                            + " to household controls")
                    .setItems(titles, (done, index) -> {
                        FamilyChoice choice = choices.get(index);
                        FullScreenDialog.show(
                                new FullScreenDialog.Builder(activity)
                                        .setTitle("Use " + choice.name
                                                + " household controls?")
                                        .setMessage("Your saved local "
                                                + "lists and approvals are "
                                                + "retained. Household "
                                                + "approval, viewing "
                                                + "schedules and shared "
                                                + "daily limits also "
                                                + "apply. A parent can "
                                                + "manage these from the "
                                                + "account page.")
                                        .setPositiveButton("Link profile",
                                                (confirmed, value) -> attempt(() -> {
                                                    profiles.linkFamily(
                                                            item.id,
                                                            choice.household,
                                                            choice.id);
                                                    host.approvalsChanged(item.id, "family");
                                                    render();
                                                }))
                                        .setNegativeButton("Cancel", null)
                                        .create());
                    })
                    .setNegativeButton("Cancel", null)
                    .create());
        }, message -> {
            busy = false;
            if (dialog.isShowing()) subtitle.setText(message);
        });
    }

    /**
     * Builds the action list for one profile from its flags, then dispatches on the picked label
     * text, not its index.
     */
    private void actions(UserProfiles.Profile item) {
        List<String> labels = new ArrayList<>(Arrays.asList(
                "Rename profile", "Change avatar",
                item.child ? "Make adult profile" : "Make child profile",
                item.protectedProfile ? "Change profile PIN" : "Set profile PIN"));
        // Removing a PIN is offered only when the profile is protected; Kids profiles also get the
        // approval and household entries.
        if (item.protectedProfile) labels.add("Remove profile PIN");
        if (item.child) labels.addAll(Arrays.asList(
                "Approved channels",
                "Approved movie categories",
                "Approved series categories", "Household Kids controls",
                "Manage household requests & limits"));
        // The owner profile and the active profile cannot be removed from here.
        if (!item.id.equals("default")
                && !item.id.equals(profiles.activeId())) {
            labels.add("Remove profile");
        }
        FullScreenDialog.show(new FullScreenDialog.Builder(activity)
                .setTitle(item.name)
                .setItems(labels.toArray(new String[0]), (done, index) -> {
                    String label = labels.get(index);
                    // Check order matters: "Remove profile PIN" is tested before the
                    // contains("profile PIN") branch, which would also match it, and "Remove
                    // profile" matches no test and reaches the final else.
                    if (label.startsWith("Rename")) name(item);
                    else if (label.equals("Change avatar")) avatar(item);
                    else if (label.startsWith("Make")) {
                        // Changing a profile's kind requires a parent PIN; when none exists, one
                        // is set first, and the profile is marked as child in the same worker
                        // task.
                        if (!profiles.hasParentPin()) {
                            newPin("Set parent PIN first", pin ->
                                    background(() -> { profiles.setParentPin(pin);
                                        profiles.setChild(item.id, true); },
                                            this::render));
                            return;
                        }
                        attempt(() -> { profiles.setChild(item.id,
                                !item.child); render(); });
                    } else if (label.equals("Remove profile PIN")) {
                        attempt(() -> { profiles.setProfilePin(item.id, "");
                            render(); });
                    } else if (label.contains("profile PIN")) {
                        // Setting or changing a profile PIN also requires an existing parent PIN;
                        // otherwise only a toast is shown.
                        if (!profiles.hasParentPin()) {
                            Toast.makeText(activity,
                                    "Set a parent PIN first using Manage Profiles.",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        newPin("Profile PIN · " + item.name, pin ->
                                background(() -> profiles.setProfilePin(
                                item.id, pin), this::render));
                    } else if (label.equals("Household Kids controls")) {
                        family(item);
                    } else if (label.equals("Manage household requests & limits")) {
                        host.householdFamily();
                    } else if (label.startsWith("Approved")) {
                        // Maps the label to the approvals kind: "Approved channels" gives
                        // "channels", the movie entry gives "movies" and the rest give "series".
                        approvals(item, label.equals("Approved channels")
                                ? "channels"
                                : label.contains("movie")
                                ? "movies" : "series");
                    } else {
                        // Removal needs a second confirmation; the removal itself is done by
                        // host.removed, then the cards are redrawn.
                        CinemaUi.confirm(activity,
                                "Remove " + item.name + "?")
                                .icon("trash")
                                .message("This profile's lists, "
                                        + "favorites and watch progress are "
                                        + "removed.")
                                .keep("Recordings and TV sources stay")
                                .keep("Other profiles are not changed")
                                .buttons("Cancel", "Remove")
                                .onAction(() -> attempt(() -> {
                                    host.removed(item.id);
                                    render();
                                })).show();
                    }
                })
                .setNegativeButton("Back", null)
                .create());
    }

    /**
     * Loads the host's candidates for one kind and opens a searchable multi-select editor. Ids are
     * toggled in the set returned by profiles.approved and are saved with profiles.approve only
     * when Save is pressed.
     */
    private void approvals(UserProfiles.Profile item, String kind) {
        subtitle.setText("Loading available " + kind + "…");
        host.choices(kind, choices -> {
            if (!dialog.isShowing()) return;
            subtitle.setText("Watching as " + profiles.activeName()
                    + " · saved on this device");
            if (choices.isEmpty()) {
                Toast.makeText(activity,
                        "No entries available. Connect a source or retry "
                                + "when it is available.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            Set<String> chosen = profiles.approved(item.id, kind);
            // This local body is the form's own column and hides the panel's body field inside
            // this callback.
            android.widget.LinearLayout body = column();
            body.setPadding(dp(16), dp(12), dp(16), dp(12));
            body.addView(label("Approve " + kind + " · " + item.name,
                    22, true));
            EditText filter = new EditText(activity);
            filter.setSingleLine();
            filter.setHint("Search " + kind);
            SearchKeyboard.bind(activity, filter,
                    "Search approvals");
            body.addView(filter);
            ListView entries = new ListView(activity);
            entries.setChoiceMode(android.widget.ListView.CHOICE_MODE_MULTIPLE);
            body.addView(entries, new android.widget.LinearLayout.LayoutParams(
                    -1, 0, 1));
            List<Choice> visible = new ArrayList<>();
            // Rebuilds the visible list with a case-insensitive substring match. Query "news"
            // keeps "BBC News" and drops "Sport", and an empty query keeps everything. Rows and
            // positions always follow visible.
            Runnable render = () -> {
                visible.clear();
                String query = filter.getText().toString().trim()
                        .toLowerCase(Locale.ROOT);
                List<String> labels = new ArrayList<>();
                for (Choice choice : choices) {
                    if (choice.name.toLowerCase(Locale.ROOT).contains(query)) {
                        visible.add(choice);
                        labels.add(choice.name);
                    }
                }
                entries.setAdapter(new android.widget.ArrayAdapter<String>(activity,
                        android.R.layout.simple_list_item_multiple_choice,
                        labels) {
                    @Override
                    public View getView(int position, View reuse,
                            ViewGroup parent) {
                        // Passing null instead of the recycled view makes a new CheckedTextView on
                        // each call, which is then wrapped with the optional logo.
                        CheckedTextView row = (CheckedTextView) super.getView(position, null, parent);
                        row.setTextColor(0xfff5f2ea);
                        row.setTextSize(18);
                        row.setChecked(chosen.contains(visible.get(position).id));
                        android.widget.LinearLayout line = new android.widget.LinearLayout(activity);
                        line.setGravity(Gravity.CENTER_VERTICAL);
                        line.setPadding(dp(8), dp(4), dp(8), dp(4));
                        line.setBackground(activity.getDrawable(R.drawable.mg_focus));
                        android.view.View icon = host.logo(visible.get(position));
                        if (icon != null) {
                            line.addView(icon, new android.widget.LinearLayout.LayoutParams(dp(54), dp(44)));
                        }
                        // The inner row is not focusable, so D-pad focus stays on the ListView
                        // item.
                        row.setFocusable(false);
                        line.addView(row, new android.widget.LinearLayout.LayoutParams(0, dp(54), 1));
                        line.setContentDescription(visible.get(position).name
                                + (row.isChecked()
                                ? ", approved" : ", not approved"));
                        return line;
                    }
                });
                // The new adapter has no checked state, so each visible position is re-checked
                // against the chosen ids.
                for (int position = 0; position < visible.size(); position++) {
                    entries.setItemChecked(position,
                            chosen.contains(visible.get(position).id));
                }
            };
            // A click toggles the id, rebuilds the filtered list, then selects the same position
            // again so focus does not jump to the top.
            entries.setOnItemClickListener((parent, view, position, id) -> {
                String value = visible.get(position).id;
                if (chosen.contains(value)) chosen.remove(value);
                else chosen.add(value);
                render.run();
                entries.setSelection(position);
            });
            // Every edit to the search text filters the list again at once.
            filter.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a,
                        int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a,
                        int b, int c) { render.run(); }
                @Override public void afterTextChanged(Editable value) {}
            });
            AlertDialog form = new FullScreenDialog.Builder(
                    activity, R.style.AppTheme).create();
            android.widget.LinearLayout actions = new android.widget.LinearLayout(activity);
            actions.addView(button("Save", () -> attempt(() -> {
                profiles.approve(item.id, kind, chosen);
                host.approvalsChanged(item.id, kind);
                form.dismiss();
            })), new android.widget.LinearLayout.LayoutParams(0, -2, 1));
            actions.addView(button("Clear all", () -> { chosen.clear();
                render.run(); }),
                    new android.widget.LinearLayout.LayoutParams(0, -2, 1));
            actions.addView(button("Cancel", form::dismiss),
                    new android.widget.LinearLayout.LayoutParams(0, -2, 1));
            body.addView(actions);
            // Generated ids let the explicit focus links below point the list at the search box
            // above and the Save button below.
            entries.setId(View.generateViewId());
            filter.setId(View.generateViewId());
            View save = actions.getChildAt(0);
            save.setId(View.generateViewId());
            entries.setNextFocusUpId(filter.getId());
            entries.setNextFocusDownId(save.getId());
            for (int index = 0; index < actions.getChildCount(); index++) {
                actions.getChildAt(index)
                        .setNextFocusUpId(entries.getId());
            }
            // The D-pad leaves the list at its edges: Down on the last row or an empty list moves
            // to Save, and Up on the first row, or with nothing selected (position -1), moves to
            // the search box.
            entries.setOnKeyListener((view, code, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (code == KeyEvent.KEYCODE_DPAD_DOWN
                        && (entries.getSelectedItemPosition()
                        >= entries.getCount() - 1
                        || entries.getCount() == 0)) {
                    save.requestFocus();
                    return true;
                }
                if (code == KeyEvent.KEYCODE_DPAD_UP
                        && entries.getSelectedItemPosition() <= 0) {
                    filter.requestFocus();
                    return true;
                }
                return false;
            });
            // The form is shown before its content is set, and the list is filled and focused only
            // after both steps.
            form.show();
            form.setContentView(body);
            FullScreenDialog.apply(form);
            render.run();
            entries.requestFocus();
        });
    }

    /**
     * Opens a PIN pad and reports each valid entry through done. Pass profile null when a new PIN
     * is being chosen; otherwise the stored length of that profile's PIN is shown to the pad. The
     * pad closes itself only when done started no background check and raised no error.
     */
    private void pin(String title, String profile, View owner,
            Result<String> done) {
        if (pad != null) pad.close();
        int existing = profile == null ? 0 : profiles.pinLength(profile);
        // The one-element array lets the close callback compare pad against this pad, which is
        // assigned only after PinPad.show returns.
        PinPad[] mine = new PinPad[1];
        mine[0] = PinPad.show(activity, title,
                profile == null
                        ? "Choose 4 to 8 digits, then press ✓"
                        : existing > 0 ? "" : "Press ✓ when you're done",
                existing, owner, (value, current) -> {
                    try {
                        ProfilePin.validate(value);
                    } catch (IllegalArgumentException error) {
                        current.fail(error.getMessage());
                        return;
                    }
                    done.accept(value);
                    // If done opened another pad, started a worker check or showed an error, this
                    // pad is left alone. Background completion then closes it, or a later fail()
                    // reports on it.
                    if (pad == current && !busy && !current.showingError()) {
                        current.close();
                        pad = null;
                    }
                }, () -> {
                    // On close, pad is cleared only if it still points at this pad, so a newer pad
                    // opened meanwhile stays tracked.
                    if (pad == mine[0]) pad = null;
                });
        pad = mine[0];
    }

    private void legacyPin(String title, Result<String> done) {
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setId(View.generateViewId());
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(8)});
        input.setTextColor(CinemaUi.TEXT);
        input.setHintTextColor(CinemaUi.DIM);
        input.setHint("PIN");
        input.setTextSize(18);
        input.setLetterSpacing(.30f);
        input.setPadding(dp(14), 0, dp(14), 0);
        input.setMinHeight(dp(46));
        android.graphics.drawable.StateListDrawable box =
                new android.graphics.drawable.StateListDrawable();
        box.addState(new int[]{android.R.attr.state_focused},
                CinemaUi.shape(activity, CinemaUi.RAISED, CinemaUi.GOLD,
                        2, 10));
        box.addState(new int[0], CinemaUi.shape(activity, CinemaUi.BG,
                CinemaUi.LINE, 1, 10));
        input.setBackground(box);
        SearchKeyboard.bind(activity, input, title);
        CinemaUi.Confirm[] dialog = new CinemaUi.Confirm[1];
        dialog[0] = CinemaUi.confirm(activity, title)
                .icon("lock")
                .message("Enter the PIN with the remote. Press OK on "
                        + "the box to type.")
                .extra(input)
                .buttons("Cancel", "Continue")
                .onActionCheck(() -> {
                    try {
                        String value = input.getText().toString();
                        ProfilePin.validate(value);
                        input.setText("");
                        dialog[0].dialog.dismiss();
                        done.accept(value);
                        return false;
                    } catch (IllegalArgumentException
                            | IllegalStateException error) {
                        dialog[0].say(error.getMessage());
                        return false;
                    }
                });
        dialog[0].show();
    }

    /**
     * Asks for a new PIN twice. The confirm pad replaces the first one, and on mismatch it stays
     * open with an error, so each retry is compared with the same first value.
     */
    private void newPin(String title, Result<String> done) {
        pin(title, null, null, first -> pin("Confirm " + title, null, null,
                second -> {
                    if (!first.equals(second)) {
                        if (pad != null && pad.isShowing()) {
                            pad.fail("PINs didn't match. Enter it again.");
                        } else {
                            Toast.makeText(activity,
                                    "PINs did not match. Try again.",
                                    Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    done.accept(first);
                }));
    }

    /**
     * Uses "Checking PIN…" as the subtitle status while the work runs.
     */
    private void background(Runnable work, Runnable complete) {
        background(work, complete, "Checking PIN…");
    }

    /**
     * Runs work on the worker and, if it returns, clears busy, closes the open pad and runs
     * complete through attempt, but only while the panel is showing. A RuntimeException from work
     * restores the subtitle and shows its message on the open pad, or as a toast. A second call
     * while busy only tells the open pad to wait.
     */
    private void background(Runnable work, Runnable complete, String status) {
        if (busy) {
            if (pad != null && pad.isShowing()) {
                pad.fail("Still checking. Try again in a moment.");
            }
            return;
        }
        busy = true;
        subtitle.setText(status);
        worker.execute(() -> {
            try {
                work.run();
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (pad != null) {
                        pad.close();
                        pad = null;
                    }
                    if (dialog.isShowing()) attempt(complete);
                });
            } catch (RuntimeException error) {
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (dialog.isShowing()) {
                        subtitle.setText("Watching as "
                                + profiles.activeName());
                    }
                    if (pad != null && pad.isShowing()) {
                        pad.fail(error.getMessage());
                    } else if (dialog.isShowing()) {
                        Toast.makeText(activity, error.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Create or rename dialog, with names capped at 40 characters by the input filter.
     */
    private void name(UserProfiles.Profile existing) {
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        input.setText(existing == null ? "" : existing.name);
        SearchKeyboard.bind(activity, input, "Profile name");
        AlertDialog dialog = new FullScreenDialog.Builder(activity)
                .setTitle(existing == null ? "Create profile" : "Rename profile")
                .setView(input)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        FullScreenDialog.show(dialog);
        // The Save listener is attached to the button after the dialog is shown, which replaces
        // the default close-on-click; a rejected name then shows a toast and leaves the dialog
        // open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> attempt(() -> { if (existing == null) profiles.create(input.getText().toString());
            else profiles.rename(existing.id, input.getText().toString());
            dialog.dismiss();
            render(); }));
        input.requestFocus();
    }

    /**
     * Turns IllegalArgumentException and IllegalStateException into a long toast with their
     * message; any other exception still propagates.
     */
    private void attempt(Runnable action) {
        try {
            action.run();
        } catch (IllegalArgumentException | IllegalStateException error) {
            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private android.widget.LinearLayout column() {
        android.widget.LinearLayout layout = new android.widget.LinearLayout(activity);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        return layout;
    }

    private android.widget.TextView label(String text, int size, boolean strong) {
        android.widget.TextView view = new android.widget.TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        // Headings use a gold tint and body labels a pale grey, written as fixed ARGB values here.
        view.setTextColor(strong ? 0xffe1b853 : 0xffdce4ee);
        if (strong) view.setTypeface(android.graphics.Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(4), 0, dp(6));
        return view;
    }

    /**
     * Form button that fills its slot, is at least 48dp tall and uses the shared mg_focus
     * background to show focus.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(0xfff5f2ea);
        button.setBackground(activity.getDrawable(R.drawable.mg_focus));
        button.setMinHeight(dp(48));
        button.setPadding(dp(8), dp(6), dp(8), dp(6));
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                -1, -2);
        params.setMargins(dp(3), dp(3), dp(3), dp(3));
        button.setLayoutParams(params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Converts dp to pixels using the screen density and rounds to the nearest pixel; at density
     * 1.5, dp(114) is 171.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
