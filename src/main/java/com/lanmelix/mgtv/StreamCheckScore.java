/*
 * Reads one stream check result, a JSON object whose keys are all read with defaults so missing
 * keys never throw, and turns it into a risk number, a one-line verdict, a comparison of the
 * standard-stream and HLS attempts, and a detail line. The methods do not call each other, except
 * that versions uses speed. risk and verdict use the same arrival thresholds of 0.85 and 1.30, so
 * a "Will buffer" verdict always goes with a risk of at least 70. A null result gives 50 and "Not
 * checked", and a result without ok gives 100 and "Did not play".
 */
package com.lanmelix.mgtv;

import java.util.Locale;

import org.json.JSONObject;

/** Turns one stream check result into a risk score, a verdict and a summary line. */
final class StreamCheckScore {
    private StreamCheckScore() {}

    static int risk(JSONObject r) {
        if (r == null) return 50;
        if (!r.optBoolean("ok")) return 100;
        // A default of -1 marks a value that was not measured, and each check below tests for a
        // negative value before using it.
        double arrival = r.optDouble("arrival", -1);
        long firstByte = r.optLong("firstByteMs", -1);
        int risk = 0;
        if (arrival >= 0) {
            // For example, arrival 1.1, first byte after 2000 ms and 720p give 40 + 5 = 45.
            if (arrival < 0.85) risk += 70;
            else if (arrival < 1.30) risk += 40;
            else if (arrival < 2.0) risk += 15;
        } else if ("MPEG-TS".equals(r.optString("type"))) {
            risk += 30;
        }
        if (firstByte > 3000) risk += 15;
        else if (firstByte > 1500) risk += 5;
        if (r.optInt("height") >= 1080 && r.optDouble("fps") >= 50) risk += 5;
        // The largest reachable sum is 70 + 15 + 5 = 90, which is below this cap, so only a result
        // without ok returns 100.
        return Math.min(99, risk);
    }

    static String verdict(JSONObject r) {
        if (r == null) return "Not checked";
        if (!r.optBoolean("ok")) return "Did not play: " + r.optString("problem", "no answer");
        double arrival = r.optDouble("arrival", -1);
        if (arrival >= 0 && arrival < 0.85) return "Will buffer: arrives slower than it plays";
        if (arrival >= 0 && arrival < 1.30) return "May buffer: arrives just in time";
        // This is the only verdict for a result with no arrival figure, and it applies only when
        // the type is MPEG-TS.
        if (arrival < 0 && "MPEG-TS".equals(r.optString("type"))) return "Real-time feed: small cushion";
        return "Should play smoothly";
    }

    static String versions(JSONObject r) {
        // The result must carry a "use" key before any comparison is written.
        if (r == null || !r.has("use")) return "";
        if (!r.optBoolean("tsOk") && !r.optBoolean("hlsOk")) return "Neither version played";
        // Any "use" other than MPEG-TS reads as HLS; tsOk true with tsArrival 1.24 and hlsOk false
        // gives "Standard stream 1.2× · HLS failed → plays the HLS version".
        return "Standard stream " + speed(r.optBoolean("tsOk"), r.optDouble("tsArrival", -1))
            + " · HLS " + speed(r.optBoolean("hlsOk"), r.optDouble("hlsArrival", -1))
            + " → plays the " + ("MPEG-TS".equals(r.optString("use")) ? "standard stream" : "HLS version");
    }

    private static String speed(boolean ok, double arrival) {
        if (!ok) return "failed";
        // A successful attempt with no arrival figure prints "works"; Locale.US keeps the decimal
        // point a dot on every device locale.
        return arrival < 0 ? "works" : String.format(Locale.US, "%.1f×", arrival);
    }

    static String line(JSONObject r) {
        if (r == null || !r.has("type")) return "";
        StringBuilder line = new StringBuilder(r.optString("type"));
        String codec = NowPlayingLine.codec(r.optString("mime", null));
        int video = r.optInt("width");
        int height = r.optInt("height");
        double fps = r.optDouble("fps", -1);
        // The codec and size part is added only when a codec string or a positive width exists;
        // the separating space is added only when a codec precedes the size.
        if (!codec.isEmpty() || video > 0) {
            line.append(" · ").append(codec);
            if (video > 0 && height > 0) line.append(!codec.isEmpty() ? " " : "").append(video).append('×').append(height);
            if (fps > 0) line.append(' ').append(Math.round(fps)).append(" fps");
        }
        long bitrate = r.optLong("kbps", -1);
        if (bitrate > 0)
            line.append(String.format(Locale.US, " · %.1f Mb/s", bitrate / 1000.0));
        double arrival = r.optDouble("arrival", -1);
        if (arrival >= 0)
            line.append(String.format(Locale.US, " · arrives %.1f×", arrival));
        long firstByte = r.optLong("firstByteMs", -1);
        if (firstByte >= 0)
            line.append(String.format(Locale.US, " · first byte %.1f s", firstByte / 1000.0));
        // With no "copy" key the value defaults to 1, and the note appears only for copy 2 or
        // higher.
        int copy = r.optInt("copy", 1);
        if (copy > 1)
            line.append(" · copy ").append(copy).append(" (copy 1 did not play)");
        return line.toString();
    }
}
