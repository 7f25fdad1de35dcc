package com.ralrilor.app.filemanager.common.utils;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.ralrilor.app.filemanager.prefs.MediaStoreHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations that also work on a removable SD card. From Lollipop on, the app cannot write
 * to the card with java.io, so those paths go through the SAF tree the user granted in
 * SDCardAuthActivity (its URI is kept by AppPreferences.getSdcardRootUri).
 */
public class FileOperationUtils {

    /** True when the file lies on the removable SD card (not on the phone's own storage). */
    public static boolean isOnSdCard(File file, Context context) {
        if (file == null) {
            return false;
        }
        String sdRoot = FileHelper.getRemovableStoragePath(context, true);
        if (TextUtils.isEmpty(sdRoot)) {
            return false;
        }
        String path = file.getAbsolutePath();
        return path.equals(sdRoot) || path.startsWith(sdRoot + File.separator);
    }

    /**
     * True when java.io can write at this path: a folder takes a probe file, an existing file
     * must be writable, a new path must be creatable (the probe is removed again).
     */
    public static boolean isDirectlyWritable(File file) {
        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            return isDirectlyWritable(new File(file, "DummyFile"));
        }
        if (file.exists()) {
            return file.canWrite();
        }
        try {
            if (file.createNewFile()) {
                file.delete();
                return true;
            }
        } catch (IOException e) {
            // not writable
        }
        return false;
    }

    /** True when the user has granted write access to the SD card's tree. */
    public static boolean isWriteAuthorized(File file, Context context) {
        String treeUri = AppPreferences.getSdcardRootUri(context);
        if (TextUtils.isEmpty(treeUri) || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission() && treeUri.equals(permission.getUri().toString())) {
                return true;
            }
        }
        return false;
    }

    /** Writable with java.io, or on the SD card with a granted tree. */
    public static boolean hasWriteAccess(File file, Context context) {
        if (isDirectlyWritable(file)) {
            return true;
        }
        return isOnSdCard(file, context) && isWriteAuthorized(file, context);
    }

    /** Paths on the SD card must be written through a DocumentFile from Lollipop on. */
    public static boolean needsDocumentFile(File file, Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isOnSdCard(file, context);
    }

    /**
     * The DocumentFile for a path on the SD card, under the granted tree. Missing parent folders
     * are created; a missing last segment is created as a folder or as a file. Null without a
     * grant or when the path is not on the card.
     */
    public static DocumentFile getDocumentFile(File file, boolean isDirectory, Context context) {
        String treeUri = AppPreferences.getSdcardRootUri(context);
        String sdRoot = FileHelper.getRemovableStoragePath(context, true);
        if (TextUtils.isEmpty(treeUri) || TextUtils.isEmpty(sdRoot)) {
            return null;
        }
        String path = file.getAbsolutePath();
        if (!path.startsWith(sdRoot)) {
            return null;
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        String relative = path.substring(sdRoot.length());
        String[] parts = relative.split("/");
        for (int i = 0; i < parts.length && document != null; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            DocumentFile next = document.findFile(parts[i]);
            if (next == null) {
                if (i < parts.length - 1 || isDirectory) {
                    next = document.createDirectory(parts[i]);
                } else {
                    next = document.createFile(MediaStoreHelper.getMimeType(parts[i]), parts[i]);
                }
            }
            document = next;
        }
        return document;
    }

    /** Makes the folder and its parents; true when it exists afterwards. */
    public static boolean createDirectory(File dir, Context context) {
        if (dir.exists()) {
            return dir.isDirectory();
        }
        if (dir.mkdirs()) {
            return true;
        }
        if (needsDocumentFile(dir, context)) {
            DocumentFile document = getDocumentFile(dir, true, context);
            return document != null && document.exists();
        }
        return false;
    }

    /** Deletes a file or a folder with everything in it; true when nothing is left. */
    public static boolean deleteFile(File file, Context context) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child, context);
                }
            }
        }
        if (file.delete() || !file.exists()) {
            FileUtils.updateMediaStore(context, file.getAbsolutePath());
            return true;
        }
        if (needsDocumentFile(file, context)) {
            DocumentFile document = getDocumentFile(file, file.isDirectory(), context);
            if (document != null && document.delete()) {
                FileUtils.updateMediaStore(context, file.getAbsolutePath());
                return true;
            }
        }
        return !file.exists();
    }

    /** Renames within the same folder; true on success. */
    public static boolean renameFile(File source, File target, Context context) {
        if (source.renameTo(target)) {
            return true;
        }
        if (needsDocumentFile(source, context)) {
            DocumentFile document = getDocumentFile(source, source.isDirectory(), context);
            return document != null && document.renameTo(target.getName());
        }
        return false;
    }

    /**
     * Copies a file or a whole folder to target (an existing target file is overwritten), then,
     * when move is set, deletes the source. A move first tries a plain rename. The media store
     * is told about both paths. True when everything was copied.
     */
    public static boolean transferFile(File source, File target, Context context, boolean move) {
        if (!source.exists()) {
            return false;
        }
        String sourcePath = source.getAbsolutePath();
        if (move && !target.exists() && source.renameTo(target)) {
            FileUtils.updateMediaStore(context, sourcePath);
            FileUtils.updateMediaStore(context, target.getAbsolutePath());
            return true;
        }
        boolean ok = copy(source, target, context);
        if (ok && move) {
            ok = deleteFile(source, context);
        }
        if (move) {
            FileUtils.updateMediaStore(context, sourcePath);
        }
        FileUtils.updateMediaStore(context, target.getAbsolutePath());
        return ok;
    }

    private static boolean copy(File source, File target, Context context) {
        if (source.isDirectory()) {
            if (target.getAbsolutePath().startsWith(source.getAbsolutePath() + File.separator)) {
                // a folder cannot be copied into itself
                return false;
            }
            if (!createDirectory(target, context)) {
                return false;
            }
            boolean ok = true;
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok &= copy(child, new File(target, child.getName()), context);
                }
            }
            return ok;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            if (needsDocumentFile(target, context) && !isDirectlyWritable(target.getParentFile())) {
                DocumentFile document = getDocumentFile(target, false, context);
                if (document == null) {
                    return false;
                }
                out = context.getContentResolver().openOutputStream(document.getUri());
            } else {
                out = new java.io.FileOutputStream(target);
            }
            if (out == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            target.setLastModified(source.lastModified());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
