/*
 * Scroll-change callbacks carry no arguments, so this listener keeps the scroller, strip, offsets,
 * index and a callback, and passes them to MainActivity.lambdaShowGuideOptions each time the tree
 * reports a scroll.
 */
package com.lanmelix.mgtv;

import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public final class GuideOptionsScrollListener implements ViewTreeObserver.OnScrollChangedListener {

            public final MainActivity activity;
            public final int[] offsets;
            public final int index;
            public final HorizontalScrollView scroller;
            public final LinearLayout strip;
            public final Runnable onScrolled;

            public GuideOptionsScrollListener(MainActivity activity, int[] offsets, int index, HorizontalScrollView scroller, LinearLayout strip, Runnable onScrolled) {
                this.activity = activity;
                this.offsets = offsets;
                this.index = index;
                this.scroller = scroller;
                this.strip = strip;
                this.onScrolled = onScrolled;
            }

            @Override
            public final void onScrollChanged() {
                activity.lambdaShowGuideOptions(offsets, index, scroller, strip, onScrolled);
            }
        }
