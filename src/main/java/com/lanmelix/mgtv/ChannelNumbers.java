/*
 * Assigns a display number to each lineup entry and finds an entry by a typed number. Numbers are
 * compared in normalized form, so "007-01" and "7.1" match.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Channel-number assignment and lookup of an entered number. */
public final class ChannelNumbers {
    private ChannelNumbers() {}

    /**
     * Uses the provided number, then a guide lookup by name, then fills the blanks with the
     * position number or the lowest unused one. For "2", "", "": entry 1 tries 2, which is taken,
     * so it falls back to 1; entry 2 gets 3.
     */
    public static List<String> forLineup(List<String> provided, List<String> names) {
        if (provided.size() != names.size()) throw new IllegalArgumentException("Lineup metadata size mismatch.");
        List<String> numbers = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (int i = 0; i < names.size(); i++) {
            String number = provided.get(i) == null ? "" : provided.get(i).trim();
            if (number.isEmpty()) number = GuideMatcher.numberForName(names.get(i));
            numbers.add(number);
            if (!number.isEmpty()) used.add(normalize(number));
        }
        for (int i = 0; i < numbers.size(); i++) {
            if (!numbers.get(i).isEmpty()) continue;
            int candidate = i + 1;
            // Non-numeric provided numbers normalize to an empty string, so they never block a
            // candidate.
            if (used.contains(String.valueOf(candidate))) candidate = 1;
            while (used.contains(String.valueOf(candidate))) candidate++;
            numbers.set(i, String.valueOf(candidate));
            used.add(String.valueOf(candidate));
        }
        return numbers;
    }

    /**
     * Returns -1 when the input does not parse, nothing matches, or more than one entry matches.
     */
    public static int indexFor(List<String> numbers, String entered) {
        String wanted = normalize(entered);
        if (wanted.isEmpty()) return -1;
        int found = -1;
        for (int i = 0; i < numbers.size(); i++)
            if (wanted.equals(normalize(numbers.get(i)))) {
                if (found >= 0) return -1;
                found = i;
            }
        return found;
    }

    private static String normalize(String value) {
        // Accepts digits with an optional "." or "-" part and strips leading zeros, keeping one
        // digit: "0012.03" gives "12.3" and "000" gives "0".
        if (value == null || !value.trim().matches("[0-9]+(?:[.-][0-9]+)?")) return "";
        String[] parts = value.trim().replace('-', '.').split("\\.");
        String major = parts[0].replaceFirst("^0+(?!$)", "");
        return parts.length == 1 ? major : major + "." + parts[1].replaceFirst("^0+(?!$)", "");
    }
}
