/*
 * Binds rows for encrypted files inside a SelectActivity. The title is the decrypted name with its
 * leading dots removed. The icon comes from the temporary decrypted copy when there is one, and
 * from a default encrypted-file drawable when there is not. The summary line joins the size and
 * the modification date. The check box follows the activity's mode and selected items, and the
 * options button opens the activity's more-menu for the bound position.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;

import java.util.Date;

@LayoutId(value = R.layout.item_encrypt_file)
public class EncryptFileDelegate implements ItemDelegate<DocumentInfo> {
    private SelectActivity activity;

    public EncryptFileDelegate(SelectActivity activity) {
        this.activity = activity;
    }

    /**
     * Turns a stored name into a display name. If EncryptFileManager recognises the name as
     * encrypted, it is decrypted first; then every leading dot is dropped, so ".notes.txt" becomes
     * "notes.txt". A name made only of dots, such as "..", has no non-dot character, so endChar
     * stays false and the name is returned unchanged. A null or empty name gives "".
     */
    private String stripLeadingDots(String displayName) {
        if (!TextUtils.isEmpty(displayName)) {
            if (EncryptFileManager.getInstance().isEncryptedName(displayName)) {
                displayName = EncryptFileManager.getInstance().getDecryptedName(displayName);
            }
            char[] chars = displayName.toCharArray();
            int i = 0;
            boolean endChar = false;
            for (; i < chars.length; i++) {
                char tartget = chars[i];
                if (tartget != '.') {
                    endChar = true;
                    break;
                }
            }
            // i is the index of the first non-dot character, or 0 when there is none.
            return displayName.substring(endChar ? i : 0);
        } else {
            return "";
        }
    }

    @Override
    public void bindViewHolder(final int position, ComnHolder holder, final ComnAdapter<DocumentInfo> adapter) {
        final DocumentInfo info = adapter.getItems().get(position);
        final CheckBox checkBox = (CheckBox) holder.findView(R.id.cb_select);

        checkBox.setVisibility(activity.getMode() != SelectActivity.NORMAL
                ? View.VISIBLE : View.GONE);
        checkBox.setChecked(activity.getSelectedItems().contains(info));

        // If the file has a decrypted copy, the thumbnail is built from that copy's path.
        if (!TextUtils.isEmpty(info.tempDecryptPath)) {
            FileIcons.showFileIcon((ImageView) holder.findView(R.id.icon_thumb), info.tempDecryptPath);
        } else {
            holder.setImageResource(R.id.icon_thumb, R.drawable.icon_encrypt_default);
        }
        holder.setText(R.id.tv_title, stripLeadingDots(info.displayName));
        // A negative size is clamped to 0 before formatting, giving text such as "1.2 MB | date".
        holder.setText(R.id.tv_size_summary, new StringBuilder()
                .append(FileUtils.convertToHumanReadableSize(holder.context, info.size >= 0 ? info.size : 0))
                .append(" | ")
                .append(DateFormatter.formatDate(new Date(info.lastModified))).toString());

        checkBox.setVisibility(activity.getMode() == SelectActivity.NORMAL
                ? View.GONE : View.VISIBLE);
        checkBox.setChecked(activity.getSelectedItems().contains(info));

        ImageView imageOptions = (ImageView) holder.findView(R.id.action_more);
        // The position is captured at bind time and handed to the more-menu.
        imageOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getBottomAction().showMoreMenu(v, position);
            }
        });
    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<DocumentInfo> adapter) {
        return true;
    }
}
