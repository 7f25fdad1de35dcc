/*
 * Lets the user browse device storage, either as two pager tabs (phone and removable card) when a
 * writable removable volume exists, or as one StorageFragment placed in a container. The activity
 * holds no listing of its own: it finds the visible StorageFragment through the tag on the current
 * adapter's RecyclerView and drives it through navigateTo and its navigator's path. Bottom-bar
 * actions arrive in onAction. Creating an entry runs through a type dialog, a name dialog and an
 * SD-card check, which may start an authorization activity and retry, then makes a directory or
 * copies an asset template. Move and decrypt events, a permission grant and onResume all reload
 * the visible path; EventBus registration starts in initTitleBars and ends in onDestroy.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.event.FileMoveEvent;
import com.ralrilor.app.filemanager.common.utils.AssetCopier;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileOperationUtils;
import com.ralrilor.app.filemanager.common.utils.SdCardFileUtils;
import com.ralrilor.app.filemanager.misc.AppSettings;
import com.ralrilor.app.filemanager.misc.ItemInfo;
import com.ralrilor.app.filemanager.misc.PermissionRequester;
import com.ralrilor.app.filemanager.misc.StorageUtils;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.PagerIndicatorFragmentAdapter;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptController;
import com.ralrilor.app.filemanager.ui.fragment.BaseFragment;
import com.ralrilor.app.filemanager.ui.fragment.StorageFragment;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.ComnPagerIndicator;
import com.ralrilor.app.filemanager.view.CreateTypeDialog;
import com.ralrilor.app.filemanager.view.FileActionPopup;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Builds on SelectActivity, whose mode (NORMAL, MANAGE, SELECT_ALL), current adapter and selected
 * items are used throughout. The activity itself is the listener for the save button, selection
 * changes, bottom-bar actions and popup actions.
 */
