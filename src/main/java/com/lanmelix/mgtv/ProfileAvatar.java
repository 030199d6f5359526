/*
 * Draws a profile picture as a custom View. The constructor fixes the avatar kind, the initials
 * and the ground colour once. Each onDraw call maps the view onto a centred 100-unit square and
 * draws the picture that the avatar string selects. The fill and triangle helpers share the single
 * Paint and Path with onDraw, so each drawing step sets the style and colour it needs before it
 * draws.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

/**
 * A profile picture drawn from plain shapes on a 100-unit square: "mountain", "ocean", "fox", or
 * the name's initials for "initials" and any other value. Kids profiles get brighter grounds.
 */
final class ProfileAvatar extends View {
    /** Grounds for the initials; tones follow the letters, so a profile keeps its colour between screens. */
    private static final int[] TONES = {Color.rgb(60, 52, 137), Color.rgb(8, 80, 65), Color.rgb(114, 36, 62),
            Color.rgb(12, 68, 124), Color.rgb(74, 27, 12)};

    private final String avatar;
    private final String initials;
    private final int tone;
    private final boolean child;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    ProfileAvatar(Context context, String avatar, String name, boolean child) {
        super(context);
        // A null avatar becomes "" so the switch in onDraw, which would throw on a null String,
        // falls to the initials.
        this.avatar = avatar == null ? "" : avatar;
        this.initials = initials(name);
        // The remainder is taken before Math.abs, so the index always lies in 0..4; for example, a
        // hash of -7 gives -7 % 5 = -2, so the index is 2.
        this.tone = TONES[Math.abs(initials.hashCode() % TONES.length)];
        this.child = child;
        setContentDescription(name);
    }

    /** The first letter of the first two words, upper case; "?" for a blank name. */
    static String initials(String name) {
        StringBuilder out = new StringBuilder();
        // Trimming first keeps leading spaces from making an empty first word. A blank name splits
        // to a single "", which is skipped, so the result is "?". For example, "  ada  lovelace
        // king" gives "AL".
        for (String word : (name == null ? "" : name.trim()).split("\\s+")) {
            if (word.isEmpty() || out.length() >= 2) continue;
            // appendCodePoint keeps a letter outside the basic plane whole rather than half a
            // surrogate pair.
            out.appendCodePoint(word.codePointAt(0));
        }
        return out.length() == 0 ? "?" : out.toString().toUpperCase(Locale.ROOT);
    }

    @Override protected void onDraw(Canvas canvas) {
        // Uses the largest square that fits. In a 200x100 view, size is 100, the translate is (50,
        // 0) and the scale is 1.
        float size = Math.min(getWidth(), getHeight());
        // Before layout the view has zero size, and nothing is drawn.
        if (size <= 0) return;
        // The save and the matching restore undo the translate and scale, so they don't build up
        // across draws.
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        canvas.scale(size / 100f, size / 100f);
        // The ocean case leaves the shared paint in STROKE style, so each draw starts again from
        // FILL.
        paint.setStyle(Paint.Style.FILL);
        switch (avatar) {
            case "mountain":
                fill(canvas, child ? Color.rgb(92, 156, 214) : Color.rgb(38, 64, 112));
                paint.setColor(Color.rgb(245, 206, 110));
                canvas.drawCircle(72, 28, 10, paint);
                triangle(canvas, Color.rgb(58, 92, 104), 2, 100, 38, 34, 74, 100);
                triangle(canvas, Color.rgb(84, 122, 126), 34, 100, 66, 42, 98, 100);
                // Snow caps sit on the two peaks.
                triangle(canvas, Color.rgb(245, 242, 234), 31, 47, 38, 34, 45, 47);
                triangle(canvas, Color.rgb(245, 242, 234), 60, 53, 66, 42, 72, 53);
                break;
            case "ocean":
                fill(canvas, child ? Color.rgb(64, 170, 214) : Color.rgb(18, 70, 120));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(Color.rgb(220, 238, 246));
                // Draws three waves at y 40, 56 and 72. Control points alternate 10 units above
                // and below each wave's line, giving crest, trough and crest across x 14..86.
                for (int row = 0; row < 3; row++) {
                    float y = 40 + row * 16;
                    path.reset();
                    path.moveTo(14, y);
                    path.quadTo(26, y - 10, 38, y);
                    path.quadTo(50, y + 10, 62, y);
                    path.quadTo(74, y - 10, 86, y);
                    canvas.drawPath(path, paint);
                }
                break;
            case "fox":
                fill(canvas, child ? Color.rgb(250, 214, 140) : Color.rgb(74, 48, 40));
                int orange = Color.rgb(226, 112, 40);
                triangle(canvas, orange, 22, 46, 28, 14, 46, 34);
                triangle(canvas, orange, 78, 46, 72, 14, 54, 34);
                // Head: wide brow narrowing to the snout.
                path.reset();
                path.moveTo(20, 40); path.lineTo(80, 40); path.lineTo(50, 84); path.close();
                paint.setColor(orange);
                canvas.drawPath(path, paint);
                triangle(canvas, Color.rgb(245, 242, 234), 30, 56, 50, 84, 70, 56);
                paint.setColor(Color.rgb(30, 24, 22));
                canvas.drawCircle(39, 52, 3.5f, paint);
                canvas.drawCircle(61, 52, 3.5f, paint);
                canvas.drawCircle(50, 80, 4, paint);
                break;
            default:
                fill(canvas, tone);
                paint.setColor(Color.rgb(245, 242, 234));
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextAlign(Paint.Align.CENTER);
                // Two letters get a smaller size than one, so both fit inside the square.
                paint.setTextSize(initials.length() > 1 ? 38 : 46);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                // Ascent is negative and descent is positive, so subtracting half their sum puts
                // the glyphs' middle at y 50 rather than their baseline.
                canvas.drawText(initials, 50, 50 - (metrics.ascent + metrics.descent) / 2, paint);
        }
        canvas.restore();
    }

    private void fill(Canvas canvas, int color) {
        paint.setColor(color);
        canvas.drawRect(0, 0, 100, 100, paint);
    }

    /**
     * Sets FILL itself, so a triangle draws filled whatever style the shared paint last had.
     */
    private void triangle(Canvas canvas, int color, float x1, float y1, float x2, float y2, float x3, float y3) {
        path.reset();
        path.moveTo(x1, y1); path.lineTo(x2, y2); path.lineTo(x3, y3); path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
