/*
 * Runnable that binds a GuideMatcher channel, a programme list, a dialog, a matches map, name,
 * number and source strings and a summary view, then forwards them to
 * MainActivity.lambdaShowChannelDetails when run.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ShowChannelDetailsRunnable implements Runnable {

        public final MainActivity activity;
        public final GuideMatcher.Channel guideChannel;
        public final ArrayList programmes;
        public final AlertDialog dialog;
        /**
         * LinkedHashMap keeps insertion order, and the reference is shared, so the method sees the
         * creator's entries in the order they were put.
         */
        public final LinkedHashMap matches;
        public final String name;
        /**
         * Held as a String, not a number.
         */
        public final String number;
        public final String source;
        public final TextView summary;

        public ShowChannelDetailsRunnable(MainActivity activity, GuideMatcher.Channel guideChannel, ArrayList programmes, AlertDialog dialog, LinkedHashMap matches, String name, String number, String source, TextView summary) {
            this.activity = activity;
            this.guideChannel = guideChannel;
            this.programmes = programmes;
            this.dialog = dialog;
            this.matches = matches;
            this.name = name;
            this.number = number;
            this.source = source;
            this.summary = summary;
        }

        @Override
        public final void run() {
            activity.lambdaShowChannelDetails(guideChannel, programmes, dialog, matches, name, number, source, summary);
        }
    }
