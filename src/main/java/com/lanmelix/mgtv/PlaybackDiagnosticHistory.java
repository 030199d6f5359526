/*
 * Reduces a full diagnostic line to an allow-listed compact form and keeps a bounded,
 * newline-separated history of such forms. summarize keeps the leading timestamp, apk number and
 * event name only for events in EVENTS. It then copies a field only when both its name and its
 * value pass the checks for that kind of field, and drops everything else. append adds one summary
 * and trims the text to the last ROWS rows, each at most LINE_CHARS characters.
 */
package com.lanmelix.mgtv;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stripped user-local recovery summaries. Never stores diagnostic JSON, URLs, paths, or cookies. */
final class PlaybackDiagnosticHistory {
    static final int ROWS = 64;
    static final int LINE_CHARS = 512;
    /**
     * Groups are the leading digits, the apk digits and the event name. The trailing space or end
     * of input is consumed, so prefix.end() points at the first field.
     */
    private static final Pattern PREFIX =
            Pattern.compile("^(\\d+) apk=(\\d+) ([a-z_]+)(?: |$)");
    private static final Pattern FIELD =
            Pattern.compile("([A-Za-z][A-Za-z0-9]*)=([^\\s]+)");
    private static final Set<String> EVENTS = new HashSet<>(Arrays.asList(
            "media_response", "media_first_byte", "media_eof",
            "media_closed", "media_read_failed", "media_read_interrupted",
            "media_open_failed", "player_tune", "player_release",
            "live_stream_ended", "live_viewer_cancel",
            "live_viewers_closed_for_restart", "delivery_serial_open_started",
            "delivery_serial_open_adopted", "delivery_serial_open_skipped",
            "delivery_serial_open_expired", "delivery_serial_open_deferred",
            "delivery_early_timeout_requested", "delivery_early_timeout_deferred",
            "live_player_rebuild_started", "direct_source_reconnect_started",
            "direct_source_reconnect_ready", "direct_source_reconnect_first_frame",
            "live_end_recovery_ready", "live_end_recovery_closed"
    ));
    private static final Set<String> NUMBERS = new HashSet<>(Arrays.asList(
            "status", "length", "openMs", "bytes", "ageMs",
            "lastReceiveAgeMs", "maxReadMs", "positionMs", "bufferedMs", "sources",
            "protectedRecordings", "queuedEstimateMs", "stoppedMs", "rebufferCount",
            "rebufferMs", "elapsedMs", "attempt", "tune", "idleReadMs",
            "minimumIdleMs", "lastNetworkAgeMs"
    ));
    private static final Set<String> BOOLEANS = new HashSet<>(Arrays.asList(
            "sourceUnchanged", "headersReady", "recordingProtected",
            "parallelProbe", "oldRequestClosed", "bodyReadDeferred",
            "replacementHeadersRetained"
    ));
    private static final Set<String> REASONS = new HashSet<>(Arrays.asList(
            "live_eof", "idle_read", "live_ended", "decoder_error",
            "replacement_already_registered", "queue_draining",
            "live_input_timestamp_regression"
    ));
    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
            "NONE", "RESUME", "REBUILD", "RECONNECT", "BACKUP", "EXHAUSTED"
    ));

    static String summarize(String line) {
        if (line == null) return "";
        Matcher prefix = PREFIX.matcher(line);
        // An empty result means nothing may be kept, for lines that are null, malformed or carry
        // an unlisted event.
        if (!prefix.find() || !EVENTS.contains(prefix.group(3))) return "";
        StringBuilder result = new StringBuilder()
                .append(prefix.group(1)).append(" apk=").append(prefix.group(2))
                .append(' ').append(prefix.group(3));
        // Fields are searched only after the prefix, so the prefix's own apk=... is never matched
        // again as a field.
        Matcher field = FIELD.matcher(line.substring(prefix.end()));
        while (field.find()) {
            String name = field.group(1);
            String value = field.group(2);
            // Numbers must be up to 20 digits with an optional minus sign, request must be 1 to 64
            // lowercase hex digits, and reason and action must be listed values. Example: "12
            // apk=3 media_eof bytes=40 url=h" becomes "12 apk=3 media_eof bytes=40".
            boolean allowed = NUMBERS.contains(name) && value.matches("-?[0-9]{1,20}")
                    || BOOLEANS.contains(name) && (value.equals("true") || value.equals("false"))
                    || name.equals("request") && value.matches("[0-9a-f]{1,64}")
                    || name.equals("reason") && REASONS.contains(value)
                    || name.equals("action") && ACTIONS.contains(value);
            // The 2 covers the space and '='. A field that would pass 512 chars is skipped, but a
            // later shorter one can still fit.
            if (allowed && result.length() + name.length() + value.length() + 2 <= LINE_CHARS) {
                result.append(' ').append(name).append('=').append(value);
            }
        }
        return result.toString();
    }

    static String append(String previous, String summary) {
        // An empty summary leaves previous as it is, with no trimming.
        if (summary == null || summary.isEmpty()) return previous != null ? previous : "";
        String combined = (previous != null ? previous : "") + summary + "\n";
        // The trailing "\n" makes split drop the final empty string, so only real rows are
        // counted.
        String[] rows = combined.split("\n");
        StringBuilder result = new StringBuilder();
        // Example: 64 stored rows plus one new summary give 65 rows, so the loop starts at index 1
        // and the oldest row is dropped.
        for (int index = Math.max(0, rows.length - ROWS); index < rows.length; index++) {
            result.append(rows[index], 0, Math.min(LINE_CHARS, rows[index].length())).append('\n');
        }
        return result.toString();
    }
}
