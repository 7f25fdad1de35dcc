/*
 * Browses one Google Drive folder at a time and runs file actions on it: FileListTask loads the
 * listing for currentFolderId, showFileList turns each Drive File into a DocumentInfo, and the
 * shared adapter displays it. Navigation state lives in currentFolder/currentFolderId, plus a
 * single previous pair used to roll back when a folder fails to load, while PathCloudView keeps
 * the breadcrumb that back navigation pops. Delete, move, rename, share, property and create go
 * through dialogs, then tasks started on the shared executor. After each successful change the
 * listing is reloaded and the root's lastModified is stamped through CloudProvider. tempDir holds
 * local copies made for templates, opening and sharing.
 */
package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.event.FileMoveEvent;
import com.ralrilor.app.filemanager.common.utils.AssetCopier;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.NetworkUtils;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.misc.ShareHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.CloudContentDelegate;
import com.ralrilor.app.filemanager.ui.provider.CloudProvider;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.CreateTypeDialog;
import com.ralrilor.app.filemanager.view.FileActionPopup;
import com.ralrilor.app.filemanager.view.PathCloudView;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen for a cloud folder whose layout comes from the LayoutId annotation; it acts as the bottom
 * action bar's listener through onAction and is also registered as its own sort listener, handled
 * in onActionSelected.
 */
@LayoutId(R.layout.activity_cloud_content)
public class CloudContentActivity extends SelectActivity implements BottomActionView.ActionListener, FileActionPopup.ActionListener {

