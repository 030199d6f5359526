/*
 * Runnable that keeps a page number, query, offset, limit, category, source, language, a results
 * list and a dialog, and passes them to MainActivity.lambdaSearchChannels when run.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;

import java.util.ArrayList;

public final class SearchChannelsRunnable implements Runnable {

                public final MainActivity activity;
                /**
                 * page, offset and limit are ints copied at construction; each new page or offset
                 * needs a new instance.
                 */
                public final int page;
                public final String query;
                public final int offset;
                public final int limit;
                public final String category;
                /**
                 * The results list is the caller's own object, so the activity method and the
                 * creator work on the same list.
                 */
                public final ArrayList results;
                public final String source;
                public final String language;
                public final AlertDialog dialog;

                public SearchChannelsRunnable(MainActivity activity, int page, String query, int offset, int limit, String category, ArrayList results, String source, String language, AlertDialog dialog) {
                    this.activity = activity;
                    this.page = page;
                    this.query = query;
                    this.offset = offset;
                    this.limit = limit;
                    this.category = category;
                    this.results = results;
                    this.source = source;
                    this.language = language;
                    this.dialog = dialog;
                }

                @Override
                public final void run() {
                    activity.lambdaSearchChannels(page, query, offset, limit, category, results, source, language, dialog);
                }
            }
