/*
 * Captures row, key and map data plus a timestamp, a failure count and a counts array, and on run
 * passes all eight values to MainActivity.lambdaShowGuideHealth in the order they were given.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GuideHealthRunnable implements Runnable {

        public final MainActivity activity;
        public final ArrayList rows;
        public final List keys;
        public final Map healthy;
        public final Map stale;
        public final long checkedAt;
        public final int failures;
        /**
         * The collections and the int array are shared references, while checkedAt, failures and
         * verbose are copies fixed at construction.
         */
        public final int[] counts;
        public final boolean verbose;

        public GuideHealthRunnable(MainActivity activity, ArrayList rows, List keys, Map healthy, Map stale, long checkedAt, int failures, int[] counts, boolean verbose) {
            this.activity = activity;
            this.rows = rows;
            this.keys = keys;
            this.healthy = healthy;
            this.stale = stale;
            this.checkedAt = checkedAt;
            this.failures = failures;
            this.counts = counts;
            this.verbose = verbose;
        }

        @Override
        public final void run() {
            activity.lambdaShowGuideHealth(rows, keys, healthy, stale, checkedAt, failures, counts, verbose);
        }
    }
