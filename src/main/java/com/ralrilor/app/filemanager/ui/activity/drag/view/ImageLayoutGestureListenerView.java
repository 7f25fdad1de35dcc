/*
 * Turns raw touch events into one-direction drag gestures and taps, and forwards them to every
 * registered DragGestureListener. A press records the time and position. The first move with any
 * offset fixes the direction for the rest of the gesture and announces a scroll start, and each
 * later move reports offsets and progress for that direction. Lifting the finger sends a tap or
 * release callbacks, with pass/fail flags from distance thresholds, and then clears the direction
 * so the next gesture starts fresh.
 */
package com.ralrilor.app.filemanager.ui.activity.drag.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralrilor.app.filemanager.ui.activity.drag.listener.DragGestureListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ImageLayoutGestureListenerView extends ViewGroup {
    private boolean touchEnabled = true;
    private List<DragGestureListener> listeners;
    private long downTime;
    private float downX, downY;
    private boolean swiping = false;
    /**
     * Locked for the whole gesture once chosen; only ACTION_UP and the default branch (actions
     * other than down, move and up) set it back to NONE.
     */
    private Direction direction = Direction.NONE;

    public ImageLayoutGestureListenerView(Context context) {
        this(context, null);
    }

    public ImageLayoutGestureListenerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageLayoutGestureListenerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        listeners = new ArrayList<>();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    public void enableTouch() {
        this.touchEnabled = true;
    }

    public void disableTouch() {
        this.touchEnabled = false;
    }

    boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void addListener(DragGestureListener listener) {
        listeners.add(listener);
    }

    private void notifyScrollStart(Direction orientation) {
        for (int i = 0; i < listeners.size(); i++) {
            DragGestureListener listener = listeners.get(i);
            swiping = true;
            listener.onScrollStart(orientation);
        }
    }

    private void notifyScrolling(Direction orientation, float deltaValueX, float deltaValueY, float nowX, float nowY) {
        Log.i("SRLog", "Orientation: " + orientation);
        // Progress is the offset as a fraction of this view's size, so on a 1000-pixel-wide view a
        // 250-pixel left drag gives 0.25.
        float distanceProgressX = deltaValueX / getWidth();
        float distanceProgressY = deltaValueY / getHeight();
        for (int i = 0; i < listeners.size(); i++) {
            DragGestureListener listener = listeners.get(i);
            if (orientation == Direction.LEFT) {
                listener.onScrollLeft(deltaValueX, distanceProgressX);
            } else if (orientation == Direction.RIGHT) {
                // RIGHT and DOWN offsets are negative because deltas are measured as press
                // position minus current position, so their progress is negated to come out
                // positive while the raw offsets pass through unchanged.
                listener.onScrollRight(deltaValueX, -distanceProgressX);
            } else if (orientation == Direction.UP) {
                listener.onScrollUp(deltaValueX, deltaValueY, distanceProgressY, nowX, nowY);
            } else if (orientation == Direction.DOWN) {
                listener.onScrollDown(deltaValueX, deltaValueY, -distanceProgressY, nowX, nowY);
            }
        }
    }

    private void notifyRelease(Direction orientation, float deltaValueX, float deltaValueY, float nowX, float nowY) {
        swiping = false;
        for (int i = 0; i < listeners.size(); i++) {
            DragGestureListener listener = listeners.get(i);
            // Each listener gets onRelease first, then at most one direction-specific call whose
            // flag says whether the drag went past 120 pixels horizontally or 160 pixels
            // vertically.
            listener.onRelease();
            if (orientation == Direction.LEFT) {
                listener.onReleaseLeft((deltaValueX > 120));
            } else if (orientation == Direction.RIGHT) {
                listener.onReleaseRight((-deltaValueX > 120));
            } else if (orientation == Direction.UP) {
                listener.onReleaseUp((deltaValueY > 160));
            } else if (orientation == Direction.DOWN) {
                Log.i("SRLog", "Orientation.DOWN");
                listener.onReleaseDown((-deltaValueY > 160), nowX, nowY);
            }
        }
    }

    private void notifyTap() {
        swiping = false;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onTap();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // When touch is disabled the event is ignored but still consumed, because the method
        // returns true either way.
        if (isTouchEnabled()) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Wall-clock milliseconds, compared against the 200 ms tap limit when the
                    // finger lifts.
                    downTime = Calendar.getInstance().getTimeInMillis();
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // A positive deltaX means the finger moved left, and a positive deltaY means
                    // it moved up.
                    float deltaX = downX - motionEvent.getX();
                    float deltaY = downY - motionEvent.getY();
                    if (direction == Direction.NONE) {
                        // A move with no offset does not pick a direction yet, so the first real
                        // displacement decides it.
                        if (deltaX == 0 && deltaY == 0) {
                            break;
                        }
                        // With deltaX 30 and deltaY 10, 900 is not below 400, so the gesture goes
                        // horizontal (LEFT); with deltaX 15 and deltaY 10, 225 is below 400, so it
                        // goes UP.
                        Log.i("SRLog","X1: "+deltaX+"   Y1: "+deltaY);
                        // vertical unless the horizontal movement is at least twice the vertical one
                        if (deltaX * deltaX < (deltaY * deltaY)/0.25){
                            if (deltaY > 0) {
                                direction = Direction.UP;
                            } else {
                                direction = Direction.DOWN;
                            }
                        } else {
                            if (deltaX > 0) {
                                direction = Direction.LEFT;
                            } else {
                                direction = Direction.RIGHT;
                            }
                        }
                        notifyScrollStart(direction);
                    }
                    notifyScrolling(direction, deltaX, deltaY, motionEvent.getX(), motionEvent.getY());
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Tap limits are under 200 ms since the press and under 20 pixels on each
                    // axis; a longer or farther touch falls through to the release path.
                    float deltaX = downX - motionEvent.getX();
                    float deltaY = downY - motionEvent.getY();
                    // a short touch with little movement counts as a tap
                    if (Calendar.getInstance().getTimeInMillis() - downTime < 200) {
                        // A tap sends no release callbacks unless a scroll had already started.
                        if ((deltaX > 0 ? deltaX : -deltaX) < 20 && (deltaY > 0 ? deltaY : -deltaY) < 20) {
                            if (direction != Direction.NONE) {
                                notifyRelease(direction, deltaX, deltaY, motionEvent.getX(), motionEvent.getY());
                            }
                            notifyTap();
                            direction = Direction.NONE;
                            break;
                        }
                    }

                    // A release with direction NONE, such as a slow press and lift without
                    // movement, reaches listeners only as onRelease.
                    notifyRelease(direction, deltaX, deltaY, motionEvent.getX(), motionEvent.getY());
                    direction = Direction.NONE;
                    break;
                }
                default:
                    // Any other action, such as a cancel, drops the locked direction without
                    // telling listeners.
                    direction = Direction.NONE;
            }
        }
        return true;
    }

    public enum Direction {
        NONE, LEFT, RIGHT, UP, DOWN
    }
}
