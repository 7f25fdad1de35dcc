/*
 * Shows a list of album names with cover images, and each row opens SettleAlbumActivity for its
 * album. The names and covers lists run in parallel: index i of covers is the cover for name i, so
 * covers must be at least as long as albumNames, which sets the item count. The adapter holds the
 * caller's lists directly rather than copies.
 */
package com.ralrilor.app.filemanager.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.ui.activity.SettleAlbumActivity;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Drives getItemCount. Each entry is also passed as the "albumName" extra when its row is
     * clicked.
     */
    private List<String> albumNames;
    /**
     * Cover path for the album at the same index. An empty string means there is no cover, so the
     * default drawable is shown instead.
     */
    private List<String> covers;

    public AlbumAdapter(List<String> names, List<String> covers,Context context) {
        this.albumNames = names;
        this.covers=covers;
        this.context = context;
    }
    @Override
    public int getItemCount() {
        return albumNames.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder holder1= (ViewHolder) holder;
        holder1.albumName.setText(albumNames.get(position));

        // An empty path falls back to icon_album_cover_default through the same Glide request, so
        // the image view is set on every bind.
        if(!"".equals(covers.get(position))){
            GlideUtils.getGlideFromView(holder1.thumb)
                    .load(covers.get(position))
                    .into(holder1.thumb);
        }else{
            GlideUtils.getGlideFromView(holder1.thumb)
                    .load(context.getResources().getDrawable(R.drawable.icon_album_cover_default))
                    .into(holder1.thumb);
        }

        // The listener captures the position of this bind. It logs the analytics event before it
        // starts the activity.
        holder1.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_PHOTO_PERSONAL_ALBUM_FROM_SETTLE);
                Intent intent=new Intent(context, SettleAlbumActivity.class);
                intent.putExtra("albumName",albumNames.get(position));
                context.startActivity(intent);
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v= LayoutInflater.from(context).inflate(R.layout.item_album,viewGroup,false);
        return new ViewHolder(v);
    }

    public  class ViewHolder extends RecyclerView.ViewHolder{
        ImageView thumb;
        TextView  albumName;
        public ViewHolder(View itemView) {
            super(itemView);
            thumb= (ImageView) itemView.findViewById(R.id.iv_thumb);
            albumName= (TextView) itemView.findViewById(R.id.album_name);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Every holder passed here is marked as not recyclable.
        holder.setIsRecyclable(false);
    }
}
