/*
 * Binds one app's group of cache entries in a cleaning list: the app icon, the app name, the total
 * size of the checked entries, a group checkbox and a collapsible nested list. Selection state
 * lives in two places, which the group click keeps in step: each CacheInfo's isChecked flag and
 * the checkedCacheInfos list, which is shared with the activity. The activity is told to refresh
 * after each group click. Expanded state is remembered per position, and the nested list is built
 * once per holder with a SystemCacheAdapter that shares the same checked list.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.model.CacheInfo;
import com.ralrilor.app.filemanager.model.SystemCacheItemInfo;
import com.ralrilor.app.filemanager.ui.activity.SystemCacheListActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.view.RoundAngleImageView;

import java.util.HashMap;
import java.util.List;

@LayoutId(value = R.layout.cell_system_cache)
public class SystemCacheDelegate implements ItemDelegate<SystemCacheItemInfo> {
    private SystemCacheListActivity activity;
    /**
     * The list of selected cache entries, held by reference from the constructor, so additions and
     * removals made here are seen by the caller and by the nested SystemCacheAdapter.
     */
    private List<CacheInfo> checkedCacheInfos;

    public SystemCacheDelegate(SystemCacheListActivity activity, List<CacheInfo> checkedCacheInfos) {
        this.activity = activity;
        this.checkedCacheInfos = checkedCacheInfos;
    }

    /**
     * Sets up the nested list for a group's entries: vertical, not scrollable on its own, fed by
     * the given delegate, and reporting clicks to the outer adapter's listener.
     */
    private void setupNestedList(Context context, RecyclerView recyclerView, ItemDelegate itemDelegate, OnItemClickListener listener) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        recyclerView.setAdapter(new ComnAdapter<CacheInfo>(context)
                .addCell(itemDelegate)
                .setListener(listener));
    }

    // Expanded state of each group, keyed by position
    private HashMap<Integer, Boolean> expandedStates = new HashMap<>();
    // Expanded state a freshly inflated group starts with
    private boolean defaultExpanded;

    /**
     * Shows or hides the nested list and swaps the title's end drawable between the open and close
     * icons; a null view is skipped.
     */
    private void toggleVisibility(RecyclerView recyclerView, TextView textView, boolean isExpanded) {
        if (recyclerView != null) {
            recyclerView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        }

        if (textView != null) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                    activity.getResources().getDrawable(isExpanded ? R.drawable.icon_item_open : R.drawable.icon_item_close), null);
        }
    }

    private boolean isCacheSelected(CacheInfo item) {
        return checkedCacheInfos.contains(item);
    }

    @Override
    public void bindViewHolder(final int position, ComnHolder holder, ComnAdapter<SystemCacheItemInfo> adapter) {
        final SystemCacheItemInfo item = adapter.getItems().get(position);
        if (item == null) return;

        ConstraintLayout cl_title = holder.findView(R.id.cl_title);
        LinearLayout ll_item = holder.findView(R.id.ll_item);
        RoundAngleImageView icon_thumb = holder.findView(R.id.icon_thumb);
        TextView tv_title = holder.findView(R.id.tv_title);
        TextView tv_size = holder.findView(R.id.tv_size);
        final CheckBox cb_select = holder.findView(R.id.cb_select);
        // The group checkbox reflects the group's own isChecked flag, not the checked state of its
        // entries.
        cb_select.setChecked(item.isChecked);
        final RecyclerView rv_file = holder.findView(R.id.rv_file);

        ll_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the opposite of what the checkbox shows. Every entry of the
                // group takes that state and is added to or removed from the shared list without
                // duplicates; for example, unchecking a group with three selected entries removes
                // all three before the activity is told.
                boolean select = !cb_select.isChecked();
                for (CacheInfo info : item.cacheItemInfos) {
                    info.isChecked = select;
                    if (select) {
                        if (!isCacheSelected(info)) {
                            checkedCacheInfos.add(info);
                        }
                    } else {
                        if (isCacheSelected(info)) {
                            checkedCacheInfos.remove(info);
                        }
                    }
                }
                activity.updateCleanState(checkedCacheInfos,true);
            }
        });

        PackageManager pm = activity.getPackageManager();

        try {
            cl_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored value is the state after this click: a hidden list is recorded as
                    // expanded and then shown.
                    expandedStates.put(position, (rv_file.getVisibility() == View.GONE));
                    toggleVisibility(rv_file, tv_title, rv_file.getVisibility() == View.GONE);
                }
            });

            // Positions never toggled have no entry and take the state the layout inflates with.
            if (rv_file.getAdapter() == null) {
                // A holder whose nested adapter is still null has not been bound before, so its
                // list visibility is still the one the layout inflated with.
                defaultExpanded = rv_file.getVisibility() != View.GONE;
            }
            Boolean expanded = expandedStates.get(position);
            toggleVisibility(rv_file, tv_title, expanded != null ? expanded : defaultExpanded);

            // Apps found in DApp.packageInfos show their own icon; any other package name gets the
            // generic icon.
            PackageInfo info = DApp.packageInfos.get(item.packageName);
            if (DApp.packageInfos.get(item.packageName) != null) {
                icon_thumb.setImageDrawable(info.applicationInfo.loadIcon(pm));
            } else {
                icon_thumb.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_apk_clean));
            }
            tv_title.setText(item.displayName);
            // Only checked entries count toward the shown size: with entries of 10 and 20 bytes
            // and only the first checked, the row shows 10 bytes.
            long size = 0;
            for (CacheInfo cacheInfo : item.cacheItemInfos) {
                if (cacheInfo.isChecked) {
                    size += cacheInfo.size;
                }
            }
            tv_size.setText(FileUtils.convertToHumanReadableSize(activity, size));

            // The nested adapter is created once per holder, and the group's entries are replaced
            // on every bind.
            if (rv_file.getAdapter() == null) {
                setupNestedList(holder.context, rv_file,
                        new SystemCacheAdapter(activity, checkedCacheInfos), holder.getAdapter().getListener());
            }
            ((ComnAdapter<CacheInfo>) rv_file.getAdapter()).setItems(item.cacheItemInfos);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<SystemCacheItemInfo> adapter) {
        return true;
    }
}
