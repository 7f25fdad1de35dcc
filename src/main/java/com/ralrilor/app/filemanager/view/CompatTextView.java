/*
 * Extends AppCompatTextView so that four compound drawables named by resource id in its own
 * styleable are loaded through AppCompatDrawableManager. Any side with no id keeps the drawable
 * already set on the view. The left and right slots are swapped when DataUtils reports a
 * right-to-left layout.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.misc.DataUtils;

public class CompatTextView extends AppCompatTextView {
    /**
     * With no attributes, applyCompoundDrawables does nothing.
     */
    public CompatTextView(Context context) {
        super(context);
        applyCompoundDrawables(null);
    }

    public CompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCompoundDrawables(attrs);
    }

    public CompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCompoundDrawables(attrs);
    }

    /**
     * Applies compound drawables.
     *
     * Resolves resource ids to drawables and passes them to
     * {@link #setCompoundDrawablesWithIntrinsicBounds(Drawable, Drawable, Drawable, Drawable)},
     * swapping the horizontal sides when {@link #isRtl()} is true.
     *
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    private void applyCompoundDrawables(@Nullable AttributeSet attrs) {
        if (attrs != null) {
            final Context context = getContext();
            final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CompatTextView);
            final AppCompatDrawableManager drawableManager = AppCompatDrawableManager.get();
            // An id of 0 means the attribute is absent, and that side falls back to the existing
            // drawable.
            final int drawableLeftId = ta.getResourceId(4, 0);
            final int drawableRightId = ta.getResourceId(5, 0);
            final int drawableTopId = ta.getResourceId(3, 0);
            final int drawableBottomId = ta.getResourceId(2, 0);

            // getCompoundDrawables returns left, top, right, bottom in that order; these are
            // drawables already applied, for example from the standard TextView attributes.
            final Drawable[] drawables = getCompoundDrawables();
            final Drawable drawableLeft;
            final Drawable drawableTop;
            final Drawable drawableRight;
            final Drawable drawableBottom;

            if (drawableLeftId != 0) {
                drawableLeft = drawableManager.getDrawable(context, drawableLeftId);
            } else {
                drawableLeft = drawables[0];
            }

            if (drawableTopId != 0) {
                drawableTop = drawableManager.getDrawable(context, drawableTopId);
            } else {
                drawableTop = drawables[1];
            }

            if (drawableRightId != 0) {
                drawableRight = drawableManager.getDrawable(context, drawableRightId);
            } else {
                drawableRight = drawables[2];
            }

            if (drawableBottomId != 0) {
                drawableBottom = drawableManager.getDrawable(context, drawableBottomId);
            } else {
                drawableBottom = drawables[3];
            }
            // Example: with left id A and right id B in RTL, the call receives B as left and A as
            // right; fallback drawables are swapped the same way.
            setCompoundDrawablesWithIntrinsicBounds(isRtl() ? drawableRight : drawableLeft, drawableTop,
                    !isRtl() ? drawableRight : drawableLeft, drawableBottom);
            // The TypedArray exists only inside this branch, so it is recycled here.
            ta.recycle();
        }
    }

    /**
     * The answer comes from DataUtils.isRtlLayout(), which takes no view argument.
     */
    public boolean isRtl() {
        return DataUtils.isRtlLayout();
    }

}
