/*
 * Lists personal albums with name, count and cover, and each row opens CustomAlbumActivity for its
 * album. The adapter copies the given AlbumInfo entries into its own list at construction, and
 * setAlbums replaces that content in place. Covers load through Glide without disk caching, and a
 * bundled cover is shown when an album has no path.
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

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.ui.activity.CustomAlbumActivity;
import com.ralrilor.app.filemanager.ui.fragment.MyPictureFragment;

import java.util.ArrayList;
import java.util.List;

public class PersonalAlbumAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * An owned copy, so later changes to the caller's list do not show here until setAlbums is
     * called.
     */
    private List<MyPictureFragment.AlbumInfo> albums=new ArrayList<>();

    public PersonalAlbumAdapter(List<MyPictureFragment.AlbumInfo> albums, Context context) {
        this.albums.addAll(albums);
        this.context = context;
    }

    public void setAlbums(List<MyPictureFragment.AlbumInfo> albums) {
        // Clears and then refills the same list. An empty argument leaves no rows.
        this.albums.clear();
        this.albums.addAll(albums);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AlbumViewHolder holder1= (AlbumViewHolder) holder;

        holder1.name.setText(albums.get(position).getName());
        holder1.count.setText(albums.get(position).getCount());

       // An empty path selects icon_album_cover. DiskCacheStrategy.NONE keeps Glide from storing
       // either result on disk.
       if(!"".equals(albums.get(position).getPath())){
           GlideUtils.getGlideFromView(holder1.thumb)
                   .load(albums.get(position).getPath())
                   .diskCacheStrategy(DiskCacheStrategy.NONE)
                   .into(holder1.thumb);
       }else{
           GlideUtils.getGlideFromView(holder1.thumb)
                   .load(context.getResources().getDrawable(R.drawable.icon_album_cover))
                   .diskCacheStrategy(DiskCacheStrategy.NONE)
                   .into(holder1.thumb);
       }

        // The click sends the analytics event, then passes the album name as "album_title". The
        // position comes from this bind.
        holder1.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_PHOTO_PERSONAL_ALBUM);
                Intent intent=new Intent(context, CustomAlbumActivity.class);
                intent.putExtra("album_title",albums.get(position).getName());
                context.startActivity(intent);
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v= LayoutInflater.from(context).inflate(R.layout.item_personal_album,viewGroup,false);
        return new AlbumViewHolder(v);
    }


    class AlbumViewHolder extends RecyclerView.ViewHolder{
        ImageView thumb;
        TextView name;
        TextView count;
        public AlbumViewHolder(View itemView) {
            super(itemView);
            thumb= (ImageView) itemView.findViewById(R.id.iv_thumb);
            name= (TextView) itemView.findViewById(R.id.album_name);
            count= (TextView) itemView.findViewById(R.id.album_num);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Holders passed to onViewRecycled are flagged as not recyclable.
        holder.setIsRecyclable(false);
    }
}
