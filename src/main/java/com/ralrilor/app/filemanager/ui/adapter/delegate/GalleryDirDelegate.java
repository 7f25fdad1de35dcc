/*
 * Binds an album row: a cover icon from info.path, the album name and info.size printed as a plain
 * number. The delegate keeps no state, and acceptsItem returns true for every position.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.view.View;
import android.widget.ImageView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;

@LayoutId(value = R.layout.item_gallery_dir)
public class GalleryDirDelegate implements ItemDelegate<DocumentInfo> {

    @Override
    public void bindViewHolder(int position, ComnHolder holder, final ComnAdapter<DocumentInfo> adapter) {
        final DocumentInfo info = adapter.getItems().get(position);
        FileIcons.showFileIcon((ImageView) holder.findView(R.id.iv_album_photo), info.path);
        holder.setText(R.id.tv_album_name, info.albumName);
        // The size is turned into text by string concatenation, so it appears unformatted, for
        // example "12".
        holder.setText(R.id.tv_album_size, info.size + "");

        // Returning true consumes the long press, so no other long-click handling runs for this
        // row.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
        return true;
    }
}
