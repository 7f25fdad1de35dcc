package com.ralrilor.app.filemanager.ui.activity.drag.data;

/**
 * One paging step of the card stack: when it happened.
 */
public class DragPosition {
    public final long time;

    private DragPosition(long time) {
        this.time = time;
    }

    public static DragPosition create() {
        return new DragPosition(System.currentTimeMillis());
    }
}
