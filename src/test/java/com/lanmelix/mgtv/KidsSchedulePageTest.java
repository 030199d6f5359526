/*
 * Drives KidsSchedulePage.render with a plain Activity and a stub Host whose changed callback
 * re-renders the same rows. Each remote key or click therefore edits the shared policy JSON in
 * place, and the test reads the result back from it. Day 1 starts with a 420-1200 window (7:00 AM
 * to 8:00 PM), while every other day is empty.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KidsSchedulePageTest {
    @Test public void remoteEditsChangeThePolicyAndFocusReturns() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(rows);
        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) days.put(new JSONArray());
        days.put(1, new JSONArray().put(new JSONArray().put(420).put(1200)));
        JSONObject policy = new JSONObject().put("timeZone", "America/New_York").put("dailyMinutes", 60).put("days", days);
        KidsSchedulePage.Host[] host = {null};
        host[0] = new KidsSchedulePage.Host() {
            // The focused control's tag is passed back into render, which lets focus land on the
            // same control again; each isFocused assertion depends on this.
            @Override public void changed(String focusTag) { KidsSchedulePage.render(activity, rows, policy, host[0], focusTag); }
            @Override public void typeTimes(int day) { }
            @Override public void typeAllowance() { }
            @Override public void timeZone() { }
            @Override public void save() { }
            @Override public void back() { }
            // Returning the value unchanged makes dp sizes equal pixel sizes in the test.
            @Override public int dp(int value) { return value; }
        };
        KidsSchedulePage.render(activity, rows, policy, host[0], null);
        assertTrue(rows.findViewWithTag("allowance_60").isFocused());

        press(rows, "until_1", KeyEvent.KEYCODE_DPAD_RIGHT);
        press(rows, "from_1", KeyEvent.KEYCODE_DPAD_LEFT);
        // One press right on the end moved 1200 to 1230, and one press left on the start moved 420
        // to 390, so each press is a 30-minute step.
        assertEquals("[[390,1230]]", days.getJSONArray(1).toString());
        assertTrue(rows.findViewWithTag("from_1").isFocused());

        // The start stops half an hour before the end.
        for (int i = 0; i < 40; i++) press(rows, "from_1", KeyEvent.KEYCODE_DPAD_RIGHT);
        // Forty 30-minute steps would carry the start far past the end, but it stays at 1200, 30
        // minutes before the 1230 end.
        assertEquals(1200, days.getJSONArray(1).getJSONArray(0).getInt(0));

        // On day 1, which has a window, block clears it; on empty day 0 the same click adds one
        // window.
        rows.findViewWithTag("block_1").performClick();
        assertEquals(0, days.getJSONArray(1).length());
        rows.findViewWithTag("block_0").performClick();
        assertEquals(1, days.getJSONArray(0).length());
        assertTrue(rows.findViewWithTag("block_0").isFocused());
        rows.findViewWithTag("allowance_1440").performClick();
        assertEquals(1440, policy.getInt("dailyMinutes"));
        // 1440 minutes is a whole day, shown as No limit.
        assertEquals("No limit", KidsSchedulePage.allowance(1440));
        assertEquals("8:30 PM", KidsSchedulePage.clock(1230));
    }

    private static void press(LinearLayout rows, String tag, int key) {
        View view = rows.findViewWithTag(tag);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        // The view is looked up again before the up event because handling the down event may
        // re-render the rows and replace it.
        rows.findViewWithTag(tag).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }
}
