/*
 * A named bucket of ScannedFile entries; the scanners replace the default list through setFiles
 * and then fill that same list in place.
 */
package com.ralrilor.app.filemanager.ui.service.analysis;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileGroup {
    private String name;
    private List<ScannedFile> files = new CopyOnWriteArrayList<>();

    public List<ScannedFile> getFiles() {
        return files;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFiles(List<ScannedFile> files) {
        this.files = files;
    }
}
