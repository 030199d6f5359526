/*
 * Matches a title against a search query after reducing both to lowercase words of letters and
 * digits, separated by single spaces, with accents removed from non-ASCII text. matches normalizes
 * both sides and hands them to matchesNormalized. That method accepts a plain substring hit.
 * Otherwise every query word must be a prefix of some title word, or, for all-letter words of four
 * or more characters, be within one edit of a title word.
 */
package com.lanmelix.mgtv;

import java.text.Normalizer;
import java.util.Locale;

/** Accent-insensitive Unicode search that preserves the ASCII search contract. */
final class TitleMatch {
    static String normalize(String s) {
        boolean nonAscii = false;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) > '\u007f') { nonAscii = true; break; }
        // Only non-ASCII input pays for NFD decomposition, which splits accented letters into a
        // base letter plus combining marks that the loop then drops, so "Café" becomes "cafe";
        // ASCII text is lowercased per character below.
        String lower = nonAscii ? Normalizer.normalize(s, Normalizer.Form.NFD).toLowerCase(Locale.ROOT) : s;
        StringBuilder out = new StringBuilder(lower.length());
        boolean gap = false;
        for (int i = 0; i < lower.length(); ) {
            char c = lower.charAt(i);
            int type = Character.getType(c);
            if (type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK) { i++; continue; }
            if (Character.isLetterOrDigit(c)) {
                // Runs of punctuation or whitespace collapse to one space, and leading ones add
                // none, so "  Star--Wars " becomes "star wars".
                if (gap && out.length() > 0) out.append(' ');
                gap = false;
                out.append(c >= 'A' && c <= 'Z' ? (char)(c + ('a' - 'A')) : c);
            } else {
                gap = true;
            }
            i++;
        }
        return out.toString();
    }

    static boolean matches(String title, String query) {
        // A blank query matches every title.
        if (query.trim().isEmpty()) return true;
        return matchesNormalized(normalize(title), normalize(query));
    }

    static boolean matchesNormalized(String n, String q) {
        if (q.isEmpty() || n.contains(q)) return true;
        String[] words = n.split(" ");
        search:
        for (String token : q.split(" ")) {
            // Typo tolerance is kept to all-letter tokens of length four or more, so short words
            // and numbers must match as prefixes.
            boolean typo = token.length() >= 4 && letters(token);
            for (String word : words) {
                if (word.startsWith(token) || (typo && near(word, token))) continue search;
            }
            return false;
        }
        return true;
    }

    private static boolean letters(String s) {
        for (int i = 0; i < s.length(); i++) if (!Character.isLetter(s.charAt(i))) return false;
        return true;
    }

    private static boolean near(String a, String b) {
        if (Math.abs(a.length() - b.length()) > 1) return false;
        int ai = 0, bi = 0, edits = 0;
        // On a mismatch the walk counts an edit and advances past the extra character of the
        // longer string, or both indices when lengths are equal, so one substitution, insertion or
        // deletion passes; "matrix" against "matrx" mismatches at i/x, skips the i, then matches x
        // with one edit.
        while (ai < a.length() && bi < b.length()) if (a.charAt(ai) == b.charAt(bi)) { ai++; bi++; }
        else { if (++edits > 1) return false; if (a.length() >= b.length()) ai++; if (b.length() >= a.length()) bi++; }
        // Characters left over in either string also count as edits, so "star" against "stars" is
        // one edit.
        return edits + (a.length() - ai) + (b.length() - bi) <= 1;
    }
}
