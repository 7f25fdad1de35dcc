/*
 * Lets the user pick a Google Drive folder as the destination for the documents passed in the
 * intent extra "info", browse to it folder by folder, and then move the documents there. Each
 * folder listing comes from a FileListTask run on the activity's own executor for currentFolderId,
 * and loadFiles turns the result into DocumentInfo rows. The path bar gets an entry pushed when a
 * folder is entered and popped when the user goes up. currentFolderId is the state that every
 * list, create-folder and move call reads. Entering a folder sets it before the listing and
 * restores previousFolderId if that listing fails, while going up sets it only after a successful
 * listing. initTitleBars does all the setup and starts the first listing, and it finishes the
 * activity at once when the selection is empty.
 */
package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.google.android.gms.drive.DriveFolder;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.NetworkUtils;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.ComnActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.CloudContentDelegate;
import com.ralrilor.app.filemanager.view.PathCloudView;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 云端文件移动
 */
@LayoutId(value = R.layout.activity_file_operate_cloud)
public class CloudMoveActivity extends ComnActivity implements View.OnClickListener {

    private RecyclerView recyclerView;

    /**
     * Rows of the folder currently shown. loadFiles clears and refills this same list object
     * rather than replacing it, and initPath hands the same object to the path bar as its roots.
     */
    private List<DocumentInfo> documents = new ArrayList<DocumentInfo>();
    private ComnAdapter<DocumentInfo> adapter;
    private PermissionDialog newFolderDialog;
    private TextView operateHereButton;

    private TextView emptyView;
    private PathCloudView pathView;

    private SwipeRefreshLayout swipeLayout;

    /**
     * The folder row tapped last. Once its listing arrives, refreshFolder(true) pushes its display
     * name onto the path bar.
     */
    private DocumentInfo currentFolder;
    private long lastClickTime;

    private DriveFolder driveFolder = null;

    /**
     * Drive id of the folder being shown, used as the target for listings, new folders and the
     * move. When it is empty, createFolder sets no parent.
     */
    private String currentFolderId = "";

    /**
     * The value currentFolderId had before the last tap into a folder, restored if that folder's
     * listing fails.
     */
    private String previousFolderId = "";

    /**
     * The same list this instance stored in the static selectedDocuments during setup; onDestroy
     * compares the two by reference.
     */
    private List<DocumentInfo> ownSelectedDocuments;

    /**
     * Documents to move, read from the "info" extra and read again by moveFiles. Because it is
     * static, it outlives this instance and is shared by every instance of the activity.
     */
    private static List<DocumentInfo> selectedDocuments;

    private static String lastPath;

    /**
     * Runs every Drive task started here. With 10 core threads and an unbounded deque, the pool
     * never grows past 10 threads, and initTitleBars lets idle core threads time out after 2
     * seconds.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>());

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Load files to recyclerview.
     */
    private void loadFiles(FileList result){
        // Any exception is only logged. If it is thrown partway through the loop, setItems and the
        // empty-view update are skipped, so the adapter keeps the earlier rows while documents
        // holds a partial refill.
        try {
            documents.clear();
            for (File file : result.getFiles()) {
                DocumentInfo info = new DocumentInfo();
                info.displayName = file.getName();
                info.mimeType = file.getMimeType();
                // The path is the path bar's current path plus the name, so "/Photos" and "a.jpg"
                // give "/Photos/a.jpg".
                info.path = pathView.getPath()+"/"+ file.getName();
                info.documentId = file.getId();
                // A missing size becomes 1 instead of null.
                info.size = file.getSize()==null?1:file.getSize();
                if (file.getModifiedByMeTime() != null) {
                    // Drive times are in milliseconds, so dividing by 1000 stores seconds (12345
                    // ms becomes 12). Without a modified-by-me time, the current time is used
                    // instead.
                    info.lastModified = file.getModifiedByMeTime().getValue() / 1000;
                } else {
                    info.lastModified = System.currentTimeMillis() / 1000;
                }
                // fileType is 1 for the Drive folder MIME type and 0 for anything else.
                info.fileType = file.getMimeType().equals("application/vnd.google-apps.folder") ? 1 : 0;
                documents.add(info);
            }
            adapter.setItems(documents);
            setEmptyVisible(documents.size()==0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a folder named folderName inside currentFolderId and relists the current folder when
     * that succeeds. The dialog has already rejected an empty name.
     */
    private void createFolder(final String folderName){
        newFolderDialog.dismiss();
        showProgressBar();
        File meta = new File();
        meta.setName(folderName);
        meta.setMimeType("application/vnd.google-apps.folder");
        Log.i("SRLog", "currentFolderId: " + currentFolderId);
        // With an empty currentFolderId no parent is set, so Drive places the new folder in the
        // user's root.
        if (!currentFolderId.equals("")) {
            meta.setParents(Collections.singletonList(currentFolderId));
        }
        CreateFolderTask task = new CreateFolderTask(new CreateFolderTask.CreateFolderCallback() {
            @Override
            public void onSuccess() {
                // refreshFolder(false) leaves the path bar unchanged and hides the progress bar
                // shown above once the listing completes.
                refreshFolder(false);
            }

            @Override
            public void onError(Exception error) {
                hideProgressBar();
                ToastUtils.showShort(getString(R.string.create_file_failed));
            }
        });
        task.executeOnExecutor(executor, meta);
    }

    /**
     * Handling pulling down and refreshing
     */
    private void setupRefresh(){
        // Pull-to-refresh relists currentFolderId without touching the path bar or the progress
        // bar. On failure the old rows stay, and the empty view appears only if there were none.
        swipeLayout.setColorSchemeResources(R.color.defaultColor);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FileListTask task = new FileListTask(new FileListTask.FileListCallback() {
                    @Override
                    public void onFilesLoaded(FileList result) {
                        swipeLayout.setRefreshing(false);
                        loadFiles(result);
                    }

                    @Override
                    public void onError(Exception error) {
                        swipeLayout.setRefreshing(false);
                        ToastUtils.showShort(R.string.network_error);
                        setEmptyVisible(documents.size()==0);
                    }
                });
                task.executeOnExecutor(executor, currentFolderId);
            }
        });
    }

