/*
 * Draws an animated arc spinner for a ProgressBar. A ValueAnimator runs progress from 0 to 1 every
 * 1333 ms without end, and each update stores the value, moves to the next colour when the value
 * wraps back, and redraws both this drawable and the parent bar. draw() derives the arc's start
 * angle and sweep from progress alone, so start and stop only run or cancel the animator. Colours,
 * stroke width, alpha and background are set from outside and take effect at the next draw.
 */
package com.ralrilor.app.filemanager.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

/**
 * The Material indeterminate spinner of MaterialProgressBar: an arc that turns and grows and
 * shrinks, cycling through its colours, over an optional round background.
 */
public class MaterialIndeterminateDrawable extends Drawable implements Animatable {
    /**
     * Sweep range of the arc in degrees; the arc never vanishes completely.
     */
    private static final int MIN_SWEEP = 20;
    private static final int MAX_SWEEP = 280;

    private final ProgressBar parent;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final float density;
    private final ValueAnimator animator;
    private int[] colors = new int[]{0xFF2196F3};
    /**
     * Index into colors of the arc being drawn; draw takes it modulo the length again, so a
     * shorter array set later cannot overrun.
     */
    private int colorIndex;
    private int backgroundColor;
    private float strokeWidth;
    private float progress;
    private int alpha = 255;

    public MaterialIndeterminateDrawable(Context context, ProgressBar parent) {
        this.parent = parent;
        this.density = context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.SQUARE);
        backgroundPaint.setStyle(Paint.Style.FILL);
        updateSizes(0);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1333);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // At each repeat the value jumps from near 1 back to near 0, so a value smaller than
            // the last one marks a new cycle and advances the colour.
            if (value < progress) {
                colorIndex = (colorIndex + 1) % colors.length;
            }
            progress = value;
            invalidateSelf();
            MaterialIndeterminateDrawable.this.parent.postInvalidate();
        });
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        backgroundPaint.setColor(color);
        invalidateSelf();
    }

    /** Size set: 0 default (stroke 3dp), 1 large (stroke 4dp). */
    public void updateSizes(int size) {
        // With density 2 this gives 6 px for the default set and 8 px for the large one.
        strokeWidth = (size == 1 ? 4f : 3f) * density;
        arcPaint.setStrokeWidth(strokeWidth);
        invalidateSelf();
    }

    public void setColors(int[] colors) {
        // Null or empty arrays are ignored and the previous colours stay in use.
        if (colors != null && colors.length > 0) {
            this.colors = colors;
            colorIndex = 0;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // A background colour of 0 means no circle, so a fully transparent black cannot be drawn
        // as a background.
        if (backgroundColor != 0) {
            canvas.drawCircle(cx, cy, size / 2f, backgroundPaint);
        }
        // The arc is inset by two stroke widths: in a 96 px square with a 6 px stroke the radius
        // is 48 - 12 = 36.
        float radius = size / 2f - strokeWidth * 2f;
        if (radius <= 0) {
            return;
        }
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The arc grows over the first half of a cycle and shrinks over the second.
        float grow = progress < 0.5f ? progress * 2f : (1f - progress) * 2f;
        // Example at progress 0.25: grow is 0.5, sweep is 20 + 260 * 0.5 = 150 and start is 360 *
        // 0.5 - 90 = 90, so the start turns twice per cycle.
        float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * grow;
        float start = 360f * progress * 2f - 90f;
        arcPaint.setColor(colors[colorIndex % colors.length]);
        // setColor has just reset the alpha to the colour's own, so this scales it by the drawable
        // alpha, e.g. 255 * 128 / 255 = 128.
        arcPaint.setAlpha(arcPaint.getAlpha() * alpha / 255);
        canvas.drawArc(arcBounds, start, sweep, false, arcPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        arcPaint.setAlpha(alpha);
        backgroundPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        arcPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // Calling start while already running does not restart the cycle.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        // Cancelling leaves progress at its last value, so a later draw shows the arc where it
        // stopped.
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }
}
