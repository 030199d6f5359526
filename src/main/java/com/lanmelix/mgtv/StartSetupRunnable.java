/*
 * Runnable that captures a setup request, a channel list, name, address, login, secret, region and
 * a lineup plan, and hands all eight to SourceSetupUi.lambdaStart when run.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;

public final class StartSetupRunnable implements Runnable {

        public final MainActivity.SourceSetupUi ui;
        public final ProviderSetupRequest request;
        /**
         * Shared with the creator, so channels added before run executes are included.
         */
        public final ArrayList channels;
        public final String name;
        public final String address;
        public final String login;
        public final String secret;
        public final String region;
        public final MainActivity.SmartLineupPlan plan;

        public StartSetupRunnable(MainActivity.SourceSetupUi ui, ProviderSetupRequest request, ArrayList channels, String name, String address, String login, String secret, String region, MainActivity.SmartLineupPlan plan) {
            this.ui = ui;
            this.request = request;
            this.channels = channels;
            this.name = name;
            this.address = address;
            this.login = login;
            this.secret = secret;
            this.region = region;
            this.plan = plan;
        }

        @Override
        public final void run() {
            // Call order matches the constructor order after ui, which keeps the two easy to check
            // against each other.
            ui.lambdaStart(request, channels, name, address, login, secret, region, plan);
        }
    }
