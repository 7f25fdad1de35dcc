/*
 * Shows the contents of one Dropbox folder and lets the user browse, open, share, create, rename,
 * move and delete entries in it. Each network step runs as an AsyncTask on the shared executor,
 * using the client DropboxClientHolder holds for currentInfo.authority. Most callbacks end in
 * loadFolder, which lists currentPath again and refills documents through showEntries. currentPath
 * and currentInfo name the folder being requested, while shownPath and shownInfo keep the last
 * folder actually displayed, so a failed descent can roll back. initTitleBars must run first,
 * because it sets the context, temp dir, client, views and adapter that the other methods use.
 */
package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.AssetCopier;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.NetworkUtils;
import com.ralrilor.app.filemanager.misc.ShareHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.CloudItemDelegate;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.CreateTypeDialog;
import com.ralrilor.app.filemanager.view.FileActionPopup;
import com.ralrilor.app.filemanager.view.PathCloudView;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@LayoutId(R.layout.activity_drop_box_files)
public class DropBoxFilesActivity extends SelectActivity implements BottomActionView.ActionListener, FileActionPopup.ActionListener {
    private final String TAG = "DropBoxFilesActivity";
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private PathCloudView pathView;
    /**
     * Dropbox path of the folder being listed or requested. The empty string is the root. Below
     * the root it holds an entry's documentId, the lower-case path, and handleBackNavigation walks
     * up it by slashes.
     */
    private String currentPath = "";
    private ComnAdapter<DocumentInfo> fileAdapter;
    private CheckBox layoutSwitch;
    private PermissionDialog inputDialog;
    /**
     * Backing list handed to the adapter and the path view. showEntries clears and refills it in
     * place, and its size decides whether the empty view is shown.
     */
    private ArrayList<DocumentInfo> documents = new ArrayList<>();
    private Context context;
    /**
     * Has 10 core threads and at most 15. Because the LinkedBlockingDeque is unbounded, extra
     * tasks queue instead of growing the pool past 10. With allowCoreThreadTimeOut set in
     * initTitleBars, idle threads end after 2 seconds.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>());
    private DownloadFilesTask downloadFilesTask;
    /**
     * Only the most recent single-file download is held here; a new openFile replaces the
     * reference without cancelling the earlier task.
     */
    private DownloadFileTask downloadTask;
    /**
     * This is only a default. initTitleBars replaces it with the external files dir plus "/temp/"
     * before any file can be created.
     */
    private String tempDir = "/mnt/sdcard/nox/temp/";
    /**
     * Time in milliseconds of the last file open started by a tap, compared against the one-second
     * window in the item click handler.
     */
    private long lastClickTime;
    private final int initialMode = 0;
    /**
     * Entry whose folder is being requested; its authority picks the Dropbox client for every
     * task. It starts as the "info" intent extra.
     */
    private DocumentInfo currentInfo;
    /**
     * Last folder entry and path that showEntries actually displayed. loadFolder(true) restores
     * currentInfo and currentPath from these when the listing fails.
     */
    private DocumentInfo shownInfo;
    private String shownPath = "";
    /**
     * Pull-to-refresh lists currentPath again. Because documents is cleared before the request, a
     * failed refresh passes true to setRightVisible and shows the empty view.
     */
    private void initRefreshLayout() {
        swipeRefresh.setColorSchemeResources(R.color.defaultColor);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                documents.clear();
                new FetchMetadataTask(DropboxClientHolder.getClient(currentInfo.authority), new FetchMetadataTask.FetchMetadataCallback() {
                    @Override
                    public void onSuccess(ListFolderResult result) {
                        swipeRefresh.setRefreshing(false);
                        showEntries(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        swipeRefresh.setRefreshing(false);
                        Log.e(TAG, "Failed to list folder.", e);
                        ToastUtils.showShort(R.string.network_error);
                        DropBoxFilesActivity.this.setRightVisible(documents.size() == 0);
                    }
                }).executeOnExecutor(executor, currentPath);
            }
        });
    }

    /**
     * Returns true when it consumed the back action and false only in NORMAL mode with no download
     * running at the root, so the caller finishes. The checks run in priority order: a running
     * bottom-bar task blocks, then selection mode is left, then a live download is cancelled, and
     * only then does the view move up one folder. A non-empty path without a slash is consumed
     * with no change.
     */
    private boolean handleBackNavigation() {
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
            return true;
        }
        if (getMode() != SelectActivity.NORMAL) {
            setMode(SelectActivity.NORMAL);
        } else if (downloadTask != null && !downloadTask.isCancelled()
                && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            downloadTask.cancel(true);
            return true;
        } else {
            if (TextUtils.isEmpty(currentPath)) {
                return false;
            } else if (currentPath.contains("/")) {
                showLoading();
                // Cuts at the last slash, so "/docs/work" gives "/docs" and "/docs" gives "",
                // which is the root.
                final String parentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
                new FetchMetadataTask(DropboxClientHolder.getClient(currentInfo.authority), new FetchMetadataTask.FetchMetadataCallback() {
                    @Override
                    public void onSuccess(ListFolderResult result) {
                        hideLoading();
                        // The breadcrumb pop and the change to currentPath wait for a successful
                        // listing, so a failure leaves both pointing at the folder still on
                        // screen.
                        pathView.popPath();
                        currentPath = parentPath;
                        showEntries(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        hideLoading();
                        Log.e(TAG, "Failed to list folder.", e);
                        ToastUtils.showShort(R.string.network_error);
                        DropBoxFilesActivity.this.setRightVisible(documents.size() == 0);
                    }
                }).executeOnExecutor(executor, parentPath);
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Maps each Dropbox Metadata entry to a DocumentInfo. Folders get only the "folder" mime type.
     * Files also get the modified time in seconds, the size, and the revision string as summary.
     * Entries of any other Metadata kind are still added, with a name, a path and a null mimeType.
     */
    private void showEntries(ListFolderResult result) {
        documents.clear();
        List<Metadata> entries = result.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            DocumentInfo documentInfo = new DocumentInfo();
            Log.i(TAG, "file name: " + entries.get(i).getName());
            Metadata entry = entries.get(i);
            if (entries.get(i) instanceof FolderMetadata) {
                FolderMetadata folderEntry = (FolderMetadata) entries.get(i);
                documentInfo.mimeType = "folder";
            } else if (entries.get(i) instanceof FileMetadata) {
                FileMetadata fileEntry = (FileMetadata) entries.get(i);
                // Converts milliseconds to seconds, so 1,700,000,000,500 ms becomes 1,700,000,000.
                documentInfo.lastModified = fileEntry.getServerModified().getTime() / 1000;
                documentInfo.size = fileEntry.getSize();
                documentInfo.summary = fileEntry.getRev();
                // The mime type is derived from the file extension
                documentInfo.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(entry.getName().substring(entry.getName().lastIndexOf(".") + 1));
            }
            documentInfo.displayName = entry.getName();
            // Display path built from the breadcrumb's current path, while documentId keeps
            // Dropbox's lower-case path, which is used for navigation and deletion.
            documentInfo.path = pathView.getPath() + "/" + entry.getName();
            documentInfo.documentId = entry.getPathLower();
            documents.add(documentInfo);
        }
        fileAdapter.setItems(documents);
        fileAdapter.notifyDataSetChanged();
        // The shown state is recorded only here, after a listing succeeds, which is what the
        // rollback in loadFolder relies on.
        shownInfo = currentInfo;
        shownPath = currentPath;
        setRightVisible(documents.size() == 0);
    }

    /**
     * Lists currentPath. needPush is true when descending into a new folder: on success the last
     * path segment goes onto the breadcrumb, and on failure currentInfo and currentPath return to
     * the displayed folder. Callers that reload the same folder pass false.
     */
    private void loadFolder(boolean needPush) {
        Log.i(TAG, "mPath: " + currentPath);
        showLoading();
        new FetchMetadataTask(DropboxClientHolder.getClient(currentInfo.authority), new FetchMetadataTask.FetchMetadataCallback() {
            @Override
            public void onSuccess(ListFolderResult result) {
                if (needPush && currentPath.contains("/")) {
                    // Takes the segment after the last slash, so "/docs/work" pushes "work". The
                    // root, "", has no slash and is never pushed.
                    String title = currentPath.substring(currentPath.lastIndexOf("/") + 1, currentPath.length());
                    pathView.pushPath(title, currentInfo);
                }

                hideLoading();
                showEntries(result);
            }

            @Override
            public void onError(Exception e) {
                if (needPush) {
                    currentInfo = shownInfo;
                    currentPath = shownPath;
                }
                hideLoading();
                Log.e(TAG, "Failed to list folder.", e);
                ToastUtils.showShort(R.string.network_error);
                DropBoxFilesActivity.this.setRightVisible(documents.size() == 0);
            }
        }).executeOnExecutor(executor, (currentPath));
    }

    /**
     * Shows the name prompt. Type 1 creates a folder; types 2 to 6 create a doc, xls, ppt, pdf or
     * txt file from an asset template. It refuses while the progress bar is up. The dialog is
     * created once and reused. A type outside 1 to 6 shows the file prompt, but confirming it
     * matches no case.
     */
    private void showCreateDialog(final int type) {
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_DROPBOX_CREATE);
        if (isProgressBarShown()) {
            ToastUtils.showShort(R.string.moving_file);
            return;
        }
        if (inputDialog == null) {
            inputDialog = new PermissionDialog(this);
        }
        // Type 1 creates a folder, every other type a file from a template
        int title, message, hint;
        switch (type) {
            case 1:
                title = R.string.add_dir;
                hint = R.string.please_input_file_name;
                message = R.string.please_input_file_name;
                break;
            default:
                title = R.string.add_file;
                hint = R.string.input_file_name;
                message = R.string.input_file_name;
        }
        inputDialog.showInputDialog(title, message, hint, new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                if (!NetworkUtils.isConnected(context)) {
                    ToastUtils.showShort(getString(R.string.network_error));
                } else {
                    if (getMode() != SelectActivity.NORMAL) {
                        setMode(SelectActivity.NORMAL);
                    }
                    String path = pathView.getPath();
                    if (path == null) {
                        ToastUtils.showShort(R.string.create_dir_failed);
                        inputDialog.dismiss();
                    }
                    // The typed name is trimmed, and for file types the matching extension is
                    // appended afterwards.
                    String fileName = inputDialog.getEditText().getText().toString().trim();
                    switch (type) {
                        case 1:
                            onCreateFolder(path, fileName);
                            break;
                        case 2:
                            createFile(path, "templet/doc_templet.doc", fileName + ".doc", "doc");
                            break;
                        case 3:
                            createFile(path, "templet/xls_templet.xls", fileName + ".xls", "xls");
                            break;
                        case 4:
                            createFile(path, "templet/ppt_templet.ppt", fileName + ".ppt", "ppt");
                            break;
                        case 5:
                            createFile(path, "templet/pdf_templet.pdf", fileName + ".pdf", "pdf");
                            break;
                        case 6:
                            createFile(path, "templet/txt_templet.txt", fileName + ".txt", "txt");
                            break;
                    }
                }
            }
        });
    }

    /**
     * Rejects an empty name. createFolder receives only the name and takes the parent folder from
     * currentPath.
     */
    private void onCreateFolder(String path, String fileName) {
        if (!NetworkUtils.isConnected(context)) {
            ToastUtils.showShort(getString(R.string.network_error));
            return;
        }
        if (TextUtils.isEmpty(fileName)) {
            ToastUtils.showShort(getString(R.string.file_unable_empty));
            return;
        } else {
            createFolder(fileName);
        }
    }

    /**
     * Copies an asset template into tempDir under fileName, then uploads that local copy into
     * currentPath. The name check splits on dots, so an empty name such as ".doc" gives ["",
     * "doc"] and is rejected.
     */
    private void createFile(String path, String assetsPath, final String fileName, String type) {
        if (!NetworkUtils.isConnected(context)) {
            ToastUtils.showShort(getString(R.string.network_error));
            return;
        }
        String[] strings = fileName.split("\\.");
        if (strings.length == 2 && TextUtils.isEmpty(strings[0])) {
            ToastUtils.showShort(R.string.file_unable_empty);
            return;
        }
        // Removes any copy left from an earlier create, so the availability check normally passes
        // and a fresh template is copied. If the name is still taken, the existing local file is
        // uploaded.
        new File(tempDir + fileName).delete();
        if (FileHelper.isNameAvailable(tempDir, fileName)) {
            AssetCopier.getInstance().copyAssetsAsync(this, assetsPath, tempDir, fileName).setListener(new AssetCopier.CopyListener() {
                @Override
                public void onCopySuccess() {
                    // Hides the empty view before the upload, except for names that begin with a
                    // dot.
                    if (!fileName.startsWith(".")) {
                        setRightVisible(false);
                    }
                    uploadFile(fileName);
                }

                @Override
                public void onCopyFailure() {
                    ToastUtils.showShort(R.string.create_file_failed);
                }
            });
        } else {
            uploadFile(fileName);
        }
        // The dialog is cleared and closed right after the copy starts, without waiting for the
        // copy or the upload.
        inputDialog.getEditText().setText("");
        inputDialog.dismiss();
    }

    /**
     * Uploads tempDir + fileName, once the template copy has ended, into currentPath.
     */
    private void uploadFile(String fileName) {
        showLoading();
        // Passes the local file path and the destination folder as execute arguments. On success,
        // loadFolder hides the loading indicator itself once the new listing arrives.
        new UploadFileTask(context, DropboxClientHolder.getClient(currentInfo.authority),
                new UploadFileTask.UploadCallback() {
                    @Override
                    public void onSuccess(FileMetadata result) {
                        loadFolder(false);
                    }

                    @Override
                    public void onError(Exception e) {
                        hideLoading();
                        Log.e(TAG, "Failed to upload file." + e);
                        // An error whose text contains "conflict" is reported as a name that
                        // already exists; anything else is a generic create failure.
                        if (e != null && e.toString().contains("conflict")) {
                            ToastUtils.showShort(DropBoxFilesActivity.this.getString(R.string.dir_exist));
                        } else {
                            ToastUtils.showShort(DropBoxFilesActivity.this.getString(R.string.create_file_failed));
                        }
                    }
                }).executeOnExecutor(executor, tempDir + fileName, currentPath);
    }

    /**
     * Receives the new folder's name from onCreateFolder and passes it with currentPath to
     * CreateFolderTask.
     */
    private void createFolder(String path) {
        inputDialog.getEditText().setText("");
        inputDialog.dismiss();
        showLoading();
        new CreateFolderTask(context, DropboxClientHolder.getClient(currentInfo.authority),
                new CreateFolderTask.CreateFolderCallback() {
                    @Override
                    public void onSuccess(com.dropbox.core.v2.files.CreateFolderResult result) {
                        ToastUtils.showShort(R.string.file_add_success);
                        loadFolder(false);
                    }

                    @Override
                    public void onError(Exception e) {
                        hideLoading();
                        Log.e(TAG, "Failed to upload file." + e);
                        if (e != null && e.toString().contains("conflict")) {
                            ToastUtils.showShort(DropBoxFilesActivity.this.getString(R.string.dir_exist));
                        } else {
                            ToastUtils.showShort(DropBoxFilesActivity.this.getString(R.string.create_dir_failed));
                        }
                    }
                }).executeOnExecutor(executor, path, currentPath);

    }

    /**
     * Kept in downloadTask so handleBackNavigation can cancel it.
     */
    private void openFile(DocumentInfo info) {
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_VIEWER);
        // The entry to download is given in the constructor, so execute takes no arguments. A
        // successful download is handed to FileHelper.openFile.
        downloadTask = new DownloadFileTask(DropBoxFilesActivity.this, DropboxClientHolder.getClient(currentInfo.authority),
                info, new DownloadFileTask.DownloadFileCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccess(File result) {
                if (result != null) {
                    FileHelper.openFile(DropBoxFilesActivity.this, result);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Failed to download file.", e);
                // Error text containing "restricted" gets the cannot-open message; every other
                // error is shown as a network error.
                if (e.toString().contains("restricted")) {
                    ToastUtils.showShort(DropBoxFilesActivity.this.getString(R.string.open_file_fail));
                } else {
                    ToastUtils.showShort(DropBoxFilesActivity.this.getString(R.string.network_error));
                }
            }
        });
        downloadTask.executeOnExecutor(executor);
    }

    /**
     * Downloads every selected entry in one task and passes the resulting local files to
     * ShareHelper. It uses the same error messages as openFile.
     */
    private void shareFiles(List<DocumentInfo> infos) {
        downloadFilesTask = new DownloadFilesTask(this, DropboxClientHolder.getClient(currentInfo.authority), infos, new DownloadFilesTask.DownloadFilesCallback() {
            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Failed to download file.", e);
                if (e.toString().contains("restricted")) {
                    ToastUtils.showShort(DropBoxFilesActivity.this.getString(R.string.open_file_fail));
                } else {
                    ToastUtils.showShort(DropBoxFilesActivity.this.getString(R.string.network_error));
                }
            }

            @Override
            public void onSuccess(List<File> result) {
                if (result != null) {
                    ShareHelper.shareFiles(DropBoxFilesActivity.this, result);
                }
            }
        });
        downloadFilesTask.executeOnExecutor(executor);
    }

    /**
     * Renames only the first selected entry. The name is split at its last dot so the user edits
     * only the base, and the extension is appended again on confirm. For example,
     * "report.final.pdf" shows "report.final" and keeps ".pdf". A name with no dot keeps an empty
     * extension.
     */
    private void renameFile(final List<DocumentInfo> infos) {
        final DocumentInfo info = infos.get(0);
        String extension = "";
        String name = "";
        if (info.displayName.contains(".")) {
            extension = info.displayName.substring(info.displayName.lastIndexOf("."), info.displayName.length());
            name = info.displayName.substring(0, info.displayName.lastIndexOf("."));
        } else {
            name = info.displayName;
        }
        final String ext = extension;
        getDialog().showRenameDialog(name, new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                String newName = getDialog().getEditText().getText().toString().trim();
                showLoading();
                getDialog().dismiss();
                new MoveFileTask(info, DropboxClientHolder.getClient(currentInfo.authority),
                        new MoveFileTask.MoveFileCallback() {
                            @Override
                            public void onSuccess() {
                                ToastUtils.showShort(getString(R.string.file_rename_success));
                                loadFolder(false);
                            }

                            @Override
                            public void onError(Exception e) {
                                hideLoading();
                                ToastUtils.showShort(getString(R.string.file_rename_failed));
                            }
                        }).executeOnExecutor(executor, currentPath, newName + ext);
            }
        });
    }

    /**
     * Shows the property view for the first selected entry. Its action opens the entry: a folder
     * becomes the new currentPath and is loaded with a breadcrumb push, and anything else is
     * downloaded and opened.
     */
    private void showProperty(List<DocumentInfo> infos) {
        final DocumentInfo info = infos.get(0);
        getMoreMenu().bindCloudInfo(info, this, new PropertyDialog.OnPropertyActionListener() {
            @Override
            public void onAction() {
                getDialog().dismiss();
                if (info.mimeType != null && info.mimeType.contains("folder")) {
                    showLoading();
                    currentInfo = info;
                    currentPath = info.documentId;
                    loadFolder(true);
                } else {
                    openFile(info);
                }
            }
        });
    }

    /**
     * Hands the selection to DropBoxMoveFilesActivity with the authority under "token". Request
     * code 0 is the one onActivityResult reacts to. The cast requires infos to be an ArrayList.
     */
    private void moveFiles(List<DocumentInfo> infos) {
        Intent intent = new Intent(context, DropBoxMoveFilesActivity.class);
        intent.putParcelableArrayListExtra("info", (ArrayList<? extends Parcelable>) infos);
        intent.putExtra("token", currentInfo.authority);
        startActivityForResult(intent, 0);
    }

    /**
     * After confirmation, starts one DeleteFileTask per entry, and they can run in parallel on the
     * executor. A one-element array serves as a counter that the callbacks can change.
     */
    private void deleteFiles(final List<DocumentInfo> infos) {
        getDialog().showDeleteDialog(infos.size(), FileHelper.getTotalSize(infos),
                new PermissionDialog.PermissionDialogListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        getDialog().dismiss();
                        showLoading();
                        final int[] doneCount = {0};
                        for (int i = 0; i < infos.size(); i++) {
                            new DeleteFileTask(DropboxClientHolder.getClient(currentInfo.authority), new DeleteFileTask.DeleteFileCallback() {
                                @Override
                                public void onSuccess() {
                                    doneCount[0]++;
                                    // Reload once every delete task has finished
                                    if (doneCount[0] == infos.size()) {
                                        loadFolder(false);
                                    }
                                    ToastUtils.showShort(R.string.delete_success);
                                }

                                @Override
                                public void onError(Exception e) {
                                    // Failures also count toward the total, so the list reloads
                                    // after the last task reports even when some deletes failed.
                                    // For example, with 3 entries, 2 successes and 1 failure, the
                                    // reload follows the third callback.
                                    doneCount[0]++;
                                    if (doneCount[0] == infos.size()) {
                                        loadFolder(false);
                                    }
                                }
                            }).executeOnExecutor(executor, infos.get(i).documentId);
                        }
                    }
                });
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        context = this;
        executor.allowCoreThreadTimeOut(true);
        tempDir = getExternalFilesDir(null) + "/temp/";
        currentInfo = getIntent().getParcelableExtra("info");
        // Clears the static holder before creating a client for the authority passed in the
        // intent, so tasks started from here use that authority.
        DropboxClientHolder.client = null;
        DropboxClientHolder.initClient(currentInfo.authority);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        pathView = (PathCloudView) findViewById(R.id.piv_path);
        recyclerView = (RecyclerView) findViewById(R.id.rv_file);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        layoutSwitch = (CheckBox) findViewById(R.id.change_layout);
        layoutSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SWITCH_LAYOUT);
                if (fileAdapter != null) {
                    RecyclerView rv = fileAdapter.getRecyclerView();
                    if (rv != null) {
                        // The cast works in both layouts because GridLayoutManager extends
                        // LinearLayoutManager. The first fully visible position is restored after
                        // the toggle so the view stays at the same spot.
                        LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
                        int firstIndex = llm.findFirstCompletelyVisibleItemPosition();
                        toggleLayout(rv, true);
                        fileAdapter.notifyDataSetChanged();
                        rv.scrollToPosition(firstIndex);
                    }
                }
            }
        });
        initRefreshLayout();

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(fileAdapter = new ComnAdapter<DocumentInfo>(this)
                .addCell(new CloudItemDelegate(this, true, currentInfo.authority))
                .setListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, RecyclerView.ViewHolder vh, int pos) {
                        if (!NetworkUtils.isConnected(context)) {
                            ToastUtils.showShort(getString(R.string.network_error));
                            return;
                        }
                        // Reads from the adapter's own items, so the entry matches what was tapped
                        // even after a sort.
                        DocumentInfo info = (DocumentInfo) fileAdapter.getItems().get(pos);
                        if ("folder".equals(info.mimeType)) {
                            currentInfo = info;
                            // The folder id is the tapped item's own, whatever order a sort gave.
                            currentPath = info.documentId;
                            loadFolder(true);
                            Log.i("SRLog", "mPath: " + currentPath);
                        } else {
                            // Ignore repeated taps within one second
                            if (System.currentTimeMillis() - lastClickTime >= 1000) {
                                lastClickTime = System.currentTimeMillis();
                                openFile(info);
                            } else {
                                return;
                            }
                        }
                    }

                    @Override
                    public boolean onItemLongClick(View v, RecyclerView.ViewHolder vh, int pos) {
                        return true;
                    }
                }));
        // The title bar's secondary right button opens the same create-type chooser as bottom
        // action 14.
        titleBar.setRightSubClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CreateTypeDialog(DropBoxFilesActivity.this, new CreateTypeDialog.OnCreateTypeListener() {
                    @Override
                    public void onCreateTypeSelected(int type) {
                        showCreateDialog(type);
                    }
                });
            }
        });
        // Tapping a breadcrumb segment lists that folder. A null entry stands for the root, "".
        // loadFolder gets false so nothing is pushed again.
        pathView.setRoots(documents, pathView.getPath(), new PathCloudView.PathListener() {
            @Override
            public void onPathSelected(String path, DocumentInfo documentInfo) {
                Log.i(TAG, "onPathChanged: " + path);
                if (documentInfo == null) {
                    currentPath = "";
                } else {
                    currentPath = documentInfo.documentId;
                }
                if (!NetworkUtils.isConnected(context)) {
                    ToastUtils.showShort(getString(R.string.network_error));
                    return;
                } else {
                    loadFolder(false);
                }
            }
        });
        newTitleBar.setTitle(getTitleText());
        newTitleBar.setTvMoreVisiable(true);
        newTitleBar.setTvLayoutVisiable(false);
        // The title bar's back arrow follows the same rules as the hardware back key.
        newTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!handleBackNavigation()) {
                    finish();
                }
            }
        });
        // The primary view type is the list row and the secondary is a grid with 4 columns, which
        // toggleLayout switches between.
        fileAdapter.setSecondaryViewType(R.layout.item_grid_normal_4);
        fileAdapter.setSpanCount(4);
        fileAdapter.setPrimaryViewType(R.layout.item_cloud_content);
        setSortListener(this);
        setAdapter(fileAdapter);
        loadFolder(false);
    }

    /**
     * Sort choices reorder the adapter's items in place through FileHelper, keyed by the action
     * type.
     */
    @Override
    public void onActionSelected(int actionType) {
        FileHelper.sortAdapterItems(actionType, getAdapter());
    }

    /**
     * Besides the inherited title-bar behavior, shows the empty view when there are no entries and
     * hides the layout switch then, since there is nothing to lay out. The null checks cover calls
     * made before initTitleBars has found the switch.
     */
    @Override
    protected void setRightVisible(boolean displayEmptyView) {
        super.setRightVisible(displayEmptyView);
        emptyView.setVisibility(displayEmptyView ? View.VISIBLE : View.GONE);
        if (displayEmptyView && layoutSwitch != null) {
            layoutSwitch.setVisibility(View.GONE);
        } else if (layoutSwitch != null) {
            layoutSwitch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the bottom-bar codes registered in createBottomAction: 1 delete, 2 move, 3
     * properties, 4 rename, 7 share and 14 create. Handled codes return true, except 14, which
     * opens the create chooser and still returns false. Codes 12 and 13 fall through to false.
     * Only delete and move check the network here.
     */
    @Override
    public boolean onAction(View view, int actionType, List<DocumentInfo> infos) {
        switch (actionType) {
            case 1:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_DELETE);
                if (!NetworkUtils.isConnected(context)) {
                    ToastUtils.showShort(getString(R.string.network_error));
                    return true;
                }
                deleteFiles(infos);
                return true;
            case 2:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_DELETE);
                if (!NetworkUtils.isConnected(context)) {
                    ToastUtils.showShort(getString(R.string.network_error));
                    return true;
                }
                moveFiles(infos);
                return true;
            case 3:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_PROPERTY);
                showProperty(infos);
                return true;
            case 4:
                renameFile(infos);
                return true;
            case 7:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_PROPERTY);
                shareFiles(infos);
                return true;
            case 14:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_DELETE);
                new CreateTypeDialog(this, new CreateTypeDialog.OnCreateTypeListener() {
                    @Override
                    public void onCreateTypeSelected(int type) {
                        showCreateDialog(type);
                    }
                });
                return false;
        }
        return false;
    }

    /**
     * Rebuilds the title bar for the current selection mode. NORMAL clears the selection, MANAGE
     * shows the selected count, and SELECT_ALL first selects every item. The adapter is then
     * redrawn so the check marks follow the mode.
     */
    @Override
    protected void refreshActions() {
        if (getMode() == SelectActivity.NORMAL) {
            getBottomAction().clearSelection();
            if (newTitleBar != null) {
                newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow)).setLeftText(newTitleBar.getTitle());
                newTitleBar.setRightVisiable(false);
                newTitleBar.setTvLayoutVisiable(false);
            }
        } else if (getMode() == SelectActivity.MANAGE) {
            if (newTitleBar != null) {
                newTitleBar.setRightText(R.string.select_all).setLeftText(String.format(getString(R.string.selected_num), "" + getSelectedItems().size()))
                        .setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel)).setTitle(newTitleBar.getTitle());
                newTitleBar.setTvLayoutVisiable(false);
                newTitleBar.setTvMoreVisiable(false);
            }
        } else if (getMode() == SelectActivity.SELECT_ALL) {
            selectAllItems();
            if (newTitleBar != null) {
                newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
                newTitleBar.setTvLayoutVisiable(false);
                newTitleBar.setTvMoreVisiable(false);
                newTitleBar.setRightText(R.string.cancle_select_all);
            }
        }
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected BottomAction createBottomAction() {
        BottomAction action = BottomAction.create((SelectActivity) this);
        // The order of the codes here sets the order of the buttons; each code is acted on in
        // onAction.
        action.setActions(7, 1, 2, 3, 4, 12, 13, 14);
        action.setActionListener((BottomActionView.ActionListener) this);
        return action.show();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.cloud_storage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the move screen. A successful move may take entries out of this
        // folder, so the list is reloaded without a push.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            loadFolder(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed when handleBackNavigation handles it; otherwise the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK && handleBackNavigation()) {
            return true;
        }
        // A back press that handleBackNavigation did not consume finishes the activity, and the
        // event still goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
