/*
 * Singleton that passes analytics calls on to registered listeners. Its constructor creates a
 * FirebaseTracker, which adds itself to the shared list, so the first getInstance() yields a hub
 * with Firebase attached. Call notifyInit before notifyEvent; listeners run in the order they were
 * added.
 */
package com.ralrilor.app.filemanager.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TrackerHub {
    private static List<TrackerListener> listeners = new ArrayList<>();

    private static class InstanceHolder {
        private static final TrackerHub instance = new TrackerHub();
    }

    /**
     * Runs once, when getInstance() first loads InstanceHolder.
     */
    private TrackerHub() {
        // the tracker registers itself as a listener of this hub
        FirebaseTracker firebaseTracker = new FirebaseTracker(this);
    }

    public static TrackerHub getInstance() {
        return TrackerHub.InstanceHolder.instance;
    }

    public void notifyInit(Context context, boolean isOnline) {
        for (TrackerListener listener : listeners) {
            listener.onInit(context, isOnline);
        }
    }

    public void addListener(TrackerListener listener) {
        listeners.add(listener);
    }

    public void notifyEvent(EventPosition position) {
        for (TrackerListener listener : listeners) {
            listener.onEvent(position);
        }
    }
}
