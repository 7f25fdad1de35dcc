/*
 * Binds video rows for a SelectActivity. A file that no longer exists is queued for removal from
 * the adapter. Otherwise the row gets a check box shown only outside NORMAL mode, an options
 * button that opens the activity's more-menu, a thumbnail, and a title with a size-and-date
 * summary. The check animation and the video-sign toggle apply only while the RecyclerView uses a
 * GridLayoutManager.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.CheckAnimator;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;

import java.io.File;
import java.util.Date;

@LayoutId(value = R.layout.video_comn_layout)
public class VideoItemDelegate implements ItemDelegate<DocumentInfo> {
    private SelectActivity activity;

    public VideoItemDelegate(SelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindViewHolder(final int position, final ComnHolder holder, final ComnAdapter<DocumentInfo> adapter) {
        final DocumentInfo info = adapter.getItems().get(position);
        final File file = new File(info.path);
        final CheckBox checkBox = (CheckBox) holder.findView(R.id.cb_select);
        // The removal is posted to the view's queue so that the adapter is not changed during this
        // bind.
        if (!file.exists()) {
            checkBox.post(new Runnable() {
                @Override
                public void run() {
                    adapter.removeItem(info);
                }
            });
        } else {
            checkBox.setVisibility(activity.getMode() != SelectActivity.NORMAL
                    ? View.VISIBLE : View.GONE);
            // The listener is attached before setChecked, so setting the bound item's selection
            // state fires it whenever that state differs from the holder's previous state.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    View signView = holder.findView(R.id.iv_video_sign);
                    // The layout manager is checked at toggle time, not at bind time. In a
                    // non-grid layout, checking changes neither the animation nor the sign.
                    if (adapter.getRecyclerView().getLayoutManager() instanceof GridLayoutManager) {
                        if (isChecked) {
                            CheckAnimator.animateChecked(holder.itemView);
                            if (signView != null) {
                                signView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            CheckAnimator.animateUnchecked(holder.itemView);
                            if (signView != null) {
                                signView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
            // An item counts as selected when the activity's selected items contain this info.
            checkBox.setChecked(activity.getSelectedItems().contains(info));

            ImageView imageOptions = (ImageView) holder.findView(R.id.action_more);
            // The position is captured at bind time and handed to the more-menu.
            imageOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.getBottomAction().showMoreMenu(v, position);
                }
            });
            FileIcons.showFileIcon((ImageView) holder.findView(R.id.icon_thumb), info.path);

            // An empty display name is replaced by the file name and written back into info.
            if (TextUtils.isEmpty(info.displayName) && !TextUtils.isEmpty(info.path)) {
                info.displayName = file.getName();
            }
            holder.setText(R.id.tv_title, info.displayName);
            // The size is read from disk with file.length(), and the date comes from
            // info.lastModified, joined as "size|date".
            holder.setText(R.id.tv_size_summary, new StringBuilder()
                    .append(FileUtils.convertToHumanReadableSize(holder.context, file.length()))
                    .append("|")
                    .append(DateFormatter.formatDate(new Date(info.lastModified))).toString());
        }
    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
        return true;
    }
}