    /**
     *
     * @param calledForNav 是否更新当前目录路径
     */
    private void refreshFolder(final boolean calledForNav){
        // Lists currentFolderId. When calledForNav is true the call follows a tap into
        // currentFolder, so a successful listing pushes that folder onto the path bar. A failed
        // one sets currentFolderId back to previousFolderId so it matches the rows still shown.
        showProgressBar();
        FileListTask fileListTask = new FileListTask(new FileListTask.FileListCallback() {
            @Override
            public void onFilesLoaded(FileList result) {
                if (calledForNav&&!currentFolderId.equals("")) {
                    pathView.pushPath(currentFolder.displayName, currentFolder);
                }
                loadFiles(result);
                hideProgressBar();
            }

            @Override
            public void onError(Exception error) {
                if (calledForNav) {
                    currentFolderId = previousFolderId;
                }
                hideProgressBar();
                setEmptyVisible(documents.size()==0);
                ToastUtils.showShort(getString(R.string.network_error));
            }
        });
        fileListTask.executeOnExecutor(executor, currentFolderId);
    }

    private void initPath(){
        // Choosing a path-bar entry jumps straight to it. A null info sets an empty id, any other
        // entry sets its documentId, and the folder is relisted without pushing a new entry.
        pathView.setRoots(documents, pathView.getPath(), new PathCloudView.PathListener() {
            @Override
            public void onPathSelected(String path, DocumentInfo info) {
                if (info == null) {
                    currentFolderId = "";
                } else {
                    currentFolderId = info.documentId;
                }
                refreshFolder(false);
            }
        });
    }


