/*
 * Defers one call to MainActivity.lambdaManualMatches, using ten values captured at construction,
 * so the matching step can be posted and run later.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Deferred call to MainActivity.lambdaManualMatches. Only deadline is a frozen copy.
 */
public final class ManualMatchesRunnable implements Runnable {

        public final MainActivity activity;
        /**
         * counter, dialogs, results, pending and checked are shared mutable objects. The handler
         * gets their state when run fires, not their state at construction.
         */
        public final AtomicLong counter;
        public final long deadline;
        public final AlertDialog[] dialogs;
        public final CredentialStore.Credentials credentials;
        public final ArrayList results;
        public final List pending;
        public final ArrayAdapter adapter;
        public final MainActivity.Channel channel;
        public final boolean[] checked;
        public final TextView summary;

        /**
         * No argument is checked or copied, so a null passed in reaches the handler as null.
         */
        public ManualMatchesRunnable(MainActivity activity, AtomicLong counter, long deadline, AlertDialog[] dialogs, CredentialStore.Credentials credentials, ArrayList results, List pending, ArrayAdapter adapter, MainActivity.Channel channel, boolean[] checked, TextView summary) {
            this.activity = activity;
            this.counter = counter;
            this.deadline = deadline;
            this.dialogs = dialogs;
            this.credentials = credentials;
            this.results = results;
            this.pending = pending;
            this.adapter = adapter;
            this.channel = channel;
            this.checked = checked;
            this.summary = summary;
        }

        @Override
        public final void run() {
            // Arguments follow the constructor order after activity. A change to either signature
            // has to keep the two in step.
            activity.lambdaManualMatches(counter, deadline, dialogs, credentials, results, pending, adapter, channel, checked, summary);
        }
    }
