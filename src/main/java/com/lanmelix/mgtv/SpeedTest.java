/*
 * Pure helpers behind the connection check: a Result record, a Meter that turns cumulative byte
 * samples into Mbit/s, statistics over ping lists, and the words, badges and trend shown for a
 * result. History is a list kept newest first, capped at HISTORY by add() and decode(), and saved
 * as text through encode() and decode(). A negative measurement in a Result means it was not
 * measured, and the helpers treat it as missing.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class SpeedTest {
    private SpeedTest() {
    }

    /**
     * Immutable measurement: speeds in Mbit/s, times in ms, at in wall-clock ms, and a negative
     * number for any value that was not measured.
     */
    static final class Result {
        final long at;
        final double down;
        final double up;
        final double ping;
        final double jitter;
        final double loadedPing;
        final String link;

        Result(long at, double down, double up, double ping, double jitter,
               double loadedPing, String link) {
            this.at = at;
            this.down = down;
            this.up = up;
            this.ping = ping;
            this.jitter = jitter;
            this.loadedPing = loadedPing;
            // A null link becomes empty, so encode() can call replaceAll on it without a check.
            this.link = link == null ? "" : link;
        }
    }

    /**
     * Most results kept by add(), encode() and decode().
     */
    static final int HISTORY = 10;
    static final long FRESH_MS = 86400000L;

    /**
     * Download speeds in Mbit/s counted per TV stream; verdict() divides by them to count how many
     * streams fit.
     */
    static final double NEED_4K = 25;
    static final double NEED_HD = 8;
    static final double NEED_SD = 3;

    /**
     * Holds (elapsed ms, cumulative bytes) pairs in time order; every rate is the difference
     * between two samples.
     */
    static final class Meter {
        private final ArrayList<long[]> samples = new ArrayList<>();

        synchronized void add(long atMs, long totalBytes) {
            samples.add(new long[]{atMs, totalBytes});
        }

        /**
         * Average after dropping the first discardMs: from is the first sample at or after that
         * point, to is the last. It returns -1 with no samples or under 500 ms left. With a
         * discard of 2000, 5,000,000 bytes at 2000 ms and 30,000,000 at 10000 ms give 25,000,000 ×
         * 8 / 1000 / 8000 = 25 Mbit/s.
         */
        synchronized double mbps(long discardMs) {
            if (samples.isEmpty()) {
                return -1;
            }
            long start = samples.get(0)[0] + discardMs;
            long[] from = null;
            long[] to = samples.get(samples.size() - 1);
            for (long[] s : samples) {
                if (s[0] >= start) {
                    from = s;
                    break;
                }
            }
            if (from == null || to[0] - from[0] < 500) {
                return -1;
            }
            return rate(from, to);
        }

        /**
         * Live rate over about the last second: walks back from the newest sample to the first one
         * at least 1000 ms older, or uses the oldest sample if the run is shorter. It returns 0
         * rather than -1 with under two samples or no elapsed time.
         */
        synchronized double recent() {
            if (samples.size() < 2) {
                return 0;
            }
            long[] to = samples.get(samples.size() - 1);
            long[] from = samples.get(0);
            for (int i = samples.size() - 1; i >= 0; i--) {
                from = samples.get(i);
                if (to[0] - from[0] >= 1000) break;
            }
            return to[0] > from[0] ? rate(from, to) : 0;
        }

        /**
         * Bytes × 8 / 1000 gives kilobits, and kilobits per millisecond equal Mbit/s; 2,500,000
         * bytes over 1000 ms give 20.
         */
        private static double rate(long[] from, long[] to) {
            return (to[1] - from[1]) * 8.0 / 1000.0 / (to[0] - from[0]);
        }
    }

    /**
     * Sorts a copy, so the caller's order is kept; an even count averages the middle pair, so [3,
     * 1, 2, 4] gives 2.5.
     */
    static double median(List<Double> values) {
        if (values == null || values.isEmpty()) return -1;
        ArrayList<Double> v = new ArrayList<>(values);
        Collections.sort(v);
        int n = v.size();
        return n % 2 == 1 ? v.get(n / 2)
                : (v.get(n / 2 - 1) + v.get(n / 2)) / 2.0;
    }

    /**
     * Mean absolute step between consecutive pings, so the order matters: 10, 14, 12 ms give (4 +
     * 2) / 2 = 3.
     */
    static double jitter(List<Double> pings) {
        if (pings == null || pings.size() < 2) return -1;
        double sum = 0;
        for (int i = 1; i < pings.size(); i++) {
            sum += Math.abs(pings.get(i) - pings.get(i - 1));
        }
        return sum / (pings.size() - 1);
    }

    /**
     * Floors the speed into whole 4K and HD streams: 60 Mbit/s gives 2 and 7, so the 4K sentence
     * is chosen; 12 gives 0 and 1, so OK for HD on one TV.
     */
    static String verdict(double down) {
        if (down < 0) return "The download test did not finish.";
        int uhd = (int) Math.floor(down / NEED_4K);
        int hd = (int) Math.floor(down / NEED_HD);
        if (uhd >= 10) return "Excellent: fast enough for 4K on 10 or more TVs at once.";
        if (uhd >= 1) return "Great for 4K on " + tvs(uhd) + ", HD on " + tvs(hd) + ".";
        if (hd >= 1) return (hd >= 2 ? "Good" : "OK") + " for HD on " + tvs(hd)
                + ". Not enough for 4K.";
        if (down >= NEED_SD) return "Enough for standard picture on one TV. HD may stop to load.";
        return "Too slow for live TV. Channels will stop to load often.";
    }

    private static String tvs(int n) {
        return n == 1 ? "one TV" : n >= 10 ? "10 or more TVs at once" : "about " + n + " TVs at once";
    }

    /**
     * Hints in fixed order: ping rising 100 ms or more under load, jitter of 30 ms or more, Wi-Fi
     * at or below -70 dBm, a frequency under 3000 MHz, then ping of 150 ms or more. Signal
     * readings of 0 or at or below -127 are skipped, which covers the zeros Link holds for
     * Ethernet or unknown links.
     */
    static List<String> advice(Result r, int wifiDbm, int wifiMhz) {
        ArrayList<String> out = new ArrayList<>();
        if (r.ping >= 0 && r.loadedPing >= 0 && r.loadedPing - r.ping >= 100) {
            out.add(String.format(Locale.US,
                    "Your internet slows down when it is busy (ping %.0f ms rising to %.0f ms). "
                            + "Other downloads or streams in your home can make channels stop to load.",
                    r.ping, r.loadedPing));
        }
        if (r.jitter >= 30) {
            out.add(String.format(Locale.US,
                    "The connection is uneven (jitter %.0f ms). Live TV may stutter.", r.jitter));
        }
        if (wifiDbm < 0 && wifiDbm > -127 && wifiDbm <= -70) {
            out.add("The Wi-Fi signal is weak (" + wifiDbm + " dBm). Move the router closer, "
                    + "or use an Ethernet adapter.");
        }
        if (wifiMhz > 0 && wifiMhz < 3000) {
            out.add("This TV is on 2.4 GHz Wi-Fi. 5 GHz is usually much faster when the router is nearby.");
        }
        if (r.ping >= 150) {
            out.add(String.format(Locale.US,
                    "The delay is high (ping %.0f ms). Changing channels may feel slow.", r.ping));
        }
        return out;
    }

    /**
     * Below the HD threshold it blames the connection; otherwise steady() picks between the other
     * two messages.
     */
    static String meaning(Result r) {
        if (r.down < 0) return "";
        if (r.down < NEED_HD) {
            return "Your internet is the likely cause of buffering. "
                    + "Try moving the router closer, using an Ethernet adapter, or restarting the router.";
        }
        if (!steady(r)) {
            return "Your internet is fast but uneven when busy, which can cause short stops. "
                    + "Other downloads or streams in your home may be the reason.";
        }
        return "Your internet isn't causing buffering. "
                + "If a channel stops, the cause is most likely your TV service.";
    }

    static String pingWords(Result r) {
        if (r.ping < 0) return "";
        String speed = r.ping < 20 ? "Very fast" : r.ping < 50 ? "Fast"
                : r.ping < 100 ? "OK" : "Slow";
        return speed + " · " + (steady(r) ? "steady" : "uneven");
    }

    /**
     * Missing jitter or ping counts as steady; otherwise jitter must stay under 30 ms and the rise
     * under load under 100 ms, the same limits advice() warns at.
     */
    static boolean steady(Result r) {
        return (r.jitter < 0 || r.jitter < 30) && (r.ping < 0 || r.loadedPing < 0 || r.loadedPing - r.ping < 100);
    }

    static String signalWords(int dbm) {
        if (dbm >= 0 || dbm <= -127) return "";
        return dbm >= -55 ? "excellent signal" : dbm >= -67 ? "good signal"
                : dbm >= -75 ? "fair signal" : "weak signal";
    }

    /**
     * Same bands as signalWords(); readings outside (-127, 0) give 0 bars.
     */
    static int signalBars(int dbm) {
        if (dbm >= 0 || dbm <= -127) return 0;
        return dbm >= -55 ? 4 : dbm >= -67 ? 3 : dbm >= -75 ? 2 : 1;
    }

    /**
     * Percent change rounded to a whole number: now 45 against 50 gives -10, shown as ▼ 10%. A
     * before of zero or less returns empty, which also avoids dividing by zero.
     */
    static String change(double now, double before) {
        if (now < 0 || before <= 0) return "";
        long pct = Math.round((now - before) * 100.0 / before);
        if (pct == 0) return "Same as last check";
        return (pct > 0 ? "▲ " : "▼ ") + Math.abs(pct) + "% vs last check";
    }

    /**
     * Callers read these by position: 4K speed, HD speed, then HD speed that is also steady.
     */
    static boolean[] badges(Result r) {
        return new boolean[]{
                r.down >= NEED_4K,
                r.down >= NEED_HD,
                r.down >= NEED_HD && steady(r)
        };
    }

    /**
     * Expects newest first, as add() builds it. Missing downloads are skipped; the newest is
     * compared with the median of the rest, slower below 70% and faster above 130%, so 30 against
     * a usual 50 (limit 35) is slower. The range spans all valid results, newest included.
     */
    static String trend(List<Result> history) {
        ArrayList<Double> v = new ArrayList<>();
        for (Result r : history) {
            if (r.down >= 0) v.add(r.down);
        }
        if (v.size() < 2) return "";
        double lo = Collections.min(v);
        double hi = Collections.max(v);
        double newest = v.get(0);
        ArrayList<Double> older = new ArrayList<>(v.subList(1, v.size()));
        double usual = median(older);
        String range = mbps(lo) + "–" + mbps(hi) + " Mbit/s";
        if (newest < usual * 0.7) return "Slower than usual · " + range;
        if (newest > usual * 1.3) return "Faster than usual · " + range;
        return "Steady · " + range;
    }

    static String mbps(double v) {
        if (v < 0) return "—";
        return String.format(Locale.US, v >= 100 ? "%.0f" : "%.1f", v);
    }

    static String ms(double v) {
        return v < 0 ? "—" : String.format(Locale.US, "%.0f ms", v);
    }

    static String summary(Result r) {
        return mbps(r.down) + " Mbit/s down · " + mbps(r.up) + " up · ping " + ms(r.ping);
    }

    /**
     * Negative ages clamp to zero and minutes are floored, so 90 minutes read as 1 hour and 50
     * hours as 2 days.
     */
    static String age(long ms) {
        long m = Math.max(0, ms) / 60000;
        if (m < 1) return "just now";
        if (m < 60) return m + " min ago";
        long h = m / 60;
        if (h < 48) return h + (h == 1 ? " hour ago" : " hours ago");
        return (h / 24) + " days ago";
    }

    /**
     * Fields are joined by commas and records by semicolons, at most HISTORY records. num() keeps
     * one decimal, so a missing -1 is stored as -1.0 and stays negative.
     */
    static String encode(List<Result> history) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (Result r : history) {
            if (n++ >= HISTORY) break;
            if (b.length() > 0) b.append(';');
            // Commas and semicolons in the link become spaces so decode()'s splits stay aligned;
            // Locale.US keeps the decimal point a dot for parseDouble.
            b.append(r.at).append(',').append(num(r.down)).append(',').append(num(r.up))
                    .append(',').append(num(r.ping)).append(',').append(num(r.jitter))
                    .append(',').append(num(r.loadedPing)).append(',')
                    .append(r.link.replaceAll("[,;]", " "));
        }
        return b.toString();
    }

    static List<Result> decode(String text) {
        ArrayList<Result> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        for (String s : text.split(";")) {
            // Limit -1 keeps a trailing empty link, so such a record still has seven parts; short
            // or unparseable records are skipped, not fatal.
            String[] p = s.split(",", -1);
            if (p.length < 7) continue;
            try {
                out.add(new Result(Long.parseLong(p[0]), Double.parseDouble(p[1]),
                        Double.parseDouble(p[2]), Double.parseDouble(p[3]),
                        Double.parseDouble(p[4]), Double.parseDouble(p[5]), p[6]));
            } catch (NumberFormatException ignored) {
            }
            if (out.size() >= HISTORY) break;
        }
        return out;
    }

    /**
     * Builds a new list with r first, then older entries until HISTORY are held; the input list is
     * left unchanged.
     */
    static List<Result> add(List<Result> history, Result r) {
        ArrayList<Result> out = new ArrayList<>();
        out.add(r);
        for (Result h : history) {
            if (out.size() >= HISTORY) break;
            out.add(h);
        }
        return out;
    }

    /**
     * Only the newest entry counts: it needs a download speed and an age under 24 hours, and a
     * future timestamp is rejected.
     */
    static Result recent(List<Result> history, long now) {
        if (history.isEmpty()) return null;
        Result r = history.get(0);
        long age = now - r.at;
        return age >= 0 && age < 24L * 60 * 60 * 1000 && r.down >= 0 ? r : null;
    }

    private static String num(double v) {
        return String.format(Locale.US, "%.1f", v);
    }
}
