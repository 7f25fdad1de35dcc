/*
 * Browses the device's storage as a folder list and a grid. Directories are listed on a worker
 * thread, and a generation counter makes sure only the newest listing reaches the adapter. A path
 * bar tracks the current directory. Navigation through the path bar, item taps and the back key
 * all end in loadFiles for that path. The screen also creates folders and creates files from
 * bundled asset templates, handles the storage permission flow, reports bottom-bar actions to
 * TrackerHub, and reloads when an EventBus decrypt event arrives.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.ralrilor.app.filemanager.common.utils.AssetCopier;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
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

@LayoutId(value = R.layout.activity_internal_storage)
public class InternalStorageActivity extends SelectActivity implements BottomActionView.ActionListener,
        FileActionPopup.ActionListener {
    /**
     * Holds the entries of the current directory; setAdapter also gives it to the base class for
     * selection and sorting.
     */
    private ComnAdapter<DocumentInfo> fileAdapter;
    private PathItemView pathView;
    /**
     * Set in initTitleBars; it drops nonexistent entries and any name starting with a dot.
     */
    private FileFilter fileFilter;

    private PermissionDialog permissionDialog;

    /**
     * Time of the last file open, used to ignore repeated taps within 1000 ms.
     */
    private long lastClickTime;
    private TextView emptyView;
    /**
     * A single input dialog, created lazily in showCreateDialog and reused for every folder and
     * file creation. createFolder and createFile run only from its confirm callback, so they rely
     * on it being non-null.
     */
    private PermissionDialog inputDialog;
    /**
     * Each loadFiles call takes the next value, and a listing is applied only if its value is
     * still current. Example: loading A takes 1 and then loading B takes 2. If A's thread finishes
     * last, 1 != 2, so A's stale list is dropped.
     */
    private final AtomicInteger loadGeneration = new AtomicInteger();

    /**
     * Maps a File to a DocumentInfo: fileType 1 for a directory and 0 for anything else, plus
     * path, name, modification time and length.
     */
    private DocumentInfo toDocumentInfo(final File file) {
        DocumentInfo document = new DocumentInfo();
        if (file.isDirectory()) {
            document.fileType = 1;
        } else {
            document.fileType = 0;
        }
        document.path = file.getPath();
        document.displayName = file.getName();
        document.lastModified = file.lastModified();
        document.size = file.length();
        return document;
    }

    private List<DocumentInfo> toDocumentInfos(final List<File> files) {
        List<DocumentInfo> documentInfos = new ArrayList<>();
        for (File file : files) {
            documentInfos.add(toDocumentInfo(file));
        }
        return documentInfos;
    }

    /**
     * A directory is handed to the path bar by its name. A file is opened unless the previous open
     * was under 1000 ms ago. Example: taps at 0 and 600 ms open once; a tap at 1200 ms opens
     * again. lastClickTime changes only when a file actually opens. The viewer event is tracked on
     * every call, even for an empty path.
     */
    private void openPath(final String path) {
        if (!TextUtils.isEmpty(path)) {
            final File file = new File(path);
            if (file.isDirectory()) {
                pathView.pushPath(file.getName());
            } else {
                long currTime = System.currentTimeMillis();
                if (currTime - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = currTime;
                FileHelper.openFile(this, file);
            }
        }
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_VIEWER);
    }

    @Override
    public void onActionSelected(int sort) {
        FileHelper.sortAdapterItems(sort, getAdapter());
    }

    /**
     * Reloads the removed item's parent directory instead of removing the single entry from the
     * adapter.
     */
    @Override
    public void removeItem(DocumentInfo documentInfo) {
        String parentPath = new File(documentInfo.path).getParent();
        loadFiles(parentPath);
    }

    /**
     * On grant, it refreshes storage. On denial, the dialog appears only when every permission in
     * the storage group is in the denied or denied-forever list; the single | evaluates both
     * checks. Cancel closes all activities. Confirm either opens app settings and closes all
     * activities (denied forever), or asks again, which can repeat this loop.
     */
    public void requestStoragePermission(final String... permissions) {
        PermissionRequester.request(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> permissionsGranted) {
                refreshStorage();
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever,
                                 List<String> permissionsDenied) {
                if (permissionsDenied.containsAll(Arrays.asList(PermissionConstants.getPermissions("android.permission-group.STORAGE")))
                        | permissionsDeniedForever.containsAll(Arrays.asList(PermissionConstants.getPermissions("android.permission-group.STORAGE")))) {
                    final boolean deniedForever = permissionsDeniedForever.containsAll(Arrays.asList(PermissionConstants.getPermissions("android.permission-group.STORAGE")));
                    getPermissionDialog().show(deniedForever, new PermissionDialog.PermissionDialogListener() {
                        @Override
                        public void onCancel() {
                            ActivityUtils.finishAllActivities();
                        }

                        @Override
                        public void onConfirm() {
                            getPermissionDialog().dismiss();
                            if (deniedForever) {
                                AppUtils.launchAppDetailsSettings();
                                ActivityUtils.finishAllActivities();
                            } else {
                                requestStoragePermission(new String[]{"android.permission-group.STORAGE"});
                            }
                        }
                    });
                }
            }
        }, permissions);
    }

    /**
     * Does nothing if the name fails validation, and the dialog stays open. After mkdirs, the
     * dialog is cleared and dismissed whether or not it succeeded. A dot-prefixed folder is not
     * added to the adapter, because the file filter would hide it on the next load anyway.
     */
    private void createFolder(String path, String folderName) {
        if (FileHelper.isValidNewName(path, folderName)) {
            File file = new File(path, folderName);
            if (file.mkdirs()) {
                if (!folderName.startsWith(".")) {
                    fileAdapter.addItem(toDocumentInfo(file));
                    // Passing false hides the empty-state text now that the list has an entry.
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

    private void createFile(String path, String assetFile, String fileName) {
        // Catches a name that is only an extension. Example: empty input becomes ".doc", which
        // splits to ["", "doc"] and shows the empty-name toast. "a.b.doc" splits into three parts
        // and skips this check.
        String[] name = fileName.split("\\.");
        if (name.length == 2 && TextUtils.isEmpty(name[0])) {
            ToastUtils.showShort(R.string.file_unable_empty);
        } else if (FileHelper.isValidNewName(path, fileName)) {
            // The copy runs asynchronously, and the adapter is updated only in onCopySuccess.
            AssetCopier.getInstance().copyAssetsAsync(this, assetFile, path, fileName).setListener(new AssetCopier.CopyListener() {
                @Override
                public void onCopySuccess() {
                    if (!fileName.startsWith(".")) {
                        fileAdapter.addItem(toDocumentInfo(new File(path, fileName)));
                        setRightVisible(false);
                    }
                    ToastUtils.showShort(R.string.file_add_success);
                }

                @Override
                public void onCopyFailure() {
                    ToastUtils.showShort(R.string.create_file_failed);
                }
            });
            // The dialog is dismissed as soon as the copy starts, before its result is known.
            inputDialog.getEditText().setText("");
            inputDialog.dismiss();
        }
    }

    /**
     * Ignores a null path or a directory that does not exist, leaving the current list unchanged.
     * A null listFiles result becomes an empty list. Sorting and conversion run on a new thread,
     * and only setItems runs on the UI thread, guarded by the generation check.
     */
    private void loadFiles(final String path) {
        if (path == null) return;
        final File dir = new File(path);
        if (dir.exists()) {
            final int generation = loadGeneration.incrementAndGet();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<File> list;
                    File[] files = dir.listFiles(fileFilter);
                    if (files != null && files.length > 0) {
                        list = Arrays.asList(files);
                    } else {
                        list = new ArrayList<>();
                    }
                    FileHelper.sortFilesByName(list);
                    final List<DocumentInfo> items = toDocumentInfos(list);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (generation == loadGeneration.get()) {
                                fileAdapter.setItems(items);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Refuses to open while a move is in progress. Type 1 is a folder; types 2–6 create files from
     * templates in this order: doc, xls, ppt, pdf, txt. An unknown type gets the file labels here
     * but falls into the folder branch of onConfirm.
     */
    private void showCreateDialog(final int type) {
        if (isProgressBarShown()) {
            ToastUtils.showShort(R.string.moving_file);
        } else {
            if (inputDialog == null) {
                inputDialog = new PermissionDialog(this);
            }
            int titleResId = R.string.add_dir;
            int tipResId = R.string.please_input_file_name;
            int editHintResId = R.string.input_file_name;
            switch (type) {
                case 1:
                    titleResId = R.string.add_dir;
                    // For folders, the tip and the hint both use please_input_file_name.
                    editHintResId = tipResId = R.string.please_input_file_name;
                    break;
                case 2:
                default:
                    titleResId = R.string.add_file;
                    tipResId = R.string.input_file_name;
                    editHintResId = R.string.input_file_name;
                    break;
                case 3:
                    titleResId = R.string.add_file;
                    tipResId = R.string.input_file_name;
                    editHintResId = R.string.input_file_name;
                    break;
                case 4:
                    titleResId = R.string.add_file;
                    tipResId = R.string.input_file_name;
                    editHintResId = R.string.input_file_name;
                    break;
                case 5:
                    titleResId = R.string.add_file;
                    tipResId = R.string.input_file_name;
                    editHintResId = R.string.input_file_name;
                    break;
                case 6:
                    titleResId = R.string.add_file;
                    tipResId = R.string.input_file_name;
                    editHintResId = R.string.input_file_name;
                    break;
            }
            inputDialog.showInputDialog(titleResId, tipResId, editHintResId, new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    switch (type) {
                        case 1:
                        default:
                            // Without a current path, nothing can be created, so the dialog closes
                            // after the toast.
                            String path = pathView.getPath();
                            if (path == null) {
                                ToastUtils.showShort(R.string.create_dir_failed);
                                inputDialog.dismiss();
                                return;
                            }
                            String folderName = inputDialog.getEditText().getText().toString().trim();
                            createFolder(path, folderName);
                            break;
                        case 2:
                            path = pathView.getPath();
                            if (path == null) {
                                ToastUtils.showShort(R.string.create_dir_failed);
                                inputDialog.dismiss();
                                return;
                            }
                            String docName = inputDialog.getEditText().getText().toString().trim();
                            // The extension is appended to the trimmed input, so "report" becomes
                            // "report.doc", copied from the doc template asset.
                            createFile(path, "templet/doc_templet.doc", docName + ".doc");
                            break;
                        case 3:
                            path = pathView.getPath();
                            if (path == null) {
                                ToastUtils.showShort(R.string.create_dir_failed);
                                inputDialog.dismiss();
                                return;
                            }
                            String xlsName = inputDialog.getEditText().getText().toString().trim();
                            createFile(path, "templet/xls_templet.xls", xlsName + ".xls");
                            break;
                        case 4:
                            path = pathView.getPath();
                            if (path == null) {
                                ToastUtils.showShort(R.string.create_dir_failed);
                                inputDialog.dismiss();
                                return;
                            }
                            String pptName = inputDialog.getEditText().getText().toString().trim();
                            createFile(path, "templet/ppt_templet.ppt", pptName + ".ppt");
                            break;
                        case 5:
                            path = pathView.getPath();
                            if (path == null) {
                                ToastUtils.showShort(R.string.create_dir_failed);
                                inputDialog.dismiss();
                                return;
                            }
                            String pdfName = inputDialog.getEditText().getText().toString().trim();
                            createFile(path, "templet/pdf_templet.pdf", pdfName + ".pdf");
                            break;
                        case 6:
                            path = pathView.getPath();
                            if (path == null) {
                                ToastUtils.showShort(R.string.create_dir_failed);
                                inputDialog.dismiss();
                                return;
                            }
                            String txtName = inputDialog.getEditText().getText().toString().trim();
                            createFile(path, "templet/txt_templet.txt", txtName + ".txt");
                            break;
                    }
                }
            });
        }
    }

    /**
     * Tells the storage provider its roots changed, when supported, and then reloads the current
     * directory.
     */
    private void refreshStorage() {
        if (StorageUtils.supportsStorageProvider()) {
            AppSettings.notifyRootsChanged(this, "com.ralrilor.app.filemanager.externalstorage.documents");
        }
        loadFiles(pathView.getPath());
    }

    /**
     * Copies the app's roots, shows the right title button only when at least one root exists, and
     * sets up the path bar. Its change listener is where path-bar navigation turns into loadFiles.
     */
    private void updatePathBar() {
        List<RootInfo> roots = new ArrayList<>();
        roots.addAll(DApp.getAppSettings().getRoots());
        titleBar.setRightVisiable(roots.size() != 0);
        pathView.setRoots(roots, pathView.getPath(), new PathItemView.PathChangeListener() {
            @Override
            public void onPathChanged(String path) {
                InternalStorageActivity.this.loadFiles(path);
            }
        });
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        // The registration check prevents registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(InternalStorageActivity.this)) {
            EventBus.getDefault().register(InternalStorageActivity.this);
        }
        getBottomAction().getActionView().setShowEncryptInPop(true);
        // Built before any loadFiles call can run, since listings use it.
        fileFilter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.exists() && !f.getName().startsWith(".");
            }
        };

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!handleBackPress()) {
                    finish();
                }
            }
        });

        titleBar.setRightSubVisiable(true);
        titleBar.setRightSubClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog instance is not kept; only the chosen type is passed on to
                // showCreateDialog.
                CreateTypeDialog dialog =
                        new CreateTypeDialog(InternalStorageActivity.this, new CreateTypeDialog.OnCreateTypeListener() {
                            @Override
                            public void onCreateTypeSelected(int type) {
                                showCreateDialog(type);
                            }
                        });
            }
        });

        newTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!handleBackPress()) {
                    finish();
                }
            }
        });
        setTitle(getTitleText());
        pathView = (PathItemView) findViewById(R.id.piv_path);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_file);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(
                this, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        recyclerView.addItemDecoration(decoration);
        fileAdapter = new ComnAdapter<DocumentInfo>(this);
        fileAdapter.addCell(new SelectDocumentDelegate(this))
                .setListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, RecyclerView.ViewHolder vh, int position) {
                        openPath(fileAdapter.getItems().get(position).path);
                    }

                    @Override
                    public boolean onItemLongClick(View view, RecyclerView.ViewHolder vh, int position) {
                        return true;
                    }
                });
        recyclerView.setAdapter(fileAdapter);
        setAdapter(fileAdapter);
        updatePathBar();

        // When the permission is already granted, the first listing comes from onResume instead.
        if (!PermissionUtils.isGranted(PermissionConstants.getPermissions("android.permission-group.STORAGE"))) {
            requestStoragePermission(new String[]{"android.permission-group.STORAGE"});
        }

        //set grid view
        fileAdapter.setSecondaryViewType(R.layout.item_grid_normal_4);
        fileAdapter.setSpanCount(4);
        fileAdapter.setPrimaryViewType(R.layout.document_comn_layout);

        setSortListener(this);
    }

    /**
     * Returns true when the back press was handled and false when the screen should close. While a
     * bottom-bar task is running, it only shows a toast. In normal mode, it pops the path bar,
     * which returns false at the top level. In selection mode, it switches back to normal.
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

    /**
     * true means the empty state is showing. The right title button, the empty text and the new
     * title bar's text layout all follow from it, with the button shown only when the list is not
     * empty.
     */
    @Override
    protected void setRightVisible(boolean visible) {
        titleBar.setRightVisiable(!visible);
        emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible && newTitleBar != null) {
            newTitleBar.setTvLayoutVisiable(false);
        } else if (newTitleBar != null) {
            newTitleBar.setTvLayoutVisiable(true);
        }
    }

    @Override
    public boolean onAction(View anchor, int action, List<DocumentInfo> selected) {
        boolean showing;
        switch (action) {
            case 3:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_PROPERTY);
                final DocumentInfo file = selected.get(0);
                if (file != null && file.path != null) {
                    showing = true;
                    getMoreMenu().bindFile(file, new PropertyDialog.OnPropertyActionListener() {
                        @Override
                        public void onAction() {
                            InternalStorageActivity.this.openPath(file.path);
                        }
                    });
                } else {
                    showing = false;
                }
                break;
            case 14:
                showing = false;
                CreateTypeDialog dialog =
                        new CreateTypeDialog(this, new CreateTypeDialog.OnCreateTypeListener() {
                            @Override
                            public void onCreateTypeSelected(int type) {
                                showCreateDialog(type);
                            }
                        });
                break;
            case 1:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_DELETE);
                showing = false;
                break;
            case 4:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_RENAME);
                showing = false;
                break;
            case 2:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_MOVE);
                showing = false;
                break;
            case 0:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_SHARE);
                showing = false;
                break;
            default:
                showing = false;
        }
        return showing;
    }

    @Override
    protected BottomAction createBottomAction() {
        BottomAction action = BottomAction.create(this);
        // Sets the action codes offered by the bottom bar; onAction is the listener for them.
        action.setActions(0, 1, 21, 2, 3, 4, 10, 12, 13, 14);
        action.setActionListener(this);
        return action.show();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.internal_memory);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key only when handleBackPress reports it as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && handleBackPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDecryptEvent(ItemInfo info) {
        if (info != null && info.getType() == 3
                && PermissionUtils.isGranted(PermissionConstants.getPermissions("android.permission-group.STORAGE"))) {
            AppSettings.notifyRootsChanged(this, "com.ralrilor.app.filemanager.externalstorage.documents");
            loadFiles(pathView.getPath());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so no events reach a destroyed activity.
        if (EventBus.getDefault().isRegistered(InternalStorageActivity.this)) {
            EventBus.getDefault().unregister(InternalStorageActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PermissionUtils.isGranted(PermissionConstants.getPermissions("android.permission-group.STORAGE"))) {
            // Notifying roots runs off the UI thread. loadFiles starts its own worker thread and
            // posts the result back through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppSettings.notifyRootsChanged(InternalStorageActivity.this, "com.ralrilor.app.filemanager.externalstorage.documents");
                    loadFiles(pathView.getPath());
                }
            }).start();
        }
    }

    /**
     * Creates the permission dialog on first use; the permission flow reuses it, including its
     * dismiss call.
     */
    public PermissionDialog getPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = new PermissionDialog(this);
        }
        return permissionDialog;
    }
}
