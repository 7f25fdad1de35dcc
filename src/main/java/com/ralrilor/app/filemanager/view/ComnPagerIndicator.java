/*
 * Builds a horizontally scrolling tab strip for a ViewPager and draws a sliding indicator bar and
 * dividers over it. setViewPager must run first: it registers the PageChangeHandler and calls
 * populateTabs, which creates one tab per adapter page inside tabsContainer. Scroll callbacks from
 * the pager update currentPosition and positionOffset, scroll the strip and trigger onDraw, which
 * places the bar from those two fields. The selected text color follows previousPosition, and
 * every pager callback is then forwarded to pageChangeListener when it is set.
 */
package com.ralrilor.app.filemanager.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;

import java.util.Locale;

/**
 * 标签栏指示器
 */
public class ComnPagerIndicator extends HorizontalScrollView {

	/**
	 * When the pager's adapter implements this interface, populateTabs creates ImageButton tabs
	 * from these resource ids instead of text tabs built from page titles.
	 */
	public interface IconPagerAdapter {
		/**
		 * 获取每个下标对应的icon的resid
		 */
		int getIconResId(int index);
	}

	private LinearLayout.LayoutParams tabLayoutParams;

	/**
	 * Registered on the pager by setViewPager; it updates this view's state before passing each
	 * event on to pageChangeListener.
	 */
	private final PageChangeHandler internalListener = new PageChangeHandler();
	/**
	 * Optional outside listener; it receives every pager event after the strip has handled it, and
	 * null means no forwarding.
	 */
	public ViewPager.OnPageChangeListener pageChangeListener;
	private LinearLayout tabsContainer;
	private ViewPager viewPager;

	/**
	 * Page count at the last populateTabs; the loops and the onDraw guard assume it equals the
	 * number of children in tabsContainer.
	 */
	private int tabCount;

	/**
	 * Index of the tab currently painted with selectedTabTextColor; only onPageSelected moves it.
	 */
	private int previousPosition = 0;
	/**
	 * Set by onPageScrolled and by the first global layout; onDraw reads it as the tab the bar
	 * starts from.
	 */
	private int currentPosition = 0;
	/**
	 * Fraction from 0 to 1 of the way from currentPosition toward the next page, as reported by
	 * the pager.
	 */
	private float positionOffset = 0;

	private Paint indicatorPaint;
	private Paint dividerPaint;

	private int indicatorColor = 0xFF666666;
	private int highlightColor = 0x1A000000;
	private int dividerColor = 0x1A000000;

	private boolean expandTabs = false;
	private boolean textAllCaps = true;

	/**
	 * These defaults are in dp; the constructor converts them to px before any XML attribute,
	 * already in px, can replace them.
	 */
	private int scrollOffset = 52;
	private int indicatorHeight = 8;
	private int underlineHeight = 2;
	private int dividerPadding = 12;
	private int tabMargin = 0;
	private int tabPadding = 24;
	private int indicatorStrokeWidth = 1;

	private int tabTextSize = 13;
	private int tabTextColor = 0xFF666666;
	private int selectedTabTextColor = 0xFFF5F5DC;
	private Typeface tabTypeface = null;
	/**
	 * Last value passed to scrollTo, kept so repeated scroll callbacks with the same target skip
	 * the call.
	 */
	private int lastScrollX = 0;
	private int tabBackground = 0;

	Path path = new Path();

	private Locale currentLocale;

	public ComnPagerIndicator(Context context) {
		this(context, null);
	}

