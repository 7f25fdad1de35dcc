package com.ralrilor.app.filemanager.ui.activity.drag.data;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Follows the paging through a card stack: moveNext pushes a step, movePrevious takes the last
 * one back, so the depth is how far the user has paged from where the stack started.
 */
public class DragDataManager<T> {
    private final Deque<DragPosition> steps = new ArrayDeque<>();

    public int moveNext(DragPosition position, String tag) {
        steps.push(position);
        return steps.size();
    }

    public int movePrevious(DragPosition position, String tag) {
        if (!steps.isEmpty()) {
            steps.pop();
        }
        return steps.size();
    }
}
