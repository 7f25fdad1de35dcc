/*
 * Draws a fixed number of code-entry boxes over an EditText and shows the typed characters, or
 * dots in password mode, one per box. Style attributes set colors, sizes, maxLength and a box type
 * (1 is an outlined strip with dividers, 2 filled rounded blocks, 3 underlines). onSizeChanged
 * splits the width into equal blocks, and every draw step takes its positions from them. onDraw
 * paints blocks, then text, then a blinking cursor in the next empty box; a Timer started on
 * attach and cancelled on detach drives the blink. onTextChanged caches the text and tells the
 * listener whether all maxLength slots are filled.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import com.blankj.utilcode.util.ConvertUtils;
import com.ralrilor.app.filemanager.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description :带边框和间隔的EditText
 */
public class PasswordEditText extends EditText {


	private int borderColor;

	private int blockColor;

	private int textColor;

	private int cursorColor;

	/**
	 * Blink period in milliseconds, read only when onAttachedToWindow schedules the timer, so
	 * setCursorDuration does not change a timer already running.
	 */
	private int cursorDuration;

	private int corner;

	private int cursorWidth;

	private int maxLength;

	/**
	 * Gap in pixels before each block and after the last, so a row has maxLength + 1 gaps;
	 * initPaints forces it to 0 for type 1.
	 */
	private int spacing;

	/**
	 * Box style: 1 draws one rounded outline with vertical dividers, 2 draws filled rounded
	 * blocks, 3 draws an underline under each block; any other value draws no boxes.
	 */
	private int type;


	private int blockHeight;

	private int blockWidth;

	/**
	 * Blink phase flipped by the timer thread; the cursor is drawn only while it is false, so it
	 * shows during every other period.
	 */
	private boolean cursorVisible;

	private int borderWidth;

	private RectF boundsRect;

	private RectF blockRect;

	private Paint blockPaint;

	private Paint borderPaint;

	private Paint textPaint;

	/**
	 * Paints the empty placeholder dots in password mode; it takes the border color, and
	 * setBorderColor updates it too.
	 */
	private Paint passwordPaint;



	private Paint cursorPaint;

	private boolean showCursor;

	private boolean password;

	private int viewWidth;

	private int viewHeight;

	private Timer timer;

	private TimerTask timerTask;

	/**
	 * Latest text from onTextChanged; the draw steps read this field instead of calling getText.
	 */
	private CharSequence text;

	private TextChangedListener listener;

	/**
	 * onComplete fires when the length equals maxLength, and onIncomplete fires on every other
	 * change.
	 */
	public static interface TextChangedListener {

		void onComplete(CharSequence text);

		void onIncomplete(CharSequence text);
	}

	public PasswordEditText(Context context) {
		this(context, null);
	}

	public PasswordEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PasswordEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The indices are positions in R.styleable.SeparatedEditText and must follow its declaration
		// order; the second argument of each call is the default.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeparatedEditText);
		password = a.getBoolean(9, false);
		showCursor = a.getBoolean(11, true);
		borderColor = a.getColor(2, ContextCompat.getColor(getContext(), R.color.color_E6E8EB));
		blockColor = a.getColor(0, ContextCompat.getColor(getContext(), R.color.defaultColor));
		textColor = a.getColor(12, ContextCompat.getColor(getContext(), R.color.defaultColor));
		cursorColor = a.getColor(5, ContextCompat.getColor(getContext(), R.color.defaultColor));
		corner = (int) a.getDimension(4, 0);
		spacing = (int) a.getDimension(1, 0);
		// Type defaults to 1, the outlined strip; maxLength defaults to 6 boxes and the blink
		// period to 500 ms.
		type = a.getInt(10, 1);
		maxLength = a.getInt(8, 6);
		cursorDuration = a.getInt(6, 500);
		cursorWidth = (int) a.getDimension(7, 2);
		borderWidth = (int) a.getDimension(3, 5);

		a.recycle();

