/*
 * Item-click listener for a list that forwards its captured list view, channel, items, dialog and
 * adapter, together with every argument AdapterView supplies, to
 * MainActivity.lambdaShowChannelSchedule.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public final class ChannelScheduleItemClickListener implements AdapterView.OnItemClickListener {

            public final MainActivity activity;
            public final ListView listView;
            public final MainActivity.Channel channel;
            /**
             * Kept by reference, so edits the creator makes after wiring the listener are seen on
             * the next click.
             */
            public final ArrayList items;
            public final AlertDialog dialog;
            public final ArrayAdapter adapter;

            public ChannelScheduleItemClickListener(MainActivity activity, ListView listView, MainActivity.Channel channel, ArrayList items, AlertDialog dialog, ArrayAdapter adapter) {
                this.activity = activity;
                this.listView = listView;
                this.channel = channel;
                this.items = items;
                this.dialog = dialog;
                this.adapter = adapter;
            }

            @Override
            public final void onItemClick(AdapterView parent, View itemView, int position, long id) {
                // Fires once per tap; position and id come from AdapterView, and nothing is
                // checked here before delegating.
                activity.lambdaShowChannelSchedule(listView, channel, items, dialog, adapter, parent, itemView, position, id);
            }
        }
