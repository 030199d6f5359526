/*
 * Runnable that binds a guide JSON object, credentials, two lists, a from and to index pair, two
 * flags and a timestamp, then forwards all nine values to MainActivity.lambdaRefreshGuideInterest
 * when run.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;

import org.json.JSONObject;

public final class RefreshGuideInterestRunnable implements Runnable {

            public final MainActivity activity;
            public final JSONObject guide;
            public final CredentialStore.Credentials credentials;
            public final boolean retry;
            public final ArrayList entries;
            /**
             * from and to are plain ints fixed here; nothing in this class relates them to the
             * size of entries.
             */
            public final int from;
            public final int to;
            public final boolean fresh;
            /**
             * Shared with the creator, so anything added to it is visible to both sides.
             */
            public final ArrayList merged;
            public final long now;

            public RefreshGuideInterestRunnable(MainActivity activity, JSONObject guide, CredentialStore.Credentials credentials, boolean retry, ArrayList entries, int from, int to, boolean fresh, ArrayList merged, long now) {
                this.activity = activity;
                this.guide = guide;
                this.credentials = credentials;
                this.retry = retry;
                this.entries = entries;
                this.from = from;
                this.to = to;
                this.fresh = fresh;
                this.merged = merged;
                this.now = now;
            }

            @Override
            public final void run() {
                activity.lambdaRefreshGuideInterest(guide, credentials, retry, entries, from, to, fresh, merged, now);
            }
        }
