/*
 * Decides whether a URL-style locator's host is tmdb.org, themoviedb.org or a subdomain of either,
 * and allowed turns such locators and null into an empty string. The host is the text after "://",
 * cut at the first '/', '?', '#' or ':' and after any user-info ending in '@'.
 */
package com.lanmelix.mgtv;

import java.util.Locale;

/** Rejects locators whose host belongs to TMDB. */
final class TmdbGuard {
    private TmdbGuard() {}

    static boolean tmdb(String locator) {
        if (locator == null) return false;
        String lowercase = locator.trim().toLowerCase(Locale.US);
        int scheme = lowercase.indexOf("://");
        // A locator without "://" is never treated as a TMDB host.
        if (scheme < 0) return false;
        String authority = lowercase.substring(scheme + 3);
        int end = authority.length();
        for (char delimiter : new char[] {'/', '?', '#', ':'}) {
            int index = authority.indexOf(delimiter);
            if (index >= 0 && index < end) end = index;
        }
        authority = authority.substring(0, end);
        // Only the part after the last '@' is the host, so a user-info prefix naming a blocked
        // domain does not by itself cause a match.
        if (authority.contains("@")) authority = authority.substring(authority.lastIndexOf('@') + 1);
        return authority.equals("tmdb.org") || authority.endsWith(".tmdb.org")
                || authority.equals("themoviedb.org") || authority.endsWith(".themoviedb.org");
    }

    static String allowed(String locator) {
        return tmdb(locator) || locator == null ? "" : locator;
    }

    static String id(String locator) {
        return "";
    }
}
