package com.lanmelix.mgtv;

import java.net.URI;
import java.util.Locale;

/**
 * Pure reliability decisions — reconnect grace windows, the backup server,
 * busy retries, the planned cutoff, the standby restart and the 1080 cap.
 * Kept Android-free.
 */
final class Reliability {
    static final int LIVE_CONNECT_SECONDS = 5;
    static final long DROP_RETRY_MS = 1_000L;
    /** A drop older than this no longer counts as riding. */
    static final long DROP_MAX_MS = 60_000L;
    /** A channel change within this window of resume rides the pre-drop countdown. */
    static final long BACK_GRACE_MS = 10_000L;
    /** How long a switch to the backup server stays in effect. */
    static final long BACKUP_USE_MS = 30L * 60L * 1000L;
    /** Minimum gap between two busy-answer retries. */
    static final long BUSY_AGAIN_MS = 600_000L;
    /** No trouble for this long before an intentional cutoff is allowed. */
    static final long CUTOFF_CALM_MS = 600_000L;
    /** How long the app must have been stopped to count as after standby. */
    static final long STANDBY_MS = 120_000L;
    private Reliability() {}

    /**
     * True when the previous stream is a recent drop or a resume happened
     * within the grace window.
     */
    static boolean riding(long now, long offlineSince, long backAt) {
        // An active drop takes precedence and backAt is then ignored. Zero means unset for both
        // timestamps.
        if (offlineSince > 0) return now - offlineSince <= DROP_MAX_MS;
        return backAt > 0 && now - backAt <= BACK_GRACE_MS;
    }

    /**
     * The backup server's base address built from the configured host, port and
     * protocol, or null when the host is missing, invalid, private, or names the
     * primary server itself.
     */
    static String backupBase(
            String primary, String backupHost, String port, String httpsPort, String https) {
        if (primary == null || backupHost == null) return null;
        try {
            URI current = new URI(primary.trim());
            String host = backupHost.trim().toLowerCase(Locale.US);
            // Only lowercase letters, digits, dots and hyphens, up to 253 chars, no leading or
            // trailing dot. IPv6 literals and underscores are rejected.
            if (current.getHost() == null || host.isEmpty()
                    || !host.matches("[a-z0-9.-]{1,253}")
                    || host.startsWith(".") || host.endsWith(".")) return null;
            if (host.equals("localhost") || host.startsWith("127.")
                    || host.startsWith("10.") || host.startsWith("192.168.")
                    || host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")
                    || host.startsWith("169.254.")) return null;

            boolean secure = "https".equalsIgnoreCase(
                    https == null ? "" : https.trim());
            String rawPort = secure ? httpsPort : port;
            if (rawPort == null) rawPort = "";
            rawPort = rawPort.trim();
            // At most 5 digits keeps parseInt from overflowing; the range check follows, so
            // "99999" is refused.
            if (!rawPort.isEmpty() && !rawPort.matches("\\d{1,5}")) return null;
            int parsedPort = rawPort.isEmpty()
                    ? (secure ? 443 : 80) : Integer.parseInt(rawPort);
            if (parsedPort < 1 || parsedPort > 65535) return null;
            String protocol = secure ? "https" : "http";
            int currentPort = current.getPort() > 0 ? current.getPort()
                    : ("https".equalsIgnoreCase(current.getScheme()) ? 443 : 80);
            if (host.equalsIgnoreCase(current.getHost())
                    && parsedPort == currentPort
                    && protocol.equalsIgnoreCase(current.getScheme())) return null;

            boolean defaultPort = secure ? parsedPort == 443 : parsedPort == 80;
            return protocol + "://" + host + (defaultPort ? "" : ":" + parsedPort);
        } catch (Exception invalidAddress) {
            return null;
        }
    }

    /** Whether a previously established backup switch should still be used. */
    static boolean useBackup(long now, long switchedAt) {
        // Strict less-than: exactly 30 minutes after the switch, the backup is no longer used.
        return switchedAt > 0 && now - switchedAt < BACKUP_USE_MS;
    }

    /**
     * True when neither trouble nor a fresh start has been seen for the calm
     * window.
     */
    static boolean plannedCutoff(long now, long lastTroubleAt, long startedAt) {
        // Calm is measured from the later of trouble and start. If both are 0, a cutoff is never
        // allowed.
        long calmSince = Math.max(lastTroubleAt, startedAt);
        return calmSince > 0 && now - calmSince >= CUTOFF_CALM_MS;
    }

    /** True once the app has been stopped for at least {@link #STANDBY_MS}. */
    static boolean afterStandby(long stoppedAt, long now) {
        return stoppedAt > 0 && now - stoppedAt >= STANDBY_MS;
    }

    /** True for a small panel or a small amount of memory. */
    static boolean capAt1080(int screenHeight, long totalMemoryMb) {
        // Unknown values (0 or less) never trigger the cap on their own.
        return (screenHeight > 0 && screenHeight < 2000)
                || (totalMemoryMb > 0 && totalMemoryMb < 2_600L);
    }

    /**
     * The server's own Retry-After for a busy answer (bounded to 1–60 s), or -1
     * when it named none or an unusable value.
     */
    static int retryAfterSeconds(String header) {
        if (header == null) return -1;
        String value = header.trim();
        // At most 4 digits avoids overflow and rejects signs and the HTTP-date form of
        // Retry-After.
        if (!value.matches("\\d{1,4}")) return -1;
        int seconds = Integer.parseInt(value);
        return seconds < 1 || seconds > 60 ? -1 : seconds;
    }

    /**
     * Whether a 429/503 answer with a Retry-After may be retried: at most once
     * per {@link #BUSY_AGAIN_MS}.
     */
    static boolean busyRetryAllowed(int httpCode, int retryAfterSeconds,
            long now, long lastBusyRetryAt) {
        // Requires a usable Retry-After. A lastBusyRetryAt of 0 or less means no busy retry has
        // happened yet.
        return (httpCode == 429 || httpCode == 503) && retryAfterSeconds > 0
                && (lastBusyRetryAt <= 0 || now - lastBusyRetryAt >= BUSY_AGAIN_MS);
    }
}
