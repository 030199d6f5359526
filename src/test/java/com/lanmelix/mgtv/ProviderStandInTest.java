/*
 * Fetches from the StandIn provider, shared across the class through a ClassRule, and feeds the
 * answers to the app's own parsers. The XMLTV guide must give twelve stations, each with a
 * programme covering the current time. The catch-up address must return data starting with the
 * MPEG-TS sync byte 0x47. The HLS playlist made from a live TS address must list six segments,
 * with the fifth also starting with 0x47.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.common.util.UriUtil;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The provider stand-in (stubs/standin) answers in the forms the app's own parsers read. */
@RunWith(RobolectricTestRunner.class)
public class ProviderStandInTest {
    @ClassRule public static final StandIn provider = new StandIn();

    @Test public void guideParsesWithSomethingOnEveryChannel() throws Exception {
        // One clock reading is used both to parse and to test coverage, so a programme boundary
        // cannot fall between the two.
        long now = System.currentTimeMillis();
        XmltvImporter.Result guide;
        try (InputStream in = new URL(provider.base + "/xmltv.php?username=demo&password=demo-pass").openStream()) {
            guide = XmltvImporter.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), now);
        }
        assertEquals(12, guide.stations.size());
        for (String station : guide.stations.keySet()) {
            assertTrue(station, guide.programmes.stream()
                    .anyMatch(p -> p.channel.equals(station) && p.start <= now && now < p.stop));
        }
    }

    @Test public void catchupAndHlsAddressesPlay() throws Exception {
        long hourAgo = System.currentTimeMillis() - 3_600_000;
        // The catch-up window starts an hour ago and lasts 1_800_000 ms, half an hour, given in
        // UTC.
        assertEquals(0x47, firstByte(CatchupIndex.address(provider.base, "demo", "demo-pass", "101", hourAgo,
                CatchupIndex.minutes(hourAgo, hourAgo + 1_800_000), "UTC")));
        String hls = LiveHlsPreference.toHls(provider.live("101", "ts"));
        HlsMediaPlaylist playlist;
        try (InputStream in = new URL(hls).openStream()) {
            playlist = (HlsMediaPlaylist) new HlsPlaylistParser().parse(Uri.parse(hls), in);
        }
        assertEquals(6, playlist.segments.size());
        // Segment URLs are resolved against the playlist's base URI, since they may be relative.
        assertEquals(0x47, firstByte(UriUtil.resolve(playlist.baseUri, playlist.segments.get(4).url)));
    }

    private static int firstByte(String url) throws Exception {
        // Only the first byte is read; disconnect sits in finally so the connection is dropped
        // even when reading throws.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.read();
        } finally {
            c.disconnect();
        }
    }
}
