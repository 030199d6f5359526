/*
 * Holds HTTP headers for stream URLs in two process-wide maps that are guarded by the class lock.
 * register stores one unmodifiable, key-sorted copy under the exact URL and under that URL's
 * normalized origin. forUrl tries the exact URL first, then the origin, and otherwise returns an
 * empty map, never null. The last registration for an origin serves every URL on that origin that
 * has no entry of its own, and clear empties both maps.
 */
package com.lanmelix.mgtv;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class StreamHeaders {
    private static final Map<String, Map<String, String>> BY_URL = new HashMap<>();
    private static final Map<String, Map<String, String>> BY_ORIGIN = new HashMap<>();

    private StreamHeaders() {}

    static synchronized void clear() {
        BY_URL.clear();
        BY_ORIGIN.clear();
    }

    static synchronized void register(String url, Map<String, String> headers) {
        if (url == null || headers == null || headers.isEmpty()) return;
        // Copying into a new TreeMap means later changes to the caller's map do not reach the
        // stored headers.
        Map<String, String> copy =
                Collections.unmodifiableMap(new TreeMap<>(headers));
        BY_URL.put(url, copy);
        String origin = origin(url);
        // A URL whose origin cannot be parsed is still stored, but only for exact lookups.
        if (origin != null) BY_ORIGIN.put(origin, copy);
    }

    static synchronized Map<String, String> forUrl(String url) {
        // This early exit also returns an immutable empty map, so callers can read the result
        // without checking for null.
        if (url == null || BY_URL.isEmpty()) return Collections.emptyMap();
        Map<String, String> exact = BY_URL.get(url);
        if (exact != null) return exact;
        String origin = origin(url);
        Map<String, String> byOrigin = origin == null ? null : BY_ORIGIN.get(origin);
        return byOrigin == null ? Collections.emptyMap() : byOrigin;
    }

    static String origin(String url) {
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null || uri.getHost() == null) return null;
            int port = uri.getPort();
            // An https URL with no port and one with an explicit 443 produce the same key; any
            // other scheme without a port gets 80.
            if (port < 0) port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
            return uri.getScheme().toLowerCase(Locale.ROOT) + "://"
                    + uri.getHost().toLowerCase(Locale.ROOT) + ":" + port;
        } catch (Exception e) {
            return null;
        }
    }
}
