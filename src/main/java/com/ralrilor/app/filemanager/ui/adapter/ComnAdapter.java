/*
 * Holds a typed item list and a chain of ItemDelegate cells, and sends the matching RecyclerView
 * notification after each list change. RecyclerView calls getItemViewType, onCreateViewHolder and
 * onBindViewHolder, and the type and bind paths both resolve the cell through getCell. The holder
 * is built by ComnHolder.create, which uses the view type as the layout. The adapter remembers the
 * RecyclerView it is attached to so that findHolder can reach visible holders, and it exposes the
 * click listener that ComnHolder forwards to.
 */
package com.ralrilor.app.filemanager.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.ui.adapter.delegate.ItemDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic adapter that hands binding to registered ItemDelegate cells. The first cell whose
 * acceptsItem accepts a position handles it. The view type is also the layout resource that
 * ComnHolder.create inflates.
 */
public class ComnAdapter<T> extends RecyclerView.Adapter {

    private int layoutMode;//0 selects the primary view type, otherwise the secondary

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    /**
     * Works together with secondaryViewType. If either one is left at 0, getItemViewType ignores
     * both and uses FileHelper's layout for the cell.
     */
    private int primaryViewType;

    public void setPrimaryViewType(int primaryViewType) {
        this.primaryViewType=primaryViewType;
    }

    private int secondaryViewType;

    public void setSecondaryViewType(int secondaryViewType) {
        this.secondaryViewType=secondaryViewType;
    }

    private static final String TAG = ComnAdapter.class.getSimpleName();

    private int spanCount=3;

    /**
     * The list passed to the constructor is used directly, so setItems, addItem and the remove
     * methods also change the caller's list.
     */
    private List<T> items;
    private List<ItemDelegate> cells;
    private OnItemClickListener listener;
    private Context context;

    /**
     * Set in onAttachedToRecyclerView and null until then.
     */
    private RecyclerView recyclerView;

    public ComnAdapter(Context context) {
        this(context, new ArrayList<T>());
    }

    public ComnAdapter(Context context, @NonNull List<T> items) {
        this.context = context;
        this.items = items;
        cells = new ArrayList<>();
    }


    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public ComnAdapter<T> addCell(@NonNull ItemDelegate cell) {
        cells.add(cell);
        return this;
    }

    public ComnAdapter<T> setListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Null items are ignored. A new item goes to the end, so its inserted index is size minus one
     * after the add.
     */
    public ComnAdapter<T> addItem(T item) {
        if (item != null) {
            items.add(item);
            notifyItemInserted(items.size() - 1);
        }
        return this;
    }

    public ComnAdapter<T> removeItems(List<T> itemList) {
        // removeAll returns false when nothing matched, and in that case the full refresh is
        // skipped.
        if(null != itemList && itemList.size() > 0 && items.removeAll(itemList)) {
            notifyDataSetChanged();
        }
        return this;
    }

    public ComnHolder findHolder(int position) {
        if (recyclerView != null) {
            // The cast assumes every holder came from createHolder. Returns null when the position
            // has no laid-out holder.
            return (ComnHolder) recyclerView.findViewHolderForLayoutPosition(position);
        } else {
            return null;
        }
    }

    public ComnHolder createHolder(ViewGroup parent, int viewType) {
        return ComnHolder.create(context, viewType, parent, this);
    }

    public void bindHolder(ComnHolder holder, int position) {
        ItemDelegate cell = getCell(position);
        // Positions that no cell accepts are left unbound.
        if (cell != null) {
            cell.bindViewHolder(position, holder, this);
        }
    }

    public ComnAdapter<T> setItems(List<T> items) {
        if (items != null) {
            // Clears and refills the same list instance instead of swapping references, so the
            // constructor's list stays shared. A null argument leaves the items unchanged.
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
        return this;
    }

    public OnItemClickListener getListener() {
        return listener;
    }

    public void refreshItem(T item){
        int index=items.indexOf(item);
        // An item that is not found (index -1) triggers a full refresh instead.
        if(index>=0)  notifyItemChanged(index);
        else   notifyDataSetChanged();
    }

    /**
     * The first match wins, so cells added earlier with addCell take priority over later cells
     * that accept the same position.
     */
    public ItemDelegate getCell(int position) {
        for (ItemDelegate cell : cells) {
            if (cell.acceptsItem(position, this)) {
                return cell;
            }
        }
        return null;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ItemDelegate cell=getCell(position);
        int temp;
        if(cell!=null){
            // Example: with primary set to a layout and secondary still 0, the cell's own layout
            // from FileHelper is used. With both set and layoutMode 1, every accepted position
            // gets the secondary type.
            if(primaryViewType==0||secondaryViewType==0)    return FileHelper.getLayoutId(cell);
            if(layoutMode==0)   temp=primaryViewType;
            else temp=secondaryViewType;
        }else{
            Log.e(TAG, "the positon ="+position+" can not find the ICell" );
            // The base adapter returns 0 here, and the error log records the position.
            temp=super.getItemViewType(position);
        }
        return temp;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void removeItem(T item){
        // The index is read before removal so that notifyItemRemoved gets the position the item
        // held. remove drops the same first occurrence that indexOf found.
        int index=getItems().indexOf(item);
        if (index >= 0 && items.remove(item)) {
            notifyItemRemoved(index);
        }
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ComnHolder) holder, position);
    }

    @Override

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);

    }

}
