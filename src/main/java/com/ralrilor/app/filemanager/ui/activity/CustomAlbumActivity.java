/*
 * Shows the photos tagged with one album, named by the "album_title" extra, in a three-column
 * grid, and offers actions on that album. reloadDocuments queries the rows for that album and
 * replaces both the documents list and the adapter items; it runs on setup, on every resume and
 * when the add-photos screen returns. onAction sends bottom-bar actions to a remove-or-delete menu
 * for the selected photos, deleting the album, opening CreateAlbumActivity to add photos, or
 * renaming. Renaming changes albumTitle, which every later query and action then uses.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.event.FileDeleteMessage;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.RecentMediaDelegate;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;
import com.ralrilor.app.filemanager.view.AlbumDeleteDialog;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Custom album activity
 */
@LayoutId(value = R.layout.activity_basic_layout)
public class CustomAlbumActivity extends SelectActivity implements BottomAction.SelectionListener, BottomActionView.ActionListener {

    private RecyclerView recyclerView;
    private String albumTitle;

    private TextView emptyView;
    private ComnAdapter<DocumentInfo> fileAdapter;

    private AlbumDeleteDialog deleteDialog;
    private PhotoProvider photoProvider = new PhotoProvider();
    /**
     * Replaced wholesale by reloadDocuments, so removeItem and the album delete always work on the
     * most recent query result.
     */
    private List<DocumentInfo> documents = new ArrayList<>();

    /**
     * Every album name counts, including the current one, so renaming an album to its own name is
     * refused.
     */
    private boolean albumExists(String name) {
        List<String> albums = photoProvider.loadDistinctColumn(this, "album_name");
        return albums.contains(name);
    }

