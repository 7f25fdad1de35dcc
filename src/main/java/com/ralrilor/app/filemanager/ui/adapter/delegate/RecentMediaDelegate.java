/*
 * Binds recent image or video tiles for a SelectActivity. A missing file is queued for removal
 * from the adapter. An existing file gets a check box shown only outside NORMAL mode, a check
 * listener that animates the tile and toggles a cover overlay, and a thumbnail from its path.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.misc.CheckAnimator;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;

import java.io.File;

@LayoutId(value = R.layout.wrap_recent_image_or_video)
public class RecentMediaDelegate implements ItemDelegate<DocumentInfo> {
    private SelectActivity activity;

    public RecentMediaDelegate(SelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindViewHolder(int position, ComnHolder holder, final ComnAdapter<DocumentInfo> adapter) {
        final DocumentInfo info = adapter.getItems().get(position);
        final File file = new File(info.path);
        final CheckBox checkBox = (CheckBox) holder.findView(R.id.cb_select);
        // The removal is posted so that the adapter is not changed while this bind is still
        // running.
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
            // The listener is attached before setChecked below, so when the bound item's selection
            // differs from the holder's previous state, the change animates and the cover updates
            // for this row. If the state is the same, no event fires and the cover is left as it
            // was set for that same state.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        CheckAnimator.animateChecked(holder.itemView);
                        // The cover overlay is visible exactly while the box is checked.
                        holder.findView(R.id.iv_cover).setVisibility(View.VISIBLE);
                    } else {
                        CheckAnimator.animateUnchecked(holder.itemView);
                        holder.findView(R.id.iv_cover).setVisibility(View.GONE);
                    }
                }
            });
            checkBox.setChecked(activity.getSelectedItems().contains(info));

            FileIcons.showFileIcon((ImageView) holder.findView(R.id.iv_thumb), info.path);
        }

    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
        return true;
    }
}
