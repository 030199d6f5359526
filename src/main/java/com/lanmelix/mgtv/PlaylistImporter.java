package com.lanmelix.mgtv;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Reads an M3U playlist into the live channels of an imported source. */
final class PlaylistImporter {
    /** Live channels kept from one playlist. Further ones are only counted in overLimit. */
    static final int MAX_CHANNELS = 5000;
    static final int MAX_CHARS = 32 * 1024 * 1024;

    /** One channel. Text fields are never null; a missing value is "". */
    static final class Entry {
        String id = "", name = "", guideName = "", url = "", epgId = "", logo = "", group = "",
                number = "", region = "", feed = "", country = "", language = "";
        boolean hls;
        /** Request headers the playlist gives for this stream; empty when none. */
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    static final class Result {
        final List<Entry> entries = new ArrayList<>();
        /** Entries without a usable HTTP(S) address. */
        int skipped;
        /** Live channels past MAX_CHANNELS. */
        int overLimit;
        /** Movie and series entries, which are not channels. */
        int vodSkipped;
        /** The guide address the playlist header names, as written (it may be relative). */
        String guideHint = "";
    }

    /** Header names as HTTP allows them. */
    private static final String TOKEN = "[!#$%&'*+.^_`|~0-9A-Za-z-]+";

    private PlaylistImporter() {}

    /**
     * Accepts an extended M3U (#EXTM3U) or a plain list of addresses. base is the address the
     * playlist was read from ("" for a file); relative stream and logo addresses resolve
     * against it. Ids are "import:&lt;sourceId&gt;:&lt;n&gt;" in playlist order; reconcile later
     * carries earlier ids over.
     */
    static Result parse(String m3u, String sourceId, String base) throws IOException {
        if (m3u.length() > MAX_CHARS) throw new IOException("Playlist exceeds the import limit.");
        String text = m3u.replace("\uFEFF", "");
        if (!text.trim().startsWith("#EXTM3U") && !SourceInput.plainPlaylist(text))
            throw new IOException("This is not an M3U playlist.");
        Result result = new Result();
        Map<String, String> attributes = new LinkedHashMap<>();
        Map<String, String> headers = new LinkedHashMap<>();
        String title = "", extgrp = "";
        for (String raw : text.split("\r?\n|\r")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTM3U")) {
                Map<String, String> header = new LinkedHashMap<>();
                attributes(line.substring(7), header);
                // The first address of the first attribute present; several may be listed.
                for (String key : new String[] {"url-tvg", "x-tvg-url", "tvg-url"}) {
                    for (String address : value(header, key, "").split(",")) {
                        if (result.guideHint.isEmpty() && !address.trim().isEmpty()) result.guideHint = address.trim();
                    }
                }
            } else if (line.startsWith("#EXTINF:")) {
                attributes.clear();
                int comma = attributes(line.substring(8), attributes);
                title = comma < 0 ? "" : line.substring(8 + comma + 1).trim();
            } else if (line.startsWith("#EXTGRP:")) {
                extgrp = line.substring(8).trim();
            } else if (line.startsWith("#EXTVLCOPT:")) {
                vlcOption(line.substring(11).trim(), headers);
            } else if (line.startsWith("#KODIPROP:")) {
                String property = line.substring(10).trim();
                int equals = property.indexOf('=');
                String name = equals < 0 ? property : property.substring(0, equals);
                if (name.equals("inputstream.adaptive.stream_headers")
                        || name.equals("inputstream.adaptive.manifest_headers"))
                    headerList(property.substring(equals + 1), headers);
            } else if (!line.startsWith("#")) {
                add(result, line, sourceId, base, attributes, title, extgrp, headers);
                // Tags belong to the one address that follows them.
                attributes.clear();
                headers.clear();
                title = "";
                extgrp = "";
            }
        }
        return result;
    }

