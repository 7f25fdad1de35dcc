/*
 * An indeterminate ProgressBar that draws with a MaterialIndeterminateDrawable. In the layout
 * editor it installs a default drawable and skips attribute reading. At runtime it reads styled
 * attributes, each falling back to a resource default, then sets up the drawable and applies the
 * colour through setColor. setColor restarts the drawable each time so the new colour takes
 * effect.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.ralrilor.app.filemanager.R;

/**
 * 谷歌 Material Design
 * 默认拉伸动画进度条
 *
 */
public class MaterialProgressBar extends ProgressBar {
    private MaterialIndeterminateDrawable progressDrawable;

    public MaterialProgressBar(Context context) {
        this(context, null);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            setIndeterminateDrawable(new MaterialIndeterminateDrawable(getContext(), this));
        } else {
            Resources res = context.getResources();
            // Indices are positions in R.styleable.MaterialProgressBar; each falls back to a
            // resource default.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MaterialProgressBar, defStyle, 0);
            // Index 0 is the colour, falling back to accentColor. The speed defaults are stored as
            // string resources and parsed as floats.
            int color = ta.getColor(0, res.getColor(R.color.accentColor));
            float strokeWidth = ta.getDimension(4, res.getDimension(R.dimen.default_stroke_width));
            float sweepSpeed = ta.getFloat(5, Float.parseFloat(res.getString(R.string.default_sweep_speed)));
            float rotSpeed = ta.getFloat(3, Float.parseFloat(res.getString(R.string.default_rotation_speed)));
            int minSweep = ta.getInteger(2, res.getInteger(R.integer.default_min_sweep_angle));
            int maxSweep = ta.getInteger(1, res.getInteger(R.integer.default_max_sweep_angle));
            // Every value is read before the TypedArray is recycled.
            ta.recycle();
            progressDrawable = new MaterialIndeterminateDrawable(getContext(), this);
            progressDrawable.setBackgroundColor(0xFFFAFAFA);
            progressDrawable.setAlpha(0xFF);
            progressDrawable.updateSizes(1);
            setColor(color);

        }
    }

    /**
     * Stops the animation, replaces the palette with one colour, starts it again, and reinstalls
     * the drawable as the indeterminate drawable.
     */
    public void setColor(int color) {
        progressDrawable.stop();
        progressDrawable.setColors(new int[]{color});
        progressDrawable.start();
        setIndeterminateDrawable(progressDrawable);

    }
}
