/*
 * Shows system photo albums in a grid where the first album fills a whole row with a larger name
 * and the rest take one cell each. Tapping an album records an analytics event and opens
 * CustomSystemAlbumActivity with the album's name as "album_title". setAlbums replaces the list
 * without notifying the RecyclerView.
 */
package com.ralrilor.app.filemanager.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.ui.activity.CustomSystemAlbumActivity;
import com.ralrilor.app.filemanager.ui.fragment.MyPictureFragment;

import java.util.ArrayList;
import java.util.List;

public class SystemAlbumAdapter extends RecyclerView.Adapter {
    private List<MyPictureFragment.AlbumInfo> albums = new ArrayList<>();
    private Context context;

    public SystemAlbumAdapter(List<MyPictureFragment.AlbumInfo> albums, Context context) {
        this.albums.addAll(albums);
        this.context = context;
    }

    public void setAlbums(List<MyPictureFragment.AlbumInfo> albums) {
        this.albums.clear();
        this.albums.addAll(albums);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Requires a GridLayoutManager to be set on the RecyclerView already; the cast or the call
        // fails otherwise.
        final GridLayoutManager layoutManager = ((GridLayoutManager) recyclerView.getLayoutManager());
        // The first album spans the whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
        // The text size is set on every bind because a holder first bound at position 0 may later
        // show another album.
        if (position == 0) {
            // setTextSize(float) takes scaled pixels, so the first album's name is 30 sp. Other
            // rows get back the layout's own size.
            viewHolder.albumNameText.setTextSize(30f);
        } else {
            viewHolder.albumNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHolder.defaultTextSize);
        }
        viewHolder.albumNameText.setText(albums.get(position).getName());
        GlideUtils.getGlideFromView(viewHolder.thumbnail)
                .load(albums.get(position).getPath())
                .into(viewHolder.thumbnail);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent on each tap, before the activity starts.
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_PHOTO_CAPACITY_ALBUM);
                Intent intent = new Intent(context, CustomSystemAlbumActivity.class);
                // Only the album name is passed, so the opened screen identifies the album by its
                // name.
                intent.putExtra("album_title", albums.get(position).getName());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_system_album, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Marking the holder not recyclable stops RecyclerView from reusing it for another
        // position.
        holder.setIsRecyclable(false);
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView albumNameText;
        /**
         * Read once from the freshly inflated layout, in pixels, before any bind changes it; this
         * is the size restored for every row but the first.
         */
        float defaultTextSize;
        public AlbumViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumb);
            albumNameText = (TextView) itemView.findViewById(R.id.album_name);
            defaultTextSize = albumNameText.getTextSize();
        }
    }
}
