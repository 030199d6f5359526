/*
 * Puts a cover view over the player while playback switches channels, showing a captured video
 * frame or fallback artwork until reveal fades it out or a timer expires it. Frames come from
 * PixelCopy requests on a TextureView or SurfaceView, with a static flag allowing one copy in
 * flight, and each result arrives on the main thread wrapped in a PendingStill. While no switch is
 * active, rememberHealthyFrame keeps a recent small frame cached, and takeHealthyFrame hands that
 * frame, the showing still or an in-flight copy to beginCaptured for the next switch. A serial
 * number bumped by each begin lets delayed callbacks see that a newer handoff has replaced theirs.
 * Bitmaps move between fields by nulling the old reference, so only the current holder recycles
 * them.
 */
package com.lanmelix.mgtv;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A frozen picture held while playback moves from one channel to the next.
 * Frame checks may reveal or reject it; it expires after a fixed hold time.
 */
final class ChannelHandoff {
    /**
     * Bounds for cached and handoff captures; the sharp pair below is used only by captureSharp.
     */
    static final int SMALL_WIDTH = 240;
    static final int SMALL_HEIGHT = 270;
    static final int SHARP_WIDTH = 1280;
    static final int SHARP_HEIGHT = 720;
    static final long FADE_MS = 150L;
    /**
     * Longest a still stays up, counted from begin; the expiry runnable is posted with this delay.
     */
    static final long HOLD_MS = 6_000L;

    /**
     * Timers and PixelCopy results run on this handler, so the instance fields are read and
     * written on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set by compareAndSet in capture and cleared on every finish or failure path, so a capture
     * started while another is pending returns null.
     */
    private static final AtomicBoolean COPY_PENDING = new AtomicBoolean();
    private static Handler copyThread;

    interface Evidence {
        void event(String message);
    }

    /**
     * Optional sink for report strings; when null, reports are dropped.
     */
    Evidence evidence;
    /**
     * Runs after expiry has replaced the still with the logo or artwork.
     */
    Runnable onExpired;
    /**
     * Runs when a captured frame becomes visible in beginCaptured's ready callback.
     */
    Runnable onStillShown;

    private FrameLayout cover;
    private ImageView image;
    private Bitmap still;
    private Runnable expiry;
    private long started;
    /**
     * Incremented by each begin and copied into lambdas as epoch, so stale callbacks can detect a
     * newer handoff.
     */
    private long serial;
    private long lastSignalAt;
    /**
     * These three timestamps use -1 for "not timing"; finishCoverage folds an open still or
     * fallback interval into the totals below.
     */
    private long darkSince = -1;
    private long stillShownAt = -1;
    private long fallbackAt = -1;
    private long stillMs;
    private long fallbackMs;
    private View logoHolder;

    /**
     * True from begin until clear; while true, rememberHealthyFrame does not capture.
     */
    private boolean active;
    private long frameAt;
    /**
     * The PendingStill given to beginCaptured, owned by the current handoff and cancelled by clear
     * or expiry.
     */
    private PendingStill pending;
    /**
     * Background capture for the cache; cleared when it lands, is taken, or times out.
     */
    private PendingStill refreshing;
    private Bitmap cached;
    private long cachedAt;
    private long lastCapture;

