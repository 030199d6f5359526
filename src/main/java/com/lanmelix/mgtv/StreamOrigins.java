package com.lanmelix.mgtv;

import java.util.LinkedHashMap;
import java.util.Map;

/** Remembers which origin produced each playable URL, keeping the most recently used entries. */
final class StreamOrigins {
    static final int MAX = 64;

    /**
     * Access order means lookups in sameSetup() also refresh an entry. Once more than MAX URLs are
     * stored, the least recently used one is evicted.
     */
    private final LinkedHashMap<String, String> origins =
            new LinkedHashMap<String, String>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > MAX;
                }
            };

    synchronized void remember(String url, String originId) {
        if (url != null && originId != null) origins.put(url, originId);
    }

    /** True when the current URL is the candidate or was remembered with the same origin. */
    synchronized boolean sameSetup(String currentUrl, String candidateUrl, String originId) {
        if (currentUrl == null) return false;
        // An identical URL counts as the same setup whatever origin is given.
        if (currentUrl.equals(candidateUrl)) return true;
        String recordedOrigin = origins.get(currentUrl);
        // A URL never remembered, or already evicted, never matches.
        return recordedOrigin != null && recordedOrigin.equals(originId);
    }
}
