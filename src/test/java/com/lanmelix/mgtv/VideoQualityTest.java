/*
 * Checks how VideoQuality turns Media3 video formats into JSON rows and readable labels, and how
 * it judges whether this device can decode them. It also checks what VideoQuality reports about a
 * player's track settings. The decoder test registers its own codec with Robolectric's codec list,
 * so `support` answers from that list and not from real hardware. The player test builds a real
 * ExoPlayer and changes its track selection parameters between assertions.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoQualityTest {
    private static Format video(String mime, int width, int height, float fps) {
        return new Format.Builder().setSampleMimeType(mime).setWidth(width).setHeight(height)
                .setFrameRate(fps).setPeakBitrate(6_000_000).build();
    }

    @Test public void labelsNameTierRateAndCodec() throws Exception {
        // The height of 1088 and the rate of 59.94 fps are meant to land on the 1080p tier and "60
        // fps" in the label. The second argument comes back unchanged as "support".
        JSONObject hevc = VideoQuality.format(video(MimeTypes.VIDEO_H265, 1920, 1088, 59.94f), "x");
        assertEquals(6_000_000, hevc.getInt("bitrate"));
        assertEquals("x", hevc.getString("support"));
        assertEquals("1080p · 60 fps · HEVC", VideoQuality.label(hevc));
        // A row without a frame rate is expected to drop the fps part and keep only height and
        // codec.
        JSONObject plain = new JSONObject().put("height", 576).put("mime", MimeTypes.VIDEO_MPEG2);
        assertEquals("576p · MPEG-2", VideoQuality.label(plain));
        // A width without a height is not enough for a tier.
        assertEquals("Resolution unknown", VideoQuality.label(new JSONObject().put("width", 640)));

        // Four offers with the 720p 30 fps H.264 one listed twice. The expected string has three
        // entries, so duplicates collapse. Entries are ordered by height, then frame rate, highest
        // first, whatever order they were offered in.
        JSONArray offered = new JSONArray()
                .put(VideoQuality.format(video(MimeTypes.VIDEO_H264, 1280, 720, 30), ""))
                .put(hevc)
                .put(VideoQuality.format(video(MimeTypes.VIDEO_H264, 1280, 720, 30), ""))
                .put(VideoQuality.format(video(MimeTypes.VIDEO_H264, 1280, 720, 60), ""));
        assertEquals("1080p · 60 fps · HEVC, 720p · 60 fps · H.264, 720p · 30 fps · H.264",
                VideoQuality.choices(offered));

        assertEquals("H.264", NowPlayingLine.codec("video/avc"));
        // An unknown subtype is expected to come back upper-cased, without the "video/" prefix.
        assertEquals("X-FOO", NowPlayingLine.codec("video/x-foo"));
        assertEquals("", NowPlayingLine.codec(null));
    }

    @Test public void supportFollowsThisDevicesDecoders() {
        MediaFormat limits = new MediaFormat();
        limits.setString(MediaFormat.KEY_MIME, MimeTypes.VIDEO_H264);
        limits.setString("size-range", "64x64-1920x1088");
        limits.setString("frame-rate-range", "1-60");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        // The only decoder registered is this one: AVC up to 1920x1088 at 1–60 fps, High profile
        // at level 4.2. Every verdict below is judged against it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.avc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(limits).setIsEncoder(false)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        assertEquals(VideoQuality.SUPPORTED, VideoQuality.support(video(MimeTypes.VIDEO_H264, 1920, 1080, 30)));
        // 3840x2160 is outside the decoder's size range, so the MIME type is supported but the
        // stream is too demanding.
        assertEquals(VideoQuality.TOO_DEMANDING, VideoQuality.support(video(MimeTypes.VIDEO_H264, 3840, 2160, 30)));
        // No HEVC decoder was registered, so HEVC has no decoder at all.
        assertEquals(VideoQuality.NO_DECODER, VideoQuality.support(video(MimeTypes.VIDEO_H265, 1920, 1080, 30)));
        // A Format with no MIME type or size gives no basis for a verdict.
        assertEquals(VideoQuality.UNKNOWN, VideoQuality.support(new Format.Builder().build()));
    }

    @Test public void selectionReasonReadsThePlayersSettings() {
        ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        try {
            assertEquals("No video format known yet", VideoQuality.selectionReason(player));
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setMaxVideoSize(1280, 720).build());
            // With no video format known yet, the reason is expected to come from the max video
            // size the settings hold.
            assertEquals("Automatic, up to 720p", VideoQuality.selectionReason(player));
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build());
            // The max size set above is still in the parameters, but a disabled video track type
            // is expected to take precedence.
            assertEquals("Video turned off", VideoQuality.selectionReason(player));
            // A player with no media item has no current tracks, so the track list is empty.
            assertFalse(VideoQuality.tracks(player.getCurrentTracks()).length() > 0);
        } finally {
            // Releasing in finally frees the player even when an assertion above fails.
            player.release();
        }
    }
}
