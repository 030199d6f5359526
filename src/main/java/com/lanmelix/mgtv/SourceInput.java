/*
 * Classifies source addresses and downloaded bytes as playlist, stream, XMLTV guide, account or
 * unknown, and checks addresses. http is the shared gate: it accepts only absolute http or https
 * URIs with a host and no user info or fragment, and the other checks build on it. address judges
 * by path suffix, while content sniffs the start of the data and falls back to the Content-Type.
 */
package com.lanmelix.mgtv;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class SourceInput {
    enum Kind { PLAYLIST, STREAM, XMLTV, ACCOUNT, UNKNOWN }

    static URI http(String value) {
        try {
            java.net.URI parsed = new java.net.URI(value.trim());
            if (("http".equalsIgnoreCase(parsed.getScheme()) || "https".equalsIgnoreCase(parsed.getScheme()))
                    && parsed.getHost() != null && parsed.getUserInfo() == null && parsed.getFragment() == null) {
                return parsed;
            }
            // Rejections and URI syntax errors alike are rethrown with the same user-facing
            // message.
            throw new IllegalArgumentException();
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Enter a valid HTTP(S) address without embedded user information or a fragment.");
        }
    }

    static Kind address(String value) {
        // Checks run in order, so a path such as /playlist/x.ts is classed as a stream before the
        // /playlist/ rule applies.
        String path = http(value).getPath().toLowerCase(Locale.ROOT);
        if (path.endsWith("/player_api.php")) return Kind.ACCOUNT;
        if (path.endsWith(".m3u") || path.endsWith(".m3u.gz") || path.endsWith("/get.php")) return Kind.PLAYLIST;
        if (path.endsWith(".xml") || path.endsWith(".xml.gz") || path.endsWith("/xmltv.php")) return Kind.XMLTV;
        if (path.matches(".*\\.(m3u8|ts|mp4|mkv|webm|aac|mp3)$")) return Kind.STREAM;
        // Extensionless paths under /playlist/ are treated as playlists.
        if (path.contains("/playlist/")) return Kind.PLAYLIST;
        return Kind.UNKNOWN;
    }

    static Kind content(byte[] rawBytes, String contentType) {
        String text = new String(rawBytes, 0, Math.min(rawBytes.length, 64 * 1024), StandardCharsets.UTF_8)
                .replace("\uFEFF", "").trim();
        // An extended M3U with any #EXT-X- tag is an HLS stream manifest, not a channel list.
        if (text.startsWith("#EXTM3U")) return hls(text) ? Kind.STREAM : Kind.PLAYLIST;
        // Matches a document starting with <tv, optionally after an XML declaration and comments.
        if (text.matches("(?s)(?:<\\?xml.*?\\?>\\s*)?(?:<!--.*?-->\\s*)*<tv(?:\\s|>).*")) return Kind.XMLTV;
        // Only the first 64 KiB is probed; when the data was cut off, the last
        // possibly incomplete line is dropped before checking for a plain playlist.
        String completeText = rawBytes.length > 64 * 1024 && text.lastIndexOf('\n') >= 0
                ? text.substring(0, text.lastIndexOf('\n')) : text;
        if (plainPlaylist(completeText)) return Kind.PLAYLIST;
        return mime(contentType);
    }

    static boolean hls(String text) {
        for (String line : text.split("\\r?\\n")) if (line.trim().startsWith("#EXT-X-")) return true;
        return false;
    }

    static boolean plainPlaylist(String text) {
        boolean stream = false;
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Every non-blank, non-comment line must be an HTTP(S) address, and at least one must
            // exist; empty text gives false.
            try { http(line); stream = true; } catch (IllegalArgumentException e) { return false; }
        }
        return stream;
    }

    static Kind mime(String value) {
        String type = value == null ? "" : value.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
        // Parameters such as ;charset are cut off, and audio/x-mpegurl and similar playlist types
        // stay UNKNOWN.
        if ((type.startsWith("video/") || type.startsWith("audio/")) && !type.contains("mpegurl")) return Kind.STREAM;
        return Kind.UNKNOWN;
    }
}
