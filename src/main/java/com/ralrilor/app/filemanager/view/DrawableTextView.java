/*
 * A TextView whose four compound drawables come from styled attributes, each with an optional
 * fixed width and height. Each drawable's area also works as its own click target. readAttributes
 * reads the drawables and sizes, then setDrawables sets bounds and installs them. onTouchEvent
 * compares the touch-down point with the padding plus each drawable's bounds, then passes the
 * event on to TextView.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;

public class DrawableTextView extends TextView {
    private Drawable drawLeft;
    private Drawable drawTop;
    private Drawable drawRight;
    private Drawable drawBottom;

    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;
    private View.OnClickListener bottomClickListener;
    private View.OnClickListener topClickListener;

    /**
     * A width or height of 0 means the drawable's minimum size is used for that dimension.
     */
    private int leftWidth;
    private int leftHeight;
    private int topWidth;
    private int topHeight;
    private int rightWidth;
    private int rightHeight;
    private int bottomWidth;
    private int bottomHeight;
    public DrawableTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public DrawableTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    /**
     * Sets the bounds at the origin and replaces a zero size with the drawable's minimum. For
     * example, width 0 and height 24 on a drawable with a minimum width of 48 gives bounds
     * (0,0,48,24). A null drawable is returned unchanged.
     */
    private Drawable applyBounds(Drawable drawBottom, int bottomWidth, int bottomHeight) {
        if (drawBottom != null) {
            drawBottom.setBounds(0,0,bottomWidth==0?drawBottom.getMinimumWidth():bottomWidth,bottomHeight==0?drawBottom.getMinimumHeight():bottomHeight);
        }
        return drawBottom;
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray ta = null;
        try {
            // Indices are positions in R.styleable.DrawableTextView; each side reads its
            // drawable, then width and height as dimensions defaulting to 0.
            ta = getContext().obtainStyledAttributes(attrs, R.styleable.DrawableTextView);
            // Side order in the styleable is bottom (0–2), left (3–5), right (6–8), top (9–11).
            // Within each side the order is drawable, then height, then width.
            drawLeft = ta.getDrawable(3);
            leftWidth = (int) ta.getDimension(5, 0);
            leftHeight = (int) ta.getDimension(4, 0);

            drawTop = ta.getDrawable(9);
            topWidth = (int) ta.getDimension(11, 0);
            topHeight = (int) ta.getDimension(10, 0);

            drawRight = ta.getDrawable(6);
            rightWidth = (int) ta.getDimension(8, 0);
            rightHeight = (int) ta.getDimension(7, 0);

            drawBottom = ta.getDrawable(0);
            bottomWidth = (int) ta.getDimension(2, 0);
            bottomHeight = (int) ta.getDimension(1,0);

        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }
        // Runs after the TypedArray is recycled, so the sizes just read are the ones applied.
        setDrawables(drawLeft, drawTop, drawRight, drawBottom);
    }

    /**
     * setCompoundDrawables uses each drawable's existing bounds, so applyBounds must run first.
     * The same objects it changed are passed on. The size fields come from attributes, so any
     * drawable passed in later is resized to those sizes.
     */
    public void setDrawables(@Nullable Drawable left, @Nullable Drawable top, @Nullable Drawable right, @Nullable Drawable bottom) {
        this.drawLeft = applyBounds(left,leftWidth,leftHeight);
        this.drawTop = applyBounds(top,topWidth,topHeight);
        this.drawRight = applyBounds(right,rightWidth,rightHeight);
        this.drawBottom = applyBounds(bottom,bottomWidth,bottomHeight);
        setCompoundDrawables(left, top, right, bottom);
    }

    public Drawable getDrawBottom() {
        return drawBottom;
    }

    public Drawable getDrawLeft() {
        return drawLeft;
    }

    public Drawable getDrawRight() {
        return drawRight;
    }

    public Drawable getDrawTop() {
        return drawTop;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The left zone runs from x = 0 to the left padding plus the drawable width. For
                // example, padding 16 and width 48 make any x up to 64 fire the listener.
                if (leftClickListener != null && drawLeft != null && event.getX() <= getPaddingLeft() + drawLeft.getBounds().width()) {
                    leftClickListener.onClick(this);
                }
                // The four checks are separate ifs, so a touch in a corner can fire two listeners,
                // for example left and top.
                if (topClickListener != null && drawTop != null && event.getY() <= getPaddingTop() + drawTop.getBounds().height()) {
                    topClickListener.onClick(this);
                }
                // The right and bottom zones mirror this check, measured in from the far edge and
                // its padding.
                if (rightClickListener != null && drawRight != null && event.getX() >= getWidth() - getPaddingRight() - drawRight.getBounds().width()) {
                    rightClickListener.onClick(this);
                }
                if (bottomClickListener != null && drawBottom != null && event.getY() >= getHeight() - getPaddingBottom() - drawBottom.getBounds().height()) {
                    bottomClickListener.onClick(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // Listeners fire on ACTION_DOWN, and the event still goes to TextView, so its normal click
        // and text handling carries on.
        return super.onTouchEvent(event);
    }


    public void setDrawBottomClickListener(OnClickListener drawBottomClickListener) {
        this.bottomClickListener = drawBottomClickListener;
    }

    public void setDrawLeftClickListener(OnClickListener drawLeftClickListener) {
        this.leftClickListener = drawLeftClickListener;
    }

    public void setDrawRightClickListener(OnClickListener drawRightClickListener) {
        this.rightClickListener = drawRightClickListener;
    }

    public void setDrawTopClickListener(OnClickListener drawTopClickListener) {
        this.topClickListener = drawTopClickListener;
    }
}
