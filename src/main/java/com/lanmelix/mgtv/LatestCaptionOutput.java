/*
 * Wraps a TextOutput so that cue updates from any thread are collapsed: each call stores the
 * newest CueGroup, and at most one delivery is posted to the handler until that delivery runs.
 */
package com.lanmelix.mgtv;

import android.os.Handler;

import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.text.TextOutput;

/** Coalesces cue updates so only the newest one is delivered on the handler. */
final class LatestCaptionOutput implements TextOutput {
    private final TextOutput output;
    private final Handler handler;
    private CueGroup latest;
    private boolean scheduled;

    LatestCaptionOutput(TextOutput output, Handler handler) {
        this.output = output;
        this.handler = handler;
    }

    @Override public synchronized void onCues(CueGroup cues) {
        latest = cues;
        if (scheduled) return;
        scheduled = true;
        handler.post(this::deliverLatest);
    }

    /**
     * Clearing scheduled under the lock lets a cue that arrives after this snapshot post a fresh
     * delivery, while the forwarding itself happens outside the lock.
     */
    private void deliverLatest() {
        CueGroup cues;
        synchronized (this) {
            cues = latest;
            latest = null;
            scheduled = false;
        }
        output.onCues(cues.cues);
        output.onCues(cues);
    }
}
