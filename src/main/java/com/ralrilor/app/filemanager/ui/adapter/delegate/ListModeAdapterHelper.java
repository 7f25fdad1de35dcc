/*
 * Binds one DocumentInfo row of a file list, showing an icon, the name, and a size-or-count
 * summary followed by the modification date. When a SelectActivity is supplied, the row's checkbox
 * follows the activity's selection mode and selected set, and its more button opens the activity's
 * bottom menu. Without an activity, the more button is hidden and the checkbox is left untouched.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;

import java.util.Date;

@LayoutId(value = R.layout.item_remote_manage)
public class ListModeAdapterHelper implements ItemDelegate<DocumentInfo> {
    private SelectActivity activity;
    private boolean selectable;
    public ListModeAdapterHelper(SelectActivity activity,boolean selectable) {
        this.activity = activity;
        this.selectable = selectable;
    }

    @Override
    public void bindViewHolder(final int position, ComnHolder holder, ComnAdapter<DocumentInfo> adapter) {
        DocumentInfo doc = adapter.getItems().get(position);

        String summary = null;
        final long size = doc.size;
        // fileType 1 marks a folder: its size field is formatted through the count_file string
        // instead of as a byte size, and the folder icon replaces the icon looked up from the file
        // name.
        if (doc.fileType == 1){//文件夹
            summary = String.format(holder.context.getString(R.string.count_file), size);
            holder.setImageResource(R.id.icon_thumb, R.drawable.icon_folder_logo);
        }else {
            summary = FileUtils.convertToHumanReadableSize(holder.context, size);
            holder.setImageResource(R.id.icon_thumb, FileIcons.getIconResource(doc.displayName));
        }

        holder.setText(R.id.tv_title, doc.displayName);
        // The summary and the date are joined with a single bar, so a file reads as its converted
        // size, then "|", then its formatted lastModified date.
        holder.setText(R.id.tv_size_summary, summary + "|" + DateFormatter.formatDate(new Date(doc.lastModified)));

        ImageView action_more = holder.findView(R.id.action_more);
        if (activity != null) {
            CheckBox cb_select = holder.findView(R.id.cb_select);
            // The checkbox shows in any mode other than NORMAL and is checked when the selected
            // set contains this document, so checking depends on how DocumentInfo defines
            // equality.
            cb_select.setVisibility(activity.getMode() != SelectActivity.NORMAL ? View.VISIBLE : View.GONE);
            cb_select.setChecked(activity.getSelectedItems().contains(doc));

            action_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu receives the position captured when this row was bound.
                    activity.getBottomAction().showMoreMenu(v, position);
                }
            });
        }
        else {
            if (action_more != null){
                action_more.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
        return true;
    }
}
