package com.lanmelix.mgtv;

import java.util.Locale;

/// Decides WHY playback paused, from evidence this player already has
/// (download-arrival bitrate, the last home-internet test) instead of guessing.
final class PauseCause {
    static final long INTERNET_FRESH_MS = 86_400_000L; // older than a day reads as unknown

    enum Kind {
        PROVIDER("Provider"), NETWORK("Your network"), APP("App or TV"), UNKNOWN("Not sure yet");
        final String label;
        Kind(String label) { this.label = label; }
    }

    static final class Verdict {
        final Kind kind;
        final String reason;
        Verdict(Kind kind, String reason) { this.kind = kind; this.reason = reason; }
        /// The single line shown for this verdict.
        String line() { return "Likely cause: " + kind.label + " · " + reason; }
    }

    private PauseCause() {}

    /// Minimum sustained Mbit/s the stream's picture needs, by picture height;
    /// an unknown height gets a cautious 5 Mbit/s.
    static double neededMbps(int height) {
        // Example: 1080 → 6.0, 720 → 3.5, 480 → 2.0, and 0 or negative → 5.0. classify() asks a
        // speed test for twice this.
        return height >= 1000 ? 6.0 : height >= 700 ? 3.5 : height > 0 ? 2.0 : 5.0;
    }

    /**
     * Checks run in order and the first match wins. The order is: unmeasured arrival, fast
     * arrival, competing features, a tested line too slow, a tested line that was fine, then
     * unknown. Example at 720p: needed 3.5, so the line must test below max(7.0, 4.0) = 7.0 Mbit/s
     * to be blamed.
     */
    static Verdict classify(double arrivalRatio, double internetMbps, long internetTestAgeMs,
                            int videoHeight, String competingFeatures) {
        // A negative speed or age means no test. A test a day old or older counts as untested, so
        // it can never produce NETWORK or PROVIDER.
        boolean tested = internetMbps >= 0 && internetTestAgeMs >= 0
                && internetTestAgeMs < INTERNET_FRESH_MS;
        double needed = neededMbps(videoHeight);
        String internet = tested
                ? String.format(java.util.Locale.US, "home internet %.1f Mbit/s (tested %s)",
                internetMbps, SpeedTest.age(internetTestAgeMs))
                : "home internet not checked (Settings › Check internet speed)";
        // A negative ratio means arrival was never measured. This is checked first, so a speed
        // test alone never decides the cause.
        if (arrivalRatio < 0) return new Verdict(Kind.UNKNOWN,
                "the video's arriving speed was not measured yet (" + internet + ")");
        String origin = String.format(java.util.Locale.US,
                "video arriving at %.1f× playing speed", arrivalRatio);
        // The bytes arrived fast enough, so the stall was on the TV's or the
        // app's side, and no network complaint would help.
        if (arrivalRatio >= 1.0) return new Verdict(Kind.APP, origin
                + ", fast enough, so the pause came from the TV side");
        // Slow arrival while other features were running is blamed on the app
        // or TV, regardless of what the line does when quiet.
        if (competingFeatures != null && !competingFeatures.isEmpty())
            return new Verdict(Kind.APP, origin + " while MG Media was also running: "
                    + competingFeatures);
        // A fresh speed test under the picture's needs is the home's evidence.
        // The 4 Mbit/s floor keeps an SD picture from blaming a line that would
        // have carried it fine.
        if (tested && internetMbps < Math.max(needed * 2, 4.0))
            return new Verdict(Kind.NETWORK, origin + "; " + internet + ", "
                    + String.format(java.util.Locale.US,
                    "about %.0f Mbit/s is needed for this picture", needed * 2));
        // The line tested fine, and still the bytes arrived slowly: the
        // provider's server is the bottleneck.
        if (tested)
            return new Verdict(Kind.PROVIDER, origin + " while " + internet
                    + " was fine: the provider's server sent this channel slowly");
        // Reached only without a fresh test. Slow arrival with nothing else running can't then be
        // split between provider and home line.
        return new Verdict(Kind.UNKNOWN, origin + "; " + internet + ", so provider or network");
    }
}
