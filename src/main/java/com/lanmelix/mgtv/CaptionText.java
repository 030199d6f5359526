package com.lanmelix.mgtv;

import java.util.Locale;

/**
 * Caption text cleanup. ALL-CAPS cues are turned into sentence case, with "I" and a fixed set of
 * acronyms (FBI, TV, CNN, ...) uppercased again, and spoken-cue markers (">> ") stripped.
 *
 * <p>Cues that already contain lowercase letters pass through with only the markers and extra
 * whitespace removed.
 */
final class CaptionText {
    /**
     * Only cues with letters and no lowercase letter are recased; anything with lowercase or
     * without letters leaves after marker and whitespace cleanup.
     */
    static String clean(String text) {
        // Cue-leading speaker markers are transcript noise on a caption line.
        String out = text.replaceAll("(?m)(^|\\s)>>\\s*", "$1");
        out = out.replaceAll("\\s+", " ").trim();
        boolean hasLetter = false;
        boolean hasLower = false;
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            if (Character.isLetter(c)) hasLetter = true;
            if (Character.isLowerCase(c)) hasLower = true;
        }
        if (!hasLetter || hasLower) return out; // no letters, or already mixed case
        out = out.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(out);
        boolean cap = true;
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (cap && Character.isLetter(c)) {
                sb.setCharAt(i, Character.toUpperCase(c));
                cap = false;
            }
            // A terminator arms capitalisation for the next letter, even several characters later,
            // so "OK. 2 MEN" becomes "Ok. 2 Men".
            if (c == '.' || c == '!' || c == '?') cap = true;
        }
        // Runs after sentence casing, so a lone "i" anywhere becomes "I".
        String s = sb.toString().replaceAll("\\bi\\b", "I");
        String[] acronyms = {"TV", "CNN", "CBS", "NBC", "ABC", "USA", "UK", "NBA",
            "NFL", "ESPN", "FBI", "CIA", "NASA", "CEO", "COVID"};
        // Case-insensitive so a sentence-initial "Tv" or "Cnn" is restored too.
        for (String a : acronyms) s = s.replaceAll("(?i)\\b" + a + "\\b", a);
        return s;
    }
}
