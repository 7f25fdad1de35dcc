/*
 * Binds one cloud storage entry, a DocumentInfo, into a list row with icon, title, size, date,
 * selection checkbox and more-actions button. Folders are recognized by the Google Drive folder
 * MIME type; they get a folder icon, hide their size and pass a folder flag to the activity's more
 * menu. Checkbox visibility and checked state come from the SelectActivity when one is given; with
 * a null activity the checkbox is made invisible and the more button hidden. The size and date
 * views are looked up and filled only if the layout has them.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;

@LayoutId(R.layout.item_cloud_content)
public class CloudContentDelegate implements ItemDelegate<DocumentInfo> {

    /**
     * May be null; bind then skips selection state and the more menu.
     */
    private SelectActivity activity;
    private boolean selectable;

    public CloudContentDelegate(SelectActivity activity, boolean selectable) {
        this.activity = activity;
        this.selectable = selectable;
    }

    @Override
    public void bindViewHolder(final int position, ComnHolder holder, ComnAdapter<DocumentInfo> adapter) {
        DocumentInfo item = adapter.getItems().get(position);
        boolean isFolder = false;

        TextView tvSizeSummary = (TextView) holder.findView(R.id.tv_size_summary);
        if (tvSizeSummary!=null) {
            // Size text ends with a "|" that separates it from the date shown next to it.
            tvSizeSummary.setText(FileUtils.convertToHumanReadableSize(holder.context, item.size)+"|");
            tvSizeSummary.setVisibility(View.VISIBLE);
        }
        // An entry with no MIME type gets an icon chosen by its display name, the same as a
        // non-folder file.
        if(item.mimeType==null){
            holder.setImageResource(R.id.icon_thumb, FileIcons.getIconResource(item.displayName));
        }else if (item.mimeType.equals("application/vnd.google-apps.folder")) {
            isFolder = true;
            // Folders show no size.
            tvSizeSummary.setVisibility(View.GONE);
            holder.setImageResource(R.id.icon_thumb,R.drawable.icon_folder_logo);
        }else {
            holder.setImageResource(R.id.icon_thumb,FileIcons.getIconResource(item.displayName));
        }
        holder.setText(R.id.tv_title, item.displayName);

        TextView dateView = (TextView) holder.findView(R.id.date);
        if (dateView!=null) {
            dateView.setText(DateFormatter.formatTimestamp(item.lastModified));
        }

        CheckBox selectView = (CheckBox) holder.findView(R.id.cb_select);
        if(activity!=null) {
            // NORMAL mode hides the checkbox; any other mode shows it.
            selectView.setVisibility(activity.getMode() == SelectActivity.NORMAL
                    ? View.GONE
                    : View.VISIBLE);
            // Checked when the activity's selected collection contains this item.
            if(activity.getSelectedItems()!=null) {
                selectView.setChecked(activity.getSelectedItems().contains(item));
            }
        }else{
            selectView.setVisibility(View.INVISIBLE);
        }
        ImageView moreView = (ImageView) holder.findView(R.id.action_more);
        // With the field typed as SelectActivity, the instanceof test is true exactly when
        // activity is non-null.
        if(activity instanceof SelectActivity  && moreView!=null){
            // Copied into a final local so the click listener can capture it.
            final boolean finalIsFolder = isFolder;
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the menu for the position captured at bind time, telling it whether
                    // the entry is a folder.
                    activity.getBottomAction().showMoreMenuWithFlag(v, position, finalIsFolder);
                }
            });
        }else{
            if(moreView!=null) moreView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
        return true;
    }

}
