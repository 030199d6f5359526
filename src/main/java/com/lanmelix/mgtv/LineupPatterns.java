/*
 * Caches regular-expression work for lineup filtering: compiled Patterns go in one synchronized
 * least-recently-used map, and each thread keeps reusable Matchers. String results of computations
 * are cached under caller-chosen keys. memo stores into the thread's scope map while withMemoScope
 * runs, and into a shared bounded map otherwise. The phrase helpers find whole-word phrases with
 * indexOf when the text allows it and otherwise fall back to the cached regex path.
 */
package com.lanmelix.mgtv;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Compiled-pattern cache for high-volume lineup filtering work. */
final class LineupPatterns {
    /**
     * An access-ordered LinkedHashMap with removeEldestEntry acts as an LRU cache of 256 entries.
     * Because get also reorders the map, reads are synchronized just like writes.
     */
    private static final Map<String, Pattern> CACHE = new LinkedHashMap<String, Pattern>(256, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Pattern> eldest) {
            return size() > 256;
        }
    };
    private static final Map<String, String> VALUES = new LinkedHashMap<String, String>(512, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 512;
        }
    };

    /**
     * Set only while withMemoScope runs on this thread; memo checks it first.
     */
    private static final ThreadLocal<Map<String, String>> SCOPED_VALUES = new ThreadLocal<>();

    @FunctionalInterface
    interface Value { String compute(); }

    @FunctionalInterface
    interface Work<T> { T run() throws Exception; }

    /** Shares identical computations across one bounded operation, then drops them. */
    static <T> T withMemoScope(Work<T> work) throws Exception {
        // Saving and restoring the previous map lets scopes nest: an inner scope starts empty, and
        // the outer one is back in place afterwards, even if work throws.
        Map<String, String> previous = SCOPED_VALUES.get();
        SCOPED_VALUES.set(new LinkedHashMap<String, String>(1024, .75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                return size() > 65536;
            }
        });
        try { return work.run(); }
        finally {
            if (previous == null) SCOPED_VALUES.remove();
            else SCOPED_VALUES.set(previous);
        }
    }

    static String memo(String key, Value value) {
        Map<String, String> scope = SCOPED_VALUES.get();
        // A null result is treated as a miss, so it is recomputed on each call.
        if (scope != null) {
            String cached = scope.get(key);
            if (cached != null) return cached;
            cached = value.compute();
            scope.put(key, cached);
            return cached;
        }
        // Lookup and store are separate locked steps with the computation in between, so the lock
        // is not held while computing. Two threads may both compute the same key, and the later
        // put replaces the earlier one.
        synchronized (VALUES) {
            String cached = VALUES.get(key);
            if (cached != null) return cached;
        }
        String computed = value.compute();
        synchronized (VALUES) { VALUES.put(key, computed); }
        return computed;
    }

    private static Pattern pattern(String expression) {
        // Compiling inside the lock means each expression is compiled once while it stays cached.
        synchronized (CACHE) {
            Pattern cached = CACHE.get(expression);
            if (cached == null) {
                cached = Pattern.compile(expression);
                CACHE.put(expression, cached);
            }
            return cached;
        }
    }

    // Matchers are stateful, so this cache is thread-local.
    // Reset them after use to avoid retaining temporary channel names in memory.
    private static final ThreadLocal<Map<String, Matcher>> MATCHERS = new ThreadLocal<Map<String, Matcher>>() {
        @Override protected Map<String, Matcher> initialValue() {
            return new LinkedHashMap<String, Matcher>(64, .75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Matcher> eldest) {
                    return size() > 256;
                }
            };
        }
    };

    /**
     * Each thread keeps one Matcher per expression, rebound to the new input by reset(value).
     */
    private static Matcher matcher(String value, String expression) {
        Map<String, Matcher> cache = MATCHERS.get();
        Matcher matcher = cache.get(expression);
        if (matcher == null) {
            matcher = pattern(expression).matcher("");
            cache.put(expression, matcher);
        }
        return matcher.reset(value);
    }

    static boolean matches(String value, String expression) {
        Matcher matcher = matcher(value, expression);
        try { return matcher.matches(); }
        finally { matcher.reset(""); }
    }

    static String replaceAll(String value, String expression, String replacement) {
        Matcher matcher = matcher(value, expression);
        try { return matcher.replaceAll(replacement); }
        finally { matcher.reset(""); }
    }

    static String replaceFirst(String value, String expression, String replacement) {
        Matcher matcher = matcher(value, expression);
        try { return matcher.replaceFirst(replacement); }
        finally { matcher.reset(""); }
    }

    /** Matches an ASCII word phrase without a regex for single-line text. */
    static boolean containsBoundedPhrase(String value, String phrase) {
        // Falls back to the regex when the phrase is empty or the text holds any of Java's default
        // regex line terminators. The . in the pattern does not cross those characters, so the
        // plain scan could give a different answer.
        if (phrase.isEmpty() || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0
                || value.indexOf('\u0085') >= 0 || value.indexOf('\u2028') >= 0
                || value.indexOf('\u2029') >= 0) {
            return matches(value, ".*(^|[^a-z0-9])" + Pattern.quote(phrase) + "([^a-z0-9]|$).*$");
        }
        // Scans every occurrence, advancing by one so overlaps are tried. A hit needs no lowercase
        // letter or digit on either side, so upper case counts as a boundary. For example, with
        // "scatter cat" and "cat", index 1 follows 's' and is skipped, while index 8 follows a
        // space and ends the text, so the result is true.
        for (int i = 0; (i = value.indexOf(phrase, i)) >= 0; i++) {
            int end = i + phrase.length();
            if ((i == 0 || !asciiWord(value.charAt(i - 1)))
                    && (end == value.length() || !asciiWord(value.charAt(end)))) return true;
        }
        return false;
    }

    private static boolean asciiWord(char value) {
        return (value >= 'a' && value <= 'z') || (value >= '0' && value <= '9');
    }

    /** Finds any phrase on regex word boundaries; uses indexOf for ASCII input and a regex otherwise. */
    static boolean containsAnyWordPhrase(String value, String... phrases) {
        if (phrases.length == 0) return false;
        boolean ascii = true;
        // Non-ASCII or CR/LF text, or an empty or non-ASCII phrase, sends all phrases through one
        // alternation regex instead.
        for (int i = 0; i < value.length(); i++)
            if (value.charAt(i) >= 128 || value.charAt(i) == '\n' || value.charAt(i) == '\r') ascii = false;
        for (String phrase : phrases) {
            if (phrase.isEmpty()) ascii = false;
            for (int i = 0; i < phrase.length(); i++) if (phrase.charAt(i) >= 128) ascii = false;
        }
        if (!ascii) {
            StringBuilder expression = new StringBuilder(".*\\b(");
            boolean first = true;
            for (String phrase : phrases) {
                if (!first) expression.append('|'); first = false;
                expression.append(Pattern.quote(phrase));
            }
            return matches(value, expression.append(")\\b.*").toString());
        }
        // A regex \b sits where word-ness changes, so the character before must differ in
        // word-ness from the phrase's first character, and likewise at the end. For example, "+1"
        // in "a+1" matches because 'a' is a word character and '+' is not, and '1' is followed by
        // the end.
        for (String phrase : phrases) for (int index = 0; (index = value.indexOf(phrase, index)) >= 0; index++) {
            int end = index + phrase.length();
            boolean beforeWord = index > 0 && regexWord(value.charAt(index - 1));
            boolean afterWord = end < value.length() && regexWord(value.charAt(end));
            if (beforeWord != regexWord(phrase.charAt(0))
                    && regexWord(phrase.charAt(phrase.length() - 1)) != afterWord) return true;
        }
        return false;
    }

    /**
     * ASCII word characters as a regex sees them: letters, digits and underscore.
     */
    private static boolean regexWord(char value) {
        return asciiWord(value) || (value >= 'A' && value <= 'Z') || value == '_';
    }
}
