package com.ralrilor.app.filemanager.misc;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;

/**
 * Watches the media store images: on a change the photo list is loaded again (PhotoLoadTask), so
 * the photo screens see new and removed pictures.
 */
public class MediaObserver extends ContentObserver {
    private final Context context;

    public MediaObserver(Context context, Handler handler) {
        super(handler);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        new PhotoLoadTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
