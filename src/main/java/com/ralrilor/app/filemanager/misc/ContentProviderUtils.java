package com.ralrilor.app.filemanager.misc;

import android.content.ContentProviderClient;
import android.content.ContentResolver;

import java.lang.reflect.Method;

/**
 * Unstable content provider clients, so that a dying provider does not take the app with it.
 */
public class ContentProviderUtils {

    private ContentProviderUtils() {
    }

    /** A client for authority, or null when no provider answers for it. */
    public static ContentProviderClient acquire(ContentResolver resolver, String authority) {
        return resolver.acquireUnstableContentProviderClient(authority);
    }

    /**
     * Sets how long a call on the client may hang before the provider is treated as not
     * responding. The setter is hidden in the framework, so it is reached by reflection; where it
     * is absent the client keeps no timeout.
     */
    public static void setTimeout(ContentProviderClient client, long timeoutMillis) {
        try {
            Method method = ContentProviderClient.class.getMethod("setDetectNotResponding", long.class);
            method.invoke(client, timeoutMillis);
        } catch (Exception ignored) {
            // not available on this platform
        }
    }
}
