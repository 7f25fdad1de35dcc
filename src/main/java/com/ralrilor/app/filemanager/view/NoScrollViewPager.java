/*
 * A ViewPager that ignores user swipes. Both the touch and intercept handlers return false, so
 * drags never move pages, while dispatch still sends events to child views. Page changes made in
 * code can be given a fixed length: setScrollDuration uses reflection to swap the pager's private
 * mScroller for a scroller that ignores the duration it is passed.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class NoScrollViewPager extends ViewPager {

    /**
     * Scroll duration passed to Scroller, in milliseconds. It only takes effect through
     * setScrollDuration.
     */
    public int scrollDuration;

    public NoScrollViewPager(Context context) {
        this(context, null);
    }

    public NoScrollViewPager(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * 替换 Scroller
     */
    private void replaceScroller() {
        Field field;
        try {
            // Relies on ViewPager's private field name. If the lookup or the write fails, the
            // stack trace is printed and the existing scroller stays in place.
            field = ViewPager.class.getDeclaredField("mScroller");
            try {
                field.setAccessible(true);
                // A new scroller is created on every call, replacing the previous one. The linear
                // interpolator gives constant speed.
                FixedDurationScroller scroller = new FixedDurationScroller(getContext(), new LinearInterpolator());
                field.set(this, scroller);
                scroller.setDuration(scrollDuration);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    public NoScrollViewPager setScrollDuration(int scrollDuration) {
        this.scrollDuration = scrollDuration;
        // The new value is stored before replaceScroller reads it.
        replaceScroller();
        return this;
    }

    //禁止ViewPager滑动
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means the pager never takes a touch, so swipes cannot turn pages.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * 手动设置滑动时长
     */
    class FixedDurationScroller extends Scroller {

        private int duration;

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public FixedDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The caller's duration is ignored and the stored duration is used, so every page
            // change takes the same time.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }
}
