package com.ralrilor.app.filemanager.view.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * Turns a RecyclerView into a pager whose page is the whole view (width when it scrolls sideways,
 * height when it scrolls vertically): a fling moves one page, a slow drag settles on the nearest
 * page, and scrollToPage animates there. The offset is the sum of the onScrolled deltas.
 */
public class PagingScrollHelper {
    private RecyclerView recyclerView;
    private OnPageChangeListener listener;
    private boolean vertical;
    private int offsetX, offsetY;
    private int startPage;
    private ValueAnimator animator;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                startPage = currentPage();
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE && (animator == null || !animator.isRunning())) {
                scrollToPage(Math.round(offset() / (float) pageSize()));
            }
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            offsetX += dx;
            offsetY += dy;
        }
    };

    private final RecyclerView.OnFlingListener flingListener = new RecyclerView.OnFlingListener() {
        @Override
        public boolean onFling(int velocityX, int velocityY) {
            int velocity = vertical ? velocityY : velocityX;
            scrollToPage(startPage + (velocity > 0 ? 1 : velocity < 0 ? -1 : 0));
            return true;
        }
    };

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (recyclerView == null) {
            throw new IllegalArgumentException("recycleView must be not null");
        }
        this.recyclerView = recyclerView;
        recyclerView.setOnFlingListener(flingListener);
        recyclerView.addOnScrollListener(scrollListener);
        updateLayoutManager();
    }

    /**
     * Reads the paging direction again after the layout manager was set or replaced.
     */
    public void updateLayoutManager() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        vertical = layoutManager != null && layoutManager.canScrollVertically();
    }

    private int pageSize() {
        return Math.max(1, vertical ? recyclerView.getHeight() : recyclerView.getWidth());
    }

    private int offset() {
        return vertical ? offsetY : offsetX;
    }

    private int currentPage() {
        return offset() / pageSize();
    }

    /**
     * Pages outside the list are clamped to the first or last page; the listener hears the page
     * once the scroll has arrived.
     */
    public void scrollToPage(int page) {
        int count = recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
        final int target = Math.max(0, Math.min(page, count - 1));
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(offset(), target * pageSize());
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int step = (int) animation.getAnimatedValue() - offset();
                if (vertical) {
                    recyclerView.scrollBy(0, step);
                } else {
                    recyclerView.scrollBy(step, 0);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && listener != null) {
                    listener.onPageSelected(target);
                }
            }
        });
        animator.start();
    }

    public interface OnPageChangeListener {
        void onPageSelected(int index);
    }
}
