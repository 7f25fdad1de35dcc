/*
 * Provides a second title bar variant built from a different layout, with left, right, right-sub,
 * more and sort text views plus a checkbox. As in ComnTitle, applyAttributes reads the same
 * styleable, inflates the layout, finds the views and then pushes the values through the chainable
 * setters. setTitle and setTitleTextSize only record values in fields, and getTitle returns that
 * field rather than any view's text. Text sizes from XML go through readSp, which keeps the
 * default when an attribute is absent.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;

/**
 * 标题栏
 * 
 */
public class ComnTitleNew extends FrameLayout {

    /**
     * These fields hold the XML attribute values, except titleText and titleTextSize, which setTitle
     * and setTitleTextSize also update.
     */
    private Drawable leftIcon;
    private String leftText;
    private Drawable rightIcon;
    private String moreText;
    private Drawable rightSubIcon;
    private String rightText;
    private String titleText;
    private int leftTextSize = 16;
    private int rightTextSize = 14;
    private int titleTextSize = 16;
    private TextView leftView;
    private TextView rightView;
    private TextView rightSubView;
    private TextView moreView;
    private TextView sortView;
    private CheckBox checkBox;

    public ComnTitleNew(Context context) {
        this(context, null);
    }
    
    public ComnTitleNew(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComnTitleNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }
    
    /**
     * Shows the more view whether or not any text has been set on it.
     */
    public ComnTitleNew showMoreView(){
        moreView.setVisibility(VISIBLE);
        return this;
    }

    /**
     * A non-positive id is treated as no string and leaves the view unchanged.
     */
    public ComnTitleNew setLeftText(int strId) {
        if (strId > 0) {
            leftView.setText(strId);
            leftView.setVisibility(VISIBLE);
        }
        return this;
    }

