package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Genre filters for the guide's filter bar: keys, labels, per-channel
 * membership masks and paging helpers.
 */
final class GuideFilters {
    private GuideFilters() {}

    static final String ALL = "all";
    static final String RECENT = "recent";
    static final String FAVORITES = "favorites";
    static final String SPORTS = "sports";
    static final String NEWS = "news";
    static final String MOVIES = "movies";
    static final String KIDS = "kids";
    static final String LOCAL = "local";

    /** Canonical order of the filter keys. */
    static final String[] KEYS = {ALL, RECENT, FAVORITES, SPORTS, NEWS, MOVIES, KIDS, LOCAL};

    /** Chip labels, index-aligned with {@link #KEYS}. */
    private static final String[] LABELS =
            {"All", "Recent", "Favorites", "Sports", "News", "Movies", "Kids", "Local"};

    /** Broadcast station name shapes. A bare W/K call sign proves nothing on
     *  its own; it needs a network name alongside it. */
    private static final Pattern CALL_SUFFIX =
            Pattern.compile("\\b[WK][A-Z]{2,3}-(TV|DT|CD|LD)\\b");
    /**
     * Uppercase only, unlike NETWORK, which ignores case.
     */
    private static final Pattern CALL =
            Pattern.compile("\\b[WK][A-Z]{2,3}\\b");
    private static final Pattern NETWORK =
            Pattern.compile("(?i)\\b(ABC|CBS|NBC|FOX|PBS|CW|MyNetwork|MyNetworkTV|MNT|Telemundo|Univision|Ion)\\b");
    /** Words shaped like call signs that are not call signs. */
    private static final Pattern NOT_CALL =
            Pattern.compile("\\b(WWE|KIDS|WEST|WEB|WAR|KIDZ|KING|KIX|WOW)\\b");

    static String label(String key) {
        // Unknown or null keys get the All label.
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return LABELS[i];
        return LABELS[0];
    }

    static String normalize(String key) {
        // Exact, case-sensitive match. Anything else, including null, becomes ALL.
        for (String known : KEYS) if (known.equals(key)) return known;
        return ALL;
    }

    /** Whether a row with a single genre bucket passes the filter. */
    static boolean allows(String filter, String bucket,
                          boolean favorite, boolean canResumeWatched) {
        String key = normalize(filter);
        if (RECENT.equals(key)) return canResumeWatched;
        if (FAVORITES.equals(key)) return favorite;
        if (SPORTS.equals(key) || NEWS.equals(key) || MOVIES.equals(key)
                || KIDS.equals(key) || LOCAL.equals(key)) {
            // Reached only for known keys, so filter equals the key here. ALL and unknown filters
            // pass every row.
            return filter.equals(bucket);
        }
        return true;
    }

    /**
     * Distinct powers of two, so a channel can carry several genres in one mask.
     */
    static final int SPORTS_BIT = 1;
    static final int NEWS_BIT = 2;
    static final int MOVIES_BIT = 4;
    static final int KIDS_BIT = 8;
    static final int LOCAL_BIT = 16;

    /** Mask bit for one genre key; All, Recent and Favorites have none. */
    static int bit(String key) {
        switch (normalize(key)) {
            case SPORTS: return SPORTS_BIT;
            case NEWS: return NEWS_BIT;
            case MOVIES: return MOVIES_BIT;
            case KIDS: return KIDS_BIT;
            case LOCAL: return LOCAL_BIT;
            default: return 0;
        }
    }

    /** Genre evidence for one channel: starter category, row bucket,
     *  and whether it is a local station. */
    static int mask(String categoryKey, String rowBucket, boolean localArea) {
        int mask = bit(rowBucket);
        if (categoryKey != null) switch (categoryKey) {
            // Events count as sports and family as kids. Other categories add nothing.
            case "sports":
            case "events":
                mask |= SPORTS_BIT;
                break;
            case "news": mask |= NEWS_BIT; break;
            case "movies": mask |= MOVIES_BIT; break;
            case "family": mask |= KIDS_BIT; break;
        }
        if (localArea) mask |= LOCAL_BIT;
        return mask;
    }

    /** Same predicate as {@link #allows(String,String,boolean,boolean)} for
     *  a channel's genre mask. */
    static boolean allows(String filter, int mask,
                          boolean favorite, boolean canResumeWatched) {
        String key = normalize(filter);
        if (ALL.equals(key)) return true;
        if (RECENT.equals(key)) return canResumeWatched;
        if (FAVORITES.equals(key)) return favorite;
        // Unknown filters normalize to ALL above and pass every channel.
        return (bit(filter) & mask) != 0;
    }

    /** Whether a raw channel name looks like a broadcast station: a call sign
     *  with a -TV/-DT/-CD/-LD suffix, or a call sign plus a network name. */
    static boolean localStationName(String raw) {
        if (raw == null || raw.isEmpty()) return false;
        if (CALL_SUFFIX.matcher(raw).find()) return true;
        Matcher m = CALL.matcher(raw);
        while (m.find()) {
            String call = m.group();
            if (NOT_CALL.matcher(call).matches()) continue;
            // The network name may appear anywhere in the name: "KTLA CW" passes, while "WWE
            // Network" does not because WWE is excluded.
            if (NETWORK.matcher(raw).find()) return true;
        }
        return false;
    }

    /**
     * Keys to show as chips: All always, the active key, and every key whose
     * count is positive.
     */
    static List<String> visible(int[] countByMatcherBit, String active) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < KEYS.length; i++) {
            // Counts are indexed by position in KEYS, not by bit value. The active key stays
            // visible even at zero, so the selection never vanishes. Null counts leave only All
            // and the active key.
            if (i == 0 || KEYS[i].equals(active)
                    || (countByMatcherBit != null && i < countByMatcherBit.length
                        && countByMatcherBit[i] > 0)) out.add(KEYS[i]);
        }
        return out;
    }

    /**
     * PageUp/PageDown destination: one visible page, clamped at the first/last
     * channel. Returns {@code -1} for an empty list.
     */
    static int page(int selected, int size, int visiblePage, boolean pageDown) {
        if (size <= 0) return -1;
        // Page sizes below one move by one row. From row 3 with a page of 10, PageUp lands on 0.
        int page = Math.max(1, visiblePage);
        int target = pageDown ? selected + page : selected - page;
        return Math.max(0, Math.min(size - 1, target));
    }

    /**
     * Channel-pane position readout for the current inclusive page, 1-based.
     * Returns no text for an empty list or an unresolved first row.
     */
    static String position(int firstVisible, int lastVisible, int size) {
        if (size <= 0 || firstVisible < 0) return "";
        // (0, 9, 42) reads "Channels 1–10 of 42". Indices past the end clamp, and last never
        // precedes first.
        int first = Math.min(firstVisible, size - 1) + 1;
        int last = Math.max(first, Math.min(lastVisible, size - 1) + 1);
        return "Channels " + first + "\u2013" + last + " of " + size;
    }
}
