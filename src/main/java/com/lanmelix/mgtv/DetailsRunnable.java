/*
 * Holds the arguments for VodBrowser.onDetailsReady so the call can be posted as a Runnable and
 * made later, with every value fixed at construction.
 */
package com.lanmelix.mgtv;

public final class DetailsRunnable implements java.lang.Runnable {
    public final VodBrowser browser;
    public final boolean enabled;
    public final VodCatalog.Item item;
    public final VodCatalog.Item relatedItem;
    public final long position;
    public final boolean flag;

    public DetailsRunnable(final VodBrowser browser, final boolean enabled,
        final VodCatalog.Item item, final VodCatalog.Item relatedItem, final long position,
        final boolean flag) {
        super();
        this.browser = browser;
        this.enabled = enabled;
        this.item = item;
        this.relatedItem = relatedItem;
        this.position = position;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.browser.onDetailsReady(this.enabled,
            this.item,
            this.relatedItem,
            this.position,
            this.flag);
    }
}
