/*
 * Callbacks for BorderScrollView: bottom reached, top reached, and every raw scroll change.
 */
package com.ralrilor.app.filemanager.ui.activity.edittext;

public interface OnBorderScrollListener {
    void onReachBottom();

    void onReachTop();

    void onScrolled(int scrollX, int scrollY, int oldX, int oldY);

}
