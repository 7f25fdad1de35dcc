/*
 * Repairs files left part-way by locking, once per intent. It takes the interrupted paths that
 * EncryptFileManager recorded and, for each one, either accepts a finished locked file or restores
 * the plain name from a leftover .noxenk copy. Accepted locked files are handed to addEncryptFiles
 * and the record is then cleared. Folders are searched recursively, and an exception on one path
 * is swallowed so the other paths still get processed.
 */
package com.ralrilor.app.filemanager.ui.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.EncryptFileBean;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanEncryptService extends IntentService {
    public ScanEncryptService() {
        super("ScanEncryptService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a foreground notification needs a channel.
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("scan_encrypt",
                    getString(R.string.encode_file), NotificationManager.IMPORTANCE_MIN));
            startForeground(123, new Notification.Builder(this, "scan_encrypt")
                    .setSmallIcon(android.R.drawable.ic_lock_lock).build());
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            // The record is cleared only after addEncryptFiles returns; any exception skips the
            // clearing, so the same paths are tried again on the next run.
            List<String> interruptPaths = EncryptFileManager.getInstance().getInterruptFiles();
            if (interruptPaths != null && interruptPaths.size() > 0) {
                EncryptFileManager.getInstance().addEncryptFiles(collectEncryptFiles(interruptPaths));
                EncryptFileManager.getInstance().clearInterrupt();
            }
        } catch (Exception e) {
        }
    }

    private List<EncryptFileBean> collectEncryptFiles(List<String> paths) {
        ArrayList<EncryptFileBean> result = new ArrayList<>();
        if (paths != null) {
            for (String p : paths) {
                File file = new File(p);
                // The plain name is gone, so the file was either locked or was being locked.
                // Example: for "a.txt" the names checked are ".a.txt.noxlck" and ".a.txt.noxenk".
                if (!file.exists()) {
                    try {
                        String parent = file.getParent();
                        String name = file.getName();
                        String lockPath = parent + "/." + name + ".noxlck";
                        String enkPath = parent + "/." + name + ".noxenk";
                        File lockFile = new File(lockPath);
                        File enkFile = new File(enkPath);
                        // Without a valid locked copy, only the in-progress copy can hold the
                        // data. Example: ".a.txt.noxenk" drops its first char and the suffix and
                        // becomes "a.txt" again.
                        if (!lockFile.exists() || !EncryptFileManager.getInstance().isEncryptedName(lockFile.getName())) {
                            if (enkFile.exists() && EncryptFileManager.getInstance().isEncryptedEnkName(enkFile.getName())) {
                                String enkName = enkFile.getName();
                                enkFile.renameTo(new File(enkFile.getParent(), enkName.substring(1).replaceAll(".noxenk", "")));
                            }
                        } else if (!enkFile.exists() || !EncryptFileManager.getInstance().isEncryptedEnkName(enkFile.getName())) {
                            result.add(new EncryptFileBean(lockFile.getAbsolutePath()));
                        } else {
                            // Both copies present means lockTree did not reach its delete of the
                            // .noxenk copy, so the locked copy is dropped and the plain name is
                            // restored from the in-progress copy.
                            lockFile.delete();
                            String enkName = enkFile.getName();
                            enkFile.renameTo(new File(enkFile.getParent(), enkName.substring(1).replaceAll(".noxenk", "")));
                        }
                    } catch (Exception e) {
                    }
                } else if (file.isFile()) {
                    try {
                        String name = file.getName();
                        String enkPath = file.getParent() + "/" + "." + name + ".noxenk";
                        // The path may itself carry an in-progress name; that file is renamed back
                        // to its plain name.
                        if (!EncryptFileManager.getInstance().isEncryptedName(name)) {
                            if (EncryptFileManager.getInstance().isEncryptedEnkName(name)) {
                                file.renameTo(new File(file.getParent(), name.substring(1).replaceAll(".noxenk", "")));
                            }
                        } else {
                            File enkFile = new File(enkPath);
                            if (!enkFile.exists() || !EncryptFileManager.getInstance().isEncryptedEnkName(enkFile.getName())) {
                                result.add(new EncryptFileBean(file.getAbsolutePath()));
                            } else {
                                file.delete();
                                String enkName = enkFile.getName();
                                enkFile.renameTo(new File(enkFile.getParent(), enkName.substring(1).replaceAll(".noxenk", "")));
                            }
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // This branch covers folders; listFiles is null for anything unreadable, and
                    // then nothing is added.
                    File[] list = file.listFiles();
                    List<String> newPaths = new ArrayList<>();
                    if (list != null) {
                        for (File path : list) {
                            newPaths.add(path.getPath());
                        }
                    }
                    result.addAll(collectEncryptFiles(newPaths));
                }
            }
        }
        return result;
    }
}