    /**
     * Logo box is 30% of the cover width at 16:9, with a floor of 120 by 68; a cover of width 1000
     * gives 300 by 168, and an unmeasured cover uses 1280, giving 384 by 216. Index 1 places it
     * above the image but below the label.
     */
    void showLogo(View logo) {
        if (cover == null || logo == null || still != null) {
            return;
        }
        FrameLayout holder = new FrameLayout(cover.getContext());
        int coverWidth = cover.getWidth() > 0 ? cover.getWidth() : SHARP_WIDTH;
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
                Math.max(120, coverWidth * 3 / 10),
                Math.max(68, coverWidth * 3 / 10 * 9 / 16),
                Gravity.CENTER);
        holder.addView(logo, new FrameLayout.LayoutParams(-1, -1));
        image.setImageDrawable(null);
        cover.addView(holder, 1, logoParams);
        logoHolder = holder;
    }

    interface Signal {
        void sampled(FrameSignal value);
    }

    /**
     * Holds an asynchronous copy target: done means the copy finished, cancelled means no one
     * wants the bitmap, and ready is the owner's callback for a usable result.
     */
    static final class PendingStill {
        Bitmap bitmap;
        boolean done;
        boolean cancelled;
        Runnable ready;
        long capturedAt = SystemClock.elapsedRealtime();

        PendingStill(Bitmap value) { bitmap = value; }
        /**
         * A finished copy is recycled at once; an unfinished one is recycled later by complete.
         */
        void cancel() {
            cancelled = true;
            ready = null;
            if (done) recycle();
        }
        void recycle() { if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle(); bitmap = null; }
        /**
         * Recycles unusable or unwanted results; otherwise ready runs and may take the bitmap by
         * nulling the field.
         */
        void complete(boolean usable) {
            done = true;
            if (cancelled || !usable) recycle();
            else if (ready != null) ready.run();
        }
    }

    /**
     * Earlier of HOLD_MS after selection and nine seconds after capture; selected at 10000 with a
     * frame from 4000 gives min(16000, 13000) = 13000.
     */
    static long stillDeadline(long selectedAt, long frameCapturedAt) {
        return Math.min(selectedAt + HOLD_MS,
                frameCapturedAt + 9_000L);
    }

    private void report(String fact) {
        if (evidence != null) evidence.event(fact);
    }

    /**
     * Logs each sample with the gap since the previous one (-1 for the first) and tracks runs of
     * samples at least 98% dark; a bright sample closes the run and logs its span, measured only
     * between samples.
     */
    private void frameSignal(FrameSignal sample) {
        long now = SystemClock.elapsedRealtime();
        report("frame_signal sampleIntervalMs=" + (lastSignalAt == 0 ? -1 : now - lastSignalAt)
                + " " + sample.evidence());
        lastSignalAt = now;
        if (sample.darkPercent >= 98) {
            if (darkSince < 0) darkSince = now;
        } else if (darkSince >= 0) {
            report("sampled_dark_interval observedSpanMs=" + (now - darkSince)
                    + " exactBlackGap=false naturalDarkScenePossible=true");
            darkSince = -1;
        }
    }

    /**
     * Called before whatever is displayed changes, so each millisecond is counted toward one
     * total.
     */
    private void finishCoverage() {
        long now = SystemClock.elapsedRealtime();
        if (fallbackAt >= 0) {
            fallbackMs += now - fallbackAt;
            fallbackAt = -1;
        }
        if (stillShownAt >= 0) {
            stillMs += now - stillShownAt;
            stillShownAt = -1;
        }
    }

    boolean showingHealthyFrame() {
        return active && still != null && !still.isRecycled();
    }

    /**
     * While idle and healthy, starts a small capture at most once every 3 s; an unhealthy call or
     * severe load pressure drops both the cache and any in-flight capture.
     */
    void rememberHealthyFrame(View video, boolean healthy) {
        long now = SystemClock.elapsedRealtime();
        if (!healthy || now < AdaptiveLoadControl.severePressureUntilMs) {
            if (refreshing != null) {
                refreshing.cancel();
                refreshing = null;
            }
            if (cached != null && !cached.isRecycled()) cached.recycle();
            cached = null;
            return;
        }
        if (active || refreshing != null || now - lastCapture < 3_000L) return;
        lastCapture = now;
        // Samples from this capture are ignored once a handoff begins, because begin bumps serial.
        final long epoch = serial;
        PendingStill candidate = capture(video, true, sample -> {
            if (!active && serial == epoch) frameSignal(sample);
        });
        if (candidate == null) return;
        refreshing = candidate;
        // Moves the bitmap into cached and nulls candidate.bitmap, so a later cancel cannot
        // recycle the cached frame.
        candidate.ready = () -> {
            // Does nothing if takeHealthyFrame or a timeout has already detached this capture.
            if (refreshing != candidate) return;
            refreshing = null;
            if (candidate.bitmap == null) return;
            if (cached != null && !cached.isRecycled()) cached.recycle();
            cached = candidate.bitmap;
            candidate.bitmap = null;
            cachedAt = SystemClock.elapsedRealtime();
        };
        // Covers a copy that completed before ready was assigned.
        if (candidate.done && candidate.bitmap != null) candidate.ready.run();
        // Abandons the capture after 1.2 s; cancel makes complete recycle the bitmap when the copy
        // finishes.
        MAIN.postDelayed(() -> {
            if (refreshing == candidate) {
                refreshing = null;
                candidate.cancel();
            }
        }, 1_200L);
    }

    /**
     * Prefers the handoff's own still if it is under 9 s old, then a cached frame under 4.5 s old,
     * then the in-flight refresh with its ready cleared for the new owner; returns null when none
     * applies.
     */
    PendingStill takeHealthyFrame() {
        long now = SystemClock.elapsedRealtime();
        Bitmap bitmap = null;
        long capturedAt = 0;
        if (active && still != null && now - frameAt < 9_000L) {
            bitmap = still;
            capturedAt = frameAt;
            // Detaching still and pending.bitmap keeps clear and cancel from recycling the bitmap
            // being handed out.
            still = null;
            if (image != null) image.setImageDrawable(null);
            if (pending != null) {
                pending.bitmap = null;
                pending.cancel();
                pending = null;
            }
        } else if (cached != null && now - cachedAt < 4_500L) {
            bitmap = cached;
            capturedAt = cachedAt;
            cached = null;
        }
        if (bitmap == null) {
            if (refreshing == null || refreshing.cancelled) return null;
            PendingStill result = refreshing;
            refreshing = null;
            result.ready = null;
            return result;
        }
        // Wraps the bitmap as an already finished PendingStill, keeping its original capture time
        // for the deadline.
        PendingStill result = new PendingStill(bitmap);
        result.done = true;
        result.capturedAt = capturedAt;
        return result;
    }

    /**
     * Unlike clear, also drops the callbacks and the idle cache.
     */
    void dispose() {
        clear();
        onExpired = null;
        onStillShown = null;
        if (refreshing != null) {
            refreshing.cancel();
            refreshing = null;
        }
        if (cached != null && !cached.isRecycled()) cached.recycle();
        cached = null;
    }

    boolean active() { return active; }
    long serial() { return serial; }

    /** FrameSignal over a 16 x 9 grid of the bitmap; also MainActivity's check of a copied frame. */
    static FrameSignal signal(Bitmap bitmap) {
        // Samples read row by row; min clamps the coordinates so tiny bitmaps stay in range. With
        // width 240, column 15 reads x = 225.
        int points = 12 * 12;
        int[] pixels = new int[points];
        int index = 0;
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 16; x++)
                pixels[index++] = bitmap.getPixel(
                        Math.min(bitmap.getWidth() - 1, bitmap.getWidth() * x / 16),
                        Math.min(bitmap.getHeight() - 1, bitmap.getHeight() * y / 9));
        }
        return new FrameSignal(pixels, 16);
    }

    static PendingStill capture(View video, boolean healthy) {
        return capture(video, healthy, null, SMALL_WIDTH, SMALL_HEIGHT);
    }

    static PendingStill captureSharp(View video, boolean healthy) {
        return capture(video, healthy, null, SHARP_WIDTH, SHARP_HEIGHT);
    }

    /**
     * Only this variant posts the copy request through the copy thread.
     */
    private static PendingStill capture(View video, boolean healthy, Signal observer) {
        return capture(video, healthy, observer, SMALL_WIDTH, SMALL_HEIGHT, true);
    }

    private static PendingStill capture(View video, boolean healthy, Signal observer,
            int maxWidth, int maxHeight) {
        return capture(video, healthy, observer, maxWidth, maxHeight, false);
    }

    /**
     * Synchronized, so concurrent first calls create one HandlerThread, which then serves later
     * copies.
     */
    static synchronized Handler copyThread() {
        if (copyThread == null) {
            HandlerThread thread = new HandlerThread("mgtv-frame-copy");
            thread.start();
            copyThread = new Handler(thread.getLooper());
        }
        return copyThread;
    }

    private static PendingStill capture(View video, boolean healthy, Signal observer,
            int maxWidth, int maxHeight, boolean detach) {
        boolean texture = video instanceof TextureView;
        boolean surface = video instanceof SurfaceView;
        // Any failed gate returns null without a copy; PixelCopy needs API 24 (N). compareAndSet
        // comes last, so the flag is taken only when every other check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || SystemClock.elapsedRealtime() < AdaptiveLoadControl.severePressureUntilMs
                || !healthy || !(texture || surface)
                || video.getWidth() < 1 || video.getHeight() < 1
                || (texture && !((TextureView) video).isAvailable())
                || (surface && !((SurfaceView) video).getHolder().getSurface().isValid())
                || !COPY_PENDING.compareAndSet(false, true)) return null;
        Bitmap bitmap = null;
        Surface copied = null;
        try {
            // The target size comes from HandoffStillSize.fit against the given bounds.
            int[] scaled = HandoffStillSize.fit(
                    video.getWidth(), video.getHeight(), maxWidth, maxHeight);
            bitmap = Bitmap.createBitmap(scaled[0], scaled[1], Bitmap.Config.ARGB_8888);
            PendingStill pending = new PendingStill(bitmap);
            // TextureView copies go through a Surface wrapping its SurfaceTexture, released in the
            // finish listener.
            if (texture) copied = new Surface(((TextureView) video).getSurfaceTexture());
            Surface source = copied;
            Bitmap target = bitmap;
            // Releases the surface and flag first, then samples the bitmap only on success for a
            // request not cancelled; complete counts the frame usable only if FrameSignal's
            // healthyStill check passes.
            PixelCopy.OnPixelCopyFinishedListener finished = result -> {
                if (source != null) source.release();
                COPY_PENDING.set(false);
                boolean copiedPicture = result == PixelCopy.SUCCESS && !pending.cancelled;
                FrameSignal sample = copiedPicture ? signal(pending.bitmap) : null;
                if (sample != null && observer != null) observer.sampled(sample);
                pending.complete(copiedPicture && sample.healthyStill());
            };
            // The background variant issues the copy request from the copy thread; results still arrive on MAIN.
            if (detach) copyThread().post(() -> {
                try {
                    if (texture) PixelCopy.request(source, target, finished, MAIN);
                    else PixelCopy.request((SurfaceView) video, target, finished, MAIN);
                } catch (RuntimeException unavailable) {
                    // A request that throws on the copy thread is reported as a failed copy on
                    // MAIN, so the flag clears and the bitmap is recycled.
                    MAIN.post(() -> finished.onPixelCopyFinished(PixelCopy.ERROR_SOURCE_INVALID));
                }
            });
            else if (texture) PixelCopy.request(source, bitmap, finished, MAIN);
            else PixelCopy.request((SurfaceView) video, bitmap, finished, MAIN);
            return pending;
        } catch (RuntimeException | OutOfMemoryError unavailable) {
            if (copied != null) copied.release();
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            COPY_PENDING.set(false);
            return null;
        }
    }

    /**
     * Shows the captured bitmap at once only if it is finished, not cancelled and under 9 s old;
     * otherwise artwork shows until ready fires. Expiry is re-posted for stillDeadline: a frame 2
     * s older than begin expires 6 s after begin, one 5 s older expires after 4 s.
     */
    void beginCaptured(FrameLayout parent, PendingStill captured, String name) {
        begin(parent, captured != null && captured.done && !captured.cancelled
                && captured.bitmap != null
                && SystemClock.elapsedRealtime() - captured.capturedAt < 9_000L
                ? captured.bitmap : null, name);
        pending = captured;
        if (captured == null) return;
        frameAt = captured.capturedAt;
        MAIN.removeCallbacks(expiry);
        MAIN.postDelayed(expiry, Math.max(0, stillDeadline(started, frameAt)
                - SystemClock.elapsedRealtime()));
        final long epoch = serial;
        // A frame judged not to show a picture is dropped, with artwork replacing it only if it
        // was on screen; a good frame before the deadline becomes the still and hides the logo;
        // anything else is cancelled.
        captured.ready = () -> {
            if (active && serial == epoch && !captured.cancelled && captured.bitmap != null
                    && !showsPicture(captured.bitmap)) {
                report("handoff_still_black serial=" + serial);
                if (still == captured.bitmap) {
                    still = null;
                    image.setImageResource(R.drawable.mg_handoff_2486);
                    finishCoverage();
                    fallbackAt = SystemClock.elapsedRealtime();
                }
                captured.cancel();
            } else if (active && serial == epoch && !captured.cancelled && captured.bitmap != null
                    && SystemClock.elapsedRealtime() < stillDeadline(started, captured.capturedAt)) {
                still = captured.bitmap;
                image.setImageBitmap(still);
                if (logoHolder != null) logoHolder.setVisibility(View.GONE);
                finishCoverage();
                stillShownAt = SystemClock.elapsedRealtime();
                report("handoff_still_visible serial=" + serial
                        + " frameAgeMs=" + (stillShownAt - captured.capturedAt));
                if (onStillShown != null) onStillShown.run();
            } else captured.cancel();
        };
        // When the bitmap was already passed to begin, this still checks it and fires the visible
        // report and onStillShown.
        if (captured.done && captured.bitmap != null) captured.ready.run();
    }

    /**
     * Tears down any previous handoff and the idle cache before starting, and takes ownership of
     * frame, which is later recycled by clear, expiry or fadeOut.
     */
    void begin(FrameLayout parent, Bitmap frame, String channel) {
        clear();
        if (refreshing != null) {
            refreshing.cancel();
            refreshing = null;
        }
        if (cached != null && !cached.isRecycled()) cached.recycle();
        cached = null;
        darkSince = -1;
        lastSignalAt = 0;
        stillMs = 0;
        fallbackMs = 0;
        serial++;
        active = true;
        started = SystemClock.elapsedRealtime();
        frameAt = started;
        // Exactly one of the still and fallback timers starts, matching what the image shows.
        fallbackAt = frame == null ? started : -1;
        stillShownAt = frame == null ? -1 : started;
        cover = new FrameLayout(parent.getContext());
        cover.setTag("channel_handoff");
        cover.setBackgroundColor(Color.rgb(11, 22, 48));
        cover.setFocusable(false);
        cover.setClickable(false);
        image = new ImageView(parent.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cover.addView(image, new FrameLayout.LayoutParams(-1, -1));
        still = frame;
        if (frame != null) image.setImageBitmap(frame);
        else image.setImageResource(R.drawable.mg_handoff_2486);
        TextView label = new TextView(parent.getContext());
        label.setText("Switching to " + channel + "\u2026");
        label.setTextColor(-1);
        label.setTextSize(16);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER);
        label.setPadding(12, 12, 12, 12);
        label.setBackgroundColor(Color.argb(230, 11, 22, 48));
        cover.addView(label, new FrameLayout.LayoutParams(
                -1, -2, Gravity.BOTTOM));
        parent.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        final long epoch = serial;
        // Unless a newer handoff or clear came first, switches to the logo or artwork and releases
        // the pending capture and still.
        expiry = () -> {
            if (!active || serial != epoch) return;
            finishCoverage();
            fallbackAt = SystemClock.elapsedRealtime();
            report("handoff_still_expired serial=" + serial);
            if (logoHolder != null) {
                image.setImageDrawable(null);
                logoHolder.setVisibility(View.VISIBLE);
            } else image.setImageResource(R.drawable.mg_handoff_2486);
            if (pending != null) { pending.cancel(); pending = null; }
            if (still != null && !still.isRecycled()) still.recycle();
            still = null;
            if (onExpired != null) onExpired.run();
        };
        MAIN.postDelayed(expiry, HOLD_MS);
    }

    /**
     * Returns false for a stale epoch, so a late signal from an old switch cannot fade a newer
     * cover.
     */
    boolean reveal(long epoch) {
        if (!active || epoch != serial) return false;
        finishCoverage();
        report("handoff_presentation serial=" + serial
                + " stillVisibleMs=" + stillMs
                + " artworkVisibleMs=" + fallbackMs
                + " selectionCoverMs=" + (SystemClock.elapsedRealtime() - started)
                + " exactBlackGap=false");
        fadeOut();
        return true;
    }

    static boolean showsPicture(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return false;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 576 points on a 32 by 18 grid, clamped like signal; the decision is made by
        // PictureCheck.
        int[] pixels = new int[32 * 18];
        int index = 0;
        for (int y = 0; y < 18; y++) {
            for (int x = 0; x < 32; x++) {
                pixels[index++] = bitmap.getPixel(
                        Math.min(width - 1, x * width / 32),
                        Math.min(height - 1, y * height / 18));
            }
        }
        return PictureCheck.showsPicture(pixels);
    }

    /**
     * Zoom at or below 1.001 is ignored; the post lets layout size the view before the pivot is
     * set, with a top pivot or a centre pivot.
     */
    void matchZoom(float zoom, boolean top) {
        if (image == null || zoom <= 1.001f) return;
        ImageView view = image;
        view.post(() -> {
            if (view.getWidth() <= 0) return;
            view.setPivotX(view.getWidth() / 2f);
            view.setPivotY(top ? 0f : view.getHeight() / 2f);
            view.setScaleX(zoom);
            view.setScaleY(zoom);
        });
    }

    /**
     * Fields are detached before clear so the cover stays attached and the still is not recycled
     * mid-fade; pending.bitmap is nulled when it is the still, for the same reason.
     */
    private void fadeOut() {
        FrameLayout old = cover;
        ImageView oldImage = image;
        Bitmap oldStill = still;
        cover = null;
        image = null;
        still = null;
        logoHolder = null;
        if (pending != null && pending.bitmap == oldStill) pending.bitmap = null;
        clear();
        if (old == null) return;
        // After FADE_MS, the old cover is removed and its still recycled.
        old.animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> {
            if (old.getParent() instanceof ViewGroup)
                ((ViewGroup) old.getParent()).removeView(old);
            if (oldImage != null) oldImage.setImageDrawable(null);
            if (oldStill != null && !oldStill.isRecycled()) oldStill.recycle();
        }).start();
    }

    /**
     * Safe to call repeatedly; setting active to false makes pending ready, expiry and sampling
     * callbacks no-ops.
     */
    void clear() {
        finishCoverage();
        if (expiry != null) MAIN.removeCallbacks(expiry);
        expiry = null;
        if (cover != null && cover.getParent() instanceof ViewGroup)
            ((ViewGroup) cover.getParent()).removeView(cover);
        if (image != null) image.setImageDrawable(null);
        if (pending != null) pending.cancel();
        pending = null;
        if (still != null && !still.isRecycled()) still.recycle();
        still = null;
        cover = null;
        image = null;
        logoHolder = null;
        active = false;
    }
}
