/*
 * A ScrollView that calls BottomListener.onBottomReached when an over-scroll is clamped at a
 * non-zero vertical offset, which is the bottom end of content that can scroll.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollBottomScrollView extends ScrollView {
    public interface BottomListener {
        public void onBottomReached();
    }

    private BottomListener listener;
    private boolean scrolledToBottom = true;
    private boolean overscrolledBottom = false;

    public ScrollBottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only a clamped over-scroll away from offset 0 reaches the listener, and each such event
     * calls it again.
     */
    private void notifyBottomState() {
        if (scrolledToBottom) {
            if (listener != null) {
            }
        } else {
            if (overscrolledBottom) {
                if (listener != null) {
                    listener.onBottomReached();
                }
            }
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
                                  boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Offset 0 is the top, so a clamp here is at the top edge; content shorter than the view
        // always stays at 0 and so never counts as the bottom.
        if (scrollY == 0) {
            scrolledToBottom = clampedY;
            overscrolledBottom = false;
        } else {
            scrolledToBottom = false;
            overscrolledBottom = clampedY;
        }
        notifyBottomState();
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }
}