@LayoutId(value = R.layout.activity_storage_manage)
public class StorageManageActivity extends SelectActivity implements View.OnClickListener,
        BottomAction.SelectionListener, BottomActionView.ActionListener, FileActionPopup.ActionListener {

    /**
     * Created lazily by getPermissionDialog and reused for every denial prompt.
     */
    private PermissionDialog permissionDialog;
    /**
     * Name-entry dialog, created on the first showCreateDialog call and reused. createItem,
     * createEntry and createFromTemplate dereference it, so they are only reached after that
     * dialog was shown.
     */
    private PermissionDialog inputDialog;
    /**
     * Stays null when no writable removable storage was found. moveFileEnd uses that null to
     * choose between refreshing both tabs and refreshing only the current fragment.
     */
    private ViewPager viewPager;
    private PagerIndicatorFragmentAdapter pagerAdapter;
    /**
     * Button that encrypts the selection. It is bound and disabled in every layout, but only made
     * visible when operateType is 1. onSelectionChanged and onDecryptEvent toggle its enabled
     * state and background.
     */
    public TextView saveView;
    /**
     * Read from the "operate_type" intent extra. A value of 1 hides the bottom action bar and
     * shows the save button instead.
     */
    public int operateType = 0;
    /**
     * Read from the "storage_type" extra. With the pager layout, 1 makes sure page 0 is wired and
     * 2 switches to page 1.
     */
    private int storageType;

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        // Adds the encrypt entry to the bottom action view's popup menu.
        getBottomAction().getActionView().setShowEncryptInPop(true);
        // Registers for FileMoveEvent and ItemInfo events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // Routes sort choices to onActionSelected.
        setSortListener(this);
        initViews();
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result means there is nothing left to go back to. Only then is Glide's
                // memory cache cleared and the activity finished.
                if (!handleBackPress()) {
                    GlideUtils.getGlide(StorageManageActivity.this).clearMemory();
                    finish();
                }
            }
        });
        // Storage permission is checked after the views exist, so a grant can reload the list
        // through refreshContent.
        setTitle(getTitleText());

        if (!PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
            requestStoragePermission(PermissionConstants.STORAGE);
        }
    }

    /**
     * Chooses the layout from the intent extras and the storage state. It inflates one of two
     * ViewStubs: vs_app holds an indicator and a two-page ViewPager, and vs_other holds a
     * container for a single phone-storage fragment.
     */
    private void initViews() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            storageType = bundle.getInt("storage_type");
            operateType = bundle.getInt("operate_type");
        }
        // The save button is bound before the operateType check, so onSelectionChanged can touch
        // it in every mode.
        saveView = (TextView) findViewById(R.id.tv_save);
        saveView.setEnabled(false);
        saveView.setOnClickListener(this);
        if (operateType == 1) {
            getBottomAction().getActionView().setHidden(true);
            saveView = (TextView) findViewById(R.id.tv_save);
            saveView.setVisibility(View.VISIBLE);
            saveView.setEnabled(false);
            saveView.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_e0));
            saveView.setOnClickListener(this);
        }
        // Both tabs are only shown when a removable volume is writable; otherwise the layout falls
        // back to the single-fragment container.
        if (FileHelper.hasWritableRemovableStorage(this)) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.vs_app);
            View view = viewStub.inflate();
            ComnPagerIndicator pagerIndicator = (ComnPagerIndicator) view.findViewById(R.id.pager_indicator);
            viewPager = (ViewPager) view.findViewById(R.id.vp_pager);
            pagerAdapter = new PagerIndicatorFragmentAdapter(getSupportFragmentManager(), getPagerItems());
            viewPager.setAdapter(pagerAdapter);
            pagerIndicator.setViewPager(viewPager);
            final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Each page change points the activity's adapter at the page's own list.
                    // Selection, sorting and getCurrentFragment all go through that adapter, so
                    // they follow the visible tab. If the fragment has no adapter yet, the
                    // previous one is kept.
                    StorageFragment currentFragment = (StorageFragment) pagerAdapter.getFragment(i);
                    ComnAdapter<DocumentInfo> adapter = currentFragment.getAdapter();
                    if (adapter != null) {
                        setAdapter(adapter);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            };
            viewPager.addOnPageChangeListener(listener);
            // ViewPager calls onPageSelected only on a change, not for the page it starts on. For
            // storageType 1, the listener is therefore called by hand for page 0, posted so the
            // adapter has created its fragments first.
            if (storageType == 1) {
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        int currentItem = viewPager.getCurrentItem();
                        if (currentItem == 0) {
                            listener.onPageSelected(0);
                        }
                    }
                });
            } else if (storageType == 2) {
                // Switching to page 1 fires onPageSelected(1) through the listener, so no manual
                // call is needed here.
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(1, true);
                    }
                }, 0);
            }
        } else {
            ViewStub viewStub = (ViewStub) findViewById(R.id.vs_other);
            viewStub.inflate();
            // A fragment transaction is skipped if the activity is already finishing.
            if (!isFinishing()) {
                showFragment(StorageFragment.newInstance(1));
            }
        }
    }

    /**
     * Replaces whatever is in fl_container and pushes the change onto the back stack. Slide
     * animations are set only when the back stack is already non-empty, so the first fragment
     * appears without one. commitAllowingStateLoss lets the commit run after state is saved, and
     * any exception it throws is swallowed, so a failed commit leaves the old content in place.
     */
    public void showFragment(StorageFragment fragment) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        if (supportFragmentManager.getBackStackEntryCount() > 0) {
            transaction.setCustomAnimations(R.anim.anim_enter_right_to_left, R.anim.anim_exit_right_to_left, R.anim.anim_enter_left_to_right, R.anim.anim_exit_left_to_right);
        }
        transaction.replace(R.id.fl_container, fragment).addToBackStack(null);
        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void showDeleteResult(ArrayList<DocumentInfo> fileOperationResult, long result) {
        super.showDeleteResult(fileOperationResult, result);
    } 
  
    /**
     * Runs after storage permission is granted. It refreshes the document-provider roots where
     * storage providers are supported, then reloads the current fragment at its own path so the
     * newly readable files appear.
     */
    private void refreshContent() {

        if (StorageUtils.supportsStorageProvider()) {
            AppSettings.notifyRootsChanged(this, "com.ralrilor.app.filemanager.externalstorage.documents");
        }
        StorageFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.navigateTo(currentFragment.navigator.getPath());
        }
    }

    /**
     * Returns the StorageFragment stored as the tag of the active adapter's RecyclerView. The cast
     * requires that tag to be a StorageFragment. Returns null while no adapter or RecyclerView is
     * set, for example before the first page has been wired.
     */
    private StorageFragment getCurrentFragment() {
        if (getAdapter() != null && getAdapter().getRecyclerView() != null) {
            return (StorageFragment) getAdapter().getRecyclerView().getTag();
        } else {
            return null;
        }
    }

    /**
     * Builds the list entry that is added after a creation succeeds. fileType is 1 for a directory
     * and 0 otherwise. The size comes from File.length(), whose value is unspecified for
     * directories.
     */
    private DocumentInfo buildDocumentInfo(File file) {
        DocumentInfo documentInfo = new DocumentInfo();
        if (file.isDirectory()) {
            documentInfo.fileType = 1;
        } else {
            documentInfo.fileType = 0;
        }
        documentInfo.path = file.getPath();
        documentInfo.displayName = file.getName();

        documentInfo.lastModified = file.lastModified();

        documentInfo.size = file.length();
        return documentInfo;
    }

    /**
     * Creates a directory named name inside dirPath. Nothing happens when isValidNewName rejects
     * the name, and the dialog then stays open. Check code 2 stores a callback in
     * SDCardAuthActivity's static field and starts that activity; onAuthorized calls this method
     * again with the same arguments, so creation resumes after access is granted. Codes 0 and 1
     * create the directory at once. Any other code does nothing and leaves the dialog open.
     */
    private void createEntry(final String dirPath, final String name) {
        if (FileHelper.isValidNewName(dirPath, name)) {
            File newFile = new File(dirPath, name);
            int code = SdCardFileUtils.checkSdCardAccess(newFile.getParentFile(), this);
            if (code == 2) {
                Intent intent = new Intent(this, SDCardAuthActivity.class);
                SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {

                    @Override
                    public void onAuthorized() {
                        Log.i("auth", "onSuccess");
                        createEntry(dirPath, name);
                    }

                    @Override
                    public void onCancelled() {
                    }
                };
                startActivity(intent);
            } else if (code == 1 || code == 0) {
                boolean result = FileOperationUtils.createDirectory(newFile, this);
                if (result) {
                    // Names starting with "." are created but not added to the list. For example
                    // "notes" is inserted and re-sorted, while ".cache" only shows the success
                    // toast.
                    if (!name.startsWith(".")) {
                        getAdapter().addItem(buildDocumentInfo(newFile));
                        FileHelper.sortAdapterByCurrentOrder(getAdapter());
                        // Passing false shows the list and hides the empty view, which matters
                        // when this is the folder's first entry.
                        setRightVisible(false);
                    }
                    ToastUtils.showShort(R.string.file_add_success);
                    inputDialog.getEditText().setText("");
                } else {
                    ToastUtils.showShort(R.string.create_dir_failed);
                }
                // After an attempt with code 0 or 1, the input is cleared and the dialog closed
                // whether or not creation succeeded.
                inputDialog.getEditText().setText("");
                inputDialog.dismiss();
            }
        }
    }

  
    /**
     * Creates fileName in dirPath by copying the asset at templatePath. It follows the same
     * access-check and retry flow as createEntry, and reports the result through the copy
     * listener.
     */
    private void createFromTemplate(final String dirPath, final String templatePath, final String fileName) {
        // Rejects a name that is only an extension. Empty input with type 2 becomes ".doc", which
        // splits into ["", "doc"]: the length is 2 and the first part is empty, so the empty-name
        // toast is shown. "a.b.doc" splits into three parts and skips this check.
        String[] strs = fileName.split("\\.");
        if (strs.length == 2 && TextUtils.isEmpty(strs[0])) {
            ToastUtils.showShort(R.string.file_unable_empty);
        } else if (FileHelper.isValidNewName(dirPath, fileName)) {
            if (FileHelper.isValidNewName(dirPath, fileName)) {
                File newFile = new File(dirPath, fileName);
                int code = SdCardFileUtils.checkSdCardAccess(newFile.getParentFile(), this);
                if (code == 2) {
                    Intent intent = new Intent(this, SDCardAuthActivity.class);
                    SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {

                        @Override
                        public void onAuthorized() {
                            Log.i("auth", "onSuccess");
                            createFromTemplate(dirPath, templatePath, fileName);
                        }

                        @Override
                        public void onCancelled() {
                        }
                    };
                    startActivity(intent);
                } else if (code == 1 || code == 0) {
                    // The copy runs asynchronously. The list is only updated in onCopySuccess,
                    // using the same hidden-name rule as createEntry.
                    AssetCopier.getInstance().copyAssetsAsync(this, templatePath, dirPath, fileName).setListener(new AssetCopier.CopyListener() {
                        @Override
                        public void onCopySuccess() {
                            final File newItem = new File(dirPath, fileName);
                            if (!fileName.startsWith(".")) {
                                getAdapter().addItem(buildDocumentInfo(newItem));
                                FileHelper.sortAdapterByCurrentOrder(getAdapter());
                                setRightVisible(false);
                            }
                            ToastUtils.showShort(R.string.file_add_success);
                        }

                        @Override
                        public void onCopyFailure() {
                            ToastUtils.showShort(R.string.create_file_failed);
                        }
                    });
                    // The dialog is cleared and closed right after the copy starts, before its
                    // outcome is known.
                    inputDialog.getEditText().setText("");
                    inputDialog.dismiss();
                }
            }
        }
    }

    /**
     * While the progress bar is shown, creation is refused with a toast. Otherwise the shared
     * input dialog is opened, with the directory title for type 1 and the file title for every
     * other type; confirming calls createItem with the same type.
     */
    private void showCreateDialog(final int type) {
        if (isProgressBarShown()) {
            ToastUtils.showShort(R.string.moving_file);
        } else {
            if (inputDialog == null) {
                inputDialog = new PermissionDialog(this);
            }
            int title = R.string.add_dir;
            int hint = R.string.please_input_file_name;
            int desc = R.string.please_input_file_name;
            if (type != 1) {
                title = R.string.add_file;
                hint = R.string.input_file_name;
                desc = R.string.input_file_name;
            }
            inputDialog.showInputDialog(title, desc, hint, new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    createItem(type);
                }
            });
        }
    }

    /**
     * Creates in the current fragment's directory. If no fragment is visible, it shows the failure
     * toast and closes the dialog. The entered name is trimmed. Type 1 and any unlisted type
     * create a directory. Types 2 to 6 append an extension and copy the matching template; for
     * example, type 4 with "deck" copies templet/ppt_templet.ppt to deck.ppt.
     */
    private void createItem(final int type) {
        StorageFragment currentFragment = getCurrentFragment();
        String dirPath = null;
        if (currentFragment != null) {
            dirPath = currentFragment.navigator.getPath();
        }
        if (dirPath == null) {
            ToastUtils.showShort(R.string.create_dir_failed);
            inputDialog.dismiss();
            return;
        }
        String name = inputDialog.getEditText().getText().toString().trim();
        switch (type) {
            case 1:
                createEntry(dirPath, name);
                break;
            case 2:
                String docTemplate = "templet/doc_templet.doc";
                createFromTemplate(dirPath, docTemplate, name + ".doc");
                break;
            case 3:
                String xlsTemplate = "templet/xls_templet.xls";
                createFromTemplate(dirPath, xlsTemplate, name + ".xls");
                break;
            case 4:
                String pptTemplate = "templet/ppt_templet.ppt";
                createFromTemplate(dirPath, pptTemplate, name + ".ppt");
                break;
            case 5:
                String pdfTemplate = "templet/pdf_templet.pdf";
                createFromTemplate(dirPath, pdfTemplate, name + ".pdf");
                break;
            case 6:
                String txtTemplate = "templet/txt_templet.txt";
                createFromTemplate(dirPath, txtTemplate, name + ".txt");
                break;
            default:
                createEntry(dirPath, name);
                break;
        }
    }

    /**
     * Returns true when the back press was consumed and false when the activity should close.
     * Order matters: a running bottom-bar task blocks back with a toast, then a non-NORMAL mode is
     * reset to NORMAL, and only then does the fragment's navigator step up a folder. Its goBack
     * result decides whether the activity finishes. With no current fragment the press still
     * counts as consumed.
     */
    private boolean handleBackPress() {
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
            return true;
        }
        if (getMode() != SelectActivity.NORMAL) {
            setMode(SelectActivity.NORMAL);
            return true;
        } else {
            StorageFragment currentFragment = getCurrentFragment();
            if (currentFragment != null) {
                return currentFragment.navigator.goBack();

            }
        }
        return true;
    }

    /**
     * Sorts the current adapter's items by the chosen order; it reaches here through
     * setSortListener.
     */
    @Override
    public void onActionSelected(int orderBy) {
        FileHelper.sortAdapterItems(orderBy, getAdapter());
    }


    /**
     * Instead of removing a single row, reloads the current fragment at the removed item's parent
     * directory.
     */
    @Override
    public void removeItem(DocumentInfo info) {
        StorageFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.navigateTo(new File(info.path).getParent());
        }
    }

 
    /**
     * Asks for the given permissions through PermissionRequester. A grant reloads the content. A
     * denial only shows the dialog when the whole storage group is in the denied or the
     * denied-forever list. Cancelling the dialog finishes all activities. Confirming either opens
     * the app's settings page and finishes all activities (denied forever), or calls this method
     * again, so the user is asked until they grant or give up.
     */
    public void requestStoragePermission(String... permissions) {
        PermissionUtils.FullCallback callback = new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> permissionsGranted) {
                refreshContent();
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                boolean deniedCurr = permissionsDenied.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                final boolean deniedNever = permissionsDeniedForever.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                boolean denied = deniedCurr | deniedNever;
                if (denied) {
                    getPermissionDialog().show(deniedNever, new PermissionDialog.PermissionDialogListener() {
                        @Override
                        public void onCancel() {
                            //finish and exit
                            ActivityUtils.finishAllActivities();
                        }

                        @Override
                        public void onConfirm() {
                            getPermissionDialog().dismiss();
                            if (deniedNever) {
                                AppUtils.launchAppDetailsSettings();
                                ActivityUtils.finishAllActivities();
                            } else {
                                requestStoragePermission(PermissionConstants.STORAGE);
                            }
                        }
                    });
                }
            }
        };
        PermissionRequester.request(callback, permissions);
    }

    public PermissionDialog getPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = new PermissionDialog(this);
        }
        return permissionDialog;
    }

    /**
     * Handles bottom-bar and popup actions on the given files. Analytics pick the SD-card or
     * internal event by where the first file lives. Returns true for an empty list and for action
     * 3 when that file has a path; every other case returns false after its side effect.
     */
    @Override
    public boolean onAction(View parent, int action, List<DocumentInfo> files) {
        if (files.size() == 0) {
            return true;
        }
        switch (action) {
            case 3:
                if (FileOperationUtils.isOnSdCard(new File(files.get(0).path), this)) {
                    TrackerHub.getInstance().notifyEvent(
                        EventPosition.POSITION_SDCARD_STORAGE_PROPERTY);
                } else {
                    TrackerHub.getInstance().notifyEvent(
                        EventPosition.POSITION_INTERNAL_STORAGE_PROPERTY);
                }
                // Action 3 binds the first file to the more menu. The menu's action callback
                // reloads the current fragment at the file's own path.
                final DocumentInfo info = files.get(0);
                if (info == null || info.path == null) {
                    return false;
                }
                getMoreMenu().bindFile(info, new PropertyDialog.OnPropertyActionListener() {
                    @Override
                    public void onAction() {
                        StorageFragment fragment = getCurrentFragment();
                        if(fragment != null){
                            fragment.navigateTo(info.path);
                        }
                    }
                });
                return true;
            case 14:
                // Action 14 ignores the files and opens the type chooser; a choice leads to
                // showCreateDialog.
                new CreateTypeDialog(this, new CreateTypeDialog.OnCreateTypeListener() {
                    @Override
                    public void onCreateTypeSelected(int type) {
                        showCreateDialog(type);
                    }
                });
                return false;
            case 4:
                if (FileOperationUtils.isOnSdCard(new File(files.get(0).path), this)) {
                    TrackerHub.getInstance().notifyEvent(
                        EventPosition.POSITION_SDCARD_STORAGE_RENAME);
                } else {
                    TrackerHub.getInstance().notifyEvent(
                        EventPosition.POSITION_INTERNAL_STORAGE_RENAME);
                }
                return false;
            case 21:
                if (FileOperationUtils.isOnSdCard(new File(files.get(0).path), this)) {
                    TrackerHub.getInstance().notifyEvent(
                        EventPosition.POSITION_SDCARD_STORAGE_COPY);
                } else {
                    TrackerHub.getInstance().notifyEvent(
                        EventPosition.POSITION_INTERNAL_STORAGE_COPY);
                }
                return false;
            case 0:
                if (FileOperationUtils.isOnSdCard(new File(files.get(0).path), this)) {
                    TrackerHub.getInstance().notifyEvent(
                        EventPosition.POSITION_SDCARD_STORAGE_SHARE);
                } else {
                    TrackerHub.getInstance().notifyEvent(
                        EventPosition.POSITION_INTERNAL_STORAGE_SHARE);
                }
                return false;
            case 2:
                if (FileOperationUtils.isOnSdCard(new File(files.get(0).path), this)) {
                    TrackerHub.getInstance().notifyEvent(
                        EventPosition.POSITION_SDCARD_STORAGE_MOVE);
                } else {
                    TrackerHub.getInstance().notifyEvent(
                        EventPosition.POSITION_INTERNAL_STORAGE_MOVE);
                }
                return false;
            case 1:
                if (FileOperationUtils.isOnSdCard(new File(files.get(0).path), this)) {
                    TrackerHub.getInstance().notifyEvent(
                        EventPosition.POSITION_SDCARD_STORAGE_DELETE);
                } else {
                    TrackerHub.getInstance().notifyEvent(
                        EventPosition.POSITION_INTERNAL_STORAGE_DELETE);
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Updates the title bar for the current selection mode, then redraws the adapter so rows show
     * the mode. NORMAL clears the selection and restores the back arrow. MANAGE shows the selected
     * count and a select-all label. SELECT_ALL selects every item and swaps the label to cancel.
     */
    @Override
    protected void refreshActions() {
        if (getMode() == SelectActivity.NORMAL) {
            getBottomAction().clearSelection();
            if(null != titleBar){
                titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow)).setTitle(titleBar.getTitle());
                titleBar.setRightVisiable(false);
            }
        } else if (getMode() == SelectActivity.MANAGE) {
            if(null != titleBar) {
                titleBar.setRightText(R.string.select_all).setTitle(String.format(getString(R.string.selected_num), getSelectedItems().size() + "")).setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel)).setTitle(titleBar.getTitle());
                titleBar.setRightSubVisiable(false);
            }
        } else if (getMode() == SelectActivity.SELECT_ALL) {
            selectAllItems();
            if(null != titleBar) {
                titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
                titleBar.setRightSubVisiable(false);
                titleBar.setRightText(R.string.cancle_select_all);
            }
        }
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Handles FileMoveEvent on the main thread. With the pager present, both tabs are reloaded at
     * their current paths, because a move can change either storage. A tab whose fragment does not
     * exist yet is skipped. Without the pager, only the single current fragment is reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void moveFileEnd(FileMoveEvent event) {
        if (viewPager != null) {
            StorageFragment zero = (StorageFragment) pagerAdapter.getFragment(0);
            if(null != zero) {
                zero.navigateTo(zero.navigator.getPath());
            }
            StorageFragment one = (StorageFragment) pagerAdapter.getFragment(1);
            if(null != one) {
                one.navigateTo(one.navigator.getPath());
            }
        } else {
            StorageFragment currentFragment = getCurrentFragment();
            if (currentFragment != null) {
                currentFragment.navigateTo(currentFragment.navigator.getPath());
            }
        }
    }

    /**
     * Sets up the bottom bar with this activity as both its action and selection listener. Codes 0
     * to 4, 14 and 21 are among the actions that onAction handles.
     */
    @Override
    protected BottomAction createBottomAction() {
        BottomAction bottomAction = BottomAction.create((SelectActivity) this);
        bottomAction.setActions(0, 1, 2, 3, 4, 10, 12, 13, 14, 21);
        bottomAction.setActionListener(this);
        bottomAction.setSelectionListener(this);
        return bottomAction.show();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.storage_manage);
    }

    /**
     * Back is always reported as handled; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean handleBack = handleBackPress();
            if (!handleBack) {
                GlideUtils.getGlide(this).clearMemory();
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Enables the save button only while at least one document is selected, switching its
     * background between the r5_blue and r5_e0 drawables.
     */
    @Override
    public void onSelectionChanged(List<DocumentInfo> mSelectedDocuments) {

        if (mSelectedDocuments.size() > 0) {
            saveView.setEnabled(true);
            saveView.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_blue));
        } else {
            saveView.setEnabled(false);
            saveView.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_e0));
        }
    }

    /**
     * Acts only on an ItemInfo of type 3 while storage permission is held. It refreshes the
     * provider roots, reloads the current path, leaves selection mode and disables the save
     * button, so the finished selection cannot be submitted again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDecryptEvent(ItemInfo itemInfo) {
        boolean isGranted = PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE));
        if (null != itemInfo && itemInfo.getType() == 3 && isGranted) {
            AppSettings.notifyRootsChanged(this, "com.ralrilor.app.filemanager.externalstorage.documents");
            StorageFragment fragment = getCurrentFragment();
            if(fragment != null){
                fragment.navigateTo(fragment.navigator.getPath());
            }
            if (getMode() != SelectActivity.NORMAL) {
                setMode(SelectActivity.NORMAL);
            }
            saveView.setEnabled(false);
            saveView.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_e0));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                // The save button encrypts the current selection through a new EncryptController.
                new EncryptController(this).encryptFiles(getSelectedItems());
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the current fragment's empty view against its list. true shows the empty view, false
     * shows the list; both use INVISIBLE rather than GONE, so the layout keeps its space.
     */
    @Override
    protected void setRightVisible(boolean isVisible) {
        StorageFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.emptyView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            currentFragment.listView.setVisibility(!isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Builds the two pager pages in a fixed order: phone storage, StorageFragment 1, at index 0
     * and SD card, StorageFragment 2, at index 1. storageType 2 and moveFileEnd rely on those
     * indices.
     */
    public List<Pair<String, ? extends BaseFragment>> getPagerItems() {
        List<Pair<String, ? extends BaseFragment>> items = new ArrayList<Pair<String, ? extends BaseFragment>>(2);
        items.add(new Pair<String, BaseFragment>(getString(R.string.storage_phone), StorageFragment.newInstance(1)));
        items.add(new Pair<String, BaseFragment>(getString(R.string.storage_sdcard), StorageFragment.newInstance(2)));
        return items;
    }

    /**
     * While permission is held, each resume refreshes the provider roots and reloads the current
     * fragment's path on a new thread, so changes made outside the activity appear on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean isGranted = PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE));
        if (isGranted) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppSettings.notifyRootsChanged(StorageManageActivity.this, "com.ralrilor.app.filemanager.externalstorage.documents");
                    if(getAdapter() != null) {
                        StorageFragment currentFragment = getCurrentFragment();
                        if(currentFragment != null) {
                            currentFragment.navigateTo(currentFragment.navigator.getPath());
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Unregisters from EventBus. The isRegistered check covers the case where initTitleBars never
     * registered this instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
