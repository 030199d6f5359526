/*
 * Builds channel-logo views and fills them from a memory cache, a disk cache and the network. Each
 * view is a plate holding an initials fallback and an ImageView whose tag is a Request that tracks
 * which of its URLs to try next. requestNext picks a URL and either joins an in-flight load in
 * WAITING or starts fetch. fetch reads the disk entry on the IO thread and, if that entry is
 * missing or stale, hands off to a network download. The results come back through publishCached
 * or complete, which post to the main thread before updating CACHE, EXPIRES, FAILED and WAITING
 * and showing the logo in every waiting view.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Channel logos: an in-memory LruCache backed by a disk cache in "channel-logos", filled from the
 * network. Disk entries stay fresh for 7 days, failed loads are retried after 5 minutes, and the
 * plate behind each logo is colored by the logo's brightness.
 */
final class NativeLogoCache {
    /**
     * The disk budget is 20 << 20 = 20,971,520 bytes. Freshness is 7 days, or 604,800,000 ms, and
     * the retry delay is 300,000 ms.
     */
    private static final long DISK_BUDGET = 20L << 20, FRESH_MS = 7L * 24 * 60 * 60 * 1000, RETRY_MS = 5 * 60 * 1000;
    /**
     * A single thread runs every disk read and cache-file write in the order they were queued.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Two download threads share a 128-slot queue. Once the queue is full, execute throws
     * RejectedExecutionException, which fetch reports as a failed load.
     */
    private static final ThreadPoolExecutor NETWORK = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(128));
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * sizeOf returns allocation bytes, so the 4 << 20 limit is 4 MiB of pixels. A 128×128
     * ARGB_8888 logo takes 65,536 bytes, so about 64 of them fit.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 << 20) {
        @Override protected int sizeOf(String k, Bitmap v) {
            return v.getAllocationByteCount(); }
    };
    /**
     * EXPIRES holds wall-clock deadlines and FAILED holds elapsedRealtime failure times. Each map
     * is cleared completely when it reaches 2000 entries, which keeps its size bounded.
     */
    private static final HashMap<String, Long> EXPIRES = new HashMap<>(), FAILED = new HashMap<>();
    /**
     * A URL is a key here only while its load is in flight. Views are held weakly so that views
     * nobody else references can still be collected.
     */
    private static final HashMap<String, ArrayList<WeakReference<ImageView>>> WAITING = new HashMap<>();
    /**
     * The brightness verdict is memoized per bitmap instance. The map is synchronized because
     * decode fills it from the IO and network threads.
     */
    private static final Map<Bitmap, Boolean> LIGHT = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns the summed sizeOf values, which is the cache's bytes in use.
     */
    static int memoryBytes() { return CACHE.size(); }

    static void trimMemory() { CACHE.evictAll(); }

    /**
     * Loads decodable disk entries into memory on the caller's thread, taking their expiry from
     * the file's modification time.
     */
    static void primeDisk(Context context, List<String> keys) {
        int taken = 0;
        for (String key : keys) {
            // The counter also counts skipped keys, so only the first six keys are examined at
            // all.
            if (taken++ >= 6) return;
            if (!LogoSources.http(key) || CACHE.get(key) != null) continue;
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
                StringBuilder hash = new StringBuilder();
                // Gives a 64-character lowercase hex name, the same one fetch derives for the URL.
                for (byte one : digest) hash.append(String.format(Locale.ROOT, "%02x", one & 0xff));
                File file = new File(new File(context.getCacheDir(), "channel-logos"), hash.toString());
                if (!file.isFile()) continue;
                Bitmap bitmap;
                try (InputStream in = new FileInputStream(file)) { bitmap = decode(readBounded(in)); }
                CACHE.put(key, bitmap);
                long expires = file.lastModified() + FRESH_MS;
                MAIN.post(() -> {
                    if (EXPIRES.size() >= 2000) EXPIRES.clear();
                EXPIRES.put(key, expires); });
            } catch (Exception | OutOfMemoryError failed) { /* corrupt disk entries remain inert */ }
        }
    }

    static View view(Context context, String url, String label) { return view(context, Collections.singletonList(url), label); }

    /**
     * Returns true when some URL has expired with no load in flight and is outside its retry
     * delay. Otherwise it returns false if the holder already shows a logo drawable. Failing that,
     * it returns true if any URL is in memory or may be retried now. For example, an expired URL
     * that failed 2 minutes ago passes the first loop only after 5 minutes.
     */
    static boolean shouldRefresh(FrameLayout holder, List<String> urls) {
        for (String key : urls) {
            Long expires = EXPIRES.get(key), failed = FAILED.get(key);
            if ((expires != null && System.currentTimeMillis() >= expires && !WAITING.containsKey(key))
                    && (failed == null || SystemClock.elapsedRealtime() - failed >= RETRY_MS)) return true;
        }
        // This walk relies on view()'s layout: the plate is the holder's first child, with the
        // fallback at index 0 and the logo at index 1.
        if (holder.getChildCount() > 0 && holder.getChildAt(0) instanceof FrameLayout) {
            FrameLayout plate = (FrameLayout) holder.getChildAt(0);
            if (plate.getChildCount() > 1 && plate.getChildAt(1) instanceof ImageView
                    && ((ImageView) plate.getChildAt(1)).getDrawable() != null) return false;
        }
        for (String key : urls) {
            if (CACHE.get(key) != null) return true;
            Long failed = FAILED.get(key);
            if (!WAITING.containsKey(key) && (failed == null || SystemClock.elapsedRealtime() - failed >= RETRY_MS)) return true;
        }
        return false;
    }

    static View view(Context context, List<String> urls, String label) {
        return view(context, urls, label, false);
    }

    /** Like view(), but the load starts only once the logo is visible on screen. */
    static View visibleView(Context context, List<String> urls, String label) {
        return view(context, urls, label, true);
    }

    /**
     * The fallback is added before the logo so the logo draws over it once it has a bitmap.
     */
    private static View view(Context context, List<String> urls, String label, boolean wait) {
        FrameLayout plate = new FrameLayout(context);
        plate.setBackgroundColor(Color.rgb(21, 36, 64));
        TextView fallback = new TextView(context);
        fallback.setText(LogoSources.initials(label));
        fallback.setTextSize(16);
        fallback.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        fallback.setTextColor(Color.rgb(245, 242, 234));
        fallback.setGravity(Gravity.CENTER);
        fallback.setContentDescription(label + " channel logo unavailable");
        plate.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        ImageView logo = new ImageView(context);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription(label + " channel logo");
        plate.addView(logo, new FrameLayout.LayoutParams(-1, -1));
        // The tag must be set before any display call, because display reads the Request's
        // fallback to hide it.
        logo.setTag(new Request(fallback, urls));
        for (String url : urls) {
            Bitmap immediate = CACHE.get(url);
            // Shows the first URL that is already in memory without waiting.
            if (immediate != null) { display(logo, immediate); break; }
        }
        // requestNext runs even after an immediate hit, so an expired cached entry still gets
        // refreshed.
        if (wait) new VisibleRequest(logo); else requestNext(logo);
        return plate;
    }

    /**
     * Samples the bitmap at no more than 24 px per side without keeping the aspect ratio, so
     * 128×64 becomes 24×24 and 10×30 becomes 10×24.
     */
    static boolean isLight(Bitmap bitmap) {
        Boolean cached = LIGHT.get(bitmap);
        if (cached != null) return cached;
        boolean verdict = false;
        try {
            Bitmap sampledBitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.min(24, bitmap.getWidth())),
                    Math.max(1, Math.min(24, bitmap.getHeight())), true);
            int[] colors = new int[sampledBitmap.getWidth() * sampledBitmap.getHeight()];
            sampledBitmap.getPixels(colors, 0, sampledBitmap.getWidth(), 0, 0, sampledBitmap.getWidth(), sampledBitmap.getHeight());
            // createScaledBitmap can hand back the source when the size is unchanged, and
            // recycling it then would break the displayed logo.
            if (sampledBitmap != bitmap) sampledBitmap.recycle();
            verdict = LogoBrightness.isLight(colors);
        } catch (RuntimeException failed) { /* failed or recycled logos count as not light */ }
        // A failed sample is cached as false too, so the same bitmap is not sampled again.
        LIGHT.put(bitmap, verdict);
        return verdict;
    }

    /** Shows the logo and colors its plate by brightness: light logos on dark blue, others on the
     *  logo surface color. */
    private static void display(ImageView image, Bitmap bitmap) {
        // A logo that is not in a plate is left untouched.
        if (!(image.getParent() instanceof View)) return;
        View plate = (View) image.getParent();
        plate.setBackgroundColor(isLight(bitmap) ? Color.rgb(21, 36, 64) : image.getResources().getColor(R.color.mg_logo_surface));
        image.setAlpha(1f);
        image.clearColorFilter();
        image.setPadding(2, 2, 2, 2);
        image.setImageBitmap(bitmap);
        ((Request) image.getTag()).fallback.setVisibility(View.GONE);
    }

    /**
     * Moves request.next past each URL it looks at, so a later call after a failure resumes at the
     * following URL. For example, with URLs [a, b], if a fails then complete calls this method
     * again and it tries b. Non-http URLs are skipped.
     */
    private static void requestNext(ImageView logo) {
        Request request = (Request) logo.getTag();
        String next = null;
        while (request.next < request.urls.size()) {
            String url = request.urls.get(request.next++);
            if (!LogoSources.http(url)) continue;
            Bitmap ready = CACHE.get(url);
            if (ready != null) {
                display(logo, ready);
                Long expiry = EXPIRES.get(url), failed = FAILED.get(url);
                // A cached URL ends the search when it has no known expiry, is still fresh, or is
                // inside its retry delay. Otherwise it is displayed and also refetched.
                if (expiry == null || System.currentTimeMillis() < expiry || failed != null && SystemClock.elapsedRealtime() - failed < RETRY_MS) return;
                next = url; break;
            }
            Long failed = FAILED.get(url);
            if (failed == null || SystemClock.elapsedRealtime() - failed >= RETRY_MS) {
                // Clearing the old failure lets the new attempt record its own time.
                FAILED.remove(url);
                next = url;
                break;
            }
        }
        if (next == null) return;
        ArrayList<WeakReference<ImageView>> waiting = WAITING.get(next);
        // Joining an in-flight load avoids a second fetch, and complete will serve this view as
        // well.
        if (waiting != null) { waiting.add(new WeakReference<>(logo)); return; }
        waiting = new ArrayList<>(); waiting.add(new WeakReference<>(logo)); WAITING.put(next, waiting);
        // The application context keeps the background work from holding on to an activity.
        fetch(logo.getContext().getApplicationContext(), next);
    }

    /** Checks the disk cache on the IO thread, then downloads when the entry is missing or stale. */
    private static void fetch(Context context, String url) {
        final Context app = context.getApplicationContext();
        IO.execute(() -> {
            File cached = null;
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
                StringBuilder hash = new StringBuilder();
                for (byte one : digest) hash.append(String.format(Locale.ROOT, "%02x", one & 0xff));
                File dir = new File(app.getCacheDir(), "channel-logos");
                // If the directory can't be created, the catch below leaves cached null, so the
                // download happens without writing to disk.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
                cached = new File(dir, hash.toString());
                if (cached.isFile()) {
                    Bitmap hit = null;
                    try (InputStream input = new FileInputStream(cached)) { hit = decode(readBounded(input)); }
                    catch (Exception invalid) { cached.delete(); }
                    if (hit != null) {
                        final long expires = cached.lastModified() + FRESH_MS;
                        final boolean fresh = System.currentTimeMillis() < expires;
                        // A stale hit is still shown while the download refreshes it. Only a fresh
                        // hit ends the load here.
                        publishCached(url, hit, expires, fresh);
                        if (fresh) return;
                    }
                }
            } catch (Exception ignored) { /* network-only path */ }
            final File target = cached;
            try { NETWORK.execute(() -> download(url, target)); }
            catch (RejectedExecutionException busy) { complete(url, null); }
        });
    }

    /** Decodes the bytes, downsampled until neither side exceeds 128 px. */
    private static Bitmap decode(byte[] data) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // Data that isn't an image leaves the bounds at zero or below and is treated as an IO
        // failure.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException();
        bounds.inSampleSize = 1;
        while (bounds.outWidth / bounds.inSampleSize > 128 || bounds.outHeight / bounds.inSampleSize > 128)
            bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bitmap == null) throw new IOException();
        // Computing brightness here keeps the sampling off the main thread when the logo is
        // displayed later.
        isLight(bitmap); return bitmap;
    }

    /** One bounded attempt; the result, or null on failure, is reported through complete. */
    private static void download(String url, File target) {
        Bitmap downloaded = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 5 s. Only a 200 response is accepted, and the body is capped by
            // readBounded.
            connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
            byte[] data;
            try {
                if (connection.getResponseCode() != 200) throw new IOException();
                try (InputStream input = connection.getInputStream()) { data = readBounded(input); }
            } finally { connection.disconnect(); }
            downloaded = decode(data);
            // Only bytes that decoded are written. The write goes to a .part file and is then
            // renamed, so a half-written file never sits at the entry's name.
            if (target != null) IO.execute(() -> {
                File part = new File(target.getParentFile(), target.getName() + ".part");
                try {
                    try (OutputStream output = new FileOutputStream(part)) { output.write(data); }
                    if (!part.renameTo(target)) throw new IOException();
                    trim(target.getParentFile(), target);
                } catch (Exception ignored) { /* cache miss later */ } finally { part.delete(); }
            });
        } catch (Exception rejected) { /* reported as a failed load */ }
        // Runs on success and on failure alike, with downloaded still null in the failure case.
        complete(url, downloaded);
    }

    /**
     * Deletes the oldest files by modification time until the total is at most 20 MiB and 200
     * files. The newly written file is never deleted. For example, 210 small files lose their 10
     * oldest.
     */
    private static void trim(File directory, File keep) {
        File[] files = directory.listFiles(); if (files == null) return;
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long bytes = 0; int count = 0; for (File file : files) { bytes += file.length(); count++; }
        for (File file : files) {
            if (bytes <= DISK_BUDGET && count <= 200) return;
            if (file.equals(keep)) continue; long size = file.length();
            if (file.delete()) { bytes -= size; count--; }
        }
    }

    private static void publishCached(String url, Bitmap bitmap, long expires, boolean fresh) {
        MAIN.post(() -> {
            CACHE.put(url, bitmap);
            if (EXPIRES.size() >= 2000) EXPIRES.clear();
            EXPIRES.put(url, expires);
            // A stale hit keeps the waiters in place so the download's completion reaches them
            // again with the new logo.
            ArrayList<WeakReference<ImageView>> waiting = fresh ? WAITING.remove(url) : WAITING.get(url);
            if (waiting != null) for (WeakReference<ImageView> reference : waiting) {
                ImageView view = reference.get(); if (view != null) display(view, bitmap);
            }
        });
    }

    /**
     * On failure it records the time. Waiting views with no drawable move on to their next URL,
     * while views already showing a stale logo keep it. On success it caches the logo with a 7-day
     * expiry and shows it to every live waiter.
     */
    private static void complete(String url, Bitmap bitmap) {
        MAIN.post(() -> {
            ArrayList<WeakReference<ImageView>> waiting = WAITING.remove(url);
            if (bitmap == null) {
                if (FAILED.size() >= 2000) FAILED.clear();
                FAILED.put(url, SystemClock.elapsedRealtime());
            }
            else {
                CACHE.put(url, bitmap);
                if (EXPIRES.size() >= 2000) EXPIRES.clear();
                EXPIRES.put(url, System.currentTimeMillis() + FRESH_MS);
            }
            if (waiting != null) for (WeakReference<ImageView> reference : waiting) {
                ImageView view = reference.get();
                if (view != null) { if (bitmap == null) { if (view.getDrawable() == null) requestNext(view);
                    } else display(view, bitmap); }
            }
        });
    }

    private static byte[] readBounded(InputStream input) throws IOException {
        // Reads at most 1,048,576 bytes and throws instead of truncating, so an oversized logo
        // counts as a failed load.
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] block = new byte[8192]; int read;
        while ((read = input.read(block)) != -1) {
            if (output.size() + read > 1048576) throw new IOException();
            output.write(block, 0, read);
        }
        return output.toByteArray();
    }

    private static final class Request {
        /**
         * next is the index of the next URL to try. It only ever increases, so each URL of a view
         * is visited at most once per Request.
         */
        final TextView fallback; final List<String> urls; int next = 0;
        Request(TextView fallback, List<String> urls) { this.fallback = fallback; this.urls = urls; }
    }

    /** Starts the logo request once the image is attached, laid out and visible on screen. The
     *  layout and scroll listeners are removed on detach and once the request starts. */
    private static final class VisibleRequest
            implements View.OnAttachStateChangeListener, ViewTreeObserver.OnGlobalLayoutListener,
            ViewTreeObserver.OnScrollChangedListener {
        /**
         * registered remembers the observer the listeners were added to, because the view may
         * later return a different observer. remove checks isAlive before using it.
         */
        final ImageView image; ViewTreeObserver registered; boolean started;
        VisibleRequest(ImageView image) {
            this.image = image; image.addOnAttachStateChangeListener(this);
        }
        @Override public void onViewAttachedToWindow(View attached) {
            registered = image.getViewTreeObserver();
            registered.addOnGlobalLayoutListener(this);
            registered.addOnScrollChangedListener(this);
            image.post(this::check);  // already-laid-out rows schedule no event
        }
        @Override public void onViewDetachedFromWindow(View detached) { remove(); }
        @Override public void onGlobalLayout() { check(); }
        @Override public void onScrollChanged() { check(); }
        void check() {
            // getGlobalVisibleRect returns false when the logo is fully clipped or off screen.
            // started stops a second trigger from the other listeners.
            if (started || !image.isAttachedToWindow() || image.getWidth() == 0
                    || !image.getGlobalVisibleRect(new Rect())) return;
            // All listeners are removed before the load starts, so no further checks run once the
            // request has started.
            started = true; remove(); image.removeOnAttachStateChangeListener(this); requestNext(image);
        }
        void remove() {
            if (registered != null && registered.isAlive()) {
                registered.removeOnGlobalLayoutListener(this);
                registered.removeOnScrollChangedListener(this);
            }
            registered = null;
        }
    }
}
