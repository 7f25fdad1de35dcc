/*
 * Draws a disk-usage bar: a faint track the full width of the view, with a white bar over it whose
 * length is usedRatio times the width. Both are round-capped lines centred at half of barHeight.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralrilor.app.filemanager.R;

public class DiskSpaceView extends LinearLayout {
    private Paint paint;
    private float usedRatio;
    private float barHeight;

    /**
     * 绘制行
     *
     * @param canvas 画布
     * @param color  颜色
     * @param right  右
     */
    private void drawBar(Canvas canvas, int color, int right) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Very short bars are lengthened. If usedRatio is below 0.05, right becomes 60 and the
        // line runs from x = 20 to 40. Otherwise right becomes 40 and the line has zero length, so
        // only the round cap shows. For example, width 500 with ratio 0.03 gives right = 15, which
        // is raised to 60.
        if (right < 40) {
            if (usedRatio < 0.05)
                right = 60;
            else
                right = 40;
        }
        // Both ends are inset by 20 px so the round caps fit inside the view.
        canvas.drawLine(20, barHeight / 2, right - 20, barHeight / 2, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBar(canvas, getResources().getColor(R.color.color_1AFFFFFF), getWidth());
        // Drawn after the track so the used part appears on top of it.
        drawBar(canvas, getResources().getColor(R.color.white), (int) (getWidth() * usedRatio));
    }

    public DiskSpaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        // A LinearLayout skips onDraw unless this is cleared.
        setWillNotDraw(false);
    }
}
