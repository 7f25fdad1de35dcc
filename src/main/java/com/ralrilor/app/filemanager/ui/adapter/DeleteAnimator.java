/*
 * Animates RecyclerView item removals by sliding each view left across the screen width, then
 * animates the items below back into place. The animate callbacks only queue holders;
 * runPendingAnimations starts them, removals first. Each move waits 500 ms, so it starts as the
 * 500 ms slide ends. A holder stays in a pending list until it is started and in a running list
 * until its animation ends. When all four lists are empty, dispatchAnimationsFinished is sent.
 * Adds and changes are not animated.
 */
package com.ralrilor.app.filemanager.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.blankj.utilcode.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class DeleteAnimator extends SimpleItemAnimator {

    /**
     * Called once per finished removal, not once per batch.
     */
    private AnimationFinishListener finishListener;

    /**
     * Holders waiting for runPendingAnimations. removeAnimations tracks the ones currently sliding
     * out.
     */
    List<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    List<RecyclerView.ViewHolder> removeAnimations = new ArrayList<>();

    List<RecyclerView.ViewHolder> pendingMoves = new ArrayList<>();
    List<RecyclerView.ViewHolder> moveAnimations = new ArrayList<>();

    public DeleteAnimator(AnimationFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {

        // Returning true tells RecyclerView to call runPendingAnimations later.
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        return false;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {

        // Offsets the view back to where it was. Moving from y 300 to 200 gives translationY 100,
        // which the move animation then takes to 0. Horizontal movement is ignored.
        holder.itemView.setTranslationY(fromY - toY);
        pendingMoves.add(holder);
        return true;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
        // Without an animation both holders are finished at once, so the old one is released.
        dispatchChangeFinished(oldHolder, true);
        if (newHolder != null && newHolder != oldHolder) {
            dispatchChangeFinished(newHolder, false);
        }
        // Returning false means changes need no runPendingAnimations call.
        return false;
    }


    @Override
    public void runPendingAnimations() {

        if (!pendingRemovals.isEmpty()) {
            for (final RecyclerView.ViewHolder holder : pendingRemovals) {
                startRemoveAnimation(holder);
            }
            // The list is cleared only after the loop, because each holder has already moved into
            // removeAnimations when it started.
            pendingRemovals.clear();
        }

        if (!pendingMoves.isEmpty()) {
            for (final RecyclerView.ViewHolder holder : pendingMoves) {
                startMoveAnimation(holder);
            }
            pendingMoves.clear();
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {

    }

    @Override
    public void endAnimations() {

    }

    @Override
    public boolean isRunning() {
        return (!pendingRemovals.isEmpty() || !removeAnimations.isEmpty()
                || !pendingMoves.isEmpty()
                || !moveAnimations.isEmpty());
    }


    private void startRemoveAnimation(final RecyclerView.ViewHolder holder) {
        removeAnimations.add(holder);
        // This is a view animation, so it leaves the view's layout position unchanged; the end
        // callback is what releases the holder.
        TranslateAnimation anim = new TranslateAnimation(0, -ScreenUtils.getScreenWidth(), 0, 0);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                dispatchRemoveStarting(holder);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                removeAnimations.remove(holder);
                dispatchRemoveFinished(holder);

                // Checked after this holder is removed, so the last one to finish sends the
                // batch-finished signal.
                if (!isRunning()) {
                    dispatchAnimationsFinished();
                }

                if (finishListener != null) {
                    finishListener.onFinished();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        holder.itemView.startAnimation(anim);
    }

    private void startMoveAnimation(final RecyclerView.ViewHolder holder) {
        moveAnimations.add(holder);
        ObjectAnimator animator = ObjectAnimator.ofFloat(holder.itemView, "translationY", holder.itemView.getTranslationY(), 0f);
        animator.setDuration(500);
        animator.setStartDelay(500);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                dispatchMoveStarting(holder);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // dispatchMoveFinished is sent before the holder leaves moveAnimations. isRunning
                // is read afterwards, so the final move ends the batch.
                dispatchMoveFinished(holder);

                moveAnimations.remove(holder);
                if (!isRunning()) {
                    dispatchAnimationsFinished();
                }
            }
        });
        animator.start();
    }

    public interface AnimationFinishListener {
        void onFinished();
    }
}
