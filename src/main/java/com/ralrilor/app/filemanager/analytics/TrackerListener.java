/*
 * Base for back ends that TrackerHub drives: onInit sets up, then onEvent receives each tracked
 * event.
 */
package com.ralrilor.app.filemanager.analytics;

import android.content.Context;

public abstract class TrackerListener {
    protected TrackerHub hub;
    abstract void onInit(Context context, boolean isOnLine);
    abstract void onEvent(EventPosition position);
}
