/*
 * Unit tests of PlaylistImporter's static API, with no Android runner. parse turns M3U text, or a
 * bare list of addresses, into a Result that holds the kept entries, the guide hint and counters
 * for skipped, VOD and over-limit lines. vod and value are checked on their own. reconcile is
 * given fresh entries and the previous import and must carry earlier ids over. The entry helper
 * builds bare entries for the reconcile cases.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PlaylistImporterTest {
    /**
     * Relative addresses resolve against this playlist address: "live/cnn.m3u8" lands under
     * /lists/, and "/logos/cnn.png" lands at the host root with the port kept.
     */
    private static final String BASE = "http://provider.test:8080/lists/all.m3u";

    @Test public void readsAttributesHeadersAndIds() throws Exception {
        // The text opens with a byte order mark and a header listing two guide addresses. It then
        // holds five items: a fully tagged HLS channel with VLC options, a channel with a group
        // tag, Kodi headers and a pipe suffix, a plain channel, a movie address and an rtmp
        // address.
        String m3u = "\uFEFF#EXTM3U url-tvg=\"http://provider.test/guide.xml,http://other.test/g.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"cnn.us\" tvg-name=\"CNN US\" tvg-logo=\"/logos/cnn.png\" group-title=\"News, US\" tvg-chno=\"202\" tvg-country=\"US;CA\" tvg-language=\"English\",CNN, Live\n"
                + "#EXTVLCOPT:http-user-agent=Box/1.0\n"
                + "#EXTVLCOPT:http-referrer=http://provider.test/\n"
                + "live/cnn.m3u8\n"
                + "#EXTINF:-1,Fox West\n"
                + "#EXTGRP:Locals\n"
                + "#KODIPROP:inputstream.adaptive.stream_headers=Origin=http%3A%2F%2Fa.test&X-Token=1+2\n"
                + "http://cdn.test/fox.ts|Referer=http://b.test/\n"
                + "#EXTINF:-1 tvg-id=\"bbc.uk\",BBC One\n"
                + "http://cdn.test/bbc.ts\n"
                + "#EXTINF:-1,Some Movie\n"
                + "http://provider.test:8080/movie/u/p/55.mkv\n"
                + "#EXTINF:-1,Radio\n"
                + "rtmp://cdn.test/radio\n";
        PlaylistImporter.Result result = PlaylistImporter.parse(m3u, "src", BASE);

        // Only the first of the comma-separated url-tvg addresses becomes the guide hint.
        assertEquals("http://provider.test/guide.xml", result.guideHint);
        // The .mkv address under /movie/ is counted as VOD and the rtmp address as skipped, which
        // leaves three entries.
        assertEquals(1, result.vodSkipped);
        assertEquals(1, result.skipped);
        assertEquals(3, result.entries.size());

        PlaylistImporter.Entry cnn = result.entries.get(0);
        // Ids take the form "import:" + source + ":" + the entry's 1-based position among kept
        // entries, so the skipped lines use up no numbers.
        assertEquals("import:src:1", cnn.id);
        // The name is everything after the comma that follows the attributes. Commas inside quoted
        // attributes such as group-title, and inside the name itself, are kept.
        assertEquals("CNN, Live", cnn.name);
        assertEquals("CNN US", cnn.guideName);
        assertEquals("cnn.us", cnn.epgId);
        assertEquals("http://provider.test:8080/lists/live/cnn.m3u8", cnn.url);
        assertEquals("http://provider.test:8080/logos/cnn.png", cnn.logo);
        assertEquals("News, US", cnn.group);
        assertEquals("202", cnn.number);
        // "US;CA" gives its first code in lower case, and the language name "English" becomes the
        // code "en".
        assertEquals("us", cnn.country);
        assertEquals("en", cnn.language);
        assertTrue(cnn.hls);
        // The VLC options http-user-agent and http-referrer come out as the HTTP header names
        // User-Agent and Referer.
        assertEquals(Map.of("User-Agent", "Box/1.0", "Referer", "http://provider.test/"), cnn.headers);

        PlaylistImporter.Entry fox = result.entries.get(1);
        assertEquals("import:src:2", fox.id);
        // With no tvg-name, the guide name falls back to the display name.
        assertEquals("Fox West", fox.guideName);
        assertEquals("Locals", fox.group);
        // The feed "west" is taken from the channel name; this entry has no tvg-id to supply one.
        assertEquals("west", fox.feed);
        // The pipe and the header text after it are removed from the stored URL.
        assertEquals("http://cdn.test/fox.ts", fox.url);
        assertFalse(fox.hls);
        // Tag headers belong to the next address only; the pipe adds its own.
        assertEquals(Map.of("Origin", "http://a.test", "X-Token", "1+2", "Referer", "http://b.test/"), fox.headers);

        PlaylistImporter.Entry bbc = result.entries.get(2);
        assertEquals("import:src:3", bbc.id);
        // With no tvg-country, the country comes from the suffix of the tvg-id "bbc.uk".
        assertEquals("uk", bbc.country);
        assertTrue(bbc.headers.isEmpty());
    }

    @Test public void capsChannelsAndRefusesWhatIsNoPlaylist() throws Exception {
        StringBuilder plain = new StringBuilder();
        // The loop runs from 0 to MAX_CHANNELS inclusive, so it writes one address more than the
        // cap, and there is no #EXTM3U header.
        for (int i = 0; i <= PlaylistImporter.MAX_CHANNELS; i++) plain.append("http://cdn.test/").append(i).append(".ts\n");
        PlaylistImporter.Result result = PlaylistImporter.parse(plain.toString(), "s", "");
        assertEquals(PlaylistImporter.MAX_CHANNELS, result.entries.size());
        // Lines past the cap are counted, not silently dropped.
        assertEquals(1, result.overLimit);
        // Untagged addresses are named "Channel " plus their 1-based position.
        assertEquals("Channel 1", result.entries.get(0).name);
        try {
            // Text that is not a playlist, here XML, fails with IOException rather than giving an
            // empty result.
            PlaylistImporter.parse("<tv></tv>", "s", "");
            fail();
        } catch (IOException expected) { }
    }

    @Test public void vodAndValue() {
        assertTrue(PlaylistImporter.vod("http://p.test/series/u/p/9.mp4"));
        // The extension check ignores case and looks at the path before any pipe suffix.
        assertTrue(PlaylistImporter.vod("http://p.test/films/a.MKV|User-Agent=x"));
        assertFalse(PlaylistImporter.vod("http://p.test/live/u/p/9.ts"));
        // A value that holds only a blank counts as missing, so the fallback is returned.
        assertEquals("x", PlaylistImporter.value(Map.of("k", " "), "k", "x"));
        assertEquals("v", PlaylistImporter.value(Map.of("k", "v"), "k", "x"));
    }

    /**
     * The expected ids trace reconcile's matching. The entry with the same guide id keeps 7.
     * "espn" matches "ESPN" by name, ignoring case, once the guide id has changed. "Fox East"
     * shares fox.us but has another feed, so it gets no earlier id.
     */
    @Test public void reconcileKeepsEarlierIds() {
        List<PlaylistImporter.Entry> previous = Arrays.asList(
                entry("import:s:7", "CNN", "cnn.us"),
                entry("import:s:3", "ESPN", "espn.old"),
                entry("import:s:9", "Fox West", "fox.us"),
                entry("import:s:4", "Dropped", ""));
        List<PlaylistImporter.Entry> fresh = new ArrayList<>(Arrays.asList(
                entry("import:s:1", "CNN HD", "cnn.us"),   // renamed: guide id
                entry("import:s:2", "espn", "espn.new"),   // new guide id: name
                entry("import:s:3", "Fox East", "fox.us"), // other feed: new channel
                entry("import:s:4", "New", "")));
        // entry() leaves feed unset. The Fox East and Fox West case depends on feeds taken from
        // the names, so both lists get them here.
        for (PlaylistImporter.Entry e : fresh) e.feed = StationFeedIdentity.feed(e.name);
        for (PlaylistImporter.Entry e : previous) e.feed = StationFeedIdentity.feed(e.name);
        // The fresh list is changed in place; that is why it is an ArrayList copy.
        PlaylistImporter.reconcile(fresh, previous);
        assertEquals("import:s:7", fresh.get(0).id);
        assertEquals("import:s:3", fresh.get(1).id);
        // Ids earlier channels had are never handed to other channels.
        assertEquals("import:s:10", fresh.get(2).id);
        assertEquals("import:s:11", fresh.get(3).id);

        List<PlaylistImporter.Entry> twins = new ArrayList<>(Arrays.asList(
                entry("import:s:1", "CNN", "cnn.us"), entry("import:s:2", "CNN", "cnn.us")));
        // Two identical channels on each side pair off in order, one earlier id each, instead of
        // both taking the first match.
        PlaylistImporter.reconcile(twins, Arrays.asList(
                entry("import:s:5", "CNN", "cnn.us"), entry("import:s:6", "CNN", "cnn.us")));
        assertEquals("import:s:5", twins.get(0).id);
        assertEquals("import:s:6", twins.get(1).id);

        List<PlaylistImporter.Entry> first = new ArrayList<>(Collections.singletonList(entry("import:s:1", "A", "")));
        // With no earlier import, the fresh ids are left as parsed.
        PlaylistImporter.reconcile(first, Collections.emptyList());
        assertEquals("import:s:1", first.get(0).id);
    }

    /**
     * Only id, name and epgId are set. All other fields, feed included, keep their defaults.
     */
    private static PlaylistImporter.Entry entry(String id, String name, String epgId) {
        PlaylistImporter.Entry entry = new PlaylistImporter.Entry();
        entry.id = id;
        entry.name = name;
        entry.epgId = epgId;
        return entry;
    }
}
