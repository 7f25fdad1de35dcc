package com.ralrilor.app.filemanager.misc;

import android.app.DownloadManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DownloadManagerUtils {
    /**
     * setOnlyIncludeVisibleInDownloadsUi is not in the public SDK, so it is looked up by
     * reflection. If it is missing or rejects the call, the error is only printed and the query
     * runs unfiltered.
     */
    public static void includeOnlyVisibleInDownloadsUi(DownloadManager.Query query) {
        try {
            Method setOnlyIncludeVisibleInDownloadsUi = DownloadManager.Query.class.getMethod("setOnlyIncludeVisibleInDownloadsUi", boolean.class);
            setOnlyIncludeVisibleInDownloadsUi.invoke(query, true);
        } catch (IllegalAccessException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (IllegalArgumentException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (InvocationTargetException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (NoSuchMethodException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Same reflective pattern for setAccessAllDownloads; on failure the manager keeps its default
     * scope.
     */
    public static void enableAccessAllDownloads(DownloadManager downloadManager) {
        try {
            Method setAccessAllDownloads = DownloadManager.class.getMethod("setAccessAllDownloads", boolean.class);
            setAccessAllDownloads.invoke(downloadManager, true);
        } catch (IllegalAccessException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (IllegalArgumentException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (InvocationTargetException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (NoSuchMethodException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
