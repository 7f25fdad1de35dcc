/*
 * Shows a PDF, passed in as the launching intent's data, in a full-screen viewer with a title bar
 * and an optional popup menu to delete, share, rename or show properties of the file. Once storage
 * permission is granted, the intent URI is turned into a local path, and only then are the views
 * bound and the document loaded. Every later action works on the shared filePath and fileName
 * fields, and rename rewrites them. Dialogs are created lazily and reused, and background deletes
 * run on the activity's own executor, which is shut down when the activity is destroyed.
 */
package com.ralrilor.app.filemanager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.github.barteksc.pdfviewer.PDFView;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.common.utils.UriUtils;
import com.ralrilor.app.filemanager.misc.ShareHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@LayoutId(R.layout.activity_pdfviewer)
public class PDFViewerActivity extends FileBrowseBaseActivity implements View.OnClickListener {
    private final String TAG = "PDFViewerActivity";
    private PDFView pdfView;
    /**
     * Set from the intent in onPermissionGranted and used for the first load; after a rename the
     * view reloads from filePath instead.
     */
    private Uri fileUri;
    private Context context;
    private String fileName;
    /**
     * Null until onPermissionGranted resolves a file URI; initViews and every menu action rely on
     * it being non-null.
     */
    private String filePath;
    /**
     * Appended to the typed name on rename; it starts empty and nothing here changes it.
     */
    private String fileExtension = "";
    private ImageView backView;
    private TextView titleView;
    private ImageView menuView;
    private PopupWindow popupWindow;
    private PermissionDialog actionDialog;
    private PropertyDialog propertyDialog;
    private View titleLayout;
    /**
     * Because the queue is an unbounded LinkedBlockingDeque, ThreadPoolExecutor never grows past
     * its 10 core threads, so the maximum of 15 is never reached.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_BROWSE_PDF);
        context = this;
        titleLayout = findViewById(R.id.ll_title);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)
                titleLayout.getLayoutParams();
        // The title bar is fixed at 40dp tall; showMenu uses the same 40dp, plus the status bar
        // height, to place the popup just below it.
        linearParams.height = ConvertUtils.dp2px(40);

        titleLayout.setLayoutParams(linearParams);
        // Pushes the title bar down by the status bar height so it is not drawn underneath it.
        linearParams.topMargin = FileHelper.getStatusBarHeight(this);

        // onPermissionGranted is called directly only when the check passes at creation time.
        if (checkStoragePermissions()) {
            onPermissionGranted();
        }
    }

    private void initViews() {
        pdfView = findViewById(R.id.pdf_view);
        // Loads the PDF from the original URI; a later rename reloads it with fromFile instead.
        pdfView.fromUri(fileUri)
                .load();
        backView = findViewById(R.id.back_view);
        backView.setOnClickListener(this);
        titleView = findViewById(R.id.text_title);
        titleView.setText(fileName);
        menuView = findViewById(R.id.image_menu);
        menuView.setOnClickListener(this);
        // The menu is hidden when the path contains ".bignox" or when the caller passes
        // isHideMenu=true, so the file can only be viewed.
        if (filePath.contains(".bignox")) {//bignox_disable_operation
            menuView.setVisibility(View.GONE);
        }
        if (getIntent() != null && getIntent().getBooleanExtra("isHideMenu", false)) {
            menuView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPermissionRetry() {

    }

    @Override
    protected void onPermissionGranted() {
        // A missing URI, or one that UriUtils does not accept as a file URI, leaves filePath null,
        // so the activity shows a toast and closes without loading anything.
        if (getIntent().getData() != null) {
            fileUri = getIntent().getData();
            Log.i(TAG, "fileUri:" + fileUri.toString());
            if (UriUtils.isFileUri(fileUri.toString())) {
                filePath = UriUtils.getPathFromUri(context, fileUri);
            }
            Log.i(TAG, "filePath:" + filePath);
            if (filePath == null) {
                ToastUtils.showShort(R.string.open_file_fail);
                finish();
            } else {
                // fileName includes the extension, so the rename dialog is prefilled with, for
                // example, "report.pdf".
                fileName = com.blankj.utilcode.util.FileUtils.getFileName(filePath);
                initViews();
            }
        } else {
            ToastUtils.showShort(R.string.open_file_fail);
            finish();
        }
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    protected BottomAction createBottomAction() {
        // Creates the base activity's bottom action bar and shows it at once.
        return BottomAction.create(this).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back always closes the viewer, even while the popup menu is open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View view) {
        // The popup's four items route here as well, and each of their handlers dismisses the
        // popup first.
        switch (view.getId()) {
            case R.id.back_view:
                finish();
                break;
            case R.id.image_menu:
                toggleMenu();
                break;
            case R.id.tv_pop_delete:
                deleteFile();
                break;
            case R.id.tv_pop_share:
                shareFile();
                break;
            case R.id.tv_pop_rename:
                renameFile();
                break;
            case R.id.tv_pop_property:
                showProperty();
                break;
        }
    }

    private void deleteFile() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Wraps the single path in a one-item list so the shared delete dialog and DeleteTask can
        // be reused; the dialog therefore reports a count of 1.
        DocumentInfo info = new DocumentInfo();
        info.path = filePath;
        final List<DocumentInfo> files = new ArrayList<>();
        files.add(info);
        getDialog().showDeleteDialog(files.size(), FileHelper.getTotalSize
                (files), new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                // The delete is queued before finish(); finish leads to onDestroy, where
                // executor.shutdown() still lets already-submitted tasks run to completion.
                new BottomAction.DeleteTask(PDFViewerActivity.this, files)
                        .executeOnExecutor(executor);
                finish();
            }
        });
    }

    private void shareFile() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        ShareHelper.shareFiles(PDFViewerActivity.this, getFileList());
    }

    /**
     * Returns an empty list if the file no longer exists, so nothing is shared in that case.
     */
    private List<File> getFileList() {
        List<File> files = new ArrayList<>();
        File file = new File(filePath);
        if (file.exists()) {
            files.add(file);
        }
        return files;
    }

