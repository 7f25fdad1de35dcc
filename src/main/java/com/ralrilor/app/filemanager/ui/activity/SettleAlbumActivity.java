/*
 * Shows the photos of one album, named by the albumName extra, in a three-column grid and lets the
 * user select photos and remove them from that album. PhotoProvider reloads the list on every
 * onResume and after each removal. The one-element selectionMode array is a flag shared by the
 * title bar listeners, the back key and the adapter callbacks. Entering selection reveals
 * per-photo markers through DocumentInfo.isVisible. Leaving it resets the adapter's selection,
 * restores the back arrow and album title, and hides the save button.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.adapter.SettleAlbumAdapter;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;

import java.util.ArrayList;
import java.util.List;

@LayoutId(R.layout.activity_settle_album)
public class SettleAlbumActivity extends SelectActivity implements SettleAlbumAdapter.SettleSelectionChangeListener, SettleAlbumAdapter.SettleSelectionModeListener, BottomActionView.ActionListener {

    private ContentResolver contentResolver;
    private RecyclerView recyclerView;
    private Context context;
    private String albumName;
    private TextView saveButton;
    private ArrayList<DocumentInfo> photos = new ArrayList<>();
    private SettleAlbumAdapter albumAdapter;
    private PhotoProvider photoProvider = new PhotoProvider();
    private TextView emptyView;

    /**
     * Held in a final array so the anonymous listeners can change it; index 0 is true while photos
     * are being selected.
     */
    final boolean[] selectionMode = {false};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        contentResolver = this.getContentResolver();
        Intent intent = getIntent();
        albumName = intent.getStringExtra("albumName");
    }

    private void reloadPhotos() {
        photos.clear();
        titleBar.setTitle(albumName);
        // photos is replaced by a new list, so the adapter receives it through setItems and is set
        // on the RecyclerView again.
        photos = photoProvider.loadImagesByAlbum(this, albumName);
        for (int i = 0; i < photos.size(); i++) {
            // Every photo starts with its selection marker hidden.
            photos.get(i).isVisible = View.GONE;
        }
        albumAdapter.setItems(photos);
        recyclerView.setAdapter(albumAdapter);
        albumAdapter.notifyDataSetChanged();
        // The empty view shows, and the right button is hidden, only when the album has no photos.
        if (photos.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            titleBar.setRightVisiable(false);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadPhotos();
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        emptyView = (TextView) findViewById(R.id.tv_empty);
        saveButton = (TextView) findViewById(R.id.tv_save);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        albumAdapter = new SettleAlbumAdapter(this, photos, this, this);
        recyclerView.setAdapter(albumAdapter);
        titleBar.setRightVisiable(false);

        // Turning on selection shows every photo's marker and sets the title to zero selected.
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < photos.size(); i++) {
                    photos.get(i).isVisible = View.VISIBLE;
                }
                albumAdapter.notifyDataSetChanged();

                titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
                titleBar.setTitle(String.format(getString(R.string.selected_num), "0"));
                titleBar.setRightVisiable(false);
                selectionMode[0] = true;
            }
        });

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While selecting, the left button only cancels the selection; otherwise it closes
                // the screen, the same as the back key in onKeyDown.
                if (selectionMode[0]) {
                    albumAdapter.resetSelection();
                    titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
                    titleBar.setRightVisiable(false);
                    selectionMode[0] = false;
                    albumAdapter.notifyDataSetChanged();
                    titleBar.setTitle(albumName);
                    saveButton.setVisibility(View.GONE);
                } else {
                    finish();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal needs an album name, and an empty or missing one only shows a toast.
                // After the selected photos are removed, the selection is reset and the grid
                // reloaded.
                if (!TextUtils.isEmpty(albumName)) {
                    photoProvider.removeImagesFromAlbum(context, albumAdapter.getSelectedItems(), albumName);
                    albumAdapter.resetSelection();
                    titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
                    selectionMode[0] = false;
                    titleBar.setTitle(albumName);
                    saveButton.setVisibility(View.GONE);
                    reloadPhotos();
                } else {
                    ToastUtils.showShort(R.string.album_cannot_empty);
                }

            }
        });
    }

    @Override
    protected BottomAction createBottomAction() {
        final BottomAction action = BottomAction.create(this);
        action.setActions(new int[]{6, 1, 3});
        action.setActionListener(this);
        return action
                .show();
    }

    @Override
    protected String getTitleText() {
        // Null because the title is set from albumName instead.
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectionMode[0]) {
                albumAdapter.resetSelection();
                titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
                titleBar.setRightVisiable(false);
                selectionMode[0] = false;
                albumAdapter.notifyDataSetChanged();
                titleBar.setTitle(albumName);
                saveButton.setVisibility(View.GONE);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSelectionModeEntered() {
        titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
        titleBar.setRightVisiable(false);
        selectionMode[0] = true;
    }

    @Override
    public void onSelectionChanged(List<DocumentInfo> selects) {
        if (!selectionMode[0]) {
            titleBar.setTitle(albumName);
        } else {
            // With 2 photos selected the title becomes selected_num filled with "2"; outside
            // selection mode the album name is shown instead.
            titleBar.setTitle(String.format(getString(R.string.selected_num), selects.size() + ""));
        }
        // The save button is visible only while at least one photo is selected.
        saveButton.setVisibility(selects.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onAction(View sender, int action, List<DocumentInfo> selects) {
        return false;
    }
}
