/*
 * Runs a full-screen, remote-driven parent panel for a household's Kids profiles. The flow starts
 * at a PIN pad; the server's unlock reply supplies an authorization string that every later
 * household request carries. The dashboard then lists pending content and time requests alongside
 * each Kids profile, and each row opens a review dialog or an editor page. All server work goes
 * through one gate: a single background worker guarded by a busy flag and a generation counter,
 * with results delivered back on the UI thread. Schedule pages edit a shared policy object and a
 * dirty flag in place, and the Back target changes with each page.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Account-owned household control panel using server-verified parent authorization. */
final class FamilyParentPanel implements AutoCloseable {
  /**
   * Callback that receives a finished value on the UI thread.
   */
  interface Result<T> { void accept(T value); }
  /**
   * Click handler body; anything it throws is shown in the status line by button().
   */
  interface Action { void run() throws Exception; }
  /**
   * Background work run on the io worker; its JSON result is handed to a Result on the UI thread.
   */
  interface Task { JSONObject run() throws Exception; }
  /**
   * Validates and applies typed text; throwing keeps the keyboard open and shows the message.
   */
  interface Edit { void accept(String text) throws Exception; }
  /**
   * Content lookup used to resolve title requests and series episodes; it reports through the
   * callbacks rather than through run().
   */
  interface Catalog {
    void search(String query, Result<List<KidsAccessController.Content>> found, Result<String> failed);
    /**
     * The default implementation always reports failure, so a source without episode support shows
     * this message instead of a list.
     */
    default void episodes(KidsAccessController.Content series, Result<List<KidsAccessController.Content>> found,
        Result<String> failed) {
      failed.accept("Episode lookup is unavailable for this source.");
    }
  }

