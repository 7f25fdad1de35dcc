/*
 * Shows a centered dialog of six create options and reports the tapped one to OnCreateTypeListener
 * as a code from 1 to 6, after closing the dialog. The constructor wires all six text views to the
 * shared onClick and shows the dialog, so callers need no separate show call.
 */
package com.ralrilor.app.filemanager.view;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;

public class CreateTypeDialog implements View.OnClickListener {
    private OnCreateTypeListener listener;
    private ComnDialog dialog;
    public CreateTypeDialog(FragmentActivity context, OnCreateTypeListener listener) {
        this.listener = listener;
        dialog = new ComnDialog(context, R.layout.dialog_select_create_type, Gravity.CENTER, false);
        TextView tvAddFolder = (TextView) dialog.findView(R.id.tv_add_folder);
        TextView tvAddWord = (TextView) dialog.findView(R.id.tv_add_word);
        TextView tvAddExcel = (TextView) dialog.findView(R.id.tv_add_excel);
        TextView tvAddPpt = (TextView) dialog.findView(R.id.tv_add_ppt);
        TextView tvAddPdf = (TextView) dialog.findView(R.id.tv_add_pdf);
        TextView tvAddTxt = (TextView) dialog.findView(R.id.tv_add_txt);

        tvAddFolder.setOnClickListener(this);
        tvAddWord.setOnClickListener(this);
        tvAddExcel.setOnClickListener(this);
        tvAddPpt.setOnClickListener(this);
        tvAddPdf.setOnClickListener(this);
        tvAddTxt.setOnClickListener(this);

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Codes follow the layout ids: folder 1, word 2, excel 3, ppt 4, pdf 5, txt 6. 0 is left
        // only for a click from a view outside these six.
        int type = 0;
        switch (v.getId()) {
            case R.id.tv_add_folder:
                type = 1;
                break;
            case R.id.tv_add_word:
                type = 2;
                break;
            case R.id.tv_add_excel:
                type = 3;
                break;
            case R.id.tv_add_ppt:
                type = 4;
                break;
            case R.id.tv_add_pdf:
                type = 5;
                break;
            case R.id.tv_add_txt:
                type = 6;
                break;
        }
        // Every click closes the dialog, even one that leaves the code at 0. A null listener means
        // the choice is dropped after closing.
        dialog.dismiss();
        if (listener != null) {
            listener.onCreateTypeSelected(type);
        }
    }

    public interface OnCreateTypeListener {
        void onCreateTypeSelected(int createType);
    }
}
