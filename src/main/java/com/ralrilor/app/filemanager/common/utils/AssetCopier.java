/*
 * Copies a file or folder from the app's assets into a target directory on a background thread,
 * then reports the result on the main thread. copyAssetsAsync starts a thread that locks on the
 * class, sets the shared copySucceeded flag and runs copyAssets. copyAssets walks the asset
 * listing, recurses into folders and hands each file stream to copyStreamViaTemp, which writes it
 * to a cache temp file and then moves it with FileOperationUtils.transferFile. Any failed step
 * clears the flag, and the thread then posts message 1 or 0 to a main-looper handler that calls
 * the listener.
 */
package com.ralrilor.app.filemanager.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ralrilor.app.filemanager.DApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 将资产目录下的文件（包括文件和文件夹）复制到指定目录
 */

public class AssetCopier {
    private static AssetCopier instance;
    /**
     * This flag is shared by every copy and thread; each background copy sets it first and a failed
     * step clears it. The background thread reads it after copyAssets returns to choose which
     * message to send.
     */
    private static boolean copySucceeded;
    private static final String separator = File.separator;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread. The listener is read
     * only when a message is handled, so one set just after copyAssetsAsync still receives the
     * result, while a null listener drops it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (listener != null) {
                if (message.what == 1) {
                    listener.onCopySuccess();
                }
                if (message.what == 0) {
                    listener.onCopyFailure();
                }
            }
        }
    };
    private CopyListener listener;

    public static AssetCopier getInstance() {
        if (instance == null) {
            instance = new AssetCopier();
        }

        return instance;
    }

    /**
     * Copies in 8192-byte chunks and always closes both streams. I/O errors are logged and the
     * partial file is deleted.
     */
    public static void copyStreamToFile(InputStream inputStream, File outFile) {
        OutputStream output = null;
        try {
            output = new FileOutputStream(outFile);
            byte[] buffer = new byte[8192];
            int bytesRead;

            // read may return fewer than 8192 bytes, so only bytesRead bytes are written each
            // pass, until -1 marks end of stream.
            while ((bytesRead = inputStream.read(buffer, 0, 8192)) != -1) {
                output.write(buffer, 0, bytesRead);
            }

            // These closes run only on the success path; the finally block closes both streams
            // again for the cases where an exception skipped them.
            output.close();
            inputStream.close();
        } catch (FileNotFoundException e) {
            // Here the output file could not be opened, so no temp file is created, and
            // copyStreamViaTemp detects this through tempFile.exists().
            e.printStackTrace();
        } catch (IOException e) {
            outFile.delete();
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * An existing target counts as success and closes the stream unread. Otherwise the data goes
     * first to a temp file, then FileOperationUtils.transferFile writes it to the target. Only a
     * failed copy changes copySucceeded, clearing it, and the temp file is deleted either way.
     */
    public static void copyStreamViaTemp(String targetDir, String targetFileName, InputStream inputStream, Context context) {
        // copyAssets strips one trailing separator from the target root before calling here, so
        // the concatenation does not produce a doubled separator.
        File targetFile = new File(targetDir + separator + targetFileName);
        Log.i("path",targetFile.getAbsolutePath());
        Log.i("path",targetFile.getPath());

        try {
            if (!targetFile.exists()) {
                // The temp file lives under the app cache directory in a "temp" folder, created on
                // first use, and carries the target file's name.
                File temDir = new File(context.getCacheDir(), "temp");
                if (!temDir.exists()) {
                    temDir.mkdirs();
                }

                File tempFile = new File(temDir, targetFileName);
                copyStreamToFile(inputStream, tempFile);
                // Failure here means either that copyStreamToFile left no temp file, because it
                // could not open it or deleted it after an IOException, or that transferFile
                // returned false.
                if (!(tempFile.exists() && FileOperationUtils.transferFile(tempFile, targetFile, context, false))) {
                    copySucceeded = false;
                }

                if (tempFile.exists()) {
                    tempFile.delete();
                }
            } else {
                inputStream.close();
            }
        } catch (Exception e) {
            copySucceeded = false;
            e.printStackTrace();
        }

    }

    /**
     * Returns this so setListener can be chained. Locking on AssetCopier.class makes concurrent
     * calls run one at a time, so each run's success flag is not mixed with another's. The asset
     * folder name and target file name are passed to copyAssets as its assetRootFolder and
     * topLayerFolderNameInChinese.
     */
    public AssetCopier copyAssetsAsync(final Context context, final String assetFolderName, final String targetFolderPath, final String targetFileName) {
        (new Thread(new Runnable() {
            public void run() {
                synchronized (AssetCopier.class) {
                    // Reset at the start of every run, because an earlier run may have left the
                    // flag cleared.
                    AssetCopier.copySucceeded = true;
                    AssetCopier.this.copyAssets(context, assetFolderName, targetFolderPath, targetFileName);
                    if (AssetCopier.copySucceeded) {
                        AssetCopier.this.handler.obtainMessage(1).sendToTarget();
                    } else {
                        AssetCopier.this.handler.obtainMessage(0).sendToTarget();
                    }
                }

            }
        })).start();
        return this;
    }

    public void setListener(CopyListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when the target root is empty. An asset root that is empty or equal to the
     * separator means the assets root, and a trailing separator is stripped from both paths.
     * Example: copying "docs" to "/sdcard/A" with name "B", where docs holds a.txt and img/x.png,
     * gives /sdcard/A/a.txt and /sdcard/A/B/x.png.
     */
    public void copyAssets(Context context, String assetRootFolder, String targetRootFolderPath, String topLayerFolderNameInChinese) {
        String assetSubFilePath = "";
        String targetParentDirPath;
        if (!TextUtils.isEmpty(targetRootFolderPath)) {
            if (targetRootFolderPath.endsWith(separator)) {
                targetRootFolderPath = targetRootFolderPath.substring(0, targetRootFolderPath.length() - 1);
            }

            targetParentDirPath = targetRootFolderPath;
            if (TextUtils.isEmpty(assetRootFolder) || assetRootFolder.equals(separator)) {
                assetRootFolder = "";
            } else if (assetRootFolder.endsWith(separator)) {
                assetRootFolder = assetRootFolder.substring(0, assetRootFolder.length() - 1);
            }

            AssetManager assetManager = context.getAssets();

            try {
                File rootDirFile = new File(targetRootFolderPath);
                if (!rootDirFile.exists()) {
                    FileOperationUtils.createDirectory(rootDirFile, context);
                }

                String[] subAssetFolders = assetManager.list(assetRootFolder);
                if (subAssetFolders.length > 0) {
                    for (String subFile : subAssetFolders) {
                        if (!TextUtils.isEmpty(assetRootFolder)) {
                            assetSubFilePath = assetRootFolder + separator + subFile;
                        }

                        String[] temList = assetManager.list(assetSubFilePath);
                        // An entry counts as a folder only if listing it returns children, so an
                        // empty asset folder takes the file branch. A subfolder's contents go
                        // under the top-layer name, not under the subfolder's own name.
                        if (!TextUtils.isEmpty(assetSubFilePath) && temList.length > 0) {
                            this.copyAssets(context, assetSubFilePath, targetParentDirPath + separator + topLayerFolderNameInChinese, topLayerFolderNameInChinese);
                        } else {
                            // Each file of a listed folder keeps its asset name in
                            // targetRootFolderPath.
                            InputStream inputStream = assetManager.open(assetSubFilePath);
                            copyStreamViaTemp(targetRootFolderPath, subFile, inputStream, context);
                        }
                    }
                } else {
                    // An empty listing means the asset root itself is a single file, which is
                    // saved under the top-layer name in the target root.
                    InputStream inputStream = assetManager.open(assetRootFolder);
                    copyStreamViaTemp(targetRootFolderPath, topLayerFolderNameInChinese, inputStream, context);
                }
                // The variable is reused to hold the target path of the top-layer name, which is
                // where recursed folder contents were written, before the media store is told
                // about it.
                assetSubFilePath = targetRootFolderPath + separator + topLayerFolderNameInChinese;
                FileUtils.updateMediaStore(DApp.getInstance(), assetSubFilePath);
            } catch (IOException e) {
                // IOExceptions from listing, opening or creating the root are caught here;
                // exceptions inside copyStreamViaTemp are caught there.
                copySucceeded = false;
                e.printStackTrace();
            }

        }
    }

    public interface CopyListener {
        void onCopySuccess();

        void onCopyFailure();
    }
}
