/*
 * Picks logo URLs for a channel and makes fallback initials, caching both results in LRU maps
 * capped at 1024 entries. candidates returns an ordered list without duplicates. The provider URL
 * comes first if it is http(s) and brand-compatible. The guide URL follows when it is http(s),
 * brand-compatible and GuideMatcher matches this station to the channel. For "lifetime movie
 * network" the confirmed guide URL is placed first. initials returns a short uppercase label for
 * logos drawn as text.
 */
package com.lanmelix.mgtv;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LogoSources {
    private static final int KEEP = 1024;
    /**
     * This access-ordered map removes the least recently used entry once it holds more than 1024.
     * Even get changes the order, so every access goes through a synchronized block.
     */
    private static final Map<String, Boolean> BRAND = new LinkedHashMap<String, Boolean>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> e) { return size() > KEEP; }
    };
    private static final Map<String, String> INITIALS = new LinkedHashMap<String, String>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > KEEP; }
    };

    static List<String> candidates(String provider, GuideMatcher.Channel channel, GuideMatcher.Station station, String guide) {
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        // The null checks on station and channel come after brandCompatible because that call
        // guards channel itself. A null guide makes http return false.
        boolean confirmed = http(guide) && brandCompatible(channel == null ? "" : channel.name, guide)
                && station != null && channel != null && station.id.equals(GuideMatcher.match(channel, Collections.singletonList(station)));
        // LinkedHashSet keeps insertion order, so adding the guide URL again at the end leaves it
        // in first place.
        if (confirmed && GuideMatcher.normalizeName(channel.name).equals("lifetime movie network")) urls.add(guide.trim());
        if (http(provider) && brandCompatible(channel != null ? channel.name : "", provider)) urls.add(provider.trim());
        if (confirmed) urls.add(guide.trim());
        return new ArrayList<>(urls);
    }

    static boolean brandCompatible(String name, String url) {
        String key = (name == null ? "" : name) + "\n" + (url == null ? "" : url);
        // The lookup and the store are locked separately, and the computation runs outside both
        // locks.
        synchronized (BRAND) { Boolean known = BRAND.get(key); if (known != null) return known; }
        boolean result = brandCompatibleNow(name, url);
        synchronized (BRAND) { BRAND.put(key, result); }
        return result;
    }

    private static boolean brandCompatibleNow(String name, String url) {
        String n = GuideMatcher.normalizeName(name), u = url == null ? "" : url.toLowerCase(java.util.Locale.US);
        boolean lmn = n.equals("lmn") || n.equals("llm") || n.contains("lifetime movie");
        // A URL counts as an LMN logo if it has an "lmn" segment between /, _, . or - or a
        // "lifetime movie" spelling. Two rules follow: an LMN channel rejects a "lifetime" URL
        // without that marker, and a channel named "lifetime" rejects an LMN logo.
        boolean logoLmn = u.matches(".*(?:^|[/_.-])lmn(?:[/_.-]|$).*") || u.contains("lifetime-movie") || u.contains("lifetime_movie")
                || u.contains("lifetimemovie") || u.contains("lifetime%20movie");
        if (lmn && u.contains("lifetime") && !logoLmn) return false;
        return !n.equals("lifetime") || !logoLmn;
    }

    static boolean http(String value) {
        // Accepts only http or https URIs that have a host; a null, malformed or relative value
        // returns false.
        try { URI uri = new URI(value.trim()); return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null; }
        catch (Exception e) { return false; }
    }

    static String initials(String name) {
        // A null or blank name returns "TV" without being cached.
        if (name == null || name.trim().isEmpty()) return "TV";
        synchronized (INITIALS) { String known = INITIALS.get(name); if (known != null) return known; }
        String result = initialsNow(name);
        synchronized (INITIALS) { INITIALS.put(name, result); }
        return result;
    }

    private static String initialsNow(String name) {
        // A name that GuideMatcher identifies as WUPA is labelled CBS.
        if (!GuideMatcher.knownAtlantaCallsign(name).isEmpty()
                && GuideMatcher.knownAtlantaCallsign(name).equals("WUPA")) return "CBS";
        if (GuideMatcher.normalizeName(name).equals("golf")) return "GOLF";
        if (GuideMatcher.cleanName(name).matches("(?i)^CBS(?:\\s|$).*")) return "CBS";
        // For names that reach this step, one word of up to four characters is kept whole, a
        // longer word gives its first code point, and two or more words give the first code points
        // of the first and last words. For example, "ESPN" stays ESPN and "Food Network" becomes
        // FN. Taking whole code points keeps surrogate pairs intact.
        String[] words = name.trim().split("\\s+");
        String label = words.length == 1 ? (words[0].length() <= 4 ? words[0] : words[0].substring(0, words[0].offsetByCodePoints(0, 1)))
                : words[0].substring(0, words[0].offsetByCodePoints(0, 1)) + words[words.length - 1].substring(0, words[words.length - 1].offsetByCodePoints(0, 1));
        return label.toUpperCase(java.util.Locale.US);
    }
}
