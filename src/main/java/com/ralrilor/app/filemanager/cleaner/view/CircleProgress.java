/*
 * Draws a circular progress ring with the value shown as a centered percentage, animating from
 * zero to each new value. setProgress clamps to 0..max and marks the view dirty; the next onDraw
 * starts the animator instead of drawing. Each animator tick writes the interpolated value into
 * progress and invalidates, so later frames render that value. onLayout derives the stroke width
 * and rectangles from the measured size, so drawing relies on a layout pass first.
 */
package com.ralrilor.app.filemanager.cleaner.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View implements ValueAnimator.AnimatorUpdateListener {
    private int width;
    private int height;
    private Paint paint;

    private int gap;
    private int strokeWidth;
    private int offset;

    private int bgColor;
    private int progressColor;

    private RectF arcRect;
    private RectF textRect;
    private RectF innerRect;

    private int progress;
    private int max;
    private String name;

    private ValueAnimator animator;
    /**
     * Set by setProgress and cleared by onDraw once the animation for the new value has started.
     */
    private boolean dirty;
    private boolean animateEnabled;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        arcRect = new RectF();
        textRect = new RectF();
        innerRect = new RectF();
        max = 100;
        animateEnabled = true;
    }

    /**
     * The animator is built once and reused; every call restarts at 0, so even a small change
     * replays the full 800 ms sweep.
     */
    private void startAnimation(int p) {
        if (animator == null) {
            animator = new ValueAnimator();
            animator.setDuration(800);
            animator.addUpdateListener(this);
        }
        animator.setIntValues(0, p);
        animator.start();
    }

    private void drawPercent(Canvas canvas) {
        String text = String.valueOf(progress);
        // Text scales with width: a 200 px view gets 33 px digits and a 20 px percent sign.
        int textSize = width / 6;
        paint.setColor(progressColor);
        paint.setTextSize(textSize);
        float textWidth = paint.measureText(text);

        //保证文字左右两边距离view的距离相等
        float x = width / 2 - textWidth / 2;

        //因为绘制文字的原点是文字的左下角, 而不是文字的中轴线, 所以需要重新计算
        float y = height / 2 + (Math.abs(paint.ascent()) - Math.abs(paint.descent())) / 2;

        canvas.drawText(text, x, y, paint);

        //绘制%数
        int percentSize = width/10;
        paint.setTextSize(percentSize);
        canvas.drawText("%", width/2+textWidth/2,y,paint);
    }

    private void drawRing(Canvas canvas) {
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(bgColor);
        canvas.drawArc(arcRect, -90, 360, false, paint);
        paint.setColor(progressColor);
        // Float division keeps fractions: progress 25 of max 100 gives 90 degrees, sweeping
        // clockwise from 12 o'clock (-90) to 3 o'clock.
        final float angle = 360 * (progress * 1.0f / max);
        canvas.drawArc(arcRect, -90, angle, false, paint);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The value arrives as an Integer because the animator was given int values.
        progress = (int) animation.getAnimatedValue();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame that starts the animation draws nothing; the first tick invalidates and draws.
        if (animateEnabled && dirty) {
            startAnimation(progress);
            dirty = false;
        } else {
            //画外圈
            paint.setStyle(Paint.Style.STROKE);
            drawRing(canvas);

            //画百分比
            paint.setStyle(Paint.Style.FILL);
            drawPercent(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        this.width = getMeasuredWidth();
        this.height = getMeasuredHeight();

        strokeWidth = width / 10;
        gap = width / 70;
        // The arc is inset by half the stroke because a stroke is centered on its path: a 200 px
        // view gets stroke 20 and arcRect 10,10,190,190, keeping the ring inside the bounds.
        int left1 = strokeWidth / 2;
        int top1 = strokeWidth / 2;
        int bottom1 = height - top1;
        int right1 = width - left1;
        arcRect.set(left1, top1, right1, bottom1);
        left1 = strokeWidth * 2 + gap / 2;
        top1 = strokeWidth * 2 + gap / 2;
        bottom1 = height - top1;
        right1 = width - left1;
        innerRect.set(left1, top1, right1, bottom1);
        offset = width / 8;
        left1 = (int) (innerRect.left + (innerRect.right - innerRect.left) / 6);
        top1 = (int) (innerRect.bottom - offset * 3 / 4);
        bottom1 = (int) (innerRect.bottom + offset / 4);
        right1 = width - left1;
        textRect.set(left1, top1, right1, bottom1);
    }

    public void setName(String name) {
        this.name = name;
        invalidate();
    }


    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > max) {
            progress = max;
        }
        // Compared with the current, possibly mid-animation value; an equal value triggers no
        // redraw.
        if (this.progress != progress) {
            this.progress = progress;
            dirty = true;
            invalidate();
        }
    }

}
