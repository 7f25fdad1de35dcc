/*
 * Lets the user create a photo album, or add photos to an existing one, by picking images from a
 * date-grouped grid and saving them under a name. initTitleBars reads the optional "album_title"
 * extra, binds the views, wires the title bar and save button, then calls loadGroups to fill the
 * shared documents list that RcvGridTitleAdapter draws. loadGroups reads each distinct taken date
 * and appends a header item followed by that date's photos. Saving runs on a worker thread that
 * locks on the activity, checks the name, writes rows through the ContentResolver and finishes the
 * screen. Back presses and the title bar's left button first clear any selection and only close
 * the screen when nothing is selected.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.adapter.RcvGridTitleAdapter;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Create album screen.
 */
@LayoutId(value = R.layout.activity_create_album)
public class CreateAlbumActivity extends SelectActivity implements RcvGridTitleAdapter.SelectionListener, RcvGridTitleAdapter.ItemListener, BottomActionView.ActionListener {

    /**
     * Set in initTitleBars together with contentResolver, before loadGroups runs; every query and
     * the name check read these fields.
     */
    private Context context;
    /**
     * Null or empty means a new album is being created; otherwise photos are being added to this
     * album, which locks the name field, turns off the name clash check and filters loadGroups.
     */
    private String albumTitle;
    private View emptyView;
    private TextView saveButton;
    private EditText albumNameEdit;
    private RecyclerView recyclerView;
    private ContentResolver contentResolver;
    private RcvGridTitleAdapter photoAdapter;
    /**
     * Flat list of header items and photo items, shared by reference with photoAdapter; loadGroups
     * clears it and fills it again.
     */
    private ArrayList<DocumentInfo> documents = new ArrayList<>();
    private PhotoProvider photoProvider = new PhotoProvider();

    /**
     * Putting "distinct datetaken" in the projection makes the query return one row per taken
     * date.
     */
    private List<String> queryDistinctDates(String[] projection, String selection, String[] selectionArgs) {
        Cursor cursor = contentResolver.query(PhotoProvider.imageUri, projection, selection, selectionArgs, "_id DESC");
        return photoProvider.getDateTakenList(cursor);
    }

    /**
     * True when a new album would take a name that is already listed. Adding to an existing album
     * (albumTitle set) never clashes.
     */
    private boolean isNameTaken(String name) {
        return TextUtils.isEmpty(albumTitle) && photoProvider.loadDistinctColumn(context, "album_name").contains(name);
    }

