/*
 * Shows the user's photo albums in two lists: a horizontal row of personal albums grouped by album
 * name, and a two-column grid of system albums grouped by city, or by date taken when no city
 * qualifies. Every onResume calls loadAlbums, which queries PhotoProvider on a worker thread and
 * posts the results back to the UI thread. Those results only reach the screen once initViews has
 * created the adapters. The adapters share the personalAlbums and systemAlbums lists with the
 * fragment. onAttach keeps the host PhotoHomepageActivity and the "doc" argument set by
 * newInstance, and that argument decides the title-bar button in setEmptyViewVisible.
 */
package com.ralrilor.app.filemanager.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.CreateAlbumActivity;
import com.ralrilor.app.filemanager.ui.activity.PhotoHomepageActivity;
import com.ralrilor.app.filemanager.ui.activity.SettlePhotoActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.PersonalAlbumAdapter;
import com.ralrilor.app.filemanager.ui.adapter.SystemAlbumAdapter;
import com.ralrilor.app.filemanager.ui.adapter.delegate.ItemDelegate;
import com.ralrilor.app.filemanager.ui.adapter.delegate.RecentOtherDelegate;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;

import java.util.ArrayList;
import java.util.List;

@LayoutId(R.layout.fragment_my_picture)
public class MyPictureFragment extends BaseFragment implements View.OnClickListener {

    /**
     * One album entry: its display name, the path of its cover image (the first image the provider
     * returns, or "" when it has none) and its image count as a decimal string, for example "12".
     * As a non-static inner class, each instance holds a reference to the enclosing fragment.
     */
    public class AlbumInfo {
        private String name;
        private String path;
        private String count;

        public AlbumInfo(String name, String path, String count) {
            this.name = name;
            this.path = path;
            this.count = count;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public String getCount() {
            return count;
        }
    }

    /**
     * Set in onAttach by casting the context, so a host that is not a PhotoHomepageActivity fails
     * there with ClassCastException; used as the Context for queries, layout managers and
     * adapters.
     */
    private PhotoHomepageActivity activity;
    private View myAlbumText;
    private View capacityAlbumText;
    private RecyclerView personalAlbumList;
    private PersonalAlbumAdapter personalAlbumAdapter;
    private RecyclerView systemAlbumList;
    private SystemAlbumAdapter systemAlbumAdapter;

    private View createAlbumLayout;
    private View settlePhotoLayout;
    private View emptyView;
    private final int code = 42;

    /**
     * These same list objects are handed to the adapters in initViews and passed again on each
     * reload; they are changed only inside runnables posted to the UI thread.
     */
    private List<AlbumInfo> personalAlbums = new ArrayList<>();
    private List<AlbumInfo> systemAlbums = new ArrayList<>();
    /**
     * Built lazily and cached by getAdapter.
     */
    private ComnAdapter<DocumentInfo> adapter;
    /**
     * Stays null when the fragment has no arguments or no "doc" entry, which makes isImagesRoot
     * false.
     */
    private DocumentInfo documentInfo;


