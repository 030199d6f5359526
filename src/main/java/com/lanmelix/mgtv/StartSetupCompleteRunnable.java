/*
 * Runnable that carries a setup request, name, address, login, secret and a remember flag, and
 * passes them to SourceSetupUi.lambdaStartComplete when run.
 */
package com.lanmelix.mgtv;

public final class StartSetupCompleteRunnable implements Runnable {

        public final MainActivity.SourceSetupUi ui;
        public final ProviderSetupRequest request;
        public final String name;
        public final String address;
        public final String login;
        /**
         * A primitive copy; changing the caller's choice after construction does not reach this
         * run.
         */
        public final boolean remember;
        public final String secret;

        public StartSetupCompleteRunnable(MainActivity.SourceSetupUi ui, ProviderSetupRequest request, String name, String address, String login, boolean remember, String secret) {
            this.ui = ui;
            this.request = request;
            this.name = name;
            this.address = address;
            this.login = login;
            this.remember = remember;
            this.secret = secret;
        }

        @Override
        public final void run() {
            // ui must be non-null or this call throws NullPointerException.
            ui.lambdaStartComplete(request, name, address, login, remember, secret);
        }
    }
