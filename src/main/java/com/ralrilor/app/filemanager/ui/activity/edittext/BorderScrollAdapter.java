/*
 * Empty implementation of OnBorderScrollListener, so a caller can override only the callbacks it
 * needs.
 */
package com.ralrilor.app.filemanager.ui.activity.edittext;

public class BorderScrollAdapter implements OnBorderScrollListener {
    @Override
    public void onReachBottom() {
    }

    @Override
    public void onReachTop() {
    }

    @Override
    public void onScrolled(int scrollX, int scrollY, int oldX, int oldY) {
    }
}
