/*
 * Binds plain File objects into the shared document row without selection: the checkbox is hidden,
 * the title is the file name, and the summary shows a child count for a directory or a readable
 * size for a file, followed by the last-modified date. A file that has vanished from disk is
 * removed from the adapter on a posted Runnable rather than during the bind. The FileFilter given
 * at construction decides which children a directory's count includes.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

@LayoutId(R.layout.document_comn_layout)
public class FileDelegate implements ItemDelegate<File> {
    /**
     * Passed to listFiles for directory counts; a null filter counts every child.
     */
    private FileFilter fileFilter;

    public FileDelegate(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    @Override
    public void bindViewHolder(final int position, ComnHolder holder, final ComnAdapter<File> adapter) {
        final File file = adapter.getItems().get(position);
        CheckBox cbSelect = (CheckBox) holder.findView(R.id.cb_select);
        if (!file.exists()) {
            // Posted, so the removal runs after the current bind returns.
            cbSelect.post(new Runnable() {
                @Override
                public void run() {
                    adapter.removeItem(file);
                }
            });
        } else {
            // Rows of this delegate never show the selection checkbox.
            cbSelect.setVisibility(View.GONE);
            TextView tvSizeSummary = (TextView) holder.findView(R.id.tv_size_summary);
            if (file.isDirectory()) {
                File[] list = file.listFiles(fileFilter);
                // listFiles returns null on an I/O error, which is shown as zero files.
                tvSizeSummary.setText(holder.context.getString(R.string.count_file,(list == null
                        ?0
                        :list.length)) + " | " + DateFormatter.formatDate(new Date(file
                        .lastModified())));
            } else {
                tvSizeSummary.setText(FileUtils.convertToHumanReadableSize(holder.context, file
                        .length()) + " | " + DateFormatter.formatDate(new Date(file
                        .lastModified())));
            }

            ImageView iconView = (ImageView) holder.findView(R.id.icon_thumb);

            FileIcons.showFileIcon(iconView, file.getAbsolutePath());
            holder.setText(R.id.tv_title, file.getName());

        }
    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<File> adapter) {
        return true;
    }
}
