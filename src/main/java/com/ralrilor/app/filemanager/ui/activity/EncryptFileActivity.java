/*
 * Shows the encrypted-file list, plus phone and SD storage cards and a grid of file-type tiles for
 * starting a new encryption. EncryptFileManager supplies the file records. loadFiles reads them on
 * the disk executor, turns them into DocumentInfo rows sorted newest first, and hands them to the
 * adapter on the UI thread. Tapping a row decrypts it with NativeScanService.viewFiles into a
 * temporary copy and opens that copy. The encrypted-path-to-temp-path map lets later taps reopen
 * the copy without decrypting again. EventBus events trigger reloads, key remapping or opening,
 * and the temporary directory is deleted when storage access is granted and when the screen is
 * destroyed.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.AppExecutors;
import com.ralrilor.app.filemanager.misc.AppSettings;
import com.ralrilor.app.filemanager.misc.ItemInfo;
import com.ralrilor.app.filemanager.misc.PermissionRequester;
import com.ralrilor.app.filemanager.misc.StorageUtils;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.EncryptFileBean;
import com.ralrilor.app.filemanager.model.RootInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.EncryptFileDelegate;
import com.ralrilor.app.filemanager.ui.adapter.delegate.GridItemFactory;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;
import com.ralrilor.app.filemanager.ui.service.NativeScanService;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.EncryptFileDialog;
import com.ralrilor.app.filemanager.view.FileActionPopup;
import com.ralrilor.app.filemanager.view.LoadingDialog;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.RoundAngleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own listener for bottom-action commands (onAction), selection changes
 * (onSelectionChanged) and sort choices (onActionSelected). Both the create popup and onAction
 * reach the same three operations: new, change password and change email.
 */
@LayoutId(value = R.layout.activity_encrypt_file)
public class EncryptFileActivity extends SelectActivity implements BottomAction.SelectionListener, BottomActionView.ActionListener, FileActionPopup.ActionListener {

    private RecyclerView fileRecycler;

    private LinearLayout emptyLayout;

    private LinearLayout addEmailLayout;

    private ComnAdapter<DocumentInfo> fileAdapter;

    private ComnAdapter<RootInfo> rootAdapter;

    private PermissionDialog permissionDialog;

    private PopupWindow createPopup;

    private FloatingActionButton addFab;

    private LoadingDialog loadingDialog;

    private RelativeLayout firstTipLayout;

    /**
     * Static, so every instance shares it, but initTitleBars overwrites it each time from the
     * manager's first-entry flag.
     */
    private static boolean showFirstTip = true;

    /**
     * Time in milliseconds of the last accepted openFile call, used to drop repeated opens within
     * one second.
     */
    private long lastOpenTime;

    // 加密文件路径 -> 解密后的临时文件路径
    private HashMap<String, String> tempDecryptPaths = new HashMap<>();

    /**
     * Set after every load. It is true when the list is empty, which hides the add-email banner.
     */
    private boolean noFiles = false;

    /**
     * Each tile's position in this list is passed as the type to openEncryptTypePage from the grid
     * click, so reordering these entries changes which type each tile opens: image is 0, audio 1,
     * documents 2, video 3.
     */
    private List<RootInfo> buildRootList() {
        List<RootInfo> roots = new ArrayList<>();
        roots.add(RootInfo.buildRootInfo(getString(R.string.image),
                R.drawable.ic_menu_image, "images_root", "com.ralrilor.app.filemanager.media.documents"));
        roots.add(RootInfo.buildRootInfo(getString(R.string.audio),
                R.drawable.ic_menu_music, "audio_all", "com.ralrilor.app.filemanager.media.documents"));
        roots.add(RootInfo.buildRootInfo(getString(R.string.storage_file),
                R.drawable.ic_menu_doc, "docs", "com.ralrilor.app.filemanager.docs.documents"));
        roots.add(RootInfo.buildRootInfo(getString(R.string.video),
                R.drawable.ic_menu_video, "video_all", "com.ralrilor.app.filemanager.media.documents"));
        return roots;
    }

