/*
 * True once an imported, finite, non-live item with a positive duration has played to within 250
 * ms of its end.
 */
package com.lanmelix.mgtv;

final class ImportedPlaybackPolicy {
    static boolean finished(String mediaId, boolean finiteFile,
            boolean live, long durationMs, long positionMs) {
        return mediaId != null && mediaId.startsWith("import:")
                && finiteFile && !live && durationMs > 0
                && positionMs >= Math.max(0L, durationMs - 250L);
    }
}
