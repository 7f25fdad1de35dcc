package com.ralrilor.app.filemanager.misc;

import java.io.File;

/** One mounted storage volume: its root folder and, for a removable card, its volume id. */
public class StorageVolumeInfo {
    private final File directory;
    private final String uuid;

    public StorageVolumeInfo(File directory, String uuid) {
        this.directory = directory;
        this.uuid = uuid;
    }

    public File getDirectory() {
        return directory;
    }

    public String getPath() {
        return directory.getPath();
    }

    /** Null for the phone's own shared storage. */
    public String getUuid() {
        return uuid;
    }
}