    /**
     * Runs after the storage permission is granted. loadFiles(true) also deletes the temp
     * directory and blanks every cached temp path, so no row points at a decrypted copy that no
     * longer exists.
     */
    private void onStorageGranted() {

        if (StorageUtils.supportsStorageProvider()) {
            AppSettings.notifyRootsChanged(this, "com.ralrilor.app.filemanager.externalstorage.documents");
        }

        loadFiles(true);
    }

    /**
     * Creates the dialog on first use and reuses it afterwards, showing it only when it is not
     * already visible. The liveness checks keep a window from being shown on a finishing or
     * destroyed activity.
     */
    private void showLoadingDialog() {

        if (!isAlive()) {
            return;
        }

        if (null == loadingDialog) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setLoadingText(getString(R.string.loading));
        }
        if (isAlive() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        // Back (first press, not a repeat) dismisses the dialog and returns false so default
        // handling still runs. Every other key returns true and is swallowed while loading.
        // decryptAndOpen uses this dismissal as a cancel, because it then skips opening the file.
        DialogInterface.OnKeyListener keyListener = (dialog, keyCode, event) -> {
            boolean stopDefault = true;
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (isAlive() && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                stopDefault = false;
            }
            return stopDefault;
        };
        loadingDialog.setOnKeyListener(keyListener);
    }

