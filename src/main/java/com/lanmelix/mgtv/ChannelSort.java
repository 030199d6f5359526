/*
 * Orders channel lists: compareNumbers ranks channel-number strings numerically ahead of any other
 * text, and alphabeticalNumbers sorts items in place by collated name, then returns the numbers 1
 * to n for the new order.
 */
package com.lanmelix.mgtv;

import java.math.BigInteger;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;

final class ChannelSort {
    interface Text<T> {
        String of(T item);
    }

    static int compareNumbers(String left, String right) {
        String first = left == null ? "" : left.trim();
        String second = right == null ? "" : right.trim();
        // A number is digits with at most one "." or "-" part, so "12", "5.1" and "5-1" qualify
        // but "5.1.2" or "" do not; numbers always sort before non-numbers.
        boolean firstNumber = first.matches("[0-9]+(?:[.-][0-9]+)?");
        boolean secondNumber = second.matches("[0-9]+(?:[.-][0-9]+)?");
        if (firstNumber != secondNumber) return firstNumber ? -1 : 1;
        if (!firstNumber) return first.compareToIgnoreCase(second);
        String[] firstParts = first.replace('-', '.').split("\\.");
        String[] secondParts = second.replace('-', '.').split("\\.");
        // BigInteger keeps long digit strings from overflowing, so "99999999999999999999" still
        // compares numerically.
        int whole = new BigInteger(firstParts[0]).compareTo(new BigInteger(secondParts[0]));
        if (whole != 0) return whole;
        // With equal whole parts, the form without a fraction sorts first: "5" before "5.1".
        if (firstParts.length != secondParts.length) {
            return Integer.compare(firstParts.length, secondParts.length);
        }
        // Fractions compare as integers, so "5.10" is after "5.9", and "5-2" equals "5.2".
        return firstParts.length == 1
                ? 0
                : new BigInteger(firstParts[1]).compareTo(new BigInteger(secondParts[1]));
    }

    static <T> List<String> alphabeticalNumbers(List<T> items, Text<T> name, Text<T> id,
                                                Locale locale) {
        // PRIMARY strength ignores case and accents, so ties fall through to the id text; keys are
        // computed once per item instead of per comparison.
        Collator collator = Collator.getInstance(locale);
        collator.setStrength(Collator.PRIMARY);
        IdentityHashMap<T, CollationKey> names = new IdentityHashMap<>();
        IdentityHashMap<T, String> ids = new IdentityHashMap<>();
        for (T item : items) {
            names.put(item, collator.getCollationKey(String.valueOf(name.of(item))));
            ids.put(item, String.valueOf(id.of(item)));
        }
        Collections.sort(items, (first, second) -> {
            int result = names.get(first).compareTo(names.get(second));
            return result != 0 ? result : ids.get(first).compareTo(ids.get(second));
        });
        List<String> numbers = new ArrayList<>(items.size());
        for (int index = 0; index < items.size(); index++) {
            numbers.add(String.valueOf(index + 1));
        }
        return numbers;
    }
}
