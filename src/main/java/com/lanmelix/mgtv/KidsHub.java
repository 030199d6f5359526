/*
 * Runs a parent-only settings screen for child profiles on a TV. A full-screen dialog first asks
 * the server whether the household has a parent PIN, then either asks for it or creates it, and
 * keeps the authorization string returned for every later write. After unlock, local-only child
 * profiles are uploaded, the household's profiles are synced into UserProfiles, and the overview
 * rows are stored in kids. render draws those rows as a list of cards or, when openId is set, as
 * one child's detail page. Age, limit and channel edits are posted at once through change, while
 * bedtime steps collect in pending and go out 900 ms after the last key press. Every network call
 * goes through background, which runs on a new thread and delivers its result on the main looper
 * only while the dialog is still showing.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parent hub for Kids: unlock with the parent PIN, then see every child,
 * change their age, limit, bedtime and channels, and add or remove a child.
 *
 * <p>Every change is sent to the household with the authorization returned by
 * the unlock.</p>
 */
final class KidsHub {
    /**
     * Callbacks into the owning screen: the profile store, removal of a local profile, the live
     * channel list, and a notice that profiles changed. liveCategories entries are read as a
     * channel id, a tab and a category name.
     */
    interface Host {
        UserProfiles profiles();

        void removeLocal(String profileId);

        List<String> liveCategories();

        void changed();
    }

    /**
     * The order here is the order of the age chips on the detail page and of the cards in
     * chooseAge. "kids" is also the fallback whenever a child has no age.
     */
    static final String[] AGE_KEYS = {"little", "kids", "teens"};
    /**
     * Daily minutes offered as chips. 1440 is a whole day, and card treats any limit of 1440 or
     * more as no limit.
     */
    static final int[] LIMITS = {30, 60, 120, 180, 1440};

    final Activity activity;
    final Host host;
    final UserProfiles profiles;
    /**
     * All UI updates and the delayed bedtime save run on this handler, so
     * removeCallbacksAndMessages on dismiss clears both kinds of work.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private LinearLayout body;
    private TextView status;
    private PhoneLinkQr phoneLink;
    /**
     * Empty means locked. flushSettings sends nothing while it is empty, and the PIN pads' cancel
     * callbacks close the hub only while it is empty.
     */
    private String authorization = "";
    /**
     * The account id read from "me" after unlock, passed to syncHouseholdKids to tag the synced
     * children.
     */
    private String household = "";
    /**
     * Overview rows from the server, one per child, with id, name, age, dailyMinutes, leftMinutes,
     * bedtimeMinute and related fields. reload replaces the whole array; save replaces one row.
     */
    private JSONArray kids = new JSONArray();
    /** The child shown on the detail view; null while the list is on screen. */
    private String openId = null;
    /**
     * A single Runnable instance, so that removeCallbacks can cancel an earlier postDelayed of the
     * same save.
     */
    private final Runnable saveLater = this::flushSettings;
    /**
     * The batched bedtime request for one child: profile and timeZone plus every queued key. It is
     * null when nothing is waiting.
     */
    private JSONObject pending = null;

    private KidsHub(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        this.profiles = host.profiles();
    }

