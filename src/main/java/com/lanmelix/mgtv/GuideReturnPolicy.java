package com.lanmelix.mgtv;

/** One cancellable guide return window.
 *
 * The deadline is the only source of truth for whether the window is open.
 * The remaining time is derived from it rather than stored as a second
 * timer.
 */
final class GuideReturnPolicy {
    static final long RETURN_MS = 20_000;
    static final long GUIDE_MS = 120_000;

    private final long window;
    /**
     * A deadline of -1 marks a closed window, and the channel is reset along with it.
     */
    private long deadline = -1; private String channel = "";

    GuideReturnPolicy() { this(RETURN_MS); }

    GuideReturnPolicy(long window) { this.window = window; }

    long window() { return window; }

    void open(long now, String windowChannel) {
        channel = windowChannel;
        deadline = now + window;
    }

    /** Restarts an open window from {@code now}. */
    void interact(long now) {
        // Only extends an open window. A closed one stays closed.
        if (deadline >= 0) deadline = now + window;
    }

    long remaining(long now) { return deadline >= 0 ? Math.max(0, deadline - now) : 0; }

    boolean matches(String playing) { return deadline >= 0 && channel.equals(playing); }

    /**
     * Stays due from the deadline onward until cancel or a new open.
     */
    boolean due(long now) { return deadline >= 0 && now >= deadline; }

    void cancel() { deadline = -1; channel = ""; }
}
