/*
 * Waits on global layout until the primary button and the detail scroll view both have a height,
 * then detaches itself so the work runs once. A saved DetailPosition sets focus by tag and replays
 * the vertical offset and each rail's horizontal offset. Without one, focus goes to the primary
 * button and the page scrolls just far enough to show it.
 */
package com.lanmelix.mgtv;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

// Restores focus and the vertical and rail scroll positions once the detail page has its real size.
class DetailLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

  final VodBrowser.DetailPosition restored;
  final FrameLayout page;
  final Button primary;
  final VodBrowser browser;

  DetailLayoutListener(
      final VodBrowser vod_browser,
      final Button detail_primary,
      final FrameLayout detail_page,
      final VodBrowser.DetailPosition detail_restored) {
    this.browser = vod_browser;
    this.primary = detail_primary;
    this.page = detail_page;
    this.restored = detail_restored;
  }

  @Override
  public void onGlobalLayout() {
    // A height of zero means the view is not measured yet; returning keeps the listener attached
    // for the next layout pass.
    if (this.primary.getHeight() == 0) return;
    if (this.browser.detailScroll.getHeight() == 0) return;

    this.page.getViewTreeObserver().removeOnGlobalLayoutListener(this);

    final View target = this.restored == null ? this.primary :
        this.page.findViewWithTag(this.restored.focus);
    if (target != null) target.requestFocus();

    if (this.restored != null) {
      this.browser.detailScroll.scrollTo(0, this.restored.scroll);
      int rail_index = 0;
      // Saved offsets go to HorizontalScrollView children in child order, and rails beyond the
      // saved list keep their offset.
      for (int i = 0; i < this.browser.detailContent.getChildCount(); i++) {
        if ((this.browser.detailContent.getChildAt(i) instanceof HorizontalScrollView) &&
            rail_index < this.restored.rails.size()) {
          this.browser.detailContent.getChildAt(i).scrollTo(this.restored.rails.get(rail_index++), 0);
        }
      }
      return;
    }

    if (!VodBrowser.inside(this.browser.detailScroll, this.primary)) return;
    // The button is padded by 4 dp above and below, and after conversion to scroll coordinates the
    // overhang past the visible bottom is the scroll needed: a bottom of 900 against 720 gives
    // 180, and a fully visible button gives 0.
    final Rect rect = new Rect(0, -this.browser.dp(4), this.primary.getWidth(),
        this.primary.getHeight() + this.browser.dp(4));
    this.browser.detailScroll.offsetDescendantRectToMyCoords(this.primary, rect);
    final int view_bottom = this.browser.detailScroll.getHeight() - this.browser.detailScroll.getPaddingBottom();
    final int max_scroll = Math.max(0, rect.bottom - view_bottom);
    this.browser.detailScroll.scrollTo(0, max_scroll);
  }

}