		initPaints();
	}

	/**
	 * Also sets up focus and input: the system cursor is hidden because this view draws its own,
	 * and the length filter caps input at maxLength.
	 */
	private void initPaints() {
		setFocusableInTouchMode(true);
		setFocusable(true);
		requestFocus();
		setCursorVisible(false);
		setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

		blockPaint = new Paint();
		blockPaint.setAntiAlias(true);
		blockPaint.setColor(blockColor);
		blockPaint.setStyle(Paint.Style.FILL);
		blockPaint.setStrokeWidth(1.0f);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(textColor);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setStrokeWidth(1.0f);

		passwordPaint = new Paint();
		passwordPaint.setAntiAlias(true);
		passwordPaint.setColor(borderColor);
		passwordPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		passwordPaint.setStrokeWidth(1.0f);

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(borderColor);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);

		cursorPaint = new Paint();
		cursorPaint.setAntiAlias(true);
		cursorPaint.setColor(cursorColor);
		cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		cursorPaint.setStrokeWidth(cursorWidth);

		boundsRect = new RectF();
		blockRect = new RectF();
		// Type 1 boxes share borders inside one outline, so the gaps are removed; this runs once
		// at construction, and a later setType or setSpacing does not repeat it.
		if (type == 1) {
			spacing = 0;
		}
	}

	private void drawCursor(Canvas canvas) {
		// The cursor is drawn only in the blink-off phase, while it is enabled, while a slot is
		// still empty and while the view has focus.
		if (!cursorVisible && showCursor && text.length() < maxLength && hasFocus()) {
			int i = text.length() + 1;
			// This is the centre of the next empty block: with spacing 10, blockWidth 50 and two
			// characters, i = 3 and startX = 30 + 100 + 25 = 155, the middle of block 2 (left 130,
			// right 180).
			int startX = i * spacing + (i - 1) * blockWidth + blockWidth / 2;
			int startY = blockHeight / 4;
			int endY = blockHeight - blockHeight / 4;
			if (password) {
				canvas.drawLine(startX, startY, startX, endY, cursorPaint);
			} else {
				// Text mode shifts the line down: with blockHeight 100 it runs from 41 to 93
				// instead of 25 to 75.
				canvas.drawLine(startX, startY * 5 / 3, startX, endY * 5 / 4, cursorPaint);
			}

		}
	}

	private void drawText(Canvas canvas, CharSequence text) {

		for (int i = 0; i < text.length(); i++) {
			// The character is centred in block i by subtracting half its measured width from the
			// block centre.
			float startXValue = (spacing * (i + 1) + i * blockWidth + blockWidth / 2 - textPaint.measureText(String.valueOf(text.charAt(i))) / 2);
			int startX = (int) startXValue;
			// The baseline is the block middle minus descent + ascent; ascent is negative, so a
			// sum below zero moves the baseline down.
			int startY = (int) (0 + blockHeight / 2 - (textPaint.descent() + textPaint.ascent()));
			float centerX = spacing * (i + 1) + i * blockWidth + blockWidth / 2;

			int centerValueY = (int) (0 + blockHeight / 2);
			if (password) {
				// Password dots sit at 3/5 of the height with the same radius as the placeholder
				// dots in drawBlocks, so each filled dot covers its placeholder.
				centerValueY = (int) (0 + blockHeight * 3 / 5);
			}

			int centerY = centerValueY;
			if (password) {
				canvas.drawCircle((int) centerX, centerY, ConvertUtils.dp2px(7.0F), textPaint);
			} else {
				canvas.drawText(String.valueOf(text.charAt(i)), startX, startY, textPaint);
			}

		}
	}

	private void drawBlocks(Canvas canvas) {

		for (int i = 0; i < maxLength; i++) {
			// Block i starts at i * blockWidth + spacing * (i + 1) and spans one blockWidth over
			// the full height; drawText and drawCursor use the same formula.
			blockRect.set(i * blockWidth + spacing * (i + 1), 0, i * blockWidth + blockWidth + spacing * (i + 1), blockHeight);
			if (type == 2) {
				canvas.drawRoundRect(blockRect, corner, corner, blockPaint);
			} else if (type == 3) {
				canvas.drawLine(blockRect.left, blockRect.bottom, blockRect.right, blockRect.bottom, borderPaint);
			} else if (type == 1 && i != 0 && i != maxLength) {
				canvas.drawLine(blockRect.left, blockRect.top, blockRect.left, blockRect.bottom, borderPaint);
			}
		}
		// Placeholder dots are drawn for every slot in the border color; drawText runs later in
		// onDraw and paints the entered ones over them in the text color.
		if(password){
			for (int i=0; i<maxLength; i++) {
				canvas.drawCircle(i * blockWidth + spacing * (i + 1) + blockWidth / 2, (int) (0 + blockHeight * 3 / 5), ConvertUtils.dp2px(7.0F), passwordPaint);
			}
		}
		if (type == 1) {
			canvas.drawRoundRect(boundsRect, corner, corner, borderPaint);
		}
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (showCursor) {
			// The task runs on the Timer's own thread, so it redraws with postInvalidate rather
			// than invalidate.
			timerTask = new TimerTask() {
				@Override
				public void run() {
					cursorVisible = !cursorVisible;
					postInvalidate();
				}
			};
			timer = new Timer();
			// The timer fires at once and then every cursorDuration ms; each attach creates a
			// fresh Timer, which onDetachedFromWindow cancels.
			timer.scheduleAtFixedRate(timerTask, 0, cursorDuration);
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Order matters: blocks and placeholder dots come first, then characters or filled dots
		// over them, then the cursor on top.
		drawBlocks(canvas);
		drawText(canvas, text);
		drawCursor(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// The width left after maxLength + 1 gaps is split evenly: width 370, spacing 10 and
		// maxLength 6 give (370 - 70) / 6 = 50, and integer division drops any remainder.
		blockWidth = (viewWidth - spacing * (maxLength + 1)) / maxLength;
		blockHeight = viewHeight;
		boundsRect.set(0, 0, viewWidth, viewHeight);
		// Text size is two thirds of a block width in integer maths, 33 for a 50-pixel block.
		textPaint.setTextSize(blockWidth * 2 / 3);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		this.text = text;
		invalidate();
		if (listener != null) {
			if (text.length() == maxLength) {
				listener.onComplete(text);
			} else {
				listener.onIncomplete(text);
			}
		}
	}


	public void setBlockColor(int color) {
		blockColor = color;
		blockPaint.setColor(color);
		postInvalidate();
	}

	public void setBorderColor(int color) {
		borderColor = color;
		borderPaint.setColor(color);
		// Placeholder dots follow the border color.
		passwordPaint.setColor(color);
		postInvalidate();
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		borderPaint.setStrokeWidth(borderWidth);
		postInvalidate();
	}

	public void setCorner(int corner) {
		this.corner = corner;
		postInvalidate();
	}

	public void setCursorColor(int color) {
		cursorColor = color;
		cursorPaint.setColor(color);
		postInvalidate();
	}

	public void setCursorDuration(int cursorDuration) {
		this.cursorDuration = cursorDuration;
		postInvalidate();
	}

	public void setCursorWidth(int cursorWidth) {
		this.cursorWidth = cursorWidth;
		cursorPaint.setStrokeWidth(cursorWidth);
		postInvalidate();
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		// Block width is recomputed from the width cached by onSizeChanged, with the same formula
		// used there.
		blockWidth = (viewWidth - spacing * (maxLength + 1)) / maxLength;
		textPaint.setTextSize(blockWidth * 2 / 3);
		postInvalidate();
	}

	public void setPassword(boolean password) {
		this.password = password;
		postInvalidate();
	}

	public void setShowCursor(boolean showCursor) {
		this.showCursor = showCursor;
		postInvalidate();
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
		postInvalidate();
	}

	public void setTextChangedListener(TextChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void setTextColor(int color) {
		this.textColor = color;
		textPaint.setColor(color);
		postInvalidate();
	}

	public void setType(int type) {
		this.type = type;
		postInvalidate();
	}
}
