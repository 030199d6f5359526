/*
 * Click listener for a card view that keeps the channel, programme, card and callback it was built
 * with, and on each click hands them plus the clicked view to ProgramCardsTask.lambdaRun.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.view.View;

public final class CardClickListener implements View.OnClickListener {

                    public final ProgramCardsTask task;
                    public final MainActivity.Channel channel;
                    public final MainActivity.Program program;
                    /**
                     * An array rather than a single dialog reference lets the creator fill or
                     * replace the slot after this listener exists; the listener reads whatever the
                     * array holds at click time.
                     */
                    public final AlertDialog[] dialogs;
                    public final Runnable onDone;
                    public final CinemaUi.Card card;

                    public CardClickListener(ProgramCardsTask task, MainActivity.Channel channel, MainActivity.Program program, AlertDialog[] dialogs, Runnable onDone, CinemaUi.Card card) {
                        this.task = task;
                        this.channel = channel;
                        this.program = program;
                        this.dialogs = dialogs;
                        this.onDone = onDone;
                        this.card = card;
                    }

                    @Override
                    public final void onClick(View v) {
                      task.lambdaRun(channel, program, dialogs, onDone, card, v);
                    }
                }
