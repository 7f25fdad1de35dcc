/*
 * Shows documents in a grid where rows with an empty path act as group titles spanning the full
 * width and all other rows are single thumbnail cells, with a long press starting a selection
 * mode. Title and item rows share the items list, whose isChecked and isVisible flags decide what
 * onBindViewHolder shows; selectedItems tracks the chosen non-title rows and is handed to
 * SelectionListener after each change. Checking a title goes through setGroupChecked, while
 * checking an item goes through setItemChecked and then updateTitleChecked, which recomputes that
 * group's title state. Rows of one group are matched by gId and are expected to sit together after
 * their title.
 */
package com.ralrilor.app.filemanager.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.misc.CheckAnimator;
import com.ralrilor.app.filemanager.misc.FileIcons;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.ViewPhotoActivity;

import java.util.ArrayList;
import java.util.List;

public class RcvGridTitleAdapter extends RecyclerView.Adapter {
    /**
     * getItemViewType returns 0 for rows whose path is null or empty and 1 for all others.
     */
    private final int viewTypeTitle = 0;
    private final int viewTypeItem = 1;
    /**
     * The adapter's own list of rows; the constructor and setItems copy references in, so the
     * DocumentInfo objects are shared with the caller and flag changes made here are visible to
     * it.
     */
    private ArrayList<DocumentInfo> items = new ArrayList<>();
    /**
     * The toggling methods only add rows with a non-empty path, so titles stay out;
     * setSelectedItems copies in whatever it is given.
     */
    private List<DocumentInfo> selectedItems = new ArrayList<>();
    private Context context;
    private SelectionListener selectionChangeListener;
    private ItemListener selectionModeListener;

    public RcvGridTitleAdapter(Context context, ArrayList<DocumentInfo> items,
                               SelectionListener listener, ItemListener modeListener) {
        this.context = context;
        this.items.addAll(items);
        this.selectionChangeListener = listener;
        this.selectionModeListener = modeListener;
    }

