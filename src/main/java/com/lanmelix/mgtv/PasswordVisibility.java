/*
 * Wraps an Android password field in a horizontal row with an image button that toggles masking.
 * add builds the row, links D-pad focus between the field and the button, and starts masked.
 * update keeps the button's icon, spoken description and selected state matching whether the text
 * is shown.
 */
package com.lanmelix.mgtv;

import android.content.res.ColorStateList;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

final class PasswordVisibility {
    static void add(LinearLayout parent, EditText input) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with weight 1 lets the field take all the width the fixed-size button leaves.
        row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ImageButton toggle = new ImageButton(parent.getContext());
        toggle.setId(View.generateViewId());
        toggle.setBackground(parent.getContext().getDrawable(R.drawable.mg_focus));
        toggle.setImageTintList(ColorStateList.valueOf(0xFFD5B46A));
        // Converts 48 dp to pixels, for example 96 at density 2.0.
        int size = (int) (48 * parent.getResources().getDisplayMetrics().density);
        row.addView(toggle, new LinearLayout.LayoutParams(size, size));
        parent.addView(row);
        input.setNextFocusRightId(toggle.getId());
        // The button's left-focus link needs a real id, so a field without an id gets a generated
        // one first.
        if (input.getId() == View.NO_ID) input.setId(View.generateViewId());
        toggle.setNextFocusLeftId(input.getId());
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        update(toggle, false);
        toggle.setOnClickListener(v -> {
            if (!input.isEnabled()) return;
            // A non-null transformation means the text is masked now, so this click reveals it.
            boolean show = input.getTransformationMethod() != null;
            // The selection is read before the transformation swap and put back after it. Values
            // of -1, meaning no selection, skip the restore.
            int start = input.getSelectionStart(), end = input.getSelectionEnd();
            input.setTransformationMethod(show ? null : PasswordTransformationMethod.getInstance());
            if (start >= 0 && end >= 0) input.setSelection(start, end);
            update(toggle, show);
        });
    }

    private static void update(ImageButton toggle, boolean shown) {
        toggle.setImageResource(shown ? R.drawable.ic_password_hide : R.drawable.ic_password_show);
        toggle.setContentDescription(shown ? "Hide password" : "Show password");
        toggle.setSelected(shown);
    }
}