  final Activity activity;
  final HouseholdClient account;
  final Catalog catalog;
  /**
   * Invoked once, at the end of close().
   */
  final Runnable onClose;
  /**
   * One worker thread with a queue of four; a submission beyond that, or any submission after
   * shutdownNow, throws RejectedExecutionException, which run() catches.
   */
  private final ExecutorService io = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
      new ArrayBlockingQueue<Runnable>(4));
  private AlertDialog dialog;
  private AlertDialog keyboard;
  private AlertDialog review;
  private LinearLayout rows;
  private TextView heading;
  private TextView status;
  private PinPad unlockPad;
  private PhoneLinkQr phoneLink;
  /**
   * Empty until a PIN unlock succeeds; cleared on a 401 reply and on close, and sent with every
   * request().
   */
  private String authorization = "";
  /**
   * Schedule being edited; the editors mutate it in place and save sends it whole.
   */
  private JSONObject policy;
  /**
   * Set while a lookup is in flight; button clicks and new run() calls are ignored until it
   * clears.
   */
  private boolean busy;
  /**
   * True when the schedule has unsaved edits; Back and Close ask for confirmation while it is set.
   */
  private boolean dirty;
  private boolean closed;
  /**
   * Each run() takes the next value and close() bumps it, so a callback that arrives after close
   * sees a mismatch and is dropped.
   */
  private long generation;
  /**
   * Called by both the footer Back button and the remote's back key; pages swap it so Back returns
   * to the right place.
   */
  private Runnable backAction = this::confirmClose;
  /**
   * Focus id handed to KidsSchedulePage so focus returns to the control just edited after a
   * re-render.
   */
  private String scheduleFocus;
  private String editingProfile = "";
  private String editingName = "";

  FamilyParentPanel(Activity activity, HouseholdClient account, Catalog catalog, Runnable onClose) {
    this.activity = activity; this.account = account; this.catalog = catalog; this.onClose = onClose;
  }

  /**
   * Scales against a 720-pixel-high reference screen rather than display density; on a
   * 1080-pixel-high screen, dp(10) = round(1080 * 10 / 720) = 15 pixels.
   */
  private int dp(int v) { return Math.round(activity.getResources().getDisplayMetrics().heightPixels * v / 720f); }
  /**
   * Sizes are given in raw pixels, which bypasses the system font scale, so fontScale is
   * multiplied in by hand to keep the user's text-size setting.
   */
  private TextView label(String value, int size) {
    TextView v = new TextView(activity);
    v.setText(value); v.setTextColor(0xfff5f2ea); v.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        dp(size) * activity.getResources().getConfiguration().fontScale);
    v.setPadding(0, dp(8), 0, dp(8));
    return v;
  }
  private Button button(String text, Action action) {
    Button b = new Button(activity); b.setText(text); b.setTextColor(0xfff5f2ea);
    b.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(17)); b.setAllCaps(false); b.setMaxLines(3);
    b.setPadding(dp(16), dp(8), dp(16), dp(8)); b.setBackground(activity.getDrawable(R.drawable.mg_focus));
    // Clicks are dropped while a request is running; an exception from the action becomes the
    // status text instead of crashing.
    b.setOnClickListener(v -> { if (busy) return; try { action.run(); } catch (Exception ex) { status.setText(ex.getMessage()); } });
    return b;
  }
  private void row(String text, Action action) {
    // Full-width row, 68 scaled pixels tall, appended to the current page's rows container.
    Button b = button(text, action); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(68));
    p.setMargins(dp(4), dp(5), dp(4), dp(7)); rows.addView(b, p);
  }

  /**
   * status and rows must exist before unlock() runs, because run() writes to status and the 401
   * path rebuilds rows.
   */
  void show() {
    LinearLayout page = new LinearLayout(activity); page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dp(24), dp(16), dp(24), dp(16)); page.setBackgroundColor(0xff0b1630);
    heading = label("Manage Kids Access", 26); heading.setTextColor(0xffe1b853); page.addView(heading);
    status = label("Enter the household parent PIN to review access and time limits.", 15); page.addView(status);
    ScrollView scroll = new ScrollView(activity); scroll.setClipToPadding(false);
    rows = new LinearLayout(activity); rows.setOrientation(LinearLayout.VERTICAL);
    rows.setPadding(dp(4), dp(4), dp(4), dp(10)); scroll.addView(rows);
    // The list area has a fixed height so the heading, status and footer stay on screen while rows
    // scroll.
    page.addView(scroll, new LinearLayout.LayoutParams(-1, dp(320)));
    // The lambda reads backAction at click time, so later reassignments by pages take effect
    // without rebuilding the button.
    LinearLayout footer = new LinearLayout(activity); Button back = button("Back", () -> backAction.run());
    Button close = button("Close", this::confirmClose); LinearLayout.LayoutParams p =
        new LinearLayout.LayoutParams(0, dp(58), 1); p.setMargins(dp(5), dp(12), dp(5), 0);
    footer.addView(back, p); footer.addView(close, new LinearLayout.LayoutParams(p)); page.addView(footer);
    dialog = new FullScreenDialog.Builder(activity).setView(page).create(); dialog.setCancelable(false);
    // Both key-down and key-up of Back are consumed, but the action fires only on key-up, so one
    // press acts once.
    dialog.setOnKeyListener((d, code, event) -> {
      if (code != KeyEvent.KEYCODE_BACK) return false;
      if (event.getAction() == KeyEvent.ACTION_UP) backAction.run();
      return true;
    });
    // A dismissal from elsewhere still runs close(); the closed check stops the recursion when
    // close() itself dismisses the dialog.
    dialog.setOnDismissListener(d -> { if (!closed) close(); }); FullScreenDialog.show(dialog);
    // The row stays behind the pad, so if the pad is dismissed the PIN prompt can be reopened.
    row("Enter household parent PIN", this::unlock); unlock();
  }

  /**
   * App-private preferences; the only value this class keeps in them is the length of the last
   * accepted PIN.
   */
  private SharedPreferences local() {
    return activity.getSharedPreferences("mgtv_standalone", Activity.MODE_PRIVATE);
  }

  /** Shows a code that opens household Kids management on a phone. */
  private void phoneQr() {
    // Stops any earlier link before replacing it, so only one is active.
    if (phoneLink != null) phoneLink.stop();
    LinearLayout page = new LinearLayout(activity); page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dp(28), dp(20), dp(28), dp(20)); page.setBackgroundColor(0xff0b1630);
    page.addView(CinemaUi.eyebrow(activity, "Kids access · unlocked"));
    phoneLink = new PhoneLinkQr(activity, "kids", authorization, "Manage Kids on your phone");
    page.addView(phoneLink.view, new LinearLayout.LayoutParams(-1, -2));
    page.addView(label("On the phone you can approve requests, see each child's time today and "
        + "change viewing hours, from anywhere. Then put Lumen Play on the phone's Home Screen "
        + "when it asks.", 15));
    Button done = button("Done", () -> {}); page.addView(done, new LinearLayout.LayoutParams(-2, dp(54)));
    // Stored in review so close() also dismisses this dialog.
    AlertDialog qr = new FullScreenDialog.Builder(activity).setView(page).create(); review = qr;
    done.setOnClickListener(v -> qr.dismiss());
    qr.setOnDismissListener(d -> { if (phoneLink != null) phoneLink.stop(); });
    FullScreenDialog.show(qr); done.requestFocus();
  }
  // Asks for the household PIN on a keypad; the remembered PIN length pre-sizes
  // the pad and is updated after each successful unlock.
  private void unlock() {
    // Ignores the request while a pad is already on screen, so repeated clicks don't stack pads.
    if (unlockPad != null && unlockPad.isShowing()) return;
    unlockPad = PinPad.show(activity, "Household parent PIN",
        "Forgot it? Set a new one at accounts.lumenplay.example › Manage Kids Access, or in Lumen Play on your phone.",
        local().getInt("household_parent_pin_len", 0), null, (pin, pad) -> run(
            () -> account.request("family/parent/unlock",
                new JSONObject().put("pin", pin)),
            data -> {
              authorization = data.optString("authorization");
              // Only the PIN's length is remembered, to pre-size the pad on the next unlock; the
              // digits are not stored.
              local().edit().putInt("household_parent_pin_len", pin.length()).apply();
              pad.close();
              dashboard();
            }), null);
  }
  private void legacyUnlock() {
    if (keyboard != null && keyboard.isShowing()) return;
    keyboard = SearchKeyboard.show(activity, "Household parent PIN", "", text -> {}, pin -> {
      if (!pin.matches("[0-9]{4,8}")) {
        status.setText("Use a household parent PIN with 4–8 digits."); return;
      }
      run(() -> account.request("family/parent/unlock", new JSONObject().put("pin", pin)),
          data -> { authorization = data.optString("authorization"); keyboard.dismiss(); dashboard(); });
    }, () -> {}, "Unlock", true, true);
  }
  /**
   * Prefixes the household parent path and attaches the current authorization; lookups pass a null
   * body.
   */
  private JSONObject request(String path, JSONObject body) throws Exception {
    return account.request("family/parent/" + path, body, authorization);
  }
  /**
   * Single gate for background server calls. It refuses while closed or busy, so a second tap
   * during loading is silently dropped. It tags the attempt with a generation, runs the task on
   * io, and posts success or failure back to the UI thread. A success clears busy and hands the
   * value to result. A failure shows the message, routes it to the PIN pad or a toast when those
   * are up, and handles 401.
   */
  private void run(Task task, Result<JSONObject> result) {
    if (closed || busy) return; busy = true; status.setText("Loading household controls…");
    long attempt = ++generation;
    try { io.execute(() -> {
      try { JSONObject value = task.run();
        // Results are dropped once the panel has closed; busy then stays set, which is harmless
        // because nothing runs afterwards.
        activity.runOnUiThread(() -> { if (closed || attempt != generation) return; busy = false;
          // Page builders wrap JSONException in IllegalStateException so it lands here and shows a
          // generic message instead of crashing.
          try { result.accept(value); } catch (RuntimeException ex) {
            status.setText("This information could not be displayed. Your saved settings are retained."); } });
      } catch (Exception ex) { activity.runOnUiThread(() -> {
        if (closed || attempt != generation) return; busy = false;
        status.setText(ex.getMessage() == null ? "Could not connect. Try again." : ex.getMessage());
        // A failed PIN check is reported on the PIN pad itself.
        if (unlockPad != null && unlockPad.isShowing() && unlockPad.isChecking()) {
          unlockPad.fail(String.valueOf(status.getText())); return;
        }
        // While a keyboard dialog is up, the status line is repeated as a toast so the message is
        // seen over it.
        if (keyboard != null && keyboard.isShowing()) {
          android.widget.Toast.makeText(activity, status.getText(), android.widget.Toast.LENGTH_LONG).show();
        }
        if (ex instanceof HouseholdClient.RequestFailure
            && ((HouseholdClient.RequestFailure) ex).status == 401) {
          // The server no longer accepts this authorization: drop it and hide
          // the household controls until the PIN is entered again.
          authorization = ""; rows.removeAllViews(); row("Enter household parent PIN again", this::unlock);
        } }); } });
    } catch (RejectedExecutionException rejected) { busy = false; status.setText("Household check is busy. Try again shortly."); }
  }

  /**
   * The three lists are fetched one after another inside one task, so if any call fails the whole
   * dashboard load fails and the rows are left untouched.
   */
  private void dashboard() {
    backAction = this::confirmClose;
    heading.setText("Manage Kids Access");
    run(() -> new JSONObject()
        .put("profiles", request("profiles", null).getJSONArray("profiles"))
        .put("requests", request("requests", null).getJSONArray("requests"))
        .put("time", request("time-requests", null).getJSONArray("requests")), data -> {
      // Reaching the dashboard ends any schedule edit, so editing state and dirty are reset here.
      editingProfile = ""; dirty = false;
      rows.removeAllViews();
      status.setText("Parent controls · approvals do not change provider availability.");
      try {
        JSONArray requests = data.getJSONArray("requests"), time = data.getJSONArray("time");
        JSONArray profiles = data.getJSONArray("profiles");
        // The "no pending" note covers only the two request lists; the profile rows and actions
        // below are still added.
        if (requests.length() == 0 && time.length() == 0) rows.addView(label("No pending requests.", 18));
        for (int i = 0; i < requests.length(); i++) {
          JSONObject item = requests.getJSONObject(i);
          row(item.optString("profileName") + " · " + item.getJSONObject("content").optString("title"),
              () -> reviewRequest(item));
        }
        for (int i = 0; i < time.length(); i++) {
          JSONObject item = time.getJSONObject(i);
          row(item.optString("profileName") + " · requests " + item.optInt("minutes") + " extra minutes",
              () -> reviewTime(item));
        }
        for (int i = 0; i < profiles.length(); i++) {
          JSONObject item = profiles.getJSONObject(i);
          // Only profiles whose kind is "kids" get management rows; other profiles are skipped.
          if (item.optString("kind").equals("kids")) {
            row(item.optString("name") + " · Schedules & Time Limits", () -> loadSchedule(item));
            row(item.optString("name") + " · Approved content", () -> loadApprovals(item, 0, 0));
            row(item.optString("name") + " · Discover & Request", () -> openDiscovery(item));
          }
        }
        row("Manage Kids on your phone (scan a code)", this::phoneQr);
        row("Add household Kids profile", this::createChild);
        row("Refresh requests", this::dashboard);
      } catch (JSONException ex) { throw new IllegalStateException(ex); }
    });
  }

  private void openDiscovery(JSONObject item) throws Exception { loadDiscovery(item); }

  private void createChild() {
    // The keyboard stays open on invalid input and is dismissed only after the server accepts the
    // profile.
    keyboard = SearchKeyboard.show(activity, "New household Kids profile", "", text -> {}, text -> {
      String name = text.trim();
      // A name is accepted only if it has 1–40 characters after trimming; for example, "   " trims
      // to empty and is refused.
      if (name.isEmpty() || name.length() > 40) {
        android.widget.Toast.makeText(activity, "Use a profile name with 1–40 characters.",
            android.widget.Toast.LENGTH_LONG).show(); return;
      }
      run(() -> request("profiles", new JSONObject().put("name", name).put("kind", "kids")
              .put("avatar", "fox")), data -> { keyboard.dismiss(); dashboard(); });
    }, () -> {}, "Create profile", false, false);
  }

  private void reviewRequest(JSONObject item) throws Exception {
    JSONObject content = item.getJSONObject("content");
    // Requests made by title are first matched against the provider library;
    // other requests already carry their content identity.
    if (content.optString("kind").equals("title")) { searchTitle(item, content.optString("title")); return; }
    // The content object is used as-is as the resolved identity sent with the decision.
    decideContent(item, content);
  }

  /**
   * Approve buttons send a scope of "ongoing" or "once". "More options" opens a second list whose
   * indexes depend on kind. For a series: 0 = choose one episode, 1 = decline, 2 = back.
   * Otherwise: 0 = decline, 1 = back. Back has no branch, so it only closes the list.
   */
  private void decideContent(JSONObject item, JSONObject resolved) {
    review = new FullScreenDialog.Builder(activity).setTitle(resolved.optString("title"))
        .setMessage("Choose access for " + item.optString("profileName") + ". Channel approval permits "
            + "its changing programming; a series approval covers its verified episodes.")
        .setPositiveButton("Approve ongoing", (d,w)->decide(item, resolved, "ongoing"))
        .setNeutralButton("Approve one viewing", (d,w)->decide(item, resolved, "once"))
        .setNegativeButton("More options", (d,w)->{
          String[] options = resolved.optString("kind").equals("series")
              ? new String[]{"Choose one episode", "Decline request", "Back"}
              : new String[]{"Decline request", "Back"};
          review = new FullScreenDialog.Builder(activity).setTitle("Review request")
              .setItems(options, (x, which) -> {
                if (resolved.optString("kind").equals("series") && which == 0) {
                  // The episode lookup bypasses run(), so busy is set and cleared here by hand;
                  // with no generation check, its callbacks test closed instead.
                  busy = true; status.setText("Loading verified provider episodes…");
                  try { catalog.episodes(new KidsAccessController.Content(resolved.optString("source"),
                      "series", resolved.optString("id"), resolved.optString("title")), found -> {
                    if (closed) return; busy = false; chooseCandidate(item, found, 0);
                  }, message -> { if (!closed) { busy = false; status.setText(message); } });
                  } catch (Exception ex) { busy = false; status.setText("Series identity could not be verified.");
                  }
                }
                else if (which == (resolved.optString("kind").equals("series") ? 1 : 0)) {
                  run(() -> request("requests/decide", new JSONObject().put("id", item.optString("id"))
                      .put("approve", false)), ignored -> dashboard());
                } }).create(); FullScreenDialog.show(review);
        }).create(); FullScreenDialog.show(review);
  }

  private void decide(JSONObject item, JSONObject resolved, String scope) {
    // Sends the chosen content identity with the approval, so the server records exactly what was
    // picked, not the child's raw request.
    run(() -> request("requests/decide", new JSONObject().put("id", item.optString("id"))
        .put("approve", true).put("scope", scope).put("resolved", resolved)), ignored -> dashboard());
  }

  private void searchTitle(JSONObject item, String title) {
    // The keyboard is pre-filled with the requested title so the parent can edit the search.
    keyboard = SearchKeyboard.show(activity, "Find the requested title in your provider library", title,
        text -> {}, text -> {
          // The catalog search also bypasses run(), so busy is handled here and the callbacks
          // check closed.
          if (busy) return; busy = true; status.setText("Searching provider metadata…");
          catalog.search(text, found -> {
            // The keyboard is dismissed before the result is checked, so an empty result leaves
            // only the status hint; "Search again" from the candidate list reopens it.
            if (closed) return; busy = false; keyboard.dismiss();
            if (found.isEmpty()) {
              status.setText("No matching title is available in this provider library. Edit the search or decline the request.");
            } else chooseCandidate(item, found, 0);
          }, message -> { if (!closed) { busy = false; status.setText(message); } });
        }, () -> {});
  }

  /**
   * Shows found in pages of 30 with navigation entries after the titles. With 65 results, page 1
   * shows items 30–59 and then "Next results" at index 30 and "Previous results" at 31. Page 2
   * shows items 60–64 and then "Previous results" at index 5; since end equals size there, index 5
   * maps to page - 1 = 1.
   */
  private void chooseCandidate(JSONObject request, List<KidsAccessController.Content> found, int page) {
    int start = page * 30, end = Math.min(found.size(), start + 30);
    ArrayList<String> titles = new ArrayList<>();
    for (int i = start; i < end; i++) titles.add(found.get(i).title + " · " + found.get(i).kind);
    if (end < found.size()) titles.add("Next results");
    if (page > 0) titles.add("Previous results");
    review = new FullScreenDialog.Builder(activity).setTitle("Choose the exact available title")
        .setItems(titles.toArray(new String[0]), (d, which) -> {
          if (which < end - start) {
            int index = start + which;
            // json() may throw, and decideContent is never shown for a candidate whose identity
            // fails to convert.
            try { decideContent(request, found.get(index).json()); }
            catch (Exception rejected) { status.setText("Title identity could not be verified."); }
          }
          else chooseCandidate(request, found,
              end < found.size() && which == end - start ? page + 1 : page - 1);
        })
        .setNegativeButton("Search again", (d, w) -> searchTitle(request,
            request.optJSONObject("content").optString("title"))).create(); FullScreenDialog.show(review);
  }

  /**
   * Sends the minutes exactly as requested; the checkbox value goes as allowNow so the extra time
   * can also apply outside the scheduled windows.
   */
  private void reviewTime(JSONObject item) {
    LinearLayout page = new LinearLayout(activity); page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dp(20), dp(12), dp(20), dp(12));
    page.addView(label("Extra minutes apply today. Bedtime stays unchanged unless you explicitly allow it below.", 17));
    CheckBox bedtime = new CheckBox(activity); bedtime.setText("Also allow viewing outside the regular schedule for these minutes");
    bedtime.setTextColor(0xfff5f2ea); bedtime.setPadding(dp(8), dp(12), dp(8), dp(12));
    page.addView(bedtime);
    review = new FullScreenDialog.Builder(activity)
        .setTitle(item.optString("profileName") + " · " + item.optInt("minutes") + " more minutes").setView(page)
        .setPositiveButton("Approve", (d,w)->run(() -> request("time-requests/decide",
            new JSONObject().put("id", item.optString("id")).put("approve", true)
                .put("minutes", item.optInt("minutes")).put("allowNow", bedtime.isChecked())),
            ignored -> dashboard()))
        .setNeutralButton("Decline", (d,w)->run(() -> request("time-requests/decide",
            new JSONObject().put("id", item.optString("id")).put("approve", false)),
            ignored -> dashboard()))
        .setNegativeButton("Back", null).create();
    FullScreenDialog.show(review);
  }

  /**
   * Pages through approvals with a server cursor, where 0 means the first page. focusIndex
   * restores focus after a reload: revoking the third item reloads the same cursor and focuses
   * index 2, or the last row if fewer remain.
   */
  private void loadApprovals(JSONObject profile, long cursor, int focusIndex) {
    run(() -> request("approvals?profile=" + profile.optString("id") + "&cursor=" + cursor, null), data -> {
      rows.removeAllViews();
      heading.setText(profile.optString("name") + " · Approved content");
      backAction = this::dashboard;
      status.setText("Removing approval keeps household channels, recordings and Favorites saved. TVs apply changes "
          + "when checking access; offline time already allocated remains bounded.");
      try {
        JSONArray approvals = data.getJSONArray("approvals");
        if (approvals.length() == 0) rows.addView(label("No approved content on this page.", 18));
        for (int i = 0; i < approvals.length(); i++) {
          JSONObject item = approvals.getJSONObject(i);
          final int position = i;
          row(item.optString("title") + " · " + item.optString("kind") + " · "
              + (item.optString("scope").equals("once") ? "One viewing" : "Ongoing"), () -> {
            review = new FullScreenDialog.Builder(activity)
                .setTitle("Remove approval for " + item.optString("title") + "?")
                .setMessage("This changes only this child’s viewing permission. It does not delete the title, channel or recording.")
                .setPositiveButton("Remove approval", (d, w) -> run(() -> request("approvals/revoke",
                    new JSONObject().put("profile", profile.optString("id")).put("content", item)),
                    ignored -> loadApprovals(profile, cursor, position)))
                .setNegativeButton("Keep approval", null).create();
            FullScreenDialog.show(review);
          });
        }
        // A null or missing nextCursor means this is the last page, so no "Next" row is added.
        if (!data.isNull("nextCursor")) row("Next approved content",
            () -> loadApprovals(profile, data.optLong("nextCursor"), 0));
        if (cursor > 0) row("First page", () -> loadApprovals(profile, 0, 0));
        row("Back to requests", this::dashboard);
        // Clamped so a focus index past the end lands on the last row.
        if (rows.getChildCount() > 0) rows.getChildAt(Math.min(focusIndex, rows.getChildCount() - 1)).requestFocus();
      } catch (JSONException ex) { throw new IllegalStateException(ex); }
    });
  }

  /**
   * Builds one checkbox per rating from the two fixed lists and pre-checks those in the saved
   * policy. Saved ratings outside the lists get no checkbox, so saving drops them.
   */
  private void loadDiscovery(JSONObject profile) {
    run(() -> request("discovery?profile=" + profile.optString("id"), null), saved -> {
      LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
      box.setPadding(dp(16), dp(8), dp(16), dp(8));
      if (!saved.optBoolean("metadataAvailable")) box.addView(label(
          "Verified title ratings are not available on this service yet. Approved content and requests by title still work.", 16));
      box.addView(label("Select the US content ratings this child may discover. Unknown ratings stay hidden. "
          + "Discovery never grants playback.", 16));
      CheckBox enabled = new CheckBox(activity); enabled.setText("Enable Discover & Request");
      enabled.setTextColor(0xfff5f2ea); enabled.setChecked(saved.optBoolean("enabled")); box.addView(enabled);
      String[][] ratings = {{"G", "PG", "PG-13", "R", "NC-17"}, {"TV-Y", "TV-Y7", "TV-G", "TV-PG", "TV-14", "TV-MA"}};
      ArrayList<CheckBox> movie = new ArrayList<>(), tv = new ArrayList<>();
      for (int group = 0; group < 2; group++) {
        box.addView(label(group == 0 ? "Movie ratings" : "Series ratings", 20));
        // A missing array leaves every box in that group unchecked.
        JSONArray allowed = saved.optJSONArray(group == 0 ? "movieRatings" : "tvRatings");
        java.util.Set<String> chosen = new java.util.HashSet<>();
        for (int i = 0; allowed != null && i < allowed.length(); i++) chosen.add(allowed.optString(i));
        for (String rating : ratings[group]) {
          CheckBox checkbox = new CheckBox(activity); checkbox.setText(rating); checkbox.setTextColor(0xfff5f2ea);
          checkbox.setChecked(chosen.contains(rating)); checkbox.setPadding(dp(8), dp(8), dp(8), dp(8));
          box.addView(checkbox); (group == 0 ? movie : tv).add(checkbox);
        }
      }
      ScrollView scroll = new ScrollView(activity); scroll.addView(box);
      review = new FullScreenDialog.Builder(activity)
          .setTitle(profile.optString("name") + " · Discovery ratings").setView(scroll)
          .setPositiveButton("Save", null).setNegativeButton("Back", null).create();
      FullScreenDialog.show(review);
      review.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
        JSONArray movieValues = new JSONArray(), tvValues = new JSONArray();
        for (CheckBox c : movie) if (c.isChecked()) movieValues.put(c.getText());
        for (CheckBox c : tv) if (c.isChecked()) tvValues.put(c.getText());
        // Turning discovery on with no ratings is refused; turning it off may be saved with none.
        if (enabled.isChecked() && movieValues.length() + tvValues.length() == 0) {
          android.widget.Toast.makeText(activity, "Choose at least one permitted rating.",
              android.widget.Toast.LENGTH_LONG).show(); return;
        }
        review.dismiss();
        run(() -> request("discovery", new JSONObject().put("profile", profile.optString("id"))
            .put("policy", new JSONObject().put("enabled", enabled.isChecked()).put("country", "US")
                .put("movieRatings", movieValues).put("tvRatings", tvValues))), ignored -> dashboard());
      });
    });
  }

  /**
   * editingProfile and editingName are set before the request so the pages and save() use them.
   * With no saved policy, the default is seven empty days (all blocked), a 0-minute allowance and
   * the device's time zone.
   */
  private void loadSchedule(JSONObject profile) {
    scheduleFocus = null;
    editingProfile = profile.optString("id"); editingName = profile.optString("name");
    run(() -> request("schedule?profile=" + editingProfile, null), data -> {
      try {
        policy = data.optJSONObject("policy");
        if (policy == null) {
          JSONArray days = new JSONArray(); for (int i = 0; i < 7; i++) days.put(new JSONArray());
          policy = new JSONObject().put("timeZone", TimeZone.getDefault().getID())
              .put("dailyMinutes", 0).put("days", days);
        }
        dirty = false;
        renderSchedule();
      } catch (JSONException ex) { throw new IllegalStateException(ex); }
    });
  }
  private void renderSchedule() {
    // The TV always shows the weekly schedule page.
    renderWeek();
  }
  private void renderWeek() {
    // From here Back goes through discardSchedule, so unsaved edits prompt before leaving.
    backAction = this::discardSchedule; heading.setText(editingName + " · Viewing limits");
    status.setText("Green is when " + editingName + " can watch. Daily allowance applies inside those hours. "
        + "Days with no green are blocked.");
    KidsSchedulePage.render(activity, rows, policy, new KidsSchedulePage.Host() {
      // A change made on the page marks the schedule dirty and redraws at once, keeping focus on
      // the control that changed.
      @Override public void changed(String focusId) { dirty = true; scheduleFocus = focusId; renderWeek(); }
      @Override public void typeTimes(int day) {
        scheduleFocus = "day_" + day;
        // Day indexes run from 0 = Sunday to 6 = Saturday, the same order as the policy's days
        // array.
        String[] names = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        edit(names[day] + " · HH:MM-HH:MM, or empty to block", windows(day), false, text -> {
          JSONArray intervals = new JSONArray();
          // Each parsed pair is stored as a two-element [start, end] array, and the day's whole
          // entry is replaced; a parse failure throws, and edit() reports it.
          for (int[] pair : KidsScheduleInput.parse(text)) intervals.put(new JSONArray().put(pair[0]).put(pair[1]));
          policy.getJSONArray("days").put(day, intervals);
        });
      }
      @Override public void typeAllowance() {
        scheduleFocus = "allowance_other";
        edit("Daily viewing minutes (1440 = no limit)", String.valueOf(policy.optInt("dailyMinutes")), true, text -> {
          // Non-numeric text makes parseInt throw NumberFormatException, and edit() shows its
          // message.
          int allowance = Integer.parseInt(text);
          if (allowance < 0 || allowance > 1440) throw new IllegalArgumentException("Choose 0–1440 minutes.");
          policy.put("dailyMinutes", allowance);
        });
      }
      @Override public void timeZone() {
        scheduleFocus = "schedule_zone";
        edit("Time zone (for example America/New_York)", policy.optString("timeZone"), false, text -> {
          // Only exact identifiers from TimeZone.getAvailableIDs are accepted, so a value like
          // "EST5" typed with a different case fails.
          if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(text))
            throw new IllegalArgumentException("Use an available time zone identifier.");
          policy.put("timeZone", text);
        });
      }
      @Override public void save() {
        // Ignores Save while a request is in flight; dirty is cleared only after the server
        // accepts the policy.
        if (busy) return;
        run(() -> request("schedule", new JSONObject().put("profile", editingProfile).put("policy", policy)),
            ignored -> { dirty = false; scheduleFocus = null; dashboard(); });
      }
      @Override public void back() { discardSchedule(); }
      @Override public int dp(int value) { return FamilyParentPanel.this.dp(value); }
    }, scheduleFocus);
  }

  /** Button-per-row schedule editor. */
  private void legacySchedule() {
    backAction = this::discardSchedule;
    rows.removeAllViews(); heading.setText(editingName + " · Viewing limits");
    status.setText("Viewing requires approved content, an allowed window and daily minutes remaining. Empty days block viewing.");
    row("Daily allowance · " + policy.optInt("dailyMinutes") + " minutes", () -> edit("Daily viewing minutes",
        String.valueOf(policy.optInt("dailyMinutes")), true, text -> {
          int allowance = Integer.parseInt(text);
          if (allowance < 0 || allowance > 1440) throw new IllegalArgumentException("Choose 0–1440 minutes.");
          policy.put("dailyMinutes", allowance);
        }));
    row("Time zone · " + policy.optString("timeZone"), () -> edit("Time zone (for example America/New_York)",
        policy.optString("timeZone"), false, text -> {
          if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(text))
            throw new IllegalArgumentException("Use an available time zone identifier.");
          policy.put("timeZone", text);
        }));
    String[] names = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    for (int i = 0; i < 7; i++) {
      int day = i;
      String stored = windows(day);
      row(names[day] + " · " + (stored.isEmpty() ? "Blocked" : stored), () -> edit(
          names[day] + " · HH:MM-HH:MM, or empty to block", stored, false, text -> {
            JSONArray intervals = new JSONArray();
            for (int[] pair : KidsScheduleInput.parse(text)) intervals.put(new JSONArray().put(pair[0]).put(pair[1]));
            policy.getJSONArray("days").put(day, intervals);
          }));
    }
    row("Save viewing limits", () -> run(() -> request("schedule",
        new JSONObject().put("profile", editingProfile).put("policy", policy)), ignored -> { dirty = false; dashboard(); }));
    row("Back to requests", this::discardSchedule);
  }
  /**
   * Formats a day's intervals as start-end clock pairs joined by ", "; a day with no intervals
   * yields an empty string.
   */
  private String windows(int day) {
    JSONArray values = policy.optJSONArray("days").optJSONArray(day);
    ArrayList<String> out = new ArrayList<>();
    for (int i = 0; values != null && i < values.length(); i++) {
      JSONArray pair = values.optJSONArray(i);
      out.add(KidsScheduleInput.clock(pair.optInt(0)) + "-" + KidsScheduleInput.clock(pair.optInt(1)));
    }
    return TextUtils.join(", ", out);
  }
  /**
   * Trims the text before validating. On success it marks the schedule dirty, closes the keyboard
   * and redraws. On failure the keyboard stays open and the message appears both in the status
   * line and as a toast.
   */
  private void edit(String title, String initial, boolean digits, Edit accepted) {
    keyboard = SearchKeyboard.show(activity, title, initial, text -> {}, text -> {
      try { accepted.accept(text.trim()); dirty = true; keyboard.dismiss(); renderSchedule(); }
      catch (Exception ex) {
        status.setText(ex.getMessage() == null ? "Check this value and try again." : ex.getMessage());
        android.widget.Toast.makeText(activity, status.getText(),
            android.widget.Toast.LENGTH_LONG).show();
      }
    }, () -> {}, "Use value", false, digits);
  }
  private void discardSchedule() {
    // With no unsaved edits, it returns straight to the dashboard without asking.
    if (!dirty) { dashboard(); return; }
    review = new FullScreenDialog.Builder(activity).setTitle("Discard unsaved viewing limits?")
        .setPositiveButton("Discard", (d,w)-> { dirty = false; dashboard(); })
        .setNegativeButton("Keep editing", null).create(); FullScreenDialog.show(review);
  }
  /**
   * Asks first only when the schedule has unsaved edits; otherwise it closes at once.
   */
  private void confirmClose() {
    if (dirty) FullScreenDialog.show(review = new FullScreenDialog.Builder(activity)
        .setTitle("Close without saving viewing limits?").setPositiveButton("Close", (d,w)->close())
        .setNegativeButton("Keep editing", null).create());
    else close();
  }

  @Override public void close() {
    // Safe to call more than once. Bumping generation voids any callback still in flight, and
    // clearing authorization drops the server session from memory.
    if (closed) return; closed = true; generation++; authorization = "";
    if (keyboard != null) keyboard.dismiss(); if (review != null) review.dismiss();
    if (phoneLink != null) phoneLink.stop(); if (unlockPad != null && unlockPad.isShowing()) unlockPad.close();
    // shutdownNow interrupts a running task, and onClose runs last, after every dialog is gone.
    if (dialog != null) dialog.dismiss(); io.shutdownNow(); onClose.run();
  }
}
