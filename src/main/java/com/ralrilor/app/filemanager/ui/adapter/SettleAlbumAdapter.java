/*
 * Shows a grid of photo thumbnails, some with a count of days left before deletion, where a long
 * press starts selection mode and taps then toggle rows. The checkbox listener writes the row's
 * isChecked flag, keeps selectedItems in step and notifies SettleSelectionChangeListener; taps
 * only flip the box and rely on that listener to record the change. Outside selection mode a tap
 * opens the photo viewer on the whole list. resetSelection clears flags and hides checkboxes but
 * leaves refreshing the view to the caller.
 */
package com.ralrilor.app.filemanager.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.misc.CheckAnimator;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.ViewPhotoActivity;

import java.util.ArrayList;
import java.util.List;

public class SettleAlbumAdapter extends RecyclerView.Adapter {
    private ArrayList<DocumentInfo> items = new ArrayList<>();
    private List<DocumentInfo> selectedItems = new ArrayList<>();
    private Context context;
    private SettleSelectionChangeListener selectionChangeListener;
    private SettleSelectionModeListener selectionModeListener;

    public SettleAlbumAdapter(Context context, ArrayList<DocumentInfo> items,
                              SettleSelectionChangeListener listener,
                              SettleSelectionModeListener modeListener) {
        this.items.addAll(items);
        this.context = context;
        this.selectionChangeListener = listener;
        this.selectionModeListener = modeListener;
    }

    public List<DocumentInfo> getSelectedItems() {
        return selectedItems;
    }

    public void setItems(ArrayList<DocumentInfo> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void resetSelection() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).isChecked = false;
            items.get(i).isVisible = View.GONE;
        }
        selectedItems.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Holders are marked not recyclable on every bind and again in onViewRecycled, so
        // RecyclerView discards them instead of reusing them for other positions.
        holder.setIsRecyclable(false);
        final ThumbViewHolder viewHolder = (ThumbViewHolder) holder;
        // Items marked for deletion show how many days remain.
        if (items.get(position).dateDelete > 0 && "1".equals(items.get(position).isDelete)) {
            viewHolder.dayText.setText(String.format(context.getString(R.string.remain_day), DateFormatter.daysLeft(items.get(position).dateDelete) + ""));
            viewHolder.dayText.setVisibility(View.VISIBLE);
        }
        GlideUtils.getGlideFromView(viewHolder.thumbnail)
                .load(items.get(position).path)
                .into(viewHolder.thumbnail);

        // Checkbox visibility comes from the row's isVisible flag, which the long press sets on
        // every row.
        viewHolder.selectBox.setVisibility(items.get(position).isVisible);
        // A checked row joins selectedItems once, guarded by contains, and its cover shows;
        // unchecking removes it and hides the cover. The listener receives the live list.
        viewHolder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                items.get(position).isChecked = isChecked;
                if (isChecked) {
                    if (!selectedItems.contains(items.get(position))) {
                        selectedItems.add(items.get(position));
                    }
                    CheckAnimator.animateChecked(holder.itemView);
                    ((ThumbViewHolder) holder).cover.setVisibility(View.VISIBLE);
                } else {
                    if (selectedItems.contains(items.get(position))) {
                        selectedItems.remove(items.get(position));
                    }
                    CheckAnimator.animateUnchecked(holder.itemView);
                    ((ThumbViewHolder) holder).cover.setVisibility(View.GONE);
                }
                selectionChangeListener.onSelectionChanged(selectedItems);
            }
        });

        // With the listener already set, this fires it whenever the box's state differs from the
        // row's flag, which re-syncs selectedItems and calls the selection listener during
        // binding.
        viewHolder.selectBox.setChecked(items.get(position).isChecked);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.selectBox.getVisibility() == View.VISIBLE) {
                    // Setting the flag to the inverse of the current box state and then flipping
                    // the box leaves both equal; the flip fires the listener, which updates
                    // selectedItems.
                    items.get(position).isChecked = !viewHolder.selectBox.isChecked();
                    viewHolder.selectBox.setChecked(!viewHolder.selectBox.isChecked());
                } else {
                    Intent intent = new Intent(context, ViewPhotoActivity.class);
                    // The viewer reads the shared static photoList and opens at "Position", with
                    // isShowMenu passed as false.
                    ViewPhotoActivity.photoList.clear();
                    ViewPhotoActivity.photoList.addAll(items);
                    intent.putExtra("Position", position);
                    intent.putExtra("isShowMenu", false);
                    context.startActivity(intent);
                }
            }
        });
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A GONE checkbox means selection mode is off. The row is added to selectedItems
                // directly; when setChecked below fires the listener, its contains check skips a
                // second add.
                if (viewHolder.selectBox.getVisibility() == View.GONE) {
                    selectionModeListener.onSelectionModeEntered();
                    items.get(position).isChecked = true;
                    viewHolder.selectBox.setVisibility(View.VISIBLE);
                    selectedItems.add(items.get(position));
                    viewHolder.selectBox.setChecked(true);
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).isVisible = View.VISIBLE;
                    }
                    // Every row's isVisible changed, so the whole data set is refreshed, posted to
                    // run after this callback returns.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
                return false;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.wrap_recycle, parent, false);
        return new ThumbViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        holder.setIsRecyclable(false);
    }

    public interface SettleSelectionChangeListener {
        void onSelectionChanged(List<DocumentInfo> selectedItems);
    }

    public interface SettleSelectionModeListener {
        void onSelectionModeEntered();
    }

    class ThumbViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        CheckBox selectBox;
        TextView dayText;
        View cover;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumb);
            selectBox = (CheckBox) itemView.findViewById(R.id.cb_select);
            dayText = (TextView) itemView.findViewById(R.id.text_day);
            cover = itemView.findViewById(R.id.iv_cover);
        }
    }
}
