/*
 * Shows the photos of one album in a three-column grid and hands the grid's adapter to the host
 * SelectActivity, so the host's bottom bar works on these items. The album comes in as a
 * parcelable DocumentInfo in the arguments. onAttach stores the host first, initViews then builds
 * the grid and its tap handler, and onActivityCreated registers the adapter and fills it from
 * PhotoProvider by the album's albumName. A tap copies the whole item list into the viewer's
 * static photo list and opens the viewer at the tapped position.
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
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.activity.ViewPhotoActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.RecentMediaDelegate;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;

/**
 * The photos of one album (the album root's albumName) in a three-column grid that the host's
 * bottom bar acts on; a tap opens the photo viewer.
 */
@LayoutId(R.layout.fragment_document)
public class AlbumSettleFragment extends BaseFragment {
    /**
     * Set in onAttach by a cast, so the host must be a SelectActivity or attaching throws
     * ClassCastException; this field hides the base class's field of the same name.
     */
    private SelectActivity activity;
    private ComnAdapter<DocumentInfo> adapter;

    public static AlbumSettleFragment newInstance(DocumentInfo albumRoot) {
        Bundle args = new Bundle();
        args.putParcelable("doc", albumRoot);
        AlbumSettleFragment fragment = new AlbumSettleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initViews() {
        RecyclerView recyclerView = (RecyclerView) findView(R.id.rv_file);
        // Uses the activity stored in onAttach, which runs before the view is created.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        adapter = new ComnAdapter<DocumentInfo>(activity).addCell(new RecentMediaDelegate(activity))
                .setListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                        // The viewer reads a shared static list, so it is emptied and refilled
                        // with every item in adapter order; the tapped position then points at the
                        // same photo in that list.
                        ViewPhotoActivity.photoList.clear();
                        ViewPhotoActivity.photoList.addAll(adapter.getItems());
                        Intent intent = new Intent(activity, ViewPhotoActivity.class);
                        intent.putExtra("Position", position);
                        activity.startActivity(intent);
                    }

                    @Override
                    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                        // Returning false leaves the long press unhandled.
                        return false;
                    }
                });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered before the items load, so the host acts on this adapter even while it is
        // still empty.
        activity.setAdapter(adapter);
        DocumentInfo albumRoot = getArguments().getParcelable("doc");
        // With no album in the arguments the grid stays empty; otherwise the photos are loaded
        // here on the calling thread, not on a worker.
        if (albumRoot != null) {
            adapter.setItems(new PhotoProvider().loadImagesByAlbum(activity, albumRoot.albumName));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SelectActivity) context;
    }
}
