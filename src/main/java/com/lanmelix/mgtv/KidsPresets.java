/*
 * Decides by keyword matching whether a category name may be shown to a Kids profile, and supplies
 * per-age labels, descriptions and default numbers. allowed lower-cases the text, collapses its
 * spaces and rejects blanks and NEVER words for every age. An explicit allowedCategories list then
 * decides by exact match. Without one, the age selects a cumulative word list (LITTLE within KIDS
 * within TEENS), and YOUNG_NEVER words are rejected for ages below teens.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Age presets and category keyword filtering for Kids profiles. */
final class KidsPresets {
    static final String[] AGES = {"little", "kids", "teens"};
    /**
     * Matching is by substring, so the leading space in " jr" restricts it to a word that starts
     * with jr.
     */
    static final List<String> LITTLE = Arrays.asList("kid", "child", "cartoon", "toon", "junior",
            " jr", "baby", "preschool", "nursery", "boomerang", "nick jr", "nickelodeon",
            "disney junior", "pbs kids", "cbeebies", "animation", "animated");
    static final List<String> NEVER = Arrays.asList("adult", "xxx", "18+", "porn", "erotic", "playboy", "hustler");
    static final List<String> YOUNG_NEVER = Arrays.asList("horror", "thriller", "crime", "mature");
    static final List<String> KIDS;
    static final List<String> TEENS;

    static {
        ArrayList<String> kids = new ArrayList<>(LITTLE);
        // "documentar" is a stem that matches both "documentary" and "documentaries".
        kids.addAll(Arrays.asList("family", "disney", "nick", "education", "documentar",
                "nature", "animal", "science", "discovery", "geographic"));
        KIDS = Collections.unmodifiableList(kids);
        ArrayList<String> teens = new ArrayList<>(KIDS);
        teens.addAll(Arrays.asList("sport", "music", "comedy", "movie", "series", "anime",
                "gaming", "game", "lifestyle", "cooking", "food", "travel"));
        TEENS = Collections.unmodifiableList(teens);
    }

    static int[] defaults(String age) {
        // Any age other than "little" or "teens", including null, gets the middle set.
        return "little".equals(age) ? new int[] {60, 420, 1170}
                : "teens".equals(age) ? new int[] {180, 420, 1320} : new int[] {120, 420, 1230};
    }

    static String label(String age) {
        return "little".equals(age) ? "Little kids" : "teens".equals(age) ? "Teens"
                : "kids".equals(age) ? "Kids" : "Kids";
    }

    static String detail(String age) {
        return "little".equals(age) ? "Under 7 \u00b7 kids and cartoons"
                : "teens".equals(age) ? "13+ \u00b7 adds sports, music and more"
                : "7\u201312 \u00b7 adds family, nature and movies";
    }

    static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US).replaceAll("\\s+", " ").trim();
    }

    static boolean allowed(String age, List<String> allowedCategories, String candidate) {
        // The padding lets space-led entries such as " jr" match at the very start; for example,
        // "Jr Cartoons" becomes " jr cartoons ".
        String text = " " + normalize(candidate) + " ";
        if (text.trim().isEmpty()) return false;
        // NEVER is checked before the explicit list, so no allowedCategories entry can admit a
        // name containing "adult".
        for (String blocked : NEVER) if (text.contains(blocked)) return false;
        if (allowedCategories != null) {
            String normalized = normalize(candidate);
            // Here the match must be exact after normalization; substrings do not count.
            for (String category : allowedCategories) if (normalize(category).equals(normalized)) return true;
            return false;
        }
        List<String> rail = "little".equals(age) ? LITTLE : "kids".equals(age) ? KIDS
                : "teens".equals(age) ? TEENS : null;
        // An unknown age with no explicit list is always denied.
        if (rail == null) return false;
        if (!"teens".equals(age)) for (String blocked : YOUNG_NEVER) if (text.contains(blocked)) return false;
        // For example, "Crime Cartoons" is rejected for ages below teens by YOUNG_NEVER even
        // though "cartoon" matches, while for teens it passes.
        for (String safe : rail) if (text.contains(safe)) return true;
        return false;
    }
}
