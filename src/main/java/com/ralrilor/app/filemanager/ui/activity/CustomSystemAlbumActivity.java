/*
 * Shows the photos of one album as a three-column grid grouped by date, and lets the user select,
 * delete or add photos. Loading asks the photo provider for the album's dates, then for each
 * date's images. Each non-empty date adds a header entry with an empty path, followed by that
 * date's photos, all into one shared list. The title bar, back key, adapter callbacks and bottom
 * action bar move a mode value between NORMAL, MANAGE and SELECT_ALL. The same list is read and
 * changed by all of them, and every change is followed by an adapter refresh. Deletions and
 * refresh events remove entries from that list.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.adapter.RcvGridTitleAdapter;
import com.ralrilor.app.filemanager.ui.fragment.TimeAxisFragment;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@LayoutId(value = R.layout.activity_system_photo)
public class CustomSystemAlbumActivity extends SelectActivity implements RcvGridTitleAdapter.SelectionListener, RcvGridTitleAdapter.ItemListener, BottomActionView.ActionListener, View.OnClickListener {
    private RecyclerView recyclerView;
    private TextView emptyView;
    private RcvGridTitleAdapter adapter;
    /**
     * Holds date header entries, whose path is empty, mixed with photo entries; many methods tell
     * headers from photos by that empty path.
     */
    private ArrayList<DocumentInfo> items;
    private String albumTitle;
    private Context context;
    private ImageView albumImage;
    /**
     * One provider instance does the date lookup, the per-date image queries and album removals.
     */
    private PhotoProvider photoProvider = new PhotoProvider();
    private TextView albumText;
    /**
     * Filled only by the delete-album button, and read later inside its confirm callback, so it
     * must not be cleared between those two steps.
     */
    private List<DocumentInfo> selectedDocs = new ArrayList<>();

    public CustomSystemAlbumActivity() {
        this.items = new ArrayList<>();
    }

    /**
     * Runs setup in order: the album title is read before the base title bar is built, and the
     * views and adapter exist before loadAlbumItems fills them. The EventBus registration here is
     * paired with the unregister in onDestroy.
     */
    @Override
    protected void initTitleBars() {
        this.albumTitle = getIntent().getStringExtra("album_title");
        this.context = this;
        super.initTitleBars();
        EventBus.getDefault().register(this);
        this.recyclerView = findViewById(R.id.rv_file);
        this.emptyView = findViewById(R.id.tv_empty);
        this.recyclerView.setHasFixedSize(true);
        // The span of 3 gives three photos per row.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        this.adapter = new RcvGridTitleAdapter(context, this.items, this, this);
        this.recyclerView.setAdapter(this.adapter);
        albumImage = (ImageView) findViewById(R.id.album_image);
        albumText = (TextView) findViewById(R.id.album_text);
        albumText.setText(albumTitle);
        newTitleBar.setTitle(this.albumTitle);
        newTitleBar.setTvMoreVisiable(false);
        newTitleBar.setTvLayoutVisiable(false);
        newTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving a selection mode hides every checkbox and clears the adapter and
                // bottom-bar selections, so no stale picks remain for the next session.
                if (CustomSystemAlbumActivity.this.getMode() != SelectActivity.NORMAL) {
                    CustomSystemAlbumActivity.this.setMode(SelectActivity.NORMAL);
                    for (int j = 0; j < CustomSystemAlbumActivity.this.items.size(); j++) {
                        ((DocumentInfo) CustomSystemAlbumActivity.this.items.get(j)).isVisible = View.GONE;
                        ((DocumentInfo) CustomSystemAlbumActivity.this.items.get(j)).isChecked = false;
                    }
                    CustomSystemAlbumActivity.this.adapter.getSelectedItems().clear();
                    CustomSystemAlbumActivity.this.getBottomAction().getSelects().clear();
                    CustomSystemAlbumActivity.this.getBottomAction().getActionView().updateButtons(CustomSystemAlbumActivity.this.getBottomAction().getSelects());
                    CustomSystemAlbumActivity.this.setMode(SelectActivity.NORMAL);
                    CustomSystemAlbumActivity.this.refreshActions();
                    return;
                }
                // In NORMAL mode the left button acts like back.
                CustomSystemAlbumActivity.this.handleBack();
            }
        });
        this.newTitleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int j;
                // The right button cycles NORMAL to MANAGE (checkboxes shown), MANAGE to
                // SELECT_ALL (all checked), and SELECT_ALL back to MANAGE (all unchecked).
                if (CustomSystemAlbumActivity.this.getMode() == SelectActivity.NORMAL) {
                    CustomSystemAlbumActivity.this.setMode(SelectActivity.MANAGE);
                    for (j = 0; j < CustomSystemAlbumActivity.this.items.size(); j++) {
                        ((DocumentInfo) CustomSystemAlbumActivity.this.items.get(j)).isVisible = View.VISIBLE;
                    }
                    CustomSystemAlbumActivity.this.refreshActions();
                } else if (CustomSystemAlbumActivity.this.getMode() == SelectActivity.MANAGE) {
                    CustomSystemAlbumActivity.this.setMode(SelectActivity.SELECT_ALL);
                    for (j = 0; j < CustomSystemAlbumActivity.this.items.size(); j++) {
                        ((DocumentInfo) CustomSystemAlbumActivity.this.items.get(j)).isChecked = true;
                    }
                    CustomSystemAlbumActivity.this.selectAllItems();
                    CustomSystemAlbumActivity.this.refreshActions();
                } else if (CustomSystemAlbumActivity.this.getMode() == SelectActivity.SELECT_ALL) {
                    for (j = 0; j < CustomSystemAlbumActivity.this.items.size(); j++) {
                        ((DocumentInfo) CustomSystemAlbumActivity.this.items.get(j)).isChecked = false;
                    }
                    CustomSystemAlbumActivity.this.setMode(SelectActivity.MANAGE);
                    CustomSystemAlbumActivity.this.adapter.clearChecked();
                    CustomSystemAlbumActivity.this.getBottomAction().getSelects().clear();
                    CustomSystemAlbumActivity.this.getBottomAction().getActionView().updateButtons(CustomSystemAlbumActivity.this.getBottomAction().getSelects());
                    CustomSystemAlbumActivity.this.refreshActions();
                }
            }
        });
        loadAlbumItems();
    }

    /**
     * Rebuilds the whole list from the provider and always resets to NORMAL mode. For dates D1 and
     * D2 with 2 and 0 photos, the list becomes header(D1), photo, photo, and D2 adds nothing.
     */
    private void loadAlbumItems() {
        List<String> dates;
        boolean isFirst = true;
        setMode(SelectActivity.NORMAL);
        this.items.clear();
        // A title that contains a dot and is exactly ten characters long is used as the only date,
        // and its images are queried with an empty album name instead of the title.
        if (albumTitle.contains(".") && albumTitle.length()==10) {
            dates = new ArrayList<>();
            dates.add(albumTitle);
        }else {
            dates = this.photoProvider.loadDateTakenList(this.context, albumTitle);
        }
        int j;

        for (j = 0; j < dates.size(); j++) {
            String item = (String) dates.get(j);
            List<DocumentInfo> documentInfos;
            if (albumTitle.contains(".") && albumTitle.length()==10) {
                documentInfos = this.photoProvider.loadImagesByDateAndAlbum(this.context, "", item, 0);
            }else {
                documentInfos = this.photoProvider.loadImagesByDateAndAlbum(this.context, this.albumTitle, item, 0);
            }
            // Dates with no images get no header, so an empty date never shows a group.
            if (documentInfos.size() > 0) {
                if (isFirst) {
                    isFirst = false;
                    // Only the first photo of the first non-empty date becomes the album cover.
                    GlideUtils.getGlideFromView(this.albumImage).load(((DocumentInfo) documentInfos.get(0)).path).thumbnail(0.2f).centerCrop().into(this.albumImage);
                }
                // The header entry has an empty path and a hidden checkbox; its gId carries the
                // date that the photos below it share.
                DocumentInfo separator = new DocumentInfo();
                separator.path = "";
                separator.isVisible = View.GONE;
                separator.gId = item;
                this.items.add(separator);
                this.items.addAll(documentInfos);
                // These are the same objects just added to items, so setting gId and hiding the
                // checkbox here also changes the entries in the list.
                for (int i = 0; i < documentInfos.size(); i++) {
                    ((DocumentInfo) documentInfos.get(i)).gId = item;
                    ((DocumentInfo) documentInfos.get(i)).isVisible = View.GONE;
                }
            }
        }
        // An album with no photos closes the screen, though the rest of this method still runs and
        // sets the adapter.
        if (items.size() == 0) {
            CustomSystemAlbumActivity.this.finish();
        }
        this.adapter.setItems(this.items);
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
        // An empty list shows the empty-text view through the override below.
        this.setRightVisible(this.items.isEmpty());
    }


    /**
     * Finds the first entry whose rootId matches, copies the new path onto it, and writes it to
     * the media store row whose _id is that rootId. Only that one row is redrawn, and the loop
     * stops at the first match.
     */
    @Override
    public void removeItem(DocumentInfo info) {
        int i = 0;
        while (i < this.items.size()) {
            if (info.rootId.equals(((DocumentInfo) this.items.get(i)).rootId)) {
                Log.i("rootId", "rootId: " + info.rootId);
                ((DocumentInfo) this.items.get(i)).path = info.path;
                getContentResolver().update(PhotoProvider.imageUri, PhotoProvider.toContentValues((DocumentInfo) this.items.get(i)), "_id=?", new String[]{((DocumentInfo) this.items.get(i)).rootId});

                this.adapter.notifyItemChanged(i);
                return;
            }
            i++;
        }
    }

    /**
     * With at least one deleted entry, those entries are removed from the list and a success toast
     * shows. With none, only the failure toast shows.
     */
    @Override
    public void showDeleteResult(ArrayList<DocumentInfo> itemDelete, long totalSize) {
        if (itemDelete.size() > 0) {
            ToastUtils.showShort(R.string.delete_success);
            if (this.adapter != null) {
                this.items.removeAll(itemDelete);
                this.adapter.setItems(this.items);
                this.adapter.notifyDataSetChanged();
                return;
            }
            return;
        }
        ToastUtils.showShort(R.string.file_delete_failed);
    }

    @Override
    public void onSelectionChanged(List<DocumentInfo> selects) {
        // In NORMAL mode selection callbacks are ignored.
        if (getMode() != SelectActivity.NORMAL) {
            getBottomAction().getSelects().clear();
            if (selects.size() > 0) {
                getBottomAction().selectAll(selects);
            }
            // Counts only photo entries, skipping headers. For 2 headers and 5 photos, 5
            // selections switch to SELECT_ALL, and 4 keep MANAGE with a label showing how many are
            // selected.
            int ii = 0;
            for (int i = 0; i < items.size(); i++) {
                if (!TextUtils.isEmpty(items.get(i).path)) {
                    ii++;
                }
            }
            // An empty album with zero selections stays in MANAGE because of the non-zero check.
            if (selects.size() == ii && selects.size() != 0) {
                setMode(SelectActivity.SELECT_ALL);
            } else {
                setMode(SelectActivity.MANAGE);
                if (this.newTitleBar != null) {
                    this.newTitleBar.setRightText(R.string.select_all).setLeftText(String.format(this.getString(R.string.selected_num), "" + this.getSelectedItems().size())).setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel)).setTitle(this.newTitleBar.getTitle());
                    this.newTitleBar.setTvLayoutVisiable(false);
                    this.newTitleBar.setTvMoreVisiable(false);
                }
            }
        }
    }

    @Override
    protected void setRightVisible(boolean show) {
        super.setRightVisible(show);
        if (show) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onAction(View v, int actionId, List<DocumentInfo> selects) {
        boolean processed = false;
        switch (actionId) {
            case 0:
                this.resetSelection();
                return processed;
            case 1:
                this.resetSelection();
                this.confirmDelete(selects);
                processed = true;
                return processed;
            case 2:
                this.resetSelection();
                return processed;
            case 3:
                this.resetSelection();
                return processed;
            case 4:
                this.resetSelection();
                return processed;
            case 8:
                this.resetSelection();
                return processed;
            case 21:
                this.resetSelection();
                return processed;
            default:
                return false;
        }
    }

    /**
     * The dialog shows the count and the total size of the list, and nothing is deleted unless the
     * user confirms. The delete task reports back through showDeleteResult.
     */
    private void confirmDelete(final List<DocumentInfo> list) {
        this.getDialog().showDeleteDialog(list.size(), FileHelper.getTotalSize(list), new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                CustomSystemAlbumActivity.this.getDialog().dismiss();
                new BottomAction.DeleteTask(CustomSystemAlbumActivity.this, list).execute();
            }
        });
    }

    @Override
    protected void refreshActions() {
        if (getMode() == SelectActivity.NORMAL) {
            if (this.newTitleBar != null) {
                this.newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow)).setLeftText(newTitleBar.getTitle()).setTitle(this.newTitleBar.getTitle());
                this.newTitleBar.setTvMoreVisiable(false);
                this.newTitleBar.setTvLayoutVisiable(false);
                this.newTitleBar.setRightVisiable(false);
            }
        } else if (getMode() == SelectActivity.MANAGE) {
            if (this.newTitleBar != null) {
                this.newTitleBar.setRightText(R.string.select_all).setLeftText(String.format(this.getString(R.string.selected_num), "" + this.getSelectedItems().size())).setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel)).setTitle(this.newTitleBar.getTitle());
            }
        } else if (getMode() == SelectActivity.SELECT_ALL && newTitleBar != null) {
            this.newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
            this.newTitleBar.setRightText(R.string.cancle_select_all);
        }
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void handleBack() {
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
        } else if (getMode() != SelectActivity.NORMAL) {
            setMode(SelectActivity.NORMAL);
            // Unlike the left button and back key, this path does not clear the adapter or
            // bottom-bar selections.
            for (int i = 0; i < this.items.size(); i++) {
                ((DocumentInfo) this.items.get(i)).isChecked = false;
                ((DocumentInfo) this.items.get(i)).isVisible = View.GONE;
            }
            this.adapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }


    @Override
    protected void selectAllItems() {
        this.getBottomAction().clearSelection();
        List<DocumentInfo> temp = new ArrayList<>();
        temp.addAll(items);
        // drop the date header entries, they have an empty path
        for (int i = 0; i < temp.size(); i++) {
            if (TextUtils.isEmpty(temp.get(i).path)) {
                temp.remove(temp.get(i));
            }
        }
        // The adapter keeps the full list with headers. Only the selection excludes them.
        this.adapter.setItems(this.items);
        // temp holds only photo entries, so the bottom bar gets real files and never headers.
        this.getBottomAction().selectAll(temp);
    }

    @Override
    protected BottomAction createBottomAction() {
        BottomAction action = BottomAction.create(this);
        action.setActions(new int[]{0, 1, 21, 2, 4, 3});
        action.setActionListener(this);
        return action.show();
    }

    @Override
    protected String getTitleText() {
        // Falls back to an empty string when the intent had no title.
        return this.albumTitle != null ? this.albumTitle : "";
    }

    @Override
    public void onSelectionModeEntered() {
        setMode(SelectActivity.MANAGE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the add-photo launch in onClick, so returning from that screen
        // reloads the album.
        if (requestCode == 1) {
            loadAlbumItems();
        }
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.tv_add_photo:
                i = new Intent(this, CreateAlbumActivity.class);
                i.putExtra("album_title", this.albumTitle);
                startActivityForResult(i, 1);
                return;
            // Collects every photo entry, skipping headers, so the dialog's count and size cover
            // the whole album.
            case R.id.tv_delete_album:
                selectedDocs.clear();
                for (DocumentInfo doc : items) {
                    if (!TextUtils.isEmpty(doc.path)) {
                        selectedDocs.add(doc);
                    }
                }
                getDialog().showDeleteDialog(selectedDocs.size(), FileHelper.getTotalSize(selectedDocs), new PermissionDialog.PermissionDialogListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        CustomSystemAlbumActivity.this.getDialog().dismiss();
                        // Removes the images from the album through the provider, then rebuilds
                        // the list. An album left empty therefore closes the screen inside
                        // loadAlbumItems.
                        CustomSystemAlbumActivity.this.photoProvider.removeImagesFromAlbum(CustomSystemAlbumActivity.this, CustomSystemAlbumActivity.this.selectedDocs, CustomSystemAlbumActivity.this.albumTitle);
                        CustomSystemAlbumActivity.this.loadAlbumItems();
                        ToastUtils.showShort(R.string.delete_success);
                    }
                });
                return;
            default:
                return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in initTitleBars.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getMode() != SelectActivity.NORMAL) {
                setMode(SelectActivity.NORMAL);
                int i;
                for (i = 0; i < items.size(); i++) {
                    items.get(i).isVisible = View.GONE;
                    items.get(i).isChecked = false;
                }
                adapter.getSelectedItems().clear();
                getBottomAction().getSelects().clear();
                getBottomAction().getActionView().updateButtons(getBottomAction().getSelects());
                setMode(SelectActivity.NORMAL);
                refreshActions();
                return true;
            }
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the main thread, so changing items and the adapter here happens on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshData(CacheKey cacheKey) {
        // Only the time-axis refresh key is handled, and its payload is cast to a list of
        // DocumentInfo.
        if (cacheKey.key.equals(TimeAxisFragment.REFRESH_EVENT_KEY)) {
            List<DocumentInfo> infos = (List<DocumentInfo>) cacheKey.payload;
            if (items != null && adapter != null) {
                for (int i = 0; i < infos.size(); i++) {
                    for (int j = 0; j < items.size(); j++) {
                        // Any entry whose path equals a payload path is removed. The j-- keeps the
                        // index on the entry that slid into the removed slot, so neighbours with
                        // matching paths are not skipped.
                        if (TextUtils.equals(infos.get(i).path, items.get(j).path)) {
                            items.remove(j);
                            j--;
                        }
                    }
                }
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears both the adapter and bottom-bar selections and hides every checkbox before going back
     * to NORMAL. refreshActions runs last so the title bar shows the NORMAL layout.
     */
    public void resetSelection() {
        adapter.getSelectedItems().clear();
        getBottomAction().clearSelection();
        for (int i = 0; i < items.size(); i++) {
            items.get(i).isChecked = false;
            items.get(i).isVisible = View.GONE;
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        setMode(SelectActivity.NORMAL);
        refreshActions();
    }
}
