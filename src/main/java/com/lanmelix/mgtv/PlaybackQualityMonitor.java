/*
 * Samples the player about once a second while the caller reports the session active, and saves a
 * JSON record of the decoded format, the decoder output counters and progress for the current
 * media URI at most every thirty seconds. Player events schedule the first sample on the main
 * looper. Each sample then reschedules itself until the player is idle or ended, and the scheduled
 * flag keeps at most one tick pending. Saves go to a background executor, and close() ends the
 * loop and detaches the listener.
 */
package com.lanmelix.mgtv;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the decoded video format and decoder output counters for the
 * current media URI as quality evidence for this device.
 */
final class PlaybackQualityMonitor implements Player.Listener {
    interface Current { boolean active(); }
    /**
     * One thread shared by every monitor, so catalog saves run one at a time in submission order.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();
    private final ExoPlayer player;
    private final Current current;
    private final QualityCatalog catalog;
    private final String namespace;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean closed;
    private boolean scheduled;
    /**
     * The -1 cursors sit below any real reading, so the first sample after a reset always looks
     * advanced; a stableAt of 0 means no moving run, and a lastSaved of 0 means nothing saved yet
     * for this URI.
     */
    private long lastPosition = -1, stableAt, lastSaved;
    private int lastFrames = -1, lastAudio = -1;
    private String uri = "";
    /**
     * Clearing scheduled before sampling lets sample() post the next tick.
     */
    private final Runnable tick = () -> { scheduled = false; sample(); };

    PlaybackQualityMonitor(ExoPlayer player, Current current, QualityCatalog catalog, String namespace) {
        this.player = player; this.current = current; this.catalog = catalog; this.namespace = namespace;
        player.addListener(this);
    }

    @Override public void onEvents(Player ignored, Player.Events events) {
        // onEvents fires often, so the scheduled flag stops ticks from stacking up.
        if (!closed && !scheduled && current.active()) {
            scheduled = true; main.postDelayed(tick, 1000);
        }
    }

    private void sample() {
        if (closed || !current.active()) return;
        MediaItem item = player.getCurrentMediaItem();
        if (item == null || item.localConfiguration == null) return;
        String next = item.localConfiguration.uri.toString();
        long now = SystemClock.elapsedRealtime();
        DecoderCounters video = player.getVideoDecoderCounters(), audio = player.getAudioDecoderCounters();
        // ensureUpdated brings the counter fields up to date before they are read.
        if (video != null) video.ensureUpdated();
        if (audio != null) audio.ensureUpdated();
        int frames = video == null ? 0 : video.renderedOutputBufferCount;
        int audioOutputs = audio == null ? 0 : audio.renderedOutputBufferCount;
        long position = player.getCurrentPosition();

        // Evidence belongs to exactly one media URI; a new URI clears all
        // progress and save cursors.
        if (!uri.equals(next)) {
            uri = next; stableAt = 0; lastSaved = 0;
            lastPosition = -1; lastFrames = -1; lastAudio = -1;
        }

        // Playback counts as moving only while the player is ready and
        // playing and position, rendered video frames and audio outputs all
        // advance. Thirty continuous seconds of that marks it verified.
        boolean moving = player.isPlaying() && player.getPlaybackState() == Player.STATE_READY
                && position > lastPosition && frames > lastFrames && audioOutputs > lastAudio;
        // For example, if moving starts at 10000 ms, stableAt becomes 10000 and verified turns
        // true at 40000 ms; a single sample that is not moving resets the run.
        if (!moving) stableAt = 0; else if (stableAt == 0) stableAt = now;
        boolean verified = moving && now - stableAt >= 30_000;

        Format selected = player.getVideoFormat();
        // The first save comes as soon as a frame is rendered; after a save at 5000 ms, the next
        // one is allowed at 35000 ms.
        if (selected != null && frames > 0 && (lastSaved == 0 || now - lastSaved >= 30_000)) {
            JSONObject evidence = new JSONObject();
            try {
                evidence.put("at", System.currentTimeMillis())
                        .put("formats", VideoQuality.tracks(player.getCurrentTracks()))
                        .put("decoded", VideoQuality.format(selected, "Decoded on this device"))
                        .put("progressVerified", verified)
                        .put("continuousProgressMs", stableAt == 0 ? 0 : now - stableAt)
                        .put("rendered", frames).put("dropped", video == null ? 0 : video.droppedBufferCount)
                        .put("audioOutputs", audioOutputs).put("positionMs", position)
                        .put("bufferEstimateMs", player.getTotalBufferedDuration())
                        .put("selection", VideoQuality.selectionReason(player));
                String key = QualityCatalog.key(namespace, uri);
                // The key and evidence are built before the task is posted, so a later URI change
                // cannot alter this save.
                WRITER.execute(() -> catalog.save(key, evidence, true));
                lastSaved = now;
            } catch (JSONException ignored) {}
        }
        // The cursors move on every sample, so the next sample compares against this one.
        lastPosition = position; lastFrames = frames; lastAudio = audioOutputs;
        // When idle or ended, the loop stops until a later player event restarts it through
        // onEvents.
        if (player.getPlaybackState() != Player.STATE_IDLE && player.getPlaybackState() != Player.STATE_ENDED) {
            scheduled = true; main.postDelayed(tick, 1000);
        }
    }

    /**
     * removeCallbacks drops a pending tick, and closed stops both onEvents and sample from
     * scheduling again.
     */
    void close() { closed = true; main.removeCallbacks(tick); player.removeListener(this); }
}
