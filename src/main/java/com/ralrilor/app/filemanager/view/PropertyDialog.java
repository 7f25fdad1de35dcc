/*
 * Shows a property sheet for an FTP entry, a cloud item, a local file, a bare path or an installed
 * app. The sheet has an icon, a title, and size, time, path and version rows. The constructor only
 * looks up views and wires cancel, open and uninstall. Each bind method fills the same views,
 * toggles which rows and buttons are visible and shows the dialog. Views and fields persist across
 * binds and each bind changes only what it sets, so callback, isApp, info or open's enabled state
 * can carry over on a reused instance. onClick turns open into an app launch or a callback, and
 * uninstall into a document delete.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.common.event.FileChangeEvent;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;
import com.ralrilor.app.filemanager.ui.provider.AppsProvider;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Date;

public class PropertyDialog implements View.OnClickListener{

    /**
     * Run by open when isApp is false. It is replaced by bindCloudInfo, bindFileWithMode and a
     * non-empty bindPath, but bindInfo and bindApp leave it as it was.
     */
    private OnPropertyActionListener callback;
    private RoundAngleImageView iconView;
    private ComnDialog dialog;
    private AutoLinefeedTextView titleView;
    private LinearLayout versionLayout;
    private TextView versionView;
    private TextView versionTitleView;
    private TextView sizeView;
    private TextView timeView;
    private AutoLinefeedTextView pathView;
    private TextView uninstallView;
    private TextView cancelView;
    private TextView openView;
    /**
     * Assigned only in bindApp. It is read by the app launch on open and by the uninstall action.
     */
    private DocumentInfo info;
    /**
     * Decides whether an open click launches the app or runs callback.
     */
    private boolean isApp;
    private LinearLayout openLayout;
    private LinearLayout cancelLayout;
    private LinearLayout uninstallLayout;
    private TextView sizeTitleView;
    private LinearLayout sizeLayout;

    /**
     * Only looks up views and attaches click handlers. Nothing is visible until one of the bind
     * methods calls show.
     */
    public PropertyDialog(FragmentActivity context) {
        dialog = new ComnDialog(context, R.layout.dialog_check_property, Gravity.CENTER, false);
        iconView = (RoundAngleImageView) dialog.findView(R.id.icon_thumb);
        titleView = (AutoLinefeedTextView) dialog.findView(R.id.tv_title);
        versionLayout = (LinearLayout) dialog.findView(R.id.ll_version);
        versionView = (TextView) dialog.findView(R.id.tv_version);
        versionTitleView = (TextView) dialog.findView(R.id.tv_version_title);
        sizeLayout = (LinearLayout) dialog.findView(R.id.ll_size);
        sizeTitleView = (TextView) dialog.findView(R.id.tv_size_title);
        sizeView = (TextView) dialog.findView(R.id.tv_size);
        timeView = (TextView) dialog.findView(R.id.tv_time);
        pathView = (AutoLinefeedTextView) dialog.findView(R.id.tv_path);
        uninstallLayout = (LinearLayout) dialog.findView(R.id.ll_uninstall);
        uninstallView = (TextView) dialog.findView(R.id.tv_uninstall);
        cancelView = (TextView) dialog.findView(R.id.tv_cancel);
        cancelLayout = (LinearLayout) dialog.findView(R.id.ll_cancel);
        openLayout = (LinearLayout) dialog.findView(R.id.ll_open);
        openView = (TextView) dialog.findView(R.id.tv_open);
        cancelView.setOnClickListener(this);
        uninstallView.setOnClickListener(this);
        openView.setOnClickListener(this);
    }

    /**
     * A non-null mimeType is handled as an FTP entry and returns early. Otherwise the folder or
     * file layout is used. Neither path touches callback or isApp, so open here does whatever an
     * earlier bind on this instance set, or nothing beyond closing if no callback was ever set.
     */
    public PropertyDialog bindInfo(DocumentInfo info) {
        //FTP
        if (info.mimeType != null) {
            // The cloud-type row is reused to label the entry as FTP, the size row is hidden and
            // open is shown with the ensure label.
            iconView.setImageResource(R.drawable.icon_ftp_logo);
            //标题
            String title = TextUtils.isEmpty(info.displayName) ? info.documentId : info.displayName;
            titleView.setText(title);
            //修改时间
            timeView.setText(DateFormatter.formatTimestamp(info.lastModified));
            //路径
            pathView.setText(info.documentId + info.path);
            //版本
            versionTitleView.setText(R.string.cloud_type);
            versionView.setText("FTP");
            openView.setEnabled(true);
            openView.setVisibility(View.VISIBLE);
            openLayout.setVisibility(View.VISIBLE);
            openView.setText(R.string.ensure);
            sizeLayout.setVisibility(View.GONE);
            versionLayout.setVisibility(View.VISIBLE);
            uninstallLayout.setVisibility(View.GONE);
            dialog.show();
            return this;
        }

        //文件夹
        if (info.fileType == 1) {
            // A fileType of 1 gets the folder icon. Any other value takes an icon chosen from the
            // display name.
            iconView.setImageResource(R.drawable.icon_folder_logo);
        } else {
            //文件
            iconView.setImageResource(FileIcons.getIconResource(info.displayName));
        }
        //标题
        titleView.setText(info.displayName);
        //大小
        sizeView.setText(FileUtils.convertToHumanReadableSize(dialog.getActivity(), info.size));
        // The FTP branch passes lastModified unchanged, but here it is divided by 1000 before
        // formatting, so a stored 5000 reaches formatTimestamp as 5.
        timeView.setText(DateFormatter.formatTimestamp(info.lastModified / 1000));
        //路径
        pathView.setText(info.path);
        openView.setEnabled(true);
        openView.setText(R.string.ensure);
        openView.setVisibility(View.VISIBLE);
        openLayout.setVisibility(View.VISIBLE);
        sizeLayout.setVisibility(View.VISIBLE);
        versionLayout.setVisibility(View.GONE);
        uninstallLayout.setVisibility(View.GONE);
        dialog.show();
        return this;
    }

    /**
     * Clears isApp and stores the callback. The context passed in is used only to format the size.
     * Open's text and visibility are left as earlier binds set them; only its enabled flag is
     * forced on.
     */
    public PropertyDialog bindCloudInfo(DocumentInfo info, Context context, OnPropertyActionListener callback) {
        this.callback = callback;
        isApp = false;
        // Icon choice: any mime type containing "folder" wins first, then exact, case-sensitive
        // matches for "google drive" and "dropbox". Any other value takes an icon from the display
        // name, and a null mime type gets the unknown icon.
        if (info.mimeType != null) {
            if (info.mimeType.contains("folder"))  iconView.setImageResource(R.drawable.icon_folder_logo);
            else if ("google drive".equals(info.mimeType)) iconView.setImageResource(R.drawable.icon_google_drive);
            else if ("dropbox".equals(info.mimeType)) iconView.setImageResource(R.drawable.icon_dropbox);
            else  iconView.setImageResource(FileIcons.getIconResource(info.displayName));
        } else {
            iconView.setImageResource(R.drawable.icon_unknown_logo);
        }
        //标题
        titleView.setText(info.displayName);
        //修改时间
        if (info.lastModified != -1) {
            // -1 marks an unknown time and is shown as the literal N/A instead of being formatted.
            timeView.setText(DateFormatter.formatTimestamp(info.lastModified));
        } else {
            timeView.setText("N/A");
        }
        //路径
        pathView.setText(info.path);

        //版本
        versionTitleView.setText(R.string.cloud_type);
        // The version row is relabeled as cloud type and filled from a fixed string resource, not
        // from info.
        versionView.setText(R.string.cloud_property);
        // Both 0 and -1 hide the size row. For example, size 2048 is formatted and shown, while
        // size 0 removes the row.
        if (info.size != 0 && info.size != -1) {
            sizeView.setText(FileUtils.convertToHumanReadableSize(context, info.size));
            sizeLayout.setVisibility(View.VISIBLE);
        } else {
            sizeLayout.setVisibility(View.GONE);
        }
        openView.setEnabled(true);
        versionLayout.setVisibility(View.VISIBLE);
        uninstallLayout.setVisibility(View.GONE);
        dialog.show();
        return this;
    }

    /**
     * The normal open variant, equal to bindFileWithMode with compress false.
     */
    public PropertyDialog bindFile(@NonNull DocumentInfo info, OnPropertyActionListener callback) {
        return bindFileWithMode(info, callback, false);
    }

    /**
     * compress only swaps the open button's label. Clicking still runs the same callback.
     */
    public PropertyDialog bindFileWithMode(@NonNull DocumentInfo info, OnPropertyActionListener callback, boolean compress) {
        this.callback = callback;
        isApp = false;
        FileIcons.showFileIcon(iconView, info.path);
        File file = new File(info.path);
        // The title is the file name passed through getDecryptedName, while the path row shows the
        // raw parent directory.
        titleView.setText(EncryptFileManager.getInstance().getDecryptedName(file.getName()));
        pathView.setText(file.getParent());
        // A missing file disables open; an existing file enables it again.
        if (file.exists()) {
            openView.setEnabled(true);
            // Size and time are read from the file on disk when binding, not from info.size or
            // info.lastModified.
            sizeView.setText(FileUtils.convertToHumanReadableSize(DApp.getInstance(), file.length()));
            timeView.setText(DateFormatter.formatDate(new Date(file.lastModified())));
        } else {
            sizeView.setText(R.string.file_not_exist);
            timeView.setText(R.string.file_not_exist);
            openView.setEnabled(false);
        }
        versionLayout.setVisibility(View.GONE);
        uninstallLayout.setVisibility(View.GONE);
        openView.setVisibility(View.VISIBLE);
        openLayout.setVisibility(View.VISIBLE);
        if (compress) {
            openView.setText(R.string.compress_file);
        } else {
            openView.setText(R.string.file_open);
        }
        dialog.show();
        return this;
    }

    /**
     * An empty path binds nothing, keeps the previous callback and does not show the dialog.
     * Otherwise the open and uninstall buttons are hidden, leaving only cancel; bindFile and
     * bindInfo show open again.
     */
    public PropertyDialog bindPath(@NonNull String path, OnPropertyActionListener callback) {

        if(!TextUtils.isEmpty(path)){
            this.callback = callback;
            // The icon comes from the path itself. Unlike bindFileWithMode, the file name is shown
            // as it is, without decryption.
            FileIcons.showFileIcon(iconView, path);
            File file = new File(path);
            titleView.setText(file.getName());
            pathView.setText(file.getParent());
            if (file.exists()) {
                sizeView.setText(FileUtils.convertToHumanReadableSize(DApp.getInstance(), file.length()));
                timeView.setText(DateFormatter.formatDate(new Date(file.lastModified())));
            } else {
                sizeView.setText(R.string.file_not_exist);
                timeView.setText(R.string.file_not_exist);
                openView.setEnabled(false);
            }
            versionLayout.setVisibility(View.GONE);
            openView.setVisibility(View.GONE);
            openLayout.setVisibility(View.GONE);
            uninstallView.setVisibility(View.GONE);
            uninstallLayout.setVisibility(View.GONE);
            dialog.show();
        }
        return this;
    }

    /**
     * Sets isApp, which bindFile and bindCloudInfo clear. Until then, open on this instance launches
     * the app instead of running the callback. info is kept for the launch and uninstall actions.
     */
    public PropertyDialog bindApp(DocumentInfo info) {
        isApp = true;
        // The package name comes from documentId through AppsProvider, while file name, size and
        // time come from info.path.
        String packageName = AppsProvider.extractPackageName(info.documentId);
        String path = info.path;
        File file = new File(path);
        this.info = info;
        titleView.setText(file.getName());
        pathView.setText(file.getParent());
        if (file.exists()) {
            sizeView.setText(FileUtils.convertToHumanReadableSize(DApp.getInstance(), file.length()));
            timeView.setText(DateFormatter.formatDate(new Date(file.lastModified())));
        } else {
            sizeView.setText(R.string.file_not_exist);
            timeView.setText(R.string.file_not_exist);
            openView.setEnabled(false);
        }

        //icon
        FileIcons.showFileIcon(iconView, path);
        //title
        titleView.setText(AppUtils.getAppName(packageName));
        //version
        versionView.setText(AppUtils.getAppVersionName(packageName));
        versionLayout.setVisibility(View.VISIBLE);
        // bindApp is the only bind that shows the uninstall row, so uninstall clicks always follow
        // a bindApp that set info.
        uninstallLayout.setVisibility(View.VISIBLE);
        dialog.show();
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel only closes the dialog, with no event and no callback.
            case R.id.tv_cancel:
                dialog.dismiss();
                break;
            case R.id.tv_open:
                dialog.dismiss();
                // post is called with a new FileChangeEvent on every open click, before the launch or
                // the callback.
                EventBus.getDefault().post(new FileChangeEvent());
                // In app mode the launch uses the application instance from DApp and the info kept
                // by bindApp. The callback is not run.
                if (isApp) {
                    FileHelper.launchApp(DApp.getInstance(), info);
                } else {
                    // Without a callback, open only closes the dialog and posts the event.
                    if (callback != null) {
                        callback.onAction();
                    }
                }
                break;
            case R.id.tv_uninstall:
                dialog.dismiss();
                // Deletes the document described by the info from the last bindApp, using the
                // application instance from DApp.
                FileHelper.deleteDocument(DApp.getInstance(), info);
                break;
        }
    }


    /**
     * Single action hook for the open button outside app mode. The dialog is already dismissed and
     * the FileChangeEvent already posted when it runs.
     */
    public interface OnPropertyActionListener{
        void onAction();
    }
}
