/*
 * Binds a click on a series episode control to VodBrowser.onSeriesEpisodeClick, holding the key,
 * episode list, button, item and layout captured when the listener is made.
 */
package com.lanmelix.mgtv;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class SeriesEpisodesClickListener implements View.OnClickListener {
    public final VodBrowser browser;
    public final String key;
    public final ArrayList episodes;
    public final Button button;
    public final VodCatalog.Item item;
    public final LinearLayout layout;

    public SeriesEpisodesClickListener(final VodBrowser browser, final String key,
        final ArrayList episodes, final Button button, final VodCatalog.Item item,
        final LinearLayout layout) {
        super();
        this.browser = browser;
        this.key = key;
        this.episodes = episodes;
        this.button = button;
        this.item = item;
        this.layout = layout;
    }

    @Override
    public final void onClick(final View view) {
        this.browser.onSeriesEpisodeClick(this.key,
            this.episodes,
            this.button,
            this.item,
            this.layout,
            view);
    }
}
