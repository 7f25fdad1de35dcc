/*
 * A row type added to ComnAdapter through addCell: acceptsItem says whether it claims a position,
 * and bindViewHolder fills that row's views.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;

public interface ItemDelegate<T> {
    void bindViewHolder(int position, ComnHolder holder, ComnAdapter<T> adapter);

    boolean acceptsItem(int position, ComnAdapter<T> adapter);
}
