/*
 * Dialog fragment base plus static helpers that show an AlertDialog and then style its positive,
 * negative and neutral buttons through StorageUtils.
 */
package com.ralrilor.app.filemanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.Button;

import com.ralrilor.app.filemanager.misc.StorageUtils;

public class DialogFragment extends AppCompatDialogFragment {

    private static Button getDialogButton(Dialog dialog, int button) {
        // The cast requires a support-library AlertDialog; any other Dialog throws
        // ClassCastException.
        return ((android.support.v7.app.AlertDialog)dialog).getButton(button);
    }

    public static void tintAllButtons(Dialog dialog) {
        StorageUtils.applyStyle(getDialogButton(dialog, android.support.v7.app.AlertDialog.BUTTON_POSITIVE));
        StorageUtils.applyStyle(getDialogButton(dialog, android.support.v7.app.AlertDialog.BUTTON_NEGATIVE));
        StorageUtils.applyStyle(getDialogButton(dialog, android.support.v7.app.AlertDialog.BUTTON_NEUTRAL));
    }

    public static void showAndTint(AlertDialog.Builder builder) {
        final Dialog dialog = builder.create();
        // The buttons are fetched only after show(), because the dialog builds its views at that
        // point.
        dialog.show();
        tintAllButtons(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog() is called only when this fragment is shown as a dialog, not when it is
        // embedded as a plain fragment.
        if (getShowsDialog()) {
            getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                }
            });
        }
    }
}