    /**
     * Dismisses only if the dialog exists, the activity is alive and the dialog is showing, so it
     * is safe to call at any point in the lifecycle.
     */
    private void hideLoadingDialog() {
        if (null != loadingDialog && isAlive() && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 选择手机、SD卡
     */
    private void showStorageMenu() {
        // Type 4 opens StorageManageActivity for storage type 1 and type 5 for storage type 2,
        // both with operate type 1. Any other type goes to SelectEncryptTypeActivity.
        new EncryptFileDialog(this, new EncryptFileDialog.OnEncryptTypeListener() {
            @Override
            public void onEncryptTypeSelected(int type) {
                switch(type) {
                    case 4:
                        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_ENTER);
                        Intent in = new Intent(EncryptFileActivity.this, StorageManageActivity.class);
                        in.putExtra("storage_type", 1);
                        in.putExtra("operate_type", 1);
                        ActivityUtils.startActivity(in);
                        break;
                    case 5:
                        // Without writable removable storage, the user only sees a toast and
                        // nothing is opened.
                        if (FileHelper.hasWritableRemovableStorage(EncryptFileActivity.this)) {
                            Intent in2 = new Intent(EncryptFileActivity.this, StorageManageActivity.class);
                            in2.putExtra("storage_type", 2);
                            in2.putExtra("operate_type", 1);
                            ActivityUtils.startActivity(in2);
                        } else {
                            ToastUtils.showShort(R.string.no_sd_card);
                            return;
                        }
                        break;
                    default:
                        openEncryptTypePage(type);
                        break;
                }
            }
        });
    }

    /**
     * 修改电子邮件顶部显示
     */
    private void updateAddEmailView() {
        // The banner appears only when files exist and no email has been saved; an empty list
        // always hides it.
        if (noFiles) {
            addEmailLayout.setVisibility(View.GONE);
        } else {
            String email = EncryptFileManager.getInstance().getEmail();
            addEmailLayout.setVisibility(TextUtils.isEmpty(email) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 新建、修改密码、修改邮箱popup
     */
    private void showCreatePopup() {
        // A new PopupWindow is built on every call, 122dp wide and focusable. Each item leaves
        // selection mode first, then runs its action, then dismisses the popup.
        View popupView = LayoutInflater.from(this).inflate(R.layout.popupwindow_encryptfiles, null);
        TextView newText = popupView.findViewById(R.id.tv_create);
        TextView passwordText = popupView.findViewById(R.id.tv_modify_pwd);
        TextView emailText = popupView.findViewById(R.id.tv_modify_email);
        createPopup = new PopupWindow(popupView, ConvertUtils.dp2px(122), LinearLayout.LayoutParams.WRAP_CONTENT, true);
        createPopup.setTouchable(true);
        // A background drawable lets the popup close on outside touches, which older platform
        // versions require.
        createPopup.setBackgroundDrawable(new BitmapDrawable());
        newText.setOnClickListener((newTextView) -> {
            exitSelectionMode();
            // 新建：手机或者SD卡
            showStorageMenu();
            dismissCreatePopup();
        });
        passwordText.setOnClickListener((passwordTextView) -> {
            exitSelectionMode();
            // 修改密码
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_ENCRYPT_FILE_MODIFY_PWD);
            EncryptFileSettingActivity.start(this, true);
            dismissCreatePopup();
        });
        emailText.setOnClickListener((emailTextView) -> {
            exitSelectionMode();
            // 修改邮箱
            EncryptFileSetEmailActivity.start(this, false);
            dismissCreatePopup();
        });
        if (isAlive() && !createPopup.isShowing()) {
            // Anchored to the title bar at the top-right corner, offset 20dp horizontally and 60dp
            // vertically.
            createPopup.showAtLocation(titleBar, Gravity.TOP | Gravity.RIGHT, ConvertUtils.dp2px(20), ConvertUtils.dp2px(60));
        }
    }

    /**
     * Returns the screen to normal mode when a selection is active. This also shows the FAB again,
     * through the setMode override.
     */
    private void exitSelectionMode() {
        if (getMode() != SelectActivity.NORMAL) {
            setMode(SelectActivity.NORMAL);
        }
    }

    private void dismissCreatePopup() {
        if (null != createPopup && isAlive() && createPopup.isShowing()) {
            createPopup.dismiss();
        }
    }

    /**
     * Guard used before any dialog, popup or file open, because windows cannot be attached to a
     * finishing or destroyed activity.
     */
    private boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * In selection mode, sets mode 2 when the list is non-empty and every row is selected,
     * otherwise mode 1. For example, 3 rows with 3 selected gives 2, and 0 rows with 0 selected
     * gives 1. The adapter is redrawn in every case.
     */
    private void updateSelectionState() {
        if (getMode() != SelectActivity.NORMAL) {
            setMode((fileAdapter.getItems().size() != 0 &&
                    fileAdapter.getItems().size() == getBottomAction().getSelects().size())
                    ? 2 : 1);
        }
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Skips null records, records with an empty path and records whose file is no longer on disk,
     * so deleted files vanish from the list. When isRefresh is true every temp path is set blank.
     * Otherwise each row's cached temp path is looked up by its encrypted path.
     */
    private List<DocumentInfo> toDocumentInfos(List<EncryptFileBean> fileBeans, boolean isRefresh) {
        List<DocumentInfo> fileInfos = new ArrayList<>();
        if (null != fileBeans) {
            for (EncryptFileBean fileBean : fileBeans) {
                if (null != fileBean) {
                    if (!TextUtils.isEmpty(fileBean.getFilePath()) && new File(fileBean.getFilePath()).exists()) {
                        DocumentInfo fileInfo = new DocumentInfo();
                        fileInfo.path = fileBean.getFilePath();
                        fileInfo.displayName = fileBean.getFileName();
                        fileInfo.size = fileBean.getFileSize();
                        fileInfo.lastModified = fileBean.getLastModified();
                        if (isRefresh) {
                            fileInfo.tempDecryptPath = "";
                        } else {
                            // Runs on the disk executor while decryptAndOpen and onDecryptEvent
                            // write the map on the UI thread, so the read takes the same lock.
                            synchronized (tempDecryptPaths) {
                                if (tempDecryptPaths.containsKey(fileInfo.path)) {
                                    fileInfo.tempDecryptPath = tempDecryptPaths.get(fileInfo.path);
                                } else {
                                    fileInfo.tempDecryptPath = "";
                                }
                            }
                        }
                        fileInfos.add(fileInfo);
                    }
                }
            }
        }
        return fileInfos;
    }

    /**
     * Fills one storage card with its icon, title and a total/free space summary. The external
     * card opens ExternalStorageActivity only when writable removable storage exists; the phone
     * card logs an event and opens InternalStorageActivity.
     */
    private void bindStorageCard(ConstraintLayout constraintLayout, final boolean external) {
        RoundAngleImageView icon = constraintLayout.findViewById(R.id.icon_thumb);
        icon.setImageResource(external ? R.drawable.encrypt_sd : R.drawable.encrypt_phone);
        TextView title = constraintLayout.findViewById(R.id.tv_title);
        title.setText(external ? R.string.sd_card : R.string.phone);
        TextView sizeSummary = constraintLayout.findViewById(R.id.tv_size_summary);
        sizeSummary.setText(getStorageSummary(external));
        ImageView rightIcon = constraintLayout.findViewById(R.id.action_more);
        rightIcon.setImageResource(R.drawable.right_black_arrow);
        constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (external) {
                    if (FileHelper.hasWritableRemovableStorage(EncryptFileActivity.this)) {
                        ActivityUtils.startActivity(ExternalStorageActivity.class);
                    } else {
                        ToastUtils.showShort(R.string.no_sd_card);
                        return;
                    }
                } else {
                    TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_ENTER);
                    ActivityUtils.startActivity(InternalStorageActivity.class);
                }
            }
        });
    }

