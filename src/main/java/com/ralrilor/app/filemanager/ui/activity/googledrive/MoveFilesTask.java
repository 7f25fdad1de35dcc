/*
 * Moves Drive files into one folder on a background thread by replacing their parents, then tells
 * a callback whether every move succeeded. updateParents handles the documents in order, with a
 * get and an update for each one, and always returns null. deliverResult runs on the main thread.
 */
package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.os.AsyncTask;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.ralrilor.app.filemanager.model.DocumentInfo;

import java.io.IOException;
import java.util.List;

class MoveFilesTask extends AsyncTask<String, Void, FileList>{
    private List<DocumentInfo> documents;
    private MoveFilesCallback callback;
    private Exception error;

    public MoveFilesTask(List<DocumentInfo> list, MoveFilesCallback callback) {
        documents = list;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * params[0] is the target folder id, and "" means root. For each document the current parents
     * are read, then one update adds the target and removes all of those parents; for example,
     * parents A and B give removeParents "A,B,". An IOException for one document is stored and the
     * loop continues, so only the last one is kept.
     */
    protected final FileList updateParents(String... params) {
        for (int i = 0; i < documents.size(); i++){
            DocumentInfo document = (DocumentInfo) documents.get(i);
            String fileId = document.documentId;
            try {
                File file = DriveHelper.getService().files().get(fileId).setFields
                        ("parents").execute();
                StringBuilder previousParents = new StringBuilder();
                for (String parent : file.getParents()) {
                    previousParents.append(parent).append(',');
                }
                // Passing null content makes this a metadata-only update.
                DriveHelper.getService().files().update(fileId, null)
                        .setAddParents("".equals(params[0]) ? "root" : params[0])
                        .setRemoveParents(previousParents.toString())
                        .setFields("id, parents")
                        .execute();
            } catch (IOException e) {
                this.error = e;
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reports onError when any document failed, even if others were moved.
     */
    protected final void deliverResult(FileList result) {
        super.onPostExecute(result);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess();
        }
    }

    @Override
    protected FileList doInBackground(String... strings) {
        return updateParents(strings);
    }

    @Override
    protected void onPostExecute(FileList list) {
        deliverResult(list);
    }

    public interface MoveFilesCallback {
        void onSuccess();
        void onError(Exception e);
    }

}
