/*
 * Lists files from storage so the user can pick some to encrypt. A path view holds the current
 * folder; loadFolder lists its non-hidden entries on a background thread, sorts them by name,
 * turns them into DocumentInfo items and posts them to the adapter only if no newer listing has
 * started. Tapping a folder pushes it onto the path view, tapping a file encrypts it at once, and
 * a long press enters the base selection mode, where the encrypt button appears once anything is
 * selected. Storage permission is requested during setup, and the current folder is reloaded on
 * resume, after a grant and after a type 3 event on the event bus.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.misc.AppSettings;
import com.ralrilor.app.filemanager.misc.ItemInfo;
import com.ralrilor.app.filemanager.misc.PermissionRequester;
import com.ralrilor.app.filemanager.misc.StorageUtils;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.RecentOtherDelegate;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptController;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.PathItemView;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own count listener to show the encrypt button, and as an action listener that
 * declines every action.
 */
@LayoutId(R.layout.activity_select_encrypt)
public class SelectEncryptActivity extends SelectActivity implements BottomActionView.CountChangeListener,
        BottomActionView.ActionListener {

    private PathItemView pathView;
    private LinearLayout contentLayout;
    private TextView emptyView;
    private FileFilter fileFilter;
    private TextView encryptButton;
    /**
     * Created on first need and shared by the encrypt button and by single-file taps.
     */
    private EncryptController encryptTask;
    /**
     * Becomes the base class's adapter through setAdapter, so adapter and fileAdapter refer to the
     * same object.
     */
    private ComnAdapter<DocumentInfo> fileAdapter;
    private PermissionDialog permissionDialog;

    @Override
    protected void initTitleBars() {
        // The base wiring runs first, so the left click listener set below replaces the base one.
        super.initTitleBars();
        // The check keeps a repeated call from registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        BottomActionView actionView = getBottomAction().getActionView();
        if (actionView != null) {
            // The bottom action view is hidden; its count changes drive the encrypt button
            // instead.
            actionView.setHidden(true);
            actionView.setCountChangeListener(this);
        }

        // Hidden files are not listed
        fileFilter = (file) -> {
            // Entries whose names start with a dot, and files that no longer exist, are left out
            // of the listing.
            if (file.exists() && !file.getName().startsWith(".")) {
                return true;
            } else
                return false;
        };

        // Finishes only when handleBackPressed returns false, which happens in NORMAL mode once
        // the path view cannot go up.
        newTitleBar.setLeftClickListener((v) -> {
            if (!handleBackPressed()) {
                finish();
            }
        });
        newTitleBar.setTvLayoutVisiable(true);
        newTitleBar.setLeftText(getTitleText());
        pathView = findViewById(R.id.piv_path);
        contentLayout = findViewById(R.id.ll_content);
        RecyclerView recyclerView = findViewById(R.id.rv_file);
        emptyView = findViewById(R.id.tv_empty);
        encryptButton = findViewById(R.id.tv_encrypt);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The long press returns true as its own result; the selection switch comes from the
        // wrapper added by setAdapter.
        recyclerView.setAdapter(fileAdapter = new ComnAdapter<DocumentInfo>(this)
                .addCell(new RecentOtherDelegate(this))
                .setListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                        openDocument((DocumentInfo) fileAdapter.getItems().get(position));
                    }

                    @Override
                    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                        return true;
                    }
                }));

        // setAdapter wraps the listener above: NORMAL-mode taps reach openDocument through an 800
        // ms throttle, and other modes toggle selection.
        setAdapter(fileAdapter);

        encryptButton.setOnClickListener((v) -> {
            if (encryptTask == null) {
                encryptTask = new EncryptController(this);
            }

            encryptTask.encryptFiles(getSelectedFiles());
        });

        // The roots are loaded before the permission check, so the path view is set up even while
        // permission is pending.
        loadSourceFiles();

        // The request is made only when storage access is missing; a grant then reloads through
        // openStorage.
        if (!PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
            requestPermissions(PermissionConstants.STORAGE);
        }
    }

    private List<DocumentInfo> getSelectedFiles() {
        BottomAction bottomAction = getBottomAction();
        return bottomAction != null ? bottomAction.getSelects() : null;
    }

    @Override
    public void onCountChanged(int count) {
        // Example: a count of 0 hides the button and a count of 1 shows it.
        encryptButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Time of the last direct encryption, used to keep at least 1000 ms between two of them.
     */
    private long lastClickTime;

    // Incremented on the UI thread for each listing; only the latest listing updates the adapter.
    private int loadGeneration;

    // Folders are opened in place; a file is encrypted directly, at most once a second
    private void openDocument(DocumentInfo info) {
        // Items with an empty path are ignored.
        if (!TextUtils.isEmpty(info.path)) {
            File file = new File(info.path);
            if (file.isDirectory()) {
                // The folder is pushed onto the path view rather than loaded here directly.
                pathView.pushPath(file.getName());
            } else {
                long currentTime = System.currentTimeMillis();
                // Example: taps at 0 ms and 500 ms encrypt only the first file; a tap at 1200 ms
                // passes again.
                if (currentTime - lastClickTime >= 1000) {
                    lastClickTime = currentTime;
                    if (encryptTask == null) {
                        encryptTask = new EncryptController(this);
                    }

                    List<DocumentInfo> cipher = new ArrayList<>();
                    cipher.add(info);
                    encryptTask.encryptFiles(cipher);
                }
            }
        }
    }

    @Override
    protected void setRightVisible(boolean empty) {
        titleBar.setRightVisiable(!empty);
        contentLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void removeItem(DocumentInfo info) {
        // The parent folder is reloaded in full instead of refreshing a single entry.
        String parent = new File(info.path).getParent();
        loadFolder(parent);
    }

    private void loadSourceFiles() {
        List data = new ArrayList<>();
        data.addAll(DApp.getAppSettings().getRoots());
        // The right button is shown only when at least one root exists. The current path is passed
        // back so that the folder currently shown can stay in place.
        titleBar.setRightVisiable(data.size() != 0);
        pathView.setRoots(data, pathView.getPath(), path -> loadFolder(path));
    }

    private void loadFolder(String path) {
        // A null or missing folder starts no listing and leaves the previous items on screen.
        if (path != null) {
            File folder = new File(path);
            if (folder.exists()) {
                // Example: a listing of A takes generation 1 and a listing of B takes generation
                // 2; if A finishes last, 1 no longer equals 2 and its items are dropped.
                final int generation = ++loadGeneration;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // listFiles returns null when the folder cannot be read, which is treated
                        // like an empty folder.
                        File[] listed = folder.listFiles(fileFilter);
                        List<File> files;
                        if (listed != null && listed.length > 0) {
                            files = Arrays.asList(listed);
                        } else {
                            files = new ArrayList<>();
                        }

                        FileHelper.sortFilesByName(files);
                        List<DocumentInfo> infos = toDocuments(files);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (generation == loadGeneration) {
                                    fileAdapter.setItems(infos);
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Returns true when the back press was consumed. While a task is running, this only shows a
     * toast. Outside NORMAL mode it returns to NORMAL. In NORMAL mode the result depends on
     * whether the path view could go up a level.
     */
    private boolean handleBackPressed() {
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
        } else {
            if (getMode() == NORMAL) {
                return pathView.popPath();
            } else {
                setMode(NORMAL);
            }
        }
        return true;
    }

    /**
     * Keeps the sorted order of files.
     */
    private List<DocumentInfo> toDocuments(List<File> files) {
        List<DocumentInfo> infos = new ArrayList<>();
        for (File file : files) {
            infos.add(toDocument(file));
        }

        return infos;
    }

    private DocumentInfo toDocument(File file) {
        // Fills only path, name, modification time and length from the file.
        DocumentInfo info = new DocumentInfo();
        info.path = file.getPath();
        info.displayName = file.getName();
        info.lastModified = file.lastModified();
        info.size = file.length();
        return info;
    }

    private void initStorage() {
        // Does nothing without storage permission; otherwise it refreshes the roots and reloads
        // the current folder.
        if (PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
            AppSettings.notifyRootsChanged(this, "com.ralrilor.app.filemanager.externalstorage.documents");
            loadFolder(pathView.getPath());
        }
    }

    private void openStorage() {
        // The roots are refreshed only when a storage provider is supported, but the folder is
        // reloaded in every case.
        if (StorageUtils.supportsStorageProvider()) {
            AppSettings.notifyRootsChanged(this, "com.ralrilor.app.filemanager.externalstorage.documents");
        }
        loadFolder(pathView.getPath());
    }
    public void requestPermissions(final String... permissions) {
        PermissionRequester.request(new PermissionUtils.FullCallback() {
            @Override public void onGranted(List<String> permissionsGranted) {
                openStorage();
            }

            @Override public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                // A dialog is shown only when every storage permission appears in the denied list,
                // or every one appears in the permanently denied list.
                boolean shouldTip = permissionsDenied.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                boolean shouldTip2 = permissionsDeniedForever.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                // The non-short-circuit | is harmless here, because both values are already
                // computed.
                if (shouldTip | shouldTip2) {
                    final PermissionDialog dialog = getPermissionDialog();
                    dialog.show(shouldTip2, new PermissionDialog.PermissionDialogListener() {
                        @Override public void onCancel() {
                            // Cancelling closes every activity, because the screen cannot work
                            // without storage access.
                            ActivityUtils.finishAllActivities();
                        }

                        @Override public void onConfirm() {
                            dialog.dismiss();
                            // Permanently denied permissions can only be granted from the app settings
                            if (shouldTip2) {
                                AppUtils.launchAppDetailsSettings();
                                ActivityUtils.finishAllActivities();
                            } else {
                                requestPermissions(PermissionConstants.STORAGE);
                            }
                        }
                    });
                }
            }
        }, permissions);
    }

    /**
     * Declining here makes the base sort button (action 12) fall back to its sort popup.
     */
    @Override
    public boolean onAction(View actionView, int action, List<DocumentInfo> files) {
        return false;
    }

    @Override
    protected void refreshActions() {
        // In NORMAL mode only newTitleBar is restyled, and the more view is not shown. The other
        // modes use the base styling.
        if (getMode() == NORMAL) {
            getBottomAction().clearSelection();
            if (newTitleBar != null) {
                newTitleBar.
                        setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow)).
                        setLeftText(newTitleBar.getTitle()).
                        setTvLayoutVisiable(true);
                newTitleBar.setRightVisiable(false);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            super.refreshActions();
        }
    }

    @Override
    protected BottomAction createBottomAction() {
        // The bottom action offers only action 13 and reports actions to this activity, which
        // declines them.
        final BottomAction bottomAction = BottomAction.create((SelectActivity) this);
        bottomAction.setActions(new int[]{13});
        bottomAction.setActionListener((BottomActionView.ActionListener) this);
        return bottomAction.show();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.select_encrypt_files);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDecryptEvent(ItemInfo itemInfo) {
        // Only type 3 items are handled: any selection mode is left, and the roots and current
        // folder are reloaded.
        if (itemInfo != null && itemInfo.getType() == 3) {
            if (getMode() != NORMAL) {
                setMode(NORMAL);
            }
            initStorage();
        }
    }

    @Override
    protected void onDestroy() {
        // Hides any encryption progress and stops event delivery once the activity is gone.
        super.onDestroy();
        if (encryptTask != null) {
            encryptTask.hideProgress();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When handleBackPressed returns false at the root, the base onKeyDown sees the back key
        // again and, through handleBack, pops a fragment or finishes.
        return (keyCode == KeyEvent.KEYCODE_BACK && handleBackPressed())
                || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The folder is reloaded on every resume, which covers returning from the app settings
        // after a permission change.
        initStorage();
    }

    /**
     * Created on first use and then reused, so repeated denials show the same dialog.
     */
    public PermissionDialog getPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = new PermissionDialog(this);
        }
        return permissionDialog;
    }
}
