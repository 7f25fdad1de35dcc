/*
 * Browses a storage directory tree as a selectable file list. A PathItemView tracks the current
 * path within the roots supplied by app settings. Path changes, permission grants, resumes,
 * decrypt events and removals all lead to loadFiles, which lists a directory off the UI thread,
 * skips dot-named entries, sorts by name and replaces the adapter items. The title bar and the
 * bottom action open a create dialog. New folders are made directly, while new documents are
 * copied from bundled asset templates, going through SDCardAuthActivity first when the target
 * needs SD card authorization. Back navigation first leaves selection mode, then pops the path,
 * and finishes only after that.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.AppPreferences;
import com.ralrilor.app.filemanager.common.utils.AssetCopier;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileOperationUtils;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.common.utils.SdCardFileUtils;
import com.ralrilor.app.filemanager.misc.AppSettings;
import com.ralrilor.app.filemanager.misc.ItemInfo;
import com.ralrilor.app.filemanager.misc.PermissionRequester;
import com.ralrilor.app.filemanager.misc.StorageUtils;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.RootInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.SelectDocumentDelegate;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.CreateTypeDialog;
import com.ralrilor.app.filemanager.view.FileActionPopup;
import com.ralrilor.app.filemanager.view.PathItemView;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 外部存储界面
 */
@LayoutId(R.layout.activity_internal_storage)
public class ExternalStorageActivity extends SelectActivity implements BottomActionView.ActionListener, FileActionPopup.ActionListener {
    private final String tag = getClass().getName();
    private PathItemView pathView;

    private TextView emptyView;
    private ComnAdapter<DocumentInfo> fileAdapter;
    private FileFilter fileFilter;
    /**
     * Time of the last file open, used to drop a second open that comes within 1000 ms.
     */
    private long lastClickTime;
    private PermissionDialog moreDialog;
    /**
     * Created lazily by showCreateMenu and reused. createDir, createFile and createByType read the
     * name from it and close it, so they must only run after showCreateMenu has created it.
     */
    private PermissionDialog inputDialog;
    /**
     * Incremented by every load that starts. Each load remembers its own value, and only the load
     * whose value is still current may publish its results.
     */
    private final AtomicInteger loadGeneration = new AtomicInteger();

    /**
     * Sets fileType to 1 for directories and 0 for everything else. size comes from File.length(),
     * which for a directory is not the size of its contents.
     */
    private DocumentInfo toDocumentInfo(File file) {
        DocumentInfo info = new DocumentInfo();
        if (file.isDirectory()) {
            info.fileType = 1;
        } else {
            info.fileType = 0;
        }
        info.path = file.getPath();
        info.displayName = file.getName();
        info.lastModified = file.lastModified();
        info.size = file.length();
        return info;
    }

    private List<DocumentInfo> toDocumentInfos(List<File> list) {
        List<DocumentInfo> infos = new ArrayList<>();
        for (File file : list) {
            infos.add(toDocumentInfo(file));
        }
        return infos;
    }

