package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Fills a row of programme cards: each card shows a programme's time, title and channel, and
 * picking it runs the pick its entry carries (the programme's page, or its channel when it is on
 * now). entries is shared with the page, which adds to it as its lookups answer and runs this task
 * again; the dialogs array holds the page once it shows.
 */
final class ProgramCardsTask implements Runnable {
    static final int CARD_DP = 220;

    final MainActivity activity;
    final LinearLayout row;
    /** {channel, programme, pick} per card, in start order. */
    final List<Object[]> entries;
    final AlertDialog[] dialogs;

    ProgramCardsTask(MainActivity activity, LinearLayout row, List<Object[]> entries, AlertDialog[] dialogs) {
        this.activity = activity;
        this.row = row;
        this.entries = entries;
        this.dialogs = dialogs;
    }

    @Override
    public void run() {
        // The focused card keeps the focus at its place when the row is built again.
        View focused = row.findFocus();
        int keep = focused == null ? -1 : row.indexOfChild(focused);
        row.removeAllViews();
        long now = System.currentTimeMillis();
        for (Object[] entry : entries) {
            MainActivity.Channel channel = (MainActivity.Channel) entry[0];
            MainActivity.Program program = (MainActivity.Program) entry[1];
            CinemaUi.Card card = activity.programmeCard(channel, program, now);
            card.view.setOnClickListener(new CardClickListener(this, channel, program, dialogs, (Runnable) entry[2], card));
            row.addView(card.view);
        }
        if (keep >= 0 && keep < row.getChildCount()) row.getChildAt(keep).requestFocus();
    }

    /**
     * A picked card: its pick runs; once that put the card's channel on screen, the page gives way
     * to the picture. A later programme's page opens over the row.
     */
    void lambdaRun(MainActivity.Channel channel, MainActivity.Program program, AlertDialog[] dialogs,
                   Runnable onDone, CinemaUi.Card card, View view) {
        onDone.run();
        if (dialogs[0] != null && channel.id.equals(activity.previewId)
                && program.airingAt(System.currentTimeMillis())) dialogs[0].dismiss();
    }
}
