/*
 * Draws a 270-degree ring gauge of used storage for either internal storage or a removable card.
 * The percentage sits in the middle, a storage label below it, and the used and total sizes at the
 * bottom. The constructor reads from the layout attribute whether to show the card, then calls
 * loadStorage, which queries FileHelper, computes the percentage, creates the drawing objects and
 * requests a redraw; onDraw depends on that call having run. When the card is requested but not
 * writable, the gauge is drawn greyed with 0.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.blankj.utilcode.util.SizeUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;

/**
 * Ring gauge showing the used share of phone or SD card storage.
 */
public class StorageSpaceView extends View {

    private final int strokeWidth = SizeUtils.dp2px(10);
    private Rect textBounds = new Rect();
    /**
     * False only when the card is requested and no writable removable storage exists; it greys the
     * track and suppresses the progress arc.
     */
    private boolean active;
    private boolean sdCardAvailable;
    private boolean showSdCard;
    private long totalBytes;
    private long usedBytes;
    private int percent;
    private RectF arcRect;
    private Paint paint;

    public StorageSpaceView(Context context) {
        this(context, null);
    }

    public StorageSpaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StorageSpaceView);
        // Reads the first attribute of the StorageSpaceView styleable and falls back to internal
        // storage when the attribute is absent.
        showSdCard = typedArray.getBoolean(0, false);
        typedArray.recycle();
        loadStorage(context, showSdCard);
    }

    public void loadStorage(Context context, boolean sdCard) {
        sdCardAvailable = FileHelper.hasWritableRemovableStorage(context);
        active = !sdCard || sdCardAvailable;
        usedBytes = FileHelper.getUsedSpace(context, sdCard);
        totalBytes = FileHelper.getTotalSpace(context, sdCard);
        // Used share truncated to a whole percent; for example, 40 of 120 bytes gives 33. A zero
        // total keeps the previous percent.
        if (totalBytes != 0) percent = (int) (usedBytes * 100 / totalBytes);
        // These are created here rather than in field initialisers, so onDraw needs loadStorage to
        // have run first; the constructor always calls it.
        arcRect = new RectF();
        paint = new Paint();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w != h) {
            h = w = Math.min(w, h);
        }

        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        arcRect.left = strokeWidth / 2;
        arcRect.top = strokeWidth / 2;
        arcRect.right = w - strokeWidth / 2;
        arcRect.bottom = h - strokeWidth / 2;

        paint.setColor(getContext().getResources().getColor(active ? R.color.color_F9F9F9 : R.color.color_DBDBDB));
        // The track runs from -225 degrees at the lower left, clockwise through the top to the
        // lower right, leaving a 90-degree gap at the bottom.
        canvas.drawArc(arcRect, -225, 270, false, paint);

        paint.setColor(getContext().getResources().getColor(R.color.color_4772FE));
        if (active) {
            // The sweep is 2.7 degrees per percent; for example, 40 gives 108 degrees.
            canvas.drawArc(arcRect, -225, 270 * (percent / 100f), false, paint);
        }

        String middleText = active ? percent + "" : "0";
        paint.setTextSize(SizeUtils.dp2px(30));
        paint.setStyle(Paint.Style.FILL);
        paint.getTextBounds(middleText, 0, middleText.length(), textBounds);
        paint.setColor(getContext().getResources().getColor(active ? R.color.color_4772FE : R.color.color_DBDBDB));
        canvas.drawText(middleText, (w - textBounds.width()) / 2, h / 3 + textBounds.height(), paint);

        paint.setTextSize(SizeUtils.dp2px(12));
        // Still uses the bounds of the 30dp number, so the sign's baseline sits two fifths of the
        // number's height below one third of the view height.
        canvas.drawText("%", w * 2 / 3, (h / 3 + textBounds.height() * 2 / 5), paint);

        // The label follows the showSdCard field set from the layout, not the flag last passed to
        // loadStorage.
        String topText = showSdCard ? getContext().getString(sdCardAvailable ? R.string.sd_card : R.string.no_sd_card) : getContext().getString(R.string.phone);
        paint.getTextBounds(topText, 0, topText.length(), textBounds);
        paint.setColor(getContext().getResources().getColor(R.color.color_666666));
        canvas.drawText(topText, (w - textBounds.width()) / 2, h * 2 / 3 + textBounds.height() / 2, paint);

        String bottomText = FileUtils.convertToHumanReadableSize(getContext(), usedBytes);
        bottomText += " / ";
        bottomText += FileUtils.convertToHumanReadableSize(getContext(), totalBytes);
        paint.getTextBounds(bottomText, 0, bottomText.length(), textBounds);
        paint.setColor(getContext().getResources().getColor(active ? R.color.color_4772FE : R.color.color_999999));
        // A baseline at the full height puts this line on the bottom edge; used and total sizes
        // are shown even when the gauge is inactive.
        canvas.drawText(bottomText, (w - textBounds.width()) / 2, h, paint);


    }

}
