package com.lanmelix.mgtv;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Rules for signing in to a provider account server. */
final class ProviderLoginPolicy {
    /**
     * The agents a refused or non-JSON player_api answer is retried with, in this order. The one
     * already tried is skipped by the caller.
     */
    static final Iterable<String> FALLBACK_AGENTS =
            Collections.unmodifiableList(Arrays.asList(RequestName.MG, RequestName.VLC));

    /**
     * Query keys of the player_api itself. An account link may carry them; they are dropped, since
     * the account is reached through its base address.
     */
    static final Set<String> API_REQUEST_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "action", "category_id", "stream_id", "vod_id", "series_id", "limit")));

    /**
     * First path segments of the provider's media addresses. A path under one of them names a
     * stream, never the server's own folder.
     */
    private static final List<String> MEDIA_FOLDERS = Arrays.asList(
            "live", "movie", "series", "timeshift", "playlist");

    private ProviderLoginPolicy() {}

    /**
     * Statuses with which a provider turns away a client it does not recognise. Any other status
     * is the provider's answer and is not retried with another agent.
     */
    static boolean agentRefused(int httpStatus) {
        return httpStatus == 401 || httpStatus == 403 || httpStatus == 406;
    }

    /**
     * Whether a path without a trailing slash still names a folder the account server lives in,
     * such as "/iptv": no segment looks like a file, and it is not a media address.
     */
    static boolean serverFolder(String path) {
        if (path == null || !path.startsWith("/")) return false;
        String[] segments = path.substring(1).split("/");
        if (segments.length == 0 || segments[0].isEmpty()) return false;
        if (MEDIA_FOLDERS.contains(segments[0].toLowerCase(Locale.ROOT))) return false;
        for (String segment : segments) if (segment.isEmpty() || segment.contains(".")) return false;
        return true;
    }
}
