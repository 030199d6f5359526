/*
 * Loads remote poster, backdrop, thumbnail and portrait images into ImageViews through a
 * byte-budgeted memory cache, a file cache and HTTP. A bind call tags the view with a cache key,
 * swaps in a Shimmer placeholder, and either paints a cached bitmap or calls request, which groups
 * views waiting on the same key and queues one Load on a four-thread pool. The worker reads a
 * fresh disk file or downloads, decodes a downsampled bitmap, writes new bytes to disk, and posts
 * the result to the main thread, which paints views whose tag still matches. Portraits and
 * thumbnails are driven by VisiblePortrait, so they load and keep their bitmap only while visible.
 * Each task snapshots generation, and pause or close bumps or stops it so stale results are
 * dropped.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class VodPosterCache implements AutoCloseable {
    /**
     * Upper bound in bytes for one image. It is checked against the declared Content-Length and
     * again while bytes are read.
     */
    static final int MAX_IMAGE = 3 * 1024 * 1024;
    /**
     * One sixteenth of the heap, clamped to 4–16 MiB. For example, a 256 MiB heap gives 16 MiB,
     * and a 48 MiB heap gives 3 MiB, which is raised to 4 MiB.
     */
    static final int MAX_MEMORY = (int) Math.max(4L * 1024 * 1024,
            Math.min(16L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 16));
    /**
     * One twelfth of the heap, clamped to 6–16 MiB. For example, a 128 MiB heap gives about 10.7
     * MiB.
     */
    static final int SHARED_MEMORY = (int) Math.max(6L * 1024 * 1024,
            Math.min(16L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 12));
    /**
     * Disk cache cap of 64 MiB, and a file age limit of 30 days in milliseconds, after which a
     * cached file counts as stale.
     */
    static final long MAX_DISK = 64L * 1024 * 1024, TTL = 30L * 24 * 60 * 60 * 1000;
    /**
     * Process-wide bitmap cache. sizeOf returns pixel bytes, so the budget limits memory rather
     * than entry count.
     */
    private static final LruCache<String, Bitmap> SHARED =
            new LruCache<String, Bitmap>(SHARED_MEMORY) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * Background each view had before the shimmer was installed, restored when loading ends. Weak
     * keys let discarded views be collected.
     */
    private static final Map<ImageView, Drawable> behind = new WeakHashMap<>();
    /**
     * Uptime in milliseconds before which view-bound requests are deferred rather than started.
     */
    private static volatile long holdUntil;

    private final File folder;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Four fixed background threads over a queue of capacity 96. When the queue's callback is
     * handed a Load, its address is posted to retryDropped on the main thread.
     */
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(4, 4,
            0, TimeUnit.MILLISECONDS, new NewestFirstQueue(96, task -> {
        if (task instanceof Load) {
            String address = ((Load) task).address;
            main.post(() -> retryDropped(address));
        }
    }), r -> {
        // Workers run at background priority and as daemons.
        Thread t = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            r.run();
        }, "mgtv-pictures");
        t.setDaemon(true);
        return t;
    });
    private final LruCache<String, Bitmap> memory;
    /**
     * Views awaiting each in-flight key. An entry's presence marks a load as queued or running, so
     * later requests for that key join the list instead of starting another load.
     */
    private final Map<String, ArrayList<WeakReference<ImageView>>> waiting = new HashMap<>();
    /**
     * Open connections, kept in a synchronized set so pause can disconnect them while workers add
     * and remove entries.
     */
    private final Set<HttpURLConnection> connections =
            Collections.synchronizedSet(new HashSet<>());
    /**
     * Failure time per key in elapsedRealtime. Insertion order lets the oldest entry be dropped
     * first once 128 are stored.
     */
    private final LinkedHashMap<String, Long> failed = new LinkedHashMap<>();
    /**
     * Status label paired with each portrait view, reported to by portraitResult.
     */
    private final Map<ImageView, WeakReference<TextView>> portraitStatus = new WeakHashMap<>();
    /**
     * Current visibility watcher per view, so a rebind can unhook the previous one.
     */
    private final Map<ImageView, WeakReference<VisiblePortrait>> watchers = new WeakHashMap<>();
    private volatile boolean closed;
    /**
     * Snapshot by each task at start. A mismatch later means pause ran in between, and the task's
     * result is abandoned.
     */
    private volatile long generation;

    /**
     * Every instance uses SHARED as its memory cache, so bitmaps are shared across instances.
     * Files go under the app cache directory.
     */
    VodPosterCache(Context context) {
        folder = new File(context.getCacheDir(), "vod-posters-v1");
        memory = SHARED;
        app = context.getApplicationContext();
    }

    /**
     * Opens a 260 ms window that defers view loads. Each call pushes the end of the window
     * forward.
     */
    static void keyHeld() {
        holdUntil = SystemClock.uptimeMillis() + 260;
    }

    static boolean holding() {
        return SystemClock.uptimeMillis() < holdUntil;
    }

    /**
     * Removing the waiting entry lets a fresh request start. After 350 ms, each view is retried
     * only if it is still tagged for this address, empty, attached and at least partly on screen.
     */
    private void retryDropped(String address) {
        ArrayList<WeakReference<ImageView>> views = waiting.remove(address);
        if (views == null || closed) return;
        main.postDelayed(() -> {
            for (WeakReference<ImageView> reference : views) {
                ImageView view = reference.get();
                if (view != null && !closed && address.equals(view.getTag())
                        && view.getDrawable() == null && view.isAttachedToWindow()
                        && view.getGlobalVisibleRect(new Rect())) {
                    request(address, view);
                }
            }
        }, 350);
    }

    /** Rounds the view's corners by clipping it to an outline. */
    static void round(android.view.View view, float radius) {
        view.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(android.view.View v, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * Zero or a negative value empties the shared cache. Otherwise entries are evicted
     * oldest-first until the total is at or below the given bytes.
     */
    static void trimShared(int remainingBytes) {
        if (remainingBytes <= 0) SHARED.evictAll();
        else SHARED.trimToSize(remainingBytes);
    }

    static int sharedBytes() {
        return SHARED.size();
    }

    /**
     * Picks the background or poster URL. If that URL is null, blank, or rejected by
     * TmdbGuard.tmdb, it binds a fallback right away and asks TvdbArt for artwork to bind later.
     */
    void bindItem(ImageView view, VodCatalog.Item item, boolean backdrop) {
        String address = backdrop ? item.background : item.poster;
        String fallbackBackdrop = backdrop ? TmdbGuard.allowed(item.poster) : "";
        String usable = address == null || address.trim().isEmpty() || TmdbGuard.tmdb(address)
                ? "" : address;
        if (usable.isEmpty()) {
            if (backdrop) bindBackdrop(view, fallbackBackdrop); else bind(view, "");
            // Tag captured after the immediate bind. A different tag in the callback means the
            // view was rebound meanwhile.
            String tag = String.valueOf(view.getTag());
            // An episode that has a series name is looked up as its series, without a year.
            boolean episode = item.isEpisode && !item.seriesName.isEmpty();
            TvdbArt.get(app).title(item.isSeries || episode ? "series" : "movie",
                    episode ? item.seriesName : item.name, episode ? "" : item.year, "",
                    null, artwork -> {
                if (closed || !tag.equals(String.valueOf(view.getTag())) || artwork == null)
                    return;
                String resolved = artwork.optString(backdrop ? "background" : "poster");
                // The other artwork kind is used only when there is no poster fallback. For
                // example, a poster bind with no resolved poster takes the background, while a
                // backdrop that already shows the item's poster keeps it.
                if (resolved.isEmpty() && fallbackBackdrop.isEmpty())
                    resolved = artwork.optString(backdrop ? "poster" : "background");
                if (resolved.isEmpty()) return;
                if (backdrop) bindBackdrop(view, resolved); else bind(view, resolved);
            });
            return;
        }
        // Reached only with a non-empty usable address.
        if (backdrop) bindBackdrop(view, usable.isEmpty() ? fallbackBackdrop : usable);
        else bind(view, usable);
    }

    int memoryBytes() {
        return memory.size();
    }

    void trimMemory() {
        memory.evictAll();
    }

    void bind(ImageView view, String address) {
        bind(view, address, false);
    }

    void bindBackdrop(ImageView view, String address) {
        bind(view, address, true);
    }

    /**
     * The loading state follows the memory cache, but the bitmap itself is painted by
     * VisiblePortrait once the view is visible.
     */
    void bindThumbnail(ImageView view, String address) {
        address = TmdbGuard.allowed(address);
        String key = "thumb\n" + address;
        view.setTag(key);
        view.setImageDrawable(null);
        if (address.isEmpty() || closed) { loading(view, false); return; }
        Bitmap cached = memory.get(key);
        loading(view, cached == null);
        // The watcher registers itself in watchers and on the view, so no reference is kept here.
        new VisiblePortrait(view, key);
    }

    void bindPortrait(ImageView view, String address, TextView status) {
        address = TmdbGuard.allowed(address);
        portraitStatus.put(view, new WeakReference<>(status));
        // The status text is set before the shared overload runs. portraitResult later replaces it
        // when the load finishes.
        status.setText(address.isEmpty() ? "Portrait not supplied" : "Loading portrait…");
        bindPortrait(view, address);
    }

    private void portraitResult(ImageView image, boolean loaded) {
        WeakReference<TextView> reference = portraitStatus.get(image);
        TextView status = reference == null ? null : reference.get();
        if (status != null) {
            status.setText(loaded ? "" : "Portrait could not load");
            status.setVisibility(loaded ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The key uses the w500-normalised address, so TMDB URLs that differ only in size share one
     * cache entry.
     */
    void bindPortrait(ImageView view, String address) {
        address = TmdbGuard.allowed(address);
        String key = "portrait\n" + portraitAddress(address);
        view.setTag(key);
        view.setImageDrawable(null);
        if (address.isEmpty() || closed) { loading(view, false); return; }
        Bitmap cached = memory.get(key);
        loading(view, cached == null);
        new VisiblePortrait(view, key);
    }

    /**
     * Only the image.tmdb.org size segment is rewritten. For example, ".../t/p/original/a.jpg"
     * becomes ".../t/p/w500/a.jpg", while other hosts and unparseable strings are returned
     * unchanged.
     */
    static String portraitAddress(String address) {
        try {
            if ("image.tmdb.org".equalsIgnoreCase(new java.net.URL(address).getHost())) {
                return address.replaceAll("/t/p/(w[0-9]+|original)/", "/t/p/w500/");
            }
        } catch (Exception ignored) {
            // Not a parseable URL; keep the value unchanged.
        }
        return address;
    }

    private void bind(ImageView view, String address, boolean backdrop) {
        address = TmdbGuard.allowed(address);
        // Backdrops get a prefix so the same URL bound as a poster and as a backdrop is decoded at
        // different sizes under separate keys. Plain posters use the bare address.
        String key = backdrop ? "backdrop\n" + address : address;
        view.setTag(key);
        // Clearing first stops a reused view from briefly showing its previous image.
        view.setImageDrawable(null);
        if (address.isEmpty() || closed) { loading(view, false); return; }
        Bitmap cached = memory.get(key);
        if (cached != null) { loading(view, false); view.setImageBitmap(cached); }
        else { loading(view, true); request(key, view); }
    }

    /**
     * On activation, the existing background is saved only once. A repeat call while the shimmer
     * is showing keeps the first saved drawable, and deactivation restores it.
     */
    static void loading(ImageView view, boolean active) {
        if (view == null) return;
        Drawable current = view.getBackground();
        if (active) {
            if (current instanceof Shimmer) return;
            behind.put(view, current);
            view.setBackground(new Shimmer());
        } else if (current instanceof Shimmer) {
            view.setBackground(behind.remove(view));
        }
    }

    /** Writes a picture to the bounded disk cache without decoding it for the memory cache. */
    void warm(String address) {
        // Empty input or a closed cache does nothing.
        if (address == null || address.isEmpty() || closed) return;
        String key = "thumb\n" + address;
        warmToDisk(address);
    }

    /**
     * Skips a fresh file. Otherwise it downloads and replaces the file through a temporary part
     * file, so a partial write never appears under the final name.
     */
    private void warmToDisk(String address) {
        long run = generation;
        try {
            // The disk prefix keeps this task's address distinct from the view keys, so if it is
            // dropped, retryDropped finds no waiting views for it.
            io.execute(new Load("disk\n" + address, () -> {
                try {
                    File target = new File(folder, VodCatalog.hash(address));
                    if (target.isFile() && System.currentTimeMillis()
                            - target.lastModified() < TTL)
                        return;
                    byte[] data = download(address, run);
                    // Locking on folder serialises file writes and eviction between warm and fetch
                    // tasks.
                    synchronized (folder) {
                        if (closed || run != generation
                                || !folder.isDirectory() && !folder.mkdirs()) return;
                        File temporary = File.createTempFile("poster-", ".part", folder);
                        try {
                            try (OutputStream output = new FileOutputStream(temporary)) {
                                output.write(data);
                            }
                            temporary.renameTo(target);
                        } finally {
                            // After a successful rename the temporary file is gone, so this
                            // deletes only a leftover from a failed write or rename.
                            temporary.delete();
                        }
                        evict();
                    }
                } catch (Exception ignored) {
                    // Warming is best-effort.
                }
            }));
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // The executor did not accept the task; skip warming.
        }
    }

    /**
     * Requests the first 12 posters with no view attached. Results land only in the memory cache,
     * under the same bare-address key that poster binds use.
     */
    void preload(java.util.List<VodCatalog.Item> items) {
        for (int i = 0; i < Math.min(12, items.size()); i++) {
            String address = items.get(i).poster;
            if (!address.isEmpty() && memory.get(address) == null) request(address, null);
        }
    }

    /**
     * Order matters here: recent failure check, then the key hold, then joining an in-flight load,
     * then queuing a new Load.
     */
    private void request(String address, ImageView view) {
        if (closed) return;
        Long failedAt = failed.get(address);
        // A key that failed within the last 60 s is not retried. The view's shimmer is cleared and
        // the failure is reported instead.
        if (failedAt != null && SystemClock.elapsedRealtime() - failedAt < 60000) {
            if (view != null) {
                loading(view, false);
                portraitResult(view, false);
            }
            return;
        }
        // While a hold is active, the request is re-posted for 40 ms after it ends, with a 60 ms
        // minimum. For example, 200 ms left gives a 240 ms delay.
        if (view != null && holding()) {
            WeakReference<ImageView> reference = new WeakReference<>(view);
            main.postDelayed(() -> {
                ImageView delayed = reference.get();
                if (delayed != null && !closed && address.equals(delayed.getTag())
                        && delayed.getDrawable() == null) request(address, delayed);
            }, Math.max(60, holdUntil - SystemClock.uptimeMillis() + 40));
            return;
        }
        // An existing list means a load is already pending. The view is added once, and duplicates
        // are ignored.
        ArrayList<WeakReference<ImageView>> targets = waiting.get(address);
        if (targets != null) {
            if (view != null) {
                for (WeakReference<ImageView> reference : targets) {
                    if (reference.get() == view) return;
                }
                targets.add(new WeakReference<>(view));
            }
            return;
        }
        targets = new ArrayList<>();
        if (view != null) targets.add(new WeakReference<>(view));
        waiting.put(address, targets);
        long run = generation;
        try {
            io.execute(new Load(address, () -> {
                Bitmap loaded = null;
                try {
                    loaded = fetch(address, run);
                } catch (Exception | OutOfMemoryError error) {
                    // Log only the failure type, not the message or URL.
                    Log.w("MGMediaPortrait", "Image request/decoding failed: "
                            + error.getClass().getSimpleName());
                }
                Bitmap result = loaded;
                main.post(() -> {
                    // Results from before a pause or after close are discarded without touching
                    // views.
                    if (closed || run != generation) return;
                    ArrayList<WeakReference<ImageView>> callbacks = waiting.remove(address);
                    if (result != null) memory.put(address, result);
                    else {
                        // Keeps at most 128 failure entries by evicting the oldest-inserted key.
                        if (failed.size() >= 128) failed.remove(failed.keySet().iterator().next());
                        failed.put(address, SystemClock.elapsedRealtime());
                    }
                    if (callbacks == null) return;
                    for (WeakReference<ImageView> reference : callbacks) {
                        ImageView target = reference.get();
                        // Portraits and thumbnails are painted only if still attached and on
                        // screen. Other keys are painted whenever the tag still matches.
                        if (target != null && address.equals(target.getTag())
                                && (!address.startsWith("portrait\n")
                                && !address.startsWith("thumb\n")
                                || target.isAttachedToWindow()
                                && target.getGlobalVisibleRect(new Rect()))) {
                            loading(target, false);
                            if (result != null) target.setImageBitmap(result);
                            portraitResult(target, result != null);
                        }
                    }
                });
            }));
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // A rejected task must not leave a waiting entry, or later requests for this key would
            // join a load that never runs.
            waiting.remove(address);
        }
    }

    /**
     * Runs on a worker thread. It returns a downsampled bitmap or throws, and check aborts early
     * once the task's generation is stale.
     */
    private Bitmap fetch(String address, long run) throws Exception {
        check(run);
        boolean full = address.startsWith("backdrop\n");
        boolean portrait = address.startsWith("portrait\n");
        boolean thumbnail = address.startsWith("thumb\n");
        // Strips the key prefix: "backdrop\n" and "portrait\n" are 9 characters, and "thumb\n" is
        // 6.
        String original = full || portrait ? address.substring(9)
                : thumbnail ? address.substring(6) : address;
        // The disk file is named by a hash of the URL, so all key variants of one URL share one
        // file.
        File target = new File(folder, VodCatalog.hash(original));
        byte[] data;
        if (target.isFile() && System.currentTimeMillis() - target.lastModified() < TTL) {
            try (InputStream input = new FileInputStream(target)) {
                data = read(input, run);
            }
        } else data = download(original, run);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("Invalid poster");
        bounds.inSampleSize = 1;
        int wanted = full ? 960 : portrait ? 512 : thumbnail ? 320 : 240;
        int tall = full ? 540 : portrait ? 768 : thumbnail ? 180 : 360;
        // Doubles the sample size while the next halving still keeps both sides at or above the
        // target, or at the source size if that is smaller. For example, a 2000×3000 poster with a
        // 240×360 target goes 1, 2, 4, 8 and stops there, because 125 < 240, giving about 250×375.
        while (bounds.outWidth / (bounds.inSampleSize * 2) >= Math.min(bounds.outWidth, wanted)
                && bounds.outHeight / (bounds.inSampleSize * 2) >= Math.min(bounds.outHeight, tall)) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        // PNG URLs keep alpha with ARGB_8888. Everything else uses RGB_565, at half the bytes per
        // pixel.
        bounds.inPreferredConfig = original.toLowerCase(Locale.US).contains(".png")
                ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bitmap == null) throw new IOException("Invalid poster");
        synchronized (folder) {
            // Bytes are written only when the file is missing or stale, so images read from a
            // fresh file are not rewritten.
            if (!closed && run == generation
                    && (!target.exists() || System.currentTimeMillis()
                    - target.lastModified() >= TTL) && (folder.isDirectory() || folder.mkdirs())) {
                File temporary = File.createTempFile("poster-", ".part", folder);
                try {
                    try (OutputStream output = new FileOutputStream(temporary)) { output.write(data); }
                    if (!closed && run == generation) temporary.renameTo(target);
                } finally { temporary.delete(); }
                evict();
            }
        }
        return bitmap;
    }

    /**
     * Follows redirects by hand, up to four requests in total. Each hop must be http or https
     * without user info, and an https page may not redirect to http.
     */
    private byte[] download(String address, long run) throws Exception {
        URL url = new URL(address);
        for (int redirect = 0; redirect <= 3; redirect++) {
            check(run);
            if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")
                    || url.getUserInfo() != null) throw new IOException("Invalid poster URL");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(false);
            // Registered so pause can disconnect it and unblock the worker.
            connections.add(connection);
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status <= 399) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException();
                    // A relative Location is resolved against the current URL.
                    URL next = new URL(url, location);
                    if (url.getProtocol().equals("https") && !next.getProtocol().equals("https"))
                        throw new IOException();
                    url = next;
                    continue;
                }
                // An unknown length reports -1 and passes here, so read enforces the size cap on
                // the actual bytes.
                if (status != 200 || connection.getContentLength() > MAX_IMAGE) {
                    Log.w("MGMediaPortrait", "Image response: HTTP " + status
                            + "; within size limit: " + (connection.getContentLength() <= MAX_IMAGE));
                    throw new IOException("Image response rejected");
                }
                try (InputStream input = connection.getInputStream()) {
                    return read(input, run);
                }
            } finally {
                connections.remove(connection);
                connection.disconnect();
            }
        }
        throw new IOException("Too many poster redirects");
    }

    /**
     * The thrown InterruptedIOException ends the task's load through the worker's catch.
     */
    private void check(long run) throws IOException {
        if (closed || run != generation || Thread.currentThread().isInterrupted())
            throw new java.io.InterruptedIOException();
    }

    /**
     * Checks for cancellation after every 8 KiB chunk and fails as soon as the total would pass
     * MAX_IMAGE.
     */
    private byte[] read(InputStream input, long run) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            check(run);
            if (output.size() + count > MAX_IMAGE) throw new IOException("Poster exceeds image limit");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private void evict() {
        // Temporary part files are excluded from both the deletion list and the size total.
        File[] files = folder.listFiles((ignored, name) -> !name.endsWith(".part"));
        if (files == null) return;
        // Deletes oldest-modified files first until the total is at most 64 MiB. For example, 70
        // MiB made of 4 MiB files removes two of them.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long size = 0;
        for (File file : files) size += file.length();
        for (File file : files) {
            if (size <= MAX_DISK) break;
            long bytes = file.length();
            if (file.delete()) size -= bytes;
        }
    }

    /**
     * Bumping generation invalidates every running task at its next check. Disconnecting unblocks
     * network reads, and clearing the queue drops tasks that have not started.
     */
    void pause() {
        generation++;
        synchronized (connections) {
            for (HttpURLConnection connection : connections) connection.disconnect();
        }
        io.getQueue().clear();
        waiting.clear();
    }

    @Override
    public void close() {
        // closed is set first so anything racing with shutdown returns early.
        closed = true;
        pause();
        io.shutdownNow();
        // The shared cache is trimmed to half its budget.
        if (memory != SHARED) memory.evictAll(); else trimShared(SHARED_MEMORY / 2);
        failed.clear();
    }

    /**
     * Wraps a task so the queue's drop callback can read its key.
     */
    private static final class Load implements Runnable {
        final String address;
        final Runnable work;

        Load(String address, Runnable work) {
            this.address = address;
            this.work = work;
        }

        @Override
        public void run() {
            work.run();
        }
    }

    /** A poster loads only while its view is attached, tagged with the key and visible. */
    private final class VisiblePortrait implements View.OnAttachStateChangeListener,
            ViewTreeObserver.OnScrollChangedListener,
            ViewTreeObserver.OnGlobalLayoutListener {
        final ImageView view;
        final String key;
        /**
         * Tree observer captured on attach, so remove unhooks from the same observer.
         */
        ViewTreeObserver observer;

        /**
         * Replaces any previous watcher for this view by unhooking its tree and attach listeners.
         * This keeps one view from being driven by two keys.
         */
        VisiblePortrait(ImageView view, String key) {
            this.view = view;
            this.key = key;
            WeakReference<VisiblePortrait> previous = watchers.put(view, new WeakReference<>(this));
            VisiblePortrait old = previous == null ? null : previous.get();
            if (old != null) {
                old.remove();
                view.removeOnAttachStateChangeListener(old);
            }
            view.addOnAttachStateChangeListener(this);
            if (view.isAttachedToWindow()) onViewAttachedToWindow(view);
        }

        @Override
        public void onViewAttachedToWindow(android.view.View attached) {
            observer = view.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(this);
            observer.addOnScrollChangedListener(this);
            // Posting defers the first visibility check until the view has been laid out.
            view.post(this::check);
        }

        @Override
        public void onGlobalLayout() {
            check();
        }

        @Override
        public void onScrollChanged() {
            check();
        }

        /**
         * The attach listener stays registered, so reattaching hooks the tree again. Dropping the
         * drawable frees it while off screen.
         */
        @Override
        public void onViewDetachedFromWindow(android.view.View detached) {
            remove();
            view.setImageDrawable(null);
        }

        /**
         * A changed tag or a closed cache unregisters the watcher completely. If visible and
         * empty, the view is filled from memory or by request. If hidden, its bitmap is released.
         */
        void check() {
            if (!key.equals(view.getTag()) || closed) {
                remove();
                view.removeOnAttachStateChangeListener(this);
                return;
            }
            // A zero width means not laid out yet, which counts as not visible.
            boolean visible = view.getWidth() > 0 && view.getGlobalVisibleRect(new Rect());
            if (visible) {
                if (view.getDrawable() == null) {
                    Bitmap bitmap = memory.get(key);
                    if (bitmap != null) {
                        loading(view, false);
                        view.setImageBitmap(bitmap);
                        portraitResult(view, true);
                    } else {
                        request(key, view);
                    }
                }
            } else if (view.getDrawable() != null) {
                view.setImageDrawable(null);
            }
        }

        /**
         * isAlive is checked because a dead observer throws on removal.
         */
        void remove() {
            if (observer != null && observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(this);
                observer.removeOnScrollChangedListener(this);
            }
            observer = null;
        }
    }

    /** Lightweight loading placeholder; stops animating once detached or hidden. */
    static final class Shimmer extends Drawable implements Runnable {
        private final Paint base = new Paint(), shine = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final long start = SystemClock.uptimeMillis();
        private final Matrix move = new Matrix();
        private float band;

        Shimmer() {
            base.setColor(Color.rgb(24, 38, 64));
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // The highlight band is 45% of the width, at least 40 px. Its gradient fades
            // transparent, faint white, transparent.
            band = Math.max(bounds.width() * 0.45f, 40);
            shine.setShader(new LinearGradient(0, 0, band, 0,
                    new int[]{0x00ffffff, 0x1fffffff, 0x00ffffff}, null, Shader.TileMode.CLAMP));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawRect(bounds, base);
            if (bounds.width() <= 0 || shine.getShader() == null) return;
            // One sweep takes 1400 ms and moves the band from fully left of the bounds to fully
            // right. For example, with width 200 and left 0, the band is 90 and x goes from -90 to
            // 290.
            float progress = (SystemClock.uptimeMillis() - start) % 1400 / 1400f;
            float x = bounds.left - band + (bounds.width() + band * 2) * progress;
            move.setTranslate(x, 0);
            shine.getShader().setLocalMatrix(move);
            canvas.drawRect(bounds, shine);
            Callback callback = getCallback();
            // Redraws about every 50 ms, only while the host view is attached and shown, so the
            // animation stops otherwise.
            if (callback instanceof View && ((View) callback).isAttachedToWindow()
                    && ((View) callback).isShown()) {
                scheduleSelf(this, SystemClock.uptimeMillis() + 50);
            }
        }

        @Override
        public void run() {
            // Invalidating triggers draw, which schedules the next frame.
            invalidateSelf();
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            // Opaque, because the base colour fills the whole bounds with full alpha.
            return android.graphics.PixelFormat.OPAQUE;
        }
    }
}
