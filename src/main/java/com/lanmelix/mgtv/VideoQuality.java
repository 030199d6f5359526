package com.lanmelix.mgtv;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes video formats as JSON (width, height, fps, mime, codecs, bitrate, support) and as the
 * short labels the quality catalog and the stream info page show.
 */
final class VideoQuality {
    static final String SUPPORTED = "Supported on this device";
    static final String TOO_DEMANDING = "Too demanding for this device";
    static final String NO_DECODER = "No decoder on this device";
    static final String PROTECTED = "Protected: not playable here";
    static final String UNKNOWN = "Support unknown";

    private VideoQuality() {}

    /**
     * Every video track the player knows, each with the player's own verdict on whether this
     * device can play it and whether it is the one selected.
     */
    static JSONArray tracks(Tracks tracks) {
        JSONArray result = new JSONArray();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                JSONObject format = format(group.getTrackFormat(i), support(group.getTrackSupport(i)));
                try {
                    format.put("selected", group.isTrackSelected(i));
                } catch (JSONException ignored) {}
                result.put(format);
            }
        }
        return result;
    }

    /** Only the values the format knows are written; support is written as given. */
    static JSONObject format(Format format, String support) {
        JSONObject result = new JSONObject();
        try {
            if (format.width > 0) result.put("width", format.width);
            if (format.height > 0) result.put("height", format.height);
            if (format.frameRate > 0) result.put("fps", (double) format.frameRate);
            if (format.sampleMimeType != null) result.put("mime", format.sampleMimeType);
            if (format.codecs != null) result.put("codecs", format.codecs);
            // Format.bitrate is the peak rate when known, otherwise the average.
            if (format.bitrate > 0) result.put("bitrate", format.bitrate);
            result.put("support", support);
        } catch (JSONException ignored) {}
        return result;
    }

    /**
     * Whether a decoder on this device takes the format's type at its size and frame rate. A
     * format without a video type, or without a size, is judged on the type alone.
     */
    static String support(Format format) {
        String mime = format.sampleMimeType;
        if (mime == null || !MimeTypes.isVideo(mime)) return UNKNOWN;
        boolean decoder = false;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                decoder = true;
                MediaCodecInfo.VideoCapabilities video =
                        info.getCapabilitiesForType(type).getVideoCapabilities();
                if (video == null || format.width <= 0 || format.height <= 0) return SUPPORTED;
                if (format.frameRate > 0
                        ? video.areSizeAndRateSupported(format.width, format.height, format.frameRate)
                        : video.isSizeSupported(format.width, format.height)) return SUPPORTED;
            }
        }
        return decoder ? TOO_DEMANDING : NO_DECODER;
    }

    /** The player's verdict for one track, in the same words as {@link #support(Format)}. */
    private static String support(int formatSupport) {
        switch (formatSupport) {
            case C.FORMAT_HANDLED: return SUPPORTED;
            case C.FORMAT_EXCEEDS_CAPABILITIES: return TOO_DEMANDING;
            case C.FORMAT_UNSUPPORTED_DRM: return PROTECTED;
            case C.FORMAT_UNSUPPORTED_SUBTYPE:
            case C.FORMAT_UNSUPPORTED_TYPE: return NO_DECODER;
            default: return UNKNOWN;
        }
    }

    /** Why the player shows the video format it shows, from its track selection settings. */
    static String selectionReason(ExoPlayer player) {
        TrackSelectionParameters parameters = player.getTrackSelectionParameters();
        if (parameters.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO)) return "Video turned off";
        for (TrackSelectionOverride override : parameters.overrides.values()) {
            if (override.getType() == C.TRACK_TYPE_VIDEO) return "Chosen by hand";
        }
        if (parameters.maxVideoHeight != Integer.MAX_VALUE) {
            return "Automatic, up to " + parameters.maxVideoHeight + "p";
        }
        if (parameters.maxVideoWidth != Integer.MAX_VALUE) {
            return "Automatic, up to " + parameters.maxVideoWidth + " pixels wide";
        }
        int offered = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO) offered += group.length;
        }
        if (offered == 0) return "No video format known yet";
        if (offered == 1) return "Only one video format offered";
        if (parameters.forceHighestSupportedBitrate) return "Highest quality this device supports";
        if (parameters.forceLowestBitrate) return "Lowest bitrate";
        return "Automatic: network speed and this device";
    }

    /**
     * A short label such as "1080p · 60 fps · HEVC". The height names the tier (1088 coded lines
     * show as 1080p, as PictureQualityPolicy does); the frame rate is rounded, so 59.94 shows as
     * 60; unknown parts are left out.
     */
    static String label(JSONObject format) {
        int height = format.optInt("height");
        if (height <= 0) return "Resolution unknown";
        StringBuilder label = new StringBuilder(PictureQualityPolicy.tier(height));
        double fps = format.optDouble("fps", -1);
        if (fps > 0) label.append(" · ").append(Math.round(fps)).append(" fps");
        String codec = NowPlayingLine.codec(format.optString("mime", null));
        if (!codec.isEmpty()) label.append(" · ").append(codec);
        return label.toString();
    }

    /**
     * The distinct labels of the offered formats, tallest first, such as
     * "1080p · 60 fps · H.264, 720p · 60 fps · H.264".
     */
    static String choices(JSONArray formats) {
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < formats.length(); i++) {
            JSONObject format = formats.optJSONObject(i);
            if (format != null) sorted.add(format);
        }
        // A stable sort keeps the offered order among equal heights and frame rates.
        sorted.sort((a, b) -> a.optInt("height") != b.optInt("height")
                ? Integer.compare(b.optInt("height"), a.optInt("height"))
                : Double.compare(b.optDouble("fps", 0), a.optDouble("fps", 0)));
        Set<String> labels = new LinkedHashSet<>();
        for (JSONObject format : sorted) labels.add(label(format));
        return String.join(", ", labels);
    }
}
