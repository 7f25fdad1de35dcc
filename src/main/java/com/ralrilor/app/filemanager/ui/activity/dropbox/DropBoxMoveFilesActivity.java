/*
 * Lets the user browse their Dropbox folders and move the documents passed in the "info" extra
 * into the folder on screen, using the "token" extra. Listings come from FetchMetadataTask on the
 * shared executor. showFiles turns each listing into DocumentInfo rows for the adapter and keeps
 * the raw Metadata in entries in the same order. currentPath holds the lower-case Dropbox path of
 * the folder shown ("" for root), and pathView's breadcrumb is kept in step as the user taps
 * folders, taps breadcrumbs or goes back. The title's right button creates a folder and reloads
 * the list. "Move here" runs MoveFilesTask into currentPath and finishes with RESULT_OK on
 * success.
 */
package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.dropbox.core.v2.files.CreateFolderResult;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.NetworkUtils;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.ComnActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.CloudItemDelegate;
import com.ralrilor.app.filemanager.view.PathCloudView;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@LayoutId(R.layout.activity_file_operate_dropbox)
public class DropBoxMoveFilesActivity extends ComnActivity implements View.OnClickListener {

    /**
     * Filled from the intent in initTitleBars; the activity finishes at once if it is null or
     * empty.
     */
    private static List<DocumentInfo> selectedFiles;
    private final String logTag = "DropBoxFilesActivity";
    private SwipeRefreshLayout refreshLayout;
    private PathCloudView pathView;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private TextView operateHereButton;

    /**
     * Timestamp of the last accepted tap on a file row, used to ignore taps that come within one
     * second of it.
     */
    private long lastClickTime;
    /**
     * Empty means the Dropbox root; otherwise it is a lower-case path such as "/a/b", so its last
     * "/" splits off the current folder's name.
     */
    private String currentPath = "";
    private String token;
    private ArrayList<DocumentInfo> files = new ArrayList<>();
    /**
     * Raw metadata of the last listing, index-aligned with files and the adapter items; item
     * clicks read folder paths from here by position.
     */
    private List<Metadata> entries = new ArrayList<>();
    private ComnAdapter<DocumentInfo> adapter;
    private Context context;
    private PermissionDialog nameDialog;
    /**
     * Shared by every listing, create and move task; initTitleBars lets its core threads time out
     * so the pool frees its threads when idle.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2,
            TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    private String tempDir = "/mnt/sdcard/nox/temp/";
    /**
     * Folder row last tapped; loadFolder(true) passes it to the breadcrumb only after its listing
     * succeeds.
     */
    private DocumentInfo currentFolder;

    /**
     * Rebuilds files from a listing. Folders are marked with mimeType "folder", which the
     * item-click handler checks. Files get their size, a server-modified time in seconds and a
     * mime type.
     */
    private void showFiles(ListFolderResult result) {
        files.clear();

        entries = result.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            DocumentInfo info = new DocumentInfo();
            Log.i(logTag, "file name: " + entries.get(i).getName());
            Metadata metadata = entries.get(i);
            if (entries.get(i) instanceof FolderMetadata) {
                FolderMetadata folderMetadata = (FolderMetadata) entries.get(i);
                info.mimeType = "folder";
            } else {
                // Every entry that is not a FolderMetadata is treated as a FileMetadata.
                FileMetadata fileMetadata = (FileMetadata) entries.get(i);
                info.lastModified = fileMetadata.getServerModified().getTime() / 1000;
                info.size = fileMetadata.getSize();

                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                // Uses the text after the last dot as the extension, so "report.pdf" gives "pdf";
                // a name without a dot gives lastIndexOf -1, and the whole name is looked up.
                info.mimeType = myMime.getMimeTypeFromExtension(metadata.getName().substring(metadata.getName().lastIndexOf(".") + 1));
            }

            info.displayName = metadata.getName();
            // path is the breadcrumb's display path plus the name, while documentId holds
            // Dropbox's lower-case path, which the breadcrumb hands back as currentPath.
            info.path = pathView.getPath() + "/" + metadata.getName();
            info.documentId = metadata.getPathLower();

            files.add(info);
        }