    private void showNewFolderDialog(){
        // A visible progress bar means a listing, create or move is running, so the dialog is
        // refused while it shows.
        if (isProgressBarShown()) {
            ToastUtils.showShort(R.string.moving_file);
            return;
        }
        // The dialog is built once and reused, which lets createFolder dismiss it through this
        // field.
        if (newFolderDialog == null) {
            newFolderDialog = new PermissionDialog(this);
        }
        newFolderDialog.showInputDialog(new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                // Connectivity is checked before the name, so going offline with an empty name
                // shows only the network message.
                String name = newFolderDialog.getEditText().getText().toString().trim();
                boolean isnetWork = NetworkUtils.isConnected(CloudMoveActivity.this);
                if (!isnetWork) {
                    ToastUtils.showShort(getString(R.string.network_error));
                } else if (TextUtils.isEmpty(name)) {
                    ToastUtils.showShort(getString(R.string.file_unable_empty));
                } else {
                    createFolder(name);
                }
            }
        });
    }

    /**
     * Navigate up one folder.
     */
    private boolean navigateUp(){
        // Returns true when the back action is consumed. While a task runs it is always consumed,
        // and the moving message appears only while the operate button is disabled, which lasts
        // from its click until moveFiles reports back.
        if (isProgressBarShown()) {
            if (!operateHereButton.isEnabled()) {
                ToastUtils.showShort(R.string.moving_file);
            }
            return true;
        }
        if (!TextUtils.isEmpty(currentFolderId)) {
            // The parent id comes from the path bar's last entry, or stays empty when that entry
            // is null.
            DocumentInfo info = pathView.getLastDocumentInfo();
            String parentId = "";
            if (info != null) {
                parentId = info.documentId;
            }
            showProgressBar();
            final String finalParentId = parentId;
            FileListTask task = new FileListTask(new FileListTask.FileListCallback() {
                @Override
                public void onFilesLoaded(FileList result) {
                    // The path bar is popped and currentFolderId updated only after a successful
                    // listing, so a failed request leaves the user in the folder they were in.
                    pathView.popPath();
                    loadFiles(result);
                    hideProgressBar();
                    currentFolderId = finalParentId;
                }

                @Override
                public void onError(Exception error) {
                    hideProgressBar();
                    setEmptyVisible(documents.size()==0);
                    ToastUtils.showShort(getString(R.string.network_error));
                }
            });
            task.executeOnExecutor(executor, parentId);
            return true;
        }else{
            // With an empty currentFolderId there is nothing above, so back falls through to the
            // caller, which finishes the activity.
            return false;
        }
    }

    /**
     * Moves the static selection into currentFolderId. On success it sets RESULT_OK and closes the
     * activity; on failure it re-enables the button so the move can be tried again.
     */
    private void moveFiles() {
        showProgressBar();
        MoveFilesTask task = new MoveFilesTask(selectedDocuments, new MoveFilesTask.MoveFilesCallback() {
            @Override
            public void onSuccess() {
                hideProgressBar();
                ToastUtils.showShort(getString(R.string.file_move_success));
                setResult(RESULT_OK);
                operateHereButton.setEnabled(true);
                finish();
            }

            @Override
            public void onError(Exception error) {
                hideProgressBar();
                ToastUtils.showShort(getString(R.string.file_move_failed));
                operateHereButton.setEnabled(true);
            }
        });
        task.executeOnExecutor(executor, currentFolderId);
    }


    /**
     * Reads the selection, wires the title bar, refresh, list and path bar, and then starts the
     * first listing with currentFolderId still empty.
     */
    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        // Lets the pool's 10 core threads end after 2 idle seconds instead of staying alive.
        executor.allowCoreThreadTimeOut(true);
        selectedDocuments = getIntent().getParcelableArrayListExtra("info");
        ownSelectedDocuments = selectedDocuments;
        // With no documents to move there is nothing to do, so the activity finishes before any
        // view is looked up.
        if (selectedDocuments == null || selectedDocuments.size() == 0) {
            this.finish();
            return;
        }
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!navigateUp()){
                    finish();
                }
            }
        });
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewFolderDialog();
            }
        });

        emptyView = (TextView) findViewById(R.id.tv_empty);
        pathView = (PathCloudView) findViewById(R.id.piv_path);
        recyclerView = (RecyclerView) findViewById(R.id.rv_file);
        operateHereButton = (TextView) findViewById(R.id.tv_operate_here);
        titleBar.setTitle(getString(R.string.move_file_to));
        operateHereButton.setText(R.string.move_to_here);
        operateHereButton.setOnClickListener(this);

        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
        setupRefresh();

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Tapping a folder row enters it. Tapping any other row only updates lastClickTime, and
        // only when at least 1000 ms have passed since the last update.
        recyclerView.setAdapter(adapter = new ComnAdapter<DocumentInfo>(this).addCell(
                new CloudContentDelegate(null, false))
                .setListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, RecyclerView.ViewHolder vh, int pos) {
                        DocumentInfo info = adapter.getItems().get(pos);
                        Log.i("SRLog", "info.mimeType:" + info.mimeType);
                        if (info.mimeType.equals("application/vnd.google-apps.folder")) {
                            currentFolder = info;
                            // The old id is saved before switching so that refreshFolder(true) can
                            // restore it if the listing fails.
                            previousFolderId = currentFolderId;
                            currentFolderId = info.documentId;
                            Log.i("SRLog", "currentFolderId: " + currentFolderId);
                            refreshFolder(true);
                        }else{
                            if((System.currentTimeMillis()-lastClickTime)>= 1000L){
                                lastClickTime = System.currentTimeMillis();
                            }
                        }
                    }

                    @Override
                    public boolean onItemLongClick(View view, RecyclerView.ViewHolder vh, int pos) {
                        return false;
                    }
                }));
        // The first listing is started before initPath gives documents to the path bar. Both use
        // the same list object, so the rows loaded later are visible through it.
        refreshFolder(false);
        initPath();
    }

    /**
     * INVISIBLE rather than GONE keeps the empty view's space in the layout.
     */
    protected void setEmptyVisible(boolean show) {
        emptyView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_operate_here:
                // The button stays disabled while the move runs. This blocks a second move, and
                // navigateUp reads it to decide whether to show the moving message.
                operateHereButton.setEnabled(false);
                moveFiles();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The selection is cleared only while it is still this instance's, so a later instance
        // keeps its own.
        if (selectedDocuments == ownSelectedDocuments) {
            selectedDocuments = null;
        }
        lastPath = null;
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        if (key == KeyEvent.KEYCODE_BACK){
            if (navigateUp()){
                return true;
            }
        }
        return super.onKeyDown(key, event);
    }
}