    private PathCloudView pathView;
    private RecyclerView fileList;
    private TextView emptyView;//空提示
    private PermissionDialog inputDialog;
    private ComnAdapter<DocumentInfo> contentAdapter;
    /**
     * Time of the last accepted file open, in milliseconds; the item click handler ignores opens
     * within 1000 ms of it.
     */
    private long lastClickTime;
    /**
     * One list object, cleared and refilled by showFileList and handed to the adapter each time;
     * its size decides whether the empty hint shows after a failed load.
     */
    private ArrayList<DocumentInfo> documents = new ArrayList<>();
    /**
     * Starts as the "info" extra, which is the cloud root, and is replaced by the folder the user
     * enters.
     */
    private DocumentInfo currentFolder;
    /**
     * Drive id passed to every FileListTask; the empty string stands for the root, so createFolder
     * sets no parent and handleBackNavigation lets the activity finish.
     */
    private String currentFolderId = "";
    /**
     * Saved just before entering a folder so that loadFiles(true) can restore it if the load
     * fails; only one level is kept.
     */
    private DocumentInfo previousFolder;
    private String previousFolderId = "";
    /**
     * Replaced in initTitleBars by the app's external files directory; it must end with a slash
     * because callers append file names directly.
     */
    private String tempDir = "/mnt/sdcard/appfiles/temp/";
    private SwipeRefreshLayout swipeLayout;
    private CheckBox layoutSwitch;
    /**
     * With an unbounded LinkedBlockingDeque, ThreadPoolExecutor never grows past its 10 core
     * threads, so the maximum of 15 never takes effect. An 11th concurrent task waits in the
     * queue instead of getting a new thread.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2L, TimeUnit.SECONDS, new LinkedBlockingDeque());
    private final int viewType = 1;

    /**
     * Builds the screen in a fixed order: pool and temp folder first, then the root from the
     * intent, the EventBus registration and view wiring, and only when a root was passed, Drive
     * initialization and the first load.
     */
    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        // Lets even the 10 core threads exit after 2 seconds idle, so the pool holds no threads
        // while no task is queued.
        executor.allowCoreThreadTimeOut(true);
        // An app-specific external directory needs no storage permission and is removed together
        // with the app.
        tempDir = getExternalFilesDir(null) + "/temp/";
        Log.i("path", tempDir);
        java.io.File file = new java.io.File(tempDir);
        // mkdirs also creates missing parents; an existing folder is kept as it is.
        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (Exception ignored) {
            }
        }
        // May be null; in that case the block at the end skips Drive setup and no listing is ever
        // loaded.
        currentFolder = getIntent().getParcelableExtra("info");

        // Registered here and unregistered in onDestroy, so moveFileEnd receives events for the
        // activity's whole lifetime.
        EventBus.getDefault().register(this);

        // handleBackNavigation returns false only at the root in normal mode with no task running;
        // only then are the files under tempDir deleted and the activity finished.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!handleBackNavigation()) {
                    deleteRecursively(new java.io.File(tempDir));
                    finish();
                }
            }
        });
        titleBar.setRightSubVisiable(true);
        // The type picked in the dialog goes to createNewItem: 1 is a folder and 2 to 6 are
        // document templates.
        titleBar.setRightSubClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CreateTypeDialog(CloudContentActivity.this, new CreateTypeDialog.OnCreateTypeListener() {
                    @Override
                    public void onCreateTypeSelected(int type) {
                        createNewItem(type);
                    }
                });
            }
        });
        pathView = (PathCloudView) findViewById(R.id.piv_path);
        fileList = (RecyclerView) findViewById(R.id.rv_file);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        layoutSwitch = (CheckBox) findViewById(R.id.change_layout);
        // Remembers the first fully visible row, switches between list and grid through
        // toggleLayout, rebinds all items and scrolls back so the same item stays on top. The cast
        // also holds for a GridLayoutManager, since it extends LinearLayoutManager.
        layoutSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SWITCH_LAYOUT);
                if (contentAdapter != null) {
                    RecyclerView recyclerView = contentAdapter.getRecyclerView();
                    if (recyclerView != null) {
                        int firstItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

                        toggleLayout(recyclerView, true);
                        contentAdapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(firstItem);
                    }
                }
            }
        });

        setupSwipeRefresh();

        // The list's size does not depend on its content, so RecyclerView can skip re-measuring it
        // when items change.
        fileList.setHasFixedSize(true);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(this.getResources().getDrawable(R.drawable.shape_devider_file_list));

        fileList.addItemDecoration(dividerItemDecoration);
        // One cell delegate serves every row; a tap either enters a folder or opens a file.
        fileList.setAdapter(contentAdapter = new ComnAdapter<DocumentInfo>(this)
                .addCell(new CloudContentDelegate(this, true))
                .setListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, RecyclerView.ViewHolder vh, int position) {
                        // Both entering a folder and opening a file need the network, so nothing
                        // is done offline except the toast.
                        if (!NetworkUtils.isConnected(CloudContentActivity.this)) {
                            ToastUtils.showShort(getString(R.string.network_error));
                        } else {
                            DocumentInfo info = contentAdapter.getItems().get(position);
                            Log.i("SRLog", "info.mimeType:" + info.mimeType);
                            // The previous pair is saved before switching so that loadFiles(true)
                            // can undo the switch on failure and push the breadcrumb on success.
                            if ("application/vnd.google-apps.folder".equals(info.mimeType)) {
                                previousFolder = currentFolder;
                                previousFolderId = currentFolderId;
                                currentFolder = info;
                                currentFolderId = info.documentId;
                                loadFiles(true);
                                Log.i("SRLog", "currentFolderId: " + currentFolderId);
                            } else {
                                // Debounce: with a tap accepted at 5000 ms, a tap at 5600 ms gives
                                // 600 and is ignored without updating the time, while a tap at
                                // 6100 ms gives 1100 and opens the file.
                                if (System.currentTimeMillis() - lastClickTime >= 1000) {
                                    lastClickTime = System.currentTimeMillis();
                                    openFile(info);
                                }
                            }
                        }
                    }

                    @Override
                    public boolean onItemLongClick(View view, RecyclerView.ViewHolder vh, int position) {
                        // Long presses are consumed and do nothing more here.
                        return true;
                    }
                }));

        //初始化NewTitleBar
        newTitleBar.setTitle(getTitleText());
        newTitleBar.setTvMoreVisiable(true);
        newTitleBar.setTvLayoutVisiable(false);
        // Same back handling as the title bar's left button, except that tempDir is not cleared
        // before finishing.
        newTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!handleBackNavigation()) {
                    finish();
                }
            }
        });
        //设置4列网格布局样式
        contentAdapter.setSecondaryViewType(R.layout.item_grid_normal_4);
        // Four columns, matching the 4-column grid item layout set on the line above.
        contentAdapter.setSpanCount(4);
        contentAdapter.setPrimaryViewType(R.layout.item_cloud_content);
        //设置排序监听
        setSortListener(this);
        //将Adapter设置给父类
        setAdapter(contentAdapter);

        // DriveHelper gets the root's authority before the first loadFiles; false is passed
        // because the root is never pushed onto the breadcrumb.
        if (currentFolder != null) {
            //初始化 Google Drive 并加载文件列表
            DriveHelper.initialize(this, currentFolder.authority);

            loadFiles(false);

            setupPathView();
        }
    }

    /**
     * 设置底部Action
     */
    @Override
    protected BottomAction createBottomAction() {
        // Action ids 12 and 13 have no case in onAction, which returns false for them.
        BottomAction bottomAction = BottomAction.create((SelectActivity) this);
        bottomAction.setActions(7, 1, 2, 3, 4, 12, 13, 14);
        bottomAction.setActionListener((BottomActionView.ActionListener) this);
        return bottomAction.show();
    }

    /**
     * 排序回调
     */
    @Override
    public void onActionSelected(int actionId) {
        // Sorting works on the items already in the adapter; no new listing is fetched.
        FileHelper.sortAdapterItems(actionId, getAdapter());
    }

    /**
     * callers pass documents.size() == 0, so true means the folder is empty: the empty hint shows,
     * the layout switch is removed, and the title bar's right button is hidden.
     */
    @Override
    protected void setRightVisible(boolean visible) {
        titleBar.setRightVisiable(!visible); // 是否显示添加文件按钮
        emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE); // 是否显示空提示
        if (visible && layoutSwitch != null) {
            layoutSwitch.setVisibility(View.GONE); // 是否显示布局切换
        } else if (layoutSwitch != null) {
            layoutSwitch.setVisibility(View.VISIBLE); // 是否显示布局切换
        }
    }

    /**
     * 返回Title的名字
     */
    @Override
    protected String getTitleText() {
        return getString(R.string.cloud_storage);
    }

    /**
     * 点击ActionItem的监听
     */
    @Override
    public boolean onAction(View view, int actionId, List<DocumentInfo> items) {
        // Returns true for the handled ids 1, 2, 3, 4 and 7; id 14 opens the create dialog but
        // still returns false. Every action except property checks the network first, because
        // property reads only the cached DocumentInfo.
        boolean executed = false;
        switch (actionId) {
            case 1:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_DROPBOX_DELETE);
                executed = true;
                if (!NetworkUtils.isConnected(CloudContentActivity.this)) {
                    ToastUtils.showShort(getString(R.string.network_error));
                } else {
                    //删除文件
                    confirmDelete(items);
                }
                break;

            case 2:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_DROPBOX_MOVE);
                executed = true;
                if (!NetworkUtils.isConnected(CloudContentActivity.this)) {
                    ToastUtils.showShort(getString(R.string.network_error));
                } else {
                    moveFiles(items);
                }
                break;

            case 3:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_DROPBOX_PROPERTY);
                executed = true;
                // Only the first selected item is shown.
                showFileProperty(items);
                break;

            case 4:
                Log.i("SRLog", "ACTION_RENAME 重命名");
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_DROPBOX_RENAME);
                executed = true;
                if (!NetworkUtils.isConnected(CloudContentActivity.this)) {
                    ToastUtils.showShort(getString(R.string.network_error));
                } else {
                    renameFile(items);
                }
                break;

            // Sharing first downloads the selected files into tempDir and then hands the local
            // copies to ShareHelper.
            case 7:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_DROPBOX_SHARE);
                executed = true;
                if (!NetworkUtils.isConnected(CloudContentActivity.this)) {
                    ToastUtils.showShort(getString(R.string.network_error));
                } else {
                    downloadFiles(items);
                }
                break;

            case 14:
                new CreateTypeDialog(CloudContentActivity.this, new CreateTypeDialog.OnCreateTypeListener() {
                    @Override
                    public void onCreateTypeSelected(int type) {
                        createNewItem(type);
                    }
                });
                break;
        }
        return executed;
    }

    /**
     * 根据选择模式刷新标题栏和列表
     */
    @Override
    protected void refreshActions() {
        // NORMAL clears the bottom selection and restores the arrow title, MANAGE shows the
        // selected count, and SELECT_ALL selects every item and offers cancel; every mode ends by
        // rebinding so the checkboxes match.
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


    /**
     * 填充数据
     */
    private void showFileList(FileList files) {
        //转换
        try {
            // Any exception in the loop, such as a file with a null mime type, leaves documents
            // cleared or partly filled and the adapter unchanged.
            documents.clear();
            for (File file : files.getFiles()) {
                DocumentInfo documentInfo = new DocumentInfo();
                documentInfo.displayName = file.getName();
                documentInfo.mimeType = file.getMimeType();
                // The path is built from the breadcrumb text, e.g. "/Docs" and "a.txt" give
                // "/Docs/a.txt".
                documentInfo.path = pathView.getPath() + "/" + file.getName();
                documentInfo.documentId = file.getId();
                // When Drive reports no size, 1 is stored instead.
                documentInfo.size = file.getSize() == null ? 1 : file.getSize();
                if (file.getModifiedByMeTime() != null) {
                    // DateTime.getValue is in milliseconds; dividing gives seconds, the same unit
                    // used on the fallback line and in updateRootModifiedTime, e.g. 5250 ms
                    // becomes 5 s.
                    documentInfo.lastModified = file.getModifiedByMeTime().getValue() / 1000;
                } else {
                    documentInfo.lastModified = System.currentTimeMillis() / 1000;
                }
                // fileType 1 marks a folder and 0 anything else; it is based on the same Drive
                // folder mime type the click handler tests.
                documentInfo.fileType = file.getMimeType().equals("application/vnd.google-apps.folder") ? 1 : 0;
                documents.add(documentInfo);
            }
            contentAdapter.setItems(documents); // 添加文件列表
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 递归删除文件夹中的文件
     *
     * @param f 文件夹
     */
    private void deleteRecursively(java.io.File f) {
        // Walks the tree and deletes plain files only, so directories themselves remain; an
        // exception such as an unreadable directory stops the walk at that point.
        java.io.File[] subFiles;
        int j;
        try {
            if (f.isDirectory()) {
                subFiles = f.listFiles();
                for (j = 0; j < subFiles.length; j++) {
                    deleteRecursively(subFiles[j]);
                }
            } else {
                if (f.exists())
                    f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 新建文件夹
     *
     * @param name 目标文件夹名字
     */
    private void createFolder(String name) {

        // inputDialog must already exist; createNewItem creates it before any path leads here.
        inputDialog.dismiss();
        showProgressBar();

        //文件夹属性对象
        File gFile = new File();
        //文件夹名字
        gFile.setName(name);
        //类型
        gFile.setMimeType("application/vnd.google-apps.folder");

        Log.i("SRLog", "currentFolderId: " + currentFolderId);

        // The root has no id, so no parent is set and Drive places the folder in the user's root.
        if (!currentFolderId.equals("")) {
            gFile.setParents(Collections.singletonList(currentFolderId));
        }

        // On success the reload hides the progress bar once the listing arrives; on error it is
        // hidden here.
        new CreateFolderTask(new CreateFolderTask.CreateFolderCallback() {
            @Override
            public void onSuccess() {
                ToastUtils.showShort(R.string.file_add_success);
                loadFiles(false);
                updateRootModifiedTime();
            }

            @Override
            public void onError(Exception e) {
                hideProgressBar();
                ToastUtils.showShort(getString(R.string.create_file_failed));
            }
        }).executeOnExecutor(executor, gFile);
    }

    /**
     * 新建目录
     *
     * @param parent      上级目录路径
     * @param displayName 目录名字
     */
    private void createFolderInPath(String parent, String displayName) {
        // 没有网络连接，给出提示信息
        if (!NetworkUtils.isConnected(this)) {
            ToastUtils.showShort(getString(R.string.network_error));
        } else {
            // An empty name returns before createFolder, so the input dialog stays open for
            // another try.
            if (TextUtils.isEmpty(displayName)) {
                ToastUtils.showShort(getString(R.string.file_unable_empty));
                return;
            }
            createFolder(displayName);
            // Clears the reused input dialog so the next create starts with an empty field.
            inputDialog.getEditText().setText("");
        }
    }

    /**
     * 上传本地文件到当前云端目录
     */
    private void createRemoteFile(String fileName, String mimetype, String localFile) {

        inputDialog.dismiss();
        showProgressBar();

        // Arguments go in the order name, mime, local path and parent folder id; on success the
        // result is shown in the toast as the created name.
        new UploadTask(new UploadTask.UploadCallback() {
            @Override
            public void onError(Exception e) {
                hideProgressBar();
                ToastUtils.showShort(getString(R.string.create_file_failed));
            }

            @Override
            public void onSuccess(String result) {

                if (result != null) {
                    //创建成功
                    ToastUtils.showShort(String.format(getString(R.string.create_dir), result));
                    loadFiles(false);
                    updateRootModifiedTime();
                }
            }
        }).executeOnExecutor(executor, fileName, mimetype, localFile, currentFolderId);
    }

    /**
     * 新建文件
     *
     * @param parent      要创建文件的上级目录路径
     * @param assetName   资产文件
     * @param displayName 目标文件名字
     * @param mime        文件类型，如 doc
     */
    private void createDocFromTemplate(String parent, final String assetName, final String displayName, String mime) {
        // 没有网络连接，给出提示信息
        if (!NetworkUtils.isConnected(this)) {
            ToastUtils.showShort(getString(R.string.network_error));
        } else {
            // Rejects a name made of only the extension: an empty input gives ".doc", which splits
            // into "" and "doc". An input like "a.b" gives "a.b.doc", three parts, and passes.
            String[] split = displayName.split("\\.");
            if (split.length == 2 && TextUtils.isEmpty(split[0])) {
                ToastUtils.showShort(R.string.file_unable_empty);
                return;
            }
            // Deleting any stale local copy first lets isNameAvailable report the name as free, so
            // the template is copied fresh; if the name is still taken, the existing local file is
            // uploaded instead.
            new java.io.File(tempDir + displayName).delete();
            if (FileHelper.isNameAvailable(tempDir, displayName)) {
                //从资源目录复制到指定位置
                AssetCopier.getInstance().copyAssetsAsync(CloudContentActivity.this, assetName,
                        tempDir, displayName).setListener(new AssetCopier.CopyListener() {
                    @Override
                    public void onCopySuccess() {
                        // A name starting with a dot is a hidden file, so the empty hint is left
                        // as it is.
                        if (!displayName.startsWith(".")) {
                            setRightVisible(false);
                        }
                        ToastUtils.showShort(R.string.file_add_success);
                        createRemoteFile(displayName, "", tempDir + displayName);
                    }

                    @Override
                    public void onCopyFailure() {
                        ToastUtils.showShort(R.string.create_file_failed);
                    }
                });
            } else {
                createRemoteFile(displayName, "", tempDir + displayName);
            }
            inputDialog.getEditText().setText("");
        }
    }

    /**
     * 下载文件
     *
     * @param files 文件
     */
    private void downloadFiles(final List<DocumentInfo> files) {
        // Files are downloaded into tempDir; on success the local copies are shared and a cancel
        // is ignored.
        new DownloadFilesTask(this, files, new DownloadFilesTask.DownloadFilesCallback() {
            @Override
            public void onError(Exception e) {
                ToastUtils.showShort(getString(R.string.download_error));
            }

            @Override
            public void onFilesDownloaded(List<java.io.File> fileList) {
                ShareHelper.shareFiles(CloudContentActivity.this, fileList);
            }

            @Override
            public void onCancelled() {

            }
        }).executeOnExecutor(executor, tempDir);
    }

    /**
     * 找到云存储根目录的sql id,并返回
     *
     * @param rootId driver id
     * @return 找到的id,查找异常则返回0
     */
    private int findRootId(String rootId) {
        // Returns 0 when no row matches or the query throws, including a null cursor; callers
        // treat 0 as not found.
        int result = 0;
        Cursor rootCursor = null;
        try {
            //根目录uri
            rootCursor = getContentResolver().query(CloudProvider.getCloudUri(), null, null, null, null);
            // Reads every root row and stops at the first whose root_id equals the given Drive
            // root id, returning its _id column.
            while (rootCursor.moveToNext()) {
                String roots_id = DocumentInfo.getCursorString(rootCursor, "root_id");
                Log.i("SRLog", "rootId:" + roots_id);
                if (roots_id.equals(rootId)) {
                    result = rootCursor.getInt(rootCursor.getColumnIndexOrThrow("_id"));
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("SRLog", "Failed to load some roots from com.ralrilor.app.filemanager.cloud: " + e);
        } finally {
            FileHelper.closeCursor(rootCursor);
        }
        return result;
    }

    private void openFile(DocumentInfo doc) {
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_DROPBOX_VIEWER);
        // Downloads the document into tempDir and opens the local copy with FileHelper; a null
        // name from the task opens nothing.
        new DownloadDocumentTask(this, doc, new DownloadDocumentTask.DownloadDocumentCallback() {
            @Override
            public void onError(Exception e) {
                ToastUtils.showShort(getString(R.string.open_file_fail));
            }

            @Override
            public void onSuccess(String fileName) {
                if (fileName != null) {
                    java.io.File file = new java.io.File(fileName);
                    FileHelper.openFile(CloudContentActivity.this, file);
                }
            }

            @Override
            public void onCancelled() {

            }
        }).executeOnExecutor(executor, tempDir);
    }

    private void moveFiles(final List<DocumentInfo> docs) {
        Intent intent = new Intent(this, CloudMoveActivity.class);
        // Assumes the selection list is an ArrayList; request code 1 is the one onActivityResult
        // checks to reload.
        intent.putParcelableArrayListExtra("info", (ArrayList<DocumentInfo>) docs);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            //移动完成后刷新列表
            loadFiles(false);
        }
    }

    /**
     * needPush is true only when entering a folder: on success the folder is pushed onto the
     * breadcrumb, on failure the previous pair is restored and the breadcrumb is left alone.
     */
    private void loadFiles(final boolean needPush) {
        showProgressBar();
        //起一个异步任务，不阻塞UI线程
        new FileListTask(new FileListTask.FileListCallback() {
            @Override
            public void onFilesLoaded(FileList result) {

                // The root id "" is never pushed, so the breadcrumb holds only subfolders.
                if (needPush && !currentFolderId.equals("")) {
                    pathView.pushPath(currentFolder.displayName, currentFolder);
                }

                showFileList(result);
                hideProgressBar();
            }

            @Override
            public void onError(Exception e) {
                hideProgressBar();
                if (needPush) {
                    currentFolder = previousFolder;
                    currentFolderId = previousFolderId;
                }
                // documents still holds the last good listing, so the empty hint reflects what is
                // on screen.
                setRightVisible(documents.size() == 0);
                ToastUtils.showShort(getString(R.string.network_error));
            }
        }).executeOnExecutor(executor, currentFolderId);
    }

    /**
     * 创建文件SheetDialog
     */
    private void createNewItem(final int type) {
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_CREATE);
        // A visible progress bar means another operation is still running, so no new create is
        // started.
        if (isProgressBarShown()) {
            ToastUtils.showShort(R.string.moving_file);
        } else {
            // Created once and reused; createFolder and createRemoteFile dismiss this same
            // instance.
            if (inputDialog == null) {
                inputDialog = new PermissionDialog(this);
            }
            int textId;
            int messageId;
            int messageId2 = 0;

            // Type 1 uses folder titles; every other type uses file titles.
            if (type == 1) {
                textId = R.string.add_dir;
                messageId = R.string.please_input_file_name;
                messageId2 = R.string.please_input_file_name;
            } else {
                textId = R.string.add_file;
                messageId = R.string.input_file_name;
                messageId2 = R.string.input_file_name;
            }

            inputDialog.showInputDialog(textId, messageId, messageId2, new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    if (!NetworkUtils.isConnected(CloudContentActivity.this)) {
                        ToastUtils.showShort(getString(R.string.network_error));
                    } else {
                        //取消多选事件
                        if (getMode() != SelectActivity.NORMAL) {
                            setMode(SelectActivity.NORMAL);
                        }
                        //获取路径名
                        String path = pathView.getPath();
                        if (path == null) {
                            ToastUtils.showShort(R.string.create_dir_failed);
                            inputDialog.dismiss();
                        }
                        //获取输入框内容
                        String fileName = inputDialog.getEditText().getText().toString().trim();
                        // Each document type appends its extension to the typed name and copies
                        // the template asset of the same type.
                        switch (type) {
                            case 1: //文件夹
                                createFolderInPath(path, fileName);
                                break;
                            case 2: //doc
                                createDocFromTemplate(path, "templet/doc_templet.doc", fileName + ".doc", "doc");
                                break;
                            case 3: //xls
                                createDocFromTemplate(path, "templet/xls_templet.xls", fileName + ".xls", "xls");
                                break;
                            case 4: //ppt
                                createDocFromTemplate(path, "templet/ppt_templet.ppt", fileName + ".ppt", "ppt");
                                break;
                            case 5: //pdf
                                createDocFromTemplate(path, "templet/pdf_templet.pdf", fileName + ".pdf", "pdf");
                                break;
                            case 6: //txt
                                createDocFromTemplate(path, "templet/txt_templet.txt", fileName + ".txt", "txt");
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * 显示文件详情
     */
    private void showFileProperty(List<DocumentInfo> files) {
        // The property menu's action enters the item if its mime type contains "folder" and
        // otherwise downloads and opens it, using the same previous-pair saving as a tap.
        final DocumentInfo doc = files.get(0);
        // 公共dialog形式
        getMoreMenu().bindCloudInfo(doc, this, new PropertyDialog.OnPropertyActionListener() {
            @Override
            public void onAction() {
                Log.i("SRLog", "打开云盘");
                // 关闭对话框
                getDialog().dismiss();
                // 判断是不是文件夹
                if (!TextUtils.isEmpty(doc.mimeType) && doc.mimeType.contains("folder")) {
                    previousFolder = currentFolder;
                    previousFolderId = currentFolderId;
                    currentFolder = doc;
                    currentFolderId = doc.documentId;
                    loadFiles(true);
                } else {
                    openFile(doc);
                }
            }
        });
    }

    /**
     * 重命名文件
     */
    private void renameFile(final List<DocumentInfo> files) {

        final DocumentInfo document = files.get(0);
        String suffix = "";
        String name;

        // Splits at the last dot so only the extension is kept apart: "report.v2.doc" gives
        // "report.v2" and ".doc", and ".hidden" gives an empty name and ".hidden".
        if (document.displayName.contains(".")) {
            suffix = document.displayName.substring(document.displayName.lastIndexOf("."), document.displayName.length());
            name = document.displayName.substring(0, document.displayName.lastIndexOf("."));
        } else {
            name = document.displayName;
        }
        final String finalSuffix = suffix;
        // The dialog shows only the name part; the saved suffix is appended again, so the
        // extension cannot be changed.
        getDialog().showRenameDialog(name, new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                String newName = getDialog().getEditText().getText().toString().trim();

                showProgressBar();
                getDialog().dismiss();
                new UpdateFileTask(new UpdateFileTask.UpdateFileCallback() {
                    @Override
                    public void onFileUpdated(File file) {
                        ToastUtils.showShort(getString(R.string.file_rename_success));
                        loadFiles(false);
                        updateRootModifiedTime();
                    }

                    @Override
                    public void onError(Exception e) {
                        hideProgressBar();
                        ToastUtils.showShort(getString(R.string.file_rename_failed));
                    }
                }).executeOnExecutor(executor, newName + finalSuffix, document.mimeType, document.documentId);
            }

        });


    }

    /**
     * 提示框 删除文件
     */
    private void confirmDelete(final List<DocumentInfo> files) {
        PermissionDialog.PermissionDialogListener listener = new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {
                //cancel
            }

            @Override
            public void onConfirm() {
                //ok
                deleteFiles(files);
            }
        };

        // The dialog shows how many items are selected and their total size from FileHelper.
        getDialog().showDeleteDialog(files.size(), FileHelper.getTotalSize(files), listener);
    }

    /**
     * 删除文件
     *
     * @param documentInfos 文件
     */
    private void deleteFiles(List<DocumentInfo> documentInfos) {
        showProgressBar();
        getDialog().dismiss();

        // One DeleteFileTask per item runs on the pool, so with three items each success triggers
        // its own toast, reload and root timestamp update.
        for (DocumentInfo doc : documentInfos) {
            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public void onSuccess() {
                    ToastUtils.showShort(R.string.delete_success);
                    loadFiles(false);
                    updateRootModifiedTime();
                }

                @Override
                public void onError(Exception e) {
                    // The first failure hides the progress bar even if other deletes are still
                    // running.
                    hideProgressBar();
                    ToastUtils.showShort(getString(R.string.file_delete_failed));
                }
            }).executeOnExecutor(executor, doc.documentId);
        }
    }

    private void setupSwipeRefresh() {
        swipeLayout.setColorSchemeResources(R.color.defaultColor);
        // Reloads the current folder without the progress bar or the breadcrumb; the spinner stops
        // on both outcomes.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                new FileListTask(new FileListTask.FileListCallback() {
                    @Override
                    public void onFilesLoaded(FileList files) {
                        swipeLayout.setRefreshing(false);
                        showFileList(files);
                    }

                    @Override
                    public void onError(Exception exception) {
                        swipeLayout.setRefreshing(false);
                        ToastUtils.showShort(R.string.network_error);
                        setRightVisible(documents.size() == 0);
                    }
                }).executeOnExecutor(executor, currentFolderId);
            }
        });
    }

    private void setupPathView() {
        // Tapping a breadcrumb entry sets the folder id, or the root's "" when the entry carries
        // no document, and reloads if online.
        pathView.setRoots(documents, pathView.getPath(), new PathCloudView.PathListener() {
            @Override
            public void onPathSelected(String path, DocumentInfo document) {

                if (document == null) {
                    currentFolderId = "";
                } else {
                    currentFolderId = document.documentId;
                }

                if (!NetworkUtils.isConnected(CloudContentActivity.this)) {
                    ToastUtils.showShort(getString(R.string.network_error));
                } else {
                    loadFiles(false);
                }
            }
        });

    }

    /**
     * Returns true when the back press was consumed. A running bottom-bar task blocks navigation,
     * select mode is left first, and only at the root does it return false so the caller can
     * finish.
     */
    private boolean handleBackNavigation() {
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
        } else if (getMode() != SelectActivity.NORMAL) {
            setMode(SelectActivity.NORMAL);
        } else if (TextUtils.isEmpty(currentFolderId)) {
            //finish当前activity
            return false;
        } else {
            // The breadcrumb's last entry is the parent to go back to; null means the parent is
            // the root.
            DocumentInfo document = pathView.getLastDocumentInfo();

            final String targetId;

            if (document == null) {
                targetId = "";
            } else {
                targetId = document.documentId;
            }

            showProgressBar();
            // The breadcrumb is popped and the id switched only after the parent's listing loads,
            // so a failed load leaves the user in the current folder.
            new FileListTask(new FileListTask.FileListCallback() {
                @Override
                public void onFilesLoaded(FileList files) {
                    hideProgressBar();
                    pathView.popPath();
                    currentFolderId = targetId;
                    showFileList(files);
                }

                @Override
                public void onError(Exception exception) {
                    hideProgressBar();
                    setRightVisible(documents.size() == 0);
                    ToastUtils.showShort(R.string.network_error);
                }
            }).executeOnExecutor(executor, targetId);
        }

        return true;
    }

    /**
     * 更新数据库中根目录的修改时间
     */
    private void updateRootModifiedTime() {
        ContentValues values = new ContentValues();
        values.put("lastModified", System.currentTimeMillis() / 1000);

        // The root comes from the intent, not from currentFolder, which changes as the user
        // navigates.
        DocumentInfo root = getIntent().getParcelableExtra("info");
        int rootSqlId = findRootId(root.rootId); // rootId 是云端的id
        if (rootSqlId != 0) {
            // 更新数据库最新的修改时间
            int i = getContentResolver().update(ContentUris.withAppendedId(CloudProvider.getContentUri(), rootSqlId), values, "root_id=?", new String[]{root.rootId});
            if (i > 0) {
                Log.i("SRLog", "成功修改最后时间");
            }
        }
    }

    /**
     * Runs on the main thread, so the inherited adapter can be rebound straight away after a move.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void moveFileEnd(FileMoveEvent fme) {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A consumed back press stops here; otherwise the activity finishes without clearing tempDir,
     * unlike the title bar's left button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (handleBackNavigation()) {
                return true;
            }
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Log.i("SRLog", "finish");
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
