/*
 * Runnable holding a setup UI, an enabled flag, a row list, a force flag, a seen set, a count and
 * a label, forwarded to SourceSetupUi.lambdaSavePreparedSource when run.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.HashSet;

public final class SavePreparedSourceRunnable implements Runnable {

            public final MainActivity.SourceSetupUi ui;
            public final boolean enabled;
            public final ArrayList rows;
            /**
             * Copied as a primitive, so later changes to the caller's variable do not affect this
             * run.
             */
            public final boolean force;
            /**
             * Stored by reference; entries added by either side are seen by the other.
             */
            public final HashSet seen;
            public final int count;
            public final String label;

            public SavePreparedSourceRunnable(MainActivity.SourceSetupUi ui, boolean enabled, ArrayList rows, boolean force, HashSet seen, int count, String label) {
                this.ui = ui;
                this.enabled = enabled;
                this.rows = rows;
                this.force = force;
                this.seen = seen;
                this.count = count;
                this.label = label;
            }

            @Override
            public final void run() {
                ui.lambdaSavePreparedSource(enabled, rows, force, seen, count, label);
            }
        }
