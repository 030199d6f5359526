/*
 * Parses a diagnostic text of "Label: value" lines into ordered fields and shows them in a
 * full-screen dialog. Each field is sorted by its label into one of four sections, with any
 * unlisted label going to the last one, and the "Channel" field is pulled out as a subtitle. Every
 * row is focusable, some rows expand when selected, and an optional save button and a Close button
 * follow. All of these are chained for up and down focus, and left and right are blocked, so the
 * D-pad moves only vertically through the list.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shows the stream diagnostic as grouped, remote-navigable fields. */
final class StreamInfoPanel {
    /**
     * The index of each name matches the number that group returns, from 0 to 3.
     */
    static final String[] SECTIONS = {
        "Video", "Audio & Captions", "Playback & Buffer", "Device & Diagnostics"};

    static LinkedHashMap<String, String> fields(String diagnostic) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        String label = null;
        // A line with ": " after its first character starts a field, and later non-blank lines
        // without it are appended to that field; for example, "Audio: AAC" followed by "  stereo"
        // gives Audio = "AAC\n  stereo". Lines before the first label are dropped. A repeated
        // label replaces the earlier value but keeps its first position.
        for (String line : diagnostic.split("\n")) {
            int split = line.indexOf(": ");
            if (split > 0) {
                label = line.substring(0, split);
                fields.put(label, line.substring(split + 2));
            } else if (label != null && !line.trim().isEmpty()) {
                fields.put(label, fields.get(label) + "\n" + line);
            }
        }
        return fields;
    }

    private static int group(String label) {
        // Labels are matched exactly and case-sensitively, so any other spelling falls through to
        // section 3.
        if (Arrays.asList("Resolution", "Frame rate", "Video codec", "Video bitrate",
                "Scan", "Shown at", "Fire TV output", "Quality policy",
                "Available video formats", "Saved quality evidence", "Scaling",
                "Picture filters").contains(label)) return 0;
        if (Arrays.asList("Audio", "Volume leveling", "Captions", "Speech captions").contains(label)) return 1;
        if (Arrays.asList("Playback", "Live delivery", "Buffer ahead", "Adaptive target",
                "Buffer memory budget", "Provider live offset", "Playback optimization",
                "Provider usage", "Playback health", "Rebuffers",
                "Rebuffer time").contains(label)) return 2;
        // Everything unlisted, including "Frame-rate matching", lands under Device & Diagnostics.
        return 3;
    }

    static AlertDialog show(Activity activity, String diagnostic) {
        return show(activity, diagnostic, null);
    }

    static AlertDialog show(Activity activity, String diagnostic, Runnable savePicture) {
        LinkedHashMap<String, String> fields = fields(diagnostic);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 20), dp(activity, 16), dp(activity, 20), dp(activity, 12));
        root.setBackgroundColor(Color.rgb(8, 23, 49));

        TextView heading = label(activity, "MG Media · Stream Info", 24, true);
        heading.setTag("stream_info_title");
        root.addView(heading);
        // Removing "Channel" keeps it out of the rows below; if it is absent, label shows an empty
        // subtitle.
        root.addView(label(activity, fields.remove("Channel"), 17, false));

        ScrollView scroll = new ScrollView(activity);
        scroll.setTag("stream_info_scroll");
        scroll.setClipToPadding(true);
        scroll.setPadding(0, dp(activity, 8), 0, dp(activity, 12));
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // A height of 0 with weight 1 lets the scroll area take the space left between the heading
        // and the buttons.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        List<View> focusable = new ArrayList<>();
        // Each section scans all fields, so rows inside a section keep the diagnostic's order, and
        // a section heading is added even when no field belongs to it.
        for (int section = 0; section < SECTIONS.length; section++) {
            TextView sectionLabel = label(activity, SECTIONS[section], 20, true);
            sectionLabel.setTextColor(Color.rgb(213, 180, 106));
            sectionLabel.setPadding(0, dp(activity, 16), 0, dp(activity, 8));
            list.addView(sectionLabel);
            for (Map.Entry<String, String> row : fields.entrySet()) {
                if (group(row.getKey()) != section) continue;
                LinearLayout item = new LinearLayout(activity);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setPadding(dp(activity, 10), dp(activity, 9), dp(activity, 10),
                        dp(activity, 9));
                item.setBackgroundResource(R.drawable.mg_focus);
                item.setFocusable(true);
                // Generated IDs are needed because the focus chain below links views by ID.
                item.setId(View.generateViewId());
                item.setTag("stream_info_" + row.getKey());
                focusable.add(item);

                LinearLayout columns = new LinearLayout(activity);
                columns.setGravity(Gravity.TOP);
                TextView name = label(activity, row.getKey(), 16, false);
                name.setTextColor(Color.rgb(189, 199, 216));
                name.setPadding(0, 0, dp(activity, 16), 0);
                columns.addView(name, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.36f));
                // Expandable rows show a short prompt in the value column, and the full text sits
                // in a hidden details view.
                boolean expandable = Arrays.asList("Speech captions", "Provider usage",
                        "Scaling", "Picture filters", "Frame-rate matching")
                        .contains(row.getKey());
                String summary = row.getValue();
                // A value that starts with "Unavailable" keeps that word in the prompt.
                if (expandable) summary = summary.startsWith("Unavailable")
                        ? "Unavailable · select for details"
                        : "Select for details";
                TextView value = label(activity, summary, 17, false);
                columns.addView(value, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.64f));
                item.addView(columns);
                if (expandable) {
                    TextView details = label(activity, row.getValue(), 15, false);
                    details.setPadding(0, dp(activity, 8), 0, 0);
                    details.setVisibility(View.GONE);
                    item.addView(details);
                    // Selecting toggles the details; after a close the prompt becomes "Select for
                    // details", even if it first read "Unavailable · select for details".
                    item.setOnClickListener(ignored -> {
                        boolean open = details.getVisibility() != View.VISIBLE;
                        details.setVisibility(open ? View.VISIBLE : View.GONE);
                        value.setText(open ? "Hide details" : "Select for details");
                    });
                }
                // The spoken description carries the full value even while the details are
                // collapsed.
                item.setContentDescription(row.getKey() + ": " + row.getValue()
                        + (expandable ? ". Select to expand." : ""));
                // Returning true for left and right consumes those keys on every row; all other
                // keys stay unhandled.
                item.setOnKeyListener((view, keyCode, event) ->
                        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT);
                LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                spacing.setMargins(0, dp(activity, 3), 0, dp(activity, 3));
                list.addView(item, spacing);

                View divider = new View(activity);
                divider.setBackgroundColor(Color.rgb(37, 54, 79));
                list.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1)));
            }
        }
        // The save button appears only when a callback is given, and it comes after the rows in
        // focus order.
        if (savePicture != null) {
            Button saveFrames = new Button(activity);
            saveFrames.setText("Save picture · 3 exact frames for support");
            saveFrames.setTag("stream_info_save_picture");
            saveFrames.setId(View.generateViewId());
            saveFrames.setAllCaps(false);
            saveFrames.setTextColor(Color.WHITE);
            saveFrames.setBackgroundResource(R.drawable.mg_focus);
            saveFrames.setOnClickListener(ignored -> savePicture.run());
            LinearLayout.LayoutParams saveFramesParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52));
            saveFramesParams.bottomMargin = dp(activity, 6);
            root.addView(saveFrames, saveFramesParams);
            focusable.add(saveFrames);
        }
        Button close = new Button(activity);
        close.setText("Close");
        close.setTag("stream_info_close");
        close.setId(View.generateViewId());
        close.setTextColor(Color.WHITE);
        close.setBackgroundResource(R.drawable.mg_focus);
        root.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52)));
        focusable.add(close);

        // Each view's up and down point to its neighbours, while the first view's up and the last
        // view's down point to themselves. With rows A and B and then Close, A's up stays on A and
        // Close's down stays on Close, so focus stops at the ends instead of wrapping.
        for (int index = 0; index < focusable.size(); index++) {
            View item = focusable.get(index);
            item.setNextFocusUpId(focusable.get(Math.max(0, index - 1)).getId());
            item.setNextFocusDownId(focusable.get(Math.min(focusable.size() - 1, index + 1)).getId());
            item.setNextFocusLeftId(item.getId());
            item.setNextFocusRightId(item.getId());
        }
        AlertDialog dialog = new FullScreenDialog.Builder(activity)
                .setView(root).create();
        // This listener is set only after the dialog exists, because it needs the dialog
        // reference.
        close.setOnClickListener(ignored -> dialog.dismiss());
        dialog.show();
        FullScreenDialog.apply(dialog);
        // The list always holds at least Close, so index 0 exists; focus starts on the first row,
        // or on a button when there are no rows.
        focusable.get(0).requestFocus();
        return dialog;
    }

    private static TextView label(Activity activity, String value, int sp, boolean bold) {
        TextView text = new TextView(activity);
        // A null value, such as a missing Channel, is shown as empty text.
        text.setText(value == null ? "" : value);
        text.setTextSize(sp);
        text.setTextColor(Color.WHITE);
        text.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return text;
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to pixels by the screen density; 20 dp at density 2.0 gives 40 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
