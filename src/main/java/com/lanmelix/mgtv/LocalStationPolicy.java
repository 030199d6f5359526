/*
 * Decides whether a channel looks like a local broadcast and whether it may be included at first
 * for a chosen market. localCandidate looks for call signs, Chicago or Detroit network news names,
 * local-category words, and network affiliate words that lack a national qualifier.
 * initialEligible always admits channels that are not candidates. It admits a candidate only when
 * verifiedMarket ties every call sign in its EPG id to Atlanta and that matches the market.
 */
package com.lanmelix.mgtv;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LocalStationPolicy {
    private static final Set<String> ATLANTA = new HashSet<>(Arrays.asList(
            "WSB","WAGA","WGTV","WXIA","WPXA","WPCH","WPBA","WABE","WATL","WANF","WKTB","WUVG","WUPA"));
    private static final Pattern REGIONAL_NEWS = Pattern.compile(
            "(?i)\\b(?:NBC|CBS|ABC|FOX)\\s+(?:News\\s+)?(?:Chicago|Detroit)(?:\\s+News)?\\b");
    private static final Pattern LOCAL_CATEGORY = Pattern.compile(
            "(?i)\\b(?:local|locals|affiliate|affiliates|regional)\\b");
    /**
     * Captures W or K plus three capitals, or one of the listed short calls, optionally followed
     * by -TV/-DT/-CD and digits. The match must be bounded by a non-alphanumeric character or an
     * end, so "WSB-TV.us" yields WSB. Matching is case-sensitive.
     */
    private static final Pattern CALL = Pattern.compile(
            "(?:^|[^A-Za-z0-9])([WK][A-Z]{3}|WSB|WGN|WRC|KGO|KYW)(?:-?TV|-?DT|-?CD)?[0-9]*(?:$|[^A-Za-z0-9])");
    private static final Pattern AFFILIATE = Pattern.compile(
            "(?i)(?:^|[^a-z])(?:local|locals|affiliate|affiliates|abc|cbs|nbc|fox|pbs|cw|mynetworktv|telemundo|univision)(?:$|[^a-z])");
    private static final Pattern NATIONAL_QUALIFIER = Pattern.compile(
            "(?i)\\b(?:news|sports|business|nation|kids|network)\\b");

    /**
     * Returns "atlanta-ga" only if at least one call sign is found and every one is in ATLANTA.
     * For example, "WXIA.us" gives "atlanta-ga", "WGN.us" gives "", and an id with no call sign
     * gives "".
     */
    static String verifiedMarket(String epgId) {
        if (epgId == null) return "";
        Matcher m = CALL.matcher(epgId.toUpperCase(Locale.US));
        String found = "";
        while (m.find()) {
            String call = m.group(1).toUpperCase(Locale.US);
            if (ATLANTA.contains(call)) found = "atlanta-ga"; else return "";
        }
        return found;
    }

    static boolean localCandidate(String name, String epgId, String category) {
        String n = name == null ? "" : name, e = epgId == null ? "" : epgId, c = category == null ? "" : category;
        // Because && binds tighter than ||, NATIONAL_QUALIFIER vetoes only the affiliate test. So
        // "NBC Sports" is not a candidate, but a call sign or a "local" category still makes one.
        return hasCallsign(n) || hasCallsign(e.toUpperCase(Locale.US)) || REGIONAL_NEWS.matcher(n + " " + e).find()
                || LOCAL_CATEGORY.matcher(c).find() || AFFILIATE.matcher(n + " " + c).find() && !NATIONAL_QUALIFIER.matcher(n).find();
    }

    private static boolean hasCallsign(String text) {
        Matcher m=CALL.matcher(text);
        while(m.find()) if(!java.util.Arrays.asList("KIDS","WETV","KPOP").contains(m.group(1))) return true;
        return false;
    }

    static boolean initialEligible(String name, String epgId, String category, String market) {
        if (!localCandidate(name, epgId, category)) return true;
        String verified = verifiedMarket(epgId);
        return !verified.isEmpty() && verified.equals(market);
    }
}
