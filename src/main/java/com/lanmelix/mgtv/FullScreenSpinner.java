/*
 * Builds a FullScreenDialog single-choice list from the adapter's items each time the spinner is
 * clicked; picking a row selects it and closes the list. Only one list is open at a time; its
 * dismiss listener clears the reference and refocuses the spinner, and detaching the spinner
 * dismisses it.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/** Spinner whose choices open in a full-screen dialog instead of the framework popup. */
final class FullScreenSpinner extends Spinner {
    private AlertDialog choices;
    /**
     * The prompt starts as a season label and becomes the dialog title.
     */
    FullScreenSpinner(Context context) { super(context, Spinner.MODE_DIALOG); setPrompt("Choose season"); }

    /**
     * Returns true without opening a second list while one is showing, and false when the adapter
     * is missing or empty.
     */
    @Override public boolean performClick() {
        if (choices != null && choices.isShowing()) return true;
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() == 0) return false;
        String[] labels = new String[adapter.getCount()];
        // Labels come from each item's string value, and the current selection is pre-checked.
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(adapter.getItem(i));
        choices = new FullScreenDialog.Builder(getContext()).setTitle(getPrompt())
                .setSingleChoiceItems(labels, getSelectedItemPosition(), (dialog, position) -> {
                    setSelection(position); dialog.dismiss();
                })
                .setNegativeButton("Back", null).create();
        choices.setOnDismissListener(dialog -> {
            choices = null;
            // Focus is requested now and again after a post, in case focus moves while the dialog
            // window is being removed.
            if (isAttachedToWindow()) { requestFocus(); post(this::requestFocus); }
        });
        FullScreenDialog.show(choices);
        return true;
    }

    @Override protected void onDetachedFromWindow() {
        // Keeps the list from staying open after the spinner leaves its window.
        if (choices != null) choices.dismiss();
        super.onDetachedFromWindow();
    }
}
