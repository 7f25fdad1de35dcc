/*
 * Draws a circular progress ring with the value as a percentage in the middle and an optional
 * caption below it. setProgress and setText each store a value and invalidate, so onDraw repaints
 * using it.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ralrilor.app.filemanager.R;

public class CircleProgressView extends View {

    private Paint paint;
    private RectF bounds;
    /**
     * Set to 100 by the constructor, with no setter here.
     */
    private int max;
    private int progress;
    private String text;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        bounds = new RectF();
        max = 100;
    }

    /** The share done, out of max (100, so the number drawn is a percentage). */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /** The caption drawn below the percentage; null or empty draws none. */
    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Squares the drawing area to the smaller side; the square stays anchored at the top-left
        // rather than centred.
        if(width != height)
        {
                width =  Math.min(width, height);
                height = width;
        }
        paint.setAntiAlias(true);
        paint.setColor(getContext().getResources().getColor(R.color.home_bg));
        canvas.drawColor(Color.TRANSPARENT);
        int roundWidth = 18;
        paint.setStrokeWidth(roundWidth);

        paint.setStyle(Paint.Style.STROKE);

        // Insets the arc by half the 18 px stroke (9) so the stroke stays inside the square.
        bounds.left = roundWidth / 2;
        bounds.top = roundWidth / 2;
        bounds.right = width - roundWidth / 2;
        bounds.bottom = height - roundWidth / 2;

        canvas.drawArc(bounds, -90, 360, false, paint);
        paint.setColor(getContext().getResources().getColor(R.color.color_FF792A));
        paint.setStrokeCap(Paint.Cap.ROUND);

        // The sweep runs clockwise from 12 o'clock (-90 degrees); progress 25 gives 25 / 100 * 360
        // = 90, a quarter ring.
        float angle = progress / (float) max * 360;
        canvas.drawArc(bounds, -90, angle, false, paint);
        paint.setStrokeWidth(2);

        String progressStr = "" + progress;
        // The number is sized width/3 and the % sign width/4, and their combined width is centred;
        // for width 300 the number is 100 px and the % is 75 px, both on baseline 150 + 33 = 183.
        int progressFontSize = width / 3;
        paint.setTextSize(progressFontSize);
        paint.setStyle(Paint.Style.FILL);
        int progressStrWidth = (int) paint.measureText(progressStr, 0, progressStr.length());
        String unit = "%";
        paint.setTextSize(width / 4);
        int unitWidth = (int) paint.measureText(unit, 0, unit.length());
        int textWidth = progressStrWidth + unitWidth;
        int percentMarginLeft = (width - textWidth) / 2;
        paint.setTextSize(progressFontSize);
        canvas.drawText(progressStr, percentMarginLeft, height / 2 + progressFontSize / 3, paint); // 画出进度百分比
        paint.setTextSize(width / 4);
        canvas.drawText(unit, percentMarginLeft + progressStrWidth, height / 2 + progressFontSize / 3, paint); // 画出进度百分比

        // The caption is sized width/9 and centred on a baseline two thirds down: width 300 gives
        // size 33 and baseline 200 + 16 = 216.
        if (!TextUtils.isEmpty(text)) {
            paint.setStrokeWidth(2);
            String tips = text;
            int tipsSize = width / 9;
            paint.setTextSize(tipsSize);
            int tipsWidth = (int) paint.measureText(tips, 0, tips.length());
            paint.setStyle(Paint.Style.FILL);
            float tipMarginLeft = width / 2 - tipsWidth / 2;
            canvas.drawText(tips, tipMarginLeft , height * 2 / 3 + tipsSize / 2, paint); // 画出提示文字
        }
    }
}
