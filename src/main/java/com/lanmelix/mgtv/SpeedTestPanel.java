/*
 * Builds a full-screen dialog that measures this TV's internet speed on demand and presents the
 * outcome. The constructor lays out every view and, if results are already stored, shows the
 * newest one. begin() either stops a running check or resets the screen and starts a
 * SpeedTestRunner. The runner's listener moves the step chips, gauge and verdict through ping,
 * download and upload, then stores the result under HISTORY_KEY and renders it through showResult.
 * The runner field doubles as the in-progress flag: the Start button, the countdown and the
 * dismiss listener all check it. Gauge, Sparkline, Bars and ValueLine are custom views that draw
 * only values the panel pushes into them.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The internet speed check screen.
 */
final class SpeedTestPanel {
    /**
     * Preference key for the encoded result history; history() reads it and the finished callback
     * writes it back.
     */
    static final String HISTORY_KEY = "speed_tests";
    /**
     * ARGB with alpha 0x10, a faint translucent white used as the fill of the card backgrounds.
     */
    static final int CARD = 0x10FFFFFF;
    static final int GOLD = Color.rgb(225, 184, 83);
    static final int GREEN = Color.rgb(126, 226, 168);
    static final int RED = Color.rgb(255, 138, 128);
    static final int TEXT = Color.rgb(199, 207, 223);

    final AlertDialog dialog;
    private final Activity activity;
    private final SharedPreferences prefs;
    private final String server;

    private final Gauge gauge;
    /**
     * Chip and badge arrays are indexed 0..2; steps are Ping, Download, Upload, matching the index
     * the listener's phase() computes from the phase name.
     */
    private final TextView[] steps = new TextView[3];
    /**
     * Badge order is 4K, HD, Live TV smooth, and showResult pairs index i of SpeedTest.badges'
     * array with this same order.
     */
    private final TextView[] badges = new TextView[3];
    private final TextView phase;
    private final TextView lastCheck;

    private final TextView downValue;
    private final TextView upValue;
    private final TextView pingValue;
    private final TextView downNote;
    private final TextView upNote;
    private final TextView pingNote;

    private final LinearLayout verdictCard;
    private final TextView verdict;
    private final LinearLayout badgeRow;
    private final TextView meaning;

    private final LinearLayout trendRow;
    private final Sparkline spark;
    private final TextView trendText;

    private final Bars bars;
    private final TextView wifiText;
    private final TextView advice;

