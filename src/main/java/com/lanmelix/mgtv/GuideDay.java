package com.lanmelix.mgtv;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Pure time math for the guide's programme window: a 2 h view that
 * jumps 2 h and slides by half hours within the local calendar day.
 * All instants are epoch millis.
 */
final class GuideDay {
    static final long HALF_HOUR_MS = 30 * 60 * 1000L;
    static final long WINDOW_MS = 2 * 60 * 60 * 1000L;
    /** Time shift of one jump: a whole window. */
    static final long JUMP_MS = WINDOW_MS;

    private GuideDay() {}

    /** Snap to the previous half hour boundary ("now" column). */
    static long floorHalfHour(long t) {
        // Double modulo floors toward negative infinity: t = -1 gives -HALF_HOUR_MS, not 0.
        return t - ((t % HALF_HOUR_MS) + HALF_HOUR_MS) % HALF_HOUR_MS;
    }

    /** Local midnight of the day containing {@code now}. */
    static long dayStart(long now, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Local midnight of the day after the one containing {@code now}. */
    static long dayEnd(long now, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(dayStart(now, zone));
        // Calendar add keeps this at the next local midnight on 23- and 25-hour DST days.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /** Earliest window start: local midnight, or the catch-up start if earlier. */
    static long earliest(long now, TimeZone zone, long catchupEarliest) {
        long midnight = dayStart(now, zone);
        // A catch-up value of zero or less means there is none.
        return catchupEarliest > 0 ? Math.min(midnight, catchupEarliest) : midnight;
    }

    static long latest(long now, TimeZone zone) {
        // Last start whose window ends by next midnight, but never before the current half hour:
        // at 23:10, 22:00 loses to 23:00.
        return Math.max(dayEnd(now, zone) - WINDOW_MS, floorHalfHour(now));
    }

    /** Clamp a window start into the surfaceable day set. */
    static long clamp(long start, long now, TimeZone zone, long catchupEarliest) {
        // Max is applied last, so earliest wins if the bounds ever cross.
        return Math.max(earliest(now, zone, catchupEarliest),
                Math.min(latest(now, zone), start));
    }

    /** Jump one window forward or back, stopping at the day edges. */
    static long jump(long start, boolean forward, long now, TimeZone zone, long cu) {
        return clamp(start + (forward ? JUMP_MS : -JUMP_MS), now, zone, cu);
    }

    /** Half-hour slide so a target instant lands inside the window. */
    static long slide(long start, long target, long now, TimeZone zone, long cu) {
        long next = start;
        // Steps keep the start's offset from the half hour until an edge clamps it. Each loop
        // stops at its edge even if the target stays outside.
        while (target < next && next > earliest(now, zone, cu)) {
            next = Math.max(earliest(now, zone, cu), next - HALF_HOUR_MS);
        }
        while (target >= next + WINDOW_MS && next < latest(now, zone)) {
            next = Math.min(latest(now, zone), next + HALF_HOUR_MS);
        }
        return next;
    }

    /** At "Now" the window tracks the clock on the half hour. */
    static long nowWindow(long now) {
        return floorHalfHour(now);
    }

    /** Whether a window start differs from the current "Now" window. */
    static boolean awayFromNow(long start, long now) {
        return start != nowWindow(now);
    }
}
