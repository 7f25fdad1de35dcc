/*
 * Builds its content in code rather than from a layout: a horizontal row of an indeterminate
 * spinner and a text view, set as the dialog's content in the constructor. setLoadingText changes
 * only that text.
 */
package com.ralrilor.app.filemanager.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A small modal "busy" dialog: a spinner and an optional line of text. */
public class LoadingDialog extends Dialog {
    private final TextView textView;

    public LoadingDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
        // 24dp converted to pixels, e.g. 48 px at density 2, used around the row and between
        // spinner and text.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        textView = new TextView(context);
        textView.setPadding(padding, 0, 0, 0);
        layout.addView(textView);
        setContentView(layout);
    }

    public void setLoadingText(CharSequence text) {
        textView.setText(text);
    }
}
