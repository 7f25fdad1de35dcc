/*
 * Lists the remote FTP servers stored in the remote manager content provider and lets the user
 * open, rename, delete or inspect them. Each provider row becomes an FTPInfo and then a
 * DocumentInfo. Its documentId "serverName:port" is later split at the last colon to form the
 * selection arguments for updates and deletes. Opening a server runs an FtpLoginTask on this
 * activity's thread pool and, on success, hands the sorted listing and remote path to the content
 * screen. The title's right button cycles the selection modes, and the bottom bar drives both the
 * mode and the floating add button's rotation. The list reloads on every resume, so rows changed
 * while the screen was away appear on return.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.FTPInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.RemoteManageDelegate;
import com.ralrilor.app.filemanager.ui.task.FtpLoginTask;
import com.ralrilor.app.filemanager.ui.provider.RemoteManagerProvider;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@LayoutId(value = R.layout.activity_remote_manage)
public class RemoteManageActivity extends SelectActivity implements BottomAction.SelectionListener, BottomActionView.ActionListener {

    private RecyclerView fileList;
    private TextView emptyView;
    private ComnAdapter<DocumentInfo> serverAdapter;
    private FloatingActionButton addButton;
    /**
     * Reused list, cleared at the start of each reload and handed to the adapter.
     */
    private ArrayList<DocumentInfo> serverList = new ArrayList<>();
    /**
     * Intent extra keys read by the content screen started from openServer.
     */
    public static String remotePathExtra = "remote_path";
    public static String documentInfoExtra = "remote_document_info";
    /**
     * Most recent login task, kept so a back press can cancel it.
     */
    private FtpLoginTask connectTask;
    /**
     * Ten core threads, at most fifteen, 2 s keep-alive. Because the queue is unbounded, tasks
     * beyond the ten core threads wait in the queue instead of starting new threads. Shut down in
     * onDestroy.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>());



    /**
     * The id joins host and port, e.g. serverName "host" and port "21" give "host:21". The mime
     * type slot carries connectMode, rootId carries the port, and summary carries the username.
     * Credentials and the other connection fields are not copied.
     */
    private DocumentInfo toDocumentInfo(FTPInfo info) {
        DocumentInfo documentInfo = new DocumentInfo();
        documentInfo.authority = "com.ralrilor.app.filemanager.remote";
        documentInfo.documentId = info.serverName + ":" + info.port;
        documentInfo.displayName = info.displayName;
        documentInfo.summary = info.username;
        documentInfo.mimeType = info.connectMode;
        documentInfo.rootId = info.port;
        documentInfo.path = info.remotePath;
        documentInfo.lastModified = info.lastModified;

        return documentInfo;
    }


    /**
     * v is the number of selected items. Any positive count rotates the button from 0 to 100
     * degrees and disables it; zero rotates it from -260 to -360 degrees and enables it again;
     * negative values change nothing. fillAfter keeps the final angle. Each change to a positive
     * count restarts the forward animation.
     */
    private void animateAddButton(int v) {
        if (v > 0) {
            RotateAnimation an = new RotateAnimation(0.0f,
                    100.0f, ConvertUtils.dp2px(76), ConvertUtils.dp2px(50));
            an.setDuration(500);
            an.setFillAfter(true);

            addButton.startAnimation(an);
            addButton.setClickable(false);
        } else if (v == 0) {
            RotateAnimation an = new RotateAnimation(-260.0f,
                    -360.0f, ConvertUtils.dp2px(76), ConvertUtils.dp2px(50));
            an.setDuration(500);
            an.setFillAfter(true);

            addButton.startAnimation(an);
            addButton.setClickable(true);
        }
    }

    private void openServer(DocumentInfo server) {
        // The task is keyed by documentId; the callback gets null on failure and a listing on
        // success.
        connectTask = new FtpLoginTask(this, server.documentId, null, new FtpLoginTask.LoginCallback() {
            @Override
            public void onResult(List<DocumentInfo> result) {
                if (result != null) {
                    // The cast requires the task to deliver an ArrayList; sorting happens before
                    // the list is copied into the intent.
                    FileHelper.sortDocumentsByType((ArrayList<DocumentInfo>) result);
                    Intent intent = new Intent(RemoteManageActivity.this, RemoteManageContentActivity.class);
                    intent.putParcelableArrayListExtra(documentInfoExtra, new ArrayList<>(result));
                    intent.putExtra(remotePathExtra, server.path);
                    startActivity(intent);
                } else {
                    ToastUtils.showShort(R.string.remote_connection_exception);
                }
            }
        });
        connectTask.executeOnExecutor(executor);
    }


    /**
     * After confirmation, each selected server's row is deleted only if a query with the same host
     * and port finds it. The list is then reloaded and the dialog dismissed, whether or not any
     * row was removed.
     */
    private void deleteServers(final List<DocumentInfo> list) {
        getDialog().showConfirmDialog(R.string.cloud_delete, new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onConfirm() {
                Cursor cursor = null;
                for (DocumentInfo info : list) {
                    String[] where = {};
                    String id = info.documentId;
                    // Splitting at the last colon keeps any earlier colons in the host part, e.g.
                    // "host:21" gives {"host", "21"}.
                    if (id.contains(":")) {
                        where = new String[]{id.substring(0, id.lastIndexOf(':')), id.substring(id.lastIndexOf(':') + 1)};
                    }

                    cursor = getContentResolver().query(RemoteManagerProvider.getContentUri(),
                            null,
                            "serverName=? and port=?",
                            where, null);

                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            getContentResolver().delete(RemoteManagerProvider.getContentUri(),
                                    "serverName=? and port=?", where);
                        }

                    }
                    FileHelper.closeCursor(cursor);
                }

                ToastUtils.showShort(R.string.delete_success);
                reloadServers();
                FileHelper.closeCursor(cursor);
                getDialog().dismiss();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * The dialog is prefilled with the display name, or with documentId when the name is empty.
     */
    private void renameServer(final DocumentInfo server) {
        String name = server.displayName;
        if (TextUtils.isEmpty(name)) {
            name = server.documentId;
        }
        getDialog().showRenameDialog(name, new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onConfirm() {
                // Read from the dialog's edit text on confirm; surrounding whitespace is dropped.
                String newName = getDialog().getEditText().getText().toString().trim();

                Cursor cursor = null;
                String[] where = {};
                String id = server.documentId;
                // Same last-colon split as deleteServers, giving the serverName and port selection
                // arguments.
                if (id.contains(":")) {
                    where = new String[]{id.substring(0, id.lastIndexOf(':')), id.substring(id.lastIndexOf(':') + 1)};
                }

                try {
                    cursor = getContentResolver().query(RemoteManagerProvider.getContentUri(),
                            null,
                            "serverName=? and port=?",
                            where, null);

                    int count = 0;
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            ContentValues values = new ContentValues();
                            values.put("lastModified", System.currentTimeMillis() / 1000);
                            values.put("displayName", newName);
                            count = getContentResolver().update(RemoteManagerProvider.getContentUri(),
                                    values, "serverName=? and port=?", where);
                        }
                    }
                    // The list is reloaded only when the update changed at least one row.
                    if (count > 0) {
                        reloadServers();
                    }
                } catch (Exception ignorable) {

                } finally {
                    FileHelper.closeCursor(cursor);
                    getDialog().dismiss();
                }
            }

            @Override
            public void onCancel() {

            }
        });

    }

    /**
     * Reads every row into serverList. The finally block pushes whatever was read to the adapter,
     * even after an exception partway through, and shows the right title button only when the list
     * is non-empty.
     */
    private void reloadServers() {
        Cursor cursor = null;
        serverList.clear();
        try {
            cursor = getContentResolver().query(RemoteManagerProvider.getContentUri(), null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FTPInfo ftpInfo = new FTPInfo();
                    ftpInfo.serverName = DocumentInfo.getCursorString(cursor, "serverName");
                    ftpInfo.port = DocumentInfo.getCursorString(cursor, "port");
                    ftpInfo.username = DocumentInfo.getCursorString(cursor, "username");
                    ftpInfo.password = DocumentInfo.getCursorString(cursor, "password");
                    ftpInfo.charset = DocumentInfo.getCursorString(cursor, "charset");
                    ftpInfo.ftpmode = DocumentInfo.getCursorString(cursor, "ftpmode");
                    ftpInfo.anonymous = DocumentInfo.getCursorString(cursor, "anonymous");
                    ftpInfo.remotePath = DocumentInfo.getCursorString(cursor, "remotePath");
                    ftpInfo.connectMode = DocumentInfo.getCursorString(cursor, "connectMode");
                    ftpInfo.ssl = DocumentInfo.getCursorString(cursor, "ssl");
                    ftpInfo.ftpsport = DocumentInfo.getCursorString(cursor, "ftpsport");
                    ftpInfo.trustmgr = DocumentInfo.getCursorString(cursor, "trustmgr");
                    ftpInfo.displayName = DocumentInfo.getCursorString(cursor, "displayName");
                    ftpInfo.lastModified = DocumentInfo.getCursorLong(cursor, "lastModified");
                    serverList.add(toDocumentInfo(ftpInfo));

                }

            }
        } catch (Exception e) {
        } finally {
            FileHelper.closeCursor(cursor);
            serverAdapter.setItems(serverList);
            newTitleBar.setRightVisiable(FileHelper.isNotEmpty(serverList));
        }
    }

    /**
     * Returns true when the back press was consumed. A running bottom task blocks it with a toast.
     * In normal mode any pending login is cancelled with interruption and false is returned, so
     * the caller finishes. In a selection mode the press only returns to normal mode.
     */
    private boolean cancelConnect() {
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
            return true;
        } else {
            if (getMode() == SelectActivity.NORMAL) {
                if (connectTask != null && !connectTask.isCancelled()) {
                    connectTask.cancel(true);
                    connectTask = null;
                }

                return false;
            } else {
                setMode(SelectActivity.NORMAL);
                return true;
            }
        }
    }

    /**
     * In selection modes, the mode becomes 2 when the list is non-empty and every item is
     * selected, otherwise 1. For example, 3 items with 3 selected gives 2, 3 items with 2 selected
     * gives 1, and 0 items gives 1.
     */
    private void refreshSelection() {
        if (getMode() != SelectActivity.NORMAL) {
            setMode(serverAdapter.getItems().size() != 0 && serverAdapter.getItems().size() == getBottomAction().getSelects().size() ? 2 : 1);
        }
        serverAdapter.notifyDataSetChanged();
    }


    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        newTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cancelConnect()) {
                    finish();
                }

            }
        });
        // Each click advances NORMAL to MANAGE, MANAGE to SELECT_ALL, and SELECT_ALL back to
        // NORMAL.
        newTitleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMode() == SelectActivity.NORMAL) {
                    setMode(SelectActivity.MANAGE);
                } else if (getMode() == SelectActivity.MANAGE) {
                    setMode(SelectActivity.SELECT_ALL);
                } else if (getMode() == SelectActivity.SELECT_ALL) {
                    setMode(SelectActivity.NORMAL);
                }
            }
        });
        newTitleBar.setTitle(getTitleText());
        newTitleBar.setRightText(R.string.select);

        addButton = (FloatingActionButton) findViewById(R.id.fab);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.startActivity(RemoteManageActivity.this, RemoteManageBuildActivity.class);
            }
        });
        fileList = (RecyclerView) findViewById(R.id.rv_file);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        fileList.setHasFixedSize(true);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        fileList.addItemDecoration(divider);
        fileList.setAdapter(serverAdapter = new ComnAdapter<DocumentInfo>(this)
                .addCell(new RemoteManageDelegate(this))
                .setListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View itemView, RecyclerView.ViewHolder vh, int position) {
                        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_SERVER_VIEWER);
                        // Items are read from the adapter at click time, so the position refers to
                        // the list as last set by reloadServers.
                        openServer(serverAdapter.getItems().get(position));
                    }

                    @Override
                    public boolean onItemLongClick(View itemView, RecyclerView.ViewHolder vh, int position) {

                        // Long presses are consumed without any action.
                        return true;
                    }
                }));

        setAdapter(serverAdapter);
    }


    @Override
    protected String getTitleText() {
        return getString(R.string.remote_manage);
    }


    @Override
    protected void onResume() {
        super.onResume();

        reloadServers();
    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued login tasks finish but rejects new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when cancelConnect returns true; otherwise the default handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (cancelConnect()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onSelectionChanged(List<DocumentInfo> selected) {
        refreshSelection();
    }

    /**
     * When visible is true, the empty view shows the remote-manage text and icon and the right
     * title button is hidden; when false, the reverse.
     */
    @Override
    protected void setRightVisible(boolean visible) {
        super.setRightVisible(visible);
        if (visible && newTitleBar != null) {
            newTitleBar.setRightVisiable(false);
        } else if (newTitleBar != null) {
            newTitleBar.setRightVisiable(true);
        }


        emptyView.setText(R.string.no_remote_manage);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_empty_remote_manage), null, null);
        emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onAction(View view, int action, List<DocumentInfo> documents) {
        // Taken before the switch for every action, so documents must hold at least one entry;
        // rename and properties act only on this first entry, while delete uses the whole list.
        DocumentInfo document = documents.get(0);
        switch (action) {
            case 6:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_SERVER_RENAME);

                // 重命名
                renameServer(document);
                return true;
            case 1:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_SERVER_DELETE);
                // 删除
                deleteServers(documents);
                return true;
            case 3:
                // 属性
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_SERVER_PROPERTY);

                getMoreMenu().bindInfo(document);
                return true;
        }

        return false;
    }

    /**
     * Normal mode clears the selection and restores the back arrow and the title as the left text.
     * Manage mode shows the selected count in the left text. Select-all mode selects every item.
     * In all three branches the right button is hidden, and the adapter is then redrawn.
     */
    @Override
    protected void refreshActions() {
        if (getMode() == SelectActivity.NORMAL) {
            getBottomAction().clearSelection();
            if (newTitleBar != null) {
                newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow)).setLeftText(newTitleBar.getTitle()).setRightText(R.string.select);
                newTitleBar.setRightVisiable(false);
            }
        } else if (getMode() == SelectActivity.MANAGE) {
            if (newTitleBar != null) {
                newTitleBar.setRightText(R.string.select_all).setLeftText(String.format(getString(R.string.selected_num), getSelectedItems().size() + "")).setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel)).setTitle(newTitleBar.getTitle());
                newTitleBar.setRightVisiable(false);
            }
        } else if (getMode() == SelectActivity.SELECT_ALL) {
            selectAllItems();
            if (newTitleBar != null) {
                newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
                newTitleBar.setRightVisiable(false);
                newTitleBar.setRightText(R.string.cancle_select_all);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected BottomAction createBottomAction() {
        // The action ids here are the ones onAction switches on.
        BottomAction bottomAction = BottomAction.create(this)
                .setActions(6, 1, 3)
                .setActionListener(this);

        // Every change in the selected count is passed to animateAddButton.
        bottomAction.getActionView().setCountChangeListener(new BottomActionView.CountChangeListener() {
            @Override
            public void onCountChanged(int count) {
                animateAddButton(getSelectedItems().size());
            }
        });

        // Selection changes reach onSelectionChanged, which recomputes the mode through
        // refreshSelection.
        bottomAction.setSelectionListener(this);

        return bottomAction.show();
    }
}
