/*
 * Shows the non-recycled photos either as one tile per folder or as the photos of one opened
 * folder, and switches between the two by swapping cached adapters on the list and on the host
 * activity. Each resume starts a background load that groups the provider's photos by folder,
 * stores the result in a map on the UI thread and refreshes whichever view is on screen. The
 * static mode, together with openedFolder, records the current view: openFolder and closeFolder
 * set it, and onActivityCreated resets it to 0 when no folder is open. handleBack and
 * onTitleRightClick read mode to decide what a key press does.
 */
package com.ralrilor.app.filemanager.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.PhotoHomepageActivity;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.activity.ViewPhotoActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.GalleryDirDelegate;
import com.ralrilor.app.filemanager.ui.adapter.delegate.RecentMediaDelegate;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The gallery tab: the photos that are not in the recycle bin, by folder. Mode 0 shows the folder
 * tiles (cover, name, photo count); a tap opens mode 1, the folder's photos, which the bottom bar
 * acts on. Back leaves the selection, then the folder, then the screen.
 */
@LayoutId(R.layout.wrap_recycleview)
public class GalleryFragment extends BaseFragment {
    /**
     * Static, so every instance shares it and it outlives the fragment; 0 means folder tiles and 1
     * means the photos of openedFolder.
     */
    public static int mode;
    private PhotoHomepageActivity activity;
    private RecyclerView recyclerView;
    private View emptyView;
    private ComnAdapter<DocumentInfo> dirAdapter;
    private ComnAdapter<DocumentInfo> photoAdapter;
    /**
     * Maps each folder path to its photos and is replaced wholesale on the UI thread after each
     * load; its order is the order in which each folder first appears in the provider's list.
     */
    private final Map<String, List<DocumentInfo>> folders = new LinkedHashMap<>();
    /**
     * The tile of the folder shown in mode 1, and null in mode 0.
     */
    private DocumentInfo openedFolder;

