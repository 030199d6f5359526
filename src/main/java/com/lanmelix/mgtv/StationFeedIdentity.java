/*
 * Reads east/west feed, country and language hints from free-text channel or guide names so two
 * names can be compared. feed looks for the words west or east. country reads a leading country
 * prefix into one of five codes. guideCountry widens country with ISO alpha-3 prefixes, ".xx" id
 * suffixes and a fixed list of two-letter prefixes. language reads language tags. In conflict and
 * guideConflict, a hint missing on either side never counts as a conflict. sameMetadata instead
 * requires exact equality, so a hint on only one side makes the names differ.
 */
package com.lanmelix.mgtv;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StationFeedIdentity {
    /**
     * Applied to the lowercased name. feed checks this before EAST, so a name containing both
     * words yields "west".
     */
    private static final Pattern WEST = Pattern.compile(".*\\bwest(?:ern)?\\b.*");
    private static final Pattern EAST = Pattern.compile(".*\\beast(?:ern)?\\b.*");
    private static final Pattern US_NAME = Pattern.compile("us|usa|united states");
    private static final Pattern CA_NAME = Pattern.compile("ca|canada");
    private static final Pattern UK_NAME = Pattern.compile("uk|united kingdom");
    private static final Pattern BR_NAME = Pattern.compile("br|brazil|brasil");
    /**
     * The lookahead keeps "USA Network" from being read as a US prefix. "US" cannot match there
     * either, since it must be followed by a bracket, separator or space.
     */
    private static final Pattern COUNTRY_PREFIX = Pattern.compile(
            "(?i)^\\s*[\\[(]?(US|USA(?!\\s+Network\\b)|United States|CA|Canada|UK|United Kingdom|BR|Brazil|Brasil|MX|Mexico)[\\])]?(?:\\s*[:|/-]\\s*|\\s+)");
    private static final Set<String> ISO_COUNTRIES = new HashSet<>(Arrays.asList(Locale.getISOCountries()));
    /**
     * Matches an id suffix like "news.de", followed by end, whitespace, colon or slash.
     */
    private static final Pattern GUIDE_COUNTRY_ID = Pattern.compile("(?i)\\.([a-z]{2})(?:$|[\\s:/])");
    /**
     * Case-sensitive, so only uppercase prefixes such as "PL: " or "DE " count.
     */
    private static final Pattern GUIDE_COUNTRY_CODE = Pattern.compile("^\\s*(PL|DE|FR|ES|IT|PT|AU|NZ|AR|CL|CO|PE|HU|SE|NO|DK|FI|NL|BE|CZ|SK|RO|GR|TR|IL|IN|JP|KR)(?:\\s*[:|]\\s*|\\s+)");
    /**
     * Needs a "lang"/"language" marker or an opening parenthesis, e.g. "(Spanish)" gives "es".
     */
    private static final Pattern GUIDE_LANGUAGE = Pattern.compile("(?i)\\b(?:lang(?:uage)?[= :]\\s*|\\()(english|spanish|french|portuguese|german|en|es|fr|pt|de)\\b");
    /**
     * Maps alpha-3 codes to lowercase alpha-2 codes, with GB stored as "uk" to agree with
     * country().
     */
    private static final Map<String, String> ISO3_PREFIXES = new HashMap<>();
    private static final Pattern ISO3_PREFIX;

    static {
        for (String code : Locale.getISOCountries()) {
            try {
                ISO3_PREFIXES.put(new Locale("", code).getISO3Country(),
                        code.equals("GB") ? "uk" : code.toLowerCase(Locale.US));
            } catch (MissingResourceException ignored) {}
        }
        // An uppercase three-letter code followed by a colon or pipe, e.g. "FRA | News" gives
        // "fr".
        ISO3_PREFIX = Pattern.compile("^\\s*([A-Z]{3})\\s*[:|]\\s*");
    }

    static String feed(String raw) {
        String lower = raw == null ? "" : raw.toLowerCase(Locale.US);
        if (WEST.matcher(lower).matches()) return "west";
        if (EAST.matcher(lower).matches()) return "east";
        return "";
    }

    static String country(String raw) {
        if (raw == null) return "";
        Matcher m = COUNTRY_PREFIX.matcher(raw);
        if (!m.find()) return "";
        String name = m.group(1).toLowerCase(Locale.US);
        if (US_NAME.matcher(name).matches()) return "us";
        if (CA_NAME.matcher(name).matches()) return "ca";
        if (UK_NAME.matcher(name).matches()) return "uk";
        if (BR_NAME.matcher(name).matches()) return "br";
        // Only Mexico or MX remain at this point, so the fallthrough is "mx".
        return "mx";
    }

    /**
     * Tries the country prefix, then an alpha-3 prefix, then an id suffix, then the fixed prefix
     * list, returning the first hit. An id suffix of "uk" or "gb" both give "uk".
     */
    static String guideCountry(String raw) {
        String prefix = country(raw);
        if (!prefix.isEmpty()) return prefix;
        Matcher triple = ISO3_PREFIX.matcher(raw == null ? "" : raw);
        if (triple.find()) {
            String code = ISO3_PREFIXES.get(triple.group(1));
            if (code != null) return code;
        }
        Matcher id = GUIDE_COUNTRY_ID.matcher(raw == null ? "" : raw);
        if (id.find()) {
            String code = id.group(1).toUpperCase(Locale.US);
            if (code.equals("UK") || ISO_COUNTRIES.contains(code)) {
                return code.equals("GB") || code.equals("UK") ? "uk" : code.toLowerCase(Locale.US);
            }
        }
        Matcher codeMatcher = GUIDE_COUNTRY_CODE.matcher(raw == null ? "" : raw);
        return codeMatcher.find() ? codeMatcher.group(1).toLowerCase(Locale.US) : "";
    }

    static String language(String raw) {
        Matcher m = GUIDE_LANGUAGE.matcher(raw == null ? "" : raw);
        if (!m.find()) return "";
        String lang = m.group(1).toLowerCase(Locale.US);
        if (lang.startsWith("en")) return "en";
        if (lang.startsWith("sp") || lang.equals("es")) return "es";
        if (lang.startsWith("fr")) return "fr";
        if (lang.startsWith("po") || lang.equals("pt")) return "pt";
        // Only German or "de" remain, so the fallthrough is "de".
        return "de";
    }

    /**
     * Adds guide-level country and language differences to conflict.
     */
    static boolean guideConflict(String left, String right) {
        String lc = guideCountry(left), rc = guideCountry(right);
        String ll = language(left), rl = language(right);
        return conflict(left, right)
                || (!lc.isEmpty() && !rc.isEmpty() && !lc.equals(rc))
                || (!ll.isEmpty() && !rl.isEmpty() && !ll.equals(rl));
    }

    static boolean conflict(String left, String right) {
        String lf = feed(left), rf = feed(right);
        String lc = country(left), rc = country(right);
        return (!lf.isEmpty() && !rf.isEmpty() && !lf.equals(rf))
                || (!lc.isEmpty() && !rc.isEmpty() && !lc.equals(rc));
    }

    /**
     * True only when the feeds do not disagree and both names carry different known countries from
     * the English-speaking list. For example, "US: News" and "CA: News" give true.
     */
    static boolean englishCountryOnly(String left, String right) {
        String lf = feed(left), rf = feed(right);
        if (!lf.isEmpty() && !rf.isEmpty() && !lf.equals(rf)) return false;
        String lc = country(left), rc = country(right);
        if (lc.isEmpty() || rc.isEmpty() || lc.equals(rc)) return false;
        List<String> english = Arrays.asList("us", "ca", "uk", "au", "ie", "nz");
        return english.contains(lc) && english.contains(rc);
    }

    static boolean sameMetadata(String left, String right) {
        return feed(left).equals(feed(right)) && country(left).equals(country(right));
    }
}
