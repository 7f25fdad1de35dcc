/*
 * Callback contract that adapters call with the clicked view, its holder and its position on a tap
 * or long press.
 */
package com.ralrilor.app.filemanager.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view, RecyclerView.ViewHolder holder, int position);
    boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position);
}