    private static void add(Result result, String line, String sourceId, String base,
                            Map<String, String> attributes, String title, String extgrp,
                            Map<String, String> tagHeaders) {
        if (vod(line)) { result.vodSkipped++; return; }
        Map<String, String> headers = new LinkedHashMap<>(tagHeaders);
        String address = line;
        // Kodi style: "address|User-Agent=x&Referer=y".
        int pipe = address.indexOf('|');
        if (pipe >= 0) {
            headerList(address.substring(pipe + 1), headers);
            address = address.substring(0, pipe).trim();
        }
        String url = resolve(base, address);
        if (url.isEmpty()) { result.skipped++; return; }
        if (result.entries.size() >= MAX_CHANNELS) { result.overLimit++; return; }
        Entry entry = new Entry();
        entry.id = "import:" + sourceId + ":" + (result.entries.size() + 1);
        String guideName = value(attributes, "tvg-name", "").trim();
        entry.name = !title.isEmpty() ? title
                : !guideName.isEmpty() ? guideName : "Channel " + (result.entries.size() + 1);
        entry.guideName = guideName.isEmpty() ? entry.name : guideName;
        entry.url = url;
        entry.epgId = value(attributes, "tvg-id", "").trim();
        entry.logo = resolve(base, value(attributes, "tvg-logo", value(attributes, "logo", "")).trim());
        entry.group = value(attributes, "group-title", extgrp).trim();
        entry.number = value(attributes, "tvg-chno", value(attributes, "channel-number", "")).trim();
        entry.region = value(attributes, "tvg-region", "").trim();
        entry.feed = StationFeedIdentity.feed(entry.name);
        String country = first(value(attributes, "tvg-country", ""));
        if (country.equals("gb")) country = "uk";
        if (country.isEmpty()) country = StationFeedIdentity.guideCountry(entry.name);
        if (country.isEmpty()) country = StationFeedIdentity.guideCountry(entry.epgId);
        entry.country = country;
        // A named language reads as the code the name hints give ("English" is "en").
        String language = first(value(attributes, "tvg-language", ""));
        String code = StationFeedIdentity.language("language=" + language);
        entry.language = !code.isEmpty() ? code : language.isEmpty() ? StationFeedIdentity.language(entry.name) : language;
        entry.hls = path(url).toLowerCase(Locale.ROOT).endsWith(".m3u8");
        entry.headers.putAll(headers);
        result.entries.add(entry);
    }

    /** A single stream added by its address. */
    static Entry direct(String sourceId, String name, String url) {
        Entry entry = new Entry();
        entry.id = "import:" + sourceId + ":1";
        entry.name = name;
        entry.guideName = name;
        entry.url = url;
        entry.feed = StationFeedIdentity.feed(name);
        entry.country = StationFeedIdentity.guideCountry(name);
        entry.language = StationFeedIdentity.language(name);
        entry.hls = path(url).toLowerCase(Locale.ROOT).endsWith(".m3u8");
        return entry;
    }

