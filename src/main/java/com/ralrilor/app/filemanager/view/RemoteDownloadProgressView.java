/*
 * Draws a horizontal progress bar on top of a LinearLayout: a grey track across the full width,
 * then a blue fill whose length is the progress percentage of the width. setProgress stores the
 * value and invalidates so onDraw repaints both bars.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.ConvertUtils;
import com.ralrilor.app.filemanager.R;

public class RemoteDownloadProgressView extends LinearLayout {
    private Paint paint;
    private float progress;
    private float strokeWidth;

    public RemoteDownloadProgressView(Context context) {
        this(context, null);
    }

    public RemoteDownloadProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoteDownloadProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; without this the bars are never painted.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        strokeWidth = ConvertUtils.dp2px(10);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Draws a round-capped line inset 20 px at each end, half a stroke down from the top. Widths
     * under 40 become 40 so the end never falls before the start; e.g. progress 50 on a 400 px
     * view gives width 200 and a line from 20 to 180.
     */
    private void drawBar(Canvas canvas, int color, int width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (width < 40) {
            width = 40;
        }
        canvas.drawLine(20, strokeWidth / 2, width - 20, strokeWidth / 2, paint);

    }

    /**
     * Expects a percentage from 0 to 100, since onDraw divides by 100.
     */
    public RemoteDownloadProgressView setProgress(float progress) {
        this.progress = progress;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBar(canvas, getResources().getColor(R.color.color_CACACA), getWidth());
        drawBar(canvas, getResources().getColor(R.color.color_5067FF), (int) (getWidth() * progress / 100));

    }
}
