/*
 * Runs one connection check on a background thread and reports progress and the outcome to a
 * Listener on the main thread. run() times ten pings, then a download and an upload phase, each
 * driven by transfer(), which starts worker threads that add to a shared byte counter while the
 * run thread samples it into a SpeedTest.Meter. Every connection is registered in open, so stop()
 * or the end of a phase can disconnect it, and the stopped flag ends all loops. A runner measures
 * once, because stop() cannot be undone.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class SpeedTestRunner {
    static final String SERVER = "https://speedtest.streamco.example";

    /**
     * Parallel connections, phase lengths, the start of each phase left out of the average, and
     * bytes per request.
     */
    static final int DOWN_STREAMS = 4;
    static final int UP_STREAMS = 3;
    static final long DOWN_MS = 10_000;
    static final long UP_MS = 8_000;
    static final long RAMP_MS = 2_000;
    static final int DOWN_CHUNK = 25_000_000;
    static final int UP_CHUNK = 8_000_000;

    /**
     * Callbacks arrive on the main thread through post(). live() gets mbps 0 during the ping phase
     * and latency -1 on ticks without a finished ping.
     */
    interface Listener {
        void phase(String name);

        void live(double mbps, double latencyMs);

        void finished(SpeedTest.Result result);

        void failed(String reason);
    }

    /**
     * Describes the active network for display and for advice(); dbm and mhz are 0 off Wi-Fi or
     * when unknown.
     */
    static final class Link {
        final String label;
        final int dbm;
        final int mhz;

        Link(String label, int dbm, int mhz) {
            this.label = label;
            this.dbm = dbm;
            this.mhz = mhz;
        }
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set only by stop() and never cleared; workers, the sampler and each phase check it.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();
    /**
     * Guarded by its own monitor, because worker threads open and close connections at the same
     * time.
     */
    private final List<HttpURLConnection> open = new ArrayList<>();

    private final String server;
    private final String link;
    private final Listener listener;

    SpeedTestRunner(String server, String link, Listener listener) {
        this.server = server;
        this.link = link;
        this.listener = listener;
    }

    void start() {
        // Daemon, so a running test does not keep the process alive.
        Thread t = new Thread(this::run, "mgtv-speed-test");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Disconnecting makes blocked reads and writes fail, so threads reach their next stopped check
     * without waiting for a timeout.
     */
    void stop() {
        stopped.set(true);
        synchronized (open) {
            for (HttpURLConnection c : open) {
                try {
                    c.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    boolean stopped() {
        return stopped.get();
    }

    private void run() {
        try {
            post(() -> listener.phase("Ping"));
            ArrayList<Double> pings = new ArrayList<>();
            // Warm-up request; its time is not counted.
            ping();
            // Failed pings are left out, and jitter is taken over the successful ones in order.
            for (int i = 0; i < 10 && !stopped.get(); i++) {
                double p = ping();
                if (p >= 0) {
                    pings.add(p);
                    post(() -> listener.live(0, p));
                }
            }
            if (stopped.get()) return;
            if (pings.isEmpty()) {
                fail("Streamco's test server could not be reached. "
                        + "Check that this TV is online, then try again.");
                return;
            }
            double ping = SpeedTest.median(pings);
            double jitter = SpeedTest.jitter(pings);

            post(() -> listener.phase("Download"));
            ArrayList<Double> loaded = new ArrayList<>();
            // Download also collects pings under load; upload passes null and skips them.
            double down = transfer(true, DOWN_STREAMS, DOWN_MS, loaded);
            if (stopped.get()) return;

            post(() -> listener.phase("Upload"));
            double up = transfer(false, UP_STREAMS, UP_MS, null);
            if (stopped.get()) return;

            // Checked after upload, so the upload runs even when the download gave no rate.
            if (down < 0) {
                fail("The download test did not finish. Try again in a moment.");
                return;
            }
            // The median of an empty loaded list is -1, which steady() and advice() treat as not
            // measured.
            SpeedTest.Result r = new SpeedTest.Result(System.currentTimeMillis(), down,
                    up, ping, jitter, SpeedTest.median(loaded), link);
            // Rechecked on the main thread, because stop() may run between posting and delivery.
            post(() -> {
                if (!stopped.get()) listener.finished(r);
            });
        } catch (Throwable e) {
            fail("The test stopped unexpectedly. Try again.");
        }
    }

    private void fail(String why) {
        post(() -> {
            if (!stopped.get()) listener.failed(why);
        });
    }

    private void post(Runnable r) {
        ui.post(r);
    }

    /**
     * Returns round-trip ms or -1. The clock spans getResponseCode(), which connects if needed, so
     * setup time can be included. The nanoTime query makes every URL distinct, and the body is
     * drained before closing.
     */
    private double ping() {
        HttpURLConnection c = null;
        try {
            c = open(server + "/ping?t=" + System.nanoTime(), 3000);
            long started = System.nanoTime();
            int code = c.getResponseCode();
            double ms = (System.nanoTime() - started) / 1e6;
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            if (in != null) {
                try (InputStream r = in) {
                    while (r.read() != -1) {
                    }
                }
            }
            return code >= 200 && code < 300 ? ms : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            close(c);
        }
    }

    /**
     * Returns Mbit/s over the phase after the first RAMP_MS, or -1 when too little remains.
     */
    private double transfer(boolean download, int streams, long durationMs,
                            List<Double> loadedPings) {
        AtomicLong bytes = new AtomicLong();
        long start = System.currentTimeMillis();
        long deadline = start + durationMs;
        SpeedTest.Meter meter = new SpeedTest.Meter();

        ArrayList<Thread> workers = new ArrayList<>();
        for (int i = 0; i < streams; i++) {
            Thread w = new Thread(() -> {
                while (!stopped.get() && System.currentTimeMillis() < deadline) {
                    if (download ? !downloadOnce(bytes, deadline) : !uploadOnce(bytes, deadline)) {
                        // A failed request waits 200 ms so an unreachable server is not retried in
                        // a tight loop.
                        sleep(200);
                    }
                }
            }, "mgtv-speed-" + (download ? "down" : "up") + i);
            w.setDaemon(true);
            w.start();
            workers.add(w);
        }

        // First loaded ping only after the ramp, then one at least 700 ms after each; a successful
        // ping skips the 200 ms sleep, since the ping took time itself.
        long nextPing = start + RAMP_MS;
        while (!stopped.get() && System.currentTimeMillis() < deadline) {
            long now = System.currentTimeMillis();
            // Times are relative to start so Meter's discard offset lines up with RAMP_MS.
            meter.add(now - start, bytes.get());
            double live = meter.recent();
            if (loadedPings != null && now >= nextPing) {
                nextPing = now + 700;
                double p = ping();
                if (p >= 0) {
                    loadedPings.add(p);
                    post(() -> listener.live(live, p));
                    continue;
                }
            }
            post(() -> listener.live(live, -1));
            sleep(200);
        }
        // Last sample taken at the end so the average covers the whole phase.
        meter.add(Math.min(System.currentTimeMillis(), deadline) - start, bytes.get());

        // Cuts workers still inside a request; each join waits at most 3 s.
        synchronized (open) {
            for (HttpURLConnection c : open) {
                try {
                    c.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
        for (Thread w : workers) {
            try {
                w.join(3000);
            } catch (InterruptedException ignored) {
            }
        }
        return meter.mbps(RAMP_MS);
    }

    /**
     * Adds each read to the shared counter as it arrives and stops early at the deadline or on
     * stop; a cut-short body still returns true. A non-200 status or an exception returns false.
     */
    private boolean downloadOnce(AtomicLong bytes, long deadline) {
        HttpURLConnection c = null;
        try {
            c = open(server + "/down?bytes=" + DOWN_CHUNK + "&t=" + System.nanoTime(), 5000);
            if (c.getResponseCode() != 200) return false;
            byte[] buffer = new byte[65536];
            try (InputStream in = c.getInputStream()) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.addAndGet(n);
                    if (stopped.get() || System.currentTimeMillis() >= deadline) break;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(c);
        }
    }

    /**
     * Sends UP_CHUNK bytes by repeating one random 64 KiB block; fixed-length mode streams the
     * body instead of buffering it. Bytes count as soon as they are written.
     */
    private boolean uploadOnce(AtomicLong bytes, long deadline) {
        HttpURLConnection c = null;
        try {
            c = open(server + "/up?t=" + System.nanoTime(), 5000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setFixedLengthStreamingMode(UP_CHUNK);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            byte[] buffer = new byte[65536];
            new Random().nextBytes(buffer);
            int sent = 0;
            boolean cut = false;
            try (OutputStream out = c.getOutputStream()) {
                while (sent < UP_CHUNK) {
                    int n = Math.min(buffer.length, UP_CHUNK - sent);
                    out.write(buffer, 0, n);
                    sent += n;
                    bytes.addAndGet(n);
                    if (stopped.get() || System.currentTimeMillis() >= deadline) {
                        cut = true;
                        break;
                    }
                }
            }
            // A cut-short upload does not wait for the server's answer.
            if (!cut) c.getResponseCode();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(c);
        }
    }

    /**
     * Timeouts cover connecting and each read. Identity encoding asks for no compression, so
     * counted bytes match the payload. Each connection joins open before it is returned.
     */
    private HttpURLConnection open(String address, int timeoutMs) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-store");
        c.setRequestProperty("User-Agent", "Streamco/2590");
        c.setRequestProperty("Accept-Encoding", "identity");
        synchronized (open) {
            open.add(c);
        }
        return c;
    }

    /**
     * Accepts null for finally blocks where open() threw.
     */
    private void close(HttpURLConnection c) {
        if (c == null) return;
        synchronized (open) {
            open.remove(c);
        }
        try {
            c.disconnect();
        } catch (Exception ignored) {
        }
    }

    /**
     * Swallows interrupts; loops end through stopped and the deadline instead.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Ethernet gives zeros, Wi-Fi reads RSSI and frequency, and anything else or any exception
     * gives an empty label. 5180 MHz at -62 dBm gives Wi-Fi 5 GHz · signal -62 dBm.
     */
    static Link link(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
            int type = active == null ? -1 : active.getType();
            if (type == ConnectivityManager.TYPE_ETHERNET) {
                return new Link("Ethernet", 0, 0);
            }
            if (type == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifi = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
                int dbm = info == null ? 0 : info.getRssi();
                int mhz = info == null ? 0 : info.getFrequency();
                String band = mhz >= 5900 ? "6 GHz" : mhz >= 4900 ? "5 GHz"
                        : mhz > 0 ? "2.4 GHz" : "";
                return new Link("Wi-Fi" + (band.isEmpty() ? "" : " " + band)
                        + (dbm < 0 && dbm > -127 ? " · signal " + dbm + " dBm" : ""), dbm, mhz);
            }
        } catch (Exception ignored) {
        }
        return new Link("", 0, 0);
    }
}