        adapter.setItems(files);
        adapter.notifyDataSetChanged();
        showEmptyView(files.size() == 0);
    }

    /**
     * The dialog is cleared and closed before the request, so a failed attempt starts with an
     * empty input next time. On success, the current folder is reloaded without pushing a
     * breadcrumb.
     */
    private void createFolder(String name) {
        nameDialog.getEditText().setText("");
        nameDialog.dismiss();
        showLoading();

        CreateFolderTask task = new CreateFolderTask(context, DropboxClientHolder.getClient(token), new CreateFolderTask.CreateFolderCallback() {
            @Override
            public void onSuccess(CreateFolderResult result) {
                loadFolder(false);
            }

            @Override
            public void onError(Exception e) {

                hideProgressBar();

                Log.e(logTag, "Failed to upload file." + e);
                // A Dropbox error whose text contains "conflict" is reported as "folder already
                // exists"; a null or any other error gets the generic failure message.
                if (e != null && e.toString().contains("conflict")) {
                    ToastUtils.showShort(getString(R.string.dir_exist));
                } else {
                    ToastUtils.showShort(getString(R.string.create_dir_failed));
                }

            }
        });
        // Argument order matches CreateFolderTask: the folder name first, then the parent path.
        task.executeOnExecutor(executor, name, currentPath);
    }

    private void initRefreshLayout() {
        refreshLayout.setColorSchemeResources(R.color.defaultColor);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // files is cleared before the fetch, so a failed refresh shows the empty view.
                files.clear();
                FetchMetadataTask task = new FetchMetadataTask(DropboxClientHolder.getClient(token), new FetchMetadataTask.FetchMetadataCallback() {
                    @Override
                    public void onSuccess(ListFolderResult result) {
                        refreshLayout.setRefreshing(false);
                        showFiles(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        refreshLayout.setRefreshing(false);
                        Log.e(logTag, "Failed to list folder.", e);
                        ToastUtils.showShort(R.string.network_error);
                        showEmptyView(files.size() == 0);
                    }
                });

                task.executeOnExecutor(DropBoxMoveFilesActivity.this.executor, currentPath);
            }
        });
    }

    /**
     * pushToPath is true only when entering a folder from the list. In that case currentPath has
     * already been set to the new folder, and the breadcrumb is pushed only once the listing
     * succeeds.
     */
    private void loadFolder(final boolean pushToPath) {

        Log.i(logTag, "mPath: " + currentPath);
        showProgressBar();

        FetchMetadataTask task = new FetchMetadataTask(DropboxClientHolder.getClient(token), new FetchMetadataTask.FetchMetadataCallback() {
            @Override
            public void onSuccess(ListFolderResult result) {

                if (pushToPath) {
                    if (currentPath.contains("/")) {
                        // Takes the last path segment as the breadcrumb label, e.g. "/a/b" gives
                        // "b".
                        String folderName = currentPath.substring(currentPath.lastIndexOf("/") + 1, currentPath.length());
                        pathView.pushPath(folderName, currentFolder);
                    }
                }

                hideProgressBar();
                showFiles(result);
            }

            @Override
            public void onError(Exception e) {
                hideProgressBar();
                if (pushToPath && currentPath.contains("/")) {
                    // Rolls currentPath back to the parent after a failed entry, e.g. "/a/b" to
                    // "/a" or "/a" to "", so it still matches what is on screen.
                    currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
                }
                Log.e(logTag, "Failed to list folder.", e);
                ToastUtils.showShort(R.string.network_error);
                showEmptyView(files.size() == 0);
            }
        });
        task.executeOnExecutor(DropBoxMoveFilesActivity.this.executor, currentPath);
    }

    private void showCreateFolderDialog() {
        // While a listing, create or move is running, the progress bar is up and the create-folder
        // dialog is refused.
        if (isProgressBarShown()) {
            ToastUtils.showShort(R.string.moving_file);
        } else {
            if (nameDialog == null) {
                nameDialog = new PermissionDialog(DropBoxMoveFilesActivity.this);
            }

            nameDialog.showInputDialog(new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {

                    // The name is trimmed, then network and emptiness are checked; only a
                    // non-blank name with a connection reaches createFolder.
                    String folderName = nameDialog.getEditText().getText().toString().trim();

                    if (!NetworkUtils.isConnected(DropBoxMoveFilesActivity.this)) {
                        ToastUtils.showShort(getString(R.string.network_error));
                    } else {
                        if (TextUtils.isEmpty(folderName)) {
                            ToastUtils.showShort(getString(R.string.file_unable_empty));
                        } else {
                            createFolder(folderName);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns false only at the root (empty currentPath), which tells callers to finish the
     * activity. From "/a/b" it lists "/a", and from "/a" it lists "". currentPath and the
     * breadcrumb change only after the parent listing succeeds, so a failure leaves both as they
     * were.
     */
    private boolean goToParentFolder() {
        if (!TextUtils.isEmpty(currentPath)) {
            if (currentPath.contains("/")) {

                showProgressBar();

                final String parentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));

                FetchMetadataTask task = new FetchMetadataTask(DropboxClientHolder.getClient(token), new FetchMetadataTask.FetchMetadataCallback() {
                    @Override
                    public void onSuccess(ListFolderResult result) {

                        hideProgressBar();

                        showFiles(result);
                        pathView.popPath();
                        currentPath = parentPath;
                    }

                    @Override
                    public void onError(Exception e) {
                        hideProgressBar();
                        Log.e(logTag, "Failed to list folder.", e);
                        ToastUtils.showShort(R.string.network_error);
                        showEmptyView(files.size() == 0);
                    }
                });
                task.executeOnExecutor(executor, parentPath);

                return true;
            }
            // A non-empty path without "/" still reports itself as handled, so the activity stays
            // open.
            return true;
        }
        return false;
    }

    /**
     * Moves every selected document into currentPath; on failure, the "Move here" button that
     * onClick disabled is enabled again so the user can retry.
     */
    private void moveFiles() {
        showProgressBar();

        MoveFilesTask task = new MoveFilesTask(selectedFiles, DropboxClientHolder.getClient(token), new MoveFilesTask.MoveFilesCallback() {
            @Override
            public void onSuccess() {

                hideProgressBar();
                ToastUtils.showShort(getString(R.string.file_move_success));
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(Exception e) {
                hideProgressBar();
                ToastUtils.showShort(getString(R.string.file_move_failed));
                operateHereButton.setEnabled(true);
            }
        });

        task.executeOnExecutor(executor, currentPath);
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        context = this;
        executor.allowCoreThreadTimeOut(true);

        // Both extras come from the launching intent; token selects the client used by every task
        // here.
        selectedFiles = getIntent().getParcelableArrayListExtra("info");
        token = getIntent().getStringExtra("token");

        if (selectedFiles == null || selectedFiles.size() == 0) {
            finish();
            return;
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        pathView = (PathCloudView) findViewById(R.id.piv_path);
        recyclerView = (RecyclerView) findViewById(R.id.rv_file);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        operateHereButton = (TextView) findViewById(R.id.tv_operate_here);

        titleBar.setTitle(getString(R.string.move_file_to));
        operateHereButton.setText(R.string.move_to_here);
        operateHereButton.setOnClickListener(this);

        initRefreshLayout();

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(adapter = new ComnAdapter<DocumentInfo>(this).addCell(new CloudItemDelegate(this, false, token)).setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {

                if (!NetworkUtils.isConnected(context)) {
                    ToastUtils.showShort(getString(R.string.network_error));
                    return;
                }

                DocumentInfo item = adapter.getItems().get(position);
                if ("folder".equals(item.mimeType)) {
                    currentFolder = item;
                    // position indexes both the adapter items and entries, which holds because
                    // showFiles builds files in the same order as entries.
                    currentPath = ((FolderMetadata) entries.get(position)).getPathLower();
                    loadFolder(true);
                    Log.i("SRLog", "mPath: " + currentPath);
                } else {

                    // Taps on file rows only update the one-second debounce timestamp; a tap
                    // within 1000 ms of the last accepted one returns early.
                    if (System.currentTimeMillis() - lastClickTime < 1000) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                }


            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        }));


        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateFolderDialog();
            }
        });

        // A breadcrumb selection with a null file means the root, which maps to currentPath "".
        pathView.setRoots(files, pathView.getPath(), new PathCloudView.PathListener() {
            @Override
            public void onPathSelected(String id, DocumentInfo file) {
                Log.i(logTag, "onPathChanged: " + id);

                if (file == null) {
                    currentPath = "";
                } else {
                    currentPath = file.documentId;
                }


                if (!NetworkUtils.isConnected(context)) {
                    ToastUtils.showShort(getString(R.string.network_error));
                } else {
                    loadFolder(false);
                }

            }
        });

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title's back button climbs one folder and finishes only at the root.
                if (!goToParentFolder()) finish();
            }
        });

        // The first listing is of the root, because currentPath starts empty.
        loadFolder(false);
    }

    protected void showEmptyView(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_operate_here:
                operateHereButton.setEnabled(false);
                moveFiles();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back climbs one folder while not at the root; at the root, the activity finishes and the
        // event still goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && goToParentFolder()) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
