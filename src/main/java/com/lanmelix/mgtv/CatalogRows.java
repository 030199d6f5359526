package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a JSON-array string into its top-level element strings without building an object tree.
 * Only the top-level framing is isolated here; each element is left as a verbatim substring for
 * the caller to parse when needed.
 *
 * <p>Null means the text is not a well-framed array (not an array, or unterminated). At depth 0
 * the rules are strict: clean separators only, no dangling comma, nothing after the close, so the
 * elements can be re-stitched verbatim with {@link #join}.
 */
final class CatalogRows {
    private CatalogRows() {
    }

    /** Top-level elements of {@code json}, as verbatim substrings; null if it is not a well-framed array. */
    static List<String> split(String json) {
        if (json == null) {
            return null;
        }
        final int n = json.length();
        int i = 0;
        while (i < n && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        if (i >= n || json.charAt(i) != '[') {
            return null;
        }
        i++;
        final ArrayList<String> out = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        boolean escaped = false;
        // After a separator an element MUST start; a second separator or the closing bracket would mean
        // a missing element, and the split then returns null.
        boolean expectElement = false;
        while (i < n) {
            final char c = json.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
                // A string only opens an element when none is open; quoted text inside an object
                // or array keeps the existing start.
                if (start < 0) {
                    start = i;
                }
            } else if (Character.isWhitespace(c)) {
                // Whitespace outside strings is skipped; it neither starts nor ends an element.
            } else if (depth == 0 && (c == ',' || c == ']')) {
                if (start >= 0) {
                    // Whitespace before the separator is cut, so join() puts fragments back
                    // without it.
                    out.add(json.substring(start, trimEnd(json, start, i)));
                    start = -1;
                    expectElement = false;
                } else if (c == ',' || expectElement) {
                    return null;
                }
                expectElement = c == ',';
                if (c == ']') {
                    // Only whitespace may follow the closing bracket.
                    int rest = i + 1;
                    while (rest < n) {
                        if (!Character.isWhitespace(json.charAt(rest))) {
                            return null;
                        }
                        rest++;
                    }
                    return out;
                }
            } else {
                if (start < 0) {
                    start = i;
                }
                if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    // A closer at depth 0 that is not the array's own "]" (for example "}") is
                    // unbalanced.
                    if (--depth < 0) {
                        return null;
                    }
                }
            }
            i++;
        }
        // Input ended before the closing bracket.
        return null;
    }

    private static int trimEnd(String json, int start, int end) {
        while (end > start && Character.isWhitespace(json.charAt(end - 1))) {
            end--;
        }
        return end;
    }

    /** Re-stitches fragments produced by {@link #split} back into a JSON array, verbatim. */
    static String join(List<String> fragments) {
        // 200 chars per fragment is only a capacity guess.
        final StringBuilder sb = new StringBuilder(fragments.size() * 200 + 2).append('[');
        for (int i = 0; i < fragments.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(fragments.get(i));
        }
        return sb.append(']').toString();
    }
}
