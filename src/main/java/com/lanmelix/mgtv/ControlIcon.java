/*
 * Draws one of a fixed set of line-art icons, chosen by a string key, into whatever bounds the
 * drawable is given, by mapping a 24-by-24 design grid onto those bounds and stroking or filling
 * shapes with a single shared Paint. A key that matches no case draws nothing. Color normally
 * stays fixed, but once tint() supplies a ColorStateList the drawable becomes stateful, and
 * onStateChange recolors the paint whenever the host view's state changes. In that path the RGB
 * comes from the state list and the alpha comes from setAlpha. setAlpha and setColorFilter write
 * into the same Paint, so their effects carry into every later draw.
 */
package com.lanmelix.mgtv;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/** Vector icons for TV controls, drawn on a 24-unit design grid. */
final class ControlIcon extends Drawable {
    /**
     * Key matched by the switch in draw; the compound keys such as "speaker-muted" and "bell-on"
     * share a case with a sibling and are told apart by equals checks inside it.
     */
    private final String icon;
    /**
     * One Paint serves every draw call, so any style, color or text setting a case changes stays
     * on it until something resets it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null until tint() is called, and isStateful reports false while it is null.
     */
    private ColorStateList tint;

    ControlIcon(String icon) {
        this.icon = icon;
        // Starting color, used until a tint replaces it.
        paint.setColor(Color.rgb(245, 242, 234));
        // Width is in grid units because draw scales the canvas before stroking. For example,
        // 48-pixel bounds give a scale of 2, so lines come out 3.6 pixels wide.
        paint.setStrokeWidth(1.8f);
    }

