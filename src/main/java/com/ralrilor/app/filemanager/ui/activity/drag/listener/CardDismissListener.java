package com.ralrilor.app.filemanager.ui.activity.drag.listener;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilor.app.filemanager.ui.activity.drag.view.ImageLayoutCardView;

/**
 * The screen behind an ImageLayout: it supplies the items shown as cards, fills them, and hears
 * what the user did with the current card (paged, swiped up to the recycle bin, dropped on an
 * album at the bottom). Coordinates are screen coordinates.
 */
public interface CardDismissListener {
    Rect findAlbumRectAt(float x, float y);

    Rect getRecycleRect();

    void setPageNumber(int page);

    int getCurrentIndex();

    String getSettleTitle();

    void addCardToGroup(ViewGroup group, Object item);

    void bindCard(Object item, View card);

    void onCardBindObject(Object item, View card);

    Object getItem(int index);

    void onBottomAction(String action, float x, float y);

    void setGestureEnabled(boolean enabled);

    void updateHoverState(float x, float y);

    void onNextPage();

    void onPrevPage();

    void onDeleteSwipe();

    void onLeftFirst();

    /**
     * A card that has left the screen takes itself out of its layout.
     */
    default void onCardDismissed(Object data, ImageLayoutCardView card) {
        if (card.getParent() instanceof ViewGroup) {
            ((ViewGroup) card.getParent()).removeView(card);
        }
    }
}
