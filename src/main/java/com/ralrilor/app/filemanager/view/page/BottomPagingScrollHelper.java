package com.ralrilor.app.filemanager.view.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.blankj.utilcode.util.ConvertUtils;

/**
 * Makes a RecyclerView snap to pages as it scrolls. A page is the view's height when the list
 * scrolls vertically, and a fixed 84dp when it scrolls horizontally. attachToRecyclerView must be
 * called first, because every other method uses recyclerView. It installs three listeners. The
 * touch listener records where a gesture began, and the scroll listener adds up offsets into
 * scrollX and scrollY. The fling listener picks a target page and runs a ValueAnimator that
 * scrolls there. When scrolling goes idle, the scroll listener calls onFling itself to settle, and
 * when the animation ends the page listener is told the current page.
 */
public class BottomPagingScrollHelper {


    private final String tag = "PagingScrollHelper";

    /**
     * Running offsets built only from onScrolled deltas; updateOrientation sets them back to zero.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Offsets at the start of the current gesture, also reset when each snap animation ends.
     */
    int pageStartX = 0, pageStartY = 0;

    private PagingTouchListener touchListener;
    private MyOnScrollListener scrollListener;
    private MyOnFlingListener flingListener;

    private Orientation orientation = Orientation.HORIZONTAL;

