/*
 * Shows one image, taken from the launching Intent's data URI, in a zoomable view under a title
 * bar with a popup menu for share, rename, delete and properties. onCreate sizes the title bar
 * and, when checkStoragePermissions returns true, calls onPermissionGranted, which resolves the
 * URI to a file path and either finishes with a toast or calls initViews. The activity is the
 * click listener for the title bar and every popup item, routed by view id in onClick. Menu
 * actions read the shared filePath and fileName fields, which removeItem replaces after a rename;
 * the dialogs are created once and reused.
 */
package com.ralrilor.app.filemanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.UriUtils;
import com.ralrilor.app.filemanager.misc.ShareHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;
import com.ralrilor.app.filemanager.view.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@LayoutId(value = R.layout.activity_photo_viewer)
public class PhotoViewerActivity extends FileBrowseBaseActivity implements View.OnClickListener {
    private final String tag = "PhotoViewerActivity";
    private PhotoView photoView;
    private ImageView backView;
    private TextView titleView;
    private Uri fileUri;
    private String fileName;
    private String filePath;
    private ImageView menuView;
    private PopupWindow popupWindow;
    private Context context;
    private LinearLayout titleLayout;
    /**
     * Holds a PropertyDialog despite its name; getMoreMenu creates it on first use.
     */
    private PropertyDialog shareDialog;
    private PermissionDialog deleteDialog;
    /**
     * With an unbounded queue, tasks wait once 10 threads are busy, so the pool never grows past
     * its core size of 10; idle core threads time out after the 2-second keep-alive.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15,
            2, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());

    private void shareFile() {
        // Each menu action closes the popup first so it does not stay open over the next screen.
        if (popupWindow!=null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        ShareHelper.shareFiles(this, getFileList());
    }

    private List<File> getFileList() {
        // Returns an empty list when the file at filePath no longer exists, so ShareHelper can
        // receive zero files.
        List<File> shareFileList = new ArrayList<>();
        File file = new File(filePath);
        if (file.exists()) {
            shareFileList.add(file);
        }
        return shareFileList;
    }

    private void initViews() {
        photoView = (PhotoView) findViewById(R.id.photo_view);
        photoView.setZoomable(true);
        GlideUtils.getGlideFromView(photoView).load(fileUri).into(photoView);
        backView = (ImageView) findViewById(R.id.back_view);
        backView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.text_title);
        titleView.setText(fileName);
        menuView = (ImageView) findViewById(R.id.image_menu);
        menuView.setOnClickListener(this);
        // A path containing ".bignox", or an Intent extra isHideMenu set to true, removes the menu
        // button, so none of the popup actions can be reached.
        if(!TextUtils.isEmpty(filePath) && filePath.contains(".bignox")){
            menuView.setVisibility(View.GONE);
        }
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("isHideMenu", false)) {
            menuView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_view:
                finish();
                break;
            case R.id.image_menu:
                toggleMenu();
                break;
            case R.id.tv_pop_share:
                shareFile();
                break;
            case R.id.tv_pop_property:
                showPropertyDialog();
                break;
            case R.id.tv_pop_delete:
                showDeleteDialog();
                break;
            case R.id.tv_pop_rename:
                renameFile();
                break;
            default:
                break;
        }
    }

    /**
     * Tapping the menu button while the popup is showing closes it; otherwise a new popup is
     * built.
     */
    private void toggleMenu() {
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            showMenuPopup();
        }
    }

    private void showMenuPopup() {
        // A fresh view and PopupWindow are made on every open, replacing the earlier popupWindow
        // reference that the menu actions check.
        View view = LayoutInflater.from(context).inflate(R.layout.exo_more_button, null, false);
        TextView tvDelete = (TextView) view.findViewById(R.id.tv_pop_delete);
        TextView tvShare = (TextView) view.findViewById(R.id.tv_pop_share);
        TextView tvRename = (TextView) view.findViewById(R.id.tv_pop_rename);
        TextView tvProperty = (TextView) view.findViewById(R.id.tv_pop_property);
        tvDelete.setOnClickListener(this);
        tvShare.setOnClickListener(this);
        tvRename.setOnClickListener(this);
        tvProperty.setOnClickListener(this);
        // The popup is 180dp wide and as tall as its content; the final true makes it focusable,
        // so a touch outside or Back closes it.
        popupWindow = new PopupWindow(view, ConvertUtils.dp2px(180), FrameLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // The popup is anchored to the top-end corner, inset 20dp from the side and 30dp plus the
        // status bar height from the top. This lines it up under the title bar, whose top margin
        // is the same status bar height.
        popupWindow.showAtLocation(menuView, Gravity.TOP |Gravity.END, ConvertUtils.dp2px(20),ConvertUtils.dp2px(30) + FileHelper.getStatusBarHeight(context));
    }

    @Override
    protected String getTitleText() {
        return null;
    }


    /**
     * 显示属性界面
     */
    private void showPropertyDialog() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        DocumentInfo documentInfo = new DocumentInfo();
        documentInfo.displayName = fileName;
        documentInfo.path = filePath;
        // Hands filePath to the cached dialog from getMoreMenu; the action listener does nothing,
        // so no state here changes afterward.
        getMoreMenu().bindPath(filePath, new PropertyDialog.OnPropertyActionListener() {
            @Override
            public void onAction() {
            }
        });
    }

    /**
     * Renames the shown file with the bottom action's rename dialog; removeItem then receives the
     * renamed document.
     */
    private void renameFile() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        List<DocumentInfo> list = new ArrayList<>();
        list.add(new DocumentInfo(filePath));
        // menuView is the anchor, and the list holds only the shown file.
        getBottomAction().onAction(menuView, 4, list);
    }

    @Override
    public void removeItem(DocumentInfo info) {
        filePath = info.path;
        fileName = FileUtils.getFileName(filePath);
        titleView.setText(fileName);
    }

    private void showDeleteDialog() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        DocumentInfo documentInfo = new DocumentInfo();
        documentInfo.path = filePath;
        // Final so the anonymous listener can pass the same one-item list to the delete task; the
        // dialog gets a count of 1 and that file's size.
        final List<DocumentInfo> list = new ArrayList<>();
        list.add(documentInfo);
        PermissionDialog dialog = getDialog();
        dialog.showDeleteDialog(list.size(), FileHelper.getTotalSize(list), new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                // The delete is handed to this activity's executor and the activity finishes at
                // once, without waiting for the task to end.
                new BottomAction.DeleteTask(PhotoViewerActivity.this, list).executeOnExecutor(executor);
                finish();
            }

        });
    }

    @Override
    public PermissionDialog getDialog() {
        if (deleteDialog == null) {
            deleteDialog = new PermissionDialog(this);
        }

        return deleteDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Core threads normally never time out, so without this the 10 core threads would stay
        // alive after the activity is gone.
        executor.allowCoreThreadTimeOut(true);
        TrackerHub.getInstance().notifyEvent(
                EventPosition.POSITION_BROWSE_PHOTO);
        context = this;
        titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        // The bar is fixed at 40dp. Its top margin is set to the status bar height so the bar
        // starts below the status bar.
        layoutParams.height = ConvertUtils.dp2px(40);
        titleLayout.setLayoutParams(layoutParams);
        layoutParams.topMargin = FileHelper.getStatusBarHeight(this);
        // When the check returns true, loading goes ahead at once in this call.
        if (checkStoragePermissions()) {
            onPermissionGranted();
        }
    }

    @Override
    protected void onPermissionGranted() {
        Intent intent = getIntent();
        if (intent.getData() != null) {
            fileUri = intent.getData();
            Log.i(tag, "fileUri:" + fileUri.toString());
            // Only URIs that UriUtils accepts as file URIs get a path. For any other URI, filePath
            // stays null and the failure branch below finishes the activity.
            if (UriUtils.isFileUri(fileUri.toString())) {
                filePath = UriUtils.getPathFromUri(context, fileUri);
            }
            Log.i(tag, "filePath:" + filePath);
            Log.i(tag, "filePath:" + filePath);
            // initViews runs only with a non-null filePath, and every menu action depends on that.
            if (null == filePath) {
                ToastUtils.showShort(R.string.open_file_fail);
                finish();
            } else {
                fileName = FileUtils.getFileName(filePath);
                initViews();
            }
        } else {
            ToastUtils.showShort(R.string.open_file_fail);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes the activity here and consumes the key event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public PropertyDialog getMoreMenu() {
        if (shareDialog == null) {
            shareDialog = new PropertyDialog(this);
        }
        return shareDialog;
    }

    @Override
    protected BottomAction createBottomAction() {
        return BottomAction.create(this).show();
    }

}