    /**
     * The DocumentInfo travels in the arguments under the key "doc".
     */
    public static GalleryFragment newInstance(DocumentInfo info) {
        Bundle args = new Bundle();
        args.putParcelable("doc", info);
        GalleryFragment fragment = new GalleryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initViews() {
        emptyView = findView(R.id.tv_empty);
        recyclerView = (RecyclerView) findView(R.id.rv_file);
        // Three photos or folder tiles per row.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment recreated with no open folder starts on the tiles, even if an earlier
        // instance left the static mode at 1.
        if (openedFolder == null) {
            mode = 0;
        }
        // The activity gets the same adapter, because its bottom bar and selection work on the
        // list it holds.
        recyclerView.setAdapter(getAdapter(mode));
        activity.setAdapter(getAdapter(mode));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a PhotoHomepageActivity, and any other context fails this cast.
        activity = (PhotoHomepageActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The photos are reloaded on every resume, so photos deleted or moved elsewhere drop out
        // when the user returns.
        loadFolders();
    }

    /**
     * Each adapter is made once and cached, so later calls return the instance on screen and
     * setItems on it updates the visible list; any mode other than 0 gives the photo adapter.
     */
    public ComnAdapter<DocumentInfo> getAdapter(int mode) {
        if (mode == 0) {
            if (dirAdapter == null) {
                dirAdapter = new ComnAdapter<DocumentInfo>(activity).addCell(new GalleryDirDelegate())
                        .setListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                                // The tapped tile comes from the adapter's current items, which
                                // are the tiles of the last load.
                                openFolder(dirAdapter.getItems().get(position));
                            }

                            @Override
                            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                                // Long presses on tiles are consumed and do nothing.
                                return true;
                            }
                        });
            }
            return dirAdapter;
        }
        if (photoAdapter == null) {
            photoAdapter = new ComnAdapter<DocumentInfo>(activity).addCell(new RecentMediaDelegate(activity))
                    .setListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                            // The viewer reads its list from a static field, so that field is
                            // refilled with this folder's photos before the start; Position is the
                            // tapped photo's index in the same list.
                            ViewPhotoActivity.photoList.clear();
                            ViewPhotoActivity.photoList.addAll(photoAdapter.getItems());
                            Intent intent = new Intent(activity, ViewPhotoActivity.class);
                            intent.putExtra("Position", position);
                            activity.startActivity(intent);
                        }

                        @Override
                        public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                            // The long press is not consumed here, so it is left to other
                            // handling.
                            return false;
                        }
                    });
        }
        return photoAdapter;
    }

    /**
     * Reads the photo table off the main thread: one entry per file, recycled photos left out,
     * grouped by the folder that holds them. The folder tile carries the folder name, its newest
     * photo as cover and the photo count.
     */
    private void loadFolders() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, List<DocumentInfo>> byFolder = new LinkedHashMap<>();
                Set<String> paths = new HashSet<>();
                for (DocumentInfo info : new PhotoProvider().loadImagesByType(activity, 0)) {
                    // Recycled photos are skipped, and so is any path already seen, so a file
                    // listed twice is counted once.
                    if ("1".equals(info.isDelete) || !paths.add(info.path)) {
                        continue;
                    }
                    // The group key is the parent directory path: for example, /a/x.jpg, /a/y.jpg
                    // and /b/z.jpg give the group /a with two photos and the group /b with one.
                    String folder = new File(info.path).getParent();
                    if (!byFolder.containsKey(folder)) {
                        byFolder.put(folder, new ArrayList<DocumentInfo>());
                    }
                    byFolder.get(folder).add(info);
                }
                final List<DocumentInfo> tiles = new ArrayList<>();
                for (Map.Entry<String, List<DocumentInfo>> entry : byFolder.entrySet()) {
                    DocumentInfo tile = new DocumentInfo();
                    // The tile's documentId is the folder path, which openFolder and the reload
                    // use to look up its photos in folders.
                    tile.documentId = entry.getKey();
                    tile.albumName = new File(entry.getKey()).getName();
                    // The first photo in provider order serves as the cover and size holds the
                    // photo count, so /a above gets cover /a/x.jpg and size 2.
                    tile.path = entry.getValue().get(0).path;
                    tile.size = entry.getValue().size();
                    tiles.add(tile);
                }
                // Once the fragment is detached there is no activity to post to, so the result is
                // dropped.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // folders is written only here, on the UI thread, so the tap handlers
                        // never see a half-built map.
                        folders.clear();
                        folders.putAll(byFolder);
                        getAdapter(0).setItems(tiles);
                        // An open folder is refreshed from the new map; if it no longer has any
                        // photos, the list becomes empty rather than keeping stale entries.
                        if (mode == 1 && openedFolder != null) {
                            List<DocumentInfo> photos = folders.get(openedFolder.documentId);
                            getAdapter(1).setItems(photos != null ? photos : new ArrayList<DocumentInfo>());
                        }
                        // Whether the empty view shows depends on the folder count, not on the
                        // opened folder's photos.
                        emptyView.setVisibility(tiles.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                    }
                });
            }
        }).start();
    }

    private void openFolder(DocumentInfo folder) {
        openedFolder = folder;
        mode = 1;
        // The adapter gets a copy, so later loads that replace folders do not change the list
        // underneath it.
        getAdapter(1).setItems(new ArrayList<>(folders.get(folder.documentId)));
        recyclerView.setAdapter(getAdapter(1));
        activity.setAdapter(getAdapter(1));
        // The title shows the folder name, and the select button that onTitleRightClick handles
        // appears.
        activity.titleBar.setLeftText(folder.albumName);
        activity.titleBar.setRightVisiable(true);
    }

    private void closeFolder() {
        openedFolder = null;
        mode = 0;
        recyclerView.setAdapter(getAdapter(0));
        activity.setAdapter(getAdapter(0));
        // Back on the tiles, the title returns to the images label and the select button is
        // hidden.
        activity.titleBar.setLeftText(getString(R.string.image));
        activity.titleBar.setRightVisiable(false);
    }

    /**
     * The select button of an open folder: select, then select all, then back to select with
     * nothing chosen.
     */
    public void onTitleRightClick() {
        // Selection is offered only inside a folder.
        if (mode != 1) {
            return;
        }
        if (activity.getMode() == SelectActivity.NORMAL) {
            activity.setMode(SelectActivity.MANAGE);
        } else if (activity.getMode() == SelectActivity.MANAGE) {
            activity.setMode(SelectActivity.SELECT_ALL);
        } else {
            // Any other mode, such as SELECT_ALL, clears the current choice before returning to
            // MANAGE.
            activity.getBottomAction().clearSelection();
            activity.setMode(SelectActivity.MANAGE);
        }
    }

    public void handleBack() {
        // A selection mode is left first, then an open folder, and only after both is the activity
        // finished.
        if (activity.getMode() != SelectActivity.NORMAL) {
            activity.setMode(SelectActivity.NORMAL);
        } else if (mode == 1) {
            closeFolder();
        } else {
            activity.finish();
        }
    }
}
