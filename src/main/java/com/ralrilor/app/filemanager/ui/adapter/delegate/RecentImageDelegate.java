/*
 * Binds a recent-history group whose isOther flag is false: a time header, a source label and a
 * nested four-column grid limited to four thumbnails. Header visibility and color follow the same
 * position and previous-row rules as RecentHistoryOtherDelegate. The source label opens the parent
 * folder in RecentFileActivity, or removes the group when that folder no longer exists.
 * RecentImageItemDelegate draws each thumbnail and adds a marker to video files.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.RecentHistoryInfo;
import com.ralrilor.app.filemanager.ui.activity.RecentFileActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;

import java.io.File;

@LayoutId(value = R.layout.item_recent_image_or_video)
public class RecentImageDelegate implements ItemDelegate<RecentHistoryInfo> {
    private FragmentActivity activity;

    public RecentImageDelegate(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Creates the nested grid: four columns, horizontal scrolling disabled, and the outer
     * adapter's listener passed through to the cells.
     */
    private void setupGrid(Context context, RecyclerView recyclerView, OnItemClickListener listener) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });
        recyclerView.setAdapter(new ComnAdapter<DocumentInfo>(context) {
            // Show at most four thumbnails
            @Override
            public int getItemCount() {
                // With seven files in a group, only the first four cells are bound, while the
                // items list itself still holds all seven.
                return getItems().size() > 4 ? 4 : getItems().size();
            }
        }.addCell(new RecentImageItemDelegate()).setListener(listener));

    }

    @Override
    public void bindViewHolder(int position, ComnHolder holder, ComnAdapter<RecentHistoryInfo> adapter) {
        // Clears any listener left on the row itself from a previous bind.
        holder.itemView.setOnClickListener(null);
        final RecentHistoryInfo info = adapter.getItems().get(position);
        if (info.getInfos() != null) {
            String time = info.getFormatTime().buildTimeInfo();
            final TextView timeView = holder.findView(R.id.tv_time);
            // Hide the time header when it repeats the previous item's time
            boolean isVisibility = false;
            // Rows 0 and 1 always keep their header. From row 2 on, a header whose text matches
            // the row above is hidden; for example, a second consecutive group with the same time
            // text shows no header.
            if (position <= 1) {
                isVisibility = false;
            } else if (time.equals(adapter.getItems().get(position - 1).getFormatTime().buildTimeInfo())) {
                isVisibility = true;
            }
            timeView.setVisibility(isVisibility ? View.GONE : View.VISIBLE);
            timeView.setText(time);
            // Highlights position 1 with color_4772FE; every other position uses color_666666.
            timeView.setTextColor(activity
                    .getResources().getColor(position == 1 ? R.color.color_4772FE : R.color.color_666666));

            holder.setText(R.id.dtv_file_src, info.getSrcInfo());
            holder.findView(R.id.dtv_file_src).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String parentPath = info.getParent();
                    if (parentPath != null && new File(parentPath).exists()) {
                        // Launches through the activity given to the constructor, where
                        // RecentHistoryOtherDelegate uses the holder's context.
                        Intent intent = new Intent(activity, RecentFileActivity.class);
                        intent.putExtra("look_file_path", parentPath);
                        activity.startActivity(intent);
                    } else {
                        ToastUtils.showShort(R.string.file_not_exist);
                        // Posting the removal defers the list change until after this click
                        // handler has returned.
                        timeView.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.removeItem(info);
                            }
                        });
                    }

                }
            });
            RecyclerView recyclerView = holder.findView(R.id.rv_file);
            // The grid is set up only on a holder's first bind; the file list is replaced on every
            // bind, and the four-cell cap applies to each new list.
            if (recyclerView.getAdapter() == null) {
                setupGrid(holder.context, recyclerView, holder.getAdapter().getListener());
            }
            ((ComnAdapter<DocumentInfo>) recyclerView.getAdapter()).setItems(info.getInfos());

        }
    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<RecentHistoryInfo> adapter) {
        // The complement of RecentHistoryOtherDelegate.acceptsItem, so every row is claimed by exactly
        // one of the two.
        return !adapter.getItems().get(position).isOther();
    }

    @LayoutId(value = R.layout.wrap_recent_image_or_video)
    class RecentImageItemDelegate implements ItemDelegate<DocumentInfo> {
        @Override
        public void bindViewHolder(int position, ComnHolder holder, ComnAdapter<DocumentInfo> adapter) {
            DocumentInfo model = adapter.getItems().get(position);
            if (model != null) {
                String path = model.path;
                if (!TextUtils.isEmpty(path)) {
                    FileIcons.showFileIcon((ImageView) holder.findView(R.id.iv_thumb), path);
                    holder.findView(R.id.iv_video_sign).setVisibility(FileUtils.getTypeForFile(new File(path)).startsWith("video/") ? View.VISIBLE : View.GONE);
                }

            }
        }

        @Override
        public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
            return true;
        }
    }
}
