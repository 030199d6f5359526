/*
 * Collects memory diagnostics on one low-priority daemon worker thread, so callers never block.
 * sample() logs a light resident-size and heap line through PlaybackDiagnostics. warning() keeps a
 * short newest-first list of trim levels under the class lock. build() turns platform memory info,
 * a full Debug.MemoryInfo snapshot, the peak sample and those warnings into readable rows. It then
 * walks objects reachable from the activity and from a fixed list of static fields with Owners to
 * estimate the heaviest owners. The rows are written to memory-report.txt and handed to Done on
 * the worker.
 */
package com.lanmelix.mgtv;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.ref.Reference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Low-overhead memory diagnostics and an on-demand, byte-estimated owner ledger. */
final class MemoryReport {
    /**
     * Called on the worker thread. Most rows hold a title and a detail; owner rows also carry the
     * owner name and kilobytes at indexes 2 and 3.
     */
    interface Done { void accept(List<String[]> rows); }

    /** One heap/RSS sample. Immutable once built. */
    static final class Sample {
        final long at;
        /**
         * Holds total PSS in KB when built by build(), but the resident set size when built by
         * sample().
         */
        final int pssKb;
        final int javaKb;
        final int nativeKb;
        final int graphicsKb;
        /**
         * Free-text call-site label; sample() replaces spaces with underscores before logging it.
         */
        final String where;

        Sample(long at, int pssKb, int javaKb, int nativeKb, int graphicsKb, String where) {
            this.at = at;
            this.pssKb = pssKb;
            this.javaKb = javaKb;
            this.nativeKb = nativeKb;
            this.graphicsKb = graphicsKb;
            this.where = where;
        }
    }

    /** Ten minutes. */
    static final long SAMPLE_EVERY_MS = 10 * 60 * 1000L;

    /**
     * A single thread runs every sample and report in submission order, so one Owners walk and one
     * file write run at a time. As a daemon it never keeps the process alive.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "MGTV-memory");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Newest first and trimmed to eight entries; guarded by the class lock together with
     * warningCount.
     */
    private static final ArrayList<String> warnings = new ArrayList<>();
    /**
     * Counts every warning, including ones already dropped from the list.
     */
    private static int warningCount;
    private static volatile Sample latest;
    /**
     * Highest-PSS sample seen so far; build() compares against it and replaces it.
     */
    private static volatile Sample peak;

    private MemoryReport() {
    }

    /**
     * Records a light sample on the background worker without blocking the caller. The
     * resident set size is read from /proc/self/statm and logged as a diagnostics event.
     */
    static void sample(Context appContext, String where) {
        worker.execute(() -> {
            try {
                Runtime rt = Runtime.getRuntime();
                // Java heap in use in KB: the current heap size minus its free part.
                int java = (int) ((rt.totalMemory() - rt.freeMemory()) / 1024);
                int nativeKb = (int) (Debug.getNativeHeapAllocatedSize() / 1024);
                boolean light = true;
                // graphicsKb is 0 here because the light path never queries Debug.MemoryInfo.
                Sample fresh = new Sample(System.currentTimeMillis(),
                        residentKb(), java, nativeKb, 0, where);
                if (!light) {
                    latest = fresh;
                    if (peak == null || fresh.pssKb > peak.pssKb) {
                        peak = fresh;
                    }
                }
                // May be null; the event then reports tvAvailMb=-1 and tvLow=false. availMem is in
                // bytes, so it is divided by 1048576 to get MB.
                ActivityManager.MemoryInfo platform = tvMemory(appContext);
                PlaybackDiagnostics.event(appContext, "memory_sample where="
                        + where.replace(' ', '_') + (light ? " rssKb=" : " pssKb=") + fresh.pssKb
                        + " javaKb=" + fresh.javaKb
                        + " nativeKb=" + fresh.nativeKb
                        + " graphicsKb=" + fresh.graphicsKb
                        + " tvAvailMb=" + (platform == null ? -1 : platform.availMem / 1048576L)
                        + " tvLow=" + (platform != null && platform.lowMemory), null, null);
            } catch (Throwable ignored) {
                // Memory diagnostics never influence playback.
            }
        });
    }

    /**
     * Synchronized to pair with build()'s locked read. Inserting at index 0 keeps the list newest
     * first, and the loop drops the oldest past eight. For example, level 15 is stored as "<time>
     * level 15 (running critical)".
     */
    static synchronized void warning(int trimLevel) {
        warningCount++;
        warnings.add(0, clock(System.currentTimeMillis()) + " level " + trimLevel
                + " (" + levelName(trimLevel) + ")");
        while (warnings.size() > 8) {
            warnings.remove(warnings.size() - 1);
        }
    }