    /**
     * True between gestures; the first touch event after that takes a fresh snapshot of the page
     * start.
     */
    private boolean settled;
    RecyclerView recyclerView = null;
    OnPageChangeListener pageListener;
    ValueAnimator animator = null;

    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        this.pageListener = onPageChangeListener;
    }

    enum Orientation {
        HORIZONTAL,
        VERTICAL,
        NULL
    }


    public BottomPagingScrollHelper() {
        scrollListener = new MyOnScrollListener();
        flingListener = new MyOnFlingListener();
        scrollY = 0;
        scrollX = 0;
        touchListener = new PagingTouchListener();
        settled = true;
    }

    /**
     * 获取当前第几页
     */
    private int currentPage() {

        // Before layout the size is zero, so page 0 is returned instead of dividing by zero.
        if (recyclerView.getHeight() == 0 || recyclerView.getWidth() == 0) {
            return 0;
        }
        if (orientation == Orientation.VERTICAL) {
            // Integer division takes the page, for example a height of 800 and scrollY of 1700
            // gives page 2.
            return scrollY / recyclerView.getHeight();
        } else {
            return scrollX / ConvertUtils.dp2px(84);
        }
    }

    /**
     * 获取开始的那一页
     */
    private int pageAtStart() {
        if (recyclerView.getHeight() == 0 || recyclerView.getWidth() == 0) {
            return 0;
        }
        if (orientation == Orientation.VERTICAL) {
            return pageStartY / recyclerView.getHeight();
        } else {
            return pageStartX / ConvertUtils.dp2px(84);
        }
    }

    public class MyOnFlingListener extends RecyclerView.OnFlingListener {

        @Override
        public boolean onFling(int velocityX, int velocityY) {

            boolean isFling = true;

            // Returning false lets RecyclerView handle the fling normally.
            if (orientation == Orientation.NULL) {
                isFling = false;
                return isFling;
            }

            int pageAtStart = pageAtStart();
            int start = 0;
            int end = 0;
            if (orientation == Orientation.VERTICAL) {
                start = scrollY;
                // Vertically, a fling moves at most one page, in the direction of the velocity's
                // sign.
                if (velocityY < 0) {
                    pageAtStart = pageAtStart - 1;
                } else if (velocityY > 0) {
                    pageAtStart = pageAtStart + 1;
                }
                end = pageAtStart * recyclerView.getHeight();

            } else {


                start = scrollX;
                // Horizontally, the number of pages moved grows with speed. For example, velocity
                // 1000 with a 252px page adds 1000/252 = 3 pages.
                if (velocityX < 0) {
                    pageAtStart -= -velocityX / ConvertUtils.dp2px(84);
                } else if (velocityX > 0) {
                    pageAtStart += velocityX / ConvertUtils.dp2px(84);
                }
                end = pageAtStart * ConvertUtils.dp2px(84);

            }
            // never scroll before the first page
            if (end < 0) {
                end = 0;
            }
            // One animator is created and reused. Later calls cancel the running animation and
            // retarget it from the current offset.
            if (animator == null) {
                animator = new ValueAnimator().ofInt(start, end);
                animator.setDuration(300);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Object temp = animation.getAnimatedValue();
                        int value = (int) temp;

                        if (orientation == Orientation.VERTICAL) {
                            int dy = value - scrollY;
                            recyclerView.scrollBy(0, dy);
                        } else {
                            int dx = value - scrollX;
                            recyclerView.scrollBy(dx, 0);
                        }
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // At the end the page is reported, leftover scrolling is stopped, and the
                        // current offset becomes the start for the next gesture.
                        if (pageListener != null) {
                            pageListener.onPageChanged(currentPage());
                        }
                        recyclerView.stopScroll();
                        pageStartY = scrollY;
                        pageStartX = scrollX;
                    }
                });
            } else {
                animator.cancel();
                animator.setIntValues(start, end);
                animator.setDuration(300);
            }

            animator.start();

            return isFling;
        }
    }


    public class MyOnScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                if (orientation == Orientation.NULL) {
                    return;
                }
                int velocityX = 0;
                int velocityY = 0;
                boolean settleToPageStart = false;
                if (orientation == Orientation.VERTICAL) {
                    settleToPageStart = false;
                    // A drag of more than half a page passes the drag distance as the velocity;
                    // otherwise velocity is 0, which snaps back to the start page.
                    if (Math.abs(scrollY - pageStartY) > recyclerView.getHeight() / 2) {
                        settleToPageStart = true;

                    }
                    velocityY = settleToPageStart ? scrollY - pageStartY : 0;
                    velocityX = 0;

                } else {
                    settleToPageStart = false;
                    // Horizontally the distance is then divided by the page width. With a 252px
                    // page, a 200px drag gives 0 pages and snaps back, while a 300px drag moves
                    // one page.
                    if (Math.abs(scrollX - pageStartX) > ConvertUtils.dp2px(84) / 2) {
                        settleToPageStart = true;
                    }
                    int isA = settleToPageStart ? scrollX - pageStartX : 0;

                    velocityX = isA;
                    velocityY = 0;
                }

                flingListener.onFling(velocityX, velocityY);
            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // Deltas from the animator's scrollBy calls are counted here as well, and the snap
            // animation relies on that.
            scrollY += dy;
            scrollX += dx;
        }


    }


    public class PagingTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (settled) {
                settled = false;
                pageStartY = scrollY;
                pageStartX = scrollX;
            }

            // Only up or cancel ends a gesture, so the start snapshot is taken once per touch
            // sequence.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                settled = true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Log.i(tag, "ACTION_MOVE");
            }

            // Returning false leaves the touch for RecyclerView to handle as well.
            return false;
        }
    }

    public void updateOrientation() {
        RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();
        if (layout != null) {

            // Vertical is checked first, so a layout that scrolls both ways is paged vertically.
            if (layout.canScrollVertically()) {
                orientation = Orientation.VERTICAL;
            } else if (layout.canScrollHorizontally()) {
                orientation = Orientation.HORIZONTAL;
            } else {
                orientation = Orientation.NULL;
            }

            // A running snap is cancelled and every tracked offset is zeroed. Page numbers are
            // then counted from the position at this call.
            if (animator != null) {
                animator.cancel();
            }
            pageStartY = pageStartX = scrollY = scrollX = 0;
        }
    }

    public void scrollToPage(int page) {
        if (animator == null) {
            // The first call builds the animator through a zero-velocity fling, which also starts
            // a snap to the current page start.
            flingListener.onFling(0, 0);
        }
        if (animator != null) {

            int start = 0;
            int end = 0;
            if (orientation == Orientation.VERTICAL) {
                start = scrollY;    //start position
                // For example, a height of 800 and page 3 gives a target of 2400.
                end = page * recyclerView.getHeight();
            } else {
                start = scrollX;
                end = page * ConvertUtils.dp2px(84);
            }

            if (start != end) { //not at the target position yet
                animator.setIntValues(start, end);
                // A 1ms duration makes this an almost instant jump, and the end listener still
                // reports the new page.
                animator.setDuration(1);
                animator.start();
            }
        }
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (recyclerView == null) {
            throw new IllegalArgumentException("recycleView must be not null");
        }
        this.recyclerView = recyclerView;
        // These setters replace any listeners already on the view, then the orientation is read
        // from its layout manager.
        this.recyclerView.setOnFlingListener(flingListener);
        this.recyclerView.setOnScrollListener(scrollListener);
        this.recyclerView.setOnTouchListener(touchListener);
        updateOrientation();
    }


    /**
     * 分页回调接口
     */
    public interface OnPageChangeListener {
        /**
         * Receives the page index worked out from the tracked offset when a snap animation ends.
         */
        void onPageChanged(int currentPage);
    }
}
