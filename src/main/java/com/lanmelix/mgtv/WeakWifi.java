package com.lanmelix.mgtv;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Weak Wi-Fi policy. Everything here is pure: signal strength in, policy out,
 * so the decisions can be tested with plain ints and no Android.
 */
final class WeakWifi {

    private WeakWifi() {}

    /** A Wi-Fi link rate below this, in Mbps, counts as weak. */
    static final int WEAK_LINK_MBPS = 24;

    /** A Wi-Fi RSSI at or below this, in dBm, counts as weak. */
    static final int WEAK_RSSI = -70;

    /**
     * Whether the phone is on Wi-Fi that is plainly weak, by signal strength or
     * by link rate. Anything other than Wi-Fi is never claimed as weak from here.
     * Unknowns (an RSSI outside the valid range, a link rate of 0) never read as
     * weak.
     */
    static boolean weak(boolean wifi, int rssiDbm, int linkMbps) {
        if (!wifi) return false;
        // An RSSI of 0 or above, or of -127 or below, counts as unknown, so the RSSI alone never
        // makes the link weak.
        boolean hasRssi = rssiDbm < 0 && rssiDbm > -127;
        return (hasRssi && rssiDbm <= WEAK_RSSI)
                || (linkMbps > 0 && linkMbps < WEAK_LINK_MBPS);
    }

    /**
     * How much lighter (bonus > 0) or heavier a stream sorts, read from the
     * quality tier tags in its channel name ("4K", "FHD", "SD", ...).
     */
    static int lighterBonus(String name) {
        // Runs of anything but letters and digits become one space, and the ends are padded, so
        // tags match whole words only: "HD-1080p" becomes " hd 1080p " and matches, while "sdr"
        // never matches "sd".
        String n = " " + (name == null ? "" : name.toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9]+", " ")) + " ";
        // The checks run heaviest first, so a name tagged both "4K" and "SD" scores -400.
        if (n.matches(".* (4k|uhd|2160p?|hevc 4k) .*")) return -400;
        if (n.matches(".* (fhd|1080p?|full hd) .*")) return -150;
        if (n.matches(".* (sd|480p?|360p?|low|lq|mobile) .*")) return 200;
        return 0;
    }

    /**
     * Pause cadence, not totals: the tip shows after PAUSES pauses on weak
     * Wi-Fi within WINDOW_MS, and at most once per DAY_MS.
     */
    static final class Tip {
        static final long WINDOW_MS = 10 * 60 * 1000L;
        static final long DAY_MS = 24 * 60 * 60 * 1000L;
        static final int PAUSES = 3;

        private final ArrayDeque<Long> pauses = new ArrayDeque<>();
        private long shownAt;

        Tip(long lastShownAt) {
            this.shownAt = lastShownAt;
        }

        long shownAt() {
            return shownAt;
        }

        /** Records a pause; returns true only when the tip should be shown now. */
        boolean pause(long now, boolean weakWifi) {
            if (!weakWifi) return false;
            pauses.addLast(now);
            // The comparison is strict, so a pause exactly WINDOW_MS old still counts.
            while (!pauses.isEmpty() && now - pauses.peekFirst() > WINDOW_MS) {
                pauses.pollFirst();
            }
            if (pauses.size() < PAUSES) return false;
            // A shownAt of 0 means the tip was never shown. When the tip is held back here, the
            // pauses are kept, so the first pause after the day has passed can show it at once.
            if (shownAt > 0 && now - shownAt < DAY_MS) return false;
            shownAt = now;
            // Clearing means the next tip needs PAUSES fresh pauses.
            pauses.clear();
            return true;
        }
    }
}
