/*
 * Builds popup menus for a SelectActivity: a full-width sort sheet, a 180dp "more" menu for the
 * title bar and a 180dp action menu for one list item. Each constructor inflates only one of
 * these, chosen by its argument list. Every tap lands in onClick. It dismisses any open action or
 * more popup, finds the item at the stored position, and offers the action code to the activity's
 * bottom-action listener; only if that returns false does the popup run its own default, such as
 * sharing, encrypting, deleting or renaming. Sort choices report 0, 1 or 2 to the activity's sort
 * listener instead.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileOperationUtils;
import com.ralrilor.app.filemanager.common.utils.SdCardFileUtils;
import com.ralrilor.app.filemanager.misc.ItemInfo;
import com.ralrilor.app.filemanager.misc.ShareHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.ComnFileOperateActivity;
import com.ralrilor.app.filemanager.ui.activity.SDCardAuthActivity;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.ralrilor.app.filemanager.ui.encrypt.DecryptController;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptController;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileActionPopup implements View.OnClickListener {

    private SelectActivity selectActivity;

    /**
     * Read from the activity's bottom action at construction and consulted before every default;
     * if it is null, onClick only dismisses.
     */
    private BottomActionView.ActionListener bottomActionListener;
    /**
     * Filled from the activity's sort listener only when a sort option is tapped.
     */
    private ActionListener listener;
    /**
     * Only one of these is created per instance and the others stay null; the null checks in show,
     * onClick and dismissAndNotify depend on that.
     */
    private PopupWindow sortPopup, actionPopup, morePopup;
    private View sortView, actionView, moreView;
    private TextView sortByDate, sortBySize, sortByName;
    private TextView propertyView, renameView, moveView, shareView, deleteView, uncompressView,
            syncView, decryptView, encryptView, compressView, selectView;

    private TextView sortMoreView, selectAllView, createView, addEncryptView, modifyPasswordView,
            modifyEmailView, deleteAlbumView, addPhotoView, renameAlbumView;
    /**
     * Adapter position of the item the action menu belongs to; the more and sort constructors
     * leave it at 0.
     */
    private int position;
    /**
     * When true, withActions keeps the share entry hidden even if a share code is requested.
     */
    private boolean showSortOnly = false;
    private int[] actions;


    /**
     * Builds only the title-bar more menu.
     */
    public FileActionPopup(SelectActivity selectActivity) {
        this.selectActivity = selectActivity;
        bottomActionListener = this.selectActivity.getBottomAction().getActionListener();
        initMorePopup();
    }

    /**
     * Builds the per-item action menu for the item at position.
     */
    public FileActionPopup(SelectActivity selectActivity, int position) {
        this.selectActivity = selectActivity;
        bottomActionListener = this.selectActivity.getBottomAction().getActionListener();
        this.position = position;
        initActionPopup();
    }

    /**
     * Like the two-argument item constructor, with showSortOnly also set so it affects the share
     * entry.
     */
    public FileActionPopup(SelectActivity selectActivity, int position, boolean showSortOnly) {
        this.showSortOnly = showSortOnly;
        this.selectActivity = selectActivity;
        bottomActionListener = this.selectActivity.getBottomAction().getActionListener();
        this.position = position;
        initActionPopup();
    }

    /**
     * This overload builds the sort sheet; onClick creates one this way when the listener does not
     * handle the sort entry.
     */
    public FileActionPopup(SelectActivity selectActivity, String flag) {
        this.selectActivity = selectActivity;
        bottomActionListener = this.selectActivity.getBottomAction().getActionListener();
        initSortPopup();
    }

    /**
     * The sheet spans the screen width; its three options report sort types 0 (date), 1 (size) and
     * 2 (name) through dismissAndNotify.
     */
    private void initSortPopup() {
        sortView = LayoutInflater.from(selectActivity).inflate(R.layout.layout_dialog_sort, null,
                false);
        sortPopup = new PopupWindow(sortView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background, together with outside-touchable, lets a touch outside the popup close it.
        sortPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        sortPopup.setOutsideTouchable(true);
        sortPopup.setTouchable(true);
        sortPopup.setFocusable(true);
        sortPopup.setAnimationStyle(R.style.MyPopupWindow_anim_style);

        sortByDate = sortView.findViewById(R.id.tv_sort_date);
        sortBySize = sortView.findViewById(R.id.tv_sort_size);
        sortByName = sortView.findViewById(R.id.tv_sort_name);
        sortByDate.setOnClickListener(this);
        sortBySize.setOnClickListener(this);
        sortByName.setOnClickListener(this);
    }

    private void initMorePopup() {
        moreView = LayoutInflater.from(selectActivity).inflate(
                R.layout.layout_dialog_title_action_more, null, false);
        // The width is converted from 180dp with ConvertUtils, the same width the action menu
        // uses.
        morePopup = new PopupWindow(moreView,
                ConvertUtils.dp2px(180),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        morePopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        morePopup.setOutsideTouchable(true);
        morePopup.setTouchable(true);
        morePopup.setFocusable(true);


        sortMoreView = moreView.findViewById(R.id.tv_sort);
        selectAllView = moreView.findViewById(R.id.tv_select_all);
        createView = moreView.findViewById(R.id.tv_create);
        addEncryptView = moreView.findViewById(R.id.tv_add_encrypt_file);
        modifyPasswordView = moreView.findViewById(R.id.tv_modify_password);
        modifyEmailView = moreView.findViewById(R.id.tv_modify_email);
        deleteAlbumView = moreView.findViewById(R.id.tv_delete_album);
        addPhotoView = moreView.findViewById(R.id.tv_add_photo);
        renameAlbumView = moreView.findViewById(R.id.tv_rename_album);

        sortMoreView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        createView.setOnClickListener(this);
        addEncryptView.setOnClickListener(this);
        modifyPasswordView.setOnClickListener(this);
        modifyEmailView.setOnClickListener(this);
        deleteAlbumView.setOnClickListener(this);
        addPhotoView.setOnClickListener(this);
        renameAlbumView.setOnClickListener(this);
    }


    /**
     * Gathers every per-item entry and routes all of them through onClick, where the view id picks
     * the branch.
     */
    private void initActionPopup() {
        actionView = LayoutInflater.from(selectActivity).inflate(
                R.layout.layout_dialog_action_more, null, false);
        actionPopup = new PopupWindow(actionView,
                ConvertUtils.dp2px(180),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        actionPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        actionPopup.setOutsideTouchable(true);
        actionPopup.setTouchable(true);
        actionPopup.setFocusable(true);

        selectView = actionView.findViewById(R.id.tv_select);
        uncompressView = actionView.findViewById(R.id.tv_uncompress);
        shareView = actionView.findViewById(R.id.tv_share);
        decryptView = actionView.findViewById(R.id.tv_decrypt);
        encryptView = actionView.findViewById(R.id.tv_encrypt);
        moveView = actionView.findViewById(R.id.tv_move);
        deleteView = actionView.findViewById(R.id.tv_delete);
        compressView = actionView.findViewById(R.id.tv_compress);
        renameView = actionView.findViewById(R.id.tv_rename);
        syncView = actionView.findViewById(R.id.tv_sync);
        propertyView = actionView.findViewById(R.id.tv_property);

        selectView.setOnClickListener(this);
        uncompressView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        decryptView.setOnClickListener(this);
        encryptView.setOnClickListener(this);
        moveView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        compressView.setOnClickListener(this);
        renameView.setOnClickListener(this);
        syncView.setOnClickListener(this);
        propertyView.setOnClickListener(this);
    }


    /**
     * Walks the requested codes and makes the matching entry visible. Codes 0 and 7 both show
     * share, and 4, 6 and 8 all show rename. Entries that belong to another popup are null here
     * and are skipped, so one code list can go to any of the three popups. Code 11 and codes with
     * no case change nothing, and select, compress and sync have no case. Entries that are not
     * requested keep the visibility their layout gives them.
     */
    private void applyActionVisibility() {
        if (actions != null) {
            for (@BottomAction.Action int action : actions) {
                switch (action) {
                    case 0:
                    case 7:
                        if (shareView != null) {
                            // showSortOnly forces share to GONE even when 0 or 7 is requested.
                            if (showSortOnly) {
                                shareView.setVisibility(View.GONE);
                            } else {
                                shareView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    case 1:
                        if (deleteView != null) {
                            deleteView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        if (moveView != null) {
                            moveView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 3:
                        if (propertyView != null) {
                            propertyView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 4:
                    case 6:
                    case 8:
                        if (renameView != null) {
                            renameView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 5:
                        if (uncompressView != null) {
                            uncompressView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 10:
                        if (encryptView != null) {
                            encryptView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 9:
                        if (decryptView != null) {
                            decryptView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 12:
                        if (sortMoreView != null) {
                            sortMoreView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 13:
                        if (selectAllView != null) {
                            selectAllView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 14:
                        if (createView != null) {
                            createView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 15:
                        if (addEncryptView != null) {
                            addEncryptView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 16:
                        if (modifyPasswordView != null) {
                            modifyPasswordView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 17:
                        if (modifyEmailView != null) {
                            modifyEmailView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 18:
                        if (deleteAlbumView != null) {
                            deleteAlbumView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 19:
                        if (addPhotoView != null) {
                            addPhotoView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 20:
                        if (renameAlbumView != null) {
                            renameAlbumView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the codes, applies them to the views built by the constructor, and returns this for
     * chaining. For example, withActions(1, 3) on an action popup makes delete and property
     * visible.
     */
    public FileActionPopup withActions(@BottomAction.Action int... actions) {
        this.actions = actions;
        applyActionVisibility();
        return this;
    }

    /**
     * Shows only the sort sheet and returns quietly if this instance did not build it. The y of
     * screen height with top-start gravity puts the sheet against the bottom edge.
     */
    public void show() {
        if (sortPopup == null || selectActivity == null) {
            return;
        }
        sortPopup.showAtLocation(sortView, Gravity.TOP | Gravity.START, 0, ScreenUtils.getScreenHeight());

        final WindowManager.LayoutParams params = selectActivity.getWindow().getAttributes();
        // Dims the activity window to 70% while the sheet is open; the dismiss listener restores
        // full alpha through the same params object.
        params.alpha = 0.7f;
        selectActivity.getWindow().setAttributes(params);

        sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                params.alpha = 1.0f;
                selectActivity.getWindow().setAttributes(params);
            }
        });
    }


    /**
     * computePosition places the item menu below the anchor, or above it when it would not fit,
     * and keeps it inside the right edge.
     */
    public void showActionPopup(View snap) {
        int[] loc = computePosition(snap, actionView);
        loc[1] = loc[1] - 0;

        actionPopup.showAtLocation(snap, Gravity.TOP | Gravity.START, loc[0], loc[1]);
    }

    public void showMorePopup(View snap, boolean isSdCardPath) {
        // On SD card paths, sort and select-all are hidden before measuring, so the height used
        // for placement leaves them out. This method never shows them again.
        if (isSdCardPath) {
            sortMoreView.setVisibility(View.GONE);
            selectAllView.setVisibility(View.GONE);
        }
        int[] loc = computePosition(snap, moreView);
        loc[1] = loc[1] - 0;

        morePopup.showAtLocation(snap, Gravity.TOP | Gravity.START, loc[0], loc[1]);
    }


    /**
     * Acts only while the sort sheet is showing, so a sort listener is notified at most once per
     * showing. The listener is read again from the activity on each call.
     */
    private void dismissAndNotify(int type) {
        if (sortPopup != null && sortPopup.isShowing()) {
            sortPopup.dismiss();
        } else {
            return;
        }

        listener = selectActivity.getSortListener();
        if (listener != null) {
            listener.onActionSelected(type);
        }
    }

    @Override
    public void onClick(View v) {
        // Closes whichever menu produced the tap before its action runs; a sort-sheet tap is left
        // for dismissAndNotify to close.
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        }

        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
        }

        final List<DocumentInfo> items = new ArrayList<DocumentInfo>();
        // The holder is looked up by the stored position, which is 0 for the more and sort popups.
        ComnHolder holder =
                selectActivity.getAdapter().findHolder(position);
        DocumentInfo item;

        // With an empty list there is no item to resolve, so title-bar actions such as create or
        // select all get an empty DocumentInfo.
        if (selectActivity.getAdapter().getItems().size() > 0) {
            item = selectActivity.get(v, holder, position);
        } else {
            item = new DocumentInfo();
        }

        // If the activity returns no item, nothing runs, not even sort choices.
        if (item == null) {
            return;
        }

        items.add(item);

        // Without a bottom-action listener nothing runs either, sort choices included.
        if (bottomActionListener == null) {
            return;
        }

        // Each entry first calls onAction with its code and the one-item list; true means the
        // activity handled it and the default below is skipped.
        switch (v.getId()) {
            case R.id.tv_sort:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SORT);
                boolean handled1 = bottomActionListener.onAction(v, 12, items);
                if (handled1) {
                    return;
                }
                // An unhandled sort opens a new instance built as a sort sheet, because this
                // instance holds only the more menu.
                new FileActionPopup(selectActivity, "FLAG_SORT").show();
                break;
            case R.id.tv_select_all:
                boolean handled2 =
                        bottomActionListener.onAction(v, 13, items);
                if (handled2) {
                    return;
                }
                selectActivity.setMode(SelectActivity.SELECT_ALL);

                break;
            // Codes 14 through 20 (create, add encrypted file, modify password, modify email,
            // delete album, add photo, rename album) have no default here and depend on the
            // listener.
            case R.id.tv_create:
                boolean handled3 = bottomActionListener.onAction(v, 14, items);
                if (handled3) {
                    return;
                }
                break;
            case R.id.tv_add_encrypt_file:
                boolean handled4 = bottomActionListener.onAction(v, 15, items);
                if (handled4) {
                    return;
                }
                break;
            case R.id.tv_modify_password:
                boolean handled5 = bottomActionListener.onAction(v, 16, items);
                if (handled5) {
                    return;
                }
                break;
            case R.id.tv_modify_email:
                boolean handled6 = bottomActionListener.onAction(v, 17, items);
                if (handled6) {
                    return;
                }
                break;
            case R.id.tv_delete_album:
                boolean handled7 = bottomActionListener.onAction(v, 18, items);
                if (handled7) {
                    return;
                }
                break;
            case R.id.tv_add_photo:
                boolean handled8 = bottomActionListener.onAction(v, 19, items);
                if (handled8) {
                    return;
                }
                break;
            case R.id.tv_rename_album:
                boolean handled9 = bottomActionListener.onAction(v, 20, items);
                if (handled9) {
                    return;
                }
                break;
            // Sort options skip the bottom-action listener and go to the sort listener as 0, 1 or
            // 2.
            case R.id.tv_sort_date:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SORT_DATE);
                dismissAndNotify(0);
                break;
            case R.id.tv_sort_size:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SORT_SIZE);
                dismissAndNotify(1);
                break;
            case R.id.tv_sort_name:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SORT_NAME);
                dismissAndNotify(2);
                break;
            case R.id.tv_select:
                boolean handled10 =
                        bottomActionListener.onAction(v, 11, items);
                if (handled10) {
                    return;
                }

                // The box is checked, and the item added to the bottom action, only if it was
                // unchecked, so a repeated select adds nothing twice; either way the activity then
                // enters MANAGE mode.
                CheckBox cb = (CheckBox) holder.findView(R.id.cb_select);
                if (cb != null && !cb.isChecked()) {
                    cb.setChecked(true);
                    if (selectActivity.getBottomAction() != null) {
                        selectActivity.getBottomAction().select(item);
                    }
                }

                selectActivity.setMode(SelectActivity.MANAGE);
                break;
            case R.id.tv_uncompress:
                boolean handled11 =
                        bottomActionListener.onAction(v, 5, items);
                if (handled11) {
                    return;
                }
                FileHelper.showTargetNameDialog(selectActivity, items);
                break;
            case R.id.tv_share:
                // Share offers code 7 and then code 0, the same two codes that make share visible;
                // only if both are declined are the files shared directly.
                boolean handled12 =
                        bottomActionListener.onAction(v, 7, items);
                if (handled12) {
                    return;
                }
                boolean handled13 =
                        bottomActionListener.onAction(v, 0, items);
                if (handled13) {
                    return;
                }

                ShareHelper.shareFiles(selectActivity, items);

                break;
            case R.id.tv_decrypt:
                boolean handled14 =
                        bottomActionListener.onAction(v, 9, items);
                if (handled14) {
                    return;
                }
                // The controllers are built on the activity, so a finishing or destroyed activity
                // gets no new decrypt work.
                if (selectActivity != null && !selectActivity.isFinishing() && !selectActivity.isDestroyed()) {
                    new DecryptController(selectActivity).decryptFiles(items);
                }
                break;
            case R.id.tv_encrypt:
                // The SD card check comes before the listener, so encrypting an SD card file is
                // always refused with a toast, whatever the listener would do.
                if (FileOperationUtils.isOnSdCard(new File(items.get(0).path), selectActivity)) {
                    ToastUtils.showShort(selectActivity.getString(R.string.encrypt_sdcard_tip));
                    return;
                }
                boolean handled15 =
                        bottomActionListener.onAction(v, 10, items);
                if (handled15) {
                    return;
                }
                if (selectActivity != null && !selectActivity.isFinishing() && !selectActivity.isDestroyed()) {
                    new EncryptController(selectActivity).encryptFiles(items);
                }
                break;
            case R.id.tv_move:
                boolean handled16 =
                        bottomActionListener.onAction(v, 2, items);
                if (handled16) {
                    return;
                }

                // Unhandled move hands the one-item list to ComnFileOperateActivity in move mode.
                ComnFileOperateActivity.start(items, "file_operate_move");

                break;
            case R.id.tv_delete:
                boolean handled17 =
                        bottomActionListener.onAction(v, 1, items);
                if (handled17) {
                    return;
                }

                // Delete asks for confirmation; on confirm the shared dialog is dismissed and
                // BottomAction.DeleteTask runs on the list captured here.
                PermissionDialog.PermissionDialogListener listener =
                        new PermissionDialog.PermissionDialogListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onConfirm() {
                                selectActivity.getDialog().dismiss();
                                new BottomAction.DeleteTask(selectActivity, items).execute();
                            }
                        };

                // The confirmation shows the item count and the total size from
                // FileHelper.getTotalSize.
                selectActivity.getDialog()
                        .showDeleteDialog(items.size(), FileHelper.getTotalSize(items), listener);

                break;
            case R.id.tv_rename:
                final DocumentInfo info = item;

                // Rename offers codes 6 and then 4 to the listener before opening its own dialog.
                boolean handled18 =
                        bottomActionListener.onAction(v, 6, items);
                if (handled18) {
                    return;
                }
                boolean handled19 =
                        bottomActionListener.onAction(v, 4, items);
                if (handled19) {
                    return;
                }

                if (info == null || info.path == null) {
                    return;
                }
                File file = new File(info.path);

                String dialogTitle = file.getName();
                boolean isEncryptFile = false;
                String suffix = "";
                // Only files whose name contains a dot have a suffix split off; folders and names
                // without a dot are edited whole. Encrypted names are first turned back into their
                // readable form. For example, report.pdf shows "report" and keeps ".pdf", and
                // a.b.c splits at the last dot into "a.b" and ".c".
                if (file.isFile() && dialogTitle.contains(".")) {
                    if (EncryptFileManager.getInstance().isEncryptedName(dialogTitle)) {
                        dialogTitle =
                                EncryptFileManager.getInstance().getDecryptedName(dialogTitle);
                        isEncryptFile = true;
                    }

                    int dotIndex = dialogTitle.lastIndexOf(".");
                    if (dotIndex >= 0) {
                        suffix = dialogTitle.substring(dotIndex, dialogTitle.length());
                        dialogTitle = dialogTitle.substring(0, dotIndex);
                    }
                }

                // Captured for renameFile, which appends the suffix to the typed text and encrypts
                // the name again when the flag is set.
                final String name = suffix;
                final boolean isEncryptFile1 = isEncryptFile;
                selectActivity.getDialog().showRenameDialog(dialogTitle, new PermissionDialog.PermissionDialogListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        renameFile(info, name, isEncryptFile1);
                    }
                });
                break;
            case R.id.tv_property:
                boolean handled21 =
                        bottomActionListener.onAction(v, 3, items);
                if (handled21) {
                    return;
                }

                if (item == null || item.path == null) {
                    return;
                }

                final DocumentInfo finalInfo = item;
                // Binds the item to the activity's property menu. Its action opens the file,
                // except for an existing encrypted file: that posts ItemInfo type 5 with its path
                // when tempDecryptPath is empty, or type 6 with tempDecryptPath otherwise.
                selectActivity.getMoreMenu()
                        .bindFile(item, new PropertyDialog.OnPropertyActionListener() {
                            @Override
                            public void onAction() {
                                File file = new File(finalInfo.path);

                                if (file != null && file.exists()) {
                                    String fileName = file.getName();
                                    boolean isEncryptFile =
                                            EncryptFileManager.getInstance()
                                                    .isEncryptedName(fileName);

                                    if (isEncryptFile) {
                                        if (TextUtils.isEmpty(finalInfo.tempDecryptPath)) {
                                            EventBus.getDefault().post(new ItemInfo(5,
                                                    finalInfo.path));
                                        } else {
                                            EventBus.getDefault().post(new ItemInfo(6,
                                                    finalInfo.tempDecryptPath));
                                        }
                                        return;
                                    }
                                }

                                // Files that are not encrypted, or no longer exist, fall through
                                // to openFile.
                                FileHelper.openFile(selectActivity, file);

                            }
                        });

                break;
            default:
                break;
        }
    }

    /**
     * Returns screen x and y for a popup anchored to snap. Measuring with 0,0 (unspecified) gives
     * the popup its natural size. The popup goes above the anchor when the space below is too
     * small. For example, with a screen 1920 high, an anchor at y 1700 that is 100 tall and a
     * popup 300 tall, the space is 1920-1700-100=120, less than 300, so y=1400.
     */
    private int[] computePosition(View snap, View popup) {

        int[] ret = new int[2];

        int[] loc = new int[2];
        snap.getLocationOnScreen(loc);

        int snapHeight = snap.getHeight();

        int h = ScreenUtils.getScreenHeight();
        int w = ScreenUtils.getScreenWidth();

        popup.measure(0, 0);
        int popupHeight = popup.getMeasuredHeight();
        int popupWidth = popup.getMeasuredWidth();

        if (h - loc[1] - snapHeight < popupHeight) {
            ret[1] = loc[1] - popupHeight;
        } else {
            ret[1] = loc[1] + snapHeight;
        }

        // x is pulled left so the right edge stays on screen. For example, with a width of 1080,
        // an anchor at x 1000 and a popup 400 wide, 1400>=1080 gives x=680.
        if (loc[0] + popupWidth >= w) {
            ret[0] = w - popupWidth;
        } else {
            ret[0] = loc[0];
        }

        return ret;
    }

    /**
     * Builds the new name from the trimmed dialog text plus the original suffix, checks it against
     * the parent folder, and encrypts it again for encrypted files before renaming through
     * SdCardFileUtils. If permission is denied, the SD card auth screen opens; after authorization
     * this method runs again with the same arguments and reads the edit text again.
     */
    private void renameFile(final DocumentInfo info, final String suffix, final boolean encrypt) {
        final String newName =
                selectActivity.getDialog().getEditText().getText().toString().trim() + suffix;

        final File oldFile = new File(info.path);
        // An invalid name returns before dismissing, so the dialog and its text stay in place.
        if (!FileHelper.isValidNewNameWithHidden(oldFile.getParent(), newName, encrypt)) {
            return;
        }

        final String innerNewName =
                encrypt ? EncryptFileManager.getInstance().toEncryptedName(newName) : newName;

        final File newFile = new File(oldFile.getParent(), innerNewName);

        // Read before the rename, since oldFile's path stops existing afterwards.
        final boolean isDirectory = oldFile.isDirectory();
        SdCardFileUtils.RenameListener listener = new SdCardFileUtils.RenameListener() {
            @Override
            public void onPermissionDenied(File file) {

                // 跳转到授权界面执行重命名操作
                Intent intent = new Intent(selectActivity, SDCardAuthActivity.class);
                // The callback is a static field on SDCardAuthActivity, so it is assigned before
                // the activity starts.
                SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {
                    @Override
                    public void onAuthorized() {
                        Log.i("auth", "onSuccess");

                        // 授权后继续执行重命名操作
                        renameFile(info, suffix, encrypt);
                    }

                    @Override
                    public void onCancelled() {
                        // do nothing
                    }
                };
                selectActivity.startActivity(intent);
            }

            @Override
            public void onRenameFinished(File resultFile, boolean success) {

                if (success) {
                    // For folders and encrypted files, EncryptFileManager's records are rewritten
                    // by path prefix, and an ItemInfo of type 4 is posted with the old path in the
                    // mime-type field and the new path in path.
                    if (isDirectory || encrypt) {
                        // 如果是文件夹或者加密文件，替换路径并通知刷新
                        EncryptFileManager.getInstance()
                                .replaceFilePathPrefix(oldFile.getAbsolutePath(),
                                        newFile.getAbsolutePath());

                        ItemInfo renameInfo = new ItemInfo(4);
                        renameInfo.setMimeType(oldFile.getAbsolutePath());
                        renameInfo.setPath(newFile.getAbsolutePath());
                        EventBus.getDefault().post(renameInfo);
                    }

                    // The item gets its new path and is then removed from the activity's list.
                    FileHelper.updatePath(info, newFile.getPath());
                    selectActivity.removeItem(info);
                } else {
                    ToastUtils.showShort(R.string.file_rename_failed);
                }
            }

        };
        SdCardFileUtils.renameFile(oldFile, newFile, selectActivity, listener);
        // Runs once SdCardFileUtils.renameFile returns, including on the path that opens the auth
        // screen.
        selectActivity.getDialog().dismiss();
    }


    /**
     * Receives sort type 0 for date, 1 for size or 2 for name from dismissAndNotify.
     */
    public interface ActionListener {
        void onActionSelected(int type);
    }

}
