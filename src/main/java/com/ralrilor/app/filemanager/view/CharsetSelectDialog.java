/*
 * Shows a centered dialog with a vertical list of charset names read from the charset_table string
 * array. The charset passed to the constructor goes to the row delegate for each row. Tapping a
 * row hands that name to the listener stored by showDialog and then dismisses the dialog; long
 * presses are ignored. The listener is set in showDialog, which is also the call that makes the
 * list visible.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import com.google.common.collect.Lists;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.CharsetDelegate;

import java.util.ArrayList;

public class CharsetSelectDialog {

    private ComnDialog dialog;
    private Context context;
    private CharsetListener listener;
    private ArrayList<String> charsets;
    private RecyclerView recyclerView;

    public CharsetSelectDialog(FragmentActivity activity, String charset) {
        this.context = activity;
        // Built once per dialog, so an adapter position indexes straight into this list.
        charsets =
                Lists.newArrayList(activity.getResources().getStringArray(R.array.charset_table));
        dialog = new ComnDialog(activity, R.layout.dialog_charset_select, Gravity.CENTER, false);
        recyclerView = (RecyclerView) dialog.findView(R.id.rv_encode_select);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Every row is bound by a CharsetDelegate holding the constructor's charset, fixed for
        // this dialog's lifetime.
        recyclerView.setAdapter(new ComnAdapter<String>(context, charsets)
                .addCell(new CharsetDelegate(charset))
                        .setListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, RecyclerView.ViewHolder holder,
                                                    int position) {
                                // The listener hears the choice before dismiss runs, while the
                                // dialog is still showing.
                                listener.onCharsetSelected(charsets.get(position));
                                dismiss();
                            }

                            @Override
                            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder
                                    , int pos) {
                                // Returning false leaves the long press unconsumed.
                                return false;
                            }
                        })
        );
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * A new listener replaces the previous one each time the dialog is shown.
     */
    public void showDialog(CharsetListener listener) {
        this.listener = listener;
        dialog.show();
    }


    public interface CharsetListener {
        void onCharsetSelected(String charset);
    }
}
