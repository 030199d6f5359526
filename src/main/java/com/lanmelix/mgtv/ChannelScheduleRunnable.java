/*
 * Deferred step that, when run, passes a dialog, item list, channel, adapter and list view to
 * MainActivity.lambdaShowChannelScheduleLater; the values are fixed at construction and the class
 * holds no other state.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public final class ChannelScheduleRunnable implements Runnable {

        public final MainActivity activity;
        public final AlertDialog dialog;
        /**
         * Stored by reference, so items added by the owner before run executes are included.
         */
        public final ArrayList items;
        public final MainActivity.Channel channel;
        public final ArrayAdapter adapter;
        public final ListView listView;

        public ChannelScheduleRunnable(MainActivity activity, AlertDialog dialog, ArrayList items, MainActivity.Channel channel, ArrayAdapter adapter, ListView listView) {
            this.activity = activity;
            this.dialog = dialog;
            this.items = items;
            this.channel = channel;
            this.adapter = adapter;
            this.listView = listView;
        }

        @Override
        public final void run() {
            activity.lambdaShowChannelScheduleLater(dialog, items, channel, adapter, listView);
        }
    }
