/*
 * Binds general document rows for a SelectActivity. A file that no longer exists is queued for
 * removal from the adapter. Otherwise the check box, video badge, options button, icon, title and
 * summary are filled in. Files under the "compress" root get their icon and unzip marker from an
 * asynchronous UnzipTask, and the holder's tag tells whether the result still belongs to the bound
 * item. The summary shows a count of entries that are not hidden for directories, and a size read
 * from disk for files, each followed by a date.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.CheckAnimator;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.ralrilor.app.filemanager.ui.task.UnzipTask;

import java.io.File;
import java.util.Date;

@LayoutId(value = R.layout.document_comn_layout)
public class SelectDocumentDelegate implements ItemDelegate<DocumentInfo> {
    private SelectActivity activity;

    public SelectDocumentDelegate(SelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindViewHolder(int position, ComnHolder holder, final ComnAdapter<DocumentInfo> adapter) {
        final DocumentInfo info = adapter.getItems().get(position);
        final File file = new File(info.path);
        final CheckBox checkBox = (CheckBox) holder.findView(R.id.cb_select);
        // The bound info is stored on the itemView under the iv_logo_sign key. The UnzipTask
        // callback compares against this tag to drop results that arrive after the holder has been
        // rebound to another item.
        holder.itemView.setTag(R.id.iv_logo_sign, info);
        if (!file.exists()) {
            // the file is gone, drop it from the list
            checkBox.post(new Runnable() {
                @Override
                public void run() {
                    adapter.removeItem(info);
                }
            });
        } else {
            checkBox.setVisibility(activity.getMode() != SelectActivity.NORMAL
                    ? View.VISIBLE : View.GONE);
            // If the row has no iv_cover, checking neither animates nor shows an overlay. For
            // files whose type starts with "video/", the tile still animates but the cover is
            // never toggled.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (holder.findView(R.id.iv_cover) != null) {
                            CheckAnimator.animateChecked(holder.itemView);
                            // The file type is worked out again on each toggle, not taken from the
                            // value computed below.
                            if (!FileUtils.getTypeForFile(file).startsWith("video/")) {
                                holder.findView(R.id.iv_cover).setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (holder.findView(R.id.iv_cover) != null) {
                            CheckAnimator.animateUnchecked(holder.itemView);
                            if (!FileUtils.getTypeForFile(file).startsWith("video/")) {
                                holder.findView(R.id.iv_cover).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
            checkBox.setChecked(activity.getSelectedItems().contains(info));

            // The video badge is shown only when the type starts with "video/"; a null return here
            // would throw.
            String filetype = FileUtils.getTypeForFile(file);
            if (holder.findView(R.id.iv_video_sign) != null) {
                holder.findView(R.id.iv_video_sign).setVisibility(filetype.startsWith("video/") ? View.VISIBLE : View.GONE);
            }

            ImageView imageOptions = (ImageView) holder.findView(R.id.action_more);
            imageOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.getBottomAction().showMoreMenu(v, position);
                }
            });

            // For rows under the "compress" root, the icon and unzip marker wait for the
            // asynchronous check, so until it calls back the holder shows what it showed before.
            if ("compress".equals(info.rootId)) {
                new UnzipTask(activity, info, new UnzipTask.UnzipCheckCallback() {
                    @Override
                    public void onUnzipChecked(int unzipState, String unzipFileName) {
                        // Reference comparison. If the holder now carries a different info, this
                        // result is stale and ignored.
                        if (holder.itemView.getTag(R.id.iv_logo_sign) != info) {
                            return;
                        }
                        // Every state other than STATE_NOT_FOUND sets the flag passed to
                        // showFileIcon.
                        final boolean isRar = unzipState != UnzipTask.STATE_NOT_FOUND;
                        FileIcons.showFileIcon((ImageView) holder.findView(R.id.icon_thumb), info.path, isRar);
                        if (holder.findView(R.id.iv_logo_sign) != null) {
                            // The marker appears only for STATE_UNZIPPED and is hidden for every
                            // other state.
                            holder.findView(R.id.iv_logo_sign).setVisibility(unzipState == UnzipTask.STATE_UNZIPPED
                                    ? View.VISIBLE : View.GONE);
                        }
                    }
                }).execute();
            } else {
                // The marker is hidden explicitly because a recycled holder may still show it from
                // an archive row.
                FileIcons.showFileIcon((ImageView) holder.findView(R.id.icon_thumb), info.path);
                if (holder.findView(R.id.iv_logo_sign) != null) {
                    holder.findView(R.id.iv_logo_sign).setVisibility(View.GONE);
                }
            }
            // The fallback name is written back into info, so later binds and any other user of
            // this object see it.
            if (TextUtils.isEmpty(info.displayName) && !TextUtils.isEmpty(info.path)) {
                info.displayName = file.getName();
            }
            holder.setText(R.id.tv_title, info.displayName);

            // The count is the number of entries from file.list() minus those
            // FileHelper.hasHiddenSegment flags. For example, 5 entries with 2 hidden give 3. When
            // list() returns null, such as for an unreadable folder, the count is 0.
            if (file.isDirectory()) {
                int count = 0;
                String[] subs = file.list();
                if (subs != null) {
                    count = subs.length;
                    // hidden entries are not counted
                    for (String sub : subs) {
                        if (FileHelper.hasHiddenSegment(sub)) {
                            count--;
                        }
                    }
                }
                // A lastModified that is not positive is replaced by the directory's own timestamp
                // from disk.
                long lastModified = info.lastModified > 0 ? info.lastModified : file.lastModified();
                holder.setText(R.id.tv_size_summary, new StringBuilder()
                        .append(holder.context.getString(R.string.count_file, count))
                        .append("|")
                        .append(DateFormatter.formatDate(new Date(lastModified))).toString());
            } else {
                // A file's size comes from file.length() on disk, not from info.size, while its
                // date still comes from info.lastModified.
                holder.setText(R.id.tv_size_summary, new StringBuilder()
                        .append(FileUtils.convertToHumanReadableSize(holder.context, file.length()))
                        .append("|")
                        .append(DateFormatter.formatDate(new Date(info.lastModified))).toString());
            }
        }

    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
        return true;
    }
}