    /**
     * Ignores empty paths and any call within 1000 ms of the last accepted open. For example, an
     * open at 5000 ms blocks one at 5600 ms but allows one at 6100 ms. The first call always
     * passes because lastOpenTime starts at zero.
     */
    private void openFile(String path) {
        if (TextUtils.isEmpty(path) ||
                System.currentTimeMillis() - lastOpenTime < 1000) {
            return;
        }
        lastOpenTime = System.currentTimeMillis();
        File file = new File(path);
        FileHelper.openFile(this, file);
    }

    /**
     * Formats total and free bytes for the chosen storage into the storage_space string, free
     * space second.
     */
    private String getStorageSummary(boolean external) {
        final long total = FileHelper.getTotalSpace(this, external);
        final long free = FileHelper.getFreeSpace(this, external);
        return getString(R.string.storage_space,
                com.ralrilor.app.filemanager.common.utils.FileUtils.convertToHumanReadableSize(this, total),
                com.ralrilor.app.filemanager.common.utils.FileUtils.convertToHumanReadableSize(this, free));
    }

    /**
     * The type is passed to SelectEncryptTypeActivity under the encrypt_file_type extra; grid
     * positions and dialog types both arrive here.
     */
    private void openEncryptTypePage(int type) {
        Intent intent = new Intent(this, SelectEncryptTypeActivity.class);
        intent.putExtra("encrypt_file_type", type);
        ActivityUtils.startActivity(intent);
    }

    /**
     * Returns quietly for a null item, an empty path or a file missing from disk. Otherwise it
     * decrypts on the disk executor using the stored password and decrypt directory, then comes
     * back to the UI thread to cache the temp path, open it and reload.
     */
    private void decryptAndOpen(DocumentInfo item) {
        if (item == null) {
            return;
        }
        if (TextUtils.isEmpty(item.path) || !new File(item.path).exists()) {
            return;
        }
        showLoadingDialog();
        AppExecutors.diskIO.execute(() -> {
            List<String> list = new ArrayList<>();
            list.add(item.path);
            // The result map is keyed by path with a boolean success flag; the loop takes the
            // first key whose flag is true.
            Map<String, Object> resultMap = NativeScanService.viewFiles(
                    EncryptFileManager.getInstance().getPwd(), list, EncryptFileManager.getInstance().getDecryptDir());

            String path = "";
            if (null != resultMap && resultMap.size() > 0) {
                for (String key : resultMap.keySet()) {
                    if (!TextUtils.isEmpty(key)) {
                        // The unboxing cast expects every value to be a Boolean.
                        boolean value = (boolean) resultMap.get(key);
                        if (value) {
                            path = key;
                            break;
                        }
                    }
                }
            }
            final String pathKey = path;
            runOnUiThread(() -> {
                String tempPath = EncryptFileManager.getInstance().getTmpPath(pathKey);
                synchronized (tempDecryptPaths) {
                    tempDecryptPaths.put(pathKey, tempPath);
                }

                // Whether the dialog was showing is captured before hiding it. If the user pressed
                // back during decryption the dialog is already gone, so the file is not opened
                // even though decryption finished.
                boolean wasShow2 = loadingDialog != null && isAlive() && loadingDialog.isShowing();
                hideLoadingDialog();
                if (wasShow2) {
                    openFile(tempPath);
                }
                // Reloads so the tapped row picks up its cached temp path and later taps open the
                // copy directly.
                loadFiles(false);
            });
        });
    }

