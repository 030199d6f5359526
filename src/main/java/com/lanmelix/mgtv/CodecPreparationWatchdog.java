/*
 * Tracks codec-preparation sessions by start time under one lock; stalled returns true once any
 * unfinished session has waited at least 8000 ms, and restarting a session resets its clock.
 */
package com.lanmelix.mgtv;

import java.util.HashMap;
import java.util.Map;

final class CodecPreparationWatchdog {
    private static final long TIMEOUT_MS = 8_000L;

    private final Map<String, Long> pending = new HashMap<>();

    synchronized void started(String session, long nowMs) {
        pending.put(session, nowMs);
    }

    synchronized void finished(String session) {
        pending.remove(session);
    }

    synchronized boolean stalled(long nowMs) {
        for (long startedAt : pending.values()) {
            if (nowMs - startedAt >= TIMEOUT_MS) return true;
        }
        return false;
    }
}