    /**
     * The "doc" key written here is the one onAttach reads back into documentInfo.
     */
    public static MyPictureFragment newInstance(DocumentInfo docInfo) {
        Bundle args = new Bundle();
        args.putParcelable("doc", docInfo);
        MyPictureFragment fragment = new MyPictureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on a new thread on every call. Albums are queried into local lists on that worker
     * thread, and the member lists are replaced on the UI thread. Adapter updates are posted back
     * to the UI thread only while an activity is still attached.
     */
    private void loadAlbums() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Results go into fresh local lists, so the worker never changes lists an adapter
                // may be reading at that moment.
                final List<AlbumInfo> newPersonalAlbums = new ArrayList<>();
                final List<AlbumInfo> newSystemAlbums = new ArrayList<>();
                PhotoProvider photoProvider = new PhotoProvider();
                //自定义相册
                List<String> albumNames = photoProvider.loadDistinctColumn(activity, "album_name");
                AlbumInfo albumInfo;
                String albumTitlePath;
                // An album with no images still gets an entry, with cover "" and count "0". For
                // example, album "Trips" with 3 images becomes AlbumInfo("Trips", <path of first
                // image>, "3").
                for (int i = 0; i < albumNames.size(); i++) {
                    if (photoProvider.loadImagesByAlbum(activity, albumNames.get(i)).size() > 0) {
                        albumTitlePath = photoProvider.loadImagesByAlbum(activity, albumNames.get(i)).get(0).path;
                    } else {
                        albumTitlePath = "";
                    }
                    albumInfo = new AlbumInfo(albumNames.get(i),
                            albumTitlePath,
                            photoProvider.loadImagesByAlbum(activity, albumNames.get(i)).size() + "");
                    newPersonalAlbums.add(albumInfo);
                }
                // System albums are only built once the adapters exist, that is after initViews.
                // Before that, the loaded personal albums are dropped.
                if (null != personalAlbumAdapter) {
                    // Attachment is checked at posting time; if the fragment is detached here, the
                    // personal results are discarded.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                personalAlbums.clear();
                                personalAlbums.addAll(newPersonalAlbums);
                                personalAlbumAdapter.setAlbums(personalAlbums);
                                personalAlbumAdapter.notifyDataSetChanged();
                                // The heading is hidden when there are no personal albums and
                                // shown again when a later load finds some.
                                if (personalAlbumAdapter.getItemCount() == 0) {
                                    myAlbumText.setVisibility(View.GONE);
                                } else {
                                    myAlbumText.setVisibility(View.VISIBLE);
                                }

                            }
                        });
                    }

                    //系统相册
                    List<String> cities = photoProvider.loadDistinctColumn(activity, "city");

                    List<DocumentInfo> photos;
                    for (int i = 0; i < cities.size(); i++) {
                        photos = photoProvider.loadImagesByCity(activity, cities.get(i));
                        // A city needs at least 4 photos to become an album: a city with 3 photos
                        // is skipped, and one with 7 yields count "7".
                        if (photos.size() >= 4) {
                            albumInfo = new AlbumInfo(cities.get(i),
                                    (photos.get(0)).path,
                                    photos.size() + "");
                            newSystemAlbums.add(albumInfo);
                        }
                    }

                    // The date-taken grouping runs only when no city reached 4 photos. Each
                    // distinct datetaken value needs at least 10 photos to become an album.
                    if (newSystemAlbums.size() == 0) {
                        List<String> dateTakens = photoProvider.loadDistinctColumn(activity, "datetaken");
                        List<DocumentInfo> dayPhotos;
                        for (int i = 0; i < dateTakens.size(); i++) {
                            dayPhotos = photoProvider.loadImagesByDateTaken(activity, dateTakens.get(i));
                            if (dayPhotos.size() >= 10) {
                                albumInfo = new AlbumInfo(dateTakens.get(i),
                                        (dayPhotos.get(0)).path,
                                        dayPhotos.size() + "");
                                newSystemAlbums.add(albumInfo);
                            }
                        }
                    }

                    // The fragment may be detached by the time the queries finish. In that case
                    // the grid update is dropped, and systemAlbums keeps its previous data.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                systemAlbums.clear();
                                systemAlbums.addAll(newSystemAlbums);
                                systemAlbumAdapter.setAlbums(systemAlbums);
                                systemAlbumAdapter.notifyDataSetChanged();
                                // The system heading is hidden when the grid ends up empty.
                                if (systemAlbumAdapter.getItemCount() == 0) {
                                    capacityAlbumText.setVisibility(View.GONE);
                                }

                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * True only when an argument document exists and its documentId is exactly "images_root".
     */
    private boolean isImagesRoot() {
        return (this.documentInfo != null) && "images_root".equals(this.documentInfo.documentId);
    }

    @Override
    protected void initViews() {
        // Finds the views and wires the two action layouts to onClick. Personal albums scroll
        // horizontally, and system albums use a two-column grid with nested scrolling turned off.
        // Both adapters wrap the shared lists, and until this runs loadAlbums skips every UI
        // update.
        myAlbumText = findView(R.id.text_my_album);
        capacityAlbumText = findView(R.id.text_capacity_album);
        emptyView = findView(R.id.tv_empty);
        personalAlbumList = (RecyclerView) findView(R.id.rv_personal_album);
        systemAlbumList = (RecyclerView) findView(R.id.rv_system_album);
        personalAlbumList.setHasFixedSize(true);
        createAlbumLayout = findView(R.id.ll_create_album);
        settlePhotoLayout = findView(R.id.ll_settle_photo);
        createAlbumLayout.setOnClickListener(this);
        settlePhotoLayout.setOnClickListener(this);
        personalAlbumList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        systemAlbumList.setLayoutManager(new GridLayoutManager(activity, 2));
        systemAlbumList.setHasFixedSize(true);
        systemAlbumList.setNestedScrollingEnabled(false);

        personalAlbumAdapter = new PersonalAlbumAdapter(personalAlbums, activity);
        systemAlbumAdapter = new SystemAlbumAdapter(systemAlbums, activity);
        personalAlbumList.setAdapter(personalAlbumAdapter);
        systemAlbumList.setAdapter(systemAlbumAdapter);
    }

    /**
     * At the images root the title bar's right element is always hidden; elsewhere it is shown
     * only when the list is not empty. INVISIBLE keeps the empty view's layout space, unlike GONE.
     */
    @Override
    public void setEmptyViewVisible(boolean isShow) {
        if (isImagesRoot()) {
            this.activity.titleBar.setRightVisiable(false);
        } else {
            this.activity.titleBar.setRightVisiable(!isShow);
        }

        emptyView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Created on the first call and reused afterwards. Item clicks do nothing, and long clicks
     * return false, so they are not consumed.
     */
    public ComnAdapter<DocumentInfo> getAdapter() {
        if (adapter == null) {
            adapter = new ComnAdapter<DocumentInfo>(activity).addCell(createItemStyle())
                    .setListener(new OnItemClickListener() {

                        @Override
                        public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {

                        }

                        @Override
                        public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                            return false;
                        }
                    });
        }
        return adapter;
    }

    public ItemDelegate<DocumentInfo> createItemStyle() {
        return new RecentOtherDelegate(activity);
    }

    /**
     * Does nothing before onAttach has stored the activity.
     */
    public void finishActivity() {
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (PhotoHomepageActivity) context;
        if (getArguments() != null) {
            // documentInfo is read here, before any view callback, so isImagesRoot is ready by the
            // time setEmptyViewVisible runs.
            this.documentInfo = getArguments().getParcelable("doc");
        }
        Log.i("MyPictureFragment", "onAttach");
        if (activity == null){
            Log.i("MyPictureFragment", "mActivity == null");
        }
    }

    @Override
    public void onClick(View v) {

        // Each action first records its analytics event, then opens its screen.
        switch (v.getId()) {
            case R.id.ll_create_album:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_PHOTO_CREATE_ALBUM);
                activity.startActivity(new Intent(activity, CreateAlbumActivity.class));
                break;
            case R.id.ll_settle_photo:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_PHOTO_SETTLE_FROM_MY);
                activity.startActivity(new Intent(activity, SettlePhotoActivity.class));
                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means changes made while another screen was in front are
        // picked up when this fragment returns.
        loadAlbums();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
