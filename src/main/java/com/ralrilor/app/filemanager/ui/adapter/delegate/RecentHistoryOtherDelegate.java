/*
 * Binds a recent-history group whose isOther flag is set: a time header, a source label and a
 * nested non-scrolling list of the group's files. The header's color and visibility depend on the
 * row's position and on the previous row's time text. The source label opens the group's parent
 * folder in RecentFileActivity, or removes the group when that folder is gone.
 * RecentOtherItemDelegate binds each file of the nested list by reading it from the file system.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

@LayoutId(value = R.layout.item_recent_other)
public class RecentHistoryOtherDelegate implements ItemDelegate<RecentHistoryInfo> {
    private FragmentActivity activity;

    public RecentHistoryOtherDelegate(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Creates the nested vertical list, with scrolling disabled so that the outer list scrolls,
     * and passes the outer adapter's listener on to it.
     */
    private void setupList(Context context, RecyclerView recyclerView, OnItemClickListener listener) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        recyclerView.setAdapter(new ComnAdapter<DocumentInfo>(context)
                .addCell(new RecentOtherItemDelegate())
                .setListener(listener));
    }

    @Override
    public void bindViewHolder(int position, ComnHolder holder, ComnAdapter<RecentHistoryInfo> adapter) {
        // Clears any click listener left on the row itself; taps are handled by the source label
        // and the nested cells instead.
        holder.itemView.setOnClickListener(null);
        final RecentHistoryInfo info = adapter.getItems().get(position);
        // Rows whose file list is null get none of the bindings below.
        if (info.getInfos() != null) {
            String time = info.getFormatTime().buildTimeInfo();

            final TextView timeView = holder.findView(R.id.tv_time);
            // Hide the time header when it repeats the previous item's time
            boolean isVisibility = false;
            // Positions 0 and 1 always show their header. From position 2 on, the header is
            // compared with the previous row's text: with times A, A, B at positions 1 to 3,
            // position 2 hides its header and position 3 shows it.
            if (position <= 1) {
                isVisibility = false;
            } else if (time.equals(adapter.getItems().get(position - 1).getFormatTime().buildTimeInfo())) {
                isVisibility = true;
            }
            timeView.setVisibility(isVisibility ? View.GONE : View.VISIBLE);
            timeView.setText(time);
            // Position 1 gets color_4772FE, and every other position gets color_666666.
            timeView.setTextColor(activity
                    .getResources().getColor(position == 1 ? R.color.color_4772FE : R.color.color_666666));

            holder.setText(R.id.dtv_file_src, info.getSrcInfo());
            holder.findView(R.id.dtv_file_src).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String parentPath = info.getParent();
                    // The parent folder is checked on each click rather than at bind time, so a
                    // folder deleted after binding is still caught.
                    if (parentPath != null && new File(parentPath).exists()) {

                        Intent intent = new Intent(holder.context, RecentFileActivity.class);
                        intent.putExtra("look_file_path", parentPath);
                        holder.context.startActivity(intent);
                    } else {
                        ToastUtils.showShort(R.string.file_not_exist);
                        // The removal is posted to the time view's queue, so the list changes
                        // after this click handler returns rather than while it runs.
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
            // The nested list is set up only on a holder's first bind; its items are replaced with
            // this group's files on every bind.
            if (recyclerView.getAdapter() == null) {
                setupList(holder.context, recyclerView, holder.getAdapter().getListener());
            }
            ((ComnAdapter<DocumentInfo>) recyclerView.getAdapter()).setItems(info.getInfos());

        }
    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<RecentHistoryInfo> adapter) {
        return adapter.getItems().get(position).isOther();
    }

    @LayoutId(value = R.layout.wrap_recent_other_layout)
    class RecentOtherItemDelegate implements ItemDelegate<DocumentInfo> {
        @Override
        public void bindViewHolder(int position, ComnHolder holder, ComnAdapter<DocumentInfo> adapter) {

            DocumentInfo item = adapter.getItems().get(position);
            File file = new File(item.path);
            FileIcons.showFileIcon((ImageView) holder.findView(R.id.icon_thumb), adapter.getItems().get(position).path);
            holder.setText(R.id.tv_title, file.getName());
            holder.setText(R.id.tv_size, FileUtils.convertToHumanReadableSize(holder.context, file.length()));
        }

        @Override
        public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
            return true;
        }
    }
}
