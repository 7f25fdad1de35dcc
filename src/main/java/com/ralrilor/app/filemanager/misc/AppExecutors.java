package com.ralrilor.app.filemanager.misc;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Base of the app's background tasks (doInBackground on a worker, onPreExecute and
 * onPostExecute on the main thread), and the shared executor for plain disk work.
 */
public abstract class AppExecutors<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /** One worker thread for disk reads and writes that need no result on the screen. */
    public static final Executor diskIO = Executors.newSingleThreadExecutor();
}
