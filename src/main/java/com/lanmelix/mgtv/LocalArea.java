package com.lanmelix.mgtv;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Local-area resolution for {@link LocalPicker}: a bundled ZIP→place table
 * backs a typed ZIP code; otherwise the account host reports the connection's
 * area, which is checked against this TV's time zone.
 */
final class LocalArea {

    /** Parsed once from the bundled table; read-only and shared thereafter. */
    private static volatile LocalPicker picker;

    private LocalArea() {}

    /**
     * A {@code non-null} {@code area} is the resolved local area; otherwise
     * {@code reason} explains why none could be confirmed.
     */
    static final class Result {
        final LocalPicker.Area area;
        final String reason;
        Result(LocalPicker.Area area, String reason) {
            this.area = area;
            this.reason = reason;
        }
    }

    /** The bundled table, parsed once and kept for the process lifetime. */
    static LocalPicker picker(Context context) throws IOException {
        // Read the volatile field once so the common path, with the table already parsed, takes no
        // lock.
        LocalPicker p = picker;
        if (p != null) return p;
        synchronized (LocalArea.class) {
            // Checked again under the lock so two threads racing past the fast path parse the
            // table only once.
            if (picker == null) {
                try (Reader in = new InputStreamReader(
                        context.getAssets().open("local-area/us-places.tsv"), StandardCharsets.UTF_8)) {
                    picker = new LocalPicker(in);
                }
            }
            return picker;
        }
    }

    /**
     * Resolve the local centre. A five-digit {@code typedZip} is looked up in
     * the bundled table; otherwise the connection's area is asked of the
     * account host. A "found" answer is cross-checked against this TV's time
     * zone, since a VPN can place the connection somewhere else.
     */
    static Result resolve(Context context, String typedZip) {
        try {
            LocalPicker picker = picker(context);
            // Null becomes empty and surrounding spaces are dropped. Anything other than exactly
            // five digits, ZIP+4 included, falls through to the connection lookup.
            String zip = typedZip == null ? "" : typedZip.trim();
            if (zip.matches("\\d{5}")) {
                String[] place = zipPlace(context, zip);
                if (place == null) return new Result(null, "ZIP code " + zip + " was not found");
                // The label passed is "City, ST", built the same way as the connection label
                // below.
                LocalPicker.Area area = picker.areaFor(place[0], place[1], place[0] + ", " + place[1]);
                return area == null
                        ? new Result(null, "ZIP code " + zip + " was not found")
                        : new Result(area, "");
            }
            JSONObject found = ask(context);
            if (found != null && found.optBoolean("found")) {
                // optString gives "" for a missing country, so an answer without one is also
                // reported as outside the US.
                if (!"US".equals(found.optString("country"))) {
                    return new Result(null, "this TV's internet connection is outside the US");
                }
                String state = found.optString("state");
                String city = found.optString("city");
                java.util.TimeZone zone = java.util.TimeZone.getDefault();
                // The connection's state must fit the time-zone family of this TV.
                String webbed = LocalPicker.zoneFamily(zone.getID(), zone.getRawOffset() / 60000);
                if (!LocalPicker.zoneFits(state, webbed)) {
                    String where = city.isEmpty() ? state : city + ", " + state;
                    return new Result(null, "the internet connection's area (" + where
                            + ") doesn't match this TV's time zone, as happens with a VPN");
                }
                String seen = city.isEmpty() ? state : city + ", " + state;
                // Prefer the account host's coordinates; without them the
                // offline table centres the reported state and city.
                if (found.has("lat") && found.has("lon"))
                    return new Result(new LocalPicker.Area(found.optDouble("lat"),
                            found.optDouble("lon"), seen, "connection"), "");
                // Only the table's coordinates are kept; the label and the "connection" source
                // still come from the reported place.
                LocalPicker.Area located = picker.areaFor(city, state, seen);
                return located == null
                        ? new Result(null, "your location could not be confirmed")
                        : new Result(new LocalPicker.Area(
                                located.lat, located.lon, seen, "connection"), "");
            }
            return new Result(null, "your location could not be confirmed");
        } catch (Exception e) {
            // Any failure, a table that cannot be read included, collapses into the same generic
            // reason.
            return new Result(null, "your location could not be confirmed");
        }
    }

