/*
 * Packages the full manual-match lookup for one channel so it can be posted and run later. run
 * makes one call to MainActivity.lambdaManualMatchesFull and passes the other fourteen fields in
 * constructor order. The shared objects carry state between the caller and that handler.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.LinkedHashMap;

/**
 * Deferred call to MainActivity.lambdaManualMatchesFull. query, limit and deadline are frozen
 * copies.
 */
public final class ManualMatchesFullRunnable implements Runnable {

        public final MainActivity activity;
        public final String query;
        public final int limit;
        /**
         * cache is a ConcurrentHashMap, so threads can use it without outside locking. matches is
         * a plain LinkedHashMap without that guarantee, and it iterates in insertion order.
         */
        public final ConcurrentHashMap cache;
        public final LinkedHashMap matches;
        public final GuideMatcher.Channel guideChannel;
        /**
         * counter is an AtomicLong shared with the caller. The handler sees its value when run
         * fires, not at construction.
         */
        public final AtomicLong counter;
        public final long deadline;
        /**
         * dialogs and checked are arrays. Slots written after construction are seen at run time,
         * but the array references themselves never change.
         */
        public final AlertDialog[] dialogs;
        public final CredentialStore.Credentials credentials;
        public final ArrayList candidates;
        public final ArrayAdapter adapter;
        public final MainActivity.Channel channel;
        public final boolean[] checked;
        public final TextView summary;

        /**
         * Each argument is stored as given, with no null checks or copies, so nulls reach the
         * handler unchanged.
         */
        public ManualMatchesFullRunnable(MainActivity activity, String query, int limit, ConcurrentHashMap cache, LinkedHashMap matches, GuideMatcher.Channel guideChannel, AtomicLong counter, long deadline, AlertDialog[] dialogs, CredentialStore.Credentials credentials, ArrayList candidates, ArrayAdapter adapter, MainActivity.Channel channel, boolean[] checked, TextView summary) {
            this.activity = activity;
            this.query = query;
            this.limit = limit;
            this.cache = cache;
            this.matches = matches;
            this.guideChannel = guideChannel;
            this.counter = counter;
            this.deadline = deadline;
            this.dialogs = dialogs;
            this.credentials = credentials;
            this.candidates = candidates;
            this.adapter = adapter;
            this.channel = channel;
            this.checked = checked;
            this.summary = summary;
        }

        @Override
        public final void run() {
            activity.lambdaManualMatchesFull(query, limit, cache, matches, guideChannel, counter, deadline, dialogs, credentials, candidates, adapter, channel, checked, summary);
        }
    }