    /**
     * @param name Album name to save
     */
    private void saveAlbum(final String name) {
        // The work runs off the UI thread, and locking on the activity stops two quick taps from
        // both passing the name check and inserting the same album twice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (CreateAlbumActivity.this) {
                if (isNameTaken(name)) {
                    ToastUtils.showShort(R.string.album_exist);
                    return;
                }
                if (photoAdapter.getSelectedItems().size() == 0) {
                    // When the list is empty and the user taps the save button
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog has to be created on the UI thread, so it is posted
                            // there; the worker then returns without finishing the screen.
                            getDialog().showHintDialog(R.string.save_empty_album_title, R.string.save_empty_album_hint, new PermissionDialog.PermissionDialogListener() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onConfirm() {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The name is checked again under the same lock
                                            // because time has passed while the dialog was open;
                                            // the screen is finished whether or not the insert
                                            // happened.
                                            synchronized (CreateAlbumActivity.this) {
                                                if (!isNameTaken(name)) {
                                            DocumentInfo document = new DocumentInfo();
                                            document.albumName = name;
                                            contentResolver.insert(PhotoProvider.imageUri, PhotoProvider.toContentValues(document));
                                                }
                                            }
                                            finish();
                                        }
                                    }).start();
                                }
                            });
                        }
                    });
                    return;
                }

                // A row holding only the album name is written first, so the name shows up in
                // loadDistinctColumn and therefore in later isNameTaken checks.
                DocumentInfo document = new DocumentInfo();
                document.albumName = name;
                contentResolver.insert(PhotoProvider.imageUri, PhotoProvider.toContentValues(document));

                List<DocumentInfo> selectedDocuments = photoAdapter.getSelectedItems();
                for (DocumentInfo info : selectedDocuments) {
                    info.albumName = name;
                    // Stored in seconds: 1700000000123 ms becomes 1700000000.
                    info.dateAlbumAdd = System.currentTimeMillis() / 1000L;
                    // A photo whose row already carries an album gets a copy row with isExist = 1,
                    // which leaves its old album membership alone; otherwise its own row is
                    // updated in place by _id = rootId.
                    if (photoProvider.hasAlbumName(info.rootId, context)) {
                        info.isExist = 1;
                        contentResolver.insert(PhotoProvider.imageUri, PhotoProvider.toContentValues(info));
                    } else {
                        contentResolver.update(PhotoProvider.imageUri, PhotoProvider.toContentValues(info), "_id=?", new String[]{info.rootId});
                    }
                }
                finish();
                }
            }
        }).start();
    }

    /**
     * Sorted newest _id first, like queryDistinctDates; filterExistingImages turns the cursor into
     * the result list.
     */
    private List<DocumentInfo> queryDocuments(String[] projection, String selection, String[] selectionArgs) {
        Cursor cursor = contentResolver.query(PhotoProvider.imageUri, projection, selection, selectionArgs, "_id DESC");
        return photoProvider.filterExistingImages(context, cursor);
    }

    /**
     * Loads the photos grouped by the date they were taken.
     */
    private void loadGroups() {
        // Cleared first so that a repeated load does not append a second copy of every group.
        documents.clear();

        List<String> dates = queryDistinctDates(new String[]{"distinct datetaken"}, null, null);

        for (int i = 0; i < dates.size(); i++) {
            final String date = dates.get(i);

            String where;
            String[] selectionArgs;
            // When adding to an album, rows already tagged with that album are left out of the
            // query.
            if (!TextUtils.isEmpty(albumTitle)) {
                where = "is_delete !=? and album_name !=? and datetaken=? group by _id";
                selectionArgs = new String[]{"1", albumTitle, date};
            } else {
                where = "is_delete !=? and datetaken=? group by _id";
                selectionArgs = new String[]{"1", date};
            }

            List<DocumentInfo> items = queryDocuments(null, where, selectionArgs);

            // Leave out the photos that are already in the album
            if (!TextUtils.isEmpty(albumTitle)) {
                // The album rows are fetched again for every date. After a removal, m is stepped
                // back so the element that shifted into slot m is checked next: with [a, b, c] and
                // b matching at m = 1, b is removed, m drops to 0, and the loop moves on to c at
                // index 1.
                List<DocumentInfo> queryInfo = queryAlbumDocuments();
                try {
                    for (int m = 0; m < items.size(); m++) {
                        for (int n = 0; n < queryInfo.size(); n++) {
                            if (!items.isEmpty() && items.get(m).path.equals(queryInfo.get(n).path)) {
                                items.remove(m);
                                m--;
                                break;
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            // A date whose photos were all filtered out gets no header.
            if (items.size() > 0) {
                // header item
                DocumentInfo headerItem = new DocumentInfo();
                // A header is marked by an empty path and GONE visibility, and it carries the date
                // in gId so the adapter can group the rows under it.
                headerItem.path = "";
                headerItem.isVisible = View.GONE;
                headerItem.gId = date;
                documents.add(headerItem);
                // Child item
                documents.addAll(items);

                // The children are the same objects that were just added to documents, so tagging
                // them after addAll still changes the entries in the list.
                for (int j = 0; j < items.size(); j++) {
                    items.get(j).gId = date;
                    items.get(j).isVisible = View.VISIBLE;
                }
            }
        }

        photoAdapter.setItems(documents);
        photoAdapter.notifyDataSetChanged();

        // The empty view is only ever made visible here, never hidden.
        if (documents.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the rows tagged with albumTitle, newest first; loadGroups compares them to each
     * date's photos by path.
     */
    private List<DocumentInfo> queryAlbumDocuments() {
        String[] selectionArgs = new String[]{albumTitle};
        Cursor cursor = getContentResolver().query(PhotoProvider.imageUri, null, "album_name=?", selectionArgs, "_id DESC");
        return photoProvider.filterExistingImages(this, cursor);
    }

    /**
     * With a selection active, the first back press only leaves selection mode and restores the
     * title bar; a later press with nothing selected closes the screen.
     */
    private void handleBackPress() {
        if (photoAdapter.getSelectedItems().size() > 0) {
            photoAdapter.clearChecked();
            titleBar.setTitle(getString(R.string.create_album));
            titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
            titleBar.setRightVisiable(false);
            // Every entry, headers included, is unchecked and made visible again.
            for (int j = 0; j < documents.size(); j++) {
                documents.get(j).isChecked = false;
                documents.get(j).isVisible = View.VISIBLE;
            }
            photoAdapter.notifyDataSetChanged();
            return;
        }
        finish();
    }


    @Override
    protected void initTitleBars() {
        super.initTitleBars();

        context = this;
        contentResolver = getContentResolver();

        albumTitle = getIntent().getStringExtra("album_title");

        emptyView = findViewById(R.id.tv_empty);
        saveButton = findViewById(R.id.tv_save);
        albumNameEdit = findViewById(R.id.et_album_name);
        recyclerView = findViewById(R.id.recycler_view);

        // When the album already exists when the user is editing the album
        if (!TextUtils.isEmpty(albumTitle)) {
            // The existing name is locked, so saveAlbum receives the current album title, and
            // isNameTaken lets it through because albumTitle is set.
            albumNameEdit.setText(albumTitle);
            albumNameEdit.setFocusable(false);
            albumNameEdit.setEnabled(false);
        }

        // Three-column grid; this activity is passed to the adapter both as the selection listener
        // and as the item listener.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        photoAdapter = new RcvGridTitleAdapter(this, documents, this, this);
        recyclerView.setAdapter(photoAdapter);

        titleBar.setRightVisiable(false);
        // The right button only swaps the left icon to the cancel icon and hides itself.
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
                titleBar.setRightVisiable(false);
            }
        });
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so a name made only of spaces counts as empty and shows the
                // toast.
                String s = albumNameEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(s)) {
                    saveAlbum(s);
                } else {
                    ToastUtils.showShort(R.string.album_cannot_empty);
                }
            }
        });

        // Runs on the UI thread at the end of setup, after the resolver, views and adapter exist.
        loadGroups();
    }

    @Override
    public void onSelectionChanged(List<DocumentInfo> infos) {
        // Only the title goes back here; the left icon is restored by handleBackPress.
        if (infos.size() == 0) {
            titleBar.setTitle(getString(R.string.create_album));
        } else {
            // With three photos selected, "3" is formatted into the selected_num string.
            titleBar.setTitle(String.format(getString(R.string.selected_num), "" + infos.size()));
            titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
        }
    }

    @Override
    protected void setRightVisible(boolean show) {
        // Does not call the superclass; it only shows the empty view when there is nothing to
        // list.
        if (documents.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onAction(View item, int action, List<DocumentInfo> infos) {
        // Returns false for every action.
        return false;
    }

    @Override
    protected BottomAction createBottomAction() {
        BottomAction bottomAction = BottomAction.create(this);
        bottomAction.setActions(6, 1, 3);
        bottomAction.setActionListener(this);
        return bottomAction.show();
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    public void onSelectionModeEntered() {
        titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
        titleBar.setRightVisiable(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed; all other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Control of back key.
            handleBackPress();
            // Back is handled only through `handleBackPress`.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
