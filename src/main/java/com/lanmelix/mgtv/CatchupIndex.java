package com.lanmelix.mgtv;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Which channels have catch-up, and how many days back, as the provider claims it. Saved as a
 * small JSON blob with the zone and the time of the last refresh, and used to build Xtream
 * timeshift addresses.
 */
final class CatchupIndex {
    static final long REFRESH_MS = 24L * 60 * 60 * 1000;

    final Map<String, Integer> days = new HashMap<>(); // stream id → archive days (>0 = archived)
    String timeZone = "";                              // zone used to stamp timeshift start times
    long refreshedAt;

    static CatchupIndex decode(String json) {
        final CatchupIndex index = new CatchupIndex();
        try {
            // Null, empty or unparsable input yields an empty index with refreshedAt 0, which
            // stale() reports as stale.
            final JSONObject root = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
            index.timeZone = root.optString("tz", "");
            index.refreshedAt = root.optLong("at", 0);
            final JSONObject map = root.optJSONObject("days");
            if (map != null) {
                final Iterator<String> keys = map.keys();
                while (keys.hasNext()) {
                    final String id = keys.next();
                    // Non-numeric values read as 0 and, like negatives, are dropped, so days holds
                    // only positive windows.
                    final int d = map.optInt(id, 0);
                    if (d > 0) {
                        index.days.put(id, d);
                    }
                }
            }
        } catch (Exception e) {
            // corrupt blob → empty index
        }
        return index;
    }

    String encode() {
        try {
            final JSONObject map = new JSONObject();
            for (Map.Entry<String, Integer> e : days.entrySet()) {
                map.put(e.getKey(), e.getValue());
            }
            return new JSONObject()
                    .put("tz", timeZone)
                    .put("at", refreshedAt)
                    .put("days", map)
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** True when the index was never refreshed, is REFRESH_MS old, or was refreshed in the future. */
    boolean stale(long now) {
        // A refresh time ahead of now (clock moved back) also counts as stale.
        return refreshedAt <= 0 || now - refreshedAt >= REFRESH_MS || now < refreshedAt;
    }

    int daysFor(String streamId) {
        final Integer d = days.get(streamId);
        return d == null ? 0 : d;
    }

    /** True when startMs lies inside this channel's archive window, less a 5-minute margin. */
    boolean covers(String streamId, long startMs, long nowMs) {
        final int archiveDays = daysFor(streamId);
        if (archiveDays <= 0 || startMs > nowMs) {
            return false;
        }
        // Example: 3 days allows starts up to 72 h minus 5 minutes ago; a start equal to now is
        // covered.
        return nowMs - startMs < archiveDays * 24L * 60 * 60 * 1000 - 300_000L;
    }

    /**
     * Xtream timeshift: /timeshift/user/pass/{minutes}/{yyyy-MM-dd:HH-mm}/{stream_id}.ts,
     * the start minute stamped in the given zone. A blank zone string falls back to UTC.
     */
    static String address(String base, String user, String pass, String streamId,
                          long startMs, int minutes, String timeZone) {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe to share.
        final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        // An unrecognised zone id also ends up as GMT, because TimeZone.getTimeZone falls back to
        // it.
        fmt.setTimeZone(timeZone == null || timeZone.isEmpty()
                ? TimeZone.getTimeZone("UTC")
                : TimeZone.getTimeZone(timeZone));
        return base + "/timeshift/" + user + "/" + pass + "/"
                + Math.max(1, minutes) + "/" + fmt.format(new Date(startMs)) + "/"
                + streamId + ".ts";
    }

    /** Request length in minutes: the programme's length plus 5, between 5 and 240. */
    static int minutes(long startMs, long endMs) {
        // Example: a 60-minute programme requests 65; a 4-hour one caps at 240; a negative length
        // gives 5.
        return (int) Math.max(5, Math.min(240, (endMs - startMs) / 60_000 + 5));
    }
}
