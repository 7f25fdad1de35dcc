/*
 * A view that draws its own text and wraps it character by character to the measured width. There
 * is no word-break logic, so a line can split in the middle of a word. Attributes are read first,
 * then the Paint is built from them. onMeasure fixes the line width and asks getViewHeight for a
 * height. onDraw then runs drawLines, which must wrap exactly like getViewHeight so the drawn
 * lines fit the measured height. Only setText changes the text after construction, and it triggers
 * a relayout and a redraw.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralrilor.app.filemanager.R;

public class AutoLinefeedTextView extends View {
    private Paint paint;
    private Paint.FontMetricsInt fontMetrics;
    private int lineHeight;
    private String text;
    /**
     * Overwritten in readAttributes, which falls back to "#000000" when no colour attribute is
     * given, so this value is not what ends up used.
     */
    private String textColor = "#333333";

    /**
     * Also overwritten in readAttributes, where the default becomes 50 px.
     */
    private int textSize = 40;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;

    private float lineSpacing;
    //最大宽度
    private int maxLineWidth = -1;
    /**
     * Remembers the first measured width. Later passes keep the smaller value, so the view can get
     * narrower but never wider again.
     */
    private int measuredWidth;


    public AutoLinefeedTextView(Context context) {
        this(context, null);
    }

    public AutoLinefeedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLinefeedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        text = "";
        readAttributes(context, attrs);
        // Must follow readAttributes: the Paint takes the text size and colour read from XML, and
        // lineHeight is derived from that Paint.
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setColor(Color.parseColor(textColor));
        paint.setTextAlign(Paint.Align.LEFT);
        fontMetrics = paint.getFontMetricsInt();
        // With top negative and bottom positive, this is bottom - top. For example, top -40 and
        // bottom 10 give 50 px per line.
        lineHeight = Math.abs(fontMetrics.top - fontMetrics.bottom);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AutoLinefeedTextView);
        paddingLeft = arr.getDimensionPixelSize(4, 0);
        paddingRight = arr.getDimensionPixelSize(5, 0);
        paddingTop = arr.getDimensionPixelSize(6, 0);
        paddingBottom = arr.getDimensionPixelSize(3, 0);

        text = arr.getString(7);
        textColor = arr.getString(8);
        if (textColor == null) {
            textColor = "#000000";
        }
        textSize = arr.getDimensionPixelSize(9, 50);

        // Spacing is read as an integer number of pixels added between lines, not as a dimension.
        lineSpacing = arr.getInteger(1, 0);
        arr.recycle();
    }

    private void drawLines(Canvas canvas) {
        if (text == null) text = "";
        char[] chars = text.toCharArray();
        float x = 0;
        float y = 0;
        x += paddingLeft;
        // Places the first baseline so the tallest glyph top meets the top padding. For example,
        // with top -40, bottom 10 and lineHeight 50, the offset is 25 + 25 - 10 = 40, which equals
        // -top.
        y += paddingTop + lineHeight / 2 + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;

        StringBuilder str = new StringBuilder();
        float width = 0;
        for (int i = 0; i < chars.length; i++) {
            float c = paint.measureText(chars[i] + "");
            // A line breaks when the next character would exceed maxLineWidth. With a width of 100
            // and 30 px characters, three fit (90), and the fourth starts a new line at width 30.
            // A single character wider than the limit makes an empty line first.
            if (width + c > maxLineWidth) {
                canvas.drawText(str.toString(), x, y, paint);
                y += lineHeight + lineSpacing;
                str = new StringBuilder();
                width = 0;
                width += c;
            } else {
                width += c;
            }
            str.append(chars[i]);
        }
        // Draws the last, partly filled line, which the loop never reaches.
        if (str.toString().length() > 0) {
            canvas.drawText(str.toString(), x, y, paint);
        }
    }

    /**
     * Counts lines with the same rule as drawLines but without drawing.
     */
    private float getViewHeight() {
        if (text == null) text = "";
        char[] chars = text.toCharArray();
        StringBuilder str = new StringBuilder();
        float width = 0;
        int line = 0;
        for (int i = 0; i < chars.length; i++) {
            float c = paint.measureText(chars[i] + "");
            if (width + c > maxLineWidth) {
                line++;
                str = new StringBuilder();
                width = 0;
                width += c;
            } else {
                width += c;
            }
            str.append(chars[i]);
        }
        if (str.toString().length() != 0) {
            line++;
        }
        // For example, 3 lines of 50 px with spacing 10 and paddings 5 and 5 give 150 + 20 + 10 =
        // 180. With empty text, line is 0 and the spacing term becomes -lineSpacing.
        return lineHeight * line
                + lineSpacing * (line - 1)
                + paddingBottom
                + paddingTop
                ;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        drawLines(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // On the first pass measuredWidth is 0, so it takes the parent-offered width.
        if (measuredWidth == 0) measuredWidth = getMeasuredWidth();
        measuredWidth = Math.min(measuredWidth, getMeasuredWidth());
        // The wrap width is the content width between the left and right paddings. Before the
        // first measure it stays -1, so every character would break.
        maxLineWidth = measuredWidth - paddingLeft - paddingRight;
        int h = (int) getViewHeight();
        setMeasuredDimension(measuredWidth, h);
    }

    public void setText(String text) {
        // Null keeps the current text. The height follows the text, so a new layout pass is asked
        // for as well as a redraw.
        if (text != null)
            this.text = text;
        requestLayout();
        invalidate();
    }
}
