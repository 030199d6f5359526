/*
 * Media3 data-source factory that keeps a live flag, a header map, an HTTP factory and a timeshift
 * gate, and builds each data source by delegating to MainActivity.lambdaNewPlayer.
 */
package com.lanmelix.mgtv;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;

import java.util.HashMap;

public final class NewPlayerDataSourceFactory implements DataSource.Factory {

        public final MainActivity activity;
        public final boolean isLive;
        public final HashMap headers;
        public final DefaultHttpDataSource.Factory httpFactory;
        public final TimeshiftGate gate;

        public NewPlayerDataSourceFactory(MainActivity activity, boolean isLive, HashMap headers, DefaultHttpDataSource.Factory httpFactory, TimeshiftGate gate) {
            this.activity = activity;
            this.isLive = isLive;
            this.headers = headers;
            this.httpFactory = httpFactory;
            this.gate = gate;
        }

        @Override
        public final DataSource createDataSource() {
            return activity.lambdaNewPlayer(isLive, headers, httpFactory, gate);
        }
    }
