/*
 * Runnable that keeps credentials, a channel id, a count, the channel and a completion callback,
 * and forwards them to MainActivity.lambdaLoadEarlierPrograms when run.
 */
package com.lanmelix.mgtv;

public final class LoadEarlierProgramsRunnable implements Runnable {

        public final MainActivity activity;
        public final CredentialStore.Credentials credentials;
        public final String channelId;
        public final int count;
        public final MainActivity.Channel channel;
        /**
         * Passed along untouched; whether and when it is invoked is decided by the activity
         * method, not here.
         */
        public final Runnable onDone;

        public LoadEarlierProgramsRunnable(MainActivity activity, CredentialStore.Credentials credentials, String channelId, int count, MainActivity.Channel channel, Runnable onDone) {
            this.activity = activity;
            this.credentials = credentials;
            this.channelId = channelId;
            this.count = count;
            this.channel = channel;
            this.onDone = onDone;
        }

        @Override
        public final void run() {
            activity.lambdaLoadEarlierPrograms(credentials, channelId, count, channel, onDone);
        }
    }