    @Override public void draw(Canvas canvas) {
        // Saving and restoring around the drawing keeps the translate and scale from leaking into
        // the caller's canvas.
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Each axis is scaled on its own, so bounds that are not square stretch the icon rather
        // than letterboxing it.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // Reset on every draw because several cases switch the shared paint to FILL, and without
        // this the next frame would start filled.
        paint.setStyle(Paint.Style.STROKE);
        switch (icon) {
            case "home":
                Path h = new Path();
                h.moveTo(3, 11); h.lineTo(12, 3); h.lineTo(21, 11);
                h.moveTo(6, 9); h.lineTo(6, 21); h.lineTo(18, 21); h.lineTo(18, 9);
                canvas.drawPath(h, paint); break;
            case "search":
                canvas.drawCircle(10, 10, 6, paint);
                canvas.drawLine(15, 15, 21, 21, paint); break;
            case "guide":
                canvas.drawRoundRect(2, 3, 22, 21, 2, 2, paint);
                canvas.drawLine(8, 3, 8, 21, paint);
                canvas.drawLine(2, 9, 22, 9, paint);
                canvas.drawLine(2, 15, 22, 15, paint); break;
            case "settings":
                Path gear = new Path();
                final int teeth = 8;
                for (int i = 0; i < teeth; i++) {
                    // Each of the 8 teeth starts 45 degrees after the last, and step is 22.5
                    // degrees. Tooth 1, for example, has its outer edge at radius 10 from 34.875
                    // to 55.125 degrees, then drops to the root circle of radius 7.6 between
                    // 61.875 and 73.125 degrees. Tooth 2 then climbs back out at 79.875 degrees.
                    double a = i * 2 * Math.PI / teeth;
                    double step = Math.PI / teeth;
                    double[] ang = {a - step * 0.45, a + step * 0.45, a + step * 0.75, a + step * 1.25};
                    double[] rad = {10, 10, 7.6, 7.6};
                    for (int k = 0; k < 4; k++) {
                        float x = 12 + (float) (Math.cos(ang[k]) * rad[k]);
                        float y = 12 + (float) (Math.sin(ang[k]) * rad[k]);
                        // Only the very first point starts the contour, so all 32 points form one
                        // closed outline.
                        if (i == 0 && k == 0) gear.moveTo(x, y); else gear.lineTo(x, y);
                    }
                }
                gear.close();
                canvas.drawPath(gear, paint);
                canvas.drawCircle(12, 12, 3.2f, paint);
                break;
            case "play":
                Path p = new Path();
                p.moveTo(6, 4); p.lineTo(20, 12); p.lineTo(6, 20); p.close();
                paint.setStyle(Paint.Style.FILL); canvas.drawPath(p, paint); break;
            case "tv":
                canvas.drawRoundRect(2, 4, 22, 18, 2, 2, paint);
                canvas.drawLine(8, 22, 16, 22, paint);
                canvas.drawLine(12, 18, 12, 22, paint); break;
            case "check":
                Path c = new Path();
                c.moveTo(4, 12.5f); c.lineTo(9.5f, 18); c.lineTo(20, 6);
                canvas.drawPath(c, paint); break;
            case "up":
            case "down":
                // Both keys share one chevron. "up" puts the apex at y 8 with the ends at y 16,
                // and "down" mirrors that.
                final boolean up = icon.equals("up");
                Path arrow = new Path();
                arrow.moveTo(5, up ? 16 : 8); arrow.lineTo(12, up ? 8 : 16); arrow.lineTo(19, up ? 16 : 8);
                canvas.drawPath(arrow, paint); break;
            case "plus":
                canvas.drawLine(12, 4, 12, 20, paint);
                canvas.drawLine(4, 12, 20, 12, paint); break;
            case "warning":
                Path tri = new Path();
                tri.moveTo(12, 3); tri.lineTo(22, 20); tri.lineTo(2, 20); tri.close();
                canvas.drawPath(tri, paint);
                canvas.drawLine(12, 9, 12, 14, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 17, 1.2f, paint); break;
            case "lock":
                canvas.drawRoundRect(5, 10, 19, 21, 2, 2, paint);
                canvas.drawArc(8, 3, 16, 15, 180, 180, false, paint);
                canvas.drawLine(8, 9, 8, 10, paint);
                canvas.drawLine(16, 9, 16, 10, paint); break;
            case "link":
                canvas.drawRoundRect(2, 8, 13, 16, 4, 4, paint);
                canvas.drawRoundRect(11, 8, 22, 16, 4, 4, paint); break;
            case "rewind":
            case "forward":
            case "last":
                // Only "forward" points right, so "rewind" and "last" draw the same left-pointing
                // pair.
                final boolean fwd = icon.equals("forward");
                for (int i = 0; i < 2; i++) {
                    // Forward gives triangles based at x 5 and 13 with tips at 12 and 20. Backward
                    // gives bases at 19 and 11 with tips at 12 and 4.
                    float x = (fwd ? 5 : 19) + (fwd ? i * 8 : -i * 8);
                    Path t = new Path();
                    t.moveTo(x, 5); t.lineTo(x + (fwd ? 7 : -7), 12); t.lineTo(x, 19); t.close();
                    canvas.drawPath(t, paint);
                } break;
            case "recent":
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawLine(12, 12, 12, 7, paint);
                canvas.drawLine(12, 12, 16, 14, paint); break;
            case "movies":
                canvas.drawRect(3, 4, 21, 20, paint);
                canvas.drawLine(3, 9, 21, 9, paint);
                canvas.drawLine(7, 4, 11, 9, paint);
                canvas.drawLine(14, 4, 18, 9, paint); break;
            case "series":
                canvas.drawCircle(9, 12, 6, paint);
                canvas.drawArc(9, 6, 21, 18, -70, 140, false, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(9, 12, 2.5f, paint); break;
            case "pause":
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(6, 4, 10, 20, paint);
                canvas.drawRect(14, 4, 18, 20, paint); break;
            case "audio":
                Path sp = new Path();
                sp.moveTo(3, 9); sp.lineTo(8, 9); sp.lineTo(13, 4); sp.lineTo(13, 20); sp.lineTo(8, 15); sp.lineTo(3, 15); sp.close();
                canvas.drawPath(sp, paint);
                canvas.drawArc(9, 5, 22, 19, -60, 120, false, paint); break;
            case "audio-tracks":
                canvas.drawLine(4, 9, 4, 15, paint); canvas.drawLine(8, 5, 8, 19, paint);
                canvas.drawLine(12, 2, 12, 22, paint); canvas.drawLine(16, 5, 16, 19, paint);
                canvas.drawLine(20, 9, 20, 15, paint); break;
            case "speaker":
            case "speaker-muted":
                Path spk = new Path();
                spk.moveTo(3, 9); spk.lineTo(7, 9); spk.lineTo(12, 5); spk.lineTo(12, 19); spk.lineTo(7, 15); spk.lineTo(3, 15); spk.close();
                canvas.drawPath(spk, paint);
                // The muted form replaces the two sound arcs with an X to the right of the
                // speaker.
                if (icon.equals("speaker-muted")) {
                    canvas.drawLine(16, 9, 22, 15, paint); canvas.drawLine(22, 9, 16, 15, paint);
                } else {
                    canvas.drawArc(10, 7, 20, 17, -60, 120, false, paint);
                    canvas.drawArc(9, 3, 24, 21, -60, 120, false, paint);
                } break;
            case "power":
                // The arc runs from -60 to 240 degrees, which leaves a 60-degree gap centered
                // straight up. The vertical stroke on the next line passes through that gap.
                canvas.drawArc(4, 5, 20, 21, -60, 300, false, paint);
                canvas.drawLine(12, 2.5f, 12, 11, paint); break;
            case "bell":
            case "bell-on":
                Path bell = new Path();
                bell.moveTo(6, 16); bell.lineTo(6, 10); bell.cubicTo(6, 3, 18, 3, 18, 10);
                bell.lineTo(18, 16); bell.lineTo(20, 18); bell.lineTo(4, 18); bell.close();
                // The "bell-on" form fills the body and adds a solid clapper. The plain form keeps
                // the outline and draws the clapper as a half circle.
                if (icon.equals("bell-on")) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(bell, paint);
                    canvas.drawCircle(12, 20, 2, paint);
                } else {
                    canvas.drawPath(bell, paint);
                    canvas.drawArc(9.5f, 17, 14.5f, 22, 0, 180, false, paint);
                } break;
            case "trash":
                canvas.drawLine(4, 6, 20, 6, paint);
                canvas.drawLine(9, 3, 15, 3, paint);
                Path can = new Path();
                can.moveTo(6, 6); can.lineTo(7, 21); can.lineTo(17, 21); can.lineTo(18, 6);
                canvas.drawPath(can, paint);
                canvas.drawLine(10, 10, 10, 17, paint);
                canvas.drawLine(14, 10, 14, 17, paint); break;
            case "help":
                canvas.drawCircle(12, 12, 9, paint);
                Path q = new Path();
                q.moveTo(9.2f, 9.5f); q.cubicTo(9.2f, 6, 14.8f, 6, 14.8f, 9.3f);
                q.cubicTo(14.8f, 11.5f, 12, 11.5f, 12, 14);
                canvas.drawPath(q, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 17.2f, 1.2f, paint); break;
            case "info":
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawLine(12, 11, 12, 17, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 7.5f, 1.2f, paint); break;
            case "fullscreen":
                // Visits the four corners (3,3), (21,3), (3,21) and (21,21), and draws two 6-unit
                // strokes from each that point back toward the center.
                for (int x : new int[]{3, 21}) for (int y : new int[]{3, 21}) {
                    canvas.drawLine(x, y, x + (x == 3 ? 6 : -6), y, paint);
                    canvas.drawLine(x, y, x, y + (y == 3 ? 6 : -6), paint);
                } break;
            case "cc":
                canvas.drawRoundRect(2, 5, 22, 19, 3, 3, paint);
                paint.setStyle(Paint.Style.FILL);
                // Text size is in grid units, like the stroke width. With center alignment, x 12
                // centers the label and y 16 is its baseline.
                paint.setTextSize(10);
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("CC", 12, 16, paint); break;
            case "live":
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 12, 6, paint); break;
            case "trailer":
                canvas.drawRoundRect(2, 5, 22, 19, 2, 2, paint);
                Path play = new Path();
                play.moveTo(10, 9); play.lineTo(15, 12); play.lineTo(10, 15); play.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(play, paint); break;
            case "favorite":
                Path heart = new Path();
                heart.moveTo(12, 21); heart.cubicTo(-8, 7, 7, -3, 12, 7);
                heart.cubicTo(17, -3, 32, 7, 12, 21);
                canvas.drawPath(heart, paint); break;
            case "exit":
                Path door = new Path();
                door.moveTo(13, 4); door.lineTo(5, 4); door.lineTo(5, 20); door.lineTo(13, 20);
                canvas.drawPath(door, paint);
                canvas.drawLine(10, 12, 21, 12, paint);
                Path arrowOut = new Path();
                arrowOut.moveTo(17, 8); arrowOut.lineTo(21, 12); arrowOut.lineTo(17, 16);
                canvas.drawPath(arrowOut, paint); break;
            case "mute":
                canvas.drawLine(4, 4, 20, 20, paint);
                canvas.drawRect(3, 9, 8, 15, paint);
                canvas.drawLine(8, 9, 13, 5, paint);
                canvas.drawLine(13, 5, 13, 20, paint); break;
            case "volume-up":
            case "volume-down":
                canvas.drawLine(4, 12, 20, 12, paint);
                // "volume-down" stops after the horizontal bar, leaving a minus sign.
                if (icon.equals("volume-up")) canvas.drawLine(12, 4, 12, 20, paint);
                break;
            case "record":
                canvas.drawCircle(12, 12, 9, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 12, 5, paint); break;
            case "record-active":
                // Replaces only the RGB and keeps the paint's current alpha, so a fade applied
                // through setAlpha still holds.
                paint.setColor(Color.argb(paint.getAlpha(), 235, 106, 106));
                canvas.drawCircle(12, 12, 9, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 12, 5, paint); break;
            case "record-control":
                canvas.drawRoundRect(3, 4, 21, 21, 2, 2, paint);
                canvas.drawLine(3, 9, 21, 9, paint);
                canvas.drawLine(8, 2, 8, 6, paint);
                canvas.drawLine(16, 2, 16, 6, paint);
                canvas.drawLine(7, 13, 17, 13, paint);
                canvas.drawLine(7, 17, 13, 17, paint); break;
            case "live-control":
                canvas.drawLine(20, 4, 20, 20, paint);
                Path play2 = new Path();
                play2.moveTo(4, 5); play2.lineTo(15, 12); play2.lineTo(4, 19); play2.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(play2, paint); break;
            case "antenna":
                canvas.drawLine(12, 9, 12, 22, paint);
                canvas.drawLine(8, 22, 16, 22, paint);
                canvas.drawLine(12, 9, 6, 2, paint);
                canvas.drawLine(12, 9, 18, 2, paint);
                canvas.drawArc(4, 5, 20, 21, -35, 70, false, paint);
                canvas.drawArc(4, 5, 20, 21, 145, 70, false, paint); break;
            case "timer":
                canvas.drawCircle(12, 13, 8, paint);
                canvas.drawLine(12, 13, 12, 8.5f, paint);
                canvas.drawLine(12, 13, 15.5f, 15, paint);
                canvas.drawLine(9.5f, 2.5f, 14.5f, 2.5f, paint); break;
            case "restart":
                // Uses the same open circle as power, with the gap at the top, and puts an
                // arrowhead at the gap's right end near (17, 1.5).
                canvas.drawArc(4, 4, 20, 20, -60, 300, false, paint);
                Path arr = new Path();
                arr.moveTo(17, 1.5f); arr.lineTo(18.5f, 6.5f); arr.lineTo(13.5f, 7.5f);
                canvas.drawPath(arr, paint); break;
        }
        canvas.restore();
    }

    /** Retints the strokes to the control's color state (focus-aware icons). */
    ControlIcon tint(ColorStateList state) {
        tint = state;
        // Applies the color for the drawable's current state right away, so it shows correctly
        // before any state change arrives. Passing null leaves the current color and turns
        // statefulness off.
        if (state != null) paint.setColor(state.getColorForState(getState(), state.getDefaultColor()));
        invalidateSelf();
        return this;
    }

    /**
     * Views forward state changes only to stateful drawables, so an untinted icon never reaches
     * onStateChange.
     */
    @Override public boolean isStateful() { return tint != null; }

    @Override protected boolean onStateChange(int[] state) {
        if (tint == null) return false;
        // Combines the state list's RGB with the paint's alpha. For example, tint white 0xFFFFFFFF
        // with paint alpha 128 gives 0x80FFFFFF.
        int color = (tint.getColorForState(state, tint.getDefaultColor()) & 0x00FFFFFF) | (paint.getAlpha() << 24);
        // Returning false when the color is unchanged tells the framework that nothing needs
        // redrawing.
        if (color == paint.getColor()) return false;
        paint.setColor(color);
        invalidateSelf();
        return true;
    }

    /**
     * The alpha is stored on the shared paint, so every shape in later draws uses it, and
     * onStateChange keeps it.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Reported as translucent because anti-aliased strokes cover only part of the bounds and may
     * be partly transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