    /**
     * Builds the report on the background worker, saves it to the files directory and hands
     * the rows to the supplied callback on that worker thread.
     */
    static void build(Context appContext, Object activity, Done done) {
        worker.execute(() -> {
            List<String[]> rows = new ArrayList<>();
            try {
                // The platform row is skipped when the query fails. Its byte counts are divided by
                // 1024 because mb() takes KB.
                ActivityManager.MemoryInfo platform = tvMemory(appContext);
                if (platform != null) {
                    rows.add(new String[] {
                            "This TV: " + mb(platform.totalMem / 1024) + " in total, "
                                    + mb(platform.availMem / 1024) + " free now",
                            platform.lowMemory ? "The TV says memory is low right now."
                                    : "Fire TV starts closing apps when free memory falls below "
                                    + mb(platform.threshold / 1024) + "."});
                }

                // Filled by Debug.getMemoryInfo; stat() reads the per-category summaries and
                // returns 0 below API 23.
                Debug.MemoryInfo process = new Debug.MemoryInfo();
                Debug.getMemoryInfo(process);
                Sample now = new Sample(System.currentTimeMillis(), process.getTotalPss(),
                        stat(process, "summary.java-heap"), stat(process, "summary.native-heap"),
                        stat(process, "summary.graphics"), "memory report");
                latest = now;
                if (peak == null || now.pssKb > peak.pssKb) {
                    peak = now;
                }
                rows.add(new String[] {"MG Media now: " + mb(now.pssKb),
                        "App data " + mb(now.javaKb) + " \u00b7 video and system " + mb(now.nativeKb)
                                + " \u00b7 pictures " + mb(now.graphicsKb)});
                // A local copy so the row and the counts line below describe the same sample.
                Sample highest = peak;
                if (highest != null) {
                    rows.add(new String[] {"Highest since MG Media started: " + mb(highest.pssKb),
                            "At " + clock(highest.at) + ", " + highest.where
                                    + " (app data " + mb(highest.javaKb)
                                    + " \u00b7 video and system " + mb(highest.nativeKb) + ")"});
                }
                int warned;
                // Count and list are read under the same lock as warning(), so the number and the
                // listed entries match.
                synchronized (MemoryReport.class) {
                    warned = warningCount;
                    rows.add(new String[] {"Low-memory warnings from the TV: " + warned,
                            warnings.isEmpty() ? "None since MG Media started."
                                    : TextUtils.join(" \u00b7 ", warnings)});
                }

                // One Owners instance is shared by all roots, so an object reachable from two
                // roots is charged only to whichever is measured first.
                Owners owners = new Owners();
                // Instance fields of the app's own activity classes, then known static caches.
                for (Class<?> c = activity.getClass(); c != null
                        && c.getName().startsWith("com.lanmelix"); c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers())
                                || field.getType().isPrimitive()) {
                            continue;
                        }
                        // A field that cannot be read is skipped and the walk continues.
                        try {
                            field.setAccessible(true);
                            owners.measure(field.getName(), field.get(activity));
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // Each entry is a class simple name and a static field. The owner is named
                // "Class.field", and a missing class or field is skipped silently.
                for (String[] global : new String[][] {
                        {"SplitPreferences", "instance"}, {"MetadataFill", "instance"},
                        {"MediaDb", "instance"}, {"QualityCatalog", "instance"},
                        {"TvdbArt", "instance"}, {"GuideCacheView", "WINDOW"},
                        {"GuideCacheView", "FULL"}, {"GuideMatcher", "IDENTITIES"},
                        {"ChannelCategories", "GROUPS"}, {"AdultChannelPolicy", "RESULTS"}}) {
                    try {
                        Field field = Class.forName("com.lanmelix.mgtv." + global[0])
                                .getDeclaredField(global[1]);
                        field.setAccessible(true);
                        owners.measure(global[0] + "." + global[1], field.get(null));
                    } catch (Throwable ignored) {
                    }
                }
                // owners.total is in bytes, so it is divided by 1024 for mb().
                rows.add(new String[] {"MG Media's largest parts (estimate)",
                        "About " + mb(owners.total / 1024) + " traced"
                                + (owners.bitmaps > 0 ? " \u00b7 " + owners.bitmaps
                                + " pictures, " + mb(owners.bitmapBytes / 1024) : "")
                                + (owners.capped ? " \u00b7 stopped early to stay light" : "")});

                StringBuilder counts = new StringBuilder("memory_report");
                counts.append(" pssKb=").append(now.pssKb)
                        .append(" javaKb=").append(now.javaKb)
                        .append(" nativeKb=").append(now.nativeKb)
                        .append(" peakKb=").append(highest == null ? 0 : highest.pssKb)
                        .append(" warnings=").append(warned);
                // Heaviest owners first, as rows and as owner=kb pairs in the event.
                for (String[] row : owners.top(12)) {
                    rows.add(row);
                    counts.append(' ').append(row[2]).append('=').append(row[3]);
                }
                PlaybackDiagnostics.event(appContext, counts.toString(), null, null);
            } catch (Throwable failure) {
                rows.add(new String[] {"The memory report could not finish",
                        failure.getClass().getSimpleName()});
            }
            // Saving and the callback run on both success and failure paths.
            save(appContext, rows);
            done.accept(rows);
        });
    }

