/*
 * Keeps one top card, built from the listener's item at its current index. During a horizontal
 * swipe it also keeps a neighbour card for the next or previous index, built when the scroll
 * starts. Each release either animates a page change and rebuilds from getCurrentIndex, flies the
 * card into the recycle bin or an album rectangle, or springs it back. Touch on the gesture view
 * is off while any of these animations runs and comes back at its end, so no gesture starts
 * mid-animation. The listener must be set before a card is shown, because building a card calls
 * it.
 */
package com.ralrilor.app.filemanager.ui.activity.drag.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralrilor.app.filemanager.ui.activity.drag.listener.CardDismissListener;
import com.ralrilor.app.filemanager.ui.activity.drag.listener.DragGestureListener;

/**
 * Shows the listener's items one card at a time and acts on the gestures of the
 * ImageLayoutGestureListenerView laid over it: a horizontal swipe pages to the next or previous
 * item, a swipe up sends the card into the recycle bin, a drag down onto an album drops it there.
 * Short of the thresholds the card springs back.
 */
public class ImageLayout extends FrameLayout implements DragGestureListener {
    /**
     * Length in milliseconds of every paging, spring-back and fly-away animation.
     */
    private static final long DURATION = 250;
    private CardDismissListener listener;
    /**
     * May be null. Then touch is never toggled, and screen offsets come from this layout.
     */
    private ImageLayoutGestureListenerView gestureView;
    /**
     * Null when the index has no item, and then every gesture callback returns at once.
     */
    private ImageLayoutCardView<Object> card;
    // the card entering from behind during a horizontal swipe, null when there is none
    private ImageLayoutCardView<Object> neighbour;

    public ImageLayout(Context context) {
        super(context);
    }

    public ImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInboxActionListener(CardDismissListener listener) {
        this.listener = listener;
    }

    public void setInboxGestureListenerView(ImageLayoutGestureListenerView view) {
        this.gestureView = view;
    }

    /**
     * Replaces whatever is shown by the card of the item at index; nothing is shown past the end.
     */
    public void showCardAt(int index) {
        // Removing all children also drops a neighbour card still lying behind.
        removeAllViews();
        neighbour = null;
        card = createCard(index);
        if (card != null) {
            // The page number changes only when an item exists, so past the end the listener keeps
            // its last page.
            listener.setPageNumber(index);
        }
    }

    private ImageLayoutCardView<Object> createCard(int index) {
        // A negative index, as when paging right from the first item, gives no card, and getItem
        // is never asked for it.
        Object item = index >= 0 ? listener.getItem(index) : null;
        if (item == null) {
            return null;
        }
        ImageLayoutCardView<Object> view = new ImageLayoutCardView<>(getContext(), item, listener);
        // a new card goes behind the one on top
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        view.setSize(getWidth(), getHeight());
        view.setStartPosition(0, 0);
        // Every card, top or neighbour, gets these three listener calls in this order.
        listener.addCardToGroup(view, item);
        listener.bindCard(item, view);
        listener.onCardBindObject(item, view);
        return view;
    }

    private float[] toScreen(float x, float y) {
        int[] location = new int[2];
        (gestureView != null ? gestureView : this).getLocationOnScreen(location);
        return new float[]{x + location[0], y + location[1]};
    }

    private void setTouch(boolean enabled) {
        if (gestureView != null) {
            if (enabled) {
                gestureView.enableTouch();
            } else {
                gestureView.disableTouch();
            }
        }
    }

