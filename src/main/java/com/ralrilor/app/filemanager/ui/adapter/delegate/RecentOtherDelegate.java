/*
 * Binds recent entries into rows whose checkbox follows the SelectActivity's mode and selection. A
 * compressed entry, rootId "compress", starts an UnzipTask on each bind whose callback later sets
 * the icon and an unzipped badge; the row's itemView is tagged with the bound item so a late
 * callback for a row that has since been rebound is dropped. Other entries get a plain icon with
 * the badge hidden. The summary line shows a visible child count for folders or a readable size
 * for files, then a date.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.ralrilor.app.filemanager.ui.task.UnzipTask;

import java.io.File;
import java.util.Date;

@LayoutId(R.layout.wrap_recent_other)
public class RecentOtherDelegate implements ItemDelegate<DocumentInfo> {

    private SelectActivity activity;

    public RecentOtherDelegate(SelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindViewHolder(final int position, final ComnHolder holder, final ComnAdapter<DocumentInfo> adapter) {
        final DocumentInfo info = adapter.getItems().get(position);
        File file = new File(info.path);
        CheckBox cbSelect = (CheckBox) holder.findView(R.id.cb_select);
        if (!file.exists()) {
            // Missing files are removed after the current bind returns, through the posted
            // Runnable.
            cbSelect.post(new Runnable() {
                @Override
                public void run() {
                    adapter.removeItem(info);
                }
            });
        } else {
            cbSelect.setVisibility(activity.getMode() == SelectActivity.NORMAL
                    ? View.GONE
                    : View.VISIBLE);
            cbSelect.setChecked(activity.getSelectedItems().contains(info));

            // Stores the bound item on the row so the asynchronous callback can check that the row
            // still shows it.
            holder.itemView.setTag(R.id.icon_thumb, info);
            if ("compress".equals(info.rootId)) {
                UnzipTask unzipTask = new UnzipTask(activity, info, new UnzipTask.UnzipCheckCallback() {
                    @Override
                    public void onUnzipChecked(int state, String absolutePath) {
                        // Reference comparison: if the row was rebound to another item while the
                        // task ran, the result is ignored.
                        if (holder.itemView.getTag(R.id.icon_thumb) != info) {
                            return;
                        }
                        // The icon is drawn with its third argument false only when the task
                        // reports STATE_NOT_FOUND.
                        FileIcons.showFileIcon((ImageView) holder.findView(R.id.icon_thumb), info.path,state != UnzipTask.STATE_NOT_FOUND);
                        View sign = holder.findView(R.id.iv_logo_sign);
                        // The badge shows only for STATE_UNZIPPED.
                        sign.setVisibility(state ==UnzipTask.STATE_UNZIPPED? View.VISIBLE:View.GONE);
                    }
                });
                unzipTask.execute();
            } else {
                FileIcons.showFileIcon((ImageView) holder.findView(R.id.icon_thumb), info.path);
                // The badge view may be absent from the layout, so it is hidden only when found.
                if (holder.findView(R.id.iv_logo_sign) != null) {
                    holder.findView(R.id.iv_logo_sign).setVisibility(View.GONE);
                }
            }

            holder.setText(R.id.tv_title, info.displayName);
            if (file.isDirectory()) {
                String[] list = file.list();
                int size = 0;
                if (list != null) {
                    size = list.length;
                    // Hidden names are subtracted: five entries with two hidden give a count of
                    // three. A null list from the file system gives zero.
                    for (String name : list) {
                        if (FileHelper.hasHiddenSegment(name)) {
                            size--;
                        }
                    }
                }
                holder.setText(R.id.tv_size_summary, holder.context.getString(R.string.count_file, size)+"|" +
                        DateFormatter.formatDate(new Date((info.lastModified > 0L) ?
                                info.lastModified :
                                file.lastModified())));
            } else {
                holder.setText(R.id.tv_size_summary, FileUtils.convertToHumanReadableSize
                        (holder.context, file.length()) + "|" +
                        DateFormatter.formatDate(new Date(info.lastModified)));
            }

        }
    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
        return true;
    }

}
