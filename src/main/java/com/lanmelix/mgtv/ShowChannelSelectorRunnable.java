/*
 * Holds a channel selector's state so that MainActivity.lambdaShowChannelSelector can be called
 * later from a posted run. The thirteen values after activity are forwarded in constructor order.
 * Lists, sets, arrays and views are held by reference, so the handler sees their state at run
 * time.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

/**
 * Deferred call to MainActivity.lambdaShowChannelSelector. query, hint and limit are fixed at
 * construction.
 */
public final class ShowChannelSelectorRunnable implements Runnable {

            public final MainActivity activity;
            public final ArrayList options;
            public final String query;
            public final String hint;
            /**
             * selected is the caller's Set. Items added or removed before run fires are what the
             * handler sees.
             */
            public final Set selected;
            public final int limit;
            /**
             * indices and dialogs are arrays shared by reference, so later writes to their slots
             * are visible at run time.
             */
            public final int[] indices;
            public final AlertDialog[] dialogs;
            public final ArrayList channels;
            public final BaseAdapter adapter;
            public final ListView list;
            /**
             * onApply and onCancel are only handed through. This class never calls either one
             * itself.
             */
            public final Runnable onApply;
            public final Runnable onCancel;
            public final Button confirm;

            public ShowChannelSelectorRunnable(MainActivity activity, ArrayList options, String query, String hint, Set selected, int limit, int[] indices, AlertDialog[] dialogs, ArrayList channels, BaseAdapter adapter, ListView list, Runnable onApply, Runnable onCancel, Button confirm) {
                this.activity = activity;
                this.options = options;
                this.query = query;
                this.hint = hint;
                this.selected = selected;
                this.limit = limit;
                this.indices = indices;
                this.dialogs = dialogs;
                this.channels = channels;
                this.adapter = adapter;
                this.list = list;
                this.onApply = onApply;
                this.onCancel = onCancel;
                this.confirm = confirm;
            }

            @Override
            public final void run() {
                activity.lambdaShowChannelSelector(options, query, hint, selected, limit, indices, dialogs, channels, adapter, list, onApply, onCancel, confirm);
            }
        }
