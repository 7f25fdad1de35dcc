/*
 * Loads image entries through PhotoProvider.loadImages on an AsyncTask worker thread, using the
 * Context passed to the constructor. The list then reaches onPostExecute on the main thread, which
 * only calls the superclass.
 */
package com.ralrilor.app.filemanager.misc;

import android.content.Context;
import android.os.AsyncTask;

import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;

import java.util.List;

public class PhotoLoadTask extends AsyncTask<Void,Void,List<DocumentInfo>> {

    private Context context;

    public PhotoLoadTask(Context context){
        this.context = context;
    }

    @Override
    protected List<DocumentInfo> doInBackground(Void... voids) {
        return new PhotoProvider().loadImages(context);
    }

    @Override
    protected void onPostExecute(List<DocumentInfo> results) {
        super.onPostExecute(results);
    }
}
