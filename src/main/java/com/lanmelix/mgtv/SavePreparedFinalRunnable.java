/*
 * Runnable that captures a setup UI, a channel list, a seen set, a lineup plan, source name,
 * address, login, secret, region, an enabled flag, a count and a label, and passes them to
 * SourceSetupUi.lambdaSavePreparedSourceFinal when run.
 */
package com.lanmelix.mgtv;

import java.util.HashSet;
import java.util.List;

public final class SavePreparedFinalRunnable implements Runnable {

            public final MainActivity.SourceSetupUi ui;
            public final List channels;
            /**
             * The set and list are shared with the creator; the strings, flag and count are fixed
             * at construction.
             */
            public final HashSet seen;
            public final MainActivity.SmartLineupPlan plan;
            public final String name;
            public final String address;
            public final String login;
            public final String secret;
            public final String region;
            public final boolean enabled;
            public final int count;
            public final String label;

            public SavePreparedFinalRunnable(MainActivity.SourceSetupUi ui, List channels, HashSet seen, MainActivity.SmartLineupPlan plan, String name, String address, String login, String secret, String region, boolean enabled, int count, String label) {
                this.ui = ui;
                this.channels = channels;
                this.seen = seen;
                this.plan = plan;
                this.name = name;
                this.address = address;
                this.login = login;
                this.secret = secret;
                this.region = region;
                this.enabled = enabled;
                this.count = count;
                this.label = label;
            }

            @Override
            public final void run() {
                // Calls through the captured ui instance rather than an activity; ui must be
                // non-null or this line throws NullPointerException.
                ui.lambdaSavePreparedSourceFinal(channels, seen, plan, name, address, login, secret, region, enabled, count, label);
            }
        }
