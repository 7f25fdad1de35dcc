/*
 * Binds one cache entry per row of a selectable cache list. The checkbox shows the entry's
 * isChecked flag, the path gets an icon chosen by cacheType, and the size is shown in
 * human-readable form. Tapping the row flips the flag and adds or removes the entry in the
 * selectedItems list it shares with the owning activity. It then asks that activity to refresh its
 * clean state from that list.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.model.CacheInfo;
import com.ralrilor.app.filemanager.ui.activity.SystemCacheListActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;

import java.util.List;

@LayoutId(R.layout.cell_system_cache_child)
public class SystemCacheAdapter implements ItemDelegate<CacheInfo> {
    private SystemCacheListActivity activity;
    private List<CacheInfo> selectedItems;

    public SystemCacheAdapter(SystemCacheListActivity activity,  List<CacheInfo> selectedItems) {
        this.activity = activity;
        this.selectedItems = selectedItems;
    }

    /**
     * Returns true for every position, so this delegate binds all items of the adapter.
     */
    @Override
    public boolean acceptsItem(int position, ComnAdapter<CacheInfo> adapter) {
        return true;
    }

    @Override
    public void bindViewHolder(int position, ComnHolder holder, ComnAdapter<CacheInfo> adapter) {
        final CacheInfo cacheInfo = adapter.getItems().get(position);
        // A null entry leaves the recycled row's views as they were.
        if (cacheInfo != null) {
            final LinearLayout llItem = (LinearLayout) holder.findView(R.id.ll_item);
            final TextView tvPath = (TextView) holder.findView(R.id.tv_path);
            final TextView tvSize = (TextView) holder.findView(R.id.tv_size);
            final CheckBox checkBox = (CheckBox) holder.findView(R.id.cb_select);
            checkBox.setChecked(cacheInfo.isChecked);
            llItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state is the opposite of what the checkbox shows now. It is written
                    // into the model first, so a later bind sets the checkbox from it.
                    boolean check = !checkBox.isChecked();
                    cacheInfo.isChecked = check;
                    if (check) {
                        // The contains checks keep each entry in the shared list at most once,
                        // however often it is tapped.
                        if (!isSelected(cacheInfo)) {
                            selectedItems.add(cacheInfo);
                        }
                    } else {
                        if (isSelected(cacheInfo)) {
                            selectedItems.remove(cacheInfo);
                        }
                    }
                    activity.updateCleanState(selectedItems, true);
                }
            });

            // Entries with cacheType 2 get icon_ad_item, and every other type gets
            // icon_cache_delete.
            Drawable start = cacheInfo.cacheType == 2 ? activity.getResources().getDrawable(R.drawable.icon_ad_item) : activity.getResources().getDrawable(R.drawable.icon_cache_delete);
            tvPath.setCompoundDrawablesRelativeWithIntrinsicBounds(start, null, null, null);
            tvPath.setText(cacheInfo.path);
            String size = FileUtils.convertToHumanReadableSize(activity, cacheInfo.size);
            tvSize.setText(size);
        }
    }

    private boolean isSelected(CacheInfo cacheInfo) {
        return selectedItems.contains(cacheInfo);
    }
}
