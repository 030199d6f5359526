package com.lanmelix.mgtv;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The weekly viewing-hours editor, driven by the remote. It edits the policy in place (days[7]
 * of [startMinute, endMinute] windows, Sunday first; dailyMinutes; timeZone) and after every
 * edit asks the host to re-render through changed(focusTag), which puts focus back on the tagged
 * control. Typing, the time zone, saving and leaving belong to the host.
 */
final class KidsSchedulePage {
    interface Host {
        void changed(String focusTag);
        void typeTimes(int day);
        void typeAllowance();
        void timeZone();
        void save();
        void back();
        int dp(int value);
    }

    static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    static final int[] ALLOWANCES = {30, 60, 90, 120, 180, 240, 1440};
    /** Left and Right move a window edge by this many minutes. */
    static final int STEP = 30;
    private static final int TEXT = Color.rgb(245, 242, 234);
    private static final int MUTED = Color.rgb(189, 199, 216);
    private static final int GREEN = Color.rgb(29, 158, 117);
    private static final int TRACK = Color.rgb(38, 48, 70);

    private KidsSchedulePage() {}

    /** For example 450 gives "7:30 AM"; 1440, the end of the day, gives "midnight". */
    static String clock(int minute) {
        if (minute == 1440) return "midnight";
        int m = ((minute % 1440) + 1440) % 1440, hour = m / 60 % 12;
        return String.format(Locale.US, "%d:%02d %s", hour == 0 ? 12 : hour, m % 60, m < 720 ? "AM" : "PM");
    }

    /** 1440 or more is the whole day, shown as no limit. */
    static String allowance(int minutes) {
        if (minutes >= 1440) return "No limit";
        if (minutes < 60) return minutes + " min";
        int hours = minutes / 60, rest = minutes % 60;
        String whole = hours + (hours == 1 ? " hour" : " hours");
        return rest == 0 ? whole : hours + " hr " + rest + " min";
    }

    static void render(Activity activity, LinearLayout rows, JSONObject policy, Host host, String focusTag) {
        rows.removeAllViews();
        JSONArray stored = policy.optJSONArray("days");
        if (stored == null) {
            stored = new JSONArray();
            try { policy.put("days", stored); } catch (JSONException e) { throw new IllegalStateException(e); }
        }
        final JSONArray days = stored;
        rows.addView(label(activity, host, "Daily allowance"));
        LinearLayout limits = strip(activity);
        int current = policy.optInt("dailyMinutes");
        boolean listed = false;
        for (int minutes : ALLOWANCES) {
            boolean on = minutes == current || (minutes == 1440 && current > 1440);
            listed |= on;
            limits.addView(button(activity, host, (on ? "✓ " : "") + allowance(minutes), "allowance_" + minutes,
                    v -> edit(host, "allowance_" + minutes, () -> policy.put("dailyMinutes", minutes))));
        }
        limits.addView(button(activity, host, listed ? "Other…" : "✓ " + allowance(current) + " · Other…",
                "allowance_other", v -> host.typeAllowance()));
        rows.addView(limits);

        rows.addView(label(activity, host, "Hours · green is when viewing is allowed"));
        for (int d = 0; d < 7; d++) {
            final int day = d;
            JSONArray windows = days.optJSONArray(day);
            if (windows == null) windows = new JSONArray();
            final JSONArray today = windows;
            LinearLayout line = strip(activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            Button name = button(activity, host, DAYS[day] + " · " + summary(today), "day_" + day, v -> host.typeTimes(day));
            line.addView(name, new LinearLayout.LayoutParams(host.dp(300), host.dp(46)));
            line.addView(new DayBar(activity, today), new LinearLayout.LayoutParams(host.dp(150), host.dp(12)));
            if (today.length() == 0) {
                line.addView(button(activity, host, "Allow hours", "block_" + day, v -> edit(host, "block_" + day, () -> {
                    int[] preset = KidsPresets.defaults("kids");
                    days.put(day, new JSONArray().put(new JSONArray().put(preset[1]).put(preset[2])));
                })));
            } else {
                JSONArray first = today.optJSONArray(0), last = today.optJSONArray(today.length() - 1);
                line.addView(stepper(activity, host, "‹ from " + clock(first.optInt(0)) + " ›", "from_" + day, right -> {
                    // The first window's start moves within the day and stays STEP before its end.
                    int value = Math.max(0, Math.min(first.optInt(1) - STEP, first.optInt(0) + (right ? STEP : -STEP)));
                    edit(host, "from_" + day, () -> first.put(0, value));
                }));
                line.addView(stepper(activity, host, "‹ until " + clock(last.optInt(1)) + " ›", "until_" + day, right -> {
                    int value = Math.max(last.optInt(0) + STEP, Math.min(1440, last.optInt(1) + (right ? STEP : -STEP)));
                    edit(host, "until_" + day, () -> last.put(1, value));
                }));
                line.addView(button(activity, host, "Block", "block_" + day,
                        v -> edit(host, "block_" + day, () -> days.put(day, new JSONArray()))));
            }
            rows.addView(line);
        }

        LinearLayout footer = strip(activity);
        footer.addView(button(activity, host, "Time zone · " + policy.optString("timeZone"), "schedule_zone", v -> host.timeZone()));
        footer.addView(button(activity, host, "Save", "schedule_save", v -> host.save()));
        footer.addView(button(activity, host, "Back", "schedule_back", v -> host.back()));
        rows.addView(footer);

        View focus = focusTag == null ? null : rows.findViewWithTag(focusTag);
        if (focus == null) focus = rows.findViewWithTag(listed ? "allowance_" + (current > 1440 ? 1440 : current) : "allowance_other");
        if (focus != null) focus.requestFocus();
    }

    /** "Blocked", or the windows such as "7:00 AM–8:30 PM, 9:00 PM–midnight". */
    private static String summary(JSONArray windows) {
        if (windows.length() == 0) return "Blocked";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < windows.length(); i++) {
            JSONArray pair = windows.optJSONArray(i);
            if (pair == null) continue;
            if (out.length() > 0) out.append(", ");
            out.append(clock(pair.optInt(0))).append('–').append(clock(pair.optInt(1)));
        }
        return out.toString();
    }

