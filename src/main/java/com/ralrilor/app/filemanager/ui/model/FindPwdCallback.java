/*
 * Callback for password-recovery requests: a string on success, an integer state on failure.
 */
package com.ralrilor.app.filemanager.ui.model;

public interface FindPwdCallback {
    void onSuccess(String str);

    void onFailed(int state);
}
