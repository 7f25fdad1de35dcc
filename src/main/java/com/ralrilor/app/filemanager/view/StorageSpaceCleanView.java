/*
 * Draws a circular gauge of free storage: a pale filled disc, a blue ring arc sized to the free
 * share, and in the middle either the used size with its unit or a centred icon once cleaning is
 * flagged successful. setUsage and setCleanSuccess store state and call invalidate, and onDraw
 * reads that state on each redraw. The success flag takes precedence over the text.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.blankj.utilcode.util.SizeUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;

public class StorageSpaceCleanView extends View {

    private final int strokeWidth = SizeUtils.dp2px(10);
    private Rect textBounds = new Rect();
    private String valueText;
    private String unitText;
    /**
     * Free share from 0 to 100, set by setUsage; it stays 0 until then, so no blue arc is drawn
     * before the first call.
     */
    private int percent;
    private boolean cleanSuccess;
    private final RectF arcRect = new RectF();
    private final Paint paint = new Paint();

    public StorageSpaceCleanView(Context context) {
        this(context, null);
    }

    public StorageSpaceCleanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsage(long usedBytes, long totalBytes) {
        if (totalBytes > 0) {
            String[] parts = FileHelper.convertSizeToParts(getContext(), usedBytes);
            valueText = parts[0];
            unitText = parts[1];
            // Subtracts the truncated used share from 100, so the arc shows free space; for
            // example, 30 of 120 bytes gives 25 used and 75 here. A zero or negative total leaves
            // all state unchanged.
            percent = 100 - (int) (usedBytes * 100 / totalBytes);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        // Uses a square of the smaller side so the arcs stay circular; any extra width or height
        // stays empty on the right or bottom.
        if (w != h) {
            h = w = Math.min(w, h);
        }
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(strokeWidth);

        // Insets the oval by half the stroke so the 10dp stroke, which is centred on the oval's
        // edge, is not clipped by the view bounds.
        arcRect.left = strokeWidth / 2;
        arcRect.top = strokeWidth / 2;
        arcRect.right = w - strokeWidth / 2;
        arcRect.bottom = h - strokeWidth / 2;
        paint.setColor(getContext().getResources().getColor(R.color.color_EDF1FF));
        canvas.drawArc(arcRect, 0, 360, true, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(getContext().getResources().getColor(R.color.color_4772FE));
        // Starts at 12 o'clock and sweeps clockwise 3.6 degrees per percent; for example, 75 gives
        // 270 degrees.
        canvas.drawArc(arcRect, -90, 360 * (percent / 100f), false, paint);

        if (cleanSuccess) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_clean_success);
            canvas.drawBitmap(icon, (w - icon.getWidth()) / 2, (h - icon.getHeight()) / 2, paint);
        } else if (valueText != null && unitText != null) {
            paint.setTextSize(SizeUtils.dp2px(50));
            paint.setStyle(Paint.Style.FILL);
            paint.getTextBounds(valueText, 0, valueText.length(), textBounds);
            float textWidth = textBounds.width();
            // A baseline at half of the view height plus the text height centres the glyphs
            // vertically. The stroke width is subtracted before halving, which shifts the number
            // left of centre.
            canvas.drawText(valueText, (w - strokeWidth - textWidth) / 2, (h + textBounds.height()) / 2, paint);

            paint.setTextSize(SizeUtils.dp2px(15));
            paint.getTextBounds(unitText, 0, unitText.length(), textBounds);
            // textWidth was saved before textBounds is reused here, so the unit sits 6dp right of
            // the number's right edge. Its baseline lies above the centre line, level with the
            // number's upper half.
            canvas.drawText(unitText, (w - strokeWidth + textWidth) / 2 + SizeUtils.dp2px(6), (h - textBounds.height()) / 2, paint);
        }
    }

    public void setCleanSuccess(boolean cleanSuccess) {
        this.cleanSuccess = cleanSuccess;
        invalidate();
    }

}