    /**
     * Builds the page, wires the dismiss and back-key handling, shows a status line, then starts
     * the PIN check. The returned hub lets the caller check showing().
     */
    static KidsHub show(Activity activity, Host host) {
        KidsHub hub = new KidsHub(activity, host);
        FrameLayout screen = CinemaUi.screen(activity, false);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        screen.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // Centre the column when it is shorter than the screen.
        FrameLayout centering = new FrameLayout(activity);
        // The centering frame is full width with wrap-content height. Together with
        // setFillViewport this lets the CENTER gravity of the column take effect when the content
        // is short.
        scroll.addView(centering, new ViewGroup.LayoutParams(-1, -2));
        hub.body = new LinearLayout(activity);
        hub.body.setOrientation(LinearLayout.VERTICAL);
        // The column is 90% of the screen width, capped at dp(1000). For example, on a 1280 px
        // wide screen 0.9 gives 1152 px, which is used whenever dp(1000) is larger.
        int width = Math.min((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f),
                CinemaUi.dp(activity, 1000));
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(width, -2, Gravity.CENTER);
        place.topMargin = CinemaUi.dp(activity, 36);
        place.bottomMargin = CinemaUi.dp(activity, 24);
        centering.addView(hub.body, place);
        hub.dialog = CinemaUi.page(activity, screen, false);
        // The queued bedtime is flushed before the pending callbacks are removed. Otherwise
        // removing callbacks would cancel the timer and the change would be lost. Its reply is
        // ignored because background drops results once the dialog is gone.
        hub.dialog.setOnDismissListener(d -> {
            // Send any queued bedtime before closing.
            hub.flushSettings();
            hub.main.removeCallbacksAndMessages(null);
            if (hub.phoneLink != null) hub.phoneLink.stop();
            hub.profiles.endManagement();
        });
        // On a child's page, Back returns to the list on key-up. The key-down is consumed as well,
        // by the return below, so the dialog does not close on it. On the list nothing is consumed
        // and the dialog handles Back itself.
        hub.dialog.setOnKeyListener((d, code, event) -> {
            if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                    && hub.openId != null) {
                hub.openId = null;
                hub.render();
                return true;
            }
            return code == KeyEvent.KEYCODE_BACK && hub.openId != null;
        });
        // Shown before start so the screen has a status line while the first request is in flight.
        hub.message("Kids", "Checking your household…");
        hub.start();
        return hub;
    }

    boolean showing() {
        return dialog != null && dialog.isShowing();
    }

    /** Read the household PIN state, then ask for the PIN or create one. */
    private void start() {
        // The reply's pinSet flag chooses between unlocking and creating a PIN. An error
        // mentioning "Pair this TV" gets a pairing hint; any other error is shown after a general
        // update note.
        background(() -> HouseholdClient.get(activity).request("kids/status", null), status -> {
            if (status.optBoolean("pinSet")) askPin();
            else createPin();
        }, error -> message("Kids", error.contains("Pair this TV")
                ? "Pair this TV with your Lumen account first (Settings › Account)."
                : "Kids needs the latest Lumen account update. " + error));
    }

    /** The parent PIN's length: the household's if known, else the local one. */
    private int knownLength() {
        // A stored length of 0 means the household PIN length was never saved on this TV, so the
        // local profile's PIN length is used instead. The value is passed to PinPad as the
        // expected length.
        SharedPreferences prefs = activity.getSharedPreferences("mgtv_standalone", android.content.Context.MODE_PRIVATE);
        int shared = prefs.getInt("household_parent_pin_len", 0);
        return shared > 0 ? shared : profiles.pinLength("parent");
    }

    private void askPin() {
        // Each entered PIN goes to family/parent/unlock. On success the returned authorization is
        // kept, the PIN is adopted locally, the pad closes and the household data loads. A server
        // error containing "Incorrect" becomes a retry hint on the pad. Cancelling closes the hub
        // only if no authorization is held, for example on first entry or after a PIN error
        // cleared it.
        PinPad.show(activity, "Parent PIN",
                "Forgot it? Set a new one in Lumen on your phone, or at accounts.lumen.example.",
                knownLength(), null, (pin, pad) -> background(() -> HouseholdClient.get(activity).request(
                "family/parent/unlock", new JSONObject().put("pin", pin)), data -> {
            authorization = data.optString("authorization");
            adopt(pin);
            pad.close();
            afterUnlock();
        }, error -> pad.fail(error.contains("Incorrect") ? "That PIN didn't match. Try again." : error)),
                () -> { if (authorization.isEmpty()) dialog.dismiss(); });
    }

    private void createPin() {
        // Two routes. With a local parent PIN, the entry is checked against it and then sent as
        // the household PIN in one step. Without one, a new PIN is entered twice and both entries
        // must match. The length hint is 0 when no PIN is known.
        boolean hadLocal = profiles.hasParentPin();
        PinPad.show(activity, hadLocal ? "Enter your parent PIN" : "Create a parent PIN",
                hadLocal ? "It becomes the one parent PIN for every TV and phone."
                        : "4 to 8 digits. You'll use it to leave a Kids profile and change Kids settings.",
                hadLocal ? profiles.pinLength("parent") : 0, null, (pin, pad) -> {
            if (hadLocal) {
                try {
                    // A mismatch surfaces as a RuntimeException, whose message is shown on the
                    // pad, and nothing is sent to the server.
                    profiles.authorizeManagement(pin);
                } catch (RuntimeException wrong) {
                    pad.fail(wrong.getMessage());
                    return;
                }
                setupPin(pin, pad);
                return;
            }
            // The first pad closes before the confirmation pad opens. Cancelling the confirmation
            // pad closes the whole hub, whatever the authorization state.
            pad.close();
            PinPad.show(activity, "Enter the same PIN again", "", pin.length(), null, (again, confirm) -> {
                if (!again.equals(pin)) {
                    confirm.fail("The PINs didn't match. Try again.");
                    return;
                }
                setupPin(pin, confirm);
            }, () -> dialog.dismiss());
        }, () -> { if (authorization.isEmpty()) dialog.dismiss(); });
    }

    /**
     * kids/setup-pin sets the household PIN and returns an authorization, just as unlock does. A
     * failure is shown on the pad that is still open, so the parent can retry.
     */
    private void setupPin(String pin, PinPad pad) {
        background(() -> HouseholdClient.get(activity).request("kids/setup-pin",
                new JSONObject().put("pin", pin)), data -> {
            authorization = data.optString("authorization");
            adopt(pin);
            pad.close();
            afterUnlock();
        }, pad::fail);
    }

    /**
     * Makes the PIN the local parent PIN and stores its length, which knownLength reads on later
     * unlocks.
     */
    private void adopt(String pin) {
        profiles.adoptHouseholdPin(pin);
        activity.getSharedPreferences("mgtv_standalone", android.content.Context.MODE_PRIVATE).edit()
                .putInt("household_parent_pin_len", pin.length()).apply();
    }

    /**
     * Creates a household Kids profile for every local-only child profile, carrying
     * over the categories of its approved channels, then loads the household's
     * profiles and the Kids overview.
     */
    private void afterUnlock() {
        message("Kids", "Loading your Kids…");
        // The local profiles and their approved channel categories are read here on the main
        // thread. Only these copied lists are used inside the worker below.
        List<String[]> localOnly = new ArrayList<>();  // [id, name]
        for (UserProfiles.Profile profile : profiles.list()) {
            // A child profile counts as local-only when it has no household family id yet.
            if (profile.child && profiles.familyId(profile.id).isEmpty()) {
                localOnly.add(new String[]{profile.id, profile.name});
            }
        }
        Map<String, List<String>> remember = new HashMap<>();
        for (String[] p : localOnly) {
            remember.put(p[0], categoriesOf(profiles.approved(p[0], "channels")));
        }
        background(() -> {
            HouseholdClient api = HouseholdClient.get(activity);
            // A reply without an account object throws here, which fails the whole load and shows
            // the error message.
            String account = api.request("me", null).getJSONObject("account").getString("id");
            for (String[] p : localOnly) {
                try {
                    // Each migrated child is created with age "kids" and the TV's time zone. Its
                    // remembered categories are sent in a second request only when there are any.
                    JSONObject made = api.request("kids/profile", new JSONObject()
                            .put("name", p[1]).put("age", "kids")
                            .put("timeZone", TimeZone.getDefault().getID()), authorization);
                    List<String> kept = remember.get(p[0]);
                    if (kept != null && !kept.isEmpty()) {
                        api.request("kids/settings", new JSONObject()
                                .put("profile", made.getJSONObject("profile").getString("id"))
                                .put("categories", new JSONArray(kept)), authorization);
                    }
                } catch (Exception e) {
                    // One child failing to migrate must not hide the rest.
                }
            }
            // Both lists are fetched after the migration loop, so children created above appear in
            // both. Only the overview request carries the authorization.
            JSONObject profiles = api.request("family/profiles", null);
            JSONObject overview = api.request("kids/overview", null, authorization);
            return new JSONObject()
                    .put("household", account)
                    .put("profiles", profiles.getJSONArray("profiles"))
                    .put("overview", overview.getJSONArray("profiles"));
        }, data -> {
            household = data.optString("household");
            // Only rows whose kind is "kids" are passed on, as [id, name] pairs, to
            // syncHouseholdKids.
            List<String[]> remote = new ArrayList<>();
            JSONArray rows = data.optJSONArray("profiles");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null && "kids".equals(row.optString("kind")))
                    remote.add(new String[]{row.optString("id"), row.optString("name")});
            }
            profiles.syncHouseholdKids(household, remote);
            // A reply without the overview array becomes an empty list, so the list page shows
            // only the "Add a child" card.
            kids = data.optJSONArray("overview");
            if (kids == null) kids = new JSONArray();
            host.changed();
            render();
        }, error -> message("Kids", error));
    }

    /** The normalized categories of the given live channels. */
    private List<String> categoriesOf(java.util.Set<String> channelIds) {
        // For each entry whose channel id is in the given set, adds the normalized category. An
        // entry without a tab, or with the tab first, is skipped. The LinkedHashSet drops
        // duplicates after normalization and keeps first-seen order, so "a\tNews", "b\tNews" with
        // both ids approved yields one entry.
        java.util.LinkedHashSet<String> categories = new java.util.LinkedHashSet<>();
        for (String entry : host.liveCategories()) {
            int tab = entry.indexOf('\t');
            if (tab > 0 && channelIds.contains(entry.substring(0, tab)))
                categories.add(KidsPresets.normalize(entry.substring(tab + 1)));
        }
        return new ArrayList<>(categories);
    }

    /** Every category of the live channels, sorted, for parents choosing who may watch what. */
    private List<String> categoryNames() {
        java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>();
        // An entry without a tab is used whole as a name, and a tab at position 0 still yields the
        // name after it. Names are trimmed and blanks dropped. Duplicates are removed
        // case-sensitively, and the list is then sorted ignoring case.
        for (String entry : host.liveCategories()) {
            int tab = entry.indexOf('\t');
            String name = tab >= 0 ? entry.substring(tab + 1) : entry;
            if (!name.trim().isEmpty()) names.add(name.trim());
        }
        ArrayList<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    private void reload(String restoreFocusTag) {
        // Refetches the overview, redraws whichever view openId selects and restores focus by tag.
        // An error mentioning "PIN" clears the authorization and asks for the PIN again; any other
        // error replaces the page with a message.
        background(() -> HouseholdClient.get(activity).request("kids/overview", null, authorization),
                data -> {
                    kids = data.optJSONArray("profiles");
                    if (kids == null) kids = new JSONArray();
                    render();
                    focus(restoreFocusTag);
                },
                error -> {
                    if (error.contains("PIN")) { authorization = ""; askPin(); }
                    else message("Kids", error);
                });
    }

    private void message(String title, String text) {
        // Replaces the whole page with a heading, a status line and a Back button. It is used for
        // loading and error states, and Back here closes the entire hub.
        body.removeAllViews();
        body.addView(CinemaUi.eyebrow(activity, "Settings"));
        TextView heading = CinemaUi.heading(activity, title, 28f);
        heading.setPadding(0, CinemaUi.dp(activity, 6), 0, 0);
        body.addView(heading);
        status = CinemaUi.text(activity, text, 15f, false, CinemaUi.MUTED);
        status.setTag("kids_status");
        status.setPadding(0, CinemaUi.dp(activity, 10), 0, CinemaUi.dp(activity, 16));
        body.addView(status);
        Button back = CinemaUi.pill(activity, "Back", false);
        back.setTag("kids_back");
        back.setOnClickListener(v -> dialog.dismiss());
        body.addView(back, new LinearLayout.LayoutParams(-2, CinemaUi.dp(activity, 44)));
        back.requestFocus();
    }

    // --- The list of children, then one child's settings ---

    void render() {
        // openId selects the view: null draws the list of children, an id draws that child's page.
        if (openId == null) renderList();
        else renderChild(openId);
    }

    /**
     * Focus ends on the first child card, or on the Add card when there are none. Because first is
     * always set before the final requestFocus, that call always has a view.
     */
    private void renderList() {
        body.removeAllViews();
        body.addView(CinemaUi.eyebrow(activity, "Settings"));
        TextView title = CinemaUi.heading(activity, "Kids", 28f);
        title.setPadding(0, CinemaUi.dp(activity, 6), 0, 0);
        body.addView(title);
        body.addView(CinemaUi.text(activity,
                "Every Kids profile is on every TV in your household. Select a child to change their limit, bedtime and channels.",
                14f, false, CinemaUi.MUTED));

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, CinemaUi.dp(activity, 18), 0, CinemaUi.dp(activity, 8));
        View first = null;
        for (int i = 0; i < kids.length(); i++) {
            JSONObject child = kids.optJSONObject(i);
            // Rows that are not JSON objects are skipped, so they never get a card.
            if (child == null) continue;
            View card = card(child);
            row.addView(card, cardSize());
            if (first == null) first = card;
        }
        LinearLayout add = column();
        add.setTag("kids_add");
        add.setFocusable(true);
        add.setClickable(true);
        add.setGravity(Gravity.CENTER);
        add.setBackground(CinemaUi.focusCard(activity, 16));
        add.addView(CinemaUi.text(activity, "+", 40f, false, CinemaUi.MUTED));
        add.addView(CinemaUi.text(activity, "Add a child", 16f, true, CinemaUi.TEXT));
        add.setOnClickListener(v -> addChild());
        row.addView(add, cardSize());
        if (first == null) first = add;
        HorizontalScrollView rowScroll = new HorizontalScrollView(activity);
        rowScroll.setHorizontalScrollBarEnabled(false);
        rowScroll.setClipChildren(false);
        rowScroll.addView(row);
        body.addView(rowScroll, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout tools = new LinearLayout(activity);
        tools.setPadding(0, CinemaUi.dp(activity, 14), 0, 0);
        tools.addView(pill("Parent PIN", "kids_pin", this::changePin));
        tools.addView(pill("Manage on your phone", "kids_phone", this::phoneQr));
        tools.addView(pill("Back", "kids_back", () -> dialog.dismiss()));
        body.addView(tools);
        first.requestFocus();
    }

    private View card(JSONObject child) {
        LinearLayout card = column();
        card.setTag("kid_" + child.optString("id"));
        card.setFocusable(true);
        card.setClickable(true);
        card.setPadding(CinemaUi.dp(activity, 16), CinemaUi.dp(activity, 14),
                CinemaUi.dp(activity, 16), CinemaUi.dp(activity, 14));
        card.setBackground(CinemaUi.focusCard(activity, 16));
        card.addView(CinemaUi.text(activity, child.optString("name"), 20f, true, CinemaUi.TEXT));
        card.addView(CinemaUi.text(activity, child.isNull("age") ? "Set an age"
                : KidsPresets.label(child.optString("age")), 13f, false, CinemaUi.GOLD));
        int limit = child.optInt("dailyMinutes");
        int left = child.optInt("leftMinutes");
        // A limit of a whole day or more is treated as no limit, which fills the bar and changes
        // the summary text.
        boolean unlimited = limit >= 1440;
        // A bar showing the share of today's limit that is left.
        View bar = new View(activity) {
            @Override protected void onDraw(Canvas canvas) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                float w = getWidth(), h = getHeight();
                paint.setColor(Color.rgb(38, 48, 70));
                canvas.drawRoundRect(0, 0, w, h, h / 2, h / 2, paint);
                paint.setColor(Color.rgb(29, 158, 117));
                float share = unlimited ? 1f : limit <= 0 ? 0f : Math.min(1f, (float) left / limit);
                canvas.drawRoundRect(0, 0, w * share, h, h / 2, h / 2, paint);
            }
        };
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, CinemaUi.dp(activity, 6));
        barParams.topMargin = CinemaUi.dp(activity, 10);
        barParams.bottomMargin = CinemaUi.dp(activity, 6);
        card.addView(bar, barParams);
        // A null bedtimeMinute shows "custom hours" in place of a clock time.
        String bedtime = child.isNull("bedtimeMinute") ? "custom hours"
                : "bed " + KidsSchedulePage.clock(child.optInt("bedtimeMinute"));
        // When schedule is false, "No hours set" replaces the limit text. A row without the field
        // is treated as true.
        String summary = !child.optBoolean("schedule", true) ? "No hours set"
                : unlimited ? "No daily limit" : left + " min left today";
        card.addView(CinemaUi.text(activity, summary + " · " + bedtime, 13f, false, CinemaUi.MUTED));
        card.setContentDescription(child.optString("name") + ", "
                + KidsPresets.label(child.optString("age")) + ". Select to change.");
        // Clicking stores the child's id and redraws, which switches render to that child's page.
        card.setOnClickListener(v -> { openId = child.optString("id"); render(); });
        return card;
    }

    /**
     * Linear search by id; returns null when no row matches.
     */
    private JSONObject kid(String id) {
        for (int i = 0; i < kids.length(); i++) {
            JSONObject child = kids.optJSONObject(i);
            if (child != null && id.equals(child.optString("id"))) return child;
        }
        return null;
    }

    private void renderChild(String id) {
        JSONObject kid = kid(id);
        // If the child is no longer in kids, for example after a reload, the page falls back to
        // the list.
        if (kid == null) { openId = null; renderList(); return; }
        body.removeAllViews();
        body.addView(CinemaUi.eyebrow(activity, "Kids"));
        TextView title = CinemaUi.heading(activity, kid.optString("name"), 28f);
        title.setPadding(0, CinemaUi.dp(activity, 6), 0, CinemaUi.dp(activity, 8));
        body.addView(title);

        // A null age is shown and handled as "kids". The same value picks the selected age chip,
        // the default bedtime and the preset channel rules.
        String age = kid.isNull("age") ? "kids" : kid.optString("age");
        body.addView(section("Age"));
        LinearLayout ages = strip();
        for (String key : AGE_KEYS)
            ages.addView(chip(KidsPresets.label(key) + "  ·  " + KidsPresets.detail(key).split(" · ")[0],
                    "age_" + key, key.equals(age), () -> change(id, "age", key, "age_" + key)));
        body.addView(scroll(ages));

        body.addView(section("Daily limit"));
        LinearLayout limits = strip();
        // A missing limit reads as 120. A limit not in LIMITS leaves no chip selected, so the
        // initial focus falls back to the bedtime stepper.
        int current = kid.optInt("dailyMinutes", 120);
        for (int minutes : LIMITS)
            limits.addView(chip(KidsSchedulePage.allowance(minutes), "limit_" + minutes, minutes == current,
                    () -> change(id, "dailyMinutes", minutes, "limit_" + minutes)));
        body.addView(scroll(limits));

        body.addView(section("Bedtime"));
        if (kid.optBoolean("advanced"))
            body.addView(CinemaUi.text(activity,
                    "Different hours on different days (advanced). Choose a bedtime to use one bedtime every day.",
                    13f, false, CinemaUi.MUTED));
        // bed is a one-element array so the key listener can change it. A null bedtime takes the
        // age preset at index 2, and a null wake time becomes 420 minutes after midnight.
        final int[] bed = {kid.isNull("bedtimeMinute") ? KidsPresets.defaults(age)[2]
                : kid.optInt("bedtimeMinute")};
        final int wake = kid.isNull("wakeMinute") ? 420 : kid.optInt("wakeMinute");
        Button stepper = CinemaUi.pill(activity, stepperText(bed[0], wake), false);
        stepper.setTag("bedtime");
        // Only left and right keys are handled, and both their down and up events are consumed.
        // Each key-down moves bedtime by 30 minutes, clamped to [wake + 30, 1440]. With wake 420
        // and bed 1200, Right gives 1230; at 1440 Right stays at 1440; at 450 Left stays at 450.
        stepper.setOnKeyListener((v, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            bed[0] = Math.max(wake + 30, Math.min(1440, bed[0] + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? 30 : -30)));
            stepper.setText(stepperText(bed[0], wake));
            // The text updates at once, while the save is only queued, so several presses in a row
            // are sent as one request.
            queue(id, "bedtime", bed[0]);
            return true;
        });
        stepper.setContentDescription("Bedtime " + KidsSchedulePage.clock(bed[0]) + ". Left or Right to change.");
        body.addView(stepper, new LinearLayout.LayoutParams(-2, CinemaUi.dp(activity, 46)));

        body.addView(section("Channels " + kid.optString("name") + " can watch"));
        List<String> names = categoryNames();
        List<String> explicit = list(kid.optJSONArray("categories"));
        // At most eight allowed categories are shown; the full count goes on the chooser.
        LinearLayout allowed = strip();
        // Up to eight allowed categories get chips, tagged cat_0 to cat_7, which do nothing when
        // clicked. total then counts every allowed category, for the chooser's label.
        int shown = 0;
        for (String name : names) {
            if (KidsPresets.allowed(age, explicit, name) && shown < 8) {
                allowed.addView(chip(name + " ✓", "cat_" + shown, true, this::noop));
                shown++;
            }
        }
        int total = 0;
        for (String name : names)
            if (KidsPresets.allowed(age, explicit, name)) total++;
        // With nothing allowed, the hint depends on whether any channel categories have loaded
        // yet.
        if (total == 0)
            allowed.addView(CinemaUi.text(activity,
                    names.isEmpty() ? "Your channels are still loading." : "No categories match yet. Choose them below.",
                    13f, false, CinemaUi.MUTED));
        body.addView(scroll(allowed));

        LinearLayout more = strip();
        // The total appears on the chooser chip only when some allowed categories did not fit
        // among the eight shown.
        more.addView(chip(total > shown ? "Choose channels… (" + total + " categories)" : "Choose channels…",
                "choose_channels", false, () -> chooseCategories(id, age, explicit, names)));
        // A non-null category list means the child has its own selection. The reset chip sends
        // JSON null for categories, and is offered only in that case.
        if (explicit != null)
            more.addView(chip("Use " + KidsPresets.label(age) + " suggestions", "reset_channels", false,
                    () -> change(id, "categories", JSONObject.NULL, "reset_channels")));
        body.addView(scroll(more));

        LinearLayout tail = strip();
        tail.setPadding(0, CinemaUi.dp(activity, 12), 0, 0);
        tail.addView(pill("Advanced: different hours per day", "advanced", () -> advanced(id, kid.optString("name"))));
        tail.addView(pill("Remove " + kid.optString("name"), "remove", () -> remove(id, kid.optString("name"))));
        // Sends any queued bedtime straight away rather than after the delay, then returns to the
        // list with focus on this child's card.
        tail.addView(pill("Back", "child_back", () -> { flushSettings(); openId = null; render(); focus("kid_" + id); }));
        body.addView(tail);

        // Initial focus goes to the selected limit chip, or to the stepper when no chip matches.
        View firstChoice = body.findViewWithTag("limit_" + current);
        (firstChoice != null ? firstChoice : stepper).requestFocus();
    }

    private void noop() { }

    private String stepperText(int bed, int wake) {
        return "‹   " + KidsSchedulePage.clock(bed) + "   ›    TV from " + KidsSchedulePage.clock(wake);
    }

    /**
     * A missing array returns null rather than an empty list. That keeps "no own selection" apart
     * from "own selection with nothing allowed" in KidsPresets.allowed and in the reset chip's
     * check.
     */
    private static List<String> list(JSONArray array) {
        if (array == null) return null;
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.optString(i));
        return items;
    }

    // --- Age, limit and channels (saved immediately) ---

    private void change(String id, String key, Object value, String restoreFocusTag) {
        // Send any queued bedtime change first.
        flushSettings();
        // The request holds the profile, one changed key and the TV's time zone. If building the
        // JSON fails, the exception is swallowed and nothing is sent.
        try {
            JSONObject body = new JSONObject()
                    .put("profile", id)
                    .put(key, value)
                    .put("timeZone", TimeZone.getDefault().getID());
            save(body, restoreFocusTag);
        } catch (Exception ignored) { }
    }

    /**
     * Keys for the same child merge into one pending request. A key for a different child first
     * sends the other child's pending request. Each call restarts the 900 ms timer, so a burst of
     * presses is sent once, 900 ms after the last one.
     */
    private void queue(String id, String key, int value) {
        try {
            if (pending != null && !id.equals(pending.optString("profile"))) flushSettings();
            if (pending == null)
                pending = new JSONObject().put("profile", id).put("timeZone", TimeZone.getDefault().getID());
            pending.put(key, value);
        } catch (Exception ignored) { }
        main.removeCallbacks(saveLater);
        main.postDelayed(saveLater, 900);
    }

    private void flushSettings() {
        // pending is taken and cleared before save runs, so a second flush cannot send the same
        // request again. While locked, the request is discarded. The "bedtime" tag tells save not
        // to redraw.
        main.removeCallbacks(saveLater);
        JSONObject body = pending;
        pending = null;
        if (body != null && !authorization.isEmpty()) save(body, "bedtime");
    }

    private void save(JSONObject body, String restoreFocusTag) {
        // The reply is the child's updated row, and it replaces the entry with the same id in
        // kids.
        background(() -> HouseholdClient.get(activity).request("kids/settings", body, authorization),
                data -> {
                    // Update only this child's row, and don't re-render while the
                    // bedtime stepper is in use.
                    for (int i = 0; i < kids.length(); i++) {
                        JSONObject row = kids.optJSONObject(i);
                        if (row != null && data.optString("id").equals(row.optString("id"))) {
                            try { kids.put(i, data); } catch (Exception ignored) { }
                        }
                    }
                    host.changed();
                    // Any other tag redraws the page and restores focus, but only while the hub is
                    // still showing.
                    if (showing() && !"bedtime".equals(restoreFocusTag)) {
                        render();
                        focus(restoreFocusTag);
                    }
                },
                error -> {
                    // As in reload, an error mentioning "PIN" clears the authorization and asks
                    // for the PIN again. Other errors get a dialog, and the page is left as it
                    // was.
                    if (error.contains("PIN")) { authorization = ""; askPin(); }
                    else CinemaUi.confirm(activity, "Couldn't save").icon("alert").message(error)
                            .buttons("Close", "OK").show();
                });
    }

    private void chooseCategories(String id, String age, List<String> current, List<String> names) {
        if (names.isEmpty()) return;
        // The starting set holds the normalized names allowed under the child's current rules.
        // Names hidden by the filter below stay in the set and are saved back unchanged.
        LinkedHashSet<String> allowed = new LinkedHashSet<>();
        for (String name : names)
            if (KidsPresets.allowed(age, current, name)) allowed.add(KidsPresets.normalize(name));

        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(CinemaUi.dp(activity, 28), CinemaUi.dp(activity, 20),
                CinemaUi.dp(activity, 28), CinemaUi.dp(activity, 20));
        page.setBackgroundColor(CinemaUi.BG);
        page.addView(CinemaUi.heading(activity, "Channels for this child", 24f));
        page.addView(CinemaUi.text(activity,
                "Select a category to allow or block it. Adult categories never appear here.",
                14f, false, CinemaUi.MUTED));
        LinearLayout choices = new LinearLayout(activity);
        choices.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(choices);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // One-element array so the Save and Cancel listeners can reach the dialog, which is
        // created after them.
        AlertDialog[] box = {null};
        for (String name : names) {
            // A name is listed only if a teens profile that explicitly lists that one name would
            // be allowed it. Names that fail even this check are never offered.
            if (!KidsPresets.allowed("teens", java.util.Collections.singletonList(name), name)) continue;
            Button choice = CinemaUi.pill(activity, (allowed.contains(KidsPresets.normalize(name)) ? "✓  " : "     ") + name, false);
            choice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            choice.setTag("pick_" + name);
            choice.setOnClickListener(v -> {
                String key = KidsPresets.normalize(name);
                // remove returns false when the name was absent, and then the name is added, so
                // each click toggles it.
                if (!allowed.remove(key)) allowed.add(key);
                choice.setText((allowed.contains(key) ? "✓  " : "     ") + name);
            });
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-1, CinemaUi.dp(activity, 44));
            row.bottomMargin = CinemaUi.dp(activity, 6);
            choices.addView(choice, row);
        }
        LinearLayout actions = strip();
        actions.setPadding(0, CinemaUi.dp(activity, 10), 0, 0);
        Button done = CinemaUi.pill(activity, "Save", true);
        done.setTag("pick_save");
        done.setOnClickListener(v -> {
            box[0].dismiss();
            // The whole set is sent as an explicit list, which may be empty, and focus then
            // returns to the "Choose channels…" chip.
            change(id, "categories", new JSONArray(new ArrayList<>(allowed)), "choose_channels");
        });
        Button cancel = CinemaUi.pill(activity, "Cancel", false);
        cancel.setOnClickListener(v -> box[0].dismiss());
        actions.addView(done, new LinearLayout.LayoutParams(-2, CinemaUi.dp(activity, 44)));
        LinearLayout.LayoutParams spaced = new LinearLayout.LayoutParams(-2, CinemaUi.dp(activity, 44));
        spaced.leftMargin = CinemaUi.dp(activity, 10);
        actions.addView(cancel, spaced);
        page.addView(actions);
        box[0] = new FullScreenDialog.Builder(activity).setView(page).create();
        FullScreenDialog.show(box[0]);
        // Focus starts on the first listed category, or on Save when none passed the filter.
        if (choices.getChildCount() > 0) choices.getChildAt(0).requestFocus();
        else done.requestFocus();
    }

    /**
     * Loads this child's per-day policy. When none exists, it builds a default from the "kids"
     * presets: seven days, each with one window from index 1 to index 2, and the daily minutes
     * from index 0.
     */
    private void advanced(String id, String name) {
        background(() -> HouseholdClient.get(activity).request(
                "family/parent/schedule?profile=" + id, null, authorization), data -> {
            JSONObject loaded = data.optJSONObject("policy");
            if (loaded == null) {
                int[] d = KidsPresets.defaults("kids");
                JSONArray days = new JSONArray();
                for (int i = 0; i < 7; i++)
                    days.put(new JSONArray().put(new JSONArray().put(d[1]).put(d[2])));
                loaded = new JSONObject()
                        .put("timeZone", TimeZone.getDefault().getID())
                        .put("dailyMinutes", d[0])
                        .put("days", days);
            }
            final JSONObject policy = loaded;
            LinearLayout rows = new LinearLayout(activity);
            rows.setOrientation(LinearLayout.VERTICAL);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(rows);
            LinearLayout page = new LinearLayout(activity);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setPadding(CinemaUi.dp(activity, 24), CinemaUi.dp(activity, 16),
                    CinemaUi.dp(activity, 24), CinemaUi.dp(activity, 16));
            page.setBackgroundColor(CinemaUi.BG);
            page.addView(CinemaUi.heading(activity, name + " · hours per day", 22f));
            page.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
            AlertDialog[] box = {null};
            KidsSchedulePage.Host[] ref = {null};
            // The anonymous host refers to itself through ref, so that changed can redraw the rows
            // with the same policy object. Save sends the whole policy, and on success closes the
            // page and reloads the overview. The typing and time zone callbacks do nothing here.
            ref[0] = new KidsSchedulePage.Host() {
                @Override public void changed(String focusTag) { KidsSchedulePage.render(activity, rows, policy, ref[0], focusTag); }
                @Override public void typeTimes(int day) { }
                @Override public void typeAllowance() { }
                @Override public void timeZone() { }
                @Override public void save() {
                    KidsHub.this.background(() -> HouseholdClient.get(activity).request("family/parent/schedule",
                            new JSONObject().put("profile", id).put("policy", policy), authorization),
                            ok -> { box[0].dismiss(); reload("kid_" + id); },
                            error -> CinemaUi.confirm(activity, "Couldn't save").icon("alert").message(error)
                                    .buttons("Close", "OK").show());
                }
                @Override public void back() { box[0].dismiss(); }
                @Override public int dp(int value) { return CinemaUi.dp(activity, value); }
            };
            box[0] = new FullScreenDialog.Builder(activity).setView(page).create();
            FullScreenDialog.show(box[0]);
            // The first draw happens after the dialog is shown. Later draws come through the
            // host's changed callback.
            KidsSchedulePage.render(activity, rows, policy, ref[0], null);
        }, error -> CinemaUi.confirm(activity, "Couldn't open hours").icon("alert").message(error)
                .buttons("Close", "OK").show());
    }

    /**
     * After confirmation, kids/delete removes the child household-wide. On success, every local
     * profile linked to that id is removed, except the profile currently active on this TV, and
     * the list is reloaded.
     */
    private void remove(String id, String name) {
        CinemaUi.confirm(activity, "Remove " + name + "?")
                .icon("trash")
                .message("This removes " + name + "'s Kids profile, hours, approvals, requests and "
                        + "viewing history from every TV. It can't be undone.")
                .buttons("Keep", "Remove")
                .onAction(() -> background(() -> HouseholdClient.get(activity).request("kids/delete",
                        new JSONObject().put("profile", id), authorization), ok -> {
                    // Also remove local copies on this TV, except the active profile.
                    for (UserProfiles.Profile profile : profiles.list())
                        if (id.equals(profiles.familyId(profile.id)) && !profile.id.equals(profiles.activeId()))
                            host.removeLocal(profile.id);
                    openId = null;
                    reload(null);
                }, error -> CinemaUi.confirm(activity, "Couldn't remove").icon("alert").message(error)
                        .buttons("Close", "OK").show()))
                .show();
    }

    /**
     * A blank name is ignored and the keyboard stays open. Otherwise the keyboard closes and the
     * age step opens.
     */
    private void addChild() {
        AlertDialog[] box = {null};
        box[0] = SearchKeyboard.show(activity, "Child's name", "", value -> { }, name -> {
            String clean = name.trim();
            if (clean.isEmpty()) return;
            box[0].dismiss();
            chooseAge(clean);
        }, () -> { }, "Next", false, false);
    }

    /**
     * Shows one card per age key, with focus starting on "kids". Choosing a card closes this page
     * and creates the child.
     */
    private void chooseAge(String name) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(CinemaUi.BG);
        page.setPadding(CinemaUi.dp(activity, 28), CinemaUi.dp(activity, 28),
                CinemaUi.dp(activity, 28), CinemaUi.dp(activity, 28));
        TextView heading = CinemaUi.heading(activity, "How old is " + name + "?", 26f);
        heading.setGravity(Gravity.CENTER);
        page.addView(heading);
        TextView sub = CinemaUi.text(activity,
                "Lumen picks matching channels from your provider. You can change them any time.",
                14f, false, CinemaUi.MUTED);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, CinemaUi.dp(activity, 6), 0, CinemaUi.dp(activity, 18));
        page.addView(sub);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        page.addView(row);

        AlertDialog[] box = {null};
        View first = null;
        for (String key : AGE_KEYS) {
            LinearLayout card = column();
            card.setTag("pick_age_" + key);
            card.setFocusable(true);
            card.setClickable(true);
            card.setGravity(Gravity.CENTER);
            card.setPadding(CinemaUi.dp(activity, 16), CinemaUi.dp(activity, 16),
                    CinemaUi.dp(activity, 16), CinemaUi.dp(activity, 16));
            card.setBackground(CinemaUi.focusCard(activity, 16));
            card.addView(CinemaUi.text(activity, KidsPresets.label(key), 20f, true, CinemaUi.TEXT));
            TextView detail = CinemaUi.text(activity, KidsPresets.detail(key), 13f, false, CinemaUi.MUTED);
            detail.setGravity(Gravity.CENTER);
            card.addView(detail);
            card.setOnClickListener(v -> { box[0].dismiss(); create(name, key); });
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(CinemaUi.dp(activity, 220), CinemaUi.dp(activity, 120));
            size.setMargins(CinemaUi.dp(activity, 8), 0, CinemaUi.dp(activity, 8), 0);
            row.addView(card, size);
            if ("kids".equals(key)) first = card;
        }
        FrameLayout screen = CinemaUi.screen(activity, false);
        screen.addView(page, new FrameLayout.LayoutParams(-1, -1));
        box[0] = CinemaUi.page(activity, screen, false);
        if (first != null) first.requestFocus();
    }

    private void create(String name, String age) {
        // A status message covers the page while the request runs. On error, render redraws the
        // previous view under the error dialog.
        message("Kids", "Adding " + name + "…");
        background(() -> HouseholdClient.get(activity).request("kids/profile", new JSONObject()
                        .put("name", name).put("age", age)
                        .put("timeZone", TimeZone.getDefault().getID()), authorization),
                data -> {
                    // Only the new child, as a one-item list, is passed to syncHouseholdKids. The
                    // reload then focuses its card when the reply named it.
                    JSONObject child = data.optJSONObject("profile");
                    List<String[]> remote = new ArrayList<>();
                    if (child != null) remote.add(new String[]{child.optString("id"), child.optString("name")});
                    profiles.syncHouseholdKids(household, remote);
                    host.changed();
                    reload(child == null ? null : "kid_" + child.optString("id"));
                },
                error -> {
                    CinemaUi.confirm(activity, "Couldn't add " + name).icon("alert").message(error)
                            .buttons("Close", "OK").show();
                    render();
                });
    }

    /**
     * The new PIN must be entered twice. kids/pin changes it, then an unlock with the new PIN
     * returns a fresh authorization that replaces the old one. Any failure in either request is
     * shown on the confirmation pad.
     */
    private void changePin() {
        PinPad.show(activity, "New parent PIN", "4 to 8 digits, then press ✓. It changes the PIN on every TV and phone.",
                0, null, (pin, pad) -> {
            pad.close();
            PinPad.show(activity, "Enter the new PIN again", "", pin.length(), null, (again, confirm) -> {
                if (!again.equals(pin)) { confirm.fail("The PINs didn't match. Try again."); return; }
                background(() -> {
                    HouseholdClient api = HouseholdClient.get(activity);
                    api.request("kids/pin", new JSONObject().put("pin", pin), authorization);
                    return api.request("family/parent/unlock", new JSONObject().put("pin", pin));
                }, data -> {
                    authorization = data.optString("authorization");
                    adopt(pin);
                    confirm.close();
                    CinemaUi.confirm(activity, "Parent PIN changed").icon("check")
                            .message("Use the new PIN on every TV and phone.").buttons("Close", "OK").show();
                }, confirm::fail);
            }, null);
        }, null);
    }

    /** Shows a QR code for managing Kids on a phone. */
    private void phoneQr() {
        // Any earlier link is stopped before a new one is made. The link is also stopped when this
        // page or the hub closes.
        if (phoneLink != null) phoneLink.stop();
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(CinemaUi.dp(activity, 28), CinemaUi.dp(activity, 24),
                CinemaUi.dp(activity, 28), CinemaUi.dp(activity, 24));
        page.setBackgroundColor(CinemaUi.BG);
        page.addView(CinemaUi.eyebrow(activity, "Kids"));
        // The current authorization is handed to the phone link, so its session matches this
        // unlock.
        phoneLink = new PhoneLinkQr(activity, "kids", authorization, "Manage Kids on your phone");
        page.addView(phoneLink.view, new LinearLayout.LayoutParams(-1, -2));
        TextView help = CinemaUi.text(activity, "Approve requests, see time left and change limits and bedtimes "
                + "from anywhere. Then put Lumen on the phone's Home Screen when it asks.",
                14f, false, CinemaUi.MUTED);
        help.setPadding(0, CinemaUi.dp(activity, 12), 0, CinemaUi.dp(activity, 12));
        page.addView(help);
        Button done = CinemaUi.pill(activity, "Done", true);
        page.addView(done, new LinearLayout.LayoutParams(-2, CinemaUi.dp(activity, 44)));
        AlertDialog[] box = {null};
        box[0] = new FullScreenDialog.Builder(activity).setView(page).create();
        done.setOnClickListener(v -> box[0].dismiss());
        box[0].setOnDismissListener(d -> { if (phoneLink != null) phoneLink.stop(); });
        FullScreenDialog.show(box[0]);
        done.requestFocus();
    }

    // --- Plumbing ---

    interface Work { JSONObject run() throws Exception; }
    /**
     * Result handlers may throw; background turns whatever they throw into a message for the
     * failure callback.
     */
    interface Done { void accept(JSONObject data) throws Exception; }
    interface Failed { void accept(String error); }

    /** Run off the main thread; the result is delivered only while the UI is showing. */
    private void background(Work work, Done done, Failed failed) {
        new Thread(() -> {
            try {
                JSONObject data = work.run();
                main.post(() -> {
                    if (!showing()) return;
                    try { done.accept(data); }
                    catch (Exception error) {
                        // Errors in the result handler are reported like network errors.
                        failed.accept(error.getMessage() == null ? "Something went wrong. Try again." : error.getMessage());
                    }
                });
            } catch (Exception error) {
                String text = error.getMessage() == null
                        ? "Couldn't reach your Lumen account. Check the TV's internet." : error.getMessage();
                main.post(() -> { if (showing()) failed.accept(text); });
            }
        }, "kids-hub").start();
    }

    /**
     * Looks only inside the current page body. A null tag, or a tag not on the page, leaves focus
     * where it is.
     */
    private void focus(String tag) {
        if (tag == null) return;
        View view = body.findViewWithTag(tag);
        if (view != null) view.requestFocus();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout strip() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    private View scroll(LinearLayout row) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        return scroll;
    }

    /**
     * A new params object on each call, because each card needs its own layout params.
     */
    private LinearLayout.LayoutParams cardSize() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CinemaUi.dp(activity, 230), CinemaUi.dp(activity, 150));
        params.setMargins(0, 0, CinemaUi.dp(activity, 14), 0);
        return params;
    }

    private TextView section(String label) {
        TextView view = CinemaUi.text(activity, label, 14f, false, CinemaUi.MUTED);
        view.setPadding(0, CinemaUi.dp(activity, 14), 0, CinemaUi.dp(activity, 4));
        return view;
    }

    /**
     * The button carries its own layout params, so callers can add it with no params and keep its
     * height and right margin.
     */
    private Button pill(String label, String tag, Runnable action) {
        Button button = CinemaUi.pill(activity, label, false);
        button.setTag(tag);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(-2, CinemaUi.dp(activity, 44));
        size.rightMargin = CinemaUi.dp(activity, 10);
        button.setLayoutParams(size);
        return button;
    }

    /**
     * A selected chip gets a check mark and a two-state background: a gold outline when focused, a
     * green fill otherwise. Unselected chips keep the default pill look.
     */
    private Button chip(String label, String tag, boolean selected, Runnable action) {
        Button button = CinemaUi.pill(activity, (selected ? "✓ " : "") + label, false);
        button.setTag(tag);
        if (selected) {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_focused},
                    CinemaUi.shape(activity, CinemaUi.TEXT, CinemaUi.GOLD, 2, 21));
            background.addState(new int[]{},
                    CinemaUi.shape(activity, Color.rgb(8, 80, 65), Color.rgb(93, 202, 165), 1, 21));
            button.setBackground(background);
        }
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(-2, CinemaUi.dp(activity, 42));
        size.setMargins(0, CinemaUi.dp(activity, 4), CinemaUi.dp(activity, 8), CinemaUi.dp(activity, 4));
        button.setLayoutParams(size);
        return button;
    }
}
