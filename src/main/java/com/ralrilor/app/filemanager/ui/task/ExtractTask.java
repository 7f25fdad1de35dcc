package com.ralrilor.app.filemanager.ui.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.common.utils.ZipExtractor;
import com.ralrilor.app.filemanager.misc.AppExecutors;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.ui.activity.ComnActivity;
import com.ralrilor.app.filemanager.ui.provider.UnZipProvider;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Extracts an archive into a folder (ZipExtractor) and records it in UnZipProvider, or, without a
 * target folder, marks the archive's record as opened. Either way it ends by posting
 * CacheKey(extractKey, archive path), so lists redraw the archive's "unzipped" mark.
 */
public class ExtractTask extends AppExecutors<Void, Void, Boolean> {
    /** Key of the CacheKey event posted when a task ends. */
    public static String extractKey = ExtractTask.class.getName();
    /** False while an extraction runs; DocumentActivity keeps its screen open meanwhile. */
    public static boolean extractFinished = true;

    private final WeakReference<ComnActivity> activityRef;
    private final Context context;
    private final String archivePath;
    private final String targetPath;
    private final boolean flag;

    /** Marks the record of an extracted archive as opened (opened false clears the mark). */
    public ExtractTask(ComnActivity activity, String archivePath, boolean opened) {
        this(activity, archivePath, null, opened);
    }

    /** Extracts into targetPath; finishHost closes the screen that chose the folder on success. */
    public ExtractTask(ComnActivity activity, String archivePath, String targetPath, boolean finishHost) {
        this.activityRef = new WeakReference<>(activity);
        this.context = activity.getApplicationContext();
        this.archivePath = archivePath;
        this.targetPath = targetPath;
        this.flag = finishHost;
    }

    @Override
    protected void onPreExecute() {
        if (targetPath != null) {
            extractFinished = false;
            ComnActivity activity = activityRef.get();
            if (activity != null) activity.showLoading();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ContentResolver resolver = context.getContentResolver();
        String[] where = {archivePath};
        if (targetPath == null) {
            ContentValues values = new ContentValues();
            values.put("isOpened", flag ? "1" : "");
            return resolver.update(UnZipProvider.getContentUri(), values, "filePath=?", where) > 0;
        }
        File archive = new File(archivePath);
        if (!ZipExtractor.getInstance().unzip(archivePath, targetPath)) {
            return false;
        }
        resolver.delete(UnZipProvider.getContentUri(), "filePath=?", where);
        ContentValues values = new ContentValues();
        values.put("fileName", archive.getName());
        // UnzipTask matches the record by path and current length.
        values.put("fileSize", String.valueOf(archive.length()));
        values.put("filePath", archive.getPath());
        values.put("unZipPath", targetPath);
        values.put("isOpened", "");
        values.put("lastModified", System.currentTimeMillis());
        resolver.insert(UnZipProvider.getContentUri(), values);
        FileUtils.updateMediaStore(context, targetPath);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        ComnActivity activity = activityRef.get();
        if (targetPath != null) {
            extractFinished = true;
            ToastUtils.showShort(success ? R.string.unzip_success : R.string.unzip_failed);
            if (activity != null) {
                activity.hideLoading();
                if (success && flag) activity.finish();
            }
        }
        EventBus.getDefault().post(new CacheKey(extractKey, archivePath));
    }
}
