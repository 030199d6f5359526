package com.lanmelix.mgtv;

import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ForwardingRenderer;
import androidx.media3.exoplayer.Renderer;

/**
 * Wraps a renderer and advances the playback position it sees by a runtime offset, so caption
 * cues are resolved against a later position than the one ExoPlayer reports.
 */
final class CaptionTimingRenderer extends ForwardingRenderer {

    /** Runtime source of the position advance, in microseconds. */
    interface Offset {
        long advanceUs();
    }

    private final Offset offset;

    CaptionTimingRenderer(Renderer renderer, Offset offset) {
        super(renderer);
        this.offset = offset;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        // The offset is read on every call, so a changed advance takes effect on the next render.
        // With 500_000 µs, cues are resolved at 10.5 s while playback reports 10 s.
        super.render(positionUs + offset.advanceUs(), elapsedRealtimeUs);
    }

    @Override
    public long getDurationToProgressUs(long positionUs, long elapsedRealtimeUs) {
        // Shifted the same way as render so the progress estimate matches the position actually
        // rendered.
        return super.getDurationToProgressUs(positionUs + offset.advanceUs(), elapsedRealtimeUs);
    }
}
