/*
 * Binds one DocumentInfo row as a remote entry: an FTPS or FTP icon chosen by mimeType, a title,
 * the summary text, a selection checkbox, and a more button that opens the SelectActivity's bottom
 * menu with the row's position.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;

@LayoutId(value = R.layout.item_remote_manage)
public class RemoteManageDelegate implements ItemDelegate<DocumentInfo> {
    private SelectActivity activity;

    public RemoteManageDelegate(SelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindViewHolder(final int position, ComnHolder holder, ComnAdapter<DocumentInfo> adapter) {

        DocumentInfo info = adapter.getItems().get(position);

        // Only a mimeType exactly equal to "FTPS" gets the FTPS icon; any other value, null
        // included, gets the FTP icon.
        if("FTPS".equals(info.mimeType)){
            holder.setImageResource(R.id.icon_thumb, R.drawable.icon_ftps_logo);
        }else {
            holder.setImageResource(R.id.icon_thumb, R.drawable.icon_ftp_logo);
        }
        // A null or empty display name falls back to the document id.
        if (!TextUtils.isEmpty(info.displayName)) {
            holder.setText(R.id.tv_title, info.displayName);
        } else {
            holder.setText(R.id.tv_title, info.documentId);
        }

        holder.setText(R.id.tv_size_summary, info.summary);

        CheckBox cb_select = holder.findView(R.id.cb_select);

        // The activity is dereferenced unconditionally here, so this delegate needs a non-null
        // SelectActivity, unlike ListModeAdapterHelper.
        cb_select.setVisibility(activity.getMode() != SelectActivity.NORMAL ? View.VISIBLE : View.GONE);
        cb_select.setChecked(activity.getSelectedItems().contains(info));

        ImageView action_more = holder.findView(R.id.action_more);

        action_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu receives the position captured when this row was bound.
                activity.getBottomAction().showMoreMenu(v, position);
            }
        });

    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
        return true;
    }
}
