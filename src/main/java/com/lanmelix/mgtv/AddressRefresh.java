package com.lanmelix.mgtv;

import java.nio.charset.StandardCharsets;

/**
 * Remembers one refreshed address for the current channel and decides when a
 * refresh should start after missing answers.
 */
final class AddressRefresh {
    /** How long a refreshed address stays usable. */
    static final long FRESH_FOR_MS = 30_000L;
    /** Minimum time between two refresh starts. */
    static final long MIN_GAP_MS = 30_000L;

    /** Shared instance for live playback. */
    static final AddressRefresh LIVE = new AddressRefresh();

    private String original;
    private String target;
    private long freshAt;
    private long lastStartedAt = -1L;
    // Consecutive misses of the current owner.
    private Object owner;
    private int missingInRow;
    private boolean pending;

    /** An answer from the current owner clears its miss count. */
    synchronized void answered(Object connection) {
        // Answers from any other connection leave the count alone.
        if (connection == owner) missingInRow = 0;
    }

    /**
     * Counts a miss for {@code connection}, which becomes the owner. A
     * playlist miss, or a second miss in a row, marks a refresh as pending.
     */
    synchronized void missing(Object connection, boolean playlist) {
        // A new owner starts from a clean count with no pending refresh.
        if (connection != owner) {
            owner = connection;
            missingInRow = 0;
            pending = false;
        }
        missingInRow++;
        if (playlist || missingInRow >= 2) pending = true;
    }

    /**
     * Consumes a pending refresh for {@code connection}. It starts only when
     * playback is steady and at least {@link #MIN_GAP_MS} after the last start.
     */
    synchronized boolean shouldStart(long now, boolean steady, Object connection) {
        if (!pending || connection != owner) return false;
        // The pending flag is consumed even when the start is refused, so a refused refresh needs
        // new misses.
        pending = false;
        if (!steady) return false;
        // -1 means nothing has started yet, so the gap never holds back the first start.
        if (lastStartedAt >= 0 && now - lastStartedAt < MIN_GAP_MS) return false;
        lastStartedAt = now;
        missingInRow = 0;
        return true;
    }

    /** Forgets all state of the previous channel. */
    synchronized void newChannel() {
        missingInRow = 0;
        pending = false;
        lastStartedAt = -1L;
        owner = null;
        original = null;
        target = null;
    }

    /** Remember the address that answered as the fresh alternative. */
    synchronized void fresh(String original, String target, long now) {
        this.original = original;
        this.target = target;
        freshAt = now;
    }

    /** The refreshed address for {@code address}, or null when none is held
     *  or it is older than {@link #FRESH_FOR_MS}. Expired state is dropped. */
    synchronized String take(String address, long now) {
        if (original == null || !original.equals(address)) return null;
        // The window is inclusive: exactly 30 000 ms after freshAt still returns the target. A
        // clock earlier than freshAt counts as expired.
        if (now - freshAt <= FRESH_FOR_MS && now >= freshAt) return target;
        target = null;
        original = null;
        return null;
    }

    /** Whether the body starts like an M3U playlist, with or without a
     *  byte-order mark. */
    static boolean looksLikePlaylist(byte[] body, int length) {
        // ISO-8859-1 maps every byte to one character, so decoding never fails. Only the first 64
        // bytes are read, and trim drops leading whitespace.
        String start = new String(
                body, 0, Math.min(length, 64), StandardCharsets.ISO_8859_1).trim();
        return start.startsWith("#EXTM3U") || start.startsWith("\u00EF\u00BB\u00BF#EXTM3U");
    }
}
