/*
 * Clips an image view to a rounded rectangle with a separate radius for each corner, read from XML
 * attributes. The size is captured in onLayout, and onDraw builds the clip path from it before the
 * image is drawn, skipping the clip when the radii do not fit.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ralrilor.app.filemanager.R;

public class RoundAngleImageView extends AppCompatImageView {

    private int defaultRadius = 0;
    // 圆角半径
    private int topLeftRadius;
    private int topRightRadius;
    private int bottomLeftRadius;
    private int bottomRightRadius;
    private int allRadius;

    private float viewWidth;
    private float viewHeight;

    public RoundAngleImageView(Context context) {
        this(context, null);
        initAttrs(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initAttrs(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Before API 18, clipPath is not supported on hardware-accelerated canvases, so the view
        // draws in software there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
        // Attributes are read by index, and the indices must match the order of
        // R.styleable.RoundAngleImageView.
        allRadius = typedArray.getDimensionPixelOffset(2, defaultRadius);
        topLeftRadius = typedArray.getDimensionPixelOffset(1, defaultRadius);
        topRightRadius = typedArray.getDimensionPixelOffset(4, defaultRadius);
        bottomRightRadius = typedArray.getDimensionPixelOffset(3, defaultRadius);
        bottomLeftRadius = typedArray.getDimensionPixelOffset(0, defaultRadius);

        // A corner left at 0 takes allRadius; e.g. with allRadius 8 and only the top left set to
        // 4, the other three corners become 8. A corner set to 0 on purpose cannot be told apart
        // and also gets allRadius.
        if (defaultRadius == topLeftRadius) topLeftRadius = allRadius;
        if (defaultRadius == topRightRadius) topRightRadius = allRadius;
        if (defaultRadius == bottomRightRadius) bottomRightRadius = allRadius;
        if (defaultRadius == bottomLeftRadius) bottomLeftRadius = allRadius;
        typedArray.recycle();
    }

    /**
     * Clips only when the width is at least the larger left radius plus the larger right radius
     * and the height is strictly greater than the larger top plus the larger bottom. Before the
     * first layout both sizes are 0, so nothing is clipped. All radii 10 on a 100 by 100 view give
     * 20 and 20, so the clip applies.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int leftBottomRadius = Math.max(topLeftRadius, bottomLeftRadius);
        int rightBottomRadius = Math.max(topRightRadius, bottomRightRadius);
        int topBottomRadius = Math.max(topLeftRadius, topRightRadius);
        int horizontalRadius = leftBottomRadius + rightBottomRadius;
        int verticalRadius = topBottomRadius + Math.max(bottomLeftRadius, bottomRightRadius);
        if (viewWidth >= horizontalRadius && viewHeight > verticalRadius) {
            Path path = new Path();
            // Each corner is a quadratic curve whose control point is the corner itself, not a
            // circular arc.
            path.moveTo(topLeftRadius, 0);
            path.lineTo(viewWidth - topRightRadius, 0);
            path.quadTo(viewWidth, 0, viewWidth, topRightRadius);
            path.lineTo(viewWidth, viewHeight - bottomRightRadius);
            path.quadTo(viewWidth, viewHeight, viewWidth - bottomRightRadius, viewHeight);
            path.lineTo(bottomLeftRadius, viewHeight);
            path.quadTo(0, viewHeight, 0, viewHeight - bottomLeftRadius);
            path.lineTo(0, topLeftRadius);
            path.quadTo(0, 0, topLeftRadius, 0);
            canvas.clipPath(path);
        }
        // The clip is set before super.onDraw so the image is drawn inside the path.
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // onDraw reads these cached values, so they reflect the size from the latest layout pass.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }
}
