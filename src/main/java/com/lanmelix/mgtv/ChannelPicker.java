package com.lanmelix.mgtv;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Channel-picker helpers: name normalization, quality, grouping, ranking. */
final class ChannelPicker {

    /** One merged row (one or more copies of the same channel). */
    static final class Entry {
        final String key;
        final String sortKey;
        final String category;
        /**
         * Derived from the first character of sortKey; digits and letters outside A-Z give "#".
         */
        final String letter;          // section header, "#" for non-alphabetic
        final List<String> ids = new ArrayList<>();
        final List<String> qualities = new ArrayList<>();
        final List<String> searchText = new ArrayList<>(); // normalized names + extras
        int order;                    // position in the list built by build()

        Entry(String key, String sortKey, String category) {
            this.key = key;
            this.sortKey = sortKey;
            this.category = category == null ? "" : category;
            char c = sortKey.isEmpty() ? '#' : Character.toUpperCase(sortKey.charAt(0));
            this.letter = (c >= 'A' && c <= 'Z') ? String.valueOf(c) : "#";
        }

        boolean anySelected(Set<String> selected) {
            for (String id : ids) if (selected.contains(id)) return true;
            return false;
        }

        /** Distinct qualities present, e.g. "2 copies · FHD, HD". */
        String copiesLabel() {
            List<String> distinct = new ArrayList<>();
            for (String q : qualities) {
                if (!q.isEmpty() && !distinct.contains(q)) distinct.add(q);
            }
            StringBuilder quality = new StringBuilder();
            for (String q : distinct) {
                if (quality.length() > 0) quality.append(", ");
                quality.append(q);
            }
            String quality_text = quality.toString();
            // A single copy shows only its quality, which may be "".
            if (ids.size() < 2) return quality_text;
            // For example, three copies with FHD, HD, FHD give "3 copies · FHD, HD", in first-seen
            // order.
            return ids.size() + " copies"
                    + (quality_text.isEmpty() ? "" : " \u00b7 " + quality_text);
        }

        /** The copy to auto-add: best quality, first position on ties. */
        String bestId() {
            int best = 0;
            for (int i = 1; i < ids.size(); i++) {
                // Strict > keeps the earliest copy on ties. ids must hold at least one copy.
                if (rank(qualities.get(i)) > rank(qualities.get(best))) best = i;
            }
            return ids.get(best);
        }
    }

    /**
     * "h 265" is how normalize() leaves "h.265".
     */
    private static final String QUALITY =
            "(uhd|4k|2160p|fhd|1080p|1080i|hd|720p|sd|hevc|h265|h 265|60fps|50fps|lhd|raw|backup)";
    private static final Pattern QUALITY_WORD =
            Pattern.compile("(^| )" + QUALITY + "(?= |$)");
    private static final Pattern PREFIX =
            Pattern.compile("^[a-z]{2,4}\\s*[|:]\\s*");

    private ChannelPicker() {}

