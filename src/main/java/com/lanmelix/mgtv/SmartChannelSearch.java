package com.lanmelix.mgtv;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Channel-name search. A channel is prepared once (its names split into words, its network
 * identity and its search text) and then scored against each query. Higher is better: 1000 for the
 * name itself down to 100 for a partial match, 0 for none. RemoteChannelPick takes 500 and up as a
 * spoken pick and 100 and up as a match.
 */
final class SmartChannelSearch {
    /** The display name, ignoring case, spaces and punctuation. */
    private static final int EXACT = 1000;
    /** The same network identity, e.g. "ESPN" for "US| ESPN FHD", by the display or the original name. */
    private static final int IDENTITY = 900;
    /** The display name begins with the query's words. */
    private static final int START = 800;
    /** The query's words stand together inside the display or the original name. */
    private static final int PHRASE = 700;
    /** Every query word begins a word of either name, in any order. */
    private static final int WORDS = 600;
    /** The query written without spaces runs on from the start of a word, e.g. "foxnews". */
    private static final int JOINED = 500;
    /** Every query word begins a word of a name or of the search text (guide ids, call signs). */
    private static final int METADATA = 400;
    /** The query names one of the channel's tags. */
    private static final int TAG = 300;
    /** Some query words were found; 100 plus up to 199 by the share found. */
    private static final int PARTIAL = 100;

    private SmartChannelSearch() {}

    static final class Query {
        final String text;
        final String compact;
        final String identity;
        final String[] words;

        Query(String raw) {
            text = normal(raw);
            compact = text.replace(" ", "");
            identity = identityName(raw).replace(" ", "");
            words = words(text);
        }
    }

    /**
     * One channel ready for scoring. metadata holds the prepared search text, which is what
     * SearchIndexCache stores and hands back to restored(); a change to how it is prepared needs a
     * new BuildConfig.SEARCH_INDEX_SCHEMA.
     */
    static final class Prepared {
        final String display;
        final String original;
        final String metadata;
        final Set<String> tags;
        private final String nameCompact;
        private final String[] nameWords;
        private final String[] originalWords;
        private final String identity;
        private final String originalIdentity;
        private final String[] searchWords;
        private final Set<String> tagText = new HashSet<>();

        Prepared(String display, String original, String metadata, Set<String> tags) {
            this(display, original, tags, normal(metadata));
        }

        private Prepared(String display, String original, Set<String> tags, String searchText) {
            this.display = display == null ? "" : display;
            this.original = original == null ? "" : original;
            this.metadata = searchText == null ? "" : searchText;
            this.tags = tags == null ? Collections.<String>emptySet() : tags;
            String name = normal(this.display);
            nameCompact = name.replace(" ", "");
            nameWords = words(name);
            originalWords = words(normal(this.original));
            identity = identityName(this.display).replace(" ", "");
            originalIdentity = identityName(this.original).replace(" ", "");
            searchWords = words(this.metadata);
            for (String tag : this.tags) tagText.add(normal(tag));
        }

        /** Rebuilds an entry from the stored form; searchText is already prepared. */
        static Prepared restored(String display, String original, String searchText, Set<String> tags) {
            return new Prepared(display, original, tags, searchText);
        }
    }

    /**
     * Lower case without accents; every run of characters other than letters and digits becomes
     * one space, none leading or trailing: "Games & PPV · NFL" gives "games ppv nfl", "24/7" gives
     * "24 7".
     */
    static String normal(String value) {
        return value == null ? "" : TitleMatch.normalize(value);
    }

    /**
     * The network a channel name stands for: without its country tag, quality and feed markers,
     * with known aliases folded ("US| Fox Sports 1 HD" gives "fs1"), then normal(). Empty when
     * nothing is left.
     */
    static String identityName(String channelName) {
        if (channelName == null) return "";
        return normal(NativeChannelNames.display(NativeChannelNames.stripCountryPrefix(channelName)));
    }

    static int score(Query query, Prepared item) {
        if (query.words.length == 0) return 0;
        if (query.compact.equals(item.nameCompact)) return EXACT;
        if (!query.identity.isEmpty()
                && (query.identity.equals(item.identity) || query.identity.equals(item.originalIdentity)))
            return IDENTITY;
        if (run(query.words, item.nameWords, 0)) return START;
        if (phrase(query.words, item.nameWords) || phrase(query.words, item.originalWords)) return PHRASE;
        int inNames = 0, found = 0;
        for (String word : query.words) {
            boolean named = any(word, item.nameWords) || any(word, item.originalWords);
            if (named) inNames++;
            if (named || any(word, item.searchWords)) found++;
        }
        if (inNames == query.words.length) return WORDS;
        if (joined(query.compact, item.nameWords) || joined(query.compact, item.originalWords)) return JOINED;
        if (found == query.words.length) return METADATA;
        if (item.tagText.contains(query.text)) return TAG;
        return found == 0 ? 0 : PARTIAL + 199 * found / query.words.length;
    }

    private static String[] words(String normal) {
        return normal.isEmpty() ? new String[0] : normal.split(" ");
    }

    /**
     * A query word matches a word it begins, except that a number must be the whole word, so "2"
     * finds "2" but not "24".
     */
    private static boolean begins(String queryWord, String word) {
        return digits(queryWord) ? word.equals(queryWord) : word.startsWith(queryWord);
    }

    private static boolean digits(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') return false;
        }
        return !value.isEmpty();
    }

    /** The query's words stand at words[from...]: all but the last exactly, the last begun. */
    private static boolean run(String[] query, String[] words, int from) {
        if (words.length - from < query.length) return false;
        for (int i = 0; i < query.length - 1; i++) if (!query[i].equals(words[from + i])) return false;
        return begins(query[query.length - 1], words[from + query.length - 1]);
    }

    private static boolean phrase(String[] query, String[] words) {
        for (int from = 0; from < words.length; from++) if (run(query, words, from)) return true;
        return false;
    }

    private static boolean any(String queryWord, String[] words) {
        for (String word : words) if (begins(queryWord, word)) return true;
        return false;
    }

    /**
     * The spaceless query equals whole words joined from some word on; its last part may begin a
     * word unless the query ends in a digit ("fox2" finds "Fox 2", not "Fox 24/7").
     */
    private static boolean joined(String compact, String[] words) {
        boolean number = Character.isDigit(compact.charAt(compact.length() - 1));
        for (int from = 0; from < words.length; from++) {
            StringBuilder joined = new StringBuilder();
            for (int i = from; i < words.length; i++) {
                joined.append(words[i]);
                if (joined.length() >= compact.length()) {
                    if (joined.length() == compact.length() ? joined.toString().equals(compact)
                            : !number && joined.toString().startsWith(compact)) return true;
                    break;
                }
                if (!compact.startsWith(joined.toString())) break;
            }
        }
        return false;
    }
}
