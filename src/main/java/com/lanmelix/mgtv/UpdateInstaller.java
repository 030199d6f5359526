/*
 * Downloads an update APK from a fixed HTTPS address on a low-priority worker thread, checks it
 * against the running app, and passes it to the system installer. The volatile running field holds
 * that worker, and busy, start and cancel read it. download follows at most three redirects that
 * stay on the configured host, then streams the body into the cache and reports percentages. check
 * compares the archive's package name and version code. When it passes, Listener.ready gets a
 * hand-off that runs once, tries the ACTION_INSTALL_PACKAGE prompt, and otherwise falls back to a
 * PackageInstaller session whose result arrives as a broadcast.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads the maintained APK URL and hands it to the Fire TV's own installer. */
final class UpdateInstaller {
    static final String LATEST = "https://app.example/downloads/latest.apk";
    /**
     * 300L << 20 is 314,572,800 bytes. download checks this limit against the declared
     * Content-Length and again against the bytes it actually copies.
     */
    static final long MAX_BYTES = 300L << 20; // 300 MiB
    private static final String STATUS_ACTION = "com.pelroria.mgtv.UPDATE_STATUS";
    /**
     * Preference key. A failed session install clears it, and reopenAfterUpdate reads it once and
     * removes it.
     */
    private static final String REOPEN = "self_update_reopen";
    /**
     * Only the download worker is stored here, not the session-install thread. It is volatile so
     * busy and cancel on other threads see the latest assignment.
     */
    private static volatile Thread running;

    interface Listener {
        /**
         * Receives -1 when the server sent no usable Content-Length.
         */
        void progress(int percent);
        /** Pause only after every local check has passed, immediately before the final prompt. */
        default void ready(int version, Runnable handOff) { handOff.run(); }
        void installerOpened();
        void failed(String message);
    }

    private UpdateInstaller() { }

    static boolean supported() { return true; }

    /**
     * A finished worker that is still referenced counts as not busy, so start can run again.
     */
    static boolean busy() {
        Thread worker = running;
        return worker != null && worker.isAlive();
    }

    /** Every decision that does not need Android: identity and a newer version code. */
    static String check(String installedPackage, long installedCode,
                        String downloadedPackage, long downloadedCode) {
        // The checks run in order and the first failure wins. A null package means the archive
        // could not be parsed. Equal codes are rejected too, so installed 120 with downloaded 120
        // returns the already-have message. Null means every check passed.
        if (downloadedPackage == null) return "The download is not an app. Try again later.";
        if (!downloadedPackage.equals(installedPackage))
            return "The download is a different app, so it was not installed.";
        if (downloadedCode <= installedCode)
            return "You already have this version or a newer one.";
        return null;
    }

    static boolean allowedToInstall(Context context) {
        // From API 26 the permission is per app. Older releases read the global setting: a missing
        // value counts as 0 and gives false, while a read error gives true so the attempt still
        // goes ahead.
        if (Build.VERSION.SDK_INT >= 26)
            return context.getPackageManager().canRequestPackageInstalls();
        try {
            return Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
        } catch (RuntimeException ignored) { return true; }
    }

