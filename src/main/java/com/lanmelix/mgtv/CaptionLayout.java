package com.lanmelix.mgtv;

import android.text.Layout;

import androidx.media3.common.text.Cue;

import java.util.ArrayList;
import java.util.List;

/** Merges text cues into one centred caption and sizes bitmap cues, top or bottom. */
final class CaptionLayout {
    /**
     * Default top line fraction, 7% down the picture.
     */
    static final float TOP_INSET = 0.07f;

    static List<Cue> normalize(List<Cue> cues) {
        // Defaults are a bottom inset of 22% of the picture and a 16:9 picture.
        return normalize(cues, 0.22f, 16f / 9f);
    }

    static List<Cue> normalize(List<Cue> cues, float bottomInset, float pictureAspectRatio) {
        return normalize(cues, bottomInset, pictureAspectRatio, 1f);
    }

    static List<Cue> normalize(
            List<Cue> cues, float bottomInset, float pictureAspectRatio, float textScale) {
        return normalize(cues, bottomInset, pictureAspectRatio, textScale, false, TOP_INSET);
    }

    /**
     * @param followBroadcast place captions at the top when the broadcaster put
     *                        all visible cues in the upper picture
     * @param topInset        line fraction used for top placement
     */
    static List<Cue> normalize(
            List<Cue> cues,
            float bottomInset,
            float pictureAspectRatio,
            float textScale,
            boolean followBroadcast,
            float topInset) {
        boolean placedNearTop = followBroadcast && broadcasterPlacedTop(cues);
        ArrayList<Cue> normalized = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        Cue timingSource = null;
        // Text cues are joined into one caption built from the first of them;
        // bitmap cues are kept separately.
        for (Cue cue : cues) {
            // Whitespace-only text counts as no text. A cue with blank text but a bitmap is laid
            // out as a bitmap.
            if (cue.text != null && !cue.text.toString().trim().isEmpty()) {
                if (timingSource == null) timingSource = cue;
                if (text.length() > 0) text.append('\n');
                text.append(cue.text);
            } else if (cue.bitmap != null) {
                // Width follows the caption size setting and the bitmap's own
                // aspect ratio, capped at 84% of the frame.
                float pictureWidth = CaptionSize.clamp(textScale * 100f) * 0.18f / 100f
                        / Math.max(1f, pictureAspectRatio);
                // Example at 100% on 16:9: 0.18 / 1.78 ≈ 0.101 of the width per unit of bitmap
                // aspect, so a 4:1 bitmap takes about 0.405. A zero height is treated as 1.
                float borne = Math.min(0.84f, pictureWidth
                        * cue.bitmap.getWidth() / Math.max(1, cue.bitmap.getHeight()));
                Cue.Builder bitmap = cue.buildUpon()
                        .setPosition(0.5f)
                        .setPositionAnchor(Cue.ANCHOR_TYPE_MIDDLE)
                        .setSize(borne)
                        // Let Media3 derive the height from the image's aspect ratio.
                        .setBitmapHeight(Cue.DIMEN_UNSET);
                if (placedNearTop) {
                    bitmap.setLine(topInset, Cue.LINE_TYPE_FRACTION)
                          .setLineAnchor(Cue.ANCHOR_TYPE_START);
                } else {
                    bitmap.setLine(1f - bottomInset, Cue.LINE_TYPE_FRACTION)
                          .setLineAnchor(Cue.ANCHOR_TYPE_END);
                }
                normalized.add(bitmap.build());
            }
        }
        if (timingSource != null) {
            // The caption keeps the first text cue's other fields; only the layout fields set here
            // are overridden.
            Cue.Builder text_ = timingSource.buildUpon()
                    .setText(CaptionText.clean(text.toString()))
                    .setTextAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setPosition(0.5f)
                    .setPositionAnchor(Cue.ANCHOR_TYPE_MIDDLE)
                    .setSize(0.8f)
                    .setTextSize(Cue.DIMEN_UNSET, Cue.TYPE_UNSET)
                    .setVerticalType(Cue.TYPE_UNSET)
                    .clearWindowColor();
            if (placedNearTop) {
                text_.setLine(topInset, Cue.LINE_TYPE_FRACTION)
                     .setLineAnchor(Cue.ANCHOR_TYPE_START);
            } else {
                // Bottom placement leaves the line unset, so bottomInset affects bitmap cues only.
                text_.setLine(Cue.DIMEN_UNSET, Cue.TYPE_UNSET)
                     .setLineAnchor(Cue.TYPE_UNSET);
            }
            normalized.add(text_.build());
        }
        return normalized;
    }

    /**
     * Whether every visible cue was placed by the broadcaster in the upper
     * picture; false when there is no visible cue.
     */
    static boolean broadcasterPlacedTop(List<Cue> cues) {
        boolean any = false;
        for (Cue cue : cues) {
            if (cue.bitmap == null && (cue.text == null
                    || cue.text.toString().trim().isEmpty())) {
                continue;
            }
            any = true;
            if (!inUpperPicture(cue)) return false;
        }
        return any;
    }

    /** Whether a cue's line lies in the upper picture — false when unset. */
    static boolean inUpperPicture(Cue cue) {
        // An unset line never counts as upper.
        if (cue.line == Cue.DIMEN_UNSET) return false;
        if (cue.lineType == Cue.LINE_TYPE_FRACTION) {
            // Estimate the cue's top edge from the line value and its anchor.
            float bottom = cue.lineAnchor == Cue.ANCHOR_TYPE_END
                    ? cue.line - 0.12f
                    : cue.lineAnchor == Cue.ANCHOR_TYPE_MIDDLE
                    ? cue.line - 0.06f : cue.line;
            return cue.line >= 0f && bottom < 0.38f;
        }
        if (cue.lineType == Cue.LINE_TYPE_NUMBER) {
            // Line numbers 0 to 7 count from the top. Negative numbers count from the bottom and
            // never count as upper.
            return cue.line >= 0f && cue.line <= 7f;
        }
        return false;
    }
}