    /**
     * Does nothing without the storage permission; onResume relies on that before access is
     * granted. Passing true first deletes the temp directory and blanks every row's temp path.
     */
    private void loadFiles(boolean isOnStorageGranted) {
        if (!PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
            return;
        }
        AppExecutors.diskIO.execute(() -> {
            if (isOnStorageGranted) {
                EncryptFileManager.getInstance().deleteTmpDir();
            }
            List<EncryptFileBean> list = EncryptFileManager.getInstance().getEncryptFiles();
            final List<DocumentInfo> infos = new ArrayList<>();
            if (null != list) {
                infos.addAll(toDocumentInfos(list, isOnStorageGranted));
            }
            // Sorts newest first with explicit branches, so no long subtraction is narrowed to
            // int. For example, times 100, 300 and 200 become 300, 200, 100.
            Collections.sort(infos, (fileInfo, t1) -> {
                if (fileInfo.lastModified > t1.lastModified) {
                    return -1;
                } else if (fileInfo.lastModified == t1.lastModified) {
                    return 0;
                }
                return 1;
            });

            // Items go to the adapter registered with the base class through setAdapter, which is
            // fileAdapter.
            runOnUiThread(() -> {
                noFiles = (null == infos || infos.size() == 0) ? true : false;
                updateAddEmailView();
                adapter.setItems(infos);
            });
        });
    }

    /**
     * Binds the two storage cards and a four-column tile grid. The grid does not scroll
     * vertically, so it lays out inside the page as a fixed block.
     */
    private void initStorageViews() {
        ConstraintLayout phone = findViewById(R.id.cl_phone_storage);
        bindStorageCard(phone, false);

        ConstraintLayout sd = findViewById(R.id.cl_sd_storage);
        bindStorageCard(sd, true);

        RecyclerView rootRecyclerView = findViewById(R.id.rv_file_type);
        rootRecyclerView.setHasFixedSize(true);
        // Four columns put the four category tiles in a single row.
        rootRecyclerView.setLayoutManager(new GridLayoutManager(this, 4) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        rootAdapter = new ComnAdapter<>(this);
        rootAdapter.addCell(new GridItemFactory.GridItemStyle());
        rootAdapter.setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                openEncryptTypePage(position);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        rootRecyclerView.setAdapter(rootAdapter);
        rootAdapter.setItems(buildRootList());
    }

    /**
     * Performs this screen's setup. The registration check matters because EventBus refuses to
     * register the same subscriber twice.
     */
    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initStorageViews();

        fileRecycler = findViewById(R.id.rv_file);
        addEmailLayout = findViewById(R.id.ll_add_email);
        emptyLayout = findViewById(R.id.ll_empty);
        addFab = findViewById(R.id.fab);

        firstTipLayout = findViewById(R.id.rl_first_tip);
        // Reads the first-entry flag and clears it in the manager straight away, so the tip only
        // shows on the first visit.
        showFirstTip = EncryptFileManager.getInstance().isFirstIn();
        if (showFirstTip) {
            EncryptFileManager.getInstance().setFirstIn(false);
        }
        firstTipLayout.setVisibility(showFirstTip ? View.VISIBLE : View.GONE);

        // Hides the FAB while scrolling down and shows it while scrolling up, but only in normal
        // mode.
        fileRecycler.addOnScrollListener(new FabScrollListener());

        addFab.setOnClickListener((fabView) -> {
            showStorageMenu();
        });

        titleBar.setRightSubVisiable(true);
        titleBar.setRightSubClickListener((view) -> {
            showCreatePopup();
        });

        setTitle(getTitleText());

        newTitleBar.setLeftText(getTitleText());

        // 添加电子邮箱
        addEmailLayout.setOnClickListener((addEmailView) -> {
            EncryptFileSetEmailActivity.start(this, false);
        });

        fileRecycler.setHasFixedSize(true);
        fileRecycler.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        fileRecycler.addItemDecoration(decoration);
        fileAdapter = new ComnAdapter<>(this);
        fileAdapter.addCell(new EncryptFileDelegate(this));
        // A blank temp path means no decrypted copy is known yet, so the file is decrypted first;
        // otherwise the cached copy opens at once.
        fileAdapter.setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                DocumentInfo info = fileAdapter.getItems().get(position);
                if (info != null) {
                    // 判断是否已知临时路径
                    if (TextUtils.isEmpty(info.tempDecryptPath)) {
                        decryptAndOpen(info);
                    } else {
                        // 直接打开文件
                        openFile(info.tempDecryptPath);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returns true so the long press is consumed and no other long-click handling
                // follows.
                return true;
            }
        });
        fileRecycler.setAdapter(fileAdapter);
        // Registers the list adapter with the base selection logic; loadFiles pushes its rows
        // through that registration.
        setAdapter(fileAdapter);

