/*
 * Finds large files, APK files, app cache files and same-size file groups by querying the
 * MediaStore external files table and checking each row against the file system. A single shared
 * instance holds a volatile scanning flag. Each query loop runs only while that flag is true, so
 * startScanning() must be called first or a query returns empty, and stopScanning() from another
 * thread ends a running loop with partial results. The large, APK and cache queries add each kept
 * file's size to NativeScanService totals. Any exception is printed and the rows gathered so far
 * are returned, and the cursor is closed in finally.
 */
package com.ralrilor.app.filemanager.common.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.model.FileInfo;
import com.ralrilor.app.filemanager.ui.service.NativeScanService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class FileScanner {
    /**
     * The whole path must match. Example:
     * "/storage/emulated/0/Android/data/com.example.app/cache/a.tmp" matches, but
     * "/Android/data/app/cache/a" does not, because the package needs at least one dot, and a path
     * ending exactly in "/cache" does not either, because ".+" needs at least one character after
     * it.
     */
    public static final Pattern cachePathPattern = Pattern.compile(".*/Android/data/([a-zA-Z0-9_]+\\.)+[a-zA-Z0-9_]+/cache.+");


    /**
     * Volatile so a stop set on one thread is seen by a loop running on another at its next row.
     */
    private volatile boolean scanning = false;

    private FileScanner() {

    }

    /**
     * The holder class is initialized on the first call, which creates the instance once, lazily
     * and thread-safely.
     */
    public static FileScanner getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Null or empty paths give false, and so do directories and paths with no file behind them.
     */
    public boolean isExistingFile(String fileAbsolutePath) {
        if (!TextUtils.isEmpty(fileAbsolutePath)) {
            File file = new File(fileAbsolutePath);
            return file.exists() && file.isFile();
        }
        return false;
    }

    public void startScanning() {
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * The selection keeps rows of at least 10 * 1024 * 1024 = 10,485,760 bytes, so an exact 10 MiB
     * file is included, and no sort order is requested.
     */
    public List<FileInfo> queryLargeFiles() {
        List<FileInfo> fileInfos = new CopyOnWriteArrayList<>();
        ContentResolver contentResolver = DApp.getInstance().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DATE_ADDED},
                    MediaStore.Files.FileColumns.SIZE + " >= ?", new String[]{String.valueOf(10 * 1024 * 1024)}, null


            );
            // moveToNext() runs before the flag is checked, so a stop ends the loop after reading
            // one more row, which is not used.
            while (cursor != null && cursor.moveToNext() && scanning) {
                FileInfo info = new FileInfo();
                info.setFileAbsolutePath(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
                info.setFileName(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE)));
                info.setFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
                info.setCreateTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)));
                // MediaStore rows can outlive their files, so only paths that still exist as
                // regular files are counted and returned.
                if (isExistingFile(info.getFileAbsolutePath())) {
                    NativeScanService.addLargeFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
                    fileInfos.add(info);
                }
            }
        } catch (Exception e) {
            // Any failure ends the scan early, and the partially filled list is still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileInfos;
    }

    /**
     * Scans every file, largest first. It keeps files whose DATA path ends with ".apk" and whose
     * size is above zero; the TITLE is not checked for the extension.
     */
    public List<FileInfo> queryApkFiles() {
        List<FileInfo> fileInfos = new CopyOnWriteArrayList<>();
        ContentResolver contentResolver = DApp.getInstance().getContentResolver();
        Cursor cursor = null;
        try {
            // With no selection every indexed row is read, biggest first, and the file and
            // extension checks below do the filtering.
            cursor = contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DATE_ADDED},
                    null, null, MediaStore.Files.FileColumns.SIZE + " desc"
            );
            while (cursor != null && cursor.moveToNext() && scanning) {
                FileInfo info = new FileInfo();
                info.setFileAbsolutePath(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
                info.setFileName(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE)));
                info.setFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
                info.setCreateTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)));
                //check file real
                if (isExistingFile(info.getFileAbsolutePath()) && info.getFileSize() > 0) {
                    //check file name
                    if (info.getFileAbsolutePath().endsWith(".apk")) {
                        // endsWith is case-sensitive, so a name ending ".APK" is not counted.
                        NativeScanService.addAPKFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
                        fileInfos.add(info);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileInfos;
    }

    public List<FileInfo> queryCacheFiles() {

        List<FileInfo> fileInfos = new CopyOnWriteArrayList<>();
        ContentResolver contentResolver = DApp.getInstance().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DATE_ADDED},
                    null, null, MediaStore.Files.FileColumns.SIZE + " desc"
            );
            while (cursor != null && cursor.moveToNext() && scanning) {
                FileInfo info = new FileInfo();
                info.setFileAbsolutePath(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
                info.setFileName(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE)));
                info.setFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
                info.setCreateTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)));
                //check file real
                if (isExistingFile(info.getFileAbsolutePath()) && info.getFileSize() > 0) {
                    // Only existing, non-empty files under an app's cache directory are kept and
                    // added to the cache total.
                    if (cachePathPattern.matcher(info.getFileAbsolutePath()).matches()) {
                        NativeScanService.addCacheFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
                        fileInfos.add(info);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileInfos;
    }

    /**
     * Groups existing, non-empty files by exact byte size as duplicate candidates, and adds
     * nothing to NativeScanService. Equal size does not prove equal content, and single-file
     * groups are kept too, so callers must filter for lists longer than one.
     */
    public Map<Long, List<FileInfo>> queryFilesGroupedBySize() {

        Map<Long, List<FileInfo>> fileInfosMap = new ConcurrentHashMap<>();
        ContentResolver contentResolver = DApp.getInstance().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DATE_ADDED},
                    null, null, MediaStore.Files.FileColumns.SIZE + " desc"
            );
            while (cursor != null && cursor.moveToNext() && scanning) {
                FileInfo info = new FileInfo();
                info.setFileAbsolutePath(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
                info.setFileName(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE)));
                info.setFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
                info.setCreateTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)));
                if (isExistingFile(info.getFileAbsolutePath()) && info.getFileSize() > 0) {
                    // Example: sizes 4096, 4096 and 100 yield {4096: [a, b], 100: [c]}.
                    if (fileInfosMap.containsKey(info.getFileSize())) {
                        fileInfosMap.get(info.getFileSize()).add(info);
                    } else {
                        List<FileInfo> fileInfos = new CopyOnWriteArrayList<>();
                        fileInfos.add(info);
                        fileInfosMap.put(info.getFileSize(), fileInfos);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileInfosMap;
    }

    /**
     * Holds the one instance, created when this class is first loaded by getInstance().
     */
    private static class InstanceHolder {
        private static final FileScanner INSTANCE = new FileScanner();
    }
}
