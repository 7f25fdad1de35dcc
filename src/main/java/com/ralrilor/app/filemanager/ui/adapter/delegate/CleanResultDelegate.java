/*
 * Renders each cleaning result group as a title plus either a tips line, for single groups, or a
 * four-column grid previewing at most four of its files. Each row builds its nested ComnAdapter
 * only when its RecyclerView has none yet, and every bind then swaps in the group's content with
 * setItems. A tap on any preview posts a CacheKey carrying FileCleanFragment.clickEvent and the
 * group name on the default EventBus. The inner CleanFinishDelegate draws each preview tile and
 * turns the fourth into a "+N" overflow tile when the group holds more than four files.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.CleanResultInfo;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.fragment.FileCleanFragment;
import com.ralrilor.app.filemanager.view.DrawableTextView;
import com.ralrilor.app.filemanager.view.RoundAngleImageView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

@LayoutId(R.layout.item_clean_result)
public class CleanResultDelegate implements ItemDelegate<CleanResultInfo> {

    /**
     * Builds the nested grid once per row: four columns, horizontal scrolling turned off, and an
     * item count capped at four.
     */
    private void setupNestedList(Context context, RecyclerView nestedList, final String tab) {
        nestedList.setHasFixedSize(true);
        nestedList.setLayoutManager(new GridLayoutManager(context, 4) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });

        RecyclerView.Adapter adapter = new ComnAdapter<DocumentInfo>(context) {
            @Override
            public int getItemCount() {
                // With seven files the grid reports four items, so only the first four tiles are
                // drawn.
                return getItems().size() > 4 ? 4 : getItems().size();
            }
        }.addCell(new CleanFinishDelegate())
                .setListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                        // tab is the group name captured when this row's grid was first set up,
                        // not the name of the row bound later.
                        EventBus.getDefault().post(new CacheKey(FileCleanFragment.clickEvent,tab));
                    }

                    @Override
                    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                        return false;
                    }
                });
        nestedList.setAdapter(adapter);
    }

    private void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void bindViewHolder(final int position, ComnHolder holder, ComnAdapter<CleanResultInfo> adapter) {
        // The holder is kept out of the recycle pool, so its nested grid and the group name held
        // by its click listener are not handed to another row that way.
        holder.setIsRecyclable(false);
        CleanResultInfo info = adapter.getItems().get(position);

        TextView titleView = (TextView) holder.findView(R.id.tv_title);
        DrawableTextView tipsView = (DrawableTextView) holder.findView(R.id.tv_tips);
        RecyclerView nestedFileList = (RecyclerView) holder.findView(R.id.rv_file);

        // A single group shows the tips line and hides the grid; any other group shows the grid
        // and hides the tips.
        setVisible(tipsView, info.isSingle);
        setVisible(nestedFileList, !info.isSingle);

        titleView.setText(info.name);

        // The nested adapter is created only on the first bind of this row's RecyclerView.
        if (nestedFileList.getAdapter() == null) {
            setupNestedList(holder.context, nestedFileList,info.name);
        }

        ComnAdapter<DocumentInfo> innerAdapter = (ComnAdapter<DocumentInfo>) nestedFileList.getAdapter();
        // Every bind replaces the grid's items with this group's content.
        innerAdapter.setItems(info.content);

    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<CleanResultInfo> adapter) {
        return true;
    }

    /**
     * Draws one preview tile of a group's grid: a thumbnail for images and videos, or a logo with
     * the file name for other types.
     */
    @LayoutId(R.layout.item_clean_finish)
    class CleanFinishDelegate implements ItemDelegate<DocumentInfo> {

        @Override
        public void bindViewHolder(final int position, ComnHolder holder, ComnAdapter<DocumentInfo> adapter) {
            // Preview tiles are also kept out of the recycle pool.
            holder.setIsRecyclable(false);

            final DocumentInfo item = adapter.getItems().get(position);
            RoundAngleImageView thumbView = (RoundAngleImageView) holder.findView(R.id.iv_thumb);
            RoundAngleImageView defaultThumbView = (RoundAngleImageView) holder.findView(R.id.iv_default_thumb);
            RoundAngleImageView logoView = (RoundAngleImageView) holder.findView(R.id.iv_logo);
            TextView title = (TextView) holder.findView(R.id.tv_title);
            FrameLayout rvSize = (FrameLayout) holder.findView(R.id.fl_size);
            TextView tvSize = ((TextView) holder.findView(R.id.tv_size));
            // An empty path returns early, leaving the tile's views as they were.
            if (TextUtils.isEmpty(item.path)) {
                return;
            }
            final File file = new File(item.path);
            final String type = FileUtils.getTypeForFile(file);
            // The default thumbnail is hidden, then the MIME type from FileUtils chooses between
            // the thumbnail view and the logo view; only the logo branch sets the title.
            setVisible(defaultThumbView, false);
            if (type.startsWith("video/") || type.startsWith("image/")) {
                setVisible(thumbView, true);
                setVisible(logoView, false);
                FileIcons.showFileIcon(((ImageView) holder.findView(R.id.iv_thumb)), item.path);
            }else {
                setVisible(thumbView, false);
                setVisible(logoView, true);
                title.setText(file.getName());
                FileIcons.showFileIcon(((ImageView) holder.findView(R.id.iv_logo)), item.path);
            }

            // With seven files the tile at position three shows "+4": that tile's own file plus
            // the three not shown. Groups of four or fewer never show the size badge.
            int size = adapter.getItems().size();
            if (size > 4) {
                if (position == 3) {
                    setVisible(rvSize, true);
                    tvSize.setText("+" + (size - 3));
                } else {
                    setVisible(rvSize, false);
                }
            } else {
                setVisible(rvSize, false);
            }

        }

        /**
         * Every position is accepted for the nested grid.
         */
        @Override
        public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
            return true;
        }
    }
}