	public ComnPagerIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ComnPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Stretches tabsContainer to at least the strip's width, so the weighted tabs fill the
		// visible area.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default, so without this the indicator and dividers would
		// never be drawn.
		setWillNotDraw(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		tabsContainer.setGravity(Gravity.CENTER_VERTICAL);
		addView(tabsContainer);

		// Example: with a display density of 2.0, the 52dp scrollOffset becomes 104px; the int
		// cast drops any fraction.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		scrollOffset = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, scrollOffset, dm);
		indicatorHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, indicatorHeight, dm);
		underlineHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, underlineHeight, dm);
		dividerPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dividerPadding, dm);
		tabMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, tabMargin, dm);
		tabPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, tabPadding, dm);
		indicatorStrokeWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, indicatorStrokeWidth, dm);

		// 使用自定义属性
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.PagerIndicator);
		// Each XML attribute overrides the px default computed above; getDimensionPixelSize
		// returns pixels.
		tabTextSize = a.getDimensionPixelSize(12, tabTextSize);
		tabTextColor = a.getColor(0, tabTextColor);
		selectedTabTextColor = a.getColor(8, selectedTabTextColor);
		tabMargin = a.getDimensionPixelSize(6, tabMargin);
		indicatorColor = a.getColor(4, indicatorColor);
		indicatorHeight = a.getDimensionPixelSize(5, indicatorHeight);
		highlightColor = a.getColor(14, highlightColor);
		underlineHeight = a.getDimensionPixelSize(15, underlineHeight);
		indicatorStrokeWidth = a.getDimensionPixelSize(3, indicatorStrokeWidth);
		dividerColor = a.getColor(1, dividerColor);
		dividerPadding = a.getDimensionPixelSize(2, dividerPadding);
		tabPadding = a.getDimensionPixelSize(11, tabPadding);
		tabBackground = a.getResourceId(10, tabBackground);
		expandTabs = a.getBoolean(9, expandTabs);
		scrollOffset = a.getDimensionPixelSize(7, scrollOffset);
		textAllCaps = a.getBoolean(13, textAllCaps);
		a.recycle();

		indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setStyle(Paint.Style.FILL);

		dividerPaint = new Paint();
		dividerPaint.setAntiAlias(true);
		// The same indicatorStrokeWidth value is also the width of the indicator bar in onDraw.
		dividerPaint.setStrokeWidth(indicatorStrokeWidth);

		// Width 0 with weight 1 splits the container evenly, so 4 tabs in a 400px container get
		// 100px each; every tab is added with this one params object.
		tabLayoutParams = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		tabLayoutParams.width = 0;
		tabLayoutParams.weight = 1;

		if (currentLocale == null) {
			currentLocale = getResources().getConfiguration().locale;
		}
	}

	/**
	 * 添加Tab
	 * 
	 * @param position
	 * @param resId
	 */
	private void addIconTab(final int position, int resId) {
		ImageButton tab = new ImageButton(getContext());
		tab.setImageResource(resId);

		addTab(position, tab);
	}

	/**
	 * The listener captures position, so a tab click selects that page. Adding at index position
	 * requires tabs to be added in ascending order, as populateTabs does.
	 */
	private void addTab(final int position, View tabView) {
		tabView.setFocusable(true);
		tabView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(position);
			}
		});

		tabsContainer.addView(tabView, position,
				tabLayoutParams);
	}

	private void addTextTab(final int position, String title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();

		addTab(position, tab);
	}

	/**
	 * 设置Tab背景和字体颜色
	 */
	private void updateTabStyles() {

		// Before populateTabs tabCount is 0, so setTextColor and setTextSize can be called early
		// without touching any view.
		for (int i = 0; i < tabCount; i++) {

			View v = tabsContainer.getChildAt(i);

			v.setBackgroundResource(tabBackground);

			if (v instanceof TextView) {

				TextView tab = (TextView) v;
				// The px unit is used because tabTextSize already holds pixels, whether from the
				// dp conversion or from the attribute.
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
				// The tab at previousPosition keeps the selected color; every other tab gets
				// tabTextColor. onPageSelected moves the selected color afterwards.
				tab.setTypeface(tabTypeface, Typeface.NORMAL);
				tab.setTextColor(i == previousPosition ? selectedTabTextColor : tabTextColor);

				// This only switches caps on; a tab is never switched back to mixed case here.
				if (textAllCaps) {
					tab.setAllCaps(true);
				}
			}
		}
	}

	/**
	 * Scrolls so the tab at position, shifted by offset pixels, sits scrollOffset px from the left
	 * edge. Example: a tab left of 300, offset 50 and scrollOffset 104 give scrollX 246.
	 */
	private void scrollToChild(int position, int offset) {

		// With no tabs, getChildAt would return null.
		if (tabCount == 0) {
			return;
		}

		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;

		// Only the first tab at rest scrolls to exactly its left edge without the scrollOffset
		// margin.
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}

		if (newScrollX != lastScrollX) {
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	/**
	 * Rebuilds every tab from the adapter, so it must run again after the adapter's count or
	 * titles change; a null page title would throw on toString.
	 */
	public void populateTabs() {
		tabsContainer.removeAllViews();
		tabCount = viewPager.getAdapter().getCount();

		for (int i = 0; i < tabCount; i++) {

			if (viewPager.getAdapter() instanceof IconPagerAdapter) {
				addIconTab(i, ((IconPagerAdapter) viewPager.getAdapter()).getIconResId(i));
			} else {
				addTextTab(i, viewPager.getAdapter().getPageTitle(i).toString());
			}

		}

		updateTabStyles();

		// Tab positions are known only after layout, so the initial selection and scroll wait for
		// the next global layout pass.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				// Below API 16 only the older, deprecated name of the removal method exists; the
				// listener removes itself so this runs once per populateTabs.
				if (Build.VERSION.SDK_INT < 16) {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				currentPosition = viewPager.getCurrentItem();
				// Calling the handler directly also forwards onPageSelected to pageChangeListener.
				internalListener.onPageSelected(currentPosition);
				scrollToChild(currentPosition, 0);
			}
		});

	}

	public int getDividerPadding() {
		return dividerPadding;
	}

	public int getTabBackground() {
		return tabBackground;
	}

	public int getTextColor() {
		return tabTextColor;
	}

	public int getTextSize() {
		return tabTextSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Skips drawing in the layout editor and when there are no tabs to measure.
		if (isInEditMode() || tabCount == 0) {
			return;
		}
		final int height = getHeight();

		// draw indicator line

		indicatorPaint.setColor(indicatorColor);

		// default: line below current tab
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();

		// if there is an offset, start interpolating left and right coordinates
		// between current and next tab
		if (positionOffset > 0f && currentPosition < tabCount - 1) {

			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			final float nextTabLeft = nextTab.getLeft();
			final float nextTabRight = nextTab.getRight();

			// Linear blend between the two tabs. Example: current tab 0 to 100, next tab 100 to
			// 200, offset 0.25 gives left 25 and right 125.
			lineLeft = (positionOffset * nextTabLeft + (1f - positionOffset) * lineLeft);
			lineRight = (positionOffset * nextTabRight + (1f - positionOffset) * lineRight);
		}

		// The bar is indicatorStrokeWidth wide and centered on the blended span, and sits in the
		// bottom indicatorHeight pixels. Example: span 25 to 125 with width 2 spans 74 to 76.
		canvas.drawRect((lineLeft + lineRight - indicatorStrokeWidth) / 2, height - indicatorHeight,
			(lineRight + lineLeft + indicatorStrokeWidth) / 2, height, indicatorPaint);

		// draw divider

		dividerPaint.setColor(dividerColor);

		// One divider on the right edge of every tab except the last, inset by dividerPadding at
		// top and bottom.
		for (int i = 0; i < tabCount - 1; i++) {
			View tab = tabsContainer.getChildAt(i);

			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(),
				height - dividerPadding, dividerPaint);

		}
	}

	public void setDividerPadding(int dividerPaddingPx) {
		this.dividerPadding = dividerPaddingPx;
		invalidate();
	}

	/**
	 * No restyle happens here; the new background applies at the next updateTabStyles, run by
	 * populateTabs, setTextColor or setTextSize.
	 */
	public void setTabBackground(int resId) {
		this.tabBackground = resId;
	}

	public void setTextColor(int textColor) {
		this.tabTextColor = textColor;
		updateTabStyles();
	}

	public void setTextSize(int textSizePx) {
		this.tabTextSize = textSizePx;
		updateTabStyles();

	}

	/**
	 * The pager is stored before the adapter check, and tabs are built at once, so the adapter
	 * must already hold its pages.
	 */
	public void setViewPager(ViewPager pager) {
		this.viewPager = pager;

		if (viewPager.getAdapter() == null) {
			throw new IllegalStateException(
					"ViewPager does not have adapter instance.");
		}

		viewPager.addOnPageChangeListener(internalListener);

		populateTabs();
	}

	private class PageChangeHandler implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			// Once scrolling stops, the strip snaps to the settled page with no partial offset.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				scrollToChild(viewPager.getCurrentItem(), 0);
			}

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			ComnPagerIndicator.this.positionOffset = positionOffset;

			if (tabsContainer != null) {
				// The offset in px is the fraction times the current tab's width. Example: 0.5 on
				// a 200px tab scrolls 100px further.
				scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position)
						.getWidth()));

				invalidate();
			}

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// The old tab is recolored before the new one, so when both indices are equal the tab
			// ends up selected; previousPosition then records the new index.
			View previousTabView = tabsContainer.getChildAt(previousPosition);
			View newTabView = tabsContainer.getChildAt(position);

			if (previousTabView instanceof TextView) {
				TextView previousTab = (TextView) previousTabView;
				previousTab.setTextColor(tabTextColor);
			}
			if (newTabView instanceof TextView) {
				TextView newTab = (TextView) newTabView;
				newTab.setTextColor(selectedTabTextColor);
			}

			previousPosition = position;

			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
		}

	}

}
