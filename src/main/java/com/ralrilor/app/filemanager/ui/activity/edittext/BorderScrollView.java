/*
 * A ScrollView that reports every scroll change to one listener and also signals when the top or
 * the bottom is reached. onScrollChanged forwards each change through onScrolled. It fires
 * onReachBottom at most once per second, when the view comes within 80 pixels of its content end.
 * It fires onReachTop when scrolling lands exactly at zero.
 */
package com.ralrilor.app.filemanager.ui.activity.edittext;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 自定义的一个ScrollView，能感觉上下边界:根据ScrollY来判断是否触顶或者触底
 */
public class BorderScrollView extends ScrollView {
    private OnBorderScrollListener scrollListener;
    /**
     * Time in milliseconds of the last onReachBottom call; it is updated only when that callback
     * fires, which sets up the one-second throttle.
     */
    private long lastLoadTime;

    public BorderScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BorderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            long currentTimeMillis = System.currentTimeMillis();
            scrollListener.onScrolled(l, t, oldl, oldt);

            if(currentTimeMillis - lastLoadTime > 1000) {
                // This fires only if the previous position was not already exactly at the end. For
                // example, with height 1000, range 3000 and t 1930, the sum is 2930, which is at
                // least 2920.
                if(getHeight() + oldt != getTotalVerticalScrollRange() && (getHeight() + t >= getTotalVerticalScrollRange() - 80)) {
                    scrollListener.onReachBottom();
                    lastLoadTime = currentTimeMillis;
                }
            }

            if (oldt != 0 && t == 0) {
                scrollListener.onReachTop();
            }
        }
    }

    // 返回0，获取焦点的子View不会让ScrollView自动滚动
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return 0;
    }

    public OnBorderScrollListener getOnScrollChangedListener() {
        return scrollListener;
    }

    public int getTotalVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    /**
     * 一定要设置这个监听，不然上下边界就没有卵用了
     *
     * @param listener 上下边界的监听
     */
    public void setOnScrollChangedListener(OnBorderScrollListener listener) {
        scrollListener = listener;
    }
}
