package com.ralrilor.app.filemanager.misc;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the mounted shared-storage volumes from the app's per-volume files folders
 * (".../Android/data/<package>/files"): the primary one first, then removable cards, whose
 * volume id is the name of their root folder (e.g. "3131-3065").
 */
public class StorageVolumeScanner {
    private final Context context;

    public StorageVolumeScanner(Context context) {
        this.context = context;
    }

    public List<StorageVolumeInfo> listVolumes() {
        List<StorageVolumeInfo> volumes = new ArrayList<>();
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (File filesDir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (filesDir == null) {
                continue;
            }
            String path = filesDir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            if (index <= 0) {
                continue;
            }
            File root = new File(path.substring(0, index));
            boolean isPrimary = root.getAbsolutePath().equals(primary);
            volumes.add(new StorageVolumeInfo(root, isPrimary ? null : root.getName()));
        }
        return volumes;
    }
}
