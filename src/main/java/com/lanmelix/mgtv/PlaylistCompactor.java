/*
 * Streams a UTF-8 M3U body line by line and rebuilds it without video-on-demand entries. Header
 * lines go straight to the output, while blank and comment lines wait in a buffer until the next
 * entry line. That entry is then written together with its buffered lines, or dropped with them
 * and counted when PlaylistImporter.vod matches it. An optional callback runs every 1024 lines,
 * and size limits abort the read with IOException.
 */
package com.lanmelix.mgtv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class PlaylistCompactor {
    /**
     * Its check() may throw to abort an import in progress.
     */
    interface Check {
        void check() throws IOException;
    }

    static final class Result {
        final String text;
        final int vodDropped;

        Result(String text, int vodDropped) {
            this.text = text;
            this.vodDropped = vodDropped;
        }
    }

    private PlaylistCompactor() {
    }

    static boolean looksLikePlaylist(byte[] bytes, int count) {
        // count is clamped to zero. A leading byte-order mark and surrounding whitespace are
        // removed before the header test.
        String prefix = new String(bytes, 0, Math.max(0, count), StandardCharsets.UTF_8);
        prefix = prefix.replace("\uFEFF", "").trim();
        return prefix.startsWith("#EXTM3U") && !SourceInput.hls(prefix);
    }

    static Result read(InputStream body, int maxOutputChars, Check check) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(body, StandardCharsets.UTF_8), 65_536);
        StringBuilder out = new StringBuilder(1_048_576);
        StringBuilder buffered = new StringBuilder();
        int vodDropped = 0;
        int lines = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            lines++;
            if ((lines & 1023) == 0 && check != null) check.check();
            if (line.length() > 65_536) throw new IOException("Playlist line exceeds the import limit.");
            String trimmed = line.trim();
            if (trimmed.startsWith("#EXTM3U")) {
                out.append(line).append('\n');
                continue;
            }
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                buffered.append(line).append('\n');
                if (buffered.length() > 262_144) {
                    throw new IOException("Playlist line exceeds the import limit.");
                }
                continue;
            }
            // A dropped entry also loses its buffered comment lines, because the buffer is cleared
            // below either way.
            if (PlaylistImporter.vod(trimmed)) {
                vodDropped++;
            } else {
                out.append(buffered).append(line).append('\n');
                // Checked after appending, so the output can exceed the limit by one entry before
                // failing.
                if (out.length() > maxOutputChars) {
                    throw new IOException(
                            "This playlist's live channels exceed the import limit.");
                }
            }
            buffered.setLength(0);
        }
        // Comment lines after the last entry are kept.
        out.append(buffered);
        return new Result(out.toString(), vodDropped);
    }
}
