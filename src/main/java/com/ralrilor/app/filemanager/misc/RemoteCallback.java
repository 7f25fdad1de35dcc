/*
 * Binder interface with one method that signals that work has completed.
 */
package com.ralrilor.app.filemanager.misc;

import android.os.IInterface;

public interface RemoteCallback extends IInterface {
    void onComplete();
}
