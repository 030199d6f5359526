/*
 * Ranks sources by adding a quality term, a health score capped at 45 from SourceHealthPolicy, a
 * large stutter penalty and a one-point primary bonus. The quality term comes from picture details
 * or measured dimensions when these exist, and otherwise from tier tokens in the name. The
 * discovery checks decide whether an unrated candidate that has not been tried recently is worth
 * trying in place of a measured source.
 */
package com.lanmelix.mgtv;

import java.util.Locale;

/** Quality evidence and selection weights for ranking sources. */
final class SourceQualityPolicy {
    /**
     * Exceeds the best catalog-based quality of 100 plus the health cap of 45, so a stuttering
     * source drops below smooth ones when catalog scoring is used.
     */
    static final double UNSMOOTH_PENALTY = 200.0;

    static final class Picture {
        double fps;
        long bitrate;
        String codec = "";
        long displayPixels;
        boolean softwareDecoder;
    }

    static boolean detectedUpgrade(SourceHealthPolicy.Stats measured,
            SourceHealthPolicy.Stats policy, int candidateWidth,
            int candidateHeight, long now) {
        // Requires a strictly larger pixel area, for example a 1920x1080 candidate against a
        // measured 1280x720.
        return measured.width > 0 && measured.height > 0 && discoveryEligible(policy, now)
                && candidateWidth > 0 && candidateHeight > 0
                && (long) candidateWidth * candidateHeight > measured.width * measured.height;
    }

    /** Only unmeasured, unrated sources that are untried or idle for ten minutes qualify. */
    static boolean discoveryEligible(SourceHealthPolicy.Stats policy, long now) {
        // A source that has been attempted needs lastAttempt set, not in the future, and at least
        // ten minutes old. An attempt at 0 or in the future keeps the source ineligible.
        return !(policy.width > 0 && policy.height > 0)
                && policy.successes <= 0 && policy.failures <= 0
                && !SourceHealthPolicy.quarantined(policy, now)
                && (policy.attempts == 0 || policy.lastAttempt > 0
                && now >= policy.lastAttempt
                && now - policy.lastAttempt >= 600_000L);
    }

    /**
     * A candidate qualifies when its name claims a higher tier than the measured
     * source, or the measured source is below HD and the name claims nothing.
     */
    static boolean discoveryUpgrade(SourceHealthPolicy.Stats measured,
            String candidateName, SourceHealthPolicy.Stats policy, long now) {
        if (measured.width <= 0 || measured.height <= 0
                || !discoveryEligible(policy, now)) return false;
        // claimed is 0 when the name has no tier token. known comes from the measured size, so a
        // measured 1280x720 scores 30 and a name with "FHD" (40) qualifies.
        int claimed = catalogScore(candidateName, 0, 0);
        int known = catalogScore("", measured.width, measured.height);
        return claimed > known
                || measured.width * measured.height < 921_600.0 && claimed == 0;
    }

    static int catalogScore(String name, double width, double height) {
        if (width > 0 && height > 0) {
            double pixels = width * height;
            if (pixels >= 3_840.0 * 2_160.0) return 50;  // 4K
            if (pixels >= 1_920.0 * 1_080.0) return 40;  // FHD
            if (pixels >= 1_280.0 * 720.0) return 30;    // HD
            return 5;
        }
        String text = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // Tokens must not touch letters or digits, so "BBC HD" matches the hd tier while "hdtv"
        // does not, and "fhd" reaches the FHD check first.
        if (text.matches(".*(?<![a-z0-9])(4k|uhd|2160p)(?![a-z0-9]).*")) return 50;
        if (text.matches(".*(?<![a-z0-9])(fhd|1080p)(?![a-z0-9]).*")) return 40;
        if (text.matches(".*(?<![a-z0-9])(hd|720p)(?![a-z0-9]).*")) return 30;
        if (text.matches(".*(?<![a-z0-9])sd(?![a-z0-9]).*")) return 5;
        return 0;
    }

    static double selectionScore(String name, SourceHealthPolicy.Stats policy,
            boolean primary, long now) {
        return selectionScore(name, policy, primary, now,
                policy.width, policy.height);
    }

    /** Dropped frames, decayed recent rebuffers or a failure streak. */
    static boolean recentlyUnsmooth(SourceHealthPolicy.Stats policy, long now) {
        // Rebuffers decay exponentially with a six-hour time constant. For example, three
        // rebuffers six hours ago count as about 1.1, which is under the 1.5 threshold.
        double rebuffers = policy.lastRebuffer > 0 && now >= policy.lastRebuffer
                ? policy.rebuffers * Math.exp(-(now - policy.lastRebuffer)
                / 2.16E07) : 0;
        return policy.droppedRatio >= 0.02
                || rebuffers >= 1.5
                || policy.failureStreak >= 2.0;
    }

    static double selectionScore(String name, SourceHealthPolicy.Stats policy,
            boolean primary, long now, double width, double height) {
        return selectionScore(name, policy, primary, now, width, height, null);
    }

    static double selectionScore(String name, SourceHealthPolicy.Stats policy,
            boolean primary, long now, double width, double height,
            Picture picture) {
        boolean known = width > 0 && height > 0;
        int hinted = unmeasuredHint(name, 0, 0);
        // With no dimensions, hints 6, 4 and 2 map to 75, 72 and 36. With dimensions, the picture
        // score is used when details exist, and otherwise the catalog tier doubled, up to 100 for
        // 4K.
        double quality = !known ? hinted >= 6 ? 75
                : hinted >= 4 ? 72 : hinted >= 2 ? 36 : 0
                : picture != null
                ? PictureQualityPolicy.score((int) width, (int) height,
                picture.fps, picture.bitrate, picture.codec,
                picture.displayPixels, picture.softwareDecoder)
                : (double) catalogScore(name, width, height) * 2.0;
        // Measured sizes below 720p area lose 35. For example, 720x576 scores catalog 5 times 2,
        // which is 10, minus 35, giving -25.
        if (known && width * height < 921_600.0) quality -= 35.0;
        double health = Math.min(45.0, SourceHealthPolicy.score(policy, false, now));
        double stutter = recentlyUnsmooth(policy, now) ? -UNSMOOTH_PENALTY : 0;
        return quality + health + stutter + (primary ? 1.0 : 0.0);
    }

    /** Name-based tier hint, used only when no dimensions are measured. */
    static int unmeasuredHint(String name, double width, double height) {
        if (width > 0 && height > 0) return 0;
        int catalog = catalogScore(name, 0, 0);
        // Tier 50, 40 or 30 maps to 6, 4 or 2. For example, "UHD" gives 50, which gives 6.
        return catalog >= 50 ? 6 : catalog >= 40 ? 4 : catalog >= 30 ? 2 : 0;
    }
}
