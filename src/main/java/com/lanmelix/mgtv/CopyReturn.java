package com.lanmelix.mgtv;

/** Patience policy for getting off a slower stream: after the channel plays
 *  steadily, each attempt to return to a faster copy waits out a 2 -> 5 -> 10
 *  minute escalation (attempts that end back on the slow copy are recorded by
 *  the caller via tried(); after a settled half hour on a faster copy the
 *  patience has been earned and a later bad connection returns fast again).
 *  Kept free of Android types - the decision is a plain function of time. */
final class CopyReturn {
    static final long[] WAITS = {120_000L, 300_000L, 600_000L};
    static final long RESET_MS = 1_800_000L;

    /**
     * -1 means "not currently steady". Clock values passed to update must therefore be
     * non-negative.
     */
    private long steadySince = -1;
    private int tries;

    /** Forget everything: the patience is strictly per channel. */
    void newChannel() {
        steadySince = -1;
        tries = 0;
    }

    int tries() { return tries; }

    /** Call each playback tick. steady = play state with rising stream
     *  position; onBetterCopy = currently playing the best copy. Returns true
     *  when a re-pick toward the best copy is warranted. */
    boolean update(long now, boolean steady, boolean onBetterCopy) {
        // Any unsteady tick restarts the steady clock from zero.
        if (!steady) {
            steadySince = -1;
            return false;
        }
        if (steadySince < 0) steadySince = now;
        long steadyMs = now - steadySince;
        if (onBetterCopy) {
            // The clock keeps running on the better copy: 30 steady minutes there clear the
            // escalation.
            if (steadyMs >= RESET_MS) tries = 0; // patience earned back
            return false;
        }
        // tries 0 waits 2 min, 1 waits 5 min, 2 or more stay at 10 min.
        return steadyMs >= WAITS[Math.min(tries, WAITS.length - 1)];
    }

    /** An attempt to return was made and ended back on the same copy: the next
     *  attempt waits longer, and the steady clock restarts from this moment. */
    void tried() {
        tries++;
        // The wait is counted from the next steady tick, not from the original start.
        steadySince = -1;
    }
}