    private interface Change { void apply() throws JSONException; }
    private interface Step { void move(boolean right); }

    private static void edit(Host host, String focusTag, Change change) {
        try { change.apply(); } catch (JSONException e) { throw new IllegalStateException(e); }
        host.changed(focusTag);
    }

    private static TextView label(Activity activity, Host host, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(MUTED);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.dp(15));
        view.setPadding(0, host.dp(10), 0, host.dp(4));
        return view;
    }

    private static LinearLayout strip(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    private static Button button(Activity activity, Host host, String text, String tag, View.OnClickListener click) {
        Button b = new Button(activity);
        b.setText(text);
        b.setTag(tag);
        b.setAllCaps(false);
        b.setMaxLines(1);
        b.setEllipsize(android.text.TextUtils.TruncateAt.END);
        b.setTextColor(TEXT);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.dp(15));
        b.setPadding(host.dp(14), 0, host.dp(14), 0);
        b.setBackground(activity.getDrawable(R.drawable.mg_focus));
        b.setOnClickListener(click);
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(-2, host.dp(46));
        size.setMargins(host.dp(4), host.dp(3), host.dp(4), host.dp(3));
        b.setLayoutParams(size);
        return b;
    }

    /** Left and Right step the value; key-ups and repeats of those keys are consumed too. */
    private static Button stepper(Activity activity, Host host, String text, String tag, Step step) {
        Button b = button(activity, host, text, tag, v -> { });
        b.setOnKeyListener((v, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) step.move(code == KeyEvent.KEYCODE_DPAD_RIGHT);
            return true;
        });
        return b;
    }

    /** The day as a 24-hour track with its viewing windows in green. */
    private static final class DayBar extends View {
        private final JSONArray windows;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DayBar(Activity activity, JSONArray windows) {
            super(activity);
            this.windows = windows;
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            paint.setColor(TRACK);
            canvas.drawRoundRect(0, 0, w, h, h / 2, h / 2, paint);
            paint.setColor(GREEN);
            for (int i = 0; i < windows.length(); i++) {
                JSONArray pair = windows.optJSONArray(i);
                if (pair == null) continue;
                canvas.drawRoundRect(w * pair.optInt(0) / 1440f, 0, w * pair.optInt(1) / 1440f, h, h / 2, h / 2, paint);
            }
        }
    }
}
