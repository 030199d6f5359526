package com.lanmelix.mgtv;

/** Guard band around programme times: start one minute early, end up to three
 * minutes late, and stop in time for the next scheduled start. */
final class RecordingPadding {
    static final long START_EARLY_MS=60_000,END_LATE_MS=180_000,HANDOVER_MS=5_000;
    private RecordingPadding(){}
    /**
     * At least one second ahead, so an alarm for a programme already under way is never set in the
     * past.
     */
    static long alarmAt(long authoredStart,long now){return Math.max(now+1_000,authoredStart-START_EARLY_MS);}
    static long stopAt(long authoredEnd,long nextAuthoredStart){
        long stop=authoredEnd+END_LATE_MS;
        // A value of zero or below means no next programme. Example: end and next start both at
        // 10:00 gives 9:58:55, which the next line raises back to 10:00.
        if(nextAuthoredStart>0)stop=Math.min(stop,nextAuthoredStart-START_EARLY_MS-HANDOVER_MS);
        // Never stops before the authored end.
        return Math.max(authoredEnd,stop);
    }
    /** True when the running programme ends no later than the next start plus the early margin. */
    static boolean handOver(long currentAuthoredEnd,long nextAuthoredStart){
        return currentAuthoredEnd>0&&currentAuthoredEnd<=nextAuthoredStart+START_EARLY_MS;
    }
}