    /** GET the account host's connection-location endpoint; null on any failure. */
    private static JSONObject ask(Context context) {
        try {
            String base = HouseholdClient.origin(HouseholdClient.get(context).address());
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(base + "/api/account/area").openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            // A redirect is not followed, so any 3xx answer is a non-200 and yields null.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", RequestName.video());
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                try (java.io.InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[2048];
                    int read;
                    // The cap is checked before each write, so the body can reach 16383 + 2048 =
                    // 18431 bytes. Reading then stops quietly, and JSON cut off mid-way fails to
                    // parse, which returns null.
                    while ((read = input.read(buffer)) != -1 && out.size() < 16_384)
                        out.write(buffer, 0, read);
                }
                return new JSONObject(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Batch-resolve callsigns through the account host's stations endpoint.
     * Non-null uses an online FCC answer; null falls back to this table's
     * callsign math.
     */
    static Map<String, LocalPicker.Fcc> fcc(Context context, List<String> calls) {
        // An empty list gets an empty map, not null, so no request is made and the callsign math
        // does not run.
        if (calls.isEmpty()) return new HashMap<>();
        try {
            String base = HouseholdClient.origin(HouseholdClient.get(context).address());
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(base + "/api/account/device/stations").openConnection();
            connection.setConnectTimeout(5_000);
            // Server-side FCC lookups can be slow; give them time before falling back.
            connection.setReadTimeout(45_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", RequestName.video());
            byte[] body = new JSONObject().put("calls", new org.json.JSONArray(calls))
                    .toString().getBytes(StandardCharsets.UTF_8);
            // The fixed length is the UTF-8 byte count, which differs from the character count for
            // non-ASCII callsigns.
            connection.setFixedLengthStreamingMode(body.length);
            try {
                try (java.io.OutputStream out = connection.getOutputStream()) { out.write(body); }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                try (java.io.InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    // Same cap as ask(), here 262144 bytes, overshooting by at most one 4096-byte
                    // buffer.
                    while ((read = input.read(buffer)) != -1 && out.size() < 262_144)
                        out.write(buffer, 0, read);
                }
                JSONObject stations = new JSONObject(out.toString("UTF-8"))
                        .optJSONObject("stations");
                if (stations == null) return null;
                Map<String, LocalPicker.Fcc> result = new HashMap<>();
                java.util.Iterator<String> keys = stations.keys();
                while (keys.hasNext()) {
                    String call = keys.next();
                    JSONObject info = stations.optJSONObject(call);
                    // Entries that are not objects are skipped and so are absent from the result.
                    if (info == null) continue;
                    java.util.ArrayList<String> network = new java.util.ArrayList<>();
                    org.json.JSONArray array = info.optJSONArray("network");
                    if (array != null) for (int i = 0; i < array.length(); i++)
                        network.add(array.optString(i).toUpperCase(java.util.Locale.US));
                    result.put(call, new LocalPicker.Fcc(
                            info.optBoolean("found"),
                            info.optString("city"), info.optString("state"),
                            info.optString("virtual"),
                            network,
                            info.optString("status", "LICENSED").isEmpty()
                                    || "LICENSED".equalsIgnoreCase(
                                            info.optString("status", "LICENSED"))));
                }
                // Every station reported unavailable is treated as no answer,
                // so the local table names the board.
                if (stations.length() > 0 && allUnavailable(stations)) return null;
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty object is vacuously all-unavailable, which is why the caller also requires a
     * non-zero length. A non-object entry counts as available.
     */
    private static boolean allUnavailable(JSONObject stations) {
        java.util.Iterator<String> k = stations.keys();
        while (k.hasNext()) {
            JSONObject o = stations.optJSONObject(k.next());
            if (o == null || !o.optBoolean("unavailable")) return false;
        }
        return true;
    }

    /** {city, state} for one ZIP from the bundled table, or null when unknown. */
    static String[] zipPlace(Context context, String zip) throws IOException {
        // The asset is reopened and scanned line by line on every call.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open("local-area/us-postal.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The trailing tab keeps a longer key that starts with the same digits from
                // matching. The first matching line wins.
                if (line.startsWith(zip + "\t")) {
                    String[] fields = line.split("\t");
                    // A matched line with too few fields ends the search with null rather than
                    // looking further.
                    return fields.length >= 3 ? new String[] { fields[1], fields[2] } : null;
                }
            }
            return null;
        }
    }

    /** Short description of a resolution outcome, with any ZIP code masked. */
    static String describe(Result r) {
        // The greedy parenthesis match removes the reported place, and five-digit runs are masked.
        // "ZIP code 30303 was not found" becomes "none (zip code <zip> was not found)".
        return r.area == null
                ? "none (" + r.reason.toLowerCase(java.util.Locale.US)
                        .replaceAll("\\(.*\\)", "").replaceAll("\\d{5}", "<zip>").trim() + ")"
                : r.area.source;
    }
}
