/*
 * Copies a decoded video Format's size and picture details into a source's health JSON, stamped
 * with the time of measurement.
 */
package com.lanmelix.mgtv;

import androidx.media3.common.Format;

import org.json.JSONException;
import org.json.JSONObject;

final class SourceVideoObservation {
    private SourceVideoObservation() {}

    static void record(JSONObject health, Format video, long measuredAt) throws JSONException {
        // A format without positive dimensions leaves the health object untouched.
        if (video == null || video.width <= 0 || video.height <= 0) return;
        health.put("width", video.width).put("height", video.height)
                .put("videoMeasuredAt", measuredAt);
        // Old fps, bitrate and codec are removed first, so a format that lacks them does not keep
        // stale values from an earlier measurement.
        health.remove("fps");
        health.remove("videoBitrate");
        health.remove("videoCodec");
        if (video.frameRate > 0) health.put("fps", video.frameRate);
        if (video.bitrate > 0) health.put("videoBitrate", video.bitrate);
        if (video.codecs != null) health.put("videoCodec", video.codecs);
    }
}
