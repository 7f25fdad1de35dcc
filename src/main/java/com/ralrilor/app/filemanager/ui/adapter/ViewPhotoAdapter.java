/*
 * Shows photos one per row with their display names, loading each image through Glide after its
 * view has been laid out. A tap on a photo calls OnToggleListener.onPhotoClick without any
 * position. setItems replaces the list without notifying the RecyclerView.
 */
package com.ralrilor.app.filemanager.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.view.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class ViewPhotoAdapter extends RecyclerView.Adapter {
    private ArrayList<DocumentInfo> items = new ArrayList<>();
    private Context context;
    private OnToggleListener clickListener;

    public ViewPhotoAdapter(ArrayList<DocumentInfo> list,
                            Context context, OnToggleListener listener) {
        this.items.addAll(list);
        this.context = context;
        this.clickListener = listener;
    }

    public void setItems(List<DocumentInfo> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Binding does nothing for positions past the end of the list.
        if (position < items.size()) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.nameText.setText(items.get(position).displayName);
            // Load after layout; the list may have changed in the meantime.
            viewHolder.photoView.post(new Runnable() {
                @Override
                public void run() {
                    if (position < items.size()) {
                        // A copy at 0.2 of full size is shown first while the full image loads,
                        // and Glide writes neither the source nor the result to its disk cache.
                        GlideUtils.getGlideFromView(viewHolder.photoView)
                                .load(items.get(position).path)
                                .thumbnail(0.2f)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(viewHolder.photoView);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_view_photo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public interface OnToggleListener {
        void onPhotoClick();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public PhotoView photoView;
        TextView nameText;

        public ViewHolder(View itemView) {
            super(itemView);
            photoView = (PhotoView) itemView.findViewById(R.id.iv_thumb);
            photoView.setZoomable(true);
            nameText = (TextView) itemView.findViewById(R.id.album_name);
            // The click listener is attached once per holder and reads clickListener at tap time,
            // so it serves whichever photo the holder currently shows.
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("onclick", "photo view onclick");
                    clickListener.onPhotoClick();
                }
            });
        }


    }
}
