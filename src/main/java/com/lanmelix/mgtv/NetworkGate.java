package com.lanmelix.mgtv;

/**
 * Decides whether background network requests may be issued while a channel is being watched,
 * and counts passed and held requests per channel for a diagnostic line.
 */
final class NetworkGate {
    private NetworkGate() { }

    enum Kind { PROVIDER_BACKGROUND, PROVIDER_ASKED, OTHER_BACKGROUND }

    static volatile boolean watchingNow = false, cushionShortNow = false;

    /**
     * Asked-for provider requests always pass; background provider requests wait for watching to
     * end; others wait only while watching with a short cushion.
     */
    static boolean allowed(Kind kind, boolean watching, boolean cushionShort) {
        switch (kind) {
            case PROVIDER_ASKED: return true;
            case PROVIDER_BACKGROUND: return !watching;
            default: return !(watching && cushionShort);
        }
    }

    private static volatile int providerWhileWatching, otherWhileWatching, heldWhileWatching;

    /**
     * Counts only while watching; newChannel resets all three.
     */
    static synchronized void passed(Kind kind, boolean watching) {
        if (!watching) return;
        if (kind == Kind.OTHER_BACKGROUND) otherWhileWatching++; else providerWhileWatching++;
    }

    static synchronized void held(boolean watching) { if (watching) heldWhileWatching++; }

    static synchronized void newChannel() { providerWhileWatching = otherWhileWatching = heldWhileWatching = 0; }

    static String reportLine() {
        return "While watching this channel: " + providerWhileWatching + " provider requests besides video · "
                + otherWhileWatching + " picture or detail lookups · " + heldWhileWatching + " held for later";
    }

    static void state(boolean watching, boolean cushionShort) { watchingNow = watching; cushionShortNow = cushionShort; }

    /** Blocks the calling thread, at most maxWaitMs, while an OTHER_BACKGROUND request is not
     *  allowed, counting one hold if it had to wait; then counts the request as passed. Returns
     *  early if interrupted. */
    static void waitForOther(long maxWaitMs) {
        // Wall-clock deadline, polled once per second, so a release is noticed up to a second
        // late.
        long deadline = System.currentTimeMillis() + maxWaitMs;
        boolean held = false;
        while (!NetworkGate.allowed(Kind.OTHER_BACKGROUND, watchingNow, cushionShortNow)
                && System.currentTimeMillis() < deadline) {
            // A call counts at most one hold however long it waits.
            if (!held) { held(watchingNow); held = true; }
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and returns without counting a pass.
                return;
            }
        }
        // Reached after the deadline too, so the request passes even if still not allowed.
        passed(Kind.OTHER_BACKGROUND, watchingNow);
    }

    /** Issue decision for one request site: gates, counts holds, returns whether to issue. */
    static boolean ask(Kind kind, boolean watching, boolean cushionShort) {
        boolean ok = allowed(kind, watching, cushionShort);
        if (ok) passed(kind, watching); else held(watching);
        return ok;
    }
}
