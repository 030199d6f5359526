package com.lanmelix.mgtv;

import java.util.LinkedHashMap;
import java.util.Map;

/** Central ledger of heavy background work: what is running and what finished
 *  recently, so it can be named as competing work. */
final class BackgroundWork {
    static final String CHANNELS = "channel list download";
    static final String GUIDE = "full guide download";
    static final String CATCHUP = "catch-up list download";
    static final String INTERNET = "home internet check";
    static final String STREAM_CHECK = "Stream check";
    static final String SCAN = "channel quality scan";
    static final long RECENT_MS = 120_000L;
    private static final Map<String, Long> RUNNING = new LinkedHashMap<String, Long>();
    private static final Map<String, Long> FINISHED = new LinkedHashMap<String, Long>();
    private BackgroundWork() {}

    static synchronized void started(String kind, long now) {
        // A restart overwrites the start time but keeps the kind's place in the iteration order.
        RUNNING.put(kind, Long.valueOf(now));
    }

    static synchronized void finished(String kind, long now) {
        // A finish without a matching start is ignored, so FINISHED only holds work that was seen
        // running.
        if (RUNNING.remove(kind) != null) FINISHED.put(kind, Long.valueOf(now));
    }

    static synchronized boolean running(String kind) {
        return RUNNING.containsKey(kind);
    }

    /** Comma-joined list of work that is running or finished within
     *  {@link #RECENT_MS}, leaving out the internet check. */
    static synchronized String competing(long now) {
        StringBuilder out = new StringBuilder();
        for (String kind : RUNNING.keySet()) {
            if (INTERNET.equals(kind)) continue; // health probes are nobody's reason
            append(out, kind + " (running)");
        }
        for (Map.Entry<String, Long> e : FINISHED.entrySet()) {
            // Kinds running again are already listed as running, so each kind appears once.
            if (RUNNING.containsKey(e.getKey()) || INTERNET.equals(e.getKey())) continue;
            // A negative age, from a clock that went backwards, is not treated as recent.
            if (now - e.getValue().longValue() >= 0
                    && now - e.getValue().longValue() < RECENT_MS) {
                append(out, e.getKey() + " (just finished)");
            }
        }
        return out.toString();
    }

    private static void append(StringBuilder out, String text) {
        if (out.length() > 0) out.append(", ");
        out.append(text);
    }

    static synchronized void clear() {
        RUNNING.clear();
        FINISHED.clear();
    }
}