    /**
     * Bounds are set to the intrinsic size because setCompoundDrawables draws nothing without
     * them; a null drawable clears the left icon and the view is still made visible.
     */
    public ComnTitleNew setLeftIcon(Drawable drawable) {
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
        }
        leftView.setCompoundDrawables(drawable, null, null, null);
        leftView.setVisibility(VISIBLE);
        return this;
    }

    public ComnTitleNew setLeftClickListener(OnClickListener onClickListener) {
        if (leftView != null) {
            leftView.setOnClickListener(onClickListener);
        }
        return this;
    }

    /**
     * Unlike the other text setters there is no empty check, so null or empty text clears the left
     * view and still makes it visible.
     */
    public ComnTitleNew setLeftText(String text) {
        leftView.setText(text);
        leftView.setVisibility(VISIBLE);
        return this;
    }

    /**
     * Hidden uses GONE, so the sort view frees its space.
     */
    public ComnTitleNew setSortVisible(boolean visible){
        sortView.setVisibility(visible ? VISIBLE : GONE);
        return this;
    }

    /**
     * The attribute read into moreText is the one ComnTitle uses for its right-sub text. The views
     * are looked up after inflation because the setter chain below needs them.
     */
    public void applyAttributes(AttributeSet attrs) {        
        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.ComnTitle);
            leftIcon = a.getDrawable(2);
            leftText = a.getString(0);
            rightIcon = a.getDrawable(5);
            rightText = a.getString(3);
            moreText = a.getString(6);
            rightSubIcon = a.getDrawable(7);
            titleText = a.getString(9);
            leftTextSize = readSp(a, 1, leftTextSize);
            titleTextSize = readSp(a, 8, titleTextSize);
            rightTextSize = readSp(a, 4, rightTextSize);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
        View.inflate(getContext(), R.layout.wrap_title_new, this);         
        leftView = (TextView) findViewById(com.ralrilor.app.filemanager.R.id.tv_left);
        checkBox = (CheckBox) findViewById(com.ralrilor.app.filemanager.R.id.cb_layout);
        rightView = (TextView) findViewById(com.ralrilor.app.filemanager.R.id.tv_right);
        rightSubView = (TextView) findViewById(com.ralrilor.app.filemanager.R.id.tv_right_sub);
        moreView = (TextView) findViewById(com.ralrilor.app.filemanager.R.id.tv_more);
        sortView = (TextView) findViewById(com.ralrilor.app.filemanager.R.id.tv_sort);
        // Because setLeftText and setLeftIcon both show the view, the left view is always visible
        // after construction.
        setLeftText(leftText).setLeftIcon(leftIcon).setTitle(titleText)
                .setRightText(rightText).setMoreText(moreText)
                .setRightIcon(rightIcon).setRightSubIcon(rightSubIcon)
                .setLeftTextSize(leftTextSize).setTitleTextSize(titleTextSize)
                .setRightTextSize(rightTextSize);
    }

    /**
     * Converts a dimension attribute back to sp. When the attribute is absent, the default is
     * returned untouched and no rounding occurs. Example: 15sp at scaledDensity 3 gives 45px and
     * then 15; 7px at scaledDensity 2 gives 3.5, which Math.round turns into 4.
     */
    private int readSp(TypedArray a, int index, int defSp) {
        if (!a.hasValue(index)) {
            return defSp;
        }
        return Math.round(a.getDimension(index, 0)
                / getResources().getDisplayMetrics().scaledDensity);
    }

    public ComnTitleNew showCheckBox(){
        checkBox.setVisibility(VISIBLE);
        return this;
    }
    
    public ComnTitleNew setRightText(int strId) {
        if (strId > 0) {
            rightView.setText(strId);
            rightView.setVisibility(VISIBLE);
        }
        return this;
    }

    /**
     * The icon goes in the end slot; a null drawable changes nothing.
     */
    public ComnTitleNew setRightIcon(Drawable drawable) {
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            rightView.setCompoundDrawables(null, null, drawable, null);
            rightView.setVisibility(VISIBLE);
        }
        return this;
    }

    public ComnTitleNew setRightClickListener(OnClickListener onClickListener) {
        if (rightView != null) {
            rightView.setOnClickListener(onClickListener);
        }
        return this;
    }

    /**
     * Only records the value: no view's text changes here, and getTitle reads it back.
     */
    public ComnTitleNew setTitle(String title) {
        titleText = title;
        return this;
    }

    /**
     * Non-positive sizes are ignored.
     */
    public ComnTitleNew setLeftTextSize(int textSizeSp) {
        if (textSizeSp > 0) {
            leftView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }
        return this;
    }

    public ComnTitleNew setRightSubIcon(Drawable drawable) {
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            rightSubView.setCompoundDrawables(null, null, drawable, null);
            rightSubView.setVisibility(VISIBLE);
        }
        return this;
    }

    public ComnTitleNew setRightSubClickListener(OnClickListener onClickListener) {
        if (rightSubView != null) {
            rightSubView.setOnClickListener(onClickListener);
        }
        return this;
    }

    public ComnTitleNew setRightText(String text) {
        if (!TextUtils.isEmpty(text)) {
            rightView.setText(text);
            rightView.setVisibility(VISIBLE);
        }
        return this;
    }

    /**
     * Records the size only when positive; no view's text size changes here.
     */
    public ComnTitleNew setTitleTextSize(int textSizeSp) {
        if (textSizeSp > 0) {
            titleTextSize = textSizeSp;
        }
        return this;
    }
    
    /**
     * The null checks on these listener setters cover calls made before the views are looked up.
     */
    public ComnTitleNew setCheckBoxClickListener(OnClickListener onClickListener) {
        if (checkBox != null) {
            checkBox.setOnClickListener(onClickListener);
        }
        return this;
    }


    /**
     * Empty or null text leaves the more view unchanged and hidden state untouched.
     */
    public ComnTitleNew setMoreText(String text) {
        if (!TextUtils.isEmpty(text)) {
            moreView.setText(text);
            moreView.setVisibility(VISIBLE);
        }
        return this;
    }

    public ComnTitleNew setRightTextSize(int textSizeSp) {
        if (textSizeSp > 0) {
            rightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }
        return this;
    }
    
    public ComnTitleNew setMoreClickListener(OnClickListener onClickListener){
        if(moreView != null){
            moreView.setOnClickListener(onClickListener);
        }
        return this;
    }
    
    public ComnTitleNew setSortClickListener(OnClickListener onClickListener){
        if(sortView != null){
            sortView.setOnClickListener(onClickListener);
        }
        return this;
    }
    
    /**
     * Reports false when no checkbox was found, the same as unchecked.
     */
    public boolean getCbChecked(){
        if(checkBox != null) {
            return checkBox.isChecked();
        } else {
            return false;
        }
    }
    
    public String getLeftText(){
        return leftView.getText().toString().trim();
    }
    
    /**
     * May return null when neither the XML attribute nor setTitle supplied a title.
     */
    public String getTitle(){
        return titleText;
    }
    
    public void setCbChecked(boolean checked){
        if(checkBox != null) {
            checkBox.setChecked(checked);
        }
    }
    
    public void setLeftVisiable(boolean visiable){
        leftView.setVisibility(visiable ? VISIBLE : View.INVISIBLE);
    }

    public void setRightSubVisiable(boolean visiable){
        rightSubView.setVisibility(visiable ? VISIBLE : View.GONE);
    }

    /**
     * Unlike ComnTitle, the right view becomes GONE here and frees its space.
     */
    public void setRightVisiable(boolean visiable) {
        rightView.setVisibility(visiable ? VISIBLE : View.GONE);
    }
    
    /**
     * Despite its name, this toggles the checkbox, using GONE when hidden.
     */
    public void setTvLayoutVisiable(boolean visiable){
        checkBox.setVisibility(visiable ? VISIBLE : View.GONE);
    }
    
    public void setTvMoreVisiable(boolean visiable){
        moreView.setVisibility(visiable ? VISIBLE : View.GONE);
    }
}
