/*
 * Wraps a call to VodBrowser.loadPart as a VodBrowser.Task, capturing the JSON array, key, index,
 * list and flags when built so the load can run later.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;

import org.json.JSONArray;

public final class LoadTask implements VodBrowser.Task {
    public final VodBrowser browser;
    public final JSONArray array;
    public final String key;
    public final int index;
    public final ArrayList list;
    public final boolean[] flags;
    public final boolean flag;

    public LoadTask(final VodBrowser browser, final JSONArray array,
        final String key, final int index, final ArrayList list,
        final boolean[] flags, final boolean flag) {
        super();
        this.browser = browser;
        this.array = array;
        this.key = key;
        this.index = index;
        this.list = list;
        this.flags = flags;
        this.flag = flag;
    }

    @Override
    public final void run() throws Exception {
        this.browser.loadPart(this.array,
            this.key,
            this.index,
            this.list,
            this.flags,
            this.flag);
    }
}