    // A group's title is checked only when every item of that group is checked.
    private void updateTitleChecked(int itemPos, String itemGid) {
        // Finds the group's title as the first row with this gId and an empty path; if no row
        // matches, groupPos stays 0.
        int groupPos = 0;
        for (int i = 0; i < items.size(); i++) {
            if (itemGid.equals(items.get(i).gId) && items.get(i).path.equals("")) {
                groupPos = i;
                break;
            }
        }
        // Counts only the group's non-title rows. Example: a group of three photos with two
        // checked gives 2 of 3, so the title is unchecked; checking the third gives 3 of 3 and
        // checks it. A group with no photos gives 0 of 0 and counts as fully checked.
        int groupCount = 0;
        int groupSelectedCount = 0;
        for (int j = 0; j < items.size(); j++) {
            if (itemGid.equals(items.get(j).gId) && !items.get(j).path.equals("")) {
                if (items.get(j).isChecked) {
                    ++groupSelectedCount;
                }
                ++groupCount;
            }
        }
        // The Handler is bound to the calling thread's looper, which is the main thread when
        // reached from the click listeners; posting defers the notify until the current callback
        // has returned.
        Handler mainHandler = new Handler();
        if (groupSelectedCount == groupCount) {
            items.get(groupPos).isChecked = true;
            int finalGroupPos = groupPos;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(finalGroupPos);
                }
            });
        } else {
            items.get(groupPos).isChecked = false;
            int finalGroupPos = groupPos;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(finalGroupPos);
                }
            });
        }
    }

    private void setGroupChecked(String groupId, boolean value) {
        // start records the first row with this gId and groupSize counts every match, title
        // included, so the later notify covers start to start+groupSize-1 and reaches the whole
        // group only when its rows are contiguous.
        int start = 0;
        int groupSize = 0;
        boolean flag = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).gId.equals(groupId)) {

                if (!flag) {
                    start = i;
                }
                flag = true;
                ++groupSize;
                items.get(i).isChecked = value;
                // Title rows get their flag set like any other row but are kept out of
                // selectedItems by the path check; the contains checks avoid duplicates when part
                // of the group was already selected.
                if (value) {
                    if (!selectedItems.contains(items.get(i)) && !TextUtils.isEmpty(items.get(i).path)) {
                        this.selectedItems.add(this.items.get(i));
                    }

                } else {
                    if (selectedItems.contains(items.get(i)) && !TextUtils.isEmpty(items.get(i).path)) {
                        this.selectedItems.remove(this.items.get(i));
                    }
                }
            }
        }
        // The listener receives the live selectedItems list, not a copy.
        selectionChangeListener.onSelectionChanged(selectedItems);
        int finalStart = start;
        int finalGroupSize = groupSize;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyItemRangeChanged(finalStart, finalGroupSize);
            }
        });
    }

    /**
     * Only updates selectedItems and the title; the caller has already set the row's own isChecked
     * flag and checkbox.
     */
    private void setItemChecked(boolean value, int pos) {
        if (value) {
            if (!selectedItems.contains(items.get(pos)) && !TextUtils.isEmpty(items.get(pos).path)) {
                this.selectedItems.add(this.items.get(pos));
            }
        } else {
            if (selectedItems.contains(items.get(pos)) && !TextUtils.isEmpty(items.get(pos).path)) {
                this.selectedItems.remove(this.items.get(pos));
            }
        }
        selectionChangeListener.onSelectionChanged(selectedItems);
        // After the selection list changes, the group's title is re-evaluated and its row
        // refreshed.
        updateTitleChecked(pos, items.get(pos).gId);
    }

    /**
     * Used by the span lookup; positions past the end and rows with a null path answer false, so
     * they take one span.
     */
    private boolean isTitleAt(int pos) {
        if (pos < items.size() && items.get(pos).path != null) {
            return items.get(pos).path.equals("");
        } else {
            return false;
        }
    }

    /**
     * Returns the internal list itself, so changes made through it alter the adapter's selection.
     */
    public List<DocumentInfo> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Removes entries from the caller's list in place before copying it, and does not notify the
     * RecyclerView.
     */
    public void setItems(ArrayList<DocumentInfo> items) {
        try {
            // Drop consecutive entries with the same path and a trailing title.
            for (int i = 0; i < items.size() - 1; ++i) {
                // Each row is compared with the next, and stepping i back after a removal
                // re-checks the same index. Example: [title A, title B, photo] removes title A at
                // i 0, then compares title B with the photo and keeps both, leaving [title B,
                // photo].
                if (TextUtils.equals(items.get(i).path, items.get(i + 1).path)) {
                    items.remove(i);
                    --i;
                }
            }
            if (TextUtils.isEmpty(items.get(items.size() - 1).path)) {
                items.remove(items.size() - 1);
            }

            // With an empty list the last-entry lookup above throws, so the catch skips these
            // lines and the adapter keeps its current rows.
            this.items.clear();
            this.items.addAll(items);
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the list contents but leaves every row's isChecked flag as it was.
     */
    public void setSelectedItems(List<DocumentInfo> selectedItems) {
        this.selectedItems.clear();
        this.selectedItems.addAll(selectedItems);
    }

    /**
     * Unchecks every row and hides every checkbox, the hidden state the long-press handlers test
     * for; nothing is notified, so the caller refreshes the view.
     */
    public void exitSelectionMode() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).isChecked = false;
            items.get(i).isVisible = View.GONE;
        }
        selectedItems.clear();
    }

    /**
     * Like exitSelectionMode but leaves checkbox visibility alone, so visible checkboxes stay
     * visible.
     */
    public void clearChecked() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).isChecked = false;
        }
        selectedItems.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (TextUtils.isEmpty(items.get(position).path)) {
            return viewTypeTitle;
        } else {
            return viewTypeItem;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Requires the RecyclerView to have a GridLayoutManager already; the cast or the call
        // fails otherwise.
        final GridLayoutManager layoutManager = ((GridLayoutManager) recyclerView.getLayoutManager());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Titles take the whole row so each group starts on a new line, while items take
                // one cell.
                return isTitleAt(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == viewTypeTitle) {
            final TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            // The title row shows the group id as its text.
            titleViewHolder.titleText.setText(items.get(position).gId);
            titleViewHolder.titleCheckBox.setVisibility(items.get(position).isVisible);
            titleViewHolder.titleCheckBox.setChecked(items.get(position).isChecked);
            // A GONE checkbox means selection mode is off; long pressing a title then shows every
            // checkbox and checks this whole group.
            titleViewHolder.titleText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (titleViewHolder.titleCheckBox.getVisibility() == View.GONE) {
                        items.get(position).isChecked = true;
                        titleViewHolder.titleCheckBox.setVisibility(View.VISIBLE);
                        titleViewHolder.titleCheckBox.setChecked(true);
                        // Only the isVisible flags change here; other rows show their checkboxes
                        // once rebound, while setGroupChecked refreshes this group's range.
                        for (int i = 0; i < items.size(); i++) {
                            items.get(i).isVisible = View.VISIBLE;
                        }
                        selectionModeListener.onSelectionModeEntered();
                        setGroupChecked(items.get(position).gId, true);
                    }
                    return true;
                }
            });
            titleViewHolder.titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set to the inverse of the current box state and then the box is
                    // flipped, so both end equal and setGroupChecked receives the new state.
                    if (titleViewHolder.titleCheckBox.getVisibility() == View.VISIBLE) {
                        items.get(position).isChecked = !titleViewHolder.titleCheckBox.isChecked();
                        titleViewHolder.titleCheckBox
                                .setChecked(
                                        !titleViewHolder.titleCheckBox.isChecked());
                        setGroupChecked(items.get(position).gId, titleViewHolder.titleCheckBox.isChecked());
                    }
                }
            });
            // By the time a checkbox's click listener runs, the box has already toggled itself, so
            // its state is read as is.
            titleViewHolder.titleCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (titleViewHolder.titleCheckBox.getVisibility() == View.VISIBLE) {
                        items.get(position)
                                .isChecked = titleViewHolder.titleCheckBox
                                .isChecked();
                        setGroupChecked(items.get(position).gId, titleViewHolder.titleCheckBox
                                .isChecked());
                    }
                }
            });
        } else {
            final MyViewHolder itemViewHolder = (MyViewHolder) holder;
            FileIcons.showFileIcon(itemViewHolder.thumbnail, items.get(position).path);
            itemViewHolder.selectBox.setVisibility(items.get(position).isVisible);
            // The listener is set before setChecked below, so binding a reused holder whose box
            // holds a different state fires it and animates to this row's state.
            itemViewHolder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        CheckAnimator.animateChecked(itemViewHolder.thumbnail);
                        CheckAnimator.animateChecked(itemViewHolder.cover);
                        itemViewHolder.cover.setVisibility(View.VISIBLE);
                    } else {
                        CheckAnimator.animateUnchecked(itemViewHolder.thumbnail);
                        CheckAnimator.animateUnchecked(itemViewHolder.cover);
                        itemViewHolder.cover.setVisibility(View.GONE);
                    }
                }
            });
            itemViewHolder.selectBox.setChecked(items.get(position).isChecked);
            // A long press outside selection mode checks this row, marks every checkbox visible
            // and goes through setItemChecked so the title reflects the group's new state.
            itemViewHolder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemViewHolder.selectBox.getVisibility() == View.GONE) {
                        items.get(position).isChecked = true;
                        selectionModeListener.onSelectionModeEntered();
                        for (int i = 0; i < items.size(); i++) {
                            items.get(i).isVisible = View.VISIBLE;
                        }
                        setItemChecked(true, position);
                    }
                    return true;
                }
            });
            itemViewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a tap toggles the row the same way a title tap does;
                    // otherwise it opens the photo viewer.
                    if (itemViewHolder.selectBox.getVisibility() == View.VISIBLE) {
                        items.get(position).isChecked = !itemViewHolder.selectBox
                                .isChecked();
                        itemViewHolder.selectBox.setChecked(
                                !itemViewHolder.selectBox.isChecked());
                        setItemChecked(itemViewHolder.selectBox.isChecked(), position);
                    } else {
                        // open intent photo viewer
                        Intent intent = new Intent(context, ViewPhotoActivity.class);
                        // The viewer gets every row, titles included, through the static
                        // photoList, plus this adapter position as "Position", so the index refers
                        // to the same list.
                        ViewPhotoActivity.photoList.clear();
                        ViewPhotoActivity.photoList.addAll(items);
                        intent.putExtra("Position", position);
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i("SRLog", "");
        RecyclerView.ViewHolder viewHolder = null;
        // Each view type has its own layout and holder, which onBindViewHolder casts back using
        // the same type test.
        if (viewType == viewTypeTitle) {
            View titleView = LayoutInflater.from(context).inflate(R.layout.item_grid_title, parent, false);
            viewHolder = new TitleViewHolder(titleView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.wrap_recent_image_or_video, parent, false);
            viewHolder = new MyViewHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Called with the live selection list after each change made by setGroupChecked or
     * setItemChecked.
     */
    public interface SelectionListener {
        void onSelectionChanged(List<DocumentInfo> selectedItems);
    }

    /**
     * Called when a long press starts selection mode, before setGroupChecked or setItemChecked
     * runs.
     */
    public interface ItemListener {
        void onSelectionModeEntered();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        View cover;
        View root;
        CheckBox selectBox;

        public MyViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumb);
            cover = itemView.findViewById(R.id.iv_cover);
            // root is the whole cell, which receives the taps and long presses.
            root = itemView;
            selectBox = (CheckBox) itemView.findViewById(R.id.cb_select);
        }
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        CheckBox titleCheckBox;
        View titleRoot;

        public TitleViewHolder(View v) {
            super(v);
            titleRoot = v;
            titleText = (TextView) v.findViewById(R.id.tv_grid_item_title);
            titleCheckBox = (CheckBox) v.findViewById(R.id.checkbox);
        }
    }
}
