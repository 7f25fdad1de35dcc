/*
 * Binds one cloud account entry into the shared document row: a provider icon chosen from flags,
 * the display name, the last-modified time in the size slot, and a selection checkbox and
 * more-menu button that both use the given SelectActivity.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;

@LayoutId(R.layout.document_comn_layout)
public class CloudDelegate implements ItemDelegate<DocumentInfo> {

    private SelectActivity activity;

    public CloudDelegate(SelectActivity activity) {

        this.activity = activity;
    }

    @Override
    public void bindViewHolder(final int position, ComnHolder holder, ComnAdapter<DocumentInfo> adapter) {
        DocumentInfo infor = adapter.getItems().get(position);
        // flags 1 shows the Dropbox icon and 0 the Google Drive icon; any other value sets no
        // icon, so the view keeps whatever it last showed.
        if (infor.flags == 1) {
            holder.setImageResource(R.id.icon_thumb, R.drawable.icon_dropbox);
        } else if (infor.flags == 0) {
            holder.setImageResource(R.id.icon_thumb, R.drawable.icon_google_drive);
        }

        holder.setText(R.id.tv_title, infor.displayName);
        TextView sizeView = (TextView) holder.findView(R.id.tv_size_summary);
        // The size slot holds the formatted last-modified timestamp, not a size.
        sizeView.setText(DateFormatter.formatTimestamp(infor.lastModified));

        CheckBox selectView = (CheckBox) holder.findView(R.id.cb_select);
        // NORMAL mode hides the checkbox; any other mode shows it.
        selectView.setVisibility(activity.getMode() == SelectActivity.NORMAL
                ? View.GONE
                : View.VISIBLE);
        // Checked when the activity's selected items contain this entry.
        selectView.setChecked(activity.getSelectedItems().contains(infor));

        ImageView moreView = (ImageView) holder.findView(R.id.action_more);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the more menu for the position captured at bind time.
                activity.getBottomAction().showMoreMenu(v, position);
            }
        });
    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
        return true;
    }

}