    private void renameFile() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        getDialog().showRenameDialog(fileName, new PermissionDialog
                .PermissionDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                // With "report" typed and fileExtension empty, the target becomes parent/report;
                // isValidNewName decides whether that name may be used before anything is renamed.
                String fileNameNoEx = getDialog().getEditText().getText().toString().trim();
                File file = new File(filePath);
                if (FileHelper.isValidNewName(file.getParent(), fileNameNoEx + fileExtension)) {
                    File destFile = new File(file.getParent(), fileNameNoEx + fileExtension);
                    if (file.renameTo(destFile)) {
                        // Both the old and the new path are rescanned so the media index drops one
                        // entry and adds the other; filePath must still hold the old path at this
                        // point, which is why it is reassigned only afterwards.
                        FileUtils.updateMediaStore(DApp.getInstance(), filePath);
                        FileUtils.updateMediaStore(DApp.getInstance(), destFile.getPath());
                        titleView.setText(fileNameNoEx);
                        Log.i(TAG, "filePath:" + filePath);
                        filePath = destFile.getPath();
                        fileName = destFile.getName();
                        Log.i(TAG, "filePath:" + filePath);
                        pdfView.fromFile(new File(filePath)).load();

                    } else {
                        ToastUtils.showShort(R.string.file_rename_failed);
                    }
                }
                // Runs whether the rename succeeded, failed or was rejected as invalid; only a
                // failed renameTo shows a toast.
                getDialog().dismiss();
            }
        });
    }

    private void showProperty() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        DocumentInfo info = new DocumentInfo();
        info.displayName = fileName;
        info.path = filePath;
        // The property dialog is given only the path; the DocumentInfo built above is not passed
        // on.
        getMoreMenu().bindPath(filePath, new PropertyDialog.OnPropertyActionListener() {
            @Override
            public void onAction() {
            }
        });
    }

    /**
     * The menu button opens the popup when it is closed and closes it when it is open.
     */
    private void toggleMenu() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            showMenu();
        }
    }

    private void showMenu() {
        // A new view and PopupWindow are built on each open; the previous window is simply
        // replaced in the field.
        View view = LayoutInflater.from(context).inflate(R.layout.exo_more_button, null, false);
        TextView deleteView = view.findViewById(R.id.tv_pop_delete);
        TextView shareView = view.findViewById(R.id.tv_pop_share);
        TextView renameView = view.findViewById(R.id.tv_pop_rename);
        TextView propertyView = view.findViewById(R.id.tv_pop_property);
        deleteView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        renameView.setOnClickListener(this);
        propertyView.setOnClickListener(this);
        // The popup is 180dp wide and focusable, so it takes key input and touches outside it
        // close it.
        popupWindow = new PopupWindow(view, ConvertUtils.dp2px(180),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable
                (Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(menuView, Gravity.END | Gravity.TOP,
                ConvertUtils.dp2px(20), ConvertUtils.dp2px(40) + FileHelper.getStatusBarHeight
                        (context));
    }

    @Override
    public PropertyDialog getMoreMenu() {
        // Created on first use and then reused, so every property request goes through the same
        // dialog.
        if (propertyDialog == null) {
            propertyDialog = new PropertyDialog(PDFViewerActivity.this);
        }
        return propertyDialog;
    }

    @Override
    public PermissionDialog getDialog() {
        // Lazily created single instance shared by the delete and rename flows; renameFile reads
        // its edit text through this same getter.
        if (actionDialog == null) {
            actionDialog = new PermissionDialog(PDFViewerActivity.this);
        }
        return actionDialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown() stops new submissions but does not cancel queued work, so a delete started
        // just before closing still runs.
        executor.shutdown();
    }
}
