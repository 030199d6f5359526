/*
 * Pure rule tests, run without any screen. CatchupGuide sets the half-hour paging limits and
 * decides which programmes the archive still holds. CatchupIndex stores per-channel archive days
 * and a time zone, goes stale after a day and answers coverage. ReminderSwitch.blocker chooses the
 * message, if any, that stops a reminder from switching channel, and label formats the countdown.
 * All times are epoch milliseconds.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules catch-up and reminders rest on: the archive's paging and index, and when a reminder may switch. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammeRulesTest {
    private static final long MINUTE = 60_000L, HALF_HOUR = 30 * MINUTE, DAY = 24 * 60 * MINUTE;

    @Test public void catchUpPagesBackToTheArchivesFirstWindowAndKeepsWhatItHolds() {
        // now is 10:10 UTC on epoch day 20000, so whole-day and half-hour arithmetic lands on
        // exact clock times.
        long now = 20_000 * DAY + 10 * 60 * MINUTE + 10 * MINUTE;
        // One day back from 10:10 is 10:10 yesterday; with the five-minute margin the first window is 10:30.
        long first = now - DAY + 20 * MINUTE;
        assertEquals(first, CatchupGuide.earliestWindow(now, 1));
        // Paging starts at the current half-hour window, 10:00 today.
        long page = GuideDay.floorHalfHour(now);
        int steps = 0;
        // stepBack returns the page it was given once the page is at the limit, which ends the
        // loop. From 10:00 today back to 10:30 yesterday is 23.5 hours, or 47 half hours.
        for (long back; (back = CatchupGuide.stepBack(page, now, 1)) != page; page = back) steps++;
        assertEquals(first, page);
        assertEquals(47, steps);
        // stepForward never goes beyond its second argument, the current window.
        assertEquals("never past the current window", GuideDay.floorHalfHour(now),
                CatchupGuide.stepForward(GuideDay.floorHalfHour(now), GuideDay.floorHalfHour(now)));
        // Asking for 7 days gives the same window as MAX_DAYS, so the archive's days are capped
        // there.
        assertEquals("the archive's days are capped", CatchupGuide.earliestWindow(now, CatchupGuide.MAX_DAYS),
                CatchupGuide.earliestWindow(now, 7));

        assertTrue(CatchupGuide.keep(first, first + HALF_HOUR, now, 1));
        // Starting 4 minutes after now - DAY falls inside the 5-minute margin, whereas the first
        // window at +20 minutes is kept.
        assertFalse("starts inside the margin", CatchupGuide.keep(now - DAY + 4 * MINUTE, now - DAY + HALF_HOUR, now, 1));
        assertFalse("still on", CatchupGuide.keep(now - MINUTE, now + MINUTE, now, 1));
    }

    @Test public void theCatchupIndexKeepsItsDaysForADayAndCoversItsWindow() {
        CatchupIndex index = new CatchupIndex();
        // The index is filled by hand and then round-tripped through encode and decode, so every
        // check below runs on the decoded copy.
        index.days.put("101", 2);
        index.timeZone = "Europe/London";
        index.refreshedAt = 1_000 * DAY;
        CatchupIndex saved = CatchupIndex.decode(index.encode());
        assertEquals(2, saved.daysFor("101"));
        // A channel that is not in the index has 0 days, meaning no catch-up.
        assertEquals(0, saved.daysFor("102"));
        assertEquals("Europe/London", saved.timeZone);
        // One millisecond short of a day after the refresh the index is still fresh; exactly one
        // day after, it is stale.
        long now = saved.refreshedAt + DAY - 1;
        assertFalse(saved.stale(now));
        assertTrue(saved.stale(now + 1));
        // A refresh time later than now also counts as stale.
        assertTrue("refreshed in the future", saved.stale(saved.refreshedAt - 1));
        // Text that cannot be decoded gives an index that is stale, not an exception.
        assertTrue(CatchupIndex.decode("not json").stale(now));

        // With 2 archive days, a start 6 minutes after now - 2 days is covered, and a start at 4
        // minutes falls in the margin.
        assertTrue(saved.covers("101", now - 2 * DAY + 6 * MINUTE, now));
        assertFalse("the five-minute margin", saved.covers("101", now - 2 * DAY + 4 * MINUTE, now));
        assertFalse("not started yet", saved.covers("101", now + MINUTE, now));
        assertFalse("no catch-up", saved.covers("102", now - HALF_HOUR, now));
    }

    @Test public void aReminderSwitchesUnlessSomethingElseWouldStop() {
        assertEquals("", ReminderSwitch.blocker(true, false, false, false, 1, false));
        // Read from the expected messages, the first flag says whether the channel is in the
        // lineup. With it off, the lineup message wins even though the last flag is on.
        assertEquals("This channel isn't in your lineup right now.", ReminderSwitch.blocker(false, false, false, false, 1, true));
        // With the first flag on, the last flag clears every other blocker, hence the note
        // "already there".
        assertEquals("already there", "", ReminderSwitch.blocker(true, true, true, true, 1, true));
        assertEquals("Not switching while your movie or show plays.", ReminderSwitch.blocker(true, true, false, false, 1, false));
        assertEquals("Not switching while a recording plays.", ReminderSwitch.blocker(true, false, true, false, 1, false));
        // The fourth flag blocks while the count is 0, and the same flags with a count of 2 switch
        // anyway, as the next case shows.
        assertTrue(ReminderSwitch.blocker(true, false, false, true, 0, false).contains("it would stop your recording"));
        assertEquals("a second stream records on", "", ReminderSwitch.blocker(true, false, false, true, 2, false));
        // A negative number of seconds is shown as 0.
        assertEquals("Switching in 0 s \u00b7 Dismiss to stay", ReminderSwitch.label(-3));
    }
}
