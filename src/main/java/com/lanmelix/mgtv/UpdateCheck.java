/*
 * Fetches a small JSON health document, reads its "apk" number and stores it with the check time
 * in SplitPreferences. available, label and shouldAnnounce compare that stored number with 2590.
 * refresh limits network fetches by means of due and reports back on the main thread. announced
 * records which number was dismissed and when, so announce holds the notice back for DAILY_MS.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class UpdateCheck {
    interface Done { void finished(boolean ok); }

    static final String HEALTH = "https://updates.example/downloads/health";
    static final String DOWNLOADER_CODE = "4807512";
    static final long CHECK_EVERY_MS = 30L * 60_000;
    static final long DAILY_MS = 20L * 3600_000;
    private static final String LATEST = "update_latest";
    private static final String CHECKED = "update_checked_at";
    private static final String DISMISSED = "update_dismissed";
    private static final String DISMISSED_AT = "update_dismissed_at";

    private UpdateCheck() { }

    private static SharedPreferences prefs(Context context) {
        return SplitPreferences.of(context);
    }

    static int latest(Context context) { return prefs(context).getInt(LATEST, 0); }
    static boolean available(Context context) {
        return latest(context) > 2590;
    }
    static boolean shouldAnnounce(Context context) {
        SharedPreferences settings = prefs(context);
        return announce(latest(context), 2590,
                settings.getInt(DISMISSED, 0), settings.getLong(DISMISSED_AT, 0),
                System.currentTimeMillis());
    }

    /**
     * True when latest is above installed and either a different number was dismissed or DAILY_MS
     * (20 hours) has passed; for example, dismissed at 1000 with now 1000 + 72,000,000 gives true.
     * A clock set back before dismissedAt also gives true.
     */
    static boolean announce(int latest, int installed, int dismissed,
                            long dismissedAt, long now) {
        if (latest <= installed) return false;
        if (dismissed != latest) return true;
        return now - dismissedAt >= DAILY_MS || now < dismissedAt;
    }
    static void announced(Context context) {
        prefs(context).edit().putInt(DISMISSED, latest(context))
                .putLong(DISMISSED_AT, System.currentTimeMillis()).apply();
    }
    /**
     * A stored time of 0 makes the first check due at once; a now earlier than checkedAt also
     * counts as due, so a backward clock change cannot block checks.
     */
    static boolean due(long checkedAt, long now) {
        return now - checkedAt >= CHECK_EVERY_MS || now < checkedAt;
    }

    /**
     * Without a higher number, "Up to date" appears only after a successful check has stored
     * CHECKED; before that the label is "›".
     */
    static String label(Context context) {
        if (available(context)) return latest(context) + " available";
        long checked = prefs(context).getLong(CHECKED, 0);
        return checked > 0 ? "Up to date" : "›";
    }

    /**
     * Null or malformed JSON and a missing or negative "apk" all give 0, which refresh treats as a
     * failed check.
     */
    static int parse(String json) {
        try {
            JSONObject object = new JSONObject(json == null ? "" : json);
            return Math.max(0, object.optInt("apk", 0));
        } catch (Exception ignored) {
            return 0;
        }
    }

    static void refresh(Context context, boolean force, Done done) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        // A check that is not due still reports true, posted to the main thread like the networked
        // path.
        if (!force && !due(prefs(app).getLong(CHECKED, 0), System.currentTimeMillis())) {
            main.post(() -> done.finished(true));
            return;
        }
        Thread thread = new Thread(() -> {
            boolean ok = false;
            HttpURLConnection connection = null;
            // Blocks this background thread in NetworkGate.waitForOther, given ten minutes, before
            // connecting.
            NetworkGate.waitForOther(10 * 60_000);
            try {
                connection = (HttpURLConnection) new URL(HEALTH).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setRequestProperty("User-Agent", "MGMedia/2590");
                if (connection.getResponseCode() == 200) {
                    try (InputStream input = connection.getInputStream()) {
                        ByteArrayOutputStream collect = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int count;
                        // Reading stops once 8192 bytes are collected, for example after eight
                        // full 1024-byte reads; the last write can overshoot that size by up to
                        // 1023 bytes.
                        while ((count = input.read(buffer)) > 0 && collect.size() < 8192)
                            collect.write(buffer, 0, count);
                        int latest = parse(new String(collect.toByteArray(),
                                StandardCharsets.UTF_8));
                        // CHECKED is written only on a usable reply, so after a failed check due
                        // still returns true and the next refresh tries again.
                        if (latest > 0) {
                            prefs(app).edit().putInt(LATEST, latest)
                                    .putLong(CHECKED, System.currentTimeMillis()).apply();
                            ok = true;
                        }
                    }
                }
            } catch (Exception ignored) {
                // a failed check just reports false
            } finally {
                // Runs on every path, including non-200 responses and exceptions.
                if (connection != null) connection.disconnect();
            }
            final boolean result = ok;
            main.post(() -> done.finished(result));
        }, "mgtv-update-check");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }
}
