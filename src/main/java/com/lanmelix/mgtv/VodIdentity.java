/*
 * Decides whether two catalog items are the same title, and whether a resume point saved for one
 * can carry over to another. Both checks rely on runtime, which turns a duration string into
 * milliseconds.
 */
package com.lanmelix.mgtv;

final class VodIdentity {
    /**
     * Two items are equivalent only if they are the same kind and have no conflicting years or
     * normalized names. They also need either the same non-empty tmdb id or matching year,
     * director and cast. Known runtimes must then be within 2 s, and an episode needs a seriesId
     * on a plus the same season and a real episode number.
     */
    static boolean equivalent(VodCatalog.Item a, VodCatalog.Item b) {
        if (a.isSeries != b.isSeries || a.isEpisode != b.isEpisode) return false;
        if (!a.year.isEmpty() && !b.year.isEmpty() && !a.year.equals(b.year)) return false;
        if (!TitleMatch.normalize(a.name).equals(TitleMatch.normalize(b.name))) return false;
        boolean strongVodId = !a.tmdbId.isEmpty() && a.tmdbId.equals(b.tmdbId);
        boolean corroboratedMetadata = !a.year.isEmpty() && a.year.equals(b.year)
                && !a.director.isEmpty() && a.director.equalsIgnoreCase(b.director)
                && !a.cast.isEmpty() && a.cast.equalsIgnoreCase(b.cast);
        if (!strongVodId && !corroboratedMetadata) return false;
        long durationA = runtime(a.duration), durationB = runtime(b.duration);
        if (durationA > 0 && durationB > 0 && Math.abs(durationA - durationB) > 2000) return false;
        return !a.isEpisode || (!a.seriesId.isEmpty() && a.season.equals(b.season)
                && a.episodeNumber == b.episodeNumber && a.episodeNumber != Integer.MAX_VALUE);
    }

    static long runtime(String value) {
        try {
            value = value.trim();
            // Bare digits are seconds, so "95" gives 95,000. Colon forms fold left to right, so
            // "1:02:03" gives 3,723 s, or 3,723,000 ms. Anything else or unparsable gives 0, which
            // callers treat as unknown.
            if (value.matches("[0-9]{1,6}")) return Long.parseLong(value) * 1000;
            if (value.matches("[0-9]+ min")) return Long.parseLong(value.split(" ")[0]) * 60000L;
            if (value.matches("[0-9]+ sec")) return Long.parseLong(value.split(" ")[0]) * 1000L;
            if (value.matches("[0-9]+:[0-9]{2}(:[0-9]{2})?")) {
                long seconds = 0;
                for (String part : value.split(":")) seconds = seconds * 60 + Long.parseLong(part);
                return seconds * 1000;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    static boolean transferableProgress(VodCatalog.Item old, VodCatalog.Item next) {
        long duration = runtime(next.duration);
        // Only movies qualify. The old runtime must be within 2 s of the new one, and the saved
        // position must be before the last 10 s of the new runtime.
        return !old.isEpisode && old.resumeDuration > 0L && duration > 0L
                && Math.abs(old.resumeDuration - duration) <= 2000L
                && old.resumePosition >= 0L && old.resumePosition < duration - 10000L;
    }
}
