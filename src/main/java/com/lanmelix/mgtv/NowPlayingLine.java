package com.lanmelix.mgtv;

import androidx.media3.common.MimeTypes;

import java.util.Locale;

/** Short names for what is playing. */
final class NowPlayingLine {
    private NowPlayingLine() {}

    /**
     * The short codec name for a video MIME type, such as "H.264" for video/avc. An unknown type
     * shows its subtype in capitals ("video/x-foo" gives "X-FOO"); null or an empty type gives "".
     */
    static String codec(String mime) {
        if (mime == null) return "";
        String type = mime.trim().toLowerCase(Locale.US);
        switch (type) {
            case "": return "";
            case MimeTypes.VIDEO_H264: return "H.264";
            case MimeTypes.VIDEO_H265: return "HEVC";
            case MimeTypes.VIDEO_MV_HEVC: return "MV-HEVC";
            case MimeTypes.VIDEO_MPEG2: return "MPEG-2";
            case MimeTypes.VIDEO_MPEG: return "MPEG-1";
            case MimeTypes.VIDEO_MP4V: return "MPEG-4";
            case MimeTypes.VIDEO_H263: return "H.263";
            case MimeTypes.VIDEO_AV1: return "AV1";
            case MimeTypes.VIDEO_VP9: return "VP9";
            case MimeTypes.VIDEO_VP8: return "VP8";
            case MimeTypes.VIDEO_VC1: return "VC-1";
            case MimeTypes.VIDEO_DOLBY_VISION: return "Dolby Vision";
            default:
                return type.substring(type.indexOf('/') + 1).toUpperCase(Locale.US);
        }
    }
}
