/*
 * Allows a reconnect with a freshly obtained address only after a 403, 404 or 410 status or an
 * invalid URL. Playback must also have been ready for at least 10 seconds, and reconnects are at
 * least 30 seconds apart on a channel. Only the first ready() after a reset records a time. For
 * example, ready at 5000 and an error at 14000 gives 9000 ms of play, so the request is refused.
 */
package com.lanmelix.mgtv;

final class ExpiredAddressPolicy {
    static final long MIN_PLAYED_MS = 10_000L;
    static final long MIN_GAP_MS = 30_000L;

    private long readyAt = -1L;
    private long lastFreshAt = -1L;

    void ready(long now) {
        if (readyAt < 0L) readyAt = now;
    }

    void newPlayer() { readyAt = -1L; }

    void newChannel() {
        readyAt = -1L;
        lastFreshAt = -1L;
    }

    static boolean expiryCode(int statusCode) {
        return statusCode == 403 || statusCode == 404 || statusCode == 410;
    }

    static boolean expired(int statusCode, boolean invalidUrl) {
        return expiryCode(statusCode) || invalidUrl;
    }

    boolean freshReconnect(int statusCode, long now) {
        return freshReconnect(statusCode, false, now);
    }

    boolean freshReconnect(
            int statusCode, boolean invalidUrl, long now) {
        if (!expired(statusCode, invalidUrl)) return false;
        if (readyAt < 0L || now - readyAt < MIN_PLAYED_MS) return false;
        if (lastFreshAt >= 0L && now - lastFreshAt < MIN_GAP_MS)
            return false;
        lastFreshAt = now;
        // Clearing readyAt means a later fresh reconnect needs a new ready() and another 10
        // seconds of play. newPlayer keeps the 30-second gap, while newChannel resets both.
        readyAt = -1L;
        return true;
    }
}