    /**
     * Gives each channel the id it had before the refresh when an earlier channel still matches
     * it, so favourites, lineup and guide fixes stay with it. Matches are tried by name and guide
     * id together, then by name alone, then by guide id alone; every match also needs the same
     * country, region and feed, and each earlier channel is used once, in order. A channel with
     * no match keeps its new id unless an earlier channel had it; then it gets a number after
     * every number in use.
     */
    static void reconcile(List<Entry> entries, List<Entry> previous) {
        String[] kept = new String[entries.size()];
        boolean[] used = new boolean[previous.size()];
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < entries.size(); i++) {
                if (kept[i] != null) continue;
                for (int j = 0; j < previous.size(); j++) {
                    if (!used[j] && same(entries.get(i), previous.get(j), pass)) {
                        kept[i] = previous.get(j).id;
                        used[j] = true;
                        break;
                    }
                }
            }
        }
        Set<String> taken = new HashSet<>();
        for (Entry old : previous) taken.add(old.id);
        long next = 1;
        for (Entry entry : entries) next = Math.max(next, number(entry.id) + 1);
        for (Entry entry : previous) next = Math.max(next, number(entry.id) + 1);
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (kept[i] != null) entry.id = kept[i];
            else if (taken.contains(entry.id)) entry.id = entry.id.substring(0, entry.id.lastIndexOf(':') + 1) + next++;
        }
    }

    private static boolean same(Entry fresh, Entry old, int pass) {
        if (!fresh.country.equals(old.country) || !fresh.region.equals(old.region)
                || !fresh.feed.equals(old.feed)) return false;
        boolean name = !fresh.name.isEmpty() && key(fresh.name).equals(key(old.name));
        boolean guide = !fresh.epgId.isEmpty() && fresh.epgId.equals(old.epgId);
        switch (pass) {
            case 0: return name && fresh.epgId.equals(old.epgId);
            case 1: return name;
            default: return guide;
        }
    }

    private static String key(String name) {
        return name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /** The number after an id's last ':', or 0. */
    private static long number(String id) {
        String tail = id.substring(id.lastIndexOf(':') + 1);
        return tail.matches("[0-9]{1,15}") ? Long.parseLong(tail) : 0;
    }

    /**
     * Movie and series entries: the provider's /movie/ and /series/ addresses, and addresses of
     * video files.
     */
    static boolean vod(String urlLine) {
        String address = urlLine.trim();
        int pipe = address.indexOf('|');
        if (pipe >= 0) address = address.substring(0, pipe);
        String path = path(address).toLowerCase(Locale.ROOT);
        return path.contains("/movie/") || path.contains("/series/")
                || path.matches(".*\\.(mp4|mkv|avi|mov|m4v|wmv)");
    }

    /** The value for key, or fallback when it is missing or blank. */
    static String value(Map<String, String> values, String key, String fallback) {
        String value = values.get(key);
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * Reads key="value" pairs (quotes optional) into out, keys lowercased. Returns the index of
     * the comma that starts the title, or -1 when there is none.
     */
    private static int attributes(String text, Map<String, String> out) {
        int i = 0, n = text.length();
        // An #EXTINF line starts with its duration, which is not an attribute.
        while (i < n && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != ',') {
            if (text.charAt(i) == '=') { i = 0; break; }
            i++;
        }
        while (i < n) {
            char c = text.charAt(i);
            if (c == ',') return i;
            if (Character.isWhitespace(c)) { i++; continue; }
            int start = i;
            while (i < n && text.charAt(i) != '=' && text.charAt(i) != ','
                    && !Character.isWhitespace(text.charAt(i))) i++;
            String key = text.substring(start, i).toLowerCase(Locale.ROOT);
            if (i >= n || text.charAt(i) != '=') continue;
            i++;
            String value;
            if (i < n && (text.charAt(i) == '"' || text.charAt(i) == '\'')) {
                char quote = text.charAt(i);
                int end = text.indexOf(quote, i + 1);
                if (end < 0) end = n;
                value = text.substring(i + 1, end);
                i = Math.min(n, end + 1);
            } else {
                start = i;
                while (i < n && text.charAt(i) != ',' && !Character.isWhitespace(text.charAt(i))) i++;
                value = text.substring(start, i);
            }
            if (!key.isEmpty()) out.put(key, value.trim());
        }
        return -1;
    }

    /** VLC's http-user-agent, http-referrer (or http-referer) and http-origin options. */
    private static void vlcOption(String option, Map<String, String> headers) {
        int equals = option.indexOf('=');
        if (equals < 0) return;
        String name = option.substring(0, equals).trim().toLowerCase(Locale.ROOT);
        String value = option.substring(equals + 1).trim();
        switch (name) {
            case "http-user-agent": header(headers, "User-Agent", value); break;
            case "http-referrer":
            case "http-referer": header(headers, "Referer", value); break;
            case "http-origin": header(headers, "Origin", value); break;
            default: break;
        }
    }

    /** "Name=value&Name2=value2", values URL-encoded or plain. */
    private static void headerList(String list, Map<String, String> headers) {
        for (String pair : list.split("&")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) continue;
            String value = pair.substring(equals + 1);
            try { value = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8"); }
            catch (Exception keepAsWritten) { }
            header(headers, pair.substring(0, equals).trim(), value.trim());
        }
    }

    /** Only a valid header name with a value on one line is kept. */
    private static void header(Map<String, String> headers, String name, String value) {
        if (name.matches(TOKEN) && !value.isEmpty() && value.indexOf('\r') < 0 && value.indexOf('\n') < 0)
            headers.put(name, value);
    }

    /** The first of a ";" or "," separated attribute list, lowercased. */
    private static String first(String list) {
        return list.split("[;,]", 2)[0].trim().toLowerCase(Locale.ROOT);
    }

    /** An HTTP(S) address, resolved against base when relative, or "" when there is none. */
    private static String resolve(String base, String address) {
        if (address.isEmpty()) return "";
        try {
            URI uri = new URI(address);
            if (!uri.isAbsolute() && base != null && !base.isEmpty()) uri = new URI(base).resolve(uri);
            return SourceInput.http(uri.toString()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String path(String address) {
        try {
            String path = new URI(address.trim()).getPath();
            return path == null ? "" : path;
        } catch (Exception e) {
            int end = address.length();
            for (char stop : new char[] {'?', '#'}) if (address.indexOf(stop) >= 0) end = Math.min(end, address.indexOf(stop));
            return address.substring(0, end);
        }
    }
}