    /** Lowercase, fold accents, symbols -> spaces, collapse spaces. */
    static String normalize(String value) {
        if (value == null) return "";
        String folded = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(folded.length());
        // Starting as true drops leading separators. For example, "Canal+ HD!" becomes "canal hd".
        boolean lastSpace = true;
        for (int i = 0; i < folded.length(); i++) {
            char c = folded.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                out.append(c);
                lastSpace = false;
            } else if (!lastSpace) {
                out.append(' ');
                lastSpace = true;
            }
        }
        int end = out.length();
        while (end > 0 && out.charAt(end - 1) == ' ') end--;
        return out.substring(0, end);
    }

    /** 4K, FHD, HD (also LHD), SD or "" from the quality words in the name. */
    static String quality(String name) {
        // The padding makes each check a whole-word match. Checks run highest first, so "4K HD"
        // gives "4K".
        String hay = " " + normalize(name) + " ";
        if (hay.contains(" uhd ") || hay.contains(" 4k ") || hay.contains(" 2160p ")) return "4K";
        if (hay.contains(" fhd ") || hay.contains(" 1080p ") || hay.contains(" 1080i ")) return "FHD";
        if (hay.contains(" hd ") || hay.contains(" 720p ") || hay.contains(" lhd ")) return "HD";
        if (hay.contains(" sd ")) return "SD";
        return "";
    }

    static int rank(String qualityLabel) {
        switch (qualityLabel) {
            case "4K": return 4;
            case "FHD": return 3;
            case "HD": return 2;
            // Because of this, bestId() prefers an unlabelled copy over one marked SD.
            case "": return 1; // unknown rides above explicit SD
            default: return 0; // SD
        }
    }

    /** Normalized name minus quality words. Removal repeats until nothing
     *  changes so stacked tags all go; if nothing is left, the full
     *  normalized name is used instead. */
    static String baseKey(String name) {
        String s = normalize(name);
        while (true) {
            String next = QUALITY_WORD.matcher(s).replaceAll(" ").trim().replaceAll(" +", " ");
            if (next.equals(s)) break;
            s = next;
        }
        // For example, a name of only "HD" keeps "hd" rather than an empty key.
        return s.isEmpty() ? normalize(name) : s;
    }

    /** Name used for A-Z ordering: lowercased, country prefix stripped
     *  ("us|", "pt:"), quality words stripped. */
    static String sortKey(String name) {
        // Lowercasing comes first because PREFIX only matches lowercase letters, e.g. "US| CNN HD"
        // becomes "cnn".
        String s = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        s = PREFIX.matcher(s).replaceFirst("");
        String key = baseKey(s);
        // Falls back when stripping left nothing, e.g. a name made only of a prefix and quality
        // words.
        return key.isEmpty() ? baseKey(name) : key;
    }

    /** Input row for build(): a channel reduced to the strings needed here. */
    static final class Source {
        final String id;
        final String name;
        final String category;
        final String extra; // additional searchable text

        Source(String id, String name, String category, String extra) {
            this.id = id;
            this.name = name == null ? "" : name;
            this.category = category == null ? "" : category;
            this.extra = extra == null ? "" : extra;
        }
    }

    /** Merge same-channel copies, build rows, order A-Z ("#" non-alpha last,
     *  equal sort keys together). A row whose name carries its own country
     *  prefix is only merged with identically-prefixed copies, so prefix
     *  variants keep their own row instead of picking up sibling copies. */
    static List<Entry> build(List<Source> sources) {
        LinkedHashMap<String, Entry> grouped = new LinkedHashMap<>();
        for (Source source : sources) {
            String lower = source.name.trim().toLowerCase(Locale.ROOT);
            Matcher m = PREFIX.matcher(lower);
            String prefix = m.find() ? normalize(m.group()) : "";
            // The normalized prefix keeps prefixed and unprefixed copies apart. "US| CNN HD" and
            // "US: CNN FHD" both key as "us|us cnn" and merge; plain "CNN" keys as "|cnn".
            String key = prefix + "|" + baseKey(source.name);
            Entry entry = grouped.get(key);
            if (entry == null) {
                // Sort key and category come from the first copy seen; later copies only add ids,
                // qualities and search text.
                entry = new Entry(key, sortKey(source.name), source.category);
                grouped.put(key, entry);
            }
            // ids and qualities are appended together so index i in both describes the same copy,
            // which bestId() relies on.
            entry.ids.add(source.id);
            entry.qualities.add(quality(source.name));
            String name = normalize(source.name);
            if (!entry.searchText.contains(name)) entry.searchText.add(name);
            String extra = normalize(source.extra);
            if (!extra.isEmpty() && !entry.searchText.contains(extra)) entry.searchText.add(extra);
        }
        List<Entry> entries = new ArrayList<>(grouped.values());
        Collections.sort(entries, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                boolean aOther = a.letter.equals("#");
                boolean bOther = b.letter.equals("#");
                // Rows whose sort key starts with a digit or a non-Latin letter go after all A-Z
                // rows.
                if (aOther != bOther) return aOther ? 1 : -1; // letters first, "#" last
                int c = a.sortKey.compareTo(b.sortKey);
                // Equal sort keys fall back to the group key, so the order does not depend on
                // input order.
                return c != 0 ? c : a.key.compareTo(b.key);
            }
        });
        // Numbered after sorting, so order matches the final list position.
        for (int i = 0; i < entries.size(); i++) entries.get(i).order = i;
        return entries;
    }

    /** Match rank within one entry: -1 none, 0 best (startsWith) .. 2
     *  (all words present). *normalizedQuery* must be pre-normalized. */
    static int match(Entry entry, String normalizedQuery) {
        // An empty query matches every entry at the top tier.
        if (normalizedQuery.isEmpty()) return 0;
        int best = -1;
        for (String text : entry.searchText) {
            if (text.startsWith(normalizedQuery)) return 0;
            int at = text.indexOf(normalizedQuery);
            if (at >= 0) {
                // at is never 0 here, because a match at 0 already returned through startsWith, so
                // at - 1 is in range.
                int rank = (text.charAt(at - 1) == ' ') ? 1 : 2; // word start, else mid-word
                best = best < 0 ? rank : Math.min(best, rank);
            } else if (matchesAllWords(text, normalizedQuery)) {
                best = best < 0 ? 2 : Math.min(best, 2);
            }
        }
        if (best < 0 && entry.sortKey.startsWith(normalizedQuery)) best = 0;
        return best;
    }

    private static boolean matchesAllWords(String text, String normalized) {
        // Single-word queries were already handled by the substring check above.
        if (normalized.indexOf(' ') < 0) return false;
        for (String word : normalized.split(" ")) {
            // Words may match anywhere, in any order, even inside other words.
            if (!text.contains(word)) return false;
        }
        return true;
    }

    /** Filtered + ranked copy of *all*: entries grouped by match tier,
     *  keeping their original order within each tier. */
    static List<Entry> filter(List<Entry> all, String query, String category,
                              Set<String> selectedOnlyFrom) {
        String normalizedQuery = normalize(query);
        List<List<Entry>> tiers = new ArrayList<>();
        // One list per rank that match() can return (0..2); a new rank value needs another tier.
        for (int i = 0; i < 3; i++) tiers.add(new ArrayList<Entry>());
        for (Entry entry : all) {
            // A null or empty category means no category filter; a null selection set means no
            // selection filter.
            if (category != null && !category.isEmpty() && !category.equals(entry.category)) continue;
            if (selectedOnlyFrom != null && !entry.anySelected(selectedOnlyFrom)) continue;
            int rank = match(entry, normalizedQuery);
            if (rank < 0) continue;
            tiers.get(rank).add(entry);
        }
        List<Entry> result = new ArrayList<>();
        for (List<Entry> tier : tiers) result.addAll(tier);
        return result;
    }

    /** Distinct categories in first-seen order. */
    static List<String> categories(List<Source> sources) {
        List<String> categories = new ArrayList<>();
        for (Source source : sources) {
            String category = source.category;
            if (!category.isEmpty() && !categories.contains(category)) categories.add(category);
        }
        return categories;
    }

    /** Row index where letter *letter* begins (the next-greater letter's
     *  row when *letter* has no rows), or -1 for an empty list. */
    static int letterPosition(List<Entry> rows, String letter) {
        if (rows.isEmpty()) return -1;
        for (int i = 0; i < rows.size(); i++) {
            String rowLetter = rows.get(i).letter;
            if (rowLetter.equals(letter)) return i;
            // "#" is only matched exactly, since it sorts after the letters rather than by
            // character code.
            if (!rowLetter.equals("#") && !letter.equals("#") && rowLetter.compareTo(letter) > 0) return i;
        }
        return rows.size() - 1; // nothing greater: the last row
    }

    /** Toggle a whole entry against *selected* (mutated in place). On
     *  deselect every copy is removed; on select only the bestId() copy
     *  is added. Returns true if the entry is now selected. */
    static boolean toggle(Entry entry, Set<String> selected) {
        // A partly selected entry counts as selected, so the toggle clears every copy.
        if (entry.anySelected(selected)) {
            for (String id : entry.ids) selected.remove(id);
            return false;
        }
        selected.add(entry.bestId());
        return true;
    }

    /** letter -> row count. */
    static Map<String, Integer> countByLetter(List<Entry> rows) {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        for (Entry entry : rows) {
            Integer count = counts.get(entry.letter);
            counts.put(entry.letter, count == null ? 1 : count + 1);
        }
        return counts;
    }
}
