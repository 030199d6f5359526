/*
 * Builds a map of stream id to catch-up days from the provider's live-stream catalog, either by
 * streaming it over HTTP in run or from an already parsed array in fromCatalog. Both paths keep an
 * entry only when its id is present, its archive flag reads as 1 and, if a lineup set is given,
 * the id is in it. Stored windows are floored at 1 day. Results can be narrowed afterwards with
 * only, and summary turns one into a user-facing line.
 */
package com.lanmelix.mgtv;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catch-up eligibility as the provider publishes it in its live-stream catalog
 * (`tv_archive` flag + `tv_archive_duration` days).
 *
 * <p>This streams the catalog and keeps only the ids that report `tv_archive == 1`, storing the
 * provider's window (days, at least 1). An id missing from the returned set means "not confirmed".
 */
final class CatchupCheck {
    private CatchupCheck() {
    }

    /** id -> catch-up window in days, for channels the provider reports as archived. */
    static final class Result {
        final Map<String, Integer> days = new HashMap<>();
        /** Lineup size considered, for the summary line. */
        int lineup;

        /**
         * Returns 0 for an empty map, which summary never reaches because it checks emptiness
         * first.
         */
        int longestDays() {
            int d = 0;
            for (int v : days.values()) {
                d = Math.max(d, v);
            }
            return d;
        }
    }

    /** Fetches and streams the catalog at {@code url}. Blocking. */
    static Result run(String url, Set<String> lineupIds) throws IOException {
        final Result out = new Result();
        // A null lineup means no lineup filter, and the reported lineup size is then 0.
        out.lineup = lineupIds == null ? 0 : lineupIds.size();
        final HttpURLConnection connection = ProviderApiHttp.open(url);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("http " + connection.getResponseCode());
            }
            // Closing the stream happens inside this block, while the disconnect in finally also
            // runs when the status check throws.
            try (InputStream in = connection.getInputStream();
                 JsonReader r = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                r.beginArray();
                while (r.hasNext()) {
                    String id = null;
                    int archive = 0;
                    int days = 0;
                    r.beginObject();
                    while (r.hasNext()) {
                        final String key = r.nextName();
                        // A JSON null must still be consumed before the next name; skipping it
                        // leaves that field at its default, so a null flag counts as not archived.
                        if (r.peek() == JsonToken.NULL) {
                            r.nextNull();
                            continue;
                        }
                        if ("stream_id".equals(key)) {
                            id = text(r);
                        } else if ("tv_archive".equals(key)) {
                            archive = number(text(r));
                        } else if ("tv_archive_duration".equals(key)) {
                            days = number(text(r));
                        } else {
                            r.skipValue();
                        }
                    }
                    // The object is closed before any filtering so the reader sits at the next
                    // array element when the loop continues.
                    r.endObject();
                    if (id == null || archive != 1) {
                        continue;
                    }
                    if (lineupIds != null && !lineupIds.contains(id)) {
                        continue; // only channels in the lineup
                    }
                    // A missing, zero or unparsable duration still yields a 1-day window, e.g.
                    // days 0 gives 1.
                    out.days.put(id, Math.max(1, days));
                }
                r.endArray();
            }
        } finally {
            connection.disconnect();
        }
        return out;
    }

    /** Same check over a catalog that is already parsed. */
    static Result fromCatalog(JSONArray catalog, Set<String> lineupIds) {
        final Result out = new Result();
        out.lineup = lineupIds == null ? 0 : lineupIds.size();
        for (int i = 0; i < catalog.length(); i++) {
            final JSONObject o = catalog.optJSONObject(i);
            if (o == null) {
                continue;
            }
            final Object raw = o.opt("stream_id");
            if (raw == null || raw == JSONObject.NULL) {
                continue;
            }
            // A numeric id parsed as a double prints as "123.0"; the suffix is cut so it matches
            // the lineup's "123".
            String id = String.valueOf(raw);
            if (id.endsWith(".0")) {
                id = id.substring(0, id.length() - 2);
            }
            // Booleans print as "true"/"false" and are mapped to 1/0; a missing flag prints as
            // "null", parses to 0 and is skipped.
            if (number(String.valueOf(o.opt("tv_archive")).replace("true", "1").replace("false", "0")) != 1) {
                continue;
            }
            if (lineupIds != null && !lineupIds.contains(id)) {
                continue;
            }
            out.days.put(id, Math.max(1, number(String.valueOf(o.opt("tv_archive_duration")))));
        }
        return out;
    }

    /** Filters a full answer to this lineup. */
    static Result only(Result full, Set<String> keep) {
        final Result out = new Result();
        // The lineup count becomes the size of keep even when some of its ids have no catch-up.
        out.lineup = keep.size();
        for (Map.Entry<String, Integer> e : full.days.entrySet()) {
            if (keep.contains(e.getKey())) {
                out.days.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private static String text(JsonReader r) throws IOException {
        final JsonToken t = r.peek();
        if (t == JsonToken.BOOLEAN) {
            return r.nextBoolean() ? "1" : "0";
        }
        if (t == JsonToken.STRING || t == JsonToken.NUMBER) {
            return r.nextString();
        }
        // Objects and arrays are consumed and give "", which number turns into 0.
        r.skipValue();
        return "";
    }

    static int number(String s) {
        try {
            // The cast truncates, so "2.9" gives 2; blank, non-numeric or null input lands in the
            // catch and gives 0.
            return (int) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String summary(Result r) {
        if (r.days.isEmpty()) {
            return "None of your " + r.lineup + " channels have catch-up at your provider.";
        }
        final String win = r.longestDays() + (r.longestDays() == 1 ? " day" : " days");
        // For 3 archived ids in a lineup of 10 with a longest window of 7, this reads "3 of 10
        // channels have catch-up · up to 7 days".
        return r.days.size() + " of " + r.lineup + " channels have catch-up · up to " + win;
    }
}