    /**
     * Overwrites the file on each call with a timestamp line and one "title | detail" line per
     * row, using only the first two elements. Write errors are ignored.
     */
    private static void save(Context appContext, List<String[]> rows) {
        try {
            StringBuilder text = new StringBuilder("Memory report ")
                    .append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()))
                    .append('\n');
            for (String[] row : rows) {
                text.append(row[0]).append(" | ").append(row[1]).append('\n');
            }
            File file = new File(appContext.getFilesDir(), "memory-report.txt");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
        }
    }

    /** RSS in KB from /proc/self/statm, or 0 when it can't be read. */
    static int residentKb() {
        // The second field of statm is resident pages. For "9000 2500 ...", 2500 pages times 4
        // gives 10000 KB.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/statm"))) {
            long residentPages = Long.parseLong(reader.readLine().trim().split("\\s+")[1]);
            return (int) (residentPages * 4L); // Assumes 4 KiB pages.
        } catch (Throwable unreadable) {
            return 0;
        }
    }

    /**
     * Returns null on any failure, such as the service being unavailable, and callers check for
     * that.
     */
    static ActivityManager.MemoryInfo tvMemory(Context appContext) {
        try {
            ActivityManager activityManager =
                    (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);
            return info;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * getMemoryStat exists from API 23, so older systems report 0. The value is parsed as a whole
     * KB count, and null or unparsable text also gives 0.
     */
    private static int stat(Debug.MemoryInfo info, String key) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }
        try {
            String value = info.getMemoryStat(key);
            return value == null ? 0 : Integer.parseInt(value);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Takes KB. At 10 MB and above it prints whole MB by integer division, e.g. 20480 gives "20
     * MB"; below that it prints one decimal, e.g. 5000 gives "4.9 MB".
     */
    static String mb(long kb) {
        return kb >= 10240 ? (kb / 1024) + " MB"
                : String.format(Locale.US, "%.1f MB", kb / 1024.0);
    }

    /**
     * 12-hour time of day in the US locale, without the date.
     */
    static String clock(long at) {
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(at));
    }

    /**
     * Uses >= against the ComponentCallbacks2 trim levels, so an in-between value falls to the
     * next lower name, e.g. 50 gives "background". Anything below 10 is "running moderate".
     */
    static String levelName(int level) {
        if (level >= 80) return "complete";
        if (level >= 60) return "moderate";
        if (level >= 40) return "background";
        if (level >= 20) return "hidden";
        if (level >= 15) return "running critical";
        if (level >= 10) return "running low";
        return "running moderate";
    }

    /** Bounded breadth-first byte estimator with identity de-duplication. */
    static final class Owners {
        /**
         * Counts entries in seen across all measure calls; once reached, every later measure
         * returns at once with capped set.
         */
        static final int MAX_OBJECTS = 500_000;

        /**
         * Identity keys, so equal but distinct objects are each counted, and a shared object is
         * counted once.
         */
        final IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        /**
         * Owner name to {estimated bytes, object count}; measuring the same name twice adds to one
         * entry.
         */
        final Map<String, long[]> rows = new HashMap<>();
        /**
         * Per-class cache of instance fields, filled by fieldsOf.
         */
        final Map<Class<?>, Field[]> fields = new HashMap<>();
        long total;
        long bitmapBytes;
        int bitmaps;
        boolean capped;

        void measure(String owner, Object root) {
            if (root == null || capped) return;
            long bytes = 0;
            long objects = 0;
            ArrayDeque<Object> queue = new ArrayDeque<>();
            queue.add(root);
            while (!queue.isEmpty()) {
                // Checked before each poll, so a walk can stop partway; bytes found so far are
                // still recorded below.
                if (seen.size() >= MAX_OBJECTS) {
                    capped = true;
                    break;
                }
                Object object = queue.poll();
                // Stopped objects are neither counted nor added to seen, so they are tested again
                // each time they are reached.
                if (object == null || seen.containsKey(object) || stop(object)) continue;
                seen.put(object, Boolean.TRUE);
                objects++;
                Class<?> type = object.getClass();
                // Pixel memory goes only to bitmapBytes, not to bytes. The Bitmap object itself is
                // still sized by its fields below.
                if (object instanceof Bitmap) {
                    try {
                        Bitmap bitmap = (Bitmap) object;
                        if (!bitmap.isRecycled()) {
                            bitmapBytes += bitmap.getAllocationByteCount();
                            bitmaps++;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                if (type.isArray()) {
                    int length = Array.getLength(object);
                    Class<?> component = type.getComponentType();
                    if (component.isPrimitive()) {
                        // Element size times length plus a 12-byte header, e.g. int[100] gives
                        // 412.
                        bytes += (long) length * prim(component) + 12;
                        continue;
                    }
                    // Four bytes per reference slot plus a 12-byte header; non-null elements are
                    // queued.
                    bytes += length * 4L + 12;
                    for (int i = 0; i < length; i++) {
                        Object child = Array.get(object, i);
                        if (child != null) queue.add(child);
                    }
                    continue;
                }
                if (object instanceof String) {
                    // Two bytes per char plus 16, without walking the String's own fields.
                    bytes += ((String) object).length() * 2L + 16;
                    continue;
                }
                // Starts from an 8-byte header, then adds the primitive size or 4 per reference.
                // An object with one int and one reference comes to 16.
                long shallow = 8;
                // True for any Reference subclass, including soft and phantom ones.
                boolean weak = Reference.class.isAssignableFrom(type);
                for (Field field : fieldsOf(type)) {
                    Class<?> fieldType = field.getType();
                    if (fieldType.isPrimitive()) {
                        shallow += prim(fieldType);
                        continue;
                    }
                    shallow += 4;
                    // A Reference does not own the object it refers to, so its referent is
                    // not followed.
                    if (!weak || !field.getName().equals("referent")) {
                        try {
                            Object child = field.get(object);
                            if (child != null) queue.add(child);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                bytes += shallow;
            }
            total += bytes;
            long[] row = rows.get(owner);
            if (row == null) rows.put(owner, row = new long[2]);
            row[0] += bytes;
            row[1] += objects;
        }

        static boolean stop(Object object) {
            String name = object.getClass().getName();
            // Framework infrastructure is never counted as owned by the app.
            return object instanceof Class || object instanceof ClassLoader
                    || object instanceof Context
                    || object instanceof Thread
                    || object instanceof Looper
                    || object instanceof MessageQueue
                    || object instanceof Member
                    || name.startsWith("dalvik.") || name.startsWith("libcore.")
                    || name.startsWith("sun.") || name.startsWith("android.view.")
                    || name.startsWith("android.widget.");
        }

        /**
         * Gathers instance fields across the class chain up to Object. Fields that cannot be made
         * accessible are left out, and the result is cached per class.
         */
        Field[] fieldsOf(Class<?> type) {
            Field[] cached = fields.get(type);
            if (cached != null) return cached;
            List<Field> out = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    try {
                        field.setAccessible(true);
                        out.add(field);
                    } catch (Throwable ignored) {
                    }
                }
            }
            Field[] array = out.toArray(new Field[0]);
            fields.put(type, array);
            return array;
        }

        /**
         * boolean and byte fall through to 1 byte.
         */
        static int prim(Class<?> type) {
            return type == long.class || type == double.class ? 8
                    : type == int.class || type == float.class ? 4
                    : type == short.class || type == char.class ? 2 : 1;
        }

        /**
         * Sorts owners by bytes, largest first. From the sixth entry on, the first one under 64 KB
         * ends the list, so a sixth owner at 40 KB stops it. Rows are {label, item count, owner,
         * KB}.
         */
        List<String[]> top(int max) {
            List<Map.Entry<String, long[]>> list = new ArrayList<>(rows.entrySet());
            Collections.sort(list, (first, second) -> Long.compare(second.getValue()[0],
                    first.getValue()[0]));
            List<String[]> out = new ArrayList<>();
            for (int i = 0; i < Math.min(max, list.size()); i++) {
                long kb = list.get(i).getValue()[0] / 1024;
                if (kb < 64 && i >= 5) break;
                out.add(new String[] {list.get(i).getKey() + " \u00b7 " + mb(kb),
                        list.get(i).getValue()[1] + " items",
                        list.get(i).getKey(), String.valueOf(kb)});
            }
            return out;
        }
    }
}
