/*
 * Dialog click listener that keeps a catalog item, title, source and resume position, and on click
 * passes them with the dialog and which to MainActivity.lambdaStartVod.
 */
package com.lanmelix.mgtv;

import android.content.DialogInterface;

public final class StartVodClickListener implements DialogInterface.OnClickListener {

            public final MainActivity activity;
            public final VodCatalog.Item item;
            public final String title;
            public final String source;
            public final long resumeAt;

            public StartVodClickListener(MainActivity activity, VodCatalog.Item item, String title, String source, long resumeAt) {
                this.activity = activity;
                this.item = item;
                this.title = title;
                this.source = source;
                this.resumeAt = resumeAt;
            }

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                activity.lambdaStartVod(item, title, source, resumeAt, dialog, which);
            }
        }
