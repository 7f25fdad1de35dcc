/*
 * Uploads one local file to Drive on a background thread and reports the outcome on the main
 * thread. The parameters are positional: the name on Drive, the MIME type, the local path and the
 * parent folder id, where an empty id sets no parent. onSuccess receives the name only after the
 * create request returns. Any exception, including a local file that cannot be opened, goes to
 * onError with a null result.
 */
package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.os.AsyncTask;

import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.model.File;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Collections;

class UploadTask extends AsyncTask<String, Void, String> {

    private Exception error;
    public interface UploadCallback{
        void onSuccess(String result);
        void onError(Exception error);
    }
    private UploadCallback callback;

    public UploadTask(UploadCallback callback){
        this.callback = callback;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String fileName = null;
        try {
            File meta = new File();
            meta.setName(params[0]);
            //上传文件到Goolge Drive的指定目录下
            //Or set the folder by setting its parents.
            if (!params[3].equals("")){
                meta.setParents(Collections.singletonList(params[3]));
            }
            // The local path is params[2], and params[1] is the MIME type given to the content.
            java.io.File f = new java.io.File(params[2]);
            InputStreamContent mediaContent = new InputStreamContent(params[1], new BufferedInputStream(new FileInputStream(f)));
            // The length is taken from the local file, so the upload knows its size up front
            // instead of treating it as unknown.
            mediaContent.setLength(f.length());
            DriveHelper.getService().files().create(meta, mediaContent).execute();// Execute create drive file
            fileName = params[0];
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        }
        return fileName;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result);
        }
    }
}
