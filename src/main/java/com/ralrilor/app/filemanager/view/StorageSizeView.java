/*
 * A row showing a storage name with an icon at its left, followed by a size text; the name and
 * icon come from XML attributes. Only the two-argument constructor, the one LayoutInflater uses,
 * reads those attributes and builds the child views. setSizeText depends on the view having been
 * created that way.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;

public class StorageSizeView extends LinearLayout {
    private String name;
    private TextView nameView;
    private TextView sizeView;
    private Drawable icon = null;

    public StorageSizeView(Context context) {
        super(context);
    }

    public StorageSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.storageSizeView, 0, 0);
        // The indices must match the order of R.styleable.storageSizeView: 1 is the name, 0
        // the icon.
        name = a.getString(1);
        // The icon attribute is required, because initViews calls setBounds on it without a null
        // check.
        icon = a.getDrawable(0);
        a.recycle();
        initViews();
    }

    public StorageSizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initViews() {
        View.inflate(getContext(), R.layout.storage_size_item, this);
        nameView = (TextView)findViewById(R.id.tvName);
        sizeView = (TextView)findViewById(R.id.tvSize);
        nameView.setText(name);
        // setCompoundDrawables draws with the drawable's own bounds, so they are first set to its
        // minimum size.
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight()); //设置边界
        nameView.setCompoundDrawables(icon, null, null, null); //画在左边
    }

    /**
     * Shows the text after a colon; e.g. "12 GB" is displayed as ":12 GB".
     */
    public void setSizeText(String size) {
        sizeView.setText(":" + size);
    }
}
