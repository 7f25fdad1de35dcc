package com.ralrilor.app.filemanager.ui.activity.drag.listener;

import com.ralrilor.app.filemanager.ui.activity.drag.view.ImageLayoutGestureListenerView;

/**
 * Receives the gestures ImageLayoutGestureListenerView recognises: one locked direction per
 * gesture, scroll updates with the finger's delta (down point minus current point) and progress
 * (delta as a share of the view size), then a release, or a tap.
 */
public interface DragGestureListener {
    void onScrollStart(ImageLayoutGestureListenerView.Direction direction);

    void onScrollLeft(float deltaX, float progress);

    void onScrollRight(float deltaX, float progress);

    void onScrollUp(float deltaX, float deltaY, float progress, float x, float y);

    void onScrollDown(float deltaX, float deltaY, float progress, float x, float y);

    void onRelease();

    void onReleaseLeft(boolean passed);

    void onReleaseRight(boolean passed);

    void onReleaseUp(boolean passed);

    void onReleaseDown(boolean passed, float x, float y);

    void onTap();
}
