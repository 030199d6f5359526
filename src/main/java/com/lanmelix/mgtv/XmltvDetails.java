/*
 * Turns XMLTV programme metadata into short display strings: episode numbers become labels like
 * "S1 E2", dates become a four-digit year, and several detail fields are joined into one " · "
 * separated line. The methods are independent static helpers with no shared state.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class XmltvDetails {
    private XmltvDetails() {
    }

    static String episodeLabel(String system, String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return "";
        // The xmltv_ns system counts from zero, so "0.4." gives season 0 and episode 4, which
        // prints as "S1 E5"; a part such as "2/5" keeps only the number before the slash.
        if ("xmltv_ns".equalsIgnoreCase(system)) {
            String[] parts = trimmed.split("\\.", -1);
            int season = number(parts.length > 0 ? parts[0] : "");
            int episode = number(parts.length > 1 ? parts[1] : "");
            // A value such as ".." has neither part, so it gets no label.
            if (season < 0 && episode < 0) return "";
            return ((season >= 0 ? "S" + (season + 1) : "")
                    + ((season >= 0 && episode >= 0) ? " " : "")
                    + (episode >= 0 ? "E" + (episode + 1) : "")).trim();
        }
        // Any dd_progid value yields no label.
        if ("dd_progid".equalsIgnoreCase(system)) return "";
        // For any other system, text such as "s02e07" or "S 2 - E 7" is rewritten as "S2 E7",
        // since parseInt drops leading zeros.
        Matcher explicit = Pattern.compile("(?i)s\\s*(\\d+)\\s*[ .:-]?\\s*e\\s*(\\d+)").matcher(trimmed);
        if (explicit.find()) {
            return "S" + Integer.parseInt(explicit.group(1)) + " E" + Integer.parseInt(explicit.group(2));
        }
        // Text that does not match is shown as it stands, but only if it is 24 characters or
        // fewer.
        return trimmed.length() <= 24 ? trimmed : "";
    }

    /**
     * Returns -1 for a blank or non-numeric part, and callers read any negative result as missing.
     */
    private static int number(String part) {
        String trimmed = part.trim();
        int slash = trimmed.indexOf('/');
        if (slash >= 0) trimmed = trimmed.substring(0, slash).trim();
        if (trimmed.isEmpty()) return -1;
        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException error) {
            return -1;
        }
    }

    /**
     * Only years 1900 to 2099 are taken from the first four characters, so "1850" or "ab12" gives
     * "".
     */
    static String year(String date) {
        if (date == null) return "";
        String trimmed = date.trim();
        return trimmed.length() >= 4 && trimmed.substring(0, 4).matches("(19|20)\\d\\d")
                ? trimmed.substring(0, 4) : "";
    }

    static String line(String episode, String subtitle, String category, String year, String rating) {
        List<String> parts = new ArrayList<>();
        for (String part : new String[] {episode, subtitle, category, year, rating}) {
            // Blank parts and exact repeats after trimming are skipped, keeping the first; if
            // episode and category are both "News", it appears once.
            if (part != null && !part.trim().isEmpty() && !parts.contains(part.trim())) {
                parts.add(part.trim());
            }
        }
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (out.length() > 0) out.append(" · ");
            out.append(part);
        }
        return out.toString();
    }

    /**
     * Each mark keeps a trailing space, so the result can be put straight in front of a title.
     */
    static String marks(boolean isNew, boolean live) {
        return (live ? "LIVE " : "") + (isNew ? "NEW " : "");
    }

    static String upper(String value) {
        return value == null ? "" : value.toUpperCase(Locale.US);
    }
}