    /**
     * Directories are not loaded here. Pushing the name onto the path view changes the path, and
     * the path view's change listener reloads the list. For files, a tap at 0 ms opens the file; a
     * tap at 600 ms returns early and leaves lastClickTime at 0; a tap at 1200 ms opens it again.
     * The tracker event is sent for empty paths, directories and opened files, but not for dropped
     * repeat taps.
     */
    private void openPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.isDirectory()) {
                pathView.pushPath(file.getName());
            } else {
                if (System.currentTimeMillis() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                FileHelper.openFile(this, file);
            }
        }
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_VIEWER);
    }

    /**
     * A name rejected by FileHelper.isValidNewName leaves the dialog open with its text. On
     * success, a visible name is added to the adapter directly instead of reloading, and
     * setRightVisible(false) hides the empty view. A dot-named folder is created but not listed,
     * which matches fileFilter.
     */
    private void createDir(String parent, String fileName) {
        if (FileHelper.isValidNewName(parent, fileName)) {
            File newFile = new File(parent, fileName);
            boolean bcreatesuc = FileOperationUtils.createDirectory(newFile, this);
            if (bcreatesuc) {
                if (!fileName.startsWith(".")) {
                    fileAdapter.addItem(toDocumentInfo(newFile));
                    setRightVisible(false);
                }
                ToastUtils.showShort(R.string.file_add_success);
                inputDialog.getEditText().setText("");
            } else {
                ToastUtils.showShort(R.string.create_dir_failed);
            }
            inputDialog.getEditText().setText("");
            inputDialog.dismiss();
        }
    }

    /**
     * target already carries its extension. Splitting on a literal dot turns ".doc" into ["",
     * "doc"], so an empty base name is refused, while "a.b.doc" gives three parts and passes. An
     * sdAccess of 2 starts SDCardAuthActivity with a callback that retries the whole call after
     * authorization. Values 0 and 1 copy the template. Any other value does nothing and leaves the
     * dialog open.
     */
    private void createFile(String parent, String source, String target) {
        String[] suffix = target.split("\\.");
        if (suffix.length == 2 && TextUtils.isEmpty(suffix[0])) {
            ToastUtils.showShort(R.string.file_unable_empty);
        } else if (FileHelper.isValidNewName(parent, target)) {
            if (FileHelper.isValidNewName(parent, target)) {

                int sdAccess = SdCardFileUtils.checkSdCardAccess(new File(parent, target).getParentFile(), this);
                if (2 == sdAccess) {
                    Intent intent = new Intent(this, SDCardAuthActivity.class);
                    // The callback is stored in a static field on SDCardAuthActivity before that
                    // activity starts, so the authorization screen can reach it.
                    SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {
                        @Override
                        public void onAuthorized() {
                            Log.i("auth", "onSuccess");
                            createFile(parent, source, target);
                        }

                        @Override
                        public void onCancelled() {

                        }
                    };
                    startActivity(intent);
                } else if (1 == sdAccess || 0 == sdAccess) {
                    // The copy is asynchronous, so the dialog is cleared and dismissed at once,
                    // before success or failure is known. The listener later adds the item or
                    // shows the failure toast.
                    AssetCopier.getInstance().copyAssetsAsync(this, source, parent, target).setListener(new AssetCopier.CopyListener() {
                        @Override
                        public void onCopySuccess() {
                            if (!target.startsWith(".")) {
                                fileAdapter.addItem(toDocumentInfo(new File(parent, target)));
                                setRightVisible(false);
                            }
                            ToastUtils.showShort(R.string.file_add_success);
                        }

                        @Override
                        public void onCopyFailure() {
                            ToastUtils.showShort(R.string.create_file_failed);
                        }
                    });
                    inputDialog.getEditText().setText("");
                    inputDialog.dismiss();
                }

            }

        }
    }

    /**
     * Lists on a new thread and posts the result to the UI thread. A null or missing path leaves
     * the current list unchanged. Of overlapping calls, only the latest one sets the items.
     */
    private void loadFiles(String path) {
        if (path != null) {
            final File dir = new File(path);
            if (dir.exists()) {
                // Trace: load A takes generation 1 and load B takes 2. If A finishes after B, then
                // 1 != 2 and A's items are dropped.
                final int generation = loadGeneration.incrementAndGet();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<File> fileList;
                        // listFiles returns null when the directory cannot be read. Both that case
                        // and an empty array become an empty list before sorting.
                        File[] files = dir.listFiles(fileFilter);
                        if (files != null && files.length > 0) {
                            fileList = Arrays.asList(files);
                        } else {
                            fileList = new ArrayList<>();
                        }
                        FileHelper.sortFilesByName(fileList);
                        final List<DocumentInfo> infos = toDocumentInfos(fileList);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (generation == loadGeneration.get()) {
                                    fileAdapter.setItems(infos);
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /** 新建栏弹出对话框 */
    private void showCreateMenu(int createType) {
        // Creation is refused while a progress bar is showing.
        if (isProgressBarShown()) {
            ToastUtils.showShort(R.string.moving_file);
        } else {
            if (inputDialog == null) {
                inputDialog = new PermissionDialog(this);
            }


            // The folder texts are the defaults; any other create type switches to the file texts
            // below.
            int titleText = R.string.add_dir;
            int contentText = R.string.please_input_file_name;
            int inputText = R.string.please_input_file_name;
            // type 1 is a directory, everything else is a file
            if (1 != createType) {
                inputText = R.string.input_file_name;
                contentText = R.string.input_file_name;
                titleText = R.string.add_file;
            }
            inputDialog.showInputDialog(titleText, contentText, inputText, new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {
                    createByType(createType);
                }
            });
        }
    }

    /**
     * Maps the create type to an action: 1 makes a folder, and 2 to 6 copy the .doc, .xls, .ppt,
     * .pdf or .txt template. Unknown types fall back to a folder. For example, type 3 with the
     * input "budget" copies templet/xls_templet.xls to <path>/budget.xls. A null path shows the
     * folder-failure toast and closes the dialog.
     */
    private void createByType(int type) {
        String path = pathView.getPath();
        if (null == path) {
            ToastUtils.showShort(R.string.create_dir_failed);
            inputDialog.dismiss();
            return;
        }
        String newFileName = inputDialog.getEditText().getText().toString().trim();
        switch (type) {
            case 1:
                createDir(path, newFileName);
                break;
            case 2:
                createFile(path, "templet/doc_templet.doc", newFileName + ".doc");
                break;
            case 3:
                createFile(path, "templet/xls_templet.xls", newFileName + ".xls");
                break;
            case 4:
                createFile(path, "templet/ppt_templet.ppt", newFileName + ".ppt");
                break;
            case 5:
                createFile(path, "templet/pdf_templet.pdf", newFileName + ".pdf");
                break;
            case 6:
                createFile(path, "templet/txt_templet.txt", newFileName + ".txt");
                break;
            default:
                createDir(path, newFileName);
        }
    }

    /**
     * Checks access for the removable storage path that FileHelper returns. A result of 2, the
     * same value that sends createFile to authorization, opens SDCardAuthActivity on Lollipop and
     * later. Granting authorization here only logs.
     */
    private void checkSdCardAuth() {
        String unNeedAuthPath = FileHelper.getRemovableStoragePath(this, true);
        int sdcardAccess = SdCardFileUtils.checkSdCardAccess(new File(unNeedAuthPath), this);
        if (2 == sdcardAccess) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(this, SDCardAuthActivity.class);
                SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {
                    @Override
                    public void onAuthorized() {
                        Log.i(tag, "onSuccess");
                    }

                    @Override
                    public void onCancelled() {

                    }
                };
                startActivity(intent);
            }
        }
    }

    /**
     * Notifies the external storage documents authority only when a storage provider is supported,
     * and always reloads the current path.
     */
    private void refreshStorage() {
        if (StorageUtils.supportsStorageProvider()) {
            AppSettings.notifyRootsChanged(ExternalStorageActivity.this, "com.ralrilor.app.filemanager.externalstorage.documents");
        }
        loadFiles(pathView.getPath());
    }

    /**
     * Roots come from DApp.getAppSettings(). The right title action shows only when at least one
     * root exists. Path changes in the path view reload the list.
     */
    private void loadRoots() {
        List<RootInfo> roots = new ArrayList<>();
        // roots is a new list, so the list given to the path view is separate from the one
        // settings returned.
        List<RootInfo> externalRoots = DApp.getAppSettings().getRoots();
        roots.addAll(externalRoots);
        Log.i("roots", "roots size:" + roots.size());
        titleBar.setRightVisiable(roots.size() != 0);
        pathView.setRoots(roots, pathView.getPath(), new PathItemView.PathChangeListener() {
            @Override
            public void onPathChanged(String path) {
                loadFiles(path);
            }
        });
    }

    /**
     * Returns true when the back press is consumed. While a task is running, it only shows a
     * toast. Selection mode returns to NORMAL. In NORMAL mode the result of popPath decides, and
     * false lets the caller finish the activity.
     */
    private boolean handleBackPress() {
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
            return true;
        }
        if (getMode() == SelectActivity.NORMAL) {
            return pathView.popPath();
        } else {
            setMode(SelectActivity.NORMAL);
            return true;
        }
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        // The registration check prevents a second registration on a repeated setup; onDestroy
        // unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        getBottomAction().getActionView().setShowEncryptInPop(true);
        // Keeps existing entries whose names do not start with ".". createDir and createFile apply
        // the same dot rule when they add items directly.
        fileFilter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.exists() && !f.getName().startsWith(".");
            }
        };
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!handleBackPress()) {
                    finish();
                }
            }
        });
        // This button opens the same create-type dialog as action 14 in onAction.
        titleBar.setRightSubVisiable(true);
        titleBar.setRightSubClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CreateTypeDialog(ExternalStorageActivity.this, new CreateTypeDialog.OnCreateTypeListener() {
                    @Override
                    public void onCreateTypeSelected(int createType) {
                        showCreateMenu(createType);
                    }
                });
            }
        });
        // The second title bar shares the back handling of the first, so both exit by the same
        // steps.
        newTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!handleBackPress()) {
                    finish();
                }
            }
        });
        setTitle(getTitleText());

        pathView = findViewById(R.id.piv_path);
        RecyclerView recyclerView = findViewById(R.id.rv_file);
        emptyView = findViewById(R.id.tv_empty);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration de = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        de.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        recyclerView.addItemDecoration(de);

        // Taps open the tapped item. Long clicks are consumed and do nothing here.
        fileAdapter = new ComnAdapter<DocumentInfo>(this).addCell(new SelectDocumentDelegate(this)).setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                openPath(fileAdapter.getItems().get(position).path);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                return true;
            }
        });
        recyclerView.setAdapter(fileAdapter);
        setAdapter(fileAdapter);
        // Roots load before the permission check. Without permission, the list is filled by
        // refreshStorage once access is granted.
        loadRoots();

        if (!PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
            requestStoragePermission(PermissionConstants.STORAGE);
        }


        // Sets a four-column grid layout as the secondary item view and a list row as the primary
        // one.
        fileAdapter.setSecondaryViewType(R.layout.item_grid_normal_4);
        fileAdapter.setSpanCount(4);
        fileAdapter.setPrimaryViewType(R.layout.document_comn_layout);

        setSortListener(this);

        checkSdCardAuth();


    }

    @Override
    public void onActionSelected(int action) {
        // Delegates the chosen sort action to FileHelper, applied to the adapter registered
        // through setAdapter.
        FileHelper.sortAdapterItems(action, getAdapter());
    }

    /**
     * Reloads the parent directory instead of removing one row, so the list matches what is on
     * disk.
     */
    @Override
    public void removeItem(DocumentInfo info) {
        String parent = new File(info.path).getParent();
        loadFiles(parent);
    }

    /**
     * true means the list is empty. It shows the empty view and hides the right title action and
     * newTitleBar's text layout; false reverses all three.
     */
    @Override
    protected void setRightVisible(boolean visible) {
        titleBar.setRightVisiable(!visible);
        emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible && newTitleBar != null) {
            newTitleBar.setTvLayoutVisiable(false);
        } else {
            if (newTitleBar != null) {
                newTitleBar.setTvLayoutVisiable(true);
            }
        }

    }

    /**
     * Each denial check requires every storage permission to be in its list, and the
     * non-short-circuit | evaluates both before branching. For a permanent denial, confirm opens
     * app details and closes all activities. Otherwise confirm asks again. Cancel always closes
     * all activities.
     */
    public void requestStoragePermission(String... permissions) {
        PermissionRequester.request(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> granted) {
                refreshStorage();
            }

            @Override
            public void onDenied(List<String> permanentDenied, List<String> denied) {
                boolean storageDenied = denied.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                boolean storageForeverDenied = permanentDenied.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                if (storageDenied | storageForeverDenied) {
                    getPermissionDialog().show(storageForeverDenied, new PermissionDialog.PermissionDialogListener() {
                        @Override
                        public void onCancel() {
                            ActivityUtils.finishAllActivities();
                        }

                        @Override
                        public void onConfirm() {
                            getPermissionDialog().dismiss();
                            if (storageForeverDenied) {
                                AppUtils.launchAppDetailsSettings();
                                ActivityUtils.finishAllActivities();
                            } else {
                                requestStoragePermission(PermissionConstants.STORAGE);
                            }
                        }
                    });
                }
            }
        }, permissions);
    }

    @Override
    public boolean onAction(View view, int action, List<DocumentInfo> checkedDocuments) {
        switch (action) {
            case 0:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_SHARE);
                break;
            case 1:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_DELETE);
                break;
            case 2:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_MOVE);
                break;
            case 3:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_PROPERTY);
                // Requires checkedDocuments to be non-empty, and only its first entry is used.
                DocumentInfo info = checkedDocuments.get(0);
                if (info != null && info.path != null) {
                    getMoreMenu().bindFile(info, new PropertyDialog.OnPropertyActionListener() {
                        @Override
                        public void onAction() {
                            openPath(info.path);
                        }
                    });
                    return true;
                }
                break;
            case 4:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_RENAME);
                break;
            case 14:
                new CreateTypeDialog(ExternalStorageActivity.this, new CreateTypeDialog.OnCreateTypeListener() {
                    @Override
                    public void onCreateTypeSelected(int createType) {
                        showCreateMenu(createType);
                    }
                });
        }
        return false;
    }

    @Override
    protected BottomAction createBottomAction() {
        BottomAction bottomAction = BottomAction.create(this);
        // These ids must match the cases in onAction; 10, 12 and 13 have no case there and just
        // return false.
        bottomAction.setActions(0, 1, 2, 3, 4, 10, 12, 13, 14);
        bottomAction.setActionListener((BottomActionView.ActionListener) this);
        return bottomAction.show();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.internal_memory);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // The chosen tree URI gets persistable read and write permission. It is stored only when
        // its path ends with ":" or "%3A" and does not contain "primary". In that case, a last
        // segment of "3131-3065:" gives ep "/storage/3131-3065" for the media store update. Any
        // other selection only logs.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 16:
                    Uri treeUri = resultData.getData();
                    Log.i("access", treeUri.toString());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Persist access permissions.
                        getContentResolver().takePersistableUriPermission(treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // 如果sd卡的知道路径是/storage/3131-3065
                        if (treeUri.getPath().endsWith(":") || treeUri.getPath().endsWith("%3A")) {
                            if (!treeUri.getPath().contains("primary")) { // 排除内置存储的url
                                AppPreferences.setSdcardRootUri(this, treeUri.toString());
                                String ep = "/storage/" + treeUri.getLastPathSegment().split(":")[0];
                                FileUtils.updateMediaStore(this, ep);
                                return;
                            }
                        }
                        Log.i("path", "选择路径不正确");
                    }

                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDecryptEvent(ItemInfo info) {
        if (info != null) {
            if (info.getType() == 3) {
                if (PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
                    AppSettings.notifyRootsChanged(ExternalStorageActivity.this, "com.ralrilor.app.filemanager.externalstorage.documents");
                    loadFiles(pathView.getPath());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (handleBackPress()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume when permission is held. The roots notification runs on a new
        // thread, and loadFiles then starts its own listing thread.
        if (PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppSettings.notifyRootsChanged(ExternalStorageActivity.this, "com.ralrilor.app.filemanager.externalstorage.documents");
                    loadFiles(pathView.getPath());
                }
            }).start();
        }

    }


    /**
     * Created lazily and kept separate from inputDialog, so the permission prompt and the name
     * input never share a dialog.
     */
    public PermissionDialog getPermissionDialog() {
        if (moreDialog == null) {
            moreDialog = new PermissionDialog(this);
        }
        return moreDialog;
    }
}
