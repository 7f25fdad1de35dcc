/*
 * Shows one draggable card that holds a data item of any type, and moves, tilts, scales and fades
 * it as a drag or an enter/exit animation runs. Callers record a base position with
 * setStartPosition before calling the move and snap-back methods, each of which places the card at
 * that base minus the given offset. dismiss tells the listener once, handing it both the item and
 * the card.
 */
package com.ralrilor.app.filemanager.ui.activity.drag.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.ralrilor.app.filemanager.ui.activity.drag.listener.CardDismissListener;

public class ImageLayoutCardView<T> extends LinearLayout {
    private CardDismissListener listener;
    private T data;
    /**
     * Guards dismiss so the listener hears about this card at most once.
     */
    private boolean dismissed = false;
    private int cardHeight;
    private int cardWidth;
    private float startX, startY;

    public ImageLayoutCardView(Context context, T data, CardDismissListener listener) {
        super(context);
        this.data = data;
        this.listener = listener;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void dismiss() {
        if (!dismissed) {
            dismissed = true;
            listener.onCardDismissed(data, this);
        }
    }

    public void setStartPosition(float x, float y) {
        startX = x;
        startY = y;
    }

    public void moveAndRotate(float deltaX, float deltaY, float dragSensitivity) {
        float x = startX - deltaX;
        setX(x);
        float y = startY - deltaY;
        setY(y);
        // Tilt and shrink follow only the vertical offset: a deltaY of 400 gives a 6 degree
        // rotation and a scale of 1 - 0.24 = 0.76.
        setRotation(12 * deltaY / 800);
        float scaleX = 1 - Math.abs(0.0006f * deltaY);
        setScaleX(scaleX);
        setScaleY(scaleX);
    }

    public void setSize(int width, int height) {
        cardWidth = width;
        cardHeight = height;
    }

    public void applyEnterProgress(float xTransProgress, float progress) {
        float alhpa = 0 + progress;
        float scale = 0.8f + 0.2f * progress;
        // Alpha follows progress clamped to 0..1, while scale runs from 0.8 at progress 0 up to
        // 1.0 at progress 1.
        setAlpha(!(alhpa <= 1) ? 1 : (alhpa < 0 ? 0 : alhpa));
        setScaleX(scale);
        setScaleY(scale);
    }

    public void moveAndRotateDown(float deltaX, float deltaY, float dragSensitivity) {
        float x = startX - deltaX;
        setX(x);
        float y = startY - deltaY;
        setY(y);
        setRotation(12 * deltaY / 800);
        float scaleY = 1 - Math.abs(0.0006f * deltaY);
        setScaleX(scaleY);
        setScaleY(scaleY);
    }

    public void applyExitProgress(float offsetProgress, float progress) {
        float alhpa = 0 + (1 - progress);
        float scale = 0.8f + 0.2f * (1 - progress);
        setAlpha(!(alhpa <= 1) ? 1 : alhpa);
        setScaleX(scale);
        setScaleY(scale);
    }

    public void snapBackPartially(float deltaY, float maxDisplacement) {
        // Moves only horizontally, by 15% of the offset, so an offset of 200 leaves the card 30
        // pixels left of its base.
        setX(startX - deltaY * 0.15f);
        setAlpha(1);
    }

    public void snapBack(float deltaX, float maxDisplacement) {
        setX(startX - deltaX);
        setAlpha(1);
    }

    public void snapBackFast(float deltaX, float maxDisplacement) {
        setX(startX - deltaX);
        setAlpha(1);
    }

    public T getResourceData() {
        return data;
    }
}
