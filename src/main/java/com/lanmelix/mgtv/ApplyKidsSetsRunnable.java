/*
 * Bundles a region string and three sets, then on run forwards them to
 * MainActivity.lambdaApplyKidsSets; the class does no thread switching of its own.
 */
package com.lanmelix.mgtv;

import java.util.Set;

public final class ApplyKidsSetsRunnable implements Runnable {

        public final MainActivity activity;
        public final String region;
        /**
         * All three sets are stored by reference, so later edits by their owner are visible when
         * run fires.
         */
        public final Set allowed;
        public final Set blocked;
        public final Set pending;

        public ApplyKidsSetsRunnable(MainActivity activity, String region, Set allowed, Set blocked, Set pending) {
            this.activity = activity;
            this.region = region;
            this.allowed = allowed;
            this.blocked = blocked;
            this.pending = pending;
        }

        @Override
        public final void run() {
            activity.lambdaApplyKidsSets(region, allowed, blocked, pending);
        }
    }
