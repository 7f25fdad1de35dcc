/*
 * Builds and immediately shows a platform AlertDialog with a rate button and a later button, and
 * turns each way of closing it into one boolean callback. No reference to the dialog is kept, so
 * the caller cannot dismiss it afterwards; the listener is its only output.
 */
package com.ralrilor.app.filemanager.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralrilor.app.filemanager.R;

/**
 * Asks the user to rate the app; shows itself when constructed. The listener hears true for
 * "rate" and false for "later" or a cancel.
 */
public class FiveStarDialog {

    public interface OnRateListener {
        void onRate(boolean isRate);
    }

    /**
     * The listener must not be null, since each of the three handlers calls it without a check.
     */
    public FiveStarDialog(Activity activity, final OnRateListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.five_star_title)
                .setMessage(R.string.five_star_message)
                .setPositiveButton(R.string.five_star_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onRate(true);
                    }
                })
                .setNegativeButton(R.string.five_star_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onRate(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onRate(false);
                    }
                })
                .show();
    }
}
