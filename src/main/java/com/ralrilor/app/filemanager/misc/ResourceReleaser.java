/*
 * Performs a one-shot release. The first call sets closed and closing under the lock, then
 * notifies the stored Releasable and RemoteCallback, where set, outside the lock, and later calls
 * return at once. closing is cleared and notifyAll runs in finally, even when a notification
 * throws.
 */
package com.ralrilor.app.filemanager.misc;

public final class ResourceReleaser {

    public interface Releasable {
        void release();
    }

    private boolean closing;
    private boolean closed;
    private Releasable callback;
    private RemoteCallback binder;

    public void release() {
        Releasable callbackToNotify = null;
        RemoteCallback binderToNotify = null;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            closing = true;
            callbackToNotify = callback;
            binderToNotify = binder;
        }

        try {
            if (callbackToNotify != null) {
                callbackToNotify.release();
            }
            if (binderToNotify != null) {
                binderToNotify.onComplete();
            }
        }
        finally {
            synchronized (this) {
                closing = false;
                this.notifyAll();
            }
        }
    }

}
