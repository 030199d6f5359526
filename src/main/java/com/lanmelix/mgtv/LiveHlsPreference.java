/*
 * Rewrites live stream URLs between .ts and .m3u8 by changing only the path extension, reads saved
 * format lists, and stores a per-source block list as comma-joined "source:timestamp" text. decode
 * and blocked both honour the one-hour retry window, and encode caps the stored text at 500
 * entries. definitiveRefusal decides which HTTP failures should add a source to that list.
 */
package com.lanmelix.mgtv;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Pure live-stream format policy. M3U8 is an allowed transport for the same
 * channel, never an independent catalogue identity.
 */
final class LiveHlsPreference {

    static final long RETRY_HLS_AFTER_MS = 3_600_000L;
    static final long SESSION_FALLBACK_MS = 120_000L;
    /**
     * When encoding, entries beyond this count are dropped from the front of the map's iteration
     * order.
     */
    private static final int MAX_REMEMBERED = 500;

    private LiveHlsPreference() {
    }

    static boolean convertible(String url) {
        String path = pathOf(url);
        // The path excludes scheme, host, query and fragment, so a "/live/" or ".ts" that appears
        // only in the query string does not count.
        return path.contains("/live/")
                && path.toLowerCase(Locale.US).endsWith(".ts");
    }

    /**
     * Converts only the path extension and keeps query and fragment intact.
     */
    static String toHls(String tsUrl) {
        if (!convertible(tsUrl)) {
            return tsUrl;
        }
        int end = queryStart(tsUrl);
        return tsUrl.substring(0, end - 3) + ".m3u8" + tsUrl.substring(end);
    }

    static String toTs(String hlsUrl) {
        if (!isConvertedHls(hlsUrl)) {
            return hlsUrl;
        }
        int end = queryStart(hlsUrl);
        // isConvertedHls guarantees the path ends with ".m3u8", so five characters are replaced by
        // ".ts".
        return hlsUrl.substring(0, end - 5) + ".ts" + hlsUrl.substring(end);
    }

    static boolean isConvertedHls(String url) {
        String path = pathOf(url);
        return path.contains("/live/")
                && path.toLowerCase(Locale.US).endsWith(".m3u8");
    }

    /**
     * Null when no formats are saved; otherwise whether the saved list names
     * m3u8 or hls.
     */
    static Boolean hlsAllowed(String savedFormats) {
        // Null means nothing was saved, which callers can tell apart from false, meaning a list
        // was saved without m3u8 or hls.
        if (savedFormats == null || savedFormats.trim().isEmpty()) {
            return null;
        }
        for (String reported : savedFormats.split(",")) {
            String item = reported.trim().toLowerCase(Locale.US);
            if (item.equals("m3u8") || item.equals("hls")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins reported formats, trimmed and lower-cased, into a comma-separated
     * list; null, empty and comma-containing entries are skipped.
     */
    static String formatList(Iterable<String> reportedFormats) {
        StringBuilder saved = new StringBuilder();
        if (reportedFormats == null) {
            return "";
        }
        for (String format : reportedFormats) {
            if (format == null) {
                continue;
            }
            String normalized = format.trim().toLowerCase(Locale.US);
            // A comma inside an entry would split it into two items when hlsAllowed reads the list
            // back.
            if (normalized.isEmpty() || normalized.indexOf(',') >= 0) {
                continue;
            }
            if (saved.length() > 0) {
                saved.append(',');
            }
            saved.append(normalized);
        }
        return saved.toString();
    }

    static Map<String, Long> decode(String saved, long nowMs) {
        Map<String, Long> parsed = new LinkedHashMap<>();
        if (saved == null || saved.isEmpty()) {
            return parsed;
        }
        for (String item : saved.split(",")) {
            // The last colon splits the entry so that keys containing colons, such as URLs, still
            // parse; a missing colon or an empty key skips the item.
            int separator = item.lastIndexOf(':');
            if (separator <= 0) {
                continue;
            }
            try {
                // A non-numeric timestamp throws and only that item is skipped.
                long at = Long.parseLong(item.substring(separator + 1));
                // Future timestamps and entries an hour old or older are dropped; with now
                // 5,000,000 and at 1,000,000 the age is 4,000,000 ms, so the entry is discarded.
                if (at <= nowMs && nowMs - at < RETRY_HLS_AFTER_MS) {
                    parsed.put(item.substring(0, separator), at);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return parsed;
    }

    static String encode(Map<String, Long> blocked) {
        StringBuilder out = new StringBuilder();
        int skip = Math.max(0, blocked.size() - MAX_REMEMBERED);
        int seen = 0;
        for (Map.Entry<String, Long> entry : blocked.entrySet()) {
            // seen counts every entry, including those later skipped for a bad key, so the cap is
            // applied by position. With 503 entries, the first 3 are omitted.
            boolean outsideBound = seen++ < skip;
            String source = entry.getKey();
            if (outsideBound || source == null || source.isEmpty()
                    || source.indexOf(',') >= 0) {
                continue;
            }
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(source).append(':').append(entry.getValue());
        }
        return out.toString();
    }

    static boolean blocked(Map<String, Long> blocked, String source, long nowMs) {
        Long at = blocked.get(source);
        return at != null && at <= nowMs && nowMs - at < RETRY_HLS_AFTER_MS;
    }

    /**
     * Only remember a source for an hour when it plainly refused the
     * converted endpoint.
     */
    static boolean definitiveRefusal(int httpStatus, boolean unusableAfterReachingSource) {
        return unusableAfterReachingSource
                || httpStatus == 403
                || httpStatus == 404
                || httpStatus == 410
                || httpStatus == 415
                || httpStatus == 405
                || httpStatus == 501
                || httpStatus == 406
                || httpStatus == 400;
    }

    private static int queryStart(String url) {
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        int end = url.length();
        if (query >= 0) {
            end = Math.min(end, query);
        }
        if (fragment >= 0) {
            end = Math.min(end, fragment);
        }
        return end;
    }

    private static String pathOf(String url) {
        if (url == null) {
            return "";
        }
        String withoutQuery = url.substring(0, queryStart(url));
        int scheme = withoutQuery.indexOf("://");
        // Without "://", the whole string is treated as the path. A URL with a scheme but no slash
        // after the host has an empty path and is never convertible.
        int slash = scheme >= 0 ? withoutQuery.indexOf('/', scheme + 3) : 0;
        return slash >= 0 ? withoutQuery.substring(slash) : "";
    }
}
