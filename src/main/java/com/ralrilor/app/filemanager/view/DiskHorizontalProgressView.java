/*
 * Draws a horizontal bar split into six coloured blocks for image, APK, audio, video, document and
 * other files, then a rounded white outline on top. setRatios stores each share as a fraction of
 * the bar's inner width and asks for a redraw. onDraw then places the blocks left to right, each
 * starting where the previous one ended. The paint object is shared, and each draw step resets its
 * colour and style before use.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralrilor.app.filemanager.R;

public class DiskHorizontalProgressView extends LinearLayout {

    private float imageRatio;
    private float docRatio;
    private float audioRatio;
    private float videoRatio;
    private float apkRatio;
    private float otherRatio;
    private float strokeWidth;
    private Paint paint;

    public DiskHorizontalProgressView(Context context) {
        super(context);
        init();
    }

    public DiskHorizontalProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiskHorizontalProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // Needed so that onDraw runs for this LinearLayout subclass.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        // Half of the dp_3 dimension. It sets the outline thickness and also how far the blocks
        // and the outline are inset from the edges.
        strokeWidth = getResources().getDimension(R.dimen.dp_3) / 2;
        paint.setStrokeWidth(strokeWidth);
    }

    private void drawBorder(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.white));
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the rectangle edge, so an inset of half the stroke keeps the
        // whole outline inside the view.
        RectF rectF = new RectF(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth/2, getHeight() - strokeWidth/2);
        canvas.drawRoundRect(rectF, getResources().getDimension(R.dimen.dp_2), getResources().getDimension(R.dimen.dp_2), paint);
    }

    /**
     * 绘制一段色块
     *
     * @param canvas 画布
     * @param color  颜色
     * @param left   左
     * @param width  宽度
     */
    private void drawSegment(Canvas canvas, int color, int left, int width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // Each block fills the full view height, from x = left to left + width.
        Rect dst = new Rect(left, 0, left + width, getHeight());
        canvas.drawRect(dst, paint);
    }

    /**
     * The parameter order is image, APK, audio, video, doc, other, which is also the order the
     * blocks are drawn. The values are not clamped or normalised here. Returns this so calls can
     * be chained.
     */
    public DiskHorizontalProgressView setRatios(float imageRatio, float apkRatio, float audioRatio, float videoRatio, float docRatio, float otherRatio) {
        this.imageRatio = imageRatio;
        this.apkRatio = apkRatio;
        this.audioRatio = audioRatio;
        this.videoRatio = videoRatio;
        this.docRatio = docRatio;
        this.otherRatio = otherRatio;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inner width is the view width minus one stroke width. For example, a width of 300 with a
        // stroke of 4 gives a lineWidth of 296, and the first block starts at x = 2.
        int lineWidth = (int) (getWidth() - strokeWidth);

        //绘制图片
        int startIndex = (int) (strokeWidth / 2);
        // Each width is truncated on its own, so the blocks can fall a few pixels short of the
        // full width. For example, two ratios of 0.5 on a lineWidth of 295 give 147 + 147 = 294.
        int imgWidth = (int) (lineWidth * imageRatio);
        drawSegment(canvas, getResources().getColor(R.color.image_color), startIndex, imgWidth);
        // startIndex moves along by each block's width, so the blocks sit edge to edge with no
        // gaps.
        startIndex += imgWidth;
        //绘制 APK
        int apkWidth = (int) (lineWidth * apkRatio);
        drawSegment(canvas, getResources().getColor(R.color.apk_color), startIndex, apkWidth);
        startIndex += apkWidth;

        //绘制音频
        int audioWidth = (int) (lineWidth * audioRatio);
        drawSegment(canvas, getResources().getColor(R.color.audio_color), startIndex, audioWidth);
        startIndex += audioWidth;
        //绘制视频
        int videoWidth = (int) (lineWidth * videoRatio);
        drawSegment(canvas, getResources().getColor(R.color.video_color), startIndex, videoWidth);
        startIndex += videoWidth;
        //绘制文档
        int docWidth = (int) (lineWidth * docRatio);
        drawSegment(canvas, getResources().getColor(R.color.doc_color), startIndex, docWidth);
        startIndex += docWidth;

        //绘制其他
        int otherWidth = (int) (lineWidth * otherRatio);
        drawSegment(canvas, getResources().getColor(R.color.other_color), startIndex, otherWidth);
        //draw stroke
        drawBorder(canvas);
    }
}
