/*
 * Accumulates playback statistics per channel in a JSON survey object capped at MAX_CHANNELS
 * entries, plus small classifiers for interlacing, HDR transfer and picture shape. add finds or
 * creates the channel's entry and, when the survey is full, first evicts the entry with the oldest
 * at time. It then updates the sample count, the latest format fields, shape counts and the
 * running drop and sync figures.
 */
package com.lanmelix.mgtv;

import android.media.MediaFormat;

import java.util.Iterator;

import org.json.JSONObject;

final class QualitySurvey {
    static final int MAX_CHANNELS = 300;

    private QualitySurvey() {}

    /** Guesses from height and frame rate whether the source is interlaced. */
    static String interlace(int height, float frameRate) {
        // With no frame rate no guess is made; 49 fps or more counts as progressive, so 1080 lines
        // at 50 fps give "no".
        if (frameRate <= 0f) return "unknown";
        if (frameRate >= 49f) return "no";
        if (height == 1080 || height == 1088) return "likely"; // 1088: coded height
        if (height == 720) return "no";
        // Standard-definition heights below 49 fps are likely interlaced; any other height is
        // unknown.
        return height == 480 || height == 576 ? "likely" : "unknown";
    }

    static String hdr(int colorTransfer) {
        if (colorTransfer == MediaFormat.COLOR_TRANSFER_ST2084) return "HDR10";
        return colorTransfer == MediaFormat.COLOR_TRANSFER_HLG ? "HLG" : "SDR";
    }

    /** Classifies the picture's aspect and bars from frame size and bar fractions. */
    static String shape(int width, int height, float pixelRatio,
                        float sideBarFraction, float topBottomBarFraction) {
        if (width <= 0 || height <= 0) return "unknown";
        // Display aspect is width times pixel ratio over height, with ratio 1 when unset; 720x576
        // at ratio 1 gives 1.25, a 4:3 frame, while ratio 1.42 gives about 1.78.
        if ((double) (width * (pixelRatio > 0f ? pixelRatio : 1f)) / height < 1.6) {
            return "4:3 frame";
        }
        // A negative side-bar fraction means bars were not measured.
        if (sideBarFraction < 0f) return "16:9 frame";
        if (sideBarFraction >= 0.08f && topBottomBarFraction >= 0.04f) {
            return "bars on all sides";
        }
        if (sideBarFraction >= 0.08f) return "4:3 inside 16:9 (side bars)";
        if (topBottomBarFraction >= 0.08f) return "wide film (bars above and below)";
        return "16:9 full";
    }

    static void add(JSONObject survey, String channel, String video, int width, int height,
                    float frameRate, int bitrate, String audio, int audioChannels,
                    int colorTransfer, String shape, long nowMs) throws Exception {
        // Passes zero counters and offset, so this overload updates neither drop nor sync figures.
        add(survey, channel, video, width, height, frameRate, bitrate, audio,
                audioChannels, colorTransfer, shape, nowMs, 0, 0, 0);
    }

    /** Also accumulates the dropped-frame percentage and a running mean of the A/V sync offset. */
    static void add(JSONObject survey, String channel, String video, int width, int height,
                    float frameRate, int bitrate, String audio, int audioChannels,
                    int colorTransfer, String shape, long nowMs,
                    int renderedDelta, int droppedDelta, int avOffsetMs) throws Exception {
        String id = channel == null || channel.isEmpty() ? "unknown" : channel;
        // Keys are cut to 60 characters, so longer ids that share a prefix share one entry.
        if (id.length() > 60) id = id.substring(0, 60);
        JSONObject entry = survey.optJSONObject(id);
        if (entry == null) {
            if (survey.length() >= MAX_CHANNELS) {
                String oldest = null;
                long oldestAt = Long.MAX_VALUE;
                for (Iterator<String> keys = survey.keys(); keys.hasNext();) {
                    String key = keys.next();
                    // A value that is not an object counts as time 0, so it is evicted before any
                    // dated entry.
                    long at = survey.optJSONObject(key) == null ? 0
                            : survey.optJSONObject(key).optLong("at");
                    if (at < oldestAt) { oldestAt = at; oldest = key; }
                }
                if (oldest != null) survey.remove(oldest);
            }
            entry = new JSONObject();
            survey.put(id, entry);
        }
        // samples counts every call and at keeps the latest time, which eviction compares.
        entry.put("samples", entry.optInt("samples") + 1).put("at", nowMs);
        if (width > 0 && height > 0) entry.put("res", width + "x" + height);
        // Rounds to two decimals, so 29.97003 becomes 29.97.
        if (frameRate > 0f) entry.put("fps", Math.round(frameRate * 100) / 100.0);
        entry.put("interlaced", interlace(height, frameRate));
        // Integer division stores kilobits per second.
        if (bitrate > 0) entry.put("kbps", bitrate / 1000);
        if (video != null) entry.put("video", video.replace("video/", ""));
        if (audio != null) {
            entry.put("audio", audio.replace("audio/", "") +
                    (audioChannels > 0 ? " " + audioChannels + "ch" : ""));
        }
        entry.put("hdr", hdr(colorTransfer));
        JSONObject shapes = entry.optJSONObject("shapes");
        if (shapes == null) { shapes = new JSONObject(); entry.put("shapes", shapes); }
        // Counts how often each shape label has been seen.
        shapes.put(shape, shapes.optInt(shape) + 1);
        if (renderedDelta > 0) {
            entry.put("rendered", entry.optLong("rendered") + renderedDelta);
            entry.put("dropped", entry.optLong("dropped") + Math.max(0, droppedDelta));
            long rendered = entry.optLong("rendered");
            long dropped = entry.optLong("dropped");
            // Percentage with two decimals over the running totals: 10 dropped of 990 rendered
            // gives 1.01.
            if (rendered > 0) entry.put("drop%", Math.round(dropped * 10000.0 / rendered) / 100.0);
        }
        if (avOffsetMs != 0) {
            double mean = entry.optDouble("avSyncMs", 0);
            int samples = entry.optInt("samples");
            // samples already includes this call, so mean times samples-1 rebuilds the previous
            // total; mean 20, samples 3 and offset 50 give (40 + 50) / 3 = 30.0.
            entry.put("avSyncMs", Math.round((mean * (samples - 1) + avOffsetMs) /
                    Math.max(1, samples) * 10.0) / 10.0);
        }
    }
}