    /**
     * Shows the dialog to remove the selected photos from the album or to delete them.
     */
    private void showAlbumMenu(final List<DocumentInfo> selectedDocs) {
        // A new dialog is built on each call and kept in the field so that its listener can
        // dismiss it.
        deleteDialog = new AlbumDeleteDialog(CustomAlbumActivity.this);
        deleteDialog.showDialog(new AlbumDeleteDialog.AlbumDeleteListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onOptionSelected(int option) {
                deleteDialog.dismiss();

                switch (option) {
                    // The photos are untagged from albumTitle, then the grid is reloaded so they
                    // disappear from it.
                    case 1: {
                        // 移除相册
                        photoProvider.removeImagesFromAlbum(CustomAlbumActivity.this, selectedDocs, albumTitle);
                        reloadDocuments();
                        break;
                    }
                    // The confirmation shows the count and total size of the selected files;
                    // nothing is deleted until it is confirmed, and then BottomAction.DeleteTask
                    // runs over the same list.
                    case 2: {
                        // 删除
                        getDialog().showDeleteDialog(selectedDocs.size(), FileHelper.getTotalSize(selectedDocs), new PermissionDialog.PermissionDialogListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onConfirm() {
                                getDialog().dismiss();
                                BottomAction.DeleteTask deleteTask = new BottomAction.DeleteTask(CustomAlbumActivity.this, selectedDocs);
                                deleteTask.execute();
                            }
                        });
                        break;
                    }
                }
            }
        });
    }

    /**
     * Reload data and refresh ui
     */
    private void reloadDocuments() {
        // Rows are matched by album name and filtered by filterExistingImages. The adapter gets
        // the new list, and setRightVisible toggles the empty view: an album with no remaining
        // photos gives an empty list and the "no items" view.
        String[] selectionArgs = new String[]{albumTitle};
        Cursor cursor = getContentResolver().query(PhotoProvider.imageUri, null, "album_name=?", selectionArgs, "_id DESC");
        documents = photoProvider.filterExistingImages(this, cursor);
        fileAdapter.setItems(documents);
        setRightVisible(documents.isEmpty());
    }

    private void showRenameDialog() {
        getDialog().showRenameDialog(albumTitle, new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                String s = getDialog().getEditText().getText().toString().trim();
                if (!TextUtils.isEmpty(s)) {
                    // On a clash or an empty name the dialog stays open so the user can try again.
                    if (albumExists(s)) {
                        ToastUtils.showShort(R.string.album_exist);
                    } else {
                        // renameAlbum is called while albumTitle still holds the old name, so this
                        // order must stay: the field and the title bar change only after the rows
                        // have been renamed.
                        photoProvider.renameAlbum(CustomAlbumActivity.this, s, albumTitle);
                        getDialog().dismiss();
                        albumTitle = s;
                        newTitleBar.setTitle(albumTitle);
                        newTitleBar.setLeftText(albumTitle);
                    }
                } else {
                    ToastUtils.showShort(R.string.album_cannot_empty);
                }
            }
        });
    }

    private void refreshActionState() {
        if (getMode() != SelectActivity.NORMAL) {
            // All selected means a non-empty list whose size equals the selection count: 5 items
            // with 5 selected gives mode 2, 5 with 3 gives mode 1, and an empty list always gives
            // 1.
            boolean isAllSelected = fileAdapter.getItems().size() != 0 && fileAdapter.getItems().size() == getBottomAction().getSelects().size();
            setMode(isAllSelected ? 2 : 1);
        }
        fileAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initTitleBars() {
        // Read before super.initTitleBars(), so getTitleText already returns the album name if it
        // is called during the superclass setup.
        albumTitle = getIntent().getStringExtra("album_title");

        super.initTitleBars();

        recyclerView = findViewById(R.id.rv_file);
        emptyView = findViewById(R.id.tv_empty);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        fileAdapter = new ComnAdapter<DocumentInfo>(CustomAlbumActivity.this).addCell(new RecentMediaDelegate(CustomAlbumActivity.this)).setListener(new OnItemClickListener() {

            @Override
            public void onItemClick(View v, RecyclerView.ViewHolder holder, int pos) {
                // Open preview photo screen
                Intent intent = new Intent(CustomAlbumActivity.this, ViewPhotoActivity.class);
                // The shared static list is replaced with the current grid items, so the
                // "Position" extra indexes the same photo in the preview.
                ViewPhotoActivity.photoList.clear();
                ViewPhotoActivity.photoList.addAll(fileAdapter.getItems());
                intent.putExtra("Position", pos);
                intent.putExtra("isShowMenu", false);
                startActivity(intent);
            }

            @Override
            public boolean onItemLongClick(View v, RecyclerView.ViewHolder holder, int pos) {
                // Long presses are consumed and start nothing here.
                return true;
            }
        });

        recyclerView.setAdapter(fileAdapter);

        reloadDocuments();

        // The adapter is registered with the base class only after the first load has filled it.
        setAdapter(fileAdapter);
        newTitleBar.setLeftText(albumTitle);
    }

    @Override
    public void removeItem(DocumentInfo enter) {
        // Items are matched by rootId and only the first match is changed: its path is updated,
        // saved back to its row by _id, and its cell redrawn.
        for (int i = 0; i < documents.size(); i++) {
            if (enter.rootId.equals(documents.get(i).rootId)) {
                DocumentInfo cacheModel = documents.get(i);
                cacheModel.path = enter.path;
                getContentResolver().update(PhotoProvider.imageUri, PhotoProvider.toContentValues(cacheModel), "_id=?", new String[]{cacheModel.rootId});
                fileAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void showDeleteResult(ArrayList<DocumentInfo> failedDocs, long failedCount) {
        super.showDeleteResult(failedDocs, failedCount);

        if (failedDocs.size() > 0) {
            EventBus.getDefault().post(new FileDeleteMessage());
            ToastUtils.showShort(R.string.delete_success);
        } else {
            ToastUtils.showShort(R.string.file_delete_failed);
        }
    }

    @Override
    public void onSelectionChanged(List<DocumentInfo> infos) {
        refreshActionState();
    }

    @Override
    protected void setRightVisible(boolean show) {
        super.setRightVisible(show);
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onAction(View item, int action, List<DocumentInfo> infos) {
        boolean handled = false;
        // The action codes are routed as the code shows: 1 opens the remove/delete menu, 18
        // deletes the album after a confirmation, 19 opens the add-photos screen, 20 renames, and
        // any other code is left unhandled.
        switch (action) {
            case 1: {
                showAlbumMenu(infos);
                handled = true;
                break;
            }
            case 18: {
                // 删除相册
                getDialog().showConfirmDialog(R.string.ensure_delete_album, new PermissionDialog.PermissionDialogListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        getDialog().dismiss();
                        // The current documents list and album name are passed to removeAlbum, and
                        // the screen then closes because the album no longer exists.
                        photoProvider.removeAlbum(CustomAlbumActivity.this, documents, albumTitle);
                        ToastUtils.showShort(R.string.delete_success);
                        finish();
                    }
                });
                handled = true;
                break;
            }
            case 19: {
                // 添加图片
                Intent intent = new Intent(CustomAlbumActivity.this, CreateAlbumActivity.class);
                intent.putExtra("album_title", albumTitle);
                // Request code 1 is what onActivityResult checks before reloading.
                startActivityForResult(intent, 1);
                handled = true;
                break;
            }
            case 20: {
                showRenameDialog();
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled;
    }

    @Override
    protected void refreshActions() {
        // Leaving selection mode clears the bottom bar's selection, puts back the back arrow while
        // keeping the current title, and hides the right button.
        if (getMode() == SelectActivity.NORMAL) {
            getBottomAction().clearSelection();
            if (newTitleBar != null) {
                newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow)).setTitle(newTitleBar.getTitle());
                newTitleBar.setRightVisiable(false);
            }
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else {
            super.refreshActions();
        }
    }

    @Override
    protected BottomAction createBottomAction() {
        BottomAction bottomAction = BottomAction.create(this);
        bottomAction.setActions(0, 21, 2, 1, 4, 3, 13, 19, 18, 20);
        bottomAction.setActionListener(this);
        bottomAction.setSelectionListener(this);

        return bottomAction.show();
    }

    @Override
    protected String getTitleText() {
        // Falls back to an empty title when no album name was passed.
        return (albumTitle != null ? albumTitle : "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The grid is reloaded for request code 1 whatever the result code is, so photos added on
        // that screen appear here.
        if (requestCode == 1) {
            // 刷新页面
            reloadDocuments();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made on other screens, such as deletions or
        // additions.
        reloadDocuments();
    }
}
