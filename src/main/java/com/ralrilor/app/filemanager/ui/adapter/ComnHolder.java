/*
 * Wraps one inflated item view for ComnAdapter and caches child view lookups by id. Clicks and
 * long clicks on the whole item go to the adapter's listener, together with the holder's layout
 * position.
 */
package com.ralrilor.app.filemanager.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ComnHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public  Context context;
    private ComnAdapter adapter;

    private SparseArray<View> views;

    public ComnHolder(Context context, View itemView,ComnAdapter adapter) {
        super(itemView);
        this.context = context;
        this.adapter=adapter;
        views = new SparseArray<>();
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    /**
     * holderId is a layout resource. It is inflated without attaching to the parent, as
     * RecyclerView requires.
     */
    public static ComnHolder create(Context context, int holderId, ViewGroup parent,ComnAdapter adapter) {

        View view = LayoutInflater.from(context).inflate(holderId, parent, false);
        return new ComnHolder(context, view,adapter);
    }

    /**
     * Looks up each id once with findViewById and stores the result in views. The cast to T is
     * unchecked, so a wrong type fails at the caller.
     */
    public <T extends View> T findView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    public ComnAdapter getAdapter() {
        return adapter;
    }

    public ComnHolder setImageResource(int viewId, int resId) {
        ImageView iv = findView(viewId);
        iv.setImageResource(resId);
        return this;
    }

    public ComnHolder setText(int viewId, String text) {
        TextView tv = findView(viewId);
        // A missing view or null text leaves the TextView untouched.
        if (tv != null && text != null) {
            tv.setText(text);
        }
        return this;
    }

    @Override
    public void onClick(View v) {
        // Exceptions thrown by the listener are caught and printed, so a failing handler does not
        // propagate out of the click.
        try {
            if (adapter.getListener() != null)
                adapter.getListener().onItemClick(v, this, getLayoutPosition());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        try {
           if (adapter.getListener() != null) return adapter.getListener().onItemLongClick(v, this, getLayoutPosition());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no listener, or after an exception, the long click is reported as not consumed.
        return  false;
    }


}
