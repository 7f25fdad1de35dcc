/*
 * Turns on two DownloadManager options, looking each setter up by name at run time through
 * reflection. Each helper passes true, and any reflection failure is printed rather than thrown,
 * so the caller carries on.
 */
package com.ralrilor.app.filemanager.misc;

import android.app.DownloadManager;


import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DownloadManagerUtils {
    public static void includeOnlyVisibleInDownloadsUi(DownloadManager.Query query) {
        try {
            // getMethod finds only public methods, so a missing or non-public setter ends in
            // NoSuchMethodException.
            Method setOnlyIncludeVisibleInDownloadsUi = DownloadManager.Query.class.getMethod("setOnlyIncludeVisibleInDownloadsUi", boolean.class);
            setOnlyIncludeVisibleInDownloadsUi.invoke(query, true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps an exception thrown by the setter itself.
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the query helper, applied to the manager instance.
     */
    public static void enableAccessAllDownloads(DownloadManager downloadManager) {
        try {
            Method setAccessAllDownloads = DownloadManager.class.getMethod("setAccessAllDownloads", boolean.class);
            setAccessAllDownloads.invoke(downloadManager, true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}
