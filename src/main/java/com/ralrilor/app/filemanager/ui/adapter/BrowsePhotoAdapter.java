/*
 * Shows photo thumbnails by loading each DocumentInfo path into an ImageView with Glide. The
 * backing list starts empty and nothing in this class fills it, so getItemCount stays zero until
 * entries reach documents.
 */
package com.ralrilor.app.filemanager.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.model.DocumentInfo;

import java.util.ArrayList;

public class BrowsePhotoAdapter extends RecyclerView.Adapter {

    /**
     * Owned by the adapter. It is created empty at construction and the reference is never
     * replaced.
     */
    private ArrayList<DocumentInfo> documents = new ArrayList<>();

    public BrowsePhotoAdapter() {
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder holder1= (ViewHolder) holder;

            GlideUtils.getGlideFromView(holder1.thumb)
                    .load(documents.get(position).path)
                    .into(holder1.thumb);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates with the parent's context, since this adapter keeps no context of its own.
        View v= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_browse_photo,viewGroup,false);
        return new ViewHolder(v);
    }

    public  class ViewHolder extends RecyclerView.ViewHolder{
        ImageView thumb;

        public ViewHolder(View itemView) {
            super(itemView);
            thumb= (ImageView) itemView.findViewById(R.id.iv_thumb);
        }
    }
}
