package com.lanmelix.mgtv;

/** Coast choice seeded from the raw UTC offset: UTC-8 through UTC-11 starts
 *  on the west feed, everything else on the east feed. */
final class GuideFeedPreference {
    private GuideFeedPreference() {}

    static String forUtcOffsetMs(long ms) {
        // Division truncates toward zero: -8.5 h gives -8 (west), -7.5 h gives -7 (east).
        long hours = ms / 3_600_000L;
        return hours <= -8 && hours >= -11 ? "west" : "east";
    }
}
