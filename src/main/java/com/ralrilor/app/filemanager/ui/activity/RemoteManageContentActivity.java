/*
 * Shows one remote FTP folder as a selectable list and runs listing, creating folders, uploading
 * template files, renaming, deleting, moving, sharing and opening files against the server. Each
 * server call runs as an AsyncTask on the shared executor: ListDirectoryTask replaces documents
 * and refills the adapter, FileOperationTask performs one change and then queues a new listing,
 * and DownloadCheckTask opens complete local copies or hands missing files to FtpDownloadTask. The
 * tasks share the loading flag, documents, currentPath, pendingDownloads and pendingFilePath with
 * the UI callbacks. The first listing comes from the intent, every onResume lists pathView's path
 * again, and backing out of the root cancels the tasks and shuts the executor down.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.event.FileMoveEvent;
import com.ralrilor.app.filemanager.common.utils.AssetCopier;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.NetworkUtils;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.net.FtpClientService;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.ListModeAdapterHelper;
import com.ralrilor.app.filemanager.ui.task.FtpDownloadTask;
import com.ralrilor.app.filemanager.ui.task.FtpFileDownloadTask;
import com.ralrilor.app.filemanager.ui.provider.RemoteDownloadManagerProvider;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.CreateTypeDialog;
import com.ralrilor.app.filemanager.view.FileActionPopup;
import com.ralrilor.app.filemanager.view.PathRemoteView;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@LayoutId(value = R.layout.activity_remote_manage_content)
public class RemoteManageContentActivity extends SelectActivity implements BottomActionView.ActionListener, FileActionPopup.ActionListener {

    /**
     * Local folder under the app's external files dir, ending in "/"; template assets are copied
     * here before upload and it is handed to the download tasks as their target folder.
     */
    private String tempDir;

    /**
     * Singleton passed to the download tasks and asked whether the download client is connected;
     * ListDirectoryTask and FileOperationTask fetch the singleton themselves.
     */
    private FtpClientService ftpService;
    /**
     * Current listing; each ListDirectoryTask result replaces it with a new list, and the create,
     * upload and rename name checks scan it, so a check made while a reload is running still sees
     * the previous listing.
     */
    private ArrayList<DocumentInfo> documents = new ArrayList<>();
    /**
     * Files waiting for a batch download; DownloadCheckTask appends to it on every check and only
     * clearPendingDownloads empties it, so entries from earlier checks remain until then.
     */
    private List<DocumentInfo> pendingDownloads = new ArrayList<>();

    /**
     * Last path that listed successfully; a failed listing leaves it unchanged, and both back
     * navigation and swipe refresh start from it.
     */
    private String currentPath = "/";
    /**
     * Latest task of each kind; starting a new one overwrites the field without cancelling the old
     * one, and handleBackPress cancels only what these fields still point to.
     */
    private ListDirectoryTask listTask;
    private FileOperationTask fileOpTask;

    private FtpDownloadTask batchDownloadTask;
    private FtpFileDownloadTask fileDownloadTask;
    private DownloadCheckTask downloadCheckTask;

    private PathRemoteView pathView;
    private RecyclerView fileList;
    private SwipeRefreshLayout refreshLayout;
    private CheckBox changeLayoutCheckBox;
    private ComnAdapter<DocumentInfo> fileAdapter;
    private PermissionDialog inputDialog;
    private TextView emptyView;

    /**
     * True from a ListDirectoryTask or FileOperationTask's onPreExecute until its result arrives;
     * item taps are ignored while it is set.
     */
    private boolean loading;
    /**
     * Remote "dir/name" path set through setPendingFilePath; an item tap compares it with the
     * tapped file to decide whether to single out that file from the batch download.
     */
    private String pendingFilePath;
    /**
     * Operation codes for FileOperationTask; its constructor and runOperation test the literals 1
     * to 4, so these values have to keep matching them.
     */
    private final int typeMkdir = 1;
    private final int typeRename = 2;
    private final int typeUpload = 3;
    private final int typeDelete = 4;

    /**
     * The queue is unbounded, so ThreadPoolExecutor never grows past its 10 core threads; the max
     * of 15 never takes effect, and the 2 second keep-alive applies only once onDestroy lets the
     * core threads time out. Every task in this activity runs on this pool.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2L, TimeUnit.SECONDS, new LinkedBlockingDeque());

    public RemoteManageContentActivity() {
        // Only the shared service is taken here; views and intent data are read later in
        // initTitleBars.
        this.ftpService = FtpClientService.getInstance();
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        // getExternalFilesDir(null) is concatenated as a string, and the trailing "/" makes later
        // joins with File.separator yield a doubled separator, which file paths tolerate.
        this.tempDir = getExternalFilesDir(null) + "/temp1/";
        File tempDirFile = new File(this.tempDir);
        if (!tempDirFile.exists()) {
            // mkdir creates only the last level; the parent is the app's external files folder.
            tempDirFile.mkdir();
        }
        // The listing and path handed over by RemoteManageActivity are shown right away, before
        // any server round trip; onResume lists again afterwards.
        this.documents = getIntent().getParcelableArrayListExtra(RemoteManageActivity.documentInfoExtra);
        this.currentPath = getIntent().getStringExtra(RemoteManageActivity.remotePathExtra);
        // Registration here is paired with unregister in onDestroy; it lets moveFileEnd receive
        // FileMoveEvent on the main thread.
        EventBus.getDefault().register(this);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back handling runs first; the activity finishes only when handleBackPress
                // returns false, which happens at the root after every task has been cancelled.
                if (!RemoteManageContentActivity.this.handleBackPress()) {
                    RemoteManageContentActivity.this.finish();
                }
            }
        });
        titleBar.setRightSubVisiable(true);
        titleBar.setRightSubClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports the chosen kind of item, and showCreateDialog asks for its
                // name.
                new CreateTypeDialog(RemoteManageContentActivity.this, new CreateTypeDialog.OnCreateTypeListener() {
                    @Override
                    public void onCreateTypeSelected(int type) {
                        RemoteManageContentActivity.this.showCreateDialog(type);
                    }
                });
            }
        });
        this.pathView = (PathRemoteView) findViewById(R.id.piv_path);
        this.fileList = (RecyclerView) findViewById(R.id.rv_file);
        this.emptyView = (TextView) findViewById(R.id.tv_empty);

        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        this.changeLayoutCheckBox = (CheckBox) findViewById(R.id.change_layout);
        this.changeLayoutCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SWITCH_LAYOUT);
                if (RemoteManageContentActivity.this.fileAdapter != null) {
                    RecyclerView rv = RemoteManageContentActivity.this.fileAdapter.getRecyclerView();
                    if (rv != null) {
                        // The first fully visible row is recorded before the layout is toggled and
                        // scrolled back to afterwards, so the user stays at the same entry across
                        // list and grid modes.
                        int index = ((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                        RemoteManageContentActivity.this.toggleLayout(rv, true);
                        RemoteManageContentActivity.this.fileAdapter.notifyDataSetChanged();
                        rv.scrollToPosition(index);
                    }
                }
            }
        });
        setupRefresh();
        this.fileList.setHasFixedSize(true);
        this.fileList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        this.fileList.addItemDecoration(itemDecoration);
        // Items are drawn by ListModeAdapterHelper; the long click handler returns true, consuming
        // the gesture without doing anything here.
        this.fileList.setAdapter(fileAdapter = new ComnAdapter<DocumentInfo>(this).addCell(new ListModeAdapterHelper(this, true)).setListener(new OnItemClickListener() {
            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder lvh, int holderPosition) {
                return true;
            }

            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder lvh, int holderPosition) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_VIEWER);
                DocumentInfo documentInfo = (DocumentInfo) RemoteManageContentActivity.this.fileAdapter.getItems().get(holderPosition);
                // While a listing or file operation is in flight the tap is dropped, so taps
                // cannot stack overlapping tasks on stale positions.
                if (!RemoteManageContentActivity.this.loading) {
                    // fileType 0 is a file and anything else is treated as a folder to enter.
                    if (documentInfo.fileType == 0) {
                        // the tapped file is the one the running batch download is waiting for
                        boolean downloadTaskRunning = (RemoteManageContentActivity.this.pendingDownloads.isEmpty() || TextUtils.isEmpty(RemoteManageContentActivity.this.pendingFilePath) || !RemoteManageContentActivity.this.pendingFilePath.equals(documentInfo.path + File.separator + documentInfo.displayName)) ? false : true;
                        List<DocumentInfo> downloadList;
                        if (downloadTaskRunning) {
                            // The tapped file is the one the batch is waiting on: its timer is
                            // cancelled and this file alone is fetched into tempDir by
                            // FtpFileDownloadTask; the batch task itself is not cancelled.
                            RemoteManageContentActivity.this.batchDownloadTask.cancelTimer();
                            RemoteManageContentActivity.this.fileDownloadTask = new FtpFileDownloadTask(RemoteManageContentActivity.this, documentInfo, RemoteManageContentActivity.this.tempDir, RemoteManageContentActivity.this.ftpService);
                            RemoteManageContentActivity.this.fileDownloadTask.executeOnExecutor(RemoteManageContentActivity.this.executor, new Void[0]);
                            return;
                        }
                        // Any other file goes through a one-item DownloadCheckTask in open mode
                        // (shareMode false), which opens a complete local copy or queues the file
                        // for download.
                        downloadList = new ArrayList<>();
                        downloadList.add(documentInfo);
                        RemoteManageContentActivity.this.downloadCheckTask = new DownloadCheckTask(RemoteManageContentActivity.this, downloadList, false);
                        RemoteManageContentActivity.this.downloadCheckTask.executeOnExecutor(RemoteManageContentActivity.this.executor, new String[0]);
                        return;
                    }
                    String newPath = "";
                    // Joins without doubling the separator at the root: path "/" and name "docs"
                    // give "/docs", while path "/a" and name "b" give "/a/b".
                    if (documentInfo.path.endsWith("/")) {
                        newPath = documentInfo.path + documentInfo.displayName;
                    } else {
                        newPath = documentInfo.path + File.separator + documentInfo.displayName;
                    }
                    RemoteManageContentActivity.this.listTask = new ListDirectoryTask(RemoteManageContentActivity.this, newPath);
                    RemoteManageContentActivity.this.listTask.executeOnExecutor(RemoteManageContentActivity.this.executor, new String[0]);
                }
            }
        }));
        // Hands the adapter to SelectActivity, whose getAdapter is used for sorting, selection and
        // refreshes.
        setAdapter(this.fileAdapter);
        this.fileAdapter.setItems(this.documents);
        // Whenever the path bar reports a new path, selection mode is left and that path is
        // listed; currentPath follows only if the listing succeeds.
        this.pathView.navigateTo(this.currentPath, new PathRemoteView.PathChangeListener() {
            @Override
            public void onPathChanged(String newPath) {
                if (RemoteManageContentActivity.this.getMode() != SelectActivity.NORMAL) {
                    RemoteManageContentActivity.this.setMode(SelectActivity.NORMAL);
                }
                RemoteManageContentActivity.this.listTask = new ListDirectoryTask(RemoteManageContentActivity.this, newPath);
                RemoteManageContentActivity.this.listTask.executeOnExecutor(RemoteManageContentActivity.this.executor, new String[0]);
            }
        });
        this.newTitleBar.setTitle(getTitleText());
        this.newTitleBar.setTvMoreVisiable(true);
        this.newTitleBar.setTvLayoutVisiable(false);
        this.newTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RemoteManageContentActivity.this.handleBackPress()) {
                    RemoteManageContentActivity.this.finish();
                }
            }
        });

        // Grid mode uses a four-column item layout and list mode uses item_remote_manage.
        this.fileAdapter.setSecondaryViewType(R.layout.item_grid_normal_4);
        this.fileAdapter.setSpanCount(4);
        this.fileAdapter.setPrimaryViewType(R.layout.item_remote_manage);
        // Sort choices come back through onActionSelected.
        setSortListener(this);
    }

    @Override
    public void onActionSelected(int position) {
        // Reorders the adapter's own items by the chosen sort position; documents keeps its order
        // until the next listing.
        FileHelper.sortAdapterItems(position, this.getAdapter());
    }

    /**
     * Copies a bundled template asset into tempDir under newName and then uploads that copy to the
     * folder currently shown; a duplicate name returns silently with the dialog left open.
     */
    private void uploadTemplate(String srcPath, final String newName) {
        if (NetworkUtils.isConnected(this)) {
            // do nothing if an entry with this name already exists
            Iterator iterator = this.documents.iterator();
            while (iterator.hasNext()) {
                if (!FileHelper.isNameDifferent(((DocumentInfo) iterator.next()).displayName, newName)) {
                    return;
                }
            }
            // The copy is asynchronous, so the upload is started only from onCopySuccess.
            AssetCopier.getInstance().copyAssetsAsync(this, srcPath, this.tempDir, newName).setListener(new AssetCopier.CopyListener() {
                @Override
                public void onCopyFailure() {
                }

                @Override
                public void onCopySuccess() {
                    try {
                        // The stream opened here passes to FileOperationTask, which closes it once
                        // the upload returns or throws.
                        FileInputStream fileIn = new FileInputStream(RemoteManageContentActivity.this.tempDir + File.separator + newName);
                        // The target folder is read from pathView when the copy finishes, not when
                        // the dialog was confirmed, so navigating in between changes where the
                        // file lands.
                        RemoteManageContentActivity.this.fileOpTask = new FileOperationTask(RemoteManageContentActivity.this, RemoteManageContentActivity.this.typeUpload, null, fileIn, RemoteManageContentActivity.this.pathView.getPath(), newName);
                        RemoteManageContentActivity.this.fileOpTask.executeOnExecutor(RemoteManageContentActivity.this.executor, new String[0]);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The dialog is cleared and closed right after the copy starts; success or failure is
            // reported later by the task's toast.
            this.inputDialog.getEditText().setText("");
            this.inputDialog.dismiss();
            return;
        }
        ToastUtils.showShort(getString(R.string.network_error));
    }

    private void renameFile(final List<DocumentInfo> selected) {
        // Only the first selected entry is renamed, so the caller must pass a non-empty list.
        final DocumentInfo info = selected.get(0);
        String head = info.displayName;
        String tail = "";
        // Splits at the last dot so the extension is kept: "report.final.doc" gives head
        // "report.final" and tail ".doc", a name without a dot keeps tail "", and ".hidden" gives
        // head "" and tail ".hidden".
        if (info.displayName.contains(".")) {
            tail = info.displayName.substring(info.displayName.lastIndexOf("."), info.displayName.length());
            head = info.displayName.substring(0, info.displayName.lastIndexOf("."));
        }
        final String extension = tail;
        getDialog().showRenameDialog(head, new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                // The user edits only the head; the saved extension is appended back when the new
                // name is checked and built.
                String newName = RemoteManageContentActivity.this.getDialog().getEditText().getText().toString().trim();
                Iterator iterator = RemoteManageContentActivity.this.documents.iterator();
                while (iterator.hasNext()) {
                    // A clash with any listed name returns early and leaves the rename dialog
                    // open.
                    if (!FileHelper.isNameDifferent(((DocumentInfo) iterator.next()).displayName, newName + extension)) {
                        return;
                    }
                }
                // Both paths stay in the same folder, so this only renames and never moves;
                // FileOperationTask receives them as old and new name.
                String oldPath = info.path + File.separator + info.displayName;
                String newPath = info.path + File.separator + newName + extension;
                RemoteManageContentActivity.this.fileOpTask = new FileOperationTask(RemoteManageContentActivity.this, RemoteManageContentActivity.this.typeRename, selected, null, oldPath, newPath);
                RemoteManageContentActivity.this.fileOpTask.executeOnExecutor(RemoteManageContentActivity.this.executor, new String[0]);
                RemoteManageContentActivity.this.getDialog().dismiss();
            }
        });
    }

    /**
     * Creates folder name inside path after checking connectivity and the current listing for a
     * clash, which returns with the input dialog still open.
     */
    private void createFolder(String path, String name) {
        if (NetworkUtils.isConnected(this)) {
            Iterator iterator = this.documents.iterator();
            while (iterator.hasNext()) {
                if (!FileHelper.isNameDifferent(((DocumentInfo) iterator.next()).displayName, name)) {
                    return;
                }
            }
            // The joined path is the only extra argument the mkdir branch of FileOperationTask
            // reads.
            this.fileOpTask = new FileOperationTask(this, this.typeMkdir, null, null, path + File.separator + name);
            this.fileOpTask.executeOnExecutor(this.executor, new String[0]);
            this.inputDialog.getEditText().setText("");
            this.inputDialog.dismiss();
            return;
        }
        ToastUtils.showShort(getString(R.string.network_error));
    }

    /**
     * Size of the selected remote files as listed by the server; a folder's size field holds its
     * child count, so folders add nothing.
     */
    private static long remoteSize(List<DocumentInfo> selected) {
        long size = 0;
        for (DocumentInfo info : selected) {
            if (info.fileType == 0) {
                size += info.size;
            }
        }
        return size;
    }

    /**
     * Asks for confirmation showing the item count and remoteSize total, then deletes the whole
     * selection in one task.
     */
    private void deleteFiles(final List<DocumentInfo> selected) {
        getDialog().showDeleteDialog(selected.size(), remoteSize(selected), new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                // The empty string fills the varargs only; the delete branch reads the list and
                // ignores it.
                RemoteManageContentActivity.this.fileOpTask = new FileOperationTask(RemoteManageContentActivity.this, RemoteManageContentActivity.this.typeDelete, selected, null, "");
                RemoteManageContentActivity.this.fileOpTask.executeOnExecutor(RemoteManageContentActivity.this.executor, new String[0]);
                RemoteManageContentActivity.this.getDialog().dismiss();
            }
        });
    }

    private void showCreateDialog(final int type) {
        // A visible progress bar means a task is running, so no new item can be created until it
        // finishes.
        if (isProgressBarShown()) {
            ToastUtils.showShort(R.string.moving_file);
            return;
        }
        int id = R.string.add_dir;
        int hint = R.string.input_file_name;
        int title = R.string.input_file_name;
        // The input dialog is built once and reused; each use clears its text on cancel or after a
        // successful start.
        if (this.inputDialog == null) {
            this.inputDialog = new PermissionDialog(this);
        }
        // Type 1 is a folder and gets the folder prompt; every other type shares the file prompt.
        if (type == 1) {
            hint = R.string.please_input_file_name;
            title = R.string.please_input_file_name;
        } else {
            id = R.string.add_file;
        }
        this.inputDialog.showInputDialog(id, title, hint, new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {
                RemoteManageContentActivity.this.inputDialog.getEditText().setText("");
                RemoteManageContentActivity.this.inputDialog.dismiss();
            }

            @Override
            public void onConfirm() {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_CREATE);
                if (NetworkUtils.isConnected(RemoteManageContentActivity.this)) {
                    // Creating leaves selection mode so the refreshed listing is not shown with
                    // stale checkmarks.
                    if (RemoteManageContentActivity.this.getMode() != SelectActivity.NORMAL) {
                        RemoteManageContentActivity.this.setMode(SelectActivity.NORMAL);
                    }
                    String path = RemoteManageContentActivity.this.pathView.getPath();
                    // Without a known current folder nothing can be created, so the failure toast
                    // is shown and the dialog closed.
                    if (path == null) {
                        ToastUtils.showShort(R.string.create_dir_failed);
                        RemoteManageContentActivity.this.inputDialog.dismiss();
                        return;
                    }
                    String name = RemoteManageContentActivity.this.inputDialog.getEditText().getText().toString().trim();
                    // These cases are CreateTypeDialog's codes, not the operation codes: 1 makes a
                    // folder and 2 to 6 upload a template with the extension appended, so "notes"
                    // with type 6 becomes "notes.txt"; other values do nothing.
                    switch (type) {
                        case 1:
                            RemoteManageContentActivity.this.createFolder(path, name);
                            return;
                        case 2:
                            RemoteManageContentActivity.this.uploadTemplate("templet/doc_templet.doc", name + ".doc");
                            return;
                        case 3:
                            RemoteManageContentActivity.this.uploadTemplate("templet/xls_templet.xls", name + ".xls");
                            return;
                        case 4:
                            RemoteManageContentActivity.this.uploadTemplate("templet/ppt_templet.ppt", name + ".ppt");
                            return;
                        case 5:
                            RemoteManageContentActivity.this.uploadTemplate("templet/pdf_templet.pdf", name + ".pdf");
                            return;
                        case 6:
                            RemoteManageContentActivity.this.uploadTemplate("templet/txt_templet.txt", name + ".txt");
                            return;
                        default:
                            return;
                    }
                }
                ToastUtils.showShort(RemoteManageContentActivity.this.getString(R.string.network_error));
            }
        });
    }

    private void setupRefresh() {
        this.refreshLayout.setColorSchemeResources(R.color.defaultColor);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe refresh relists currentPath silently: no progress bar, and the spinner
                // is stopped in onListLoaded instead of updating the path bar.
                RemoteManageContentActivity.this.listTask = new ListDirectoryTask(RemoteManageContentActivity.this, RemoteManageContentActivity.this.currentPath, true);
                RemoteManageContentActivity.this.listTask.executeOnExecutor(RemoteManageContentActivity.this.executor, new String[0]);
            }
        });
    }

    private boolean handleBackPress() {
        // Checked in order: a running bottom-action task blocks back, then selection mode is left,
        // then the folder goes up one level, and only at the root does the activity close.
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
            return true;
        } else if (getMode() != SelectActivity.NORMAL) {
            setMode(SelectActivity.NORMAL);
            return true;
        } else {
            // A path without "/" is treated like the root and falls through to closing.
            if (this.currentPath.contains("/") && !this.currentPath.equals("/")) {
                if (this.batchDownloadTask != null) {
                    this.batchDownloadTask.cancel();
                }
                // Cuts after the last "/": "/a/b" becomes "/a", and "/a" becomes "" which is
                // turned into "/".
                String path = this.currentPath.substring(0, this.currentPath.lastIndexOf("/"));
                if (TextUtils.isEmpty(path)) {
                    path = "/";
                }
                this.listTask = new ListDirectoryTask(this, path);
                this.listTask.executeOnExecutor(this.executor, new String[0]);
                return true;
            }
            // at the root: stop all work and let the activity close
            if (this.batchDownloadTask != null && !this.batchDownloadTask.isCancelled()) {
                // Each task is interrupted and its field cleared so nothing keeps a reference to
                // it.
                this.batchDownloadTask.cancel(true);
                this.batchDownloadTask = null;
            }
            if (this.downloadCheckTask != null && !this.downloadCheckTask.isCancelled()) {
                this.downloadCheckTask.cancel(true);
                this.downloadCheckTask = null;
            }
            if (this.listTask != null && !this.listTask.isCancelled()) {
                this.listTask.cancel(true);
                this.listTask = null;
            }
            if (!(this.fileOpTask == null || this.fileOpTask.isCancelled())) {
                this.fileOpTask.cancel(true);
                this.fileOpTask = null;
            }
            // shutdownNow interrupts running work and the pool accepts nothing afterwards, so this
            // point must only be reached when the false return lets the caller finish the
            // activity.
            this.executor.shutdownNow();
            this.loading = false;
            return false;
        }
    }

    @Override
    protected void setRightVisible(boolean visible) {
        // The title bar's right item is hidden exactly when the caller asks for the empty state.
        this.titleBar.setRightVisiable(!visible);
        // When the empty view shows, the layout toggle is removed.
        this.emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible && this.changeLayoutCheckBox != null) {
            this.changeLayoutCheckBox.setVisibility(View.GONE);
        } else if (this.changeLayoutCheckBox != null) {
            this.changeLayoutCheckBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onAction(View v, int action, List<DocumentInfo> selected) {
        // Codes 0 to 4 always return true, even when the network check only shows a toast; code 14
        // and the other codes return false.
        switch (action) {
            case 0:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_SHARE);
                if (NetworkUtils.isConnected(this)) {
                    // Share mode checks local copies without opening them and downloads missing
                    // files with shareMode true.
                    this.downloadCheckTask = new DownloadCheckTask(this, selected, true);
                    this.downloadCheckTask.executeOnExecutor(this.executor, new String[0]);
                    return true;
                } else {
                    ToastUtils.showShort(getString(R.string.network_error));
                    return true;
                }
            case 1:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_DELETE);
                if (NetworkUtils.isConnected(this)) {
                    deleteFiles(selected);
                    return true;
                }
                ToastUtils.showShort(getString(R.string.network_error));
                return true;
            case 2:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_MOVE);
                if (NetworkUtils.isConnected(this)) {
                    // The move screen receives the selection and the folder they come from; the
                    // listing here is refreshed when this activity resumes.
                    RemoteManageMoveActivity.start(selected, this.pathView.getPath());
                    return true;
                }
                ToastUtils.showShort(getString(R.string.network_error));
                return true;
            case 3:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_PROPERTY);
                // Properties need no network, since they are shown from the first selected entry's
                // listed data.
                getMoreMenu().bindInfo(selected.get(0));
                return true;
            case 4:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_RENAME);
                if (NetworkUtils.isConnected(this)) {
                    renameFile(selected);
                    return true;
                }
                ToastUtils.showShort(getString(R.string.network_error));
                return true;
            case 14:
                // Same create flow as the title bar's add button.
                new CreateTypeDialog(this, new CreateTypeDialog.OnCreateTypeListener() {
                    @Override
                    public void onCreateTypeSelected(int type) {
                        RemoteManageContentActivity.this.showCreateDialog(type);
                    }
                });
                break;
        }
        return false;
    }

    @Override
    protected void refreshActions() {
        // Updates the title bar to match the selection mode; SELECT_ALL first marks every item,
        // then the adapter is redrawn in every mode.
        if (getMode() == SelectActivity.NORMAL) {
            getBottomAction().clearSelection();
            if (this.newTitleBar != null) {
                this.newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow)).setLeftText(this.newTitleBar.getTitle()).setRightVisiable(false);
                this.newTitleBar.setRightVisiable(false);
                this.newTitleBar.setTvLayoutVisiable(false);
            }
        } else if (getMode() == SelectActivity.MANAGE) {
            if (this.newTitleBar != null) {
                // The left text shows how many items are selected, read from getSelectedItems at
                // this moment.
                this.newTitleBar.setRightText(R.string.select_all).setLeftText(String.format(getString(R.string.selected_num), "" + getSelectedItems().size())).setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel)).setTitle(this.newTitleBar.getTitle());
                this.newTitleBar.setTvLayoutVisiable(false);
                this.newTitleBar.setTvMoreVisiable(false);
            }
        } else if (getMode() == SelectActivity.SELECT_ALL) {
            selectAllItems();
            if (this.newTitleBar != null) {
                this.newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
                this.newTitleBar.setTvLayoutVisiable(false);
                this.newTitleBar.setTvMoreVisiable(false);
                this.newTitleBar.setRightText(R.string.cancle_select_all);
            }
        }
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected BottomAction createBottomAction() {
        BottomAction bottomAction = BottomAction.create((SelectActivity) this);
        // These codes are the ones onAction switches on; 12 and 13 are not handled there.
        bottomAction.setActions(0, 1, 2, 3, 4, 12, 13, 14);
        bottomAction.setActionListener(this);
        return bottomAction.show();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.remote_manage);
    }

    /**
     * Runs on the main thread after a move; it only redraws the current items without asking the
     * server again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void moveFileEnd(FileMoveEvent fileMoveEvent) {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // With core thread timeout enabled, idle pool threads end after the keep-alive instead of
        // living on.
        this.executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed whenever handleBackPress handled it.
        if (keyCode == KeyEvent.KEYCODE_BACK && handleBackPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume lists pathView's path again, which picks up changes made on other screens
        // such as moves.
        this.listTask = new ListDirectoryTask(this, this.pathView.getPath());
        this.listTask.executeOnExecutor(this.executor, new String[0]);
    }

    /**
     * Compared with "path/name" of a tapped file in the item click handler.
     */
    public void setPendingFilePath(String filePath) {
        this.pendingFilePath = filePath;
    }

    /**
     * With the queue empty, the item click handler no longer treats any tapped file as the one the
     * batch is waiting for.
     */
    public void clearPendingDownloads() {
        this.pendingDownloads.clear();
    }

    /**
     * Lists one remote folder off the main thread and swaps the result into documents and the
     * adapter on the main thread.
     */
    class ListDirectoryTask extends AsyncTask {
        private WeakReference<ComnActivity> activityRef;
        private String path;
        private boolean silent;

        public ListDirectoryTask(ComnActivity activity, String path) {
            this.activityRef = new WeakReference<>(activity);
            this.path = path;
        }

        /**
         * silent is true only for swipe refresh: the progress bar stays hidden and the refresh
         * spinner is stopped instead.
         */
        public ListDirectoryTask(ComnActivity activity, String path, boolean silent) {
            this.activityRef = new WeakReference<>(activity);
            this.path = path;
            this.silent = silent;
        }

        /**
         * Any exception is turned into null, which onListLoaded treats as a failed listing.
         */
        protected final List<DocumentInfo> listInBackground(String... unused) {
            try {
                return FtpClientService.getInstance().listSubDir(this.path);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Clears loading, then shows the new listing; on failure the list becomes empty and
         * currentPath keeps the last good path.
         */
        protected final void onListLoaded(List<DocumentInfo> directoryResult) {
            super.onPostExecute(directoryResult);
            if (this.activityRef.get() != null) {
                RemoteManageContentActivity.this.loading = false;
                if (!this.silent) {
                    this.activityRef.get().hideProgressBar();
                }
            }
            if (directoryResult != null) {
                // currentPath advances only on success, so back navigation and refresh always
                // start from a folder that listed.
                RemoteManageContentActivity.this.currentPath = this.path;
                RemoteManageContentActivity.this.documents = new ArrayList<>(directoryResult);
            } else {
                RemoteManageContentActivity.this.documents = new ArrayList<>();
            }
            if (!this.silent) {
                // After a failure this writes the old currentPath back into the path bar, undoing
                // the navigation the user attempted.
                RemoteManageContentActivity.this.pathView.setPath(RemoteManageContentActivity.this.currentPath);
            } else {
                RemoteManageContentActivity.this.refreshLayout.setRefreshing(false);
            }
            // Sorted by type before display, so the adapter receives the same list instance that
            // later name checks scan.
            FileHelper.sortDocumentsByType(RemoteManageContentActivity.this.documents);
            RemoteManageContentActivity.this.fileAdapter.setItems(RemoteManageContentActivity.this.documents);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.activityRef.get() != null) {
                // Setting loading here on the main thread blocks item taps before the background
                // call even starts.
                RemoteManageContentActivity.this.loading = true;
                if (!this.silent) {
                    this.activityRef.get().showProgressBar();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params is the String[0] given to executeOnExecutor, so the cast holds; an array of
            // another type would throw.
            return listInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onListLoaded((List) result);
        }
    }

    /**
     * Runs one change on the server, chosen by operation, then toasts the result and lists the
     * folder shown in pathView.
     */
    class FileOperationTask extends AsyncTask {
        private WeakReference<ComnActivity> activityRef;
        private int deletedCount = 0;
        private List<DocumentInfo> deleteList;
        private String dirPath;
        private FtpClientService ftpService;
        private InputStream inputStream;
        private String newName;
        private int operation = 0;
        private String oldName;
        private String remoteDir;
        private String remoteName;

        /**
         * The extra arguments depend on operation: mkdir reads arg[0] as the folder path, rename
         * reads old and new path, upload reads the stream plus remote dir and name, and delete
         * reads only list.
         */
        public FileOperationTask(ComnActivity activity, int type, List<DocumentInfo> list, InputStream stream, String... arg) {
            this.activityRef = new WeakReference<>(activity);
            this.operation = type;
            this.ftpService = FtpClientService.getInstance();
            if (this.operation == 1) {
                this.dirPath = arg[0];
            } else if (this.operation == 4) {
                this.deleteList = list;
            } else if (this.operation == 2) {
                this.oldName = arg[0];
                this.newName = arg[1];
            } else if (this.operation == 3) {
                this.inputStream = stream;
                this.remoteDir = arg[0];
                this.remoteName = arg[1];
            }
        }

        protected final Boolean runOperation(String... unused) {
            try {
                if (this.operation == 1) {
                    return Boolean.valueOf(this.ftpService.mkDir(this.dirPath));
                }
                if (this.operation == 4) {
                    boolean byfile;
                    // fileType 1 goes to deleteDir and fileType 0 to deleteFile; entries of any
                    // other type are never counted, so they make the result false.
                    for (DocumentInfo document : this.deleteList) {
                        if (document.fileType == 1 && this.ftpService.deleteDir(document.path + File.separator + document.displayName)) {
                            this.deletedCount++;
                        } else if (document.fileType == 0 && this.ftpService.deleteFile(document.path + File.separator + document.displayName)) {
                            this.deletedCount++;
                        }
                    }
                    // Success means every entry was deleted: with 3 selected and 2 removed the
                    // result is false and the failure toast shows, while an empty list gives 0 ==
                    // 0 and counts as success.
                    if (this.deletedCount == this.deleteList.size()) {
                        byfile = true;
                    } else {
                        byfile = false;
                    }
                    return Boolean.valueOf(byfile);
                } else if (this.operation == 2) {
                    return Boolean.valueOf(this.ftpService.rename(this.oldName, this.newName));
                } else {
                    if (this.operation == 3) {
                        boolean result;
                        try {
                            result = this.ftpService.uploadFile(this.remoteDir, this.remoteName, this.inputStream);
                        } finally {
                            // The stream was opened from the temp copy in onCopySuccess and is
                            // closed here once the upload returns or throws.
                            this.inputStream.close();
                        }
                        return Boolean.valueOf(result);
                    }
                }
            } catch (Exception e) {
                // An exception anywhere, including partway through a delete loop, skips the
                // remaining work and reports false.
                e.printStackTrace();
            }
            return Boolean.valueOf(false);
        }

        protected final void onOperationResult(Boolean result) {
            super.onPostExecute(result);
            // The progress bar is hidden only if the activity is still referenced; the reload
            // below runs either way.
            if (this.activityRef.get() != null) {
                RemoteManageContentActivity.this.loading = false;
                this.activityRef.get().hideProgressBar();
            }
            if (this.operation == 1) {
                if (!result.booleanValue()) {
                    ToastUtils.showShort(RemoteManageContentActivity.this.getString(R.string.create_dir_failed));
                } else {
                    ToastUtils.showShort(R.string.file_add_success);
                }
            } else if (this.operation == 4) {
                ToastUtils.showShort(result.booleanValue() ? R.string.delete_success : R.string.file_delete_failed);
            } else if (this.operation == 2) {
                ToastUtils.showShort(result.booleanValue() ? R.string.file_rename_success : R.string.file_rename_failed);
            } else if (this.operation == 3 && !result.booleanValue()) {
                ToastUtils.showShort(R.string.create_file_failed);
            }
            // Every operation ends with a fresh listing of the folder in pathView, whether it
            // succeeded or not.
            RemoteManageContentActivity.this.listTask = new ListDirectoryTask(RemoteManageContentActivity.this, RemoteManageContentActivity.this.pathView.getPath());
            RemoteManageContentActivity.this.listTask.executeOnExecutor(RemoteManageContentActivity.this.executor, new String[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.activityRef.get() != null) {
                RemoteManageContentActivity.this.loading = true;
                this.activityRef.get().showProgressBar();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runOperation((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onOperationResult((Boolean) result);
        }
    }

    /**
     * Checks whether each file already has a complete local copy recorded by
     * RemoteDownloadManagerProvider, and starts a batch download for the ones that need fetching.
     */
    class DownloadCheckTask extends AsyncTask {
        private ComnActivity activity;
        private List<DocumentInfo> files;
        private boolean shareMode;

        public DownloadCheckTask(ComnActivity activity, List<DocumentInfo> files, boolean shareMode) {
            this.files = files;
            this.shareMode = shareMode;
            this.activity = activity;
        }

        // queues every file without a complete local copy for download
        protected final Void checkLocalCopies(String... unused) {
            if (FileHelper.isNotEmpty(this.files)) {
                for (DocumentInfo info : this.files) {
                    boolean isFileExist = false;
                    // A record matches on documentId + path as remote path, the display name and
                    // the listed size as a string, so a file whose remote size changed no longer
                    // matches its old record.
                    Cursor cursor = RemoteManageContentActivity.this.getContentResolver().query(RemoteDownloadManagerProvider.getContentUri(), null, "remotePath=?  and fileName=? and fileSize=?", new String[]{info.documentId + info.path, info.displayName, "" + info.size}, null);
                    if (cursor != null && cursor.moveToNext()) {
                        String path = DocumentInfo.getCursorString(cursor, "localPath");
                        if (!TextUtils.isEmpty(path)) {
                            File f = new File(path);
                            // A local copy counts only if it still exists and its length equals
                            // the listed size, so a partial download is fetched again.
                            if (f.exists() && f.length() == info.size) {
                                if (!this.shareMode) {
                                    // In open mode the local copy is opened straight away; share
                                    // mode only marks it as present.
                                    FileHelper.openFile(this.activity, f);
                                }
                                isFileExist = true;
                            }
                        }
                    }
                    FileHelper.closeCursor(cursor);
                    // A missing file is queued only while the download client is not connected;
                    // when it is connected the file is skipped.
                    if (!isFileExist && (RemoteManageContentActivity.this.ftpService == null || !RemoteManageContentActivity.this.ftpService.isDownloadClientConnected())) {
                        RemoteManageContentActivity.this.pendingDownloads.add(info);
                    }
                }
            }
            return null;
        }

        protected void onCheckDone(Void result) {
            // A batch starts only when something is queued and the download client is free;
            // otherwise a toast says downloads are already running.
            if (RemoteManageContentActivity.this.pendingDownloads.size() > 0) {
                if (RemoteManageContentActivity.this.ftpService == null || !RemoteManageContentActivity.this.ftpService.isDownloadClientConnected()) {
                    // The batch gets the activity's pendingDownloads, tempDir as target, and the
                    // same share or open mode as this check.
                    RemoteManageContentActivity.this.batchDownloadTask = new FtpDownloadTask(RemoteManageContentActivity.this, RemoteManageContentActivity.this.pendingDownloads, RemoteManageContentActivity.this.tempDir, RemoteManageContentActivity.this.ftpService, this.shareMode);
                    RemoteManageContentActivity.this.batchDownloadTask.executeOnExecutor(RemoteManageContentActivity.this.executor, new Void[0]);
                    return;
                }
                ToastUtils.showShort(R.string.some_file_downloading);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params is the String[0] passed to executeOnExecutor, which keeps the cast valid.
            return checkLocalCopies((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCheckDone((Void) result);
        }
    }
}
