/*
 * Feeds every touch to a GestureDetector and forwards the results to one GestureListener.
 * scrollMode is the shared state: onDown clears it, and the first onScroll of a drag fixes it from
 * the total movement since the down event and the touch's starting x. Every later scroll of that
 * drag goes to the same callback. Up and cancel are caught in onTouchEvent after the detector has
 * seen them and reported as the end of the gesture.
 */
package com.ralrilor.app.filemanager.view.exo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Touch layer over the video. A drag is classed once, on its first scroll: mostly horizontal seeks,
 * mostly vertical on the left half sets the brightness, on the right half the volume. Taps and the
 * end of a touch are reported too.
 */
public class VideoGestureRelativeLayout extends RelativeLayout {
    private static final int NONE = 0, BRIGHTNESS = 1, VOLUME = 2, SEEK = 3;
    private final GestureDetector gestureDetector;
    private GestureListener listener;
    private int scrollMode = NONE;

    public VideoGestureRelativeLayout(Context context) {
        this(context, null);
    }

    public VideoGestureRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Cleared here so each new touch is classed afresh; without it a drag would keep
                // the previous touch's mode.
                scrollMode = NONE;
                if (listener != null) {
                    listener.onDown(e);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Without a listener or a first event there is nothing to report and no start
                // point to class the drag, so the scroll is dropped.
                if (listener == null || e1 == null) {
                    return false;
                }
                if (scrollMode == NONE) {
                    // Example: down at (100, 300) and now at (130, 290) gives 30 across against 10
                    // down, so SEEK. Equal distances count as vertical.
                    if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                        scrollMode = SEEK;
                    } else {
                        // Only the starting x decides the side: on a 1080 px wide view a drag
                        // starting at x 400 is BRIGHTNESS and one starting at 600 is VOLUME.
                        scrollMode = e1.getX() < getWidth() / 2f ? BRIGHTNESS : VOLUME;
                    }
                }
                if (scrollMode == SEEK) {
                    listener.onSeekGesture(e1, e2, distanceX, distanceY);
                } else if (scrollMode == BRIGHTNESS) {
                    listener.onBrightnessGesture(e1, e2, distanceX, distanceY);
                } else {
                    listener.onVolumeGesture(e1, e2, distanceX, distanceY);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onSingleTapGesture(e);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.onDoubleTapGesture(e);
                }
                return true;
            }
        });
    }

    public void setVideoGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Checked on the raw event because the detector has no callback for lifting the finger; it
        // fires after taps as well as drags.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onEndGesture(event);
        }
        // Always consuming keeps the down and all later events of every touch coming to this view.
        return true;
    }

    public interface GestureListener {
        void onSingleTapGesture(MotionEvent e);

        void onDoubleTapGesture(MotionEvent e);

        void onBrightnessGesture(MotionEvent firstEvent, MotionEvent moveEvent, float distanceX, float distanceY);

        void onVolumeGesture(MotionEvent firstEvent, MotionEvent moveEvent, float distanceX, float distanceY);

        void onSeekGesture(MotionEvent firstEvent, MotionEvent moveEvent, float distanceX, float distanceY);

        void onDown(MotionEvent e);

        void onEndGesture(MotionEvent e);
    }
}