    static void openInstallPermission(Activity activity) {
        // Screens to try, in order. The package: URI opens this app's own entry, and releases
        // before 26 have no per-app screen.
        Intent[] attempts = Build.VERSION.SDK_INT >= 26
                ? new Intent[] { new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())),
                        new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS),
                        new Intent(Settings.ACTION_SECURITY_SETTINGS) }
                : new Intent[] { new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS),
                        new Intent(Settings.ACTION_SECURITY_SETTINGS) };
        for (Intent attempt : attempts) {
            // The first screen that starts without throwing ends the loop. If every attempt
            // throws, the method returns with nothing opened and nothing reported.
            try { activity.startActivity(attempt); return; } catch (RuntimeException ignored) { }
        }
    }

    static void deleteOldDownloads(Context context) {
        // listFiles returns null when the folder does not exist or is not a directory.
        File[] old = new File(context.getCacheDir(), "updates").listFiles();
        if (old == null) return;
        for (File file : old) file.delete();
    }

    static void start(Activity activity, Listener listener) {
        // A call made while a worker is alive is dropped, and its listener never hears anything.
        if (busy()) return;
        Context appContext = activity.getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        running = new Thread(() -> {
            File dir = new File(appContext.getCacheDir(), "updates");
            File apk = new File(dir, "mg-media-update.apk");
            try {
                // Clears earlier leftovers so the fixed file name below starts empty.
                deleteOldDownloads(appContext);
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("Not enough storage for the update.");
                download(apk, percent -> handler.post(() -> listener.progress(percent)));
                // Catches an interrupt that arrives after the copy loop has ended. A cancel exits
                // quietly, with no listener callback.
                if (Thread.currentThread().isInterrupted()) { apk.delete(); return; }
                PackageInfo offered = appContext.getPackageManager()
                        .getPackageArchiveInfo(apk.getPath(), 0);
                // The int versionCode is widened to long for check.
                long installed = appContext.getPackageManager()
                        .getPackageInfo(appContext.getPackageName(), 0).versionCode;
                // An unparseable archive reaches check with a null name and -1, which produces the
                // not-an-app message.
                String problem = check(appContext.getPackageName(), installed,
                        offered == null ? null : offered.packageName,
                        offered == null ? -1 : offered.versionCode);
                if (problem != null) {
                    apk.delete();
                    handler.post(() -> listener.failed(problem));
                    return;
                }
                int version = offered.versionCode;
                // A one-element array, because the lambda can only capture effectively final
                // locals. The flag makes the hand-off act at most once, even if the listener calls
                // it twice.
                final boolean[] handedOff = { false };
                // Runs on the main looper. Listener's default ready calls the hand-off at once.
                handler.post(() -> listener.ready(version, () -> {
                    if (handedOff[0]) return;
                    handedOff[0] = true;
                    // Prefer the standard installer prompt; fall back to a session install.
                    if (openStandardInstaller(activity)) {
                        // Success here means the prompt started, not that the update installed.
                        PlaybackDiagnostics.event(appContext,
                                "self_update_installer screen=standard version=" + version, null, null);
                        listener.installerOpened();
                        return;
                    }
                    // Registered only for a session install, whose status arrives as a broadcast.
                    BroadcastReceiver receiver = statusReceiver(activity, listener);
                    // install copies the whole file into the session, so it runs off the main
                    // thread.
                    new Thread(() -> {
                        try {
                            install(appContext, apk);
                            PlaybackDiagnostics.event(appContext,
                                    "self_update_installer screen=session version=" + version,
                                    null, null);
                        } catch (Exception ignored) {
                            apk.delete();
                            handler.post(() -> {
                                // No status broadcast follows a failed hand-off.
                                try { activity.unregisterReceiver(receiver); }
                                catch (RuntimeException alreadyGone) { }
                                listener.failed(
                                        "The update could not be handed to Fire TV's installer. Try again later.");
                            });
                        }
                    }, "mgtv-self-update-session").start();
                }));
            } catch (InterruptedException ignored) {
                // Cancellation only removes the partial file and does not report a failure.
                apk.delete();
            } catch (Exception exception) {
                apk.delete();
                // Only IOException messages not starting with "http" are shown to the user, such
                // as the storage message. download's own "http 404", "http too large" and "http
                // redirect refused" messages, and any exception with no message, get the generic
                // text instead.
                String message = exception instanceof IOException
                        && exception.getMessage() != null
                        && !exception.getMessage().startsWith("http")
                        ? exception.getMessage()
                        : "The update could not be downloaded. Check the internet connection and try again.";
                handler.post(() -> listener.failed(message));
            }
        }, "mgtv-self-update");
        running.setPriority(Thread.MIN_PRIORITY);
        running.start();
    }

    static void cancel() {
        Thread worker = running;
        // Only sets the interrupt flag. download checks it after each read returns, so a blocked
        // read waits until data arrives or the 30 s read timeout ends.
        if (worker != null) worker.interrupt();
    }

    private interface Progress { void at(int percent); }

    private static void download(File target, Progress progress)
            throws IOException, InterruptedException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(LATEST);
            int status;
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                connection.setRequestProperty("User-Agent", "MGMedia/2590");
                status = connection.getResponseCode();
                if (status / 100 != 3 || redirects >= 3) break;
                // Location is resolved against the current URL, so relative paths work.
                URL next = new URL(url, connection.getHeaderField("Location"));
                connection.disconnect();
                // Same-host HTTP may be upgraded to HTTPS. Any other hop is refused, not trusted.
                if ("http".equals(next.getProtocol()) && "app.example".equals(next.getHost()))
                    next = new URL("https", next.getHost(), next.getFile());
                if (!"https".equals(next.getProtocol()) || !"app.example".equals(next.getHost()))
                    throw new IOException("http redirect refused");
                url = next;
            }
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("http " + status);
            // getContentLength returns -1 when the header is absent, which turns percent reporting
            // off.
            long length = connection.getContentLength();
            if (length > MAX_BYTES) throw new IOException("http too large");
            try (InputStream input = connection.getInputStream();
                    OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                long copied = 0;
                int reported = -1;
                int read;
                while ((read = input.read(buffer)) > 0) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    output.write(buffer, 0, read);
                    copied += read;
                    if (copied > MAX_BYTES) throw new IOException("http too large");
                    // For example, length 50,000,000 and copied 12,500,000 give 25. The product is
                    // computed in long, so it does not overflow.
                    int percent = length > 0 ? (int) (100 * copied / length) : -1;
                    // Reports only when the whole-number percent changes, so a known length sends
                    // at most about 101 posts. An unknown length sends a single -1.
                    if (percent != reported) progress.at(reported = percent);
                }
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Opens Fire TV's standard package prompt; returns false if it cannot be started. */
    static boolean openStandardInstaller(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(UpdateFileProvider.uri(activity),
                    "application/vnd.android.package-archive");
            // The read grant lets the installer open the provider URI. EXTRA_RETURN_RESULT false
            // asks for no result back.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, false);
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException ignored) { return false; }
    }

    private static void install(Context appContext, File apk) throws IOException {
        PackageInstaller installer = appContext.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(appContext.getPackageName());
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream input = new FileInputStream(apk)) {
                // Writes from offset 0 with the exact file length, so the session knows the size
                // in advance.
                try (OutputStream output = session.openWrite("mg-media", 0, apk.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                    // Makes the written bytes durable before commit reads them.
                    session.fsync(output);
                }
            } catch (IOException e) {
                // Abandoning frees the session. The rethrown exception reaches start's catch,
                // which unregisters the receiver and reports failure.
                session.abandon();
                throw e;
            }
            Intent status = new Intent(STATUS_ACTION).setPackage(appContext.getPackageName());
            // On 31 and later the PendingIntent must be mutable so the installer can add its
            // status extras. The session id is used as request code, which keeps each session's
            // PendingIntent separate.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(PendingIntent.getBroadcast(appContext, id, status, flags).getIntentSender());
        } finally {
            // Runs whether commit succeeded or the copy failed. The session already holds its own
            // copy of the bytes.
            apk.delete();
        }
    }

    private static BroadcastReceiver statusReceiver(Activity activity, Listener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                // The user must confirm first, so the receiver stays registered for the final
                // status that follows. A null confirmation intent is ignored without a callback.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent ask = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (ask != null) {
                        ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try { activity.startActivity(ask); listener.installerOpened(); }
                        catch (RuntimeException ignored) {
                            listener.failed("Fire TV could not open its installer.");
                        }
                    }
                    return;
                }
                // Any other status is final, so the receiver unregisters itself.
                try { activity.unregisterReceiver(this); } catch (RuntimeException ignored) { }
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    SplitPreferences.of(context).edit().remove(REOPEN).apply();
                    // STATUS_FAILURE_ABORTED is left unreported, while conflict and
                    // incompatibility get a separate message.
                    if (status != PackageInstaller.STATUS_FAILURE_ABORTED)
                        listener.failed(status == PackageInstaller.STATUS_FAILURE_CONFLICT
                                || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE
                                ? "This update can't replace the MG Media on this TV. "
                                        + "Install it with Downloader code 1234567."
                                : "The update was not installed. Try again later.");
                }
            }
        };
        IntentFilter filter = new IntentFilter(STATUS_ACTION);
        // From API 33 a flag is required. The status broadcast targets this package explicitly, so
        // the receiver need not be exported.
        if (Build.VERSION.SDK_INT >= 33)
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            activity.registerReceiver(receiver, filter);
        return receiver;
    }

    /** Restore the foreground task after the transient install screen finishes. */
    static void reopenAfterUpdate(Context context) {
        if (!SplitPreferences.of(context).getBoolean(REOPEN, false)) return;
        // The flag is removed before launching, so a launch that fails is not tried again on later
        // calls.
        SplitPreferences.of(context).edit().remove(REOPEN).apply();
        try {
            Intent launch = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                // NEW_TASK is needed because context may not be an Activity.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        } catch (RuntimeException ignored) { }
    }
}
