/*
 * Tracks retries and lost time for one recording stream. Each failure calls delay() for the wait
 * and opens an outage, each data chunk calls progress() to close it and maybe reset the backoff,
 * and ended() closes an outage at stop.
 */
package com.lanmelix.mgtv;

/** Provider delivery retries from 1 s to 15 s. The backoff resets after 30 s of
 * steady data, and time spent in outages is summed as the gap. */
final class RecordingReconnectPolicy {
    static final long[] DELAYS_MS=new long[]{1_000,2_000,4_000,8_000,15_000};
    static final long HEALTHY_RESET_MS=30_000,HEALTHY_RESET_BYTES=188_000;
    private int attempts,totalAttempts;private long healthySince=-1,lastProgress=-1;
    private long active,gapMs,outageStart=-1;

    synchronized void progress(long at,int bytes){
        if(bytes<=0)return;
        if(outageStart>=0){gapMs+=Math.max(0,at-outageStart);outageStart=-1;}
        // A streak restarts after a failure or a pause over 5 s; only 30 s and 188,000 bytes in
        // one streak reset attempts.
        if(healthySince<0||lastProgress<0||at-lastProgress>5_000){healthySince=at;active=0;}
        lastProgress=at;active+=bytes;
        if(at-healthySince>=HEALTHY_RESET_MS&&active>=HEALTHY_RESET_BYTES){attempts=0;healthySince=at;active=0;}
    }
    synchronized long delay(boolean retryable,long at){
        if(!retryable)return -1;
        if(outageStart<0)outageStart=at;
        healthySince=-1;lastProgress=-1;active=0;totalAttempts++;
        // Attempts 0 to 4 give 1, 2, 4, 8, 15 s; later calls stay at 15 s.
        long value=DELAYS_MS[Math.min(attempts,DELAYS_MS.length-1)];
        ++attempts;return value;
    }
    synchronized void ended(long at){
        if(outageStart>=0){gapMs+=Math.max(0,at-outageStart);outageStart=-1;}
    }
    synchronized int attempts(){return attempts;}
    synchronized int totalAttempts(){return totalAttempts;}
    synchronized long gapMs(){return gapMs;}
    synchronized boolean inOutage(){return outageStart>=0;}
}