        // Requests the permission when it is missing. The granted callback then performs the first
        // load, since loadFiles exits early until then.
        if (!PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
            requestStoragePermission(PermissionConstants.STORAGE);
        }
        // Configures two layouts: the primary row layout for the list and a secondary four-span
        // grid item layout.
        fileAdapter.setSecondaryViewType(R.layout.item_grid_normal_4);
        fileAdapter.setSpanCount(4);
        fileAdapter.setPrimaryViewType(R.layout.item_encrypt_file);
        setSortListener(this);
    }

    /**
     * Sorts the items of the registered adapter in place according to the chosen sort action.
     */
    @Override
    public void onActionSelected(int action) {
        FileHelper.sortAdapterItems(action, getAdapter());
    }

    @Override
    public void onSelectionChanged(List<DocumentInfo> documents) {
        updateSelectionState();
    }

    /**
     * true swaps the list for the empty layout and hides the title bar's text layout; false
     * restores both.
     */
    @Override
    protected void setRightVisible(boolean rightvisiable) {
        super.setRightVisible(rightvisiable);
        fileRecycler.setVisibility(rightvisiable ? View.GONE : View.VISIBLE);
        emptyLayout.setVisibility(rightvisiable ? View.VISIBLE : View.GONE);
        if (rightvisiable && null != newTitleBar) {
            newTitleBar.setTvLayoutVisiable(false);
        } else if (null != newTitleBar) {
            newTitleBar.setTvLayoutVisiable(true);
        }
    }

    /**
     * On grant it runs onStorageGranted. On denial, the dialog appears only when every storage
     * permission is in the denied or denied-forever list; a partial denial shows nothing.
     */
    public void requestStoragePermission(String... permissionGroups) {
        PermissionRequester.request(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> permissionsGranted) {
                onStorageGranted();
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                boolean deniedAll = permissionsDenied.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                boolean deniedForever = permissionsDeniedForever.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                if (deniedAll | deniedForever) {
                    // Cancel closes every activity. Confirm either opens the app's settings page
                    // and closes every activity when denial is permanent, or asks again, repeating
                    // until the user grants or cancels.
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
                                requestStoragePermission(PermissionConstants.STORAGE);
                            }
                        }
                    });
                }
            }
        }, permissionGroups);
    }

    /**
     * Codes 15, 16 and 17 match the popup's new, change-password and change-email items. Only
     * these return true; every other code returns false so the caller handles it.
     */
    @Override
    public boolean onAction(View view, int action, List<DocumentInfo> docs) {
        boolean result = false;
        switch (action) {
            case 15:
                // 新建：手机或者SD卡
                showStorageMenu();
                result = true;
                break;
            case 16:
                // 修改密码
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_ENCRYPT_FILE_MODIFY_PWD);
                EncryptFileSettingActivity.start(this, true);
                result = true;
                break;
            case 17:
                // 修改邮箱
                EncryptFileSetEmailActivity.start(this, false);
                result = true;
                break;
        }
        return result;
    }

    /**
     * Mode 0 slides the FAB back in and every other mode slides it out, so it stays hidden during
     * selection.
     */
    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        if (mode == 0) {
            showFab();
        } else {
            hideFab();
        }
    }

    /**
     * Registers this activity for both action and selection callbacks before showing the bar; the
     * listed codes set which actions the bar offers.
     */
    @Override
    protected BottomAction createBottomAction() {
        BottomAction action = BottomAction.create(this);
        action.setActions(1, 2, 9, 4, 3, 12, 13, 15, 16, 17);
        action.setActionListener(this);
        action.setSelectionListener(this);
        return action.show();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.encode_file);
    }

    /**
     * Delivered on the main thread. Type 2 leaves selection mode and reloads. Type 4 moves a
     * cached entry to a new key and reloads. Type 5 decrypts and opens the path in the title. Type
     * 6 opens the title path directly, still debounced. Any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDecryptEvent(ItemInfo info) {
        if (null != info) {
            if (info.getType() == 2) {
                if (getMode() != SelectActivity.NORMAL) {
                    setMode(SelectActivity.NORMAL);
                }

                // 加密文件列表更新
                loadFiles(false);
            } else if (info.getType() == 4) {
                // 更新加密文件路径对应的临时文件路径
                String origPath = info.getMimeType();
                String tempPath = info.getPath();
                if (!TextUtils.isEmpty(origPath) && !TextUtils.isEmpty(tempPath)) {
                    boolean has = false;
                    // A scan over the keys, checking the same condition as containsKey(origPath).
                    for (String key : tempDecryptPaths.keySet()) {
                        if (!TextUtils.equals(key, origPath)) {
                            continue;
                        }
                        has = true;
                        break;
                    }
                    if (has) {
                        synchronized (tempDecryptPaths) {
                            String path = tempDecryptPaths.get(origPath);
                            tempDecryptPaths.remove(origPath);
                            tempDecryptPaths.put(tempPath, path);
                        }
                    }
                }

                //刷新
                loadFiles(false);
            } else if (info.getType() == 5) {
                // decryptAndOpen checks the path again and ignores one that does not exist on
                // disk.
                String path = info.getTitle();
                if (!TextUtils.isEmpty(path)) {
                    DocumentInfo item = new DocumentInfo();
                    item.path = path;
                    decryptAndOpen(item);
                }
            } else if (info.getType() == 6) {
                String path = info.getTitle();
                if (!TextUtils.isEmpty(path)) {
                    openFile(path);
                }
            }
        }
    }

    /**
     * Deletes the decrypted copies on the disk executor once the screen is gone, and unregisters
     * so no event reaches the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppExecutors.diskIO.execute(() -> {
            EncryptFileManager.getInstance().deleteTmpDir();
        });

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Reloads on every return to the screen, so files encrypted or removed elsewhere show up.
     * Passing false keeps cached temp paths.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadFiles(false);
    }

    /**
     * Created on first use and reused, so repeated denials reuse the same dialog.
     */
    public PermissionDialog getPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = new PermissionDialog(this);
        }
        return permissionDialog;
    }

    /**
     * Animates the FAB back to its resting position with deceleration.
     */
    public void showFab() {
        if (addFab != null) {
            addFab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(1.0f)).start();
        }
    }

    /**
     * Slides the FAB down by the screen height minus its own height, which moves it below the
     * visible area. For example, a 1920 px screen and a 168 px FAB give 1752 px.
     */
    public void hideFab() {
        if (addFab != null) {
            int displacement = getResources().getDisplayMetrics().heightPixels;
            addFab.animate().translationY(displacement - addFab.getHeight()).setInterpolator(new AccelerateInterpolator(1.0f)).start();
        }
    }

    /**
     * Accumulates scroll only in the direction that would flip the FAB: down while it is shown, up
     * while it is hidden. It resets to zero after each flip.
     */
    private int scrollDistance;
    /**
     * Tracks whether the FAB is shown so each direction flips it only once.
     */
    private boolean fabVisible = true;

    /**
     * The threshold is checked before the current dy is added, so a flip happens on the event
     * after the distance passes the touch slop. For example, with a slop of 8 and downward steps
     * of 5, the distance is 10 after two events and the FAB hides on the third.
     */
    class FabScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (EncryptFileActivity.this.getMode() != SelectActivity.NORMAL) {
                return;
            }
            if (scrollDistance < -ViewConfiguration.getTouchSlop() && !fabVisible) {
                showFab();
                scrollDistance = 0;
                fabVisible = true;
            } else if (scrollDistance > ViewConfiguration.getTouchSlop() && fabVisible) {
                hideFab();
                scrollDistance = 0;
                fabVisible = false;
            }
            if ((dy > 0 && fabVisible) || (dy < 0 && !fabVisible)) {
                scrollDistance += dy;
            }
        }
    }
}
