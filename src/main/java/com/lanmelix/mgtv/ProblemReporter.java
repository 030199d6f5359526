package com.lanmelix.mgtv;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Problem reports for the household account service: a note sent from Help, and recordings that
 * stopped early. Each report carries the screens shown just before and the recent playback
 * diagnostics. Every text in it passes through ReportText, so no sign-in, link or address leaves
 * the TV.
 */
final class ProblemReporter {
    /** Breadcrumbs kept, oldest dropped first. */
    static final int SCREENS = 20;
    /** The newest diagnostics kept in a report, counted after scrubbing. */
    static final int RECENT_CHARS = 8_000;

    private static final ArrayDeque<String> screens = new ArrayDeque<>();
    private static ProblemReporter instance;
    private final Context app;

    private ProblemReporter(Context app) { this.app = app; }

    /** Keeps the application context, so a service or activity is never held. */
    static synchronized ProblemReporter get(Context context) {
        if (instance == null) instance = new ProblemReporter(context.getApplicationContext());
        return instance;
    }

    /** A breadcrumb of the screen now shown, as "<millis> <name>", like the diagnostics lines. */
    static void screen(String name) {
        synchronized (screens) {
            screens.addLast(System.currentTimeMillis() + " " + name);
            while (screens.size() > SCREENS) screens.removeFirst();
        }
    }

    /** A report the user asked for; an empty note is still sent. */
    void manual(String note, String source) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("note", note);
        send("manual", source, details);
    }

    void recordingStoppedEarly(String channel, String title, long started, long plannedEnd,
                               long ended, long bytes, String state, String problem) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("channel", channel);
        details.put("title", title);
        details.put("started", started);
        details.put("plannedEnd", plannedEnd);
        details.put("ended", ended);
        details.put("bytes", bytes);
        details.put("state", state);
        details.put("problem", problem);
        send("recording_stopped_early", "Recording", details);
    }

    /**
     * The breadcrumbs are taken now; the diagnostics are read, the report built and sent on the
     * account client's thread. A report that can't be queued or sent is dropped with a log line.
     */
    private void send(String kind, String source, Map<String, Object> details) {
        List<String> shown;
        synchronized (screens) { shown = new ArrayList<>(screens); }
        long now = System.currentTimeMillis();
        HouseholdClient client = HouseholdClient.get(app);
        try {
            client.io.execute(() -> {
                try {
                    client.request("problem-report",
                            body(kind, source, details, shown, PlaybackDiagnostics.recent(app), now));
                    Log.i("MGMediaReport", "problem_report_sent kind=" + kind);
                } catch (Exception e) {
                    Log.w("MGMediaReport", "problem_report_not_sent kind=" + kind
                            + " type=" + e.getClass().getSimpleName());
                }
            });
        } catch (RejectedExecutionException busy) {
            Log.w("MGMediaReport", "problem_report_not_sent kind=" + kind + " type=busy");
        }
    }

    /**
     * The report as sent. Every text in details (null as ""), each breadcrumb and the diagnostics
     * are scrubbed; the diagnostics are scrubbed whole before their tail is cut, so a cut never leaves
     * part of a link that ReportText would no longer know.
     */
    static JSONObject body(String kind, String source, Map<String, Object> details,
                           List<String> shown, String recent, long now) throws JSONException {
        JSONObject scrubbed = new JSONObject();
        for (Map.Entry<String, Object> detail : details.entrySet()) {
            Object value = detail.getValue();
            scrubbed.put(detail.getKey(), value == null || value instanceof String
                    ? ReportText.scrub((String) value, 400) : value);
        }
        JSONArray screens = new JSONArray();
        for (String screen : shown) screens.put(ReportText.scrub(screen, 160));
        String lines = ReportText.scrub(recent, Integer.MAX_VALUE);
        if (lines.length() > RECENT_CHARS) {
            lines = lines.substring(lines.length() - RECENT_CHARS);
            // The first, partial line is dropped.
            lines = lines.substring(lines.indexOf('\n') + 1);
        }
        return new JSONObject().put("kind", kind).put("source", ReportText.scrub(source, 40))
                .put("at", now).put("app", BuildConfig.VERSION_NAME)
                .put("build", BuildConfig.VERSION_CODE)
                .put("device", ReportText.scrub(Build.MANUFACTURER + " " + Build.MODEL, 80))
                .put("android", Build.VERSION.SDK_INT)
                .put("details", scrubbed).put("screens", screens).put("recent", lines);
    }
}
