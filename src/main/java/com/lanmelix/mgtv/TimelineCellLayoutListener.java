/*
 * Layout-change listener that keeps two timestamps, a programme, a cell start value and a cell
 * view, and on each layout callback forwards them with the new and old bounds to
 * MainActivity.lambdaAddTimelineCell.
 */
package com.lanmelix.mgtv;

import android.view.View;

public final class TimelineCellLayoutListener implements View.OnLayoutChangeListener {

                public final MainActivity activity;
                public final long startedAt;
                public final long endedAt;
                public final MainActivity.Program program;
                public final long cellStart;
                public final View cell;

                public TimelineCellLayoutListener(MainActivity activity, long startedAt, long endedAt, MainActivity.Program program, long cellStart, View cell) {
                    this.activity = activity;
                    this.startedAt = startedAt;
                    this.endedAt = endedAt;
                    this.program = program;
                    this.cellStart = cellStart;
                    this.cell = cell;
                }

                @Override
                public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    activity.lambdaAddTimelineCell(startedAt, endedAt, program, cellStart, cell, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                }
            }
