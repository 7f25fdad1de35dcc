/*
 * Renders the single header row at position 0 of the home list: two storage panels above a fixed
 * three-column grid of category shortcuts. bindViewHolder wires the internal and removable storage
 * panels to openStorage and lets each StorageSpaceView load its own figures. It also fills a
 * nested RecyclerView whose adapter is created once per holder and refilled from buildRootInfos on
 * every bind. GridItemStyle binds each grid cell, and the cells report clicks through the outer
 * adapter's listener.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.blankj.utilcode.util.ActivityUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.model.RootInfo;
import com.ralrilor.app.filemanager.ui.activity.HomeActivity;
import com.ralrilor.app.filemanager.ui.activity.StorageManageActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.view.StorageSpaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout inflated for the header row; the outer adapter is typed on String, but this delegate
 * reads no item from it.
 */
@LayoutId(value = R.layout.item_home_layout)
public class GridItemFactory implements ItemDelegate<String> {
    private HomeActivity activity;

    public GridItemFactory(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds the six category shortcuts in display order. Each one pairs a localized title and
     * icon with a root id and the authority string of the provider that serves it. A fresh list is
     * built on each call, and bindViewHolder calls it on every bind.
     */
    private List<RootInfo> buildRootInfos() {
        List<RootInfo> itemList = new ArrayList<>();
        itemList.add(RootInfo.buildRootInfo(activity.getString(R.string.image),
                R.drawable.ic_menu_image,
                "images_root",
                "com.ralrilor.app.filemanager.media.documents"));
        itemList.add(RootInfo.buildRootInfo(activity.getString(R.string.audio),
                R.drawable.ic_menu_music,
                "audio_all",
                "com.ralrilor.app.filemanager.media.documents"));
        itemList.add(RootInfo.buildRootInfo(activity.getString(R.string.video),
                R.drawable.ic_menu_video,
                "video_all",
                "com.ralrilor.app.filemanager.media.documents"));
        itemList.add(RootInfo.buildRootInfo(activity.getString(R.string.apps),
                R.drawable.ic_menu_app,
                "apps",
                "com.ralrilor.app.filemanager.apps.documents"));
        itemList.add(RootInfo.buildRootInfo(activity.getString(R.string.download),
                R.drawable.ic_menu_download,
                "download",
                "com.ralrilor.app.filemanager.externalstorage.documents"));
        itemList.add(RootInfo.buildRootInfo(activity.getString(R.string.storage_file),
                R.drawable.ic_menu_doc,
                "docs",
                "com.ralrilor.app.filemanager.docs.documents"));
        return itemList;
    }

    /**
     * Configures the nested grid: three columns, with vertical scrolling disabled so the outer
     * list does all the scrolling. setHasFixedSize tells RecyclerView that adapter changes never
     * resize the view itself.
     */
    private void setupGrid(Context context, RecyclerView recyclerView, OnItemClickListener listener) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // The nested adapter reuses the outer adapter's listener, so a tap on a category cell is
        // reported through the same listener as the outer rows.
        recyclerView.setAdapter(new ComnAdapter<RootInfo>(context).addCell(new GridItemStyle())
                .setListener(listener));
    }

    @Override
    public void bindViewHolder(int position, ComnHolder holder, ComnAdapter<String> adapter) {
        holder.findView(R.id.ll_phone_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorage(false);
            }
        });
        holder.findView(R.id.ll_sd_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorage(true);
            }
        });
        ((StorageSpaceView) holder.findView(R.id.ssv_phone_space)).loadStorage(activity, false);
        ((StorageSpaceView) holder.findView(R.id.ssv_sd_space)).loadStorage(activity, true);
        // Both the removable-storage label and its panel are disabled when FileHelper finds no
        // writable removable volume.
        holder.findView(R.id.tv_sd_manage).setEnabled(FileHelper.hasWritableRemovableStorage(activity));
        holder.findView(R.id.ll_sd_manage).setEnabled(FileHelper.hasWritableRemovableStorage(activity));

        RecyclerView recyclerView = holder.findView(R.id.rv_file);
        // A recycled holder keeps its nested adapter, so setup runs only the first time this view
        // is bound, while the items are replaced on every bind.
        if (recyclerView.getAdapter() == null) {
            setupGrid(holder.context, recyclerView, holder.getAdapter().getListener());
        }
        ((ComnAdapter<RootInfo>) recyclerView.getAdapter()).setItems(buildRootInfos());
    }

    /**
     * Logs an analytics event for the chosen volume, then opens StorageManageActivity with
     * storage_type 2 for removable storage or 1 for internal storage.
     */
    private void openStorage(boolean isSdcard) {
        Intent intent;
        if (isSdcard) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SDCARD_STORAGE_ENTER);
            intent = new Intent(activity, StorageManageActivity.class);
            intent.putExtra("storage_type", 2);
            ActivityUtils.startActivity(intent);
        } else {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_ENTER);
            intent = new Intent(activity, StorageManageActivity.class);
            intent.putExtra("storage_type", 1);
            ActivityUtils.startActivity(intent);
        }
    }

    /**
     * Claims only position 0, so this header is bound to the first row and every other position
     * falls to another delegate.
     */
    @Override
    public boolean acceptsItem(int position, ComnAdapter<String> adapter) {
        return position == 0;
    }

    /**
     * Binds one category cell from a RootInfo, showing its derived icon and title; acceptsItem
     * always returns true, so this delegate handles every cell of the nested grid.
     */
    @LayoutId(value = R.layout.item_home)
    public static class GridItemStyle implements ItemDelegate<RootInfo> {

        @Override
        public void bindViewHolder(int position, ComnHolder holder, ComnAdapter<RootInfo> adapter) {
            RootInfo rootInfo = adapter.getItems().get(position);
            holder.setImageResource(R.id.iv_title, rootInfo.derivedIcon);
            holder.setText(R.id.tv_title, rootInfo.title);
        }

        @Override
        public boolean acceptsItem(int position, ComnAdapter<RootInfo> adapter) {
            return true;
        }
    }
}