    /**
     * Runs each paging animation with touch off. At the end touch is turned back on before end
     * runs.
     */
    private void run(ValueAnimator animator, final Runnable end) {
        setTouch(false);
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setTouch(true);
                end.run();
            }
        });
        animator.start();
    }

    @Override
    public void onScrollStart(ImageLayoutGestureListenerView.Direction direction) {
        if (card == null) {
            return;
        }
        // Left brings in the next item and right the previous one. Up and down build no neighbour.
        if (direction == ImageLayoutGestureListenerView.Direction.LEFT) {
            neighbour = createCard(listener.getCurrentIndex() + 1);
        } else if (direction == ImageLayoutGestureListenerView.Direction.RIGHT) {
            neighbour = createCard(listener.getCurrentIndex() - 1);
        }
        if (neighbour != null) {
            // Puts the neighbour in its zero-progress state before the first scroll update
            // arrives.
            neighbour.applyEnterProgress(0, 0);
        }
    }

    private void scrollHorizontally(float deltaX, float progress) {
        if (card == null) {
            return;
        }
        if (neighbour == null) {
            // nothing to page to: the card only gives a little
            card.snapBackPartially(deltaX, getWidth());
            return;
        }
        // deltaX is the down point minus the current point. A finger moving 80 px left gives
        // deltaX 80, and the card moves to x -80.
        card.setX(-deltaX);
        card.applyExitProgress(deltaX, progress);
        neighbour.applyEnterProgress(deltaX, progress);
    }

    @Override
    public void onScrollLeft(float deltaX, float progress) {
        scrollHorizontally(deltaX, progress);
    }

    @Override
    public void onScrollRight(float deltaX, float progress) {
        scrollHorizontally(deltaX, progress);
    }

    @Override
    public void onScrollUp(float deltaX, float deltaY, float progress, float x, float y) {
        if (card != null) {
            card.moveAndRotate(deltaX, deltaY, progress);
        }
    }

    @Override
    public void onScrollDown(float deltaX, float deltaY, float progress, float x, float y) {
        if (card != null) {
            card.moveAndRotateDown(deltaX, deltaY, progress);
            // Album rectangles are in screen coordinates, so the hover check converts the finger's
            // point first.
            float[] point = toScreen(x, y);
            listener.updateHoverState(point[0], point[1]);
        }
    }

    @Override
    public void onRelease() {
        // each release is settled by the callback of its direction
    }

    /**
     * next is true for a forward page. The animation starts from the card's current offset, so it
     * carries on from where the finger left it.
     */
    private void releaseHorizontally(boolean passed, final boolean next) {
        if (card == null) {
            return;
        }
        final ImageLayoutCardView<Object> leaving = card;
        final ImageLayoutCardView<Object> entering = neighbour;
        // At least 1, so the progress division cannot divide by zero when the layout has no width
        // yet.
        final float width = Math.max(getWidth(), 1);
        // The card's x is minus the delta, so this recovers the last scroll delta.
        float from = -leaving.getX();
        if (passed && entering != null) {
            // Forward runs to +width, which puts the card at x -width, off to the left. Backward
            // runs to -width, off to the right.
            ValueAnimator animator = ValueAnimator.ofFloat(from, next ? width : -width);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    leaving.setX(-value);
                    leaving.applyExitProgress(value, Math.abs(value) / width);
                    entering.applyEnterProgress(value, Math.abs(value) / width);
                }
            });
            run(animator, new Runnable() {
                @Override
                public void run() {
                    if (next) {
                        listener.onNextPage();
                    } else {
                        listener.onPrevPage();
                    }
                    // The listener has already moved its index, so the rebuild shows the new item,
                    // and clearing the children drops both old cards.
                    showCardAt(listener.getCurrentIndex());
                }
            });
        } else {
            // The swipe fell short or there was nothing to page to. The offset animates back to 0,
            // and the neighbour is removed at the end.
            ValueAnimator animator = ValueAnimator.ofFloat(from, 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    leaving.snapBack(value, width);
                    leaving.applyEnterProgress(value, 1);
                    if (entering != null) {
                        entering.applyEnterProgress(value, Math.abs(value) / width);
                    }
                }
            });
            run(animator, new Runnable() {
                @Override
                public void run() {
                    if (entering != null) {
                        removeView(entering);
                    }
                    neighbour = null;
                }
            });
        }
    }

    @Override
    public void onReleaseLeft(boolean passed) {
        releaseHorizontally(passed, true);
    }

    @Override
    public void onReleaseRight(boolean passed) {
        // On the first item a passed right swipe has no previous neighbour. The listener hears of
        // it, and the card then springs back through the fall-short branch.
        if (passed && neighbour == null && card != null) {
            listener.onLeftFirst();
        }
        releaseHorizontally(passed, false);
    }

    /**
     * Animates the card back to where it started, upright and full size.
     */
    private void springBack() {
        if (card != null) {
            setTouch(false);
            // Animates position, rotation, scale and alpha back to their defaults. Touch is off
            // until the animation ends.
            card.animate().x(0).y(0).rotation(0).scaleX(1).scaleY(1).alpha(1).setDuration(DURATION)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            setTouch(true);
                        }
                    });
        }
    }

    /**
     * Tells the listener through action at once, then shrinks the card into the target rectangle
     * (screen coordinates), lets it go and shows the card now at the current index.
     */
    private void flyInto(Rect target, Runnable action) {
        final ImageLayoutCardView<Object> leaving = card;
        // The action runs before the animation, so whatever the listener changes is in place when
        // the end action reads getCurrentIndex.
        action.run();
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Puts the card's centre on the target's centre. With the layout at screen x 0 and width
        // 1000, and a target centre of 300, x = 300 - 0 - 500 = -200. With no target the card
        // shrinks where it stands.
        float x = target != null ? target.centerX() - location[0] - getWidth() / 2f : leaving.getX();
        float y = target != null ? target.centerY() - location[1] - getHeight() / 2f : leaving.getY();
        setTouch(false);
        leaving.animate().x(x).y(y).scaleX(0.1f).scaleY(0.1f).alpha(0).setDuration(DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setTouch(true);
                        leaving.dismiss();
                        // showCardAt clears all children, so only the new card is left.
                        showCardAt(listener.getCurrentIndex());
                    }
                });
    }

    @Override
    public void onReleaseUp(boolean passed) {
        if (card == null) {
            return;
        }
        if (!passed) {
            springBack();
            return;
        }
        flyInto(listener.getRecycleRect(), new Runnable() {
            @Override
            public void run() {
                listener.onDeleteSwipe();
            }
        });
    }

    @Override
    public void onReleaseDown(boolean passed, float x, float y) {
        if (card == null) {
            return;
        }
        final float[] point = toScreen(x, y);
        // Only a passed drag looks for an album under the release point. Otherwise album stays
        // null and the card springs back.
        Rect album = passed ? listener.findAlbumRectAt(point[0], point[1]) : null;
        if (album == null) {
            // lowers any album cell the drag had lifted
            listener.updateHoverState(-1, -1);
            springBack();
            return;
        }
        flyInto(album, new Runnable() {
            @Override
            public void run() {
                // The listener gets the same screen point that was used to find the album.
                listener.onBottomAction("album", point[0], point[1]);
            }
        });
    }

    @Override
    public void onTap() {
        // a tap leaves the card where it is
    }
}
