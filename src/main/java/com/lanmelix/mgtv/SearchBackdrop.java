package com.lanmelix.mgtv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

/**
 * The full-screen backdrop behind the search page. The search window is transparent and the
 * panel sets a translucent colour here, so the picture behind still shows; a shade over the top and
 * bottom edges keeps the title and the last rows readable over a bright picture.
 */
final class SearchBackdrop extends FrameLayout {
    private final GradientDrawable shade = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x99050a18, 0x00050a18, 0x99050a18});

    SearchBackdrop(Context context) {
        super(context);
        // A FrameLayout skips onDraw unless told otherwise; the shade is drawn over the
        // background and under the panel.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        shade.setBounds(0, 0, getWidth(), getHeight());
        shade.draw(canvas);
    }
}
