/*
 * Fetches one page of a Drive folder's children on a background thread and hands the FileList to a
 * callback on the main thread. loadFiles keeps any exception in error and returns null.
 * deliverResult then calls onError when error is set and onFilesLoaded otherwise.
 */
package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.os.AsyncTask;

import com.google.api.services.drive.model.FileList;

class FileListTask extends AsyncTask<String, Void, FileList> {

    private Exception error;
    private FileListCallback callback;

    public FileListTask(FileListCallback callback) {
        this.callback = callback;
    }

    public interface FileListCallback {
        public void onFilesLoaded(FileList fileList);
        public void onError(Exception e);
    }

    /**
     * params[0] is a folder id, and null or empty lists the root. Only the first page is read,
     * with nextPageToken included in the requested fields, and the root query also asks for
     * webContentLink.
     */
    protected final FileList loadFiles(String... params) {
        FileList result = null;
        try {
            // List the children of the given folder, or of the root when no folder is given.
            if (params[0] != null && !params[0].equals("")) {
                result =
                        DriveHelper.getService().files().list().setOrderBy("folder")
                                .setQ("'" + params[0] + "' in parents")
                                .setFields("nextPageToken, files(mimeType,size," +
                                        "modifiedByMeTime,id,name)").execute();
            } else {
                result =
                        DriveHelper.getService().files().list().setOrderBy("folder")
                                .setQ("'root' in parents")
                                .setFields("nextPageToken, files(mimeType,size,modifiedByMeTime," +
                                        "id,name,webContentLink)").execute();
            }
        } catch (Exception e) {
            Exception exception = e;
            this.error = exception;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs on the main thread from onPostExecute. The stored error, not a null result, decides
     * that onError is called.
     */
    protected void deliverResult(FileList fileList) {
        super.onPostExecute(fileList);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onFilesLoaded(fileList);
        }
    }

    @Override
    protected FileList doInBackground(String... strings) {
        return loadFiles(strings);
    }

    @Override
    protected void onPostExecute(FileList fileList) {
        deliverResult(fileList);
    }

}