    private final Button start;
    private final Button past;
    private final Button close;
    /**
     * Connection captured when a check begins; showResult prefers it over a fresh lookup, so a
     * result is shown with the link that was current at its start.
     */
    private SpeedTestRunner.Link link;
    private SpeedTestRunner runner;
    /**
     * Wall-clock start of the current check, read only by the countdown.
     */
    private long startedAt;
    /**
     * Estimated run length, used only to compute the countdown text, not to limit the test.
     */
    static final long EXPECTED_MS = 20_000;
    /**
     * Self-reposting one-second tick that rewrites the verdict while a check runs. Example: 12.3 s
     * after start, left = 7700 ms, and (7700 + 999) / 1000 gives 8, so it shows "about 8 seconds".
     * Past 20 s, left goes negative and the max keeps it at 1 second rather than zero.
     */
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            // Ending the loop here lets stop, finish, fail and dismiss halt the tick just by
            // nulling runner. This also keeps the "Check stopped." text from being overwritten on
            // the next tick.
            if (runner == null) return;
            long left = EXPECTED_MS - (System.currentTimeMillis() - startedAt);
            long sec = Math.max(1, (left + 999) / 1000);
            verdict.setText("Measuring… about " + sec + (sec == 1 ? " second" : " seconds") + " left");
            verdict.postDelayed(this, 1000);
        }
    };

    /**
     * Building the panel does not display it; show() must be called afterwards.
     */
    SpeedTestPanel(Activity context, SharedPreferences preferences, String serverUrl) {
        activity = context;
        prefs = preferences;
        server = serverUrl;
        ProblemReporter.screen("Check internet speed");
        dialog = new FullScreenDialog.Builder(context).create();
        FrameLayout frame = new FrameLayout(context);
        frame.setTag("speed_test_panel");
        frame.setBackgroundColor(Color.rgb(11, 22, 48));
        frame.setPadding(dp(56), dp(30), dp(56), dp(26));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // In these layout params -1 is MATCH_PARENT and -2 is WRAP_CONTENT, the same convention
        // used throughout this file.
        frame.addView(root, new FrameLayout.LayoutParams(-1, -1));

        TextView title = text("Check internet speed", 24, true, GOLD);
        root.addView(title);
        root.addView(text("Tests this TV's internet connection. Runs only when you press Start · about 20 seconds.", 13, false, TEXT));

        LinearLayout track = new LinearLayout(context);
        track.setPadding(0, dp(10), 0, dp(6));
        String[] names = new String[]{"Ping", "Download", "Upload"};
        for (int i = 0; i < 3; i++) {
            steps[i] = chip(names[i]);
            track.addView(steps[i], chipSize());
        }
        phase = chip("Ready");
        phase.setTag("speed_test_phase");
        track.addView(phase, chipSize());
        root.addView(track);

        LinearLayout body = new LinearLayout(context);
        // Height 0 with weight 1 lets the body take all vertical space left between the chip track
        // and the action buttons.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        // Left column: gauge and the previous result under it.
        LinearLayout left = new LinearLayout(context);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER_HORIZONTAL);
        gauge = new Gauge(context);
        gauge.setTag("speed_test_gauge");
        left.addView(gauge, new LinearLayout.LayoutParams(dp(232), dp(210)));
        lastCheck = text("", 13, false, TEXT);
        lastCheck.setGravity(Gravity.CENTER);
        left.addView(lastCheck, new LinearLayout.LayoutParams(dp(232), -2));
        // The left column has a fixed 236 dp width, while the right column below takes the
        // remaining width by weight.
        body.addView(left, new LinearLayout.LayoutParams(dp(236), -1));

        // Right column: results, verdict, trend, connection.
        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, -1, 1);
        rightParams.leftMargin = dp(14);
        body.addView(right, rightParams);

        LinearLayout cards = new LinearLayout(context);
        right.addView(cards);
        // Each card returns {value, note}; only the first card passes gap=false, so the cards
        // after it get a left margin.
        TextView[] d = card(cards, "Download", "speed_test_download", false);
        TextView[] u = card(cards, "Upload", "speed_test_upload", true);
        TextView[] p = card(cards, "Ping", "speed_test_ping", true);
        downValue = d[0];
        downNote = d[1];
        upValue = u[0];
        upNote = u[1];
        pingValue = p[0];
        pingNote = p[1];

        verdictCard = new LinearLayout(context);
        verdictCard.setOrientation(LinearLayout.VERTICAL);
        verdictCard.setPadding(dp(14), dp(9), dp(14), dp(9));
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(-1, -2);
        vp.topMargin = dp(10);
        right.addView(verdictCard, vp);
        verdict = text("Press Start to check this TV's internet.", 17, true, Color.WHITE);
        verdict.setTag("speed_test_verdict");
        verdictCard.addView(verdict);
        badgeRow = new LinearLayout(context);
        badgeRow.setPadding(0, dp(6), 0, 0);
        // These labels are repeated in showResult, which rebuilds badge text with the ✓/✗ prefix,
        // so both lists must keep the same order.
        String[] badgeNames = new String[]{"4K", "HD", "Live TV smooth"};
        for (int i = 0; i < 3; i++) {
            badges[i] = text(badgeNames[i], 13, true, GREEN);
            badges[i].setPadding(dp(10), dp(3), dp(10), dp(3));
            LinearLayout.LayoutParams b = new LinearLayout.LayoutParams(-2, -2);
            b.rightMargin = dp(8);
            badgeRow.addView(badges[i], b);
        }
        verdictCard.addView(badgeRow);
        meaning = text("", 14, false, Color.WHITE);
        meaning.setTag("speed_test_meaning");
        meaning.setPadding(0, dp(6), 0, 0);
        verdictCard.addView(meaning);

        trendRow = new LinearLayout(context);
        trendRow.setGravity(Gravity.CENTER_VERTICAL);
        trendRow.setPadding(dp(14), dp(6), dp(14), dp(6));
        trendRow.setBackground(round(CARD, 0, 12));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.topMargin = dp(10);
        right.addView(trendRow, tp);
        trendRow.addView(text("Last 10 checks", 13, false, TEXT), new LinearLayout.LayoutParams(dp(70), -2));
        spark = new Sparkline(context);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, dp(30), 1);
        sp.setMargins(dp(10), 0, dp(10), 0);
        trendRow.addView(spark, sp);
        trendText = text("", 13, false, GREEN);
        trendText.setTag("speed_test_trend");
        trendRow.addView(trendText, new LinearLayout.LayoutParams(dp(150), -2));

        LinearLayout wifi = new LinearLayout(context);
        wifi.setGravity(Gravity.CENTER_VERTICAL);
        wifi.setPadding(0, dp(8), 0, 0);
        bars = new Bars(context);
        wifi.addView(bars, new LinearLayout.LayoutParams(dp(30), dp(18)));
        LinearLayout wifiWords = new LinearLayout(context);
        wifiWords.setOrientation(LinearLayout.VERTICAL);
        wifiWords.setPadding(dp(10), 0, 0, 0);
        wifiText = text("", 14, false, TEXT);
        wifiText.setTag("speed_test_connection");
        wifiWords.addView(wifiText);
        advice = text("", 13, false, TEXT);
        advice.setTag("speed_test_advice");
        advice.setMaxLines(2);
        wifiWords.addView(advice);
        wifi.addView(wifiWords, new LinearLayout.LayoutParams(0, -2, 1));
        right.addView(wifi);

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, dp(6), 0, 0);
        start = button("▶  Start");
        start.setTag("speed_test_start");
        past = button("Past results");
        past.setTag("speed_test_history");
        close = button("Close");
        close.setTag("speed_test_close");
        Button[] all = new Button[]{start, past, close};
        for (Button b : all) {
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-2, dp(50));
            ap.setMargins(dp(6), 0, dp(6), 0);
            actions.addView(b, ap);
        }
        root.addView(actions);

        start.setOnClickListener(v -> begin());
        past.setOnClickListener(v -> showHistory());
        close.setOnClickListener(v -> dialog.dismiss());
        // Closing the dialog by any route stops a running check, and clearing runner also ends the
        // countdown loop.
        dialog.setOnDismissListener(d1 -> {
            if (runner != null) runner.stop();
            runner = null;
        });
        dialog.setContentView(frame);

        // idle() runs first to set a neutral state. When history exists, showResult then overrides
        // it and reveals the badges and trend row that idle hid.
        idle();
        List<SpeedTest.Result> saved = history();
        if (!saved.isEmpty()) {
            start.setText("↻  Check again");
            // Index 0 is the newest result, so the status reports how long ago the latest check
            // ran.
            showResult(saved, "Last check " + SpeedTest.age(System.currentTimeMillis() - saved.get(0).at));
        }
    }

    void show() {
        FullScreenDialog.show(dialog);
        // Focus goes to Start so the first key press acts on it.
        start.requestFocus();
    }

    /**
     * Toggles the check. While a runner exists and has not stopped, this acts as Stop. Otherwise
     * it clears all figures to placeholders, marks the chips idle, starts the countdown and
     * launches a new runner with its listener.
     */
    void begin() {
        if (runner != null && !runner.stopped()) {
            // Pressing Start again is a Stop.
            runner.stop();
            runner = null;
            start.setText("↻  Check again");
            phase.setText("Stopped");
            gauge.set(0, GOLD, "");
            verdict.setText("Check stopped.");
            return;
        }
        // The link is read once per run, so the label shown, the label logged and the label passed
        // to the runner all agree.
        link = SpeedTestRunner.link(activity);
        startedAt = System.currentTimeMillis();
        for (TextView v : new TextView[]{downValue, upValue, pingValue}) v.setText("…");
        for (TextView v : new TextView[]{downNote, upNote, pingNote}) v.setText("");
        for (TextView s : steps) step(s, 0);
        phase.setText("Checking");
        lastCheck.setText("");
        meaning.setText("");
        advice.setText("");
        badgeRow.setVisibility(View.GONE);
        verdictCard.setBackground(round(0x0DFFFFFF, 0x1FFFFFFF, 12));
        showLink(link.label, link.dbm);
        start.setText("■  Stop");
        // Removing the callbacks before posting keeps a single countdown loop. Without it, a tick
        // still pending from a stopped run plus this new post would update the text twice per
        // second.
        verdict.removeCallbacks(countdown);
        verdict.post(countdown);

        // An empty label is logged as "unknown", and spaces become underscores so the label stays
        // one token in the event text.
        PlaybackDiagnostics.event(activity, "speed_test_started link="
                + (link.label.isEmpty() ? "unknown" : link.label.replace(' ', '_')), null, null);
        runner = new SpeedTestRunner(server, link.label, new SpeedTestRunner.Listener() {
            // Index of the current phase, -1 until the first phase() call; live() uses it to
            // decide which reading to show.
            int at = -1;

            @Override
            public void phase(String name) {
                // Any name other than "Ping" or "Download" maps to 2, Upload. Chips before the
                // current one are marked done (state 2) and the current one active (state 1).
                int i = name.equals("Ping") ? 0 : (name.equals("Download") ? 1 : 2);
                for (int n = 0; n < i; n++) step(steps[n], 2);
                step(steps[i], 1);
                at = i;
                // During ping the empty caption hides the gauge number, because Gauge draws text
                // only for a non-empty caption. Later phases get a caption such as "Mbit/s ·
                // testing upload".
                gauge.set(0, GOLD, i == 0 ? "" : "Mbit/s · testing " + name.toLowerCase(Locale.US));
            }

            @Override
            public void live(double mbps, double pingMs) {
                // Ping is shown live only during the ping phase, and only when it is non-negative;
                // negative values are treated as no reading.
                if (at == 0 && pingMs >= 0) pingValue.setText(String.valueOf(Math.round(pingMs)));
                if (at >= 1) {
                    // The gauge's own caption is passed back so the phase caption survives each
                    // live speed update.
                    gauge.set(mbps, GOLD, gauge.caption);
                    if (at == 1) downValue.setText("…");
                }
            }

            @Override
            public void finished(SpeedTest.Result r) {
                // Clearing runner first means the next Start press begins a new check instead of
                // being taken as Stop.
                runner = null;
                verdict.removeCallbacks(countdown);
                start.setText("↻  Check again");
                // The new result is merged into the stored history and written back under
                // HISTORY_KEY. showResult then reads it as saved, with the newest result at index
                // 0, so the verdict is that of the rounded figures shown.
                String updated = SpeedTest.encode(SpeedTest.add(history(), r));
                prefs.edit().putString(HISTORY_KEY, updated).apply();
                showResult(SpeedTest.decode(updated), "Done · just now");
                // Locale.US keeps '.' as the decimal separator in the logged figures; speeds use
                // one decimal place and the times use whole milliseconds.
                PlaybackDiagnostics.event(activity,
                        String.format(Locale.US, "speed_test down=%.1f up=%.1f ping=%.0f jitter=%.0f loaded=%.0f",
                                r.down, r.up, r.ping, r.jitter, r.loadedPing), null, null);
            }

            @Override
            public void failed(String why) {
                // On failure the chips return to idle and the runner's message becomes the verdict
                // text as is.
                runner = null;
                verdict.removeCallbacks(countdown);
                start.setText("↻  Try again");
                phase.setText("Didn't finish");
                gauge.set(0, GOLD, "");
                for (TextView s : steps) step(s, 0);
                verdict.setText(why);
                // 0xFF8A80 is RED's RGB; a faint fill (alpha 0x14) and a stronger border (alpha
                // 0x59) tint the card red.
                verdictCard.setBackground(round(0x14FF8A80, 0x59FF8A80, 12));
            }
        });
        runner.start();
    }

    /**
     * Neutral starting state, called once from the constructor. It shows the current connection so
     * the screen is informative before any check.
     */
    private void idle() {
        for (TextView s : steps) step(s, 0);
        badgeRow.setVisibility(View.GONE);
        verdictCard.setBackground(round(0x0DFFFFFF, 0x1FFFFFFF, 12));
        trendRow.setVisibility(View.GONE);
        SpeedTestRunner.Link l = SpeedTestRunner.link(activity);
        showLink(l.label, l.dbm);
        gauge.set(0, GOLD, "");
    }

    /**
     * Renders history.get(0) as the current result and history.get(1), if present, as the
     * comparison. history must be non-empty; the constructor checks this before calling.
     */
    private void showResult(List<SpeedTest.Result> history, String status) {
        SpeedTest.Result r = history.get(0);
        SpeedTest.Result before = history.size() > 1 ? history.get(1) : null;
        for (TextView s : steps) step(s, 2);
        steps[0].setText("✓ Ping");
        phase.setText(status);

        // Download colour bands: 25 Mbit/s or more is green, 8 up to 25 is gold, below 8 is red.
        // For example, 12.4 Mbit/s is drawn gold.
        gauge.set(r.down, r.down >= 25 ? GREEN : (r.down >= 8 ? GOLD : RED), "Mbit/s download");
        // Reports the previous check's download speed and age; it is empty when only one result
        // exists.
        lastCheck.setText(before == null ? "" : "Last check: " + SpeedTest.mbps(before.down)
                + " Mbit/s · " + SpeedTest.age(System.currentTimeMillis() - before.at));

        downValue.setText(SpeedTest.mbps(r.down));
        upValue.setText(SpeedTest.mbps(r.up));
        pingValue.setText(r.ping < 0 ? "—" : String.valueOf(Math.round(r.ping)));

        downNote.setText(before == null ? "" : SpeedTest.change(r.down, before.down));
        upNote.setText(before == null ? "" : SpeedTest.change(r.up, before.up));
        pingNote.setText(SpeedTest.pingWords(r));
        for (TextView note : new TextView[]{downNote, upNote}) {
            // A note beginning with "▼" is drawn gold; anything else, including an empty note, is
            // drawn green.
            note.setTextColor(note.getText().toString().startsWith("▼") ? GOLD : GREEN);
        }

        verdict.setText(SpeedTest.verdict(r.down));
        meaning.setText(SpeedTest.meaning(r));
        // The card is tinted green only when download is at least 8 Mbit/s and SpeedTest.steady
        // accepts the result, otherwise gold. The RGB parts 0x7EE2A8 and 0xE1B853 are GREEN and
        // GOLD.
        boolean good = r.down >= 8 && SpeedTest.steady(r);
        verdictCard.setBackground(round(good ? 0x1F7EE2A8 : 0x14E1B853, good ? 0x597EE2A8 : 0x59E1B853, 12));
        boolean[] ok = SpeedTest.badges(r);
        String[] names = new String[]{"4K", "HD", "Live TV smooth"};
        badgeRow.setVisibility(View.VISIBLE);
        for (int i = 0; i < 3; i++) {
            badges[i].setText((ok[i] ? "✓ " : "✗ ") + names[i]);
            badges[i].setTextColor(ok[i] ? GREEN : RED);
            badges[i].setBackground(round(ok[i] ? 0x2E7EE2A8 : 0x2EFF8A80, 0, 10));
        }

        ArrayList<Double> speeds = new ArrayList<>();
        // Inserting at index 0 reverses the newest-first history into oldest-first order. For
        // example, downloads [30, 20, 10] become [10, 20, 30], so the sparkline ends on the newest
        // check.
        for (SpeedTest.Result h : history) speeds.add(0, h.down);
        spark.set(speeds);
        String trend = SpeedTest.trend(history);
        // An empty trend string hides the whole trend row.
        trendRow.setVisibility(trend.isEmpty() ? View.GONE : View.VISIBLE);
        trendText.setText(trend);
        trendText.setTextColor(trend.startsWith("Slower") ? GOLD : GREEN);

        // The label comes from the stored result when it has one; signal strength and frequency
        // always come from the link object. For a result restored at construction, that object is
        // a fresh lookup, because link is still null.
        SpeedTestRunner.Link l = link != null ? link : SpeedTestRunner.link(activity);
        showLink(r.link.isEmpty() ? l.label : r.link, l.dbm);
        // Tips are joined with single spaces. No tips shows a green "No problems found.";
        // otherwise the gold text is cut to the two lines advice allows.
        List<String> tips = SpeedTest.advice(r, l.dbm, l.mhz);
        StringBuilder tipText = new StringBuilder();
        for (String t : tips) {
            if (tipText.length() > 0) tipText.append(' ');
            tipText.append(t);
        }
        advice.setText(tips.isEmpty() ? "No problems found." : tipText.toString());
        advice.setTextColor(tips.isEmpty() ? GREEN : GOLD);
    }

    /**
     * The type is the text before the first "·", trimmed: a label "A · B" shows as "A". The signal
     * part is added only when signalWords returns text. A label starting with "Ethernet" always
     * shows four bars.
     */
    private void showLink(String label, int dbm) {
        String type = label.contains("·") ? label.substring(0, label.indexOf('·')).trim() : label;
        String words = SpeedTest.signalWords(dbm);
        wifiText.setText(label.isEmpty() ? "Connection type unknown"
                : type + (words.isEmpty() ? "" : " · " + words + " (" + dbm + " dBm)"));
        bars.set(label.startsWith("Ethernet") ? 4 : SpeedTest.signalBars(dbm));
    }

    /**
     * A missing preference decodes from the empty default string.
     */
    List<SpeedTest.Result> history() {
        return SpeedTest.decode(prefs.getString(HISTORY_KEY, ""));
    }

    /**
     * Lists every stored result with its date and time, age, summary, jitter, busy ping and link.
     * The items' actions do nothing; when nothing is stored, a single placeholder item is used
     * instead.
     */
    private void showHistory() {
        List<SpeedTest.Result> history = history();
        ArrayList<SettingsPanel.Item> items = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Formatting uses the device's default locale, with a medium date and a short time.
        DateFormat when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        for (SpeedTest.Result r : history) {
            items.add(new SettingsPanel.Item(when.format(new Date(r.at)) + " · " + SpeedTest.age(now - r.at),
                    SpeedTest.summary(r)
                            + " · jitter " + SpeedTest.ms(r.jitter) + " · busy " + SpeedTest.ms(r.loadedPing)
                            + (r.link.isEmpty() ? "" : " · " + r.link), () -> {
            }));
        }
        if (items.isEmpty()) {
            items.add(new SettingsPanel.Item("No checks yet", "Press Start to check this TV's internet", () -> {
            }));
        }
        new SettingsPanel(activity, "Past results", "The last 10 checks on this TV, newest first",
                items.toArray(new SettingsPanel.Item[0]));
    }

    /** Arc gauge of the current speed. */
    static final class Gauge extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        /**
         * Screen density, used to scale stroke widths, text sizes and offsets to dp.
         */
        private final float d;
        /**
         * Value currently drawn; each frame moves it toward value, the target set by set().
         */
        private double shown;
        private double value;
        /**
         * Package-visible so the listener can pass the current caption back unchanged.
         */
        String caption = "";

        Gauge(Context context) {
            super(context);
            d = context.getResources().getDisplayMetrics().density;
            for (Paint p : new Paint[]{track, fill}) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(14 * d);
                p.setStrokeCap(Paint.Cap.ROUND);
            }
            track.setColor(0x1FFFFFFF);
            fill.setColor(GOLD);
            big.setColor(Color.WHITE);
            big.setTextSize(50 * d);
            big.setTypeface(Typeface.DEFAULT_BOLD);
            big.setTextAlign(Paint.Align.CENTER);
            small.setColor(TEXT);
            small.setTextSize(13 * d);
            small.setTextAlign(Paint.Align.CENTER);
            mark.setColor(Color.rgb(135, 146, 168));
            mark.setTextSize(10 * d);
            mark.setTextAlign(Paint.Align.CENTER);
        }

        void set(double mbps, int color, String caption) {
            // Negative speeds are clamped to zero, so the arc and number never go below the start.
            value = Math.max(0, mbps);
            fill.setColor(color);
            this.caption = caption;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            // Ease the shown value toward the target rather than jumping.
            shown += (value - shown) * 0.35;
            // Each frame closes 35% of the remaining gap, and redraws continue until the gap is
            // 0.05 or less. Example: from 0 to 100, frames show 35, 57.75, 72.5 and so on; 100 ×
            // 0.65^n falls below 0.05 after about 18 frames.
            if (Math.abs(value - shown) > 0.05) postInvalidateOnAnimation();

            // The radius leaves 30 dp on each side for the tick labels and 12 dp vertically. The
            // centre sits 26 dp below the top edge of the circle.
            float r = Math.min(getWidth() / 2f - 30 * d, getHeight() / 2f - 12 * d);
            float cx = getWidth() / 2f;
            float cy = r + 26 * d;
            arc.set(cx - r, cy - r, cx + r, cy + r);
            // Gauge spans 240 degrees, with the gap pointing down.
            c.drawArc(arc, 150, 240, false, track);

            // Non-linear scale so small speeds are readable: square root.
            float frac = (float) Math.min(1.0, Math.sqrt(shown / 1000.0));
            // Tiny fractions are skipped, so at or near zero only the track is drawn.
            if (frac > 0.002f) c.drawArc(arc, 150, 240 * frac, false, fill);

            // Tick labels use the same square-root scale, 20 dp outside the arc. Canvas angles run
            // clockwise from 3 o'clock, so 0 sits at 150° (lower left) and 1000 at 390°, which is
            // 30° (lower right). 100 Mbit/s lands at 150 + 240 × 0.316, about 226°.
            for (int speed : new int[]{0, 10, 50, 100, 250, 500, 1000}) {
                double angle = Math.toRadians(150 + 240 * Math.sqrt(speed / 1000.0));
                float rr = r + 20 * d;
                c.drawText(String.valueOf(speed), cx + (float) (rr * Math.cos(angle)),
                        cy + (float) (rr * Math.sin(angle)) + 4 * d, mark);
            }
            // No number or caption is drawn while the caption is empty, as in the idle and ping
            // states.
            if (!caption.isEmpty()) {
                c.drawText(SpeedTest.mbps(shown), cx, cy + big.getTextSize() / 3f, big);
                c.drawText(caption, cx, cy + big.getTextSize() / 3f + small.getTextSize() * 1.7f, small);
            }
        }
    }

    static final class Sparkline extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Expected oldest first; the last point is the one marked with a dot.
         */
        private List<Double> values = new ArrayList<>();

        Sparkline(Context context) {
            super(context);
            float d = context.getResources().getDisplayMetrics().density;
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(2.5f * d);
            line.setStrokeJoin(Paint.Join.ROUND);
            line.setColor(GREEN);
            dot.setColor(GREEN);
        }

        void set(List<Double> v) {
            values = v;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            // Fewer than two points draws nothing, which also keeps the division by size − 1 below
            // from dividing by zero.
            if (values.size() < 2) return;
            // Starting the peak at 1 avoids dividing by zero for all-zero lists and keeps tiny
            // speeds from filling the full height.
            double peak = 1;
            for (double v : values) peak = Math.max(peak, v);
            float pad = 5;
            float w = getWidth() - pad * 2;
            float h = getHeight() - pad * 2;
            Path path = new Path();
            float x = pad;
            float y = pad;
            for (int i = 0; i < values.size(); i++) {
                x = pad + w * i / (values.size() - 1);
                // The 1.1 headroom keeps the peak at about 91% of the usable height. Example: peak
                // 50 and value 25 give 25 / 55, about 45% of the height above the bottom. Negative
                // values are clamped to the baseline.
                y = pad + h - (float) (Math.max(0, values.get(i)) / (peak * 1.1) * h);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            c.drawPath(path, line);
            // After the loop, x and y hold the last point, so the dot marks the newest check.
            c.drawCircle(x, y, line.getStrokeWidth() * 1.6f, dot);
        }
    }

    /** Signal strength as four bars. */
    static final class Bars extends View {
        private final Paint on = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint off = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bar = new RectF();
        /**
         * Number of lit bars counted from the left; values at or below 0 light none, and 4 or more
         * light all.
         */
        private int level;

        Bars(Context context) {
            super(context);
            on.setColor(GREEN);
            off.setColor(0x33FFFFFF);
        }

        void set(int level1to4) {
            level = level1to4;
            // One bar or fewer is red, two is gold, three or more is green.
            on.setColor(level1to4 <= 1 ? RED : (level1to4 == 2 ? GOLD : GREEN));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth() / 4f;
            float gap = w * 0.3f;
            for (int i = 0; i < 4; i++) {
                // Heights rise linearly from 35% to 100% of the view: bars 0 to 3 are 35%, about
                // 56.7%, about 78.3% and 100%. Each bar takes a quarter of the width, less a 30%
                // gap on its right, and its corner radius equals that gap.
                float h = getHeight() * (0.35f + 0.65f * i / 3f);
                bar.set(i * w, getHeight() - h, i * w + w - gap, getHeight());
                c.drawRoundRect(bar, gap, gap, i < level ? on : off);
            }
        }
    }

    /**
     * Builds one metric card with a label, a number and unit line, and a one-line note. The unit
     * is "ms" for Ping and "Mbit/s" for anything else. Returns {number, note}; the unit and note
     * tags are derived from tag.
     */
    private TextView[] card(LinearLayout row, String label, String tag, boolean gap) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(8), dp(12), dp(8));
        card.setBackground(round(CARD, 0, 12));
        card.addView(text(label, 13, false, TEXT));
        // The number and its unit share one line and one baseline.
        ValueLine line = new ValueLine(activity, dp(6));
        TextView number = text("—", 28, true, Color.WHITE);
        number.setTag(tag);
        number.setSingleLine(true);
        number.setIncludeFontPadding(true);
        line.addView(number);
        TextView unit = text(label.equals("Ping") ? "ms" : "Mbit/s", 14, false, TEXT);
        unit.setSingleLine(true);
        unit.setTag(tag + "_unit");
        line.addView(unit);
        card.addView(line, new LinearLayout.LayoutParams(-1, -2));
        TextView note = text("", 12, false, GREEN);
        note.setTag(tag + "_note");
        note.setMaxLines(1);
        card.addView(note);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
        if (gap) p.leftMargin = dp(10);
        row.addView(card, p);
        return new TextView[]{number, note};
    }

    /**
     * A number and its unit on one baseline: side by side when there's room,
     * stacked when there isn't.
     */
    static final class ValueLine extends ViewGroup {
        /**
         * Horizontal space in pixels between the number and the unit when they sit side by side.
         */
        private final int gap;
        /**
         * Set in onMeasure and read in onLayout, so layout follows the most recent measure.
         */
        private boolean stacked;

        ValueLine(Context context, int gapPx) {
            super(context);
            gap = gapPx;
        }

        /** Whether the unit had to move beneath the number. */
        boolean stacked() {
            return stacked;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Assumes exactly two children, number first and unit second, the order card() adds
            // them in.
            View number = getChildAt(0);
            View unit = getChildAt(1);
            int width = MeasureSpec.getSize(widthSpec);
            int mode = MeasureSpec.getMode(widthSpec);
            // Both children are first measured unconstrained to learn their natural sizes.
            int wrap = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            number.measure(wrap, wrap);
            unit.measure(wrap, wrap);
            int side = number.getMeasuredWidth() + gap + unit.getMeasuredWidth();
            // Stacking happens only when the parent imposes a width and side by side does not fit.
            // Example: 60 px number + 6 px gap + 50 px unit = 116 > 100 available, so the unit
            // goes below.
            stacked = mode != MeasureSpec.UNSPECIFIED && side > width;
            if (number.getMeasuredWidth() > width && mode != MeasureSpec.UNSPECIFIED) {
                // Even alone the number is too wide: hold it to the available width.
                number.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), wrap);
            }
            int measured;
            if (stacked) {
                measured = Math.max(number.getMeasuredWidth(), unit.getMeasuredWidth());
            } else {
                measured = side;
            }
            int height;
            if (stacked) {
                height = number.getMeasuredHeight() + unit.getMeasuredHeight();
            } else {
                // Share the number's baseline so "28" and "Mbit/s" read as one.
                int shift = number.getBaseline() - unit.getBaseline();
                height = Math.max(number.getMeasuredHeight(), shift + unit.getMeasuredHeight());
            }
            // Under a bounded spec, resolveSize keeps the width within the parent's limit.
            setMeasuredDimension(mode == MeasureSpec.UNSPECIFIED ? measured : resolveSize(measured, widthSpec), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            View number = getChildAt(0);
            View unit = getChildAt(1);
            number.layout(0, 0, number.getMeasuredWidth(), number.getMeasuredHeight());
            if (stacked) {
                unit.layout(0, number.getMeasuredHeight(), unit.getMeasuredWidth(),
                        number.getMeasuredHeight() + unit.getMeasuredHeight());
            } else {
                int left = number.getMeasuredWidth() + gap;
                // Clamped at zero so the unit is never placed above the top edge.
                int shift = Math.max(0, number.getBaseline() - unit.getBaseline());
                unit.layout(left, shift, left + unit.getMeasuredWidth(), shift + unit.getMeasuredHeight());
            }
        }
    }

    private TextView chip(String name) {
        TextView chip = text(name, 13, false, TEXT);
        chip.setPadding(dp(12), dp(4), dp(12), dp(4));
        chip.setBackground(round(0x12FFFFFF, 0, 14));
        return chip;
    }

    private LinearLayout.LayoutParams chipSize() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.rightMargin = dp(10);
        return p;
    }

    /**
     * State 0 is idle, 1 is active (gold fill, dark bold text, trailing "…"), 2 is done ("✓ "
     * prefix, green). Cleaning strips "✓ ", "…" and everything from the first space, so "✓ Ping"
     * and "Download…" revert to "Ping" and "Download" before the new state is applied.
     */
    private void step(TextView chip, int state) {
        String clean = chip.getText().toString().replace("✓ ", "").replace("…", "").replaceAll(" .*", "");
        chip.setText(state == 2 ? "✓ " + clean : (state == 1 ? clean + "…" : clean));
        chip.setTextColor(state == 1 ? 0xFF0B1630 : (state == 2 ? GREEN : TEXT));
        chip.setTypeface(Typeface.DEFAULT, state == 1 ? Typeface.BOLD : Typeface.NORMAL);
        chip.setBackground(round(state == 1 ? GOLD : 0x12FFFFFF, 0, 14));
    }

    /**
     * radiusDp is converted to pixels. A stroke colour of 0 means no border; otherwise the border
     * is at least 1 px wide.
     */
    private GradientDrawable round(int fill, int stroke, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radiusDp));
        if (stroke != 0) d.setStroke(Math.max(1, dp(1)), stroke);
        return d;
    }

    private Button button(String label) {
        Button b = new Button(activity);
        b.setText(label);
        // Turning off all-caps keeps labels such as "Past results" as written.
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTextColor(0xFFF5F2EA);
        b.setBackground(activity.getDrawable(R.drawable.mg_focus));
        b.setPadding(dp(20), 0, dp(20), 0);
        return b;
    }

    private TextView text(String value, int sizeSp, boolean bold, int color) {
        TextView t = new TextView(activity);
        t.setText(value);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Adds 1 dp of extra spacing between lines, with no multiplier change.
        t.setLineSpacing(dp(1), 1);
        return t;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 14 dp gives 21 px and 1 dp rounds 1.5 up to 2.
     */
    private int dp(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
