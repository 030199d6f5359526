/*
 * Tracks media time in milliseconds for a TS byte stream by following PCR values on the first PID
 * that carries one, and reports points that map byte positions to media time. feed assembles
 * packets and counts bytes in position. Each PCR goes to clock, which adds the PCR step, or
 * elapsed wall-clock time after a gap or an implausible step. Media time starts at zero on the
 * first PCR. position(long) and gap() both drop any partial packet.
 */
package com.lanmelix.mgtv;

/** Reconstructs media time from MPEG-TS PCRs and reports seekable points. */
final class TsClock {
    static final int PACKET = 188;
    /**
     * The 33-bit PCR base range at 90 kHz, in milliseconds, used to undo a wraparound.
     */
    private static final long WRAP_MS = 0x1_FFFF_FFFFL * 1000L / 90_000L;
    static final long POINT_EVERY_MS = 500;
    /** Upper bound on wall-clock time credited between two PCRs. */
    static final long MAX_GAP_MS = 10_000;
    /** Largest PCR step accepted before falling back to wall-clock time. */
    static final long MAX_STEP_MS = 5_000;

    interface Points { void point(long position, long mediaMs); }

    private final byte[] packet = new byte[PACKET];
    private int filled;
    private long packetStart;
    private long position;

    private int pcrPid = -1;
    private long media;
    private long lastPcrMs = -1;
    private long lastWallMs;
    private boolean started;
    private boolean gap;
    private long lastPointMedia = Long.MIN_VALUE;

    long position() { return position; }
    /**
     * Setting the position drops any partial packet so later offsets line up with the new stream
     * position.
     */
    void position(long value) { position = value; filled = 0; }
    long mediaMs() { return media; }
    boolean started() { return started; }

    void gap() {
        gap = true;
        filled = 0;
    }

    void feed(byte[] bytes, int off, int len, long wallMs, Points out) {
        for (int i = 0; i < len; i++) {
            byte b = bytes[off + i];
            if (filled == 0) {
                // Bytes before a sync byte still advance position; packetStart records the offset
                // of each packet's first byte.
                if (b != 0x47) { position++; continue; }
                packetStart = position;
            }
            packet[filled++] = b;
            position++;
            if (filled == PACKET) {
                filled = 0;
                packet(wallMs, out);
            }
        }
    }

    private void packet(long wallMs, Points out) {
        int pid = ((packet[1] & 0x1f) << 8) | (packet[2] & 0xff);
        int adaptation = (packet[3] >> 4) & 3;
        // A PCR needs an adaptation field of at least 7 bytes with the PCR flag set.
        if ((adaptation & 2) == 0) return;
        int length = packet[4] & 0xff;
        if (length < 7 || (packet[5] & 0x10) == 0) return;
        if (pcrPid < 0) pcrPid = pid;
        if (pid != pcrPid) return;
        // Assembles the 33-bit PCR base from bytes 6-10, ignoring the extension; dividing by 90
        // gives ms, so 900,000 becomes 10,000 ms.
        long base = ((packet[6] & 0xffL) << 25) | ((packet[7] & 0xffL) << 17) |
                ((packet[8] & 0xffL) << 9) | ((packet[9] & 0xffL) << 1) | ((packet[10] & 0xffL) >> 7);
        clock(base / 90, wallMs, out);
    }

    /** Applies one PCR and reports the current packet start as a point at most every POINT_EVERY_MS. */
    void clock(long pcrMs, long wallMs, Points out) {
        if (!started) {
            started = true;
            media = 0;
        } else {
            // Elapsed wall time is clamped to 0..MAX_GAP_MS.
            long absoluteWall = Math.max(0, Math.min(MAX_GAP_MS, wallMs - lastWallMs));
            long delta;
            if (gap) delta = absoluteWall;
            else {
                delta = pcrMs - lastPcrMs;
                // A large negative step is taken as a wrap: a last PCR near WRAP_MS followed by a
                // small one yields a small positive step.
                if (delta < -WRAP_MS / 2L) delta += WRAP_MS;
                // A backward step or one over MAX_STEP_MS falls back to wall time, capped at 5 s.
                if (delta < 0 || delta > MAX_STEP_MS) delta = Math.min(absoluteWall, MAX_STEP_MS);
            }
            media += delta;
        }
        gap = false;
        lastPcrMs = pcrMs;
        lastWallMs = wallMs;
        // The first point is reported at once, later ones only after media time has advanced 500
        // ms since the last point.
        if (lastPointMedia == Long.MIN_VALUE || media - lastPointMedia >= POINT_EVERY_MS) {
            lastPointMedia = media;
            out.point(packetStart, media);
        }
    }

    /** Sets the position reported with the next point. */
    void packetStart(long value) { packetStart = value; }
}
