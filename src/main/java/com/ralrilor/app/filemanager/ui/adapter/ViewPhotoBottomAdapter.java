/*
 * Shows a row of photo thumbnails, loading each DocumentInfo path into an ImageView through
 * GlideUtils and reporting taps by position to an OnPhotoClickListener. The adapter keeps its own
 * list, filled by copying the constructor argument and replaced wholesale by updateItems.
 * updateItems makes no notify call, so the RecyclerView redraws the new items only when a notify
 * call follows it.
 */
package com.ralrilor.app.filemanager.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.DocumentInfo;

import java.util.ArrayList;
import java.util.List;

public class ViewPhotoBottomAdapter extends RecyclerView.Adapter {
    /**
     * Private copy of the data, so later changes to the caller's list do not reach the adapter.
     */
    private ArrayList<DocumentInfo> items = new ArrayList<>();
    private Context context;
    private OnPhotoClickListener listener;

    public ViewPhotoBottomAdapter(ArrayList<DocumentInfo> data, Context context, OnPhotoClickListener
            listener) {
        this.items.addAll(data);
        this.context = context;
        this.listener = listener;
    }

    public void updateItems(List<DocumentInfo> items){
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolder photoHolder = (ViewHolder) holder;
        // Each bind loads the thumbnail from the item's path, with Glide taken from the target
        // view.
        GlideUtils.getGlideFromView(photoHolder.thumbnail).load(items.get(position).path).into(photoHolder.thumbnail);
        photoHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured when this holder was bound, and it indexes into
                // items.
                listener.onPhotoClick(position);
            }
        });
        // The background is cleared on every bind.
        photoHolder.thumbnail.setBackground(null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_browse_photo,
                parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        holder.setIsRecyclable(false);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        public ViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.iv_thumb);
        }
    }

    /**
     * Callback for clicks on a thumbnail.
     */
    public interface OnPhotoClickListener {
        /**
         * position is the index of the tapped thumbnail in the adapter's current items.
         */
        void onPhotoClick(int position);
    }
}
