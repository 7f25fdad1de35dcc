/*
 * Binds one cloud listing entry (a DocumentInfo) into a row: its size and date, its title, an icon
 * chosen from its MIME type, a selection check box and an options button. Image and video rows get
 * thumbnails from a Picasso instance that each delegate builds with a DropboxThumbnailHandler,
 * whose client is looked up from the token passed to the constructor. Selection state and the
 * options menu come from the host activity only when it is a SelectActivity; any other host gets
 * an invisible check box and a hidden options button. acceptsItem returns true for every position,
 * so this delegate binds all rows of its adapter.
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
import com.ralrilor.app.filemanager.ui.activity.ComnActivity;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.activity.dropbox.DropboxClientHolder;
import com.ralrilor.app.filemanager.ui.activity.dropbox.DropboxThumbnailHandler;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.squareup.picasso.Picasso;

@LayoutId(value = R.layout.item_cloud_content)
public class CloudItemDelegate implements ItemDelegate<DocumentInfo> {
    /**
     * Host activity; each bind checks whether it is a SelectActivity before reading its selection
     * mode, its selected items or its bottom action menu.
     */
    private ComnActivity activity;
    private Picasso picasso;
    private boolean selectMode;

    public CloudItemDelegate(ComnActivity activity, boolean selectMode, String token) {
        this.activity = activity;
        this.selectMode = selectMode;
        // Each delegate gets its own Picasso with an OkHttp3 downloader plus the thumbnail request
        // handler, so the token given here decides which client serves every thumbnail this
        // delegate loads.
        picasso = new Picasso.Builder(activity).downloader(new com.squareup.picasso.OkHttp3Downloader(activity)).addRequestHandler(new DropboxThumbnailHandler(DropboxClientHolder.getClient(token))).build();
    }

    @Override
    public void bindViewHolder(final int position, ComnHolder holder, ComnAdapter<DocumentInfo> adapter) {
        final DocumentInfo info = adapter.getItems().get(position);
        TextView size = (TextView) holder.findView(R.id.tv_size_summary);
        if (size != null) {
            // The trailing "|" separates the size from the date. VISIBLE is set again because a
            // recycled holder may still be hidden from an earlier folder row.
            size.setText(FileUtils.convertToHumanReadableSize(holder.context, info.size) + "|");
            size.setVisibility(View.VISIBLE);
        }

        TextView date = (TextView) holder.findView(R.id.date);
        if (date != null) {
            date.setText(DateFormatter.formatTimestamp(info.lastModified));
        }

        boolean isDirectory = false;
        // Cancels any pending thumbnail load for this ImageView first, so a late result for the
        // item this recycled holder showed before cannot overwrite the icon bound now.
        this.picasso.cancelRequest((ImageView) holder.findView(R.id.icon_thumb));
        // With no MIME type, the icon is picked from the display name alone.
        if (info.mimeType == null) {
            holder.setImageResource(R.id.icon_thumb, FileIcons.getIconResource(info.displayName));
        } else if ((info.mimeType.equals("folder"))) {
            isDirectory = true;
            if (size != null) {
                size.setVisibility(View.GONE);
            }
            if (date != null) {
                date.setText(activity.getString(R.string.folder));
            }
            holder.setImageResource(R.id.icon_thumb, R.drawable.icon_folder_logo);
        } else if (info.mimeType.startsWith("image/") ||
                info.mimeType.startsWith("video/")) {

            // The thumbnail URI is built from documentId. The unknown-file icon is shown while
            // loading and also on failure.
            this.picasso.load(DropboxThumbnailHandler.buildUri(info.documentId))
                    .placeholder(R.drawable.icon_unknown_logo).error(R.drawable.icon_unknown_logo).into((ImageView) holder.findView(R.id.icon_thumb));
        } else {
            holder.setImageResource(R.id.icon_thumb, FileIcons.getIconResource(info.displayName));
        }
        holder.setText(R.id.tv_title, info.displayName);

        CheckBox checkBox = (CheckBox) holder.findView(R.id.cb_select);
        // Outside NORMAL mode the box is shown and checked when the selected items contain this
        // info. If the selected list is null, the checked state left from the holder's previous
        // binding stays.
        if (activity != null && activity instanceof SelectActivity) {
            checkBox.setVisibility(((SelectActivity) activity).getMode() == SelectActivity.NORMAL
                    ? View.GONE : View.VISIBLE);
            if (((SelectActivity) activity).getSelectedItems() != null) {
                checkBox.setChecked(((SelectActivity) activity).getSelectedItems().contains(info));
            }
        } else {
            // INVISIBLE rather than GONE keeps the box's space, so the row layout does not shift.
            checkBox.setVisibility(View.INVISIBLE);
        }

        ImageView imageOptions = (ImageView) holder.findView(R.id.action_more);
        if (activity instanceof SelectActivity && imageOptions != null) {
            // The listener captures the directory flag and the position as they were at bind time,
            // and passes both to the more-menu.
            final boolean finalIsDirectory = isDirectory;
            imageOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SelectActivity) activity).getBottomAction().showMoreMenuWithFlag(v, position, finalIsDirectory);
                }
            });
        } else if (imageOptions != null) {
            // Hosts that are not a SelectActivity get no options button.
            imageOptions.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
        return true;
    }
}
