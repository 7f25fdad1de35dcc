/*
 * Binds local files, DocumentInfo items with a path, into rows of the analysis file list, with
 * checkbox changes forwarded to the activity's bottom action. A file that no longer exists on disk
 * is removed from the adapter by a posted Runnable rather than during the bind. When showRepeat is
 * on, rows show a repeat count, and a divider appears on a row whose file size differs from the
 * previous row's, so neighboring rows of equal size read as one group. Tapping the icon reports
 * the viewer position to TrackerHub and then opens the file.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.ui.activity.AnalysisFileListActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;

import java.io.File;
import java.util.Date;

@LayoutId(R.layout.document_comn_layout)
public class DocumentDelegate implements ItemDelegate<DocumentInfo> {
    /**
     * Turns on both the repeat count and the size-group dividers.
     */
    private boolean showRepeat;
    private AnalysisFileListActivity activity;

    public DocumentDelegate(boolean showRepeat, AnalysisFileListActivity activity) {
        this.showRepeat = showRepeat;
        this.activity = activity;
    }

    /**
     * Returns true when the two files have different lengths.
     */
    private boolean sizeDiffers(String pathFirst, String pathSec) {
        // File.length() returns 0 for a missing file, so a missing file counts as size 0 here;
        // each call reads the file system.
        return new File(pathFirst).length() != new File(pathSec).length();
    }

    @Override
    public void bindViewHolder(final int position, ComnHolder holder, final ComnAdapter<DocumentInfo> adapter) {
        final DocumentInfo info = adapter.getItems().get(position);
        final File file = new File(info.path);
        final CheckBox checkBox = (CheckBox) holder.findView(R.id.cb_select);
        // The click has already toggled the box, so isChecked reports the new state: checked
        // selects the item, unchecked deselects it.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    activity.getBottomAction().select(info);
                }else {
                    activity.getBottomAction().deselect(info);
                }
            }
        });
        if (!file.exists()) {
            //remove not exists file
            checkBox.post(new Runnable() {
                @Override
                public void run() {
                    adapter.removeItem(info);
                }
            });
        } else {

            View divider = holder.findView(R.id.divider);
            //show divider
            if (showRepeat && position != 0 &&
                    sizeDiffers(info.path, adapter.getItems().get(position - 1).path)) {
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
            } else {
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
            //show repeat count
            TextView repeatView = (TextView) holder.findView(R.id.repeat_count);
            // With showRepeat off the count view is hidden; with no count view nothing is changed.
            if (showRepeat && repeatView != null) {
                repeatView.setText(info.repeatCount + "");
                repeatView.setVisibility(View.VISIBLE);
            } else if (!showRepeat && repeatView != null) {
                repeatView.setVisibility(View.GONE);
            }

            ImageView iconView = (ImageView) holder.findView(R.id.icon_thumb);
            if (iconView != null) {
                FileIcons.showFileIcon(iconView, info.path);
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event is reported before the file is opened.
                        TrackerHub.getInstance().notifyEvent(activity.getViewerPosition());
                        FileHelper.openFile(activity,new File(info.path));
                    }
                });
            }
            TextView titleView = (TextView) holder.findView(R.id.tv_title);
            if (titleView != null) {
                holder.setText(R.id.tv_title, file.getName());
            }
            TextView sizeSummaryView = (TextView) holder.findView(R.id.tv_size_summary);
            if (sizeSummaryView != null) {
                // The size-summary slot holds the last-modified date; the actual size goes in
                // tv_size below.
                holder.setText(R.id.tv_size_summary, DateFormatter.formatDate(new Date(file
                        .lastModified())));
            }
            TextView sizeView = (TextView) holder.findView(R.id.tv_size);
            if (sizeView != null) {
                sizeView.setVisibility(View.VISIBLE);
                sizeView.setText(FileUtils.convertToHumanReadableSize(holder.context, file.length()));
            }
            checkBox.setButtonDrawable(R.drawable.checkbox_select_all);
            checkBox.setVisibility(View.VISIBLE);
            // Checked state is reapplied on every bind, so a reused row reflects the activity's
            // selection rather than the previous item's.
            checkBox.setChecked(activity.getSelectedItems().contains(info));

        }
    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {

        return true;
    }
}
