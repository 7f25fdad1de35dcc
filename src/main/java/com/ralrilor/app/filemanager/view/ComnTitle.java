/*
 * Provides a title bar that inflates a layout with left, title, right and right-sub text views and
 * fills them from XML attributes. applyAttributes reads and recycles the attributes, inflates the
 * layout, finds the views and then pushes the stored values through the same chainable setters
 * callers use. Most setters ignore empty text, null icons or non-positive ids and sizes, and make
 * a view visible only when they apply content. The views must exist before any setter runs, so
 * inflation has to come before that chain.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;

/**
 * 标题栏
 * 
 */
public class ComnTitle extends FrameLayout {

    /**
     * These hold the XML attribute values read in applyAttributes; the three sizes are in sp.
     */
    private Drawable leftIcon;
    private String leftText;
    private Drawable rightIcon;
    private String rightSubText;
    private Drawable rightSubIcon;
    private String rightText;
    private String titleText;
    private int leftTextSize = 16;
    private int rightTextSize = 14;
    private int titleTextSize = 16;
    private TextView leftView;
    private TextView rightView;
    private TextView rightSubView;
    private TextView titleView;

    public ComnTitle(Context context) {
        this(context, null);
    }
    
    public ComnTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComnTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    /**
     * A non-positive id is treated as no string and leaves the view unchanged.
     */
    public ComnTitle setLeftText(int strId) {
        if (strId > 0) {
            leftView.setText(strId);
            leftView.setVisibility(VISIBLE);
        }
        return this;
    }

    /**
     * setCompoundDrawables draws nothing unless bounds are set, so the intrinsic size is used. A
     * null drawable clears the left icon and the view is still made visible.
     */
    public ComnTitle setLeftIcon(Drawable drawable) {
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
        }
        leftView.setCompoundDrawables(drawable, null, null, null);
        leftView.setVisibility(VISIBLE);
        return this;
    }

    /**
     * The null check covers calls made before applyAttributes has looked up the view.
     */
    public ComnTitle setLeftClickListener(OnClickListener onClickListener) {
        if (leftView != null) {
            leftView.setOnClickListener(onClickListener);
        }
        return this;
    }

    public ComnTitle setLeftText(String text) {
        if (!TextUtils.isEmpty(text)) {
            leftView.setText(text);
            leftView.setVisibility(VISIBLE);
        }

        return this;
    }

    /**
     * Attributes are recycled in finally before inflation; the setter chain at the end needs the
     * views found just before it.
     */
    public void applyAttributes(AttributeSet attrs) {        
        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.ComnTitle);
            leftIcon = a.getDrawable(2);
            leftText = a.getString(0);
            rightIcon = a.getDrawable(5);
            rightText = a.getString(3);
            rightSubText = a.getString(6);
            rightSubIcon = a.getDrawable(7);
            titleText = a.getString(9);
            float scaled = getResources().getDisplayMetrics().scaledDensity;
            // getDimension returns pixels, so the sp default is scaled up and the result scaled
            // back. Example: with scaledDensity 2, a 20sp attribute gives 40px and then 20; an
            // absent one gives 32px and then 16.
            leftTextSize = Math.round(a.getDimension(1, leftTextSize * scaled) / scaled);
            titleTextSize = Math.round(a.getDimension(8, titleTextSize * scaled) / scaled);
            rightTextSize = Math.round(a.getDimension(4, rightTextSize * scaled) / scaled);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
        View.inflate(getContext(), R.layout.wrap_title, this);         
        leftView = (TextView) findViewById(com.ralrilor.app.filemanager.R.id.tv_left);
        titleView = (TextView) findViewById(com.ralrilor.app.filemanager.R.id.tv_tile);
        rightView = (TextView) findViewById(com.ralrilor.app.filemanager.R.id.tv_right);
        rightSubView = (TextView) findViewById(com.ralrilor.app.filemanager.R.id.tv_right_sub);
        // Through this chain the left view always ends up visible, because setLeftIcon shows it
        // even for a null icon, and setTitle shows the title even when the text is null.
        setLeftText(leftText).setLeftIcon(leftIcon).setTitle(titleText)
                .setRightText(rightText).setRightSubText(rightSubText)
                .setRightIcon(rightIcon).setRightSubIcon(rightSubIcon)
                .setLeftTextSize(leftTextSize).setTitleTextSize(titleTextSize)
                .setRightTextSize(rightTextSize);
    }

    public ComnTitle setRightText(int strId) {
        if (strId > 0) {
            rightView.setText(strId);
            rightView.setVisibility(VISIBLE);
        }
        return this;
    }

    /**
     * The icon goes in the end slot; unlike setLeftIcon, a null drawable changes nothing.
     */
    public ComnTitle setRightIcon(Drawable drawable) {
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            rightView.setCompoundDrawables(null, null, drawable, null);
            rightView.setVisibility(VISIBLE);
        }
        return this;
    }

    public ComnTitle setRightClickListener(OnClickListener onClickListener) {
        if (rightView != null) {
            rightView.setOnClickListener(onClickListener);
        }
        return this;
    }

    /**
     * Unlike the other text setters, there is no empty check: any value, null included, is shown.
     */
    public ComnTitle setTitle(String title) {
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
        return this;
    }

    /**
     * Non-positive sizes are ignored, so the view keeps its current size.
     */
    public ComnTitle setLeftTextSize(int textSizeSp) {
        if (textSizeSp > 0) {
            leftView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }
        return this;
    }

    public ComnTitle setRightSubIcon(Drawable drawable) {
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            rightSubView.setCompoundDrawables(null, null, drawable, null);
            rightSubView.setVisibility(VISIBLE);
        }
        return this;
    }

    public ComnTitle setRightSubClickListener(OnClickListener onClickListener) {
        if (rightSubView != null) {
            rightSubView.setOnClickListener(onClickListener);
        }
        return this;
    }

    public ComnTitle setRightText(String text) {
        if (!TextUtils.isEmpty(text)) {
            rightView.setText(text);
            rightView.setVisibility(VISIBLE);
        }
        return this;
    }

    public ComnTitle setTitleTextSize(int textSizeSp) {
        if (textSizeSp > 0) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }
        return this;
    }

    public ComnTitle setRightSubText(String text) {
        if (!TextUtils.isEmpty(text)) {
            rightSubView.setText(text);
            rightSubView.setVisibility(VISIBLE);
        }
        return this;
    }

    public ComnTitle setRightTextSize(int textSizeSp) {
        if (textSizeSp > 0) {
            rightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }
        return this;
    }

    /**
     * Returns the shown left text with surrounding whitespace removed.
     */
    public String getLeftText(){
        return leftView.getText().toString().trim();
    }
    
    public String getTitle(){
        return titleView.getText().toString().trim();
    }
    
    /**
     * The left and right views become INVISIBLE and keep their space, while the right-sub view
     * becomes GONE and frees it.
     */
    public void setLeftVisiable(boolean visiable){
        leftView.setVisibility(visiable ? VISIBLE : View.INVISIBLE);
    }

    public void setRightSubVisiable(boolean visiable){
        rightSubView.setVisibility(visiable ? VISIBLE : View.GONE);
    }

    public void setRightVisiable(boolean visiable) {
        rightView.setVisibility(visiable ? VISIBLE : View.INVISIBLE);
    }
}
