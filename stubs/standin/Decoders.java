/*
 * The TV's decoders, for the stand-in and the tests: Robolectric has no media codecs of its own, so
 * its MediaCodec shadows get an H.264 and an AAC decoder. Video buffers pass through unchanged (the
 * renderer counts them as frames); audio decodes to silence. media3's extractors, renderers and
 * the app's policies run for real on top of them. Not part of the app.
 */
package standin;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class Decoders {
    private Decoders() {}

    /** Adds the decoders; Robolectric resets them between tests, so each test calls this. */
    public static void install() {
        add("standin.h264.decoder", "video/avc", false);
        add("standin.aac.decoder", "audio/mp4a-latm", true);
    }

    private static void add(String name, String mime, boolean audio) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        if (!audio) {
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
            capabilities.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                    .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name).setIsEncoder(false).setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(200_000, 200_000, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            if (!audio) out.put(bytes);
        }));
    }
}
