/*
 * Binds image-folder rows for a DocumentActivity. If the folder path no longer exists on disk, the
 * row is queued for removal from the adapter. Otherwise the check box drawable follows the
 * activity's mode and its checked state follows the activity's selected items, and the thumbnail,
 * title and file-count text are filled in.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.widget.CheckBox;
import android.widget.ImageView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.DocumentActivity;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;

import java.io.File;

@LayoutId(value = R.layout.item_image_dir)
public class ImageDirDelegate implements ItemDelegate<DocumentInfo> {
    private DocumentActivity activity;

    public ImageDirDelegate(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindViewHolder(int position, ComnHolder holder, final ComnAdapter<DocumentInfo> adapter) {
        final DocumentInfo info = adapter.getItems().get(position);
        final File file = new File(info.path);
        final CheckBox checkBox = (CheckBox) holder.findView(R.id.cb_select);
        // The removal is posted to the check box's message queue rather than run at once, so the
        // adapter is not changed during the current bind. Until the posted task runs, the row
        // keeps whatever the recycled holder showed before.
        if (!file.exists()) {
            checkBox.post(new Runnable() {
                @Override
                public void run() {
                    adapter.removeItem(info);
                }
            });
        } else {
            // The mode is shown by swapping the check box's button drawable, not by changing its
            // visibility.
            checkBox.setButtonDrawable(activity.getMode() != SelectActivity.NORMAL
                    ? R.drawable.checkbox_select_all : R.drawable.path_divider);
            checkBox.setChecked(activity.getSelectedItems().contains(info));
            FileIcons.showFileIcon((ImageView) holder.findView(R.id.icon_thumb), info.path);
            holder.setText(R.id.tv_title, info.displayName);
            // info.size is used here as the number of files and is formatted into the total_file
            // string.
            holder.setText(R.id.tv_desc, holder.context.getString(R.string.total_file, "" + info.size));
        }

    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
        return true;
    }
}
