package com.ralrilor.app.filemanager.ui.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.cleaner.DuplicateFinder;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileOperationUtils;
import com.ralrilor.app.filemanager.common.utils.FileScanner;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.FileInfo;
import com.ralrilor.app.filemanager.prefs.SharedPrefs;
import com.ralrilor.app.filemanager.ui.fragment.FileCleanFragment;
import com.ralrilor.app.filemanager.ui.service.analysis.CategoryScanner;
import com.ralrilor.app.filemanager.ui.service.analysis.CleanGroup;
import com.ralrilor.app.filemanager.ui.service.analysis.CleanItem;
import com.ralrilor.app.filemanager.ui.service.analysis.FileGroup;
import com.ralrilor.app.filemanager.ui.service.analysis.LineScanner;
import com.ralrilor.app.filemanager.ui.service.analysis.ScannedFile;
import com.ralrilor.app.filemanager.ui.service.analysis.SystemCacheScanner;
import com.ralrilor.app.filemanager.ui.service.analysis.WeChatScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs eight file scans in parallel when an intent arrives, stores each result list on DApp and
 * its byte total in SharedPrefs, and posts a scan-finish event per task. The static and instance
 * natives are backed by the "scan" library loaded below.
 */
public class NativeScanService extends IntentService {
    public static native void addAPKFileSize(long j);

    public static native void addCacheFileSize(long j);

    public static native void addLargeFileSize(long j);

    public static native String deleteFiles(String str);

    public static native String getConfigData(AssetManager assetManager, int i, int i2);

    public static native String getConfigLine(AssetManager assetManager);

    public static native String getFileSize(String str);

    public static native String getStoreKey(String str);

    public static native Map pullFiles(String str, List list);

    public static native Map pushFiles(String str, List list);

    public static native Map viewFiles(String str, List list, String str2);

    public native long getApkSize();

    public native String getScanPath();

    public native void setDefaultAPKFileSize(long j);

    public native void setDefaultCacheFileSize(long j);

    public native void setDefaultLargeFileSize(long j);

    public native void stopAPKScan();

    public native void stopCacheScan();

    public native void stopLargeScan();

    public native List subGetAPKFiles(String str);

    public native List subGetCacheFiles(String str);

    public native List subGetLargeFiles(String str);

    public NativeScanService() {
        super("native_scan");
    }

    /**
     * The queue is unbounded, so the pool never grows past its 10 core threads. That is enough for
     * all eight ScanTasks to run at once instead of waiting in the queue.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2, TimeUnit.SECONDS, new LinkedBlockingDeque());

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 a background service has to run in the foreground. A bare Notification is
        // enough to call startForeground with id 111.
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(111, new Notification());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the native large/APK/cache scans and FileScanner get a stop call here. The
        // duplicate, system-cache and chat-app scans run until they return.
        stopAllScans();
    }

    @SuppressLint({"StaticFieldLeak"})
    private class ScanTask extends AsyncTask {
        private DApp app = DApp.getInstance();
        private Context context;
        private CountDownLatch latch;
        private List<DocumentInfo> results;
        private String taskName;

        public ScanTask(String name, Context mContext, CountDownLatch mLatch) {
            this.taskName = name;
            this.context = mContext;
            this.latch = mLatch;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Every task sets all eight flags, not just its own. isScanning therefore stays true
            // until each task has cleared its own flag in publishResult.
            NativeScanService.this.systemCacheRunning = true;
            NativeScanService.this.largeRunning = true;
            NativeScanService.this.apkRunning = true;
            NativeScanService.this.duplicateRunning = true;
            NativeScanService.this.cacheRunning = true;
            NativeScanService.this.wechatRunning = true;
            NativeScanService.this.whatsAppRunning = true;
            NativeScanService.this.lineRunning = true;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return runScan((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object obj) {
            publishResult((List) obj);
        }

        protected void publishResult(List<DocumentInfo> results2) {
            super.onPostExecute(results2);
            // A null result counts as 0 bytes. The prefs below then record 0 rather than keeping
            // an older total.
            long totalSize = 0;
            if (results2 != null) {
                for (DocumentInfo info : results2) {
                    totalSize += info.size;
                }
            }
            // The task-to-field pairing below is what readers of DApp depend on; the field names
            // do not follow the task names. Each case counts the latch down once, so eight
            // finished tasks release onHandleIntent.
            switch (this.taskName) {
                case "systemCacheFiles":
                    this.app.encryptedFiles = results2;
                    this.latch.countDown();
                    NativeScanService.this.systemCacheRunning = false;
                    break;
                case "largeFiles":
                    this.app.imageFiles = results2;
                    SharedPrefs.setLong(this.context, "pre_key_large_file_space", Long.valueOf(totalSize));
                    this.latch.countDown();
                    NativeScanService.this.largeRunning = false;
                    break;
                case "apkFiles":
                    this.app.audioFiles = results2;
                    // The APK total comes from the native counter, not from summing the listed
                    // sizes.
                    SharedPrefs.setLong(this.context, "pre_key_apk_space", Long.valueOf(NativeScanService.this.getApkSize()));
                    this.latch.countDown();
                    NativeScanService.this.apkRunning = false;
                    break;
                case "duplicateFiles":
                    this.app.archiveFiles = results2;
                    SharedPrefs.setLong(this.context, "pre_key_repeat_space", Long.valueOf(totalSize));
                    this.latch.countDown();
                    NativeScanService.this.duplicateRunning = false;
                    break;
                case "cacheFiles":
                    this.app.videoFiles = results2;
                    SharedPrefs.setLong(this.context, "pre_key_cache_space", Long.valueOf(totalSize));
                    this.latch.countDown();
                    NativeScanService.this.cacheRunning = false;
                    break;
                case "wechatAppFiles":
                    this.app.apkFiles = results2;
                    this.latch.countDown();
                    NativeScanService.this.wechatRunning = false;
                    break;
                case "whatsAppFiles":
                    this.app.documentFiles = results2;
                    this.latch.countDown();
                    NativeScanService.this.whatsAppRunning = false;
                    break;
                case "lineAppFiles":
                    this.app.recentFiles = results2;
                    this.latch.countDown();
                    NativeScanService.this.lineRunning = false;
                    break;
                // An unknown task name does not count the latch down, so onHandleIntent would wait
                // forever.
                default:
                    break;
            }
            // This is posted for every task, including an unknown name, after the DApp field and
            // flag are set.
            org.greenrobot.eventbus.EventBus.getDefault().post(new CacheKey(FileCleanFragment.scanFinishEvent, this.taskName));
        }

        protected List<DocumentInfo> runScan(String... strings) {
            switch (this.taskName) {
                case "systemCacheFiles":
                    // System cache entries are returned without passing through filterWritable.
                    this.results = NativeScanService.this.getSystemCacheFiles();
                    break;
                case "largeFiles":
                    this.results = FileHelper.toDocumentInfos(NativeScanService.this.getLargeFiles());
                    NativeScanService.this.filterWritable(this.results);
                    break;
                case "apkFiles":
                    this.results = FileHelper.toDocumentInfos(NativeScanService.this.getApkFiles());
                    NativeScanService.this.filterWritable(this.results);
                    break;
                case "duplicateFiles":
                    this.results = FileHelper.toDocumentInfos(DuplicateFinder.getInstance().flattenGroups(NativeScanService.this.getDuplicateFiles()));
                    NativeScanService.this.filterWritable(this.results);
                    break;
                case "cacheFiles":
                    this.results = FileHelper.toDocumentInfos(NativeScanService.this.getCacheFiles());
                    NativeScanService.this.filterWritable(this.results);
                    break;
                case "wechatAppFiles":
                    this.results = NativeScanService.this.scanAppFiles("com.tencent.mm");
                    NativeScanService.this.filterWritable(this.results);
                    break;
                case "whatsAppFiles":
                    this.results = NativeScanService.this.scanAppFiles("com.whatsapp");
                    NativeScanService.this.filterWritable(this.results);
                    break;
                case "lineAppFiles":
                    this.results = NativeScanService.this.scanAppFiles("jp.naver.line.android");
                    NativeScanService.this.filterWritable(this.results);
                    break;
                default:
                    break;
            }
            return this.results;
        }
    }

    /**
     * Returns a new list holding only entries with a non-empty path that exists and is writable,
     * either by File.canWrite or by FileOperationUtils. Those entries are also updated in place:
     * path, name, time and size are refreshed from disk, and fileType is 1 for a directory and 0
     * otherwise. A null list gives an empty list.
     */
    private List<DocumentInfo> filterWritable(List<DocumentInfo> list) {
        List<DocumentInfo> arrayList = new ArrayList<>();
        if (list != null) {
            for (DocumentInfo next : list) {
                if (!TextUtils.isEmpty(next.path)) {
                    File file2 = new File(next.path);
                    if (file2.exists() && (new File(next.path).canWrite() || FileOperationUtils.isWritable(new File(next.path), DApp.getInstance()))) {
                        next.path = file2.getPath();
                        next.displayName = file2.getName();
                        next.lastModified = file2.lastModified();
                        next.size = file2.length();
                        int i = 0;
                        if (file2.isDirectory()) {
                            i = 1;
                        }
                        next.fileType = i;
                        arrayList.add(next);
                    }
                }
            }
        }
        return arrayList;
    }

    public List<FileInfo> getLargeFiles() {
        // Resets the native large-file total before the walk so the size counts only this run.
        setDefaultLargeFileSize(0);
        FileScanner.getInstance().startScanning();
        List<FileInfo> queryLargeFiles = FileScanner.getInstance().queryLargeFiles();
        List<FileInfo> files = subGetLargeFiles(Environment.getExternalStorageDirectory().getPath());
        for (int index = 0; index < files.size(); index++) {
            FileInfo info = files.get(index);
            if (!FileScanner.getInstance().isExistingFile(info.getFileAbsolutePath())) {
                // Native hits that FileScanner does not know are dropped. Stepping index back
                // keeps the element that shifts into this slot from being skipped.
                files.remove(index);
                index--;
            }
        }
        // FileScanner's own results come first, then the surviving native hits.
        queryLargeFiles.addAll(files);
        return queryLargeFiles;
    }

    public List<FileInfo> getApkFiles() {
        setDefaultAPKFileSize(0);
        FileScanner.getInstance().startScanning();
        List<FileInfo> queryApkFiles = FileScanner.getInstance().queryApkFiles();
        List<FileInfo> subFiles = subGetAPKFiles(Environment.getExternalStorageDirectory().getPath());
        for (int index = 0; index < subFiles.size(); index++) {
            FileInfo fileInfo = subFiles.get(index);
            if (!FileScanner.getInstance().isExistingFile(fileInfo.getFileAbsolutePath())) {
                subFiles.remove(index);
                index--;
            }
        }
        queryApkFiles.addAll(subFiles);
        return queryApkFiles;
    }

    public List<FileInfo> getCacheFiles() {
        setDefaultCacheFileSize(0);
        FileScanner.getInstance().startScanning();
        List<FileInfo> queryCacheFiles = FileScanner.getInstance().queryCacheFiles();
        List<FileInfo> subFiles = subGetCacheFiles(Environment.getExternalStorageDirectory().getPath());
        for (int index = 0; index < subFiles.size(); index++) {
            FileInfo fileInfo = subFiles.get(index);
            if (!FileScanner.getInstance().isExistingFile(fileInfo.getFileAbsolutePath())) {
                subFiles.remove(index);
                index--;
            }
        }
        queryCacheFiles.addAll(subFiles);
        return queryCacheFiles;
    }

    public List<List<FileInfo>> getDuplicateFiles() {
        // Resets the running total before searching. Only files of equal size are compared as
        // candidates.
        DuplicateFinder.getInstance().setTotalSize(0);
        FileScanner.getInstance().startScanning();
        return DuplicateFinder.getInstance().findDuplicates(FileScanner.getInstance().queryFilesGroupedBySize());
    }

    public List<DocumentInfo> getSystemCacheFiles() {
        List<DocumentInfo> scanSystemCaches = SystemCacheScanner.scanSystemCaches(DApp.getInstance(), DApp.packageInfos);
        if (FileHelper.isNotEmpty(scanSystemCaches)) {
            // Expects at least three entries in fixed order: system cache, leftovers of
            // uninstalled apps, then ad trash.
            SharedPrefs.setLong(DApp.getInstance(), "pre_key_systemcache_space", Long.valueOf(scanSystemCaches.get(0).cacheContent.cacheSize));
            SharedPrefs.setLong(DApp.getInstance(), "pre_key_appuninstall_space", Long.valueOf(scanSystemCaches.get(1).cacheContent.cacheSize));
            SharedPrefs.setLong(DApp.getInstance(), "pre_key_adtrash_space", Long.valueOf(scanSystemCaches.get(2).cacheContent.cacheSize));
        }
        return scanSystemCaches;
    }

    /**
     * Returns null if the app is not installed, and an empty list if no groups are found. Either
     * way the pref for that package is rewritten, with 0 when nothing was found.
     */
    public List<DocumentInfo> scanAppFiles(String packageName) {
        List<DocumentInfo> list = null;
        long appSize = 0;
        if (AppUtils.isAppInstalled(packageName)) {
            list = new ArrayList<>();
            List<CleanGroup> groups = null;
            if ("com.tencent.mm".equals(packageName)) {
                groups = WeChatScanner.createGroups();
            } else if ("com.whatsapp".equals(packageName)) {
                groups = CategoryScanner.loadCategories();
            } else if ("jp.naver.line.android".equals(packageName)) {
                groups = LineScanner.createGroups();
            }
            if (FileHelper.isNotEmpty(groups)) {
                for (CleanGroup next : groups) {
                    if (FileHelper.isNotEmpty(next.items)) {
                        for (CleanItem next2 : next.items) {
                            // The pref total sums the item sizes, not the sizes of the listed
                            // files.
                            appSize += next2.getSize();
                            if (FileHelper.isNotEmpty(next2.getChildren())) {
                                for (FileGroup next3 : next2.getChildren()) {
                                    if (FileHelper.isNotEmpty(next3.getFiles())) {
                                        for (ScannedFile next4 : next3.getFiles()) {
                                            DocumentInfo documentInfo = new DocumentInfo();
                                            // Only the path is set here; filterWritable later
                                            // fills in name, size, time and type.
                                            documentInfo.path = next4.getPath();
                                            list.add(documentInfo);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if ("com.tencent.mm".equals(packageName)) {
            SharedPrefs.setLong(DApp.getInstance(), "pre_key_wechatapp_space", Long.valueOf(appSize));
        } else if ("com.whatsapp".equals(packageName)) {
            SharedPrefs.setLong(DApp.getInstance(), "pre_key_whatsapp_space", Long.valueOf(appSize));
        } else if ("jp.naver.line.android".equals(packageName)) {
            SharedPrefs.setLong(DApp.getInstance(), "pre_key_line_space", Long.valueOf(appSize));
        }
        return list;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // IntentService runs this on its worker thread, so blocking on the latch keeps the service
        // alive until all eight tasks have published.
        ScanTask scanTask = new ScanTask("systemCacheFiles", this, this.scanLatch);
        scanTask.executeOnExecutor(this.executor, new String[0]);
        new ScanTask("largeFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        new ScanTask("apkFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        new ScanTask("duplicateFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        new ScanTask("cacheFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        new ScanTask("wechatAppFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        new ScanTask("whatsAppFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        new ScanTask("lineAppFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        try {
            this.scanLatch.await();
        } catch (InterruptedException e) {
            // On interrupt all flags are cleared, so isScanning reports false even though tasks
            // may still be running.
            e.printStackTrace();
            this.systemCacheRunning = false;
            this.largeRunning = false;
            this.apkRunning = false;
            this.duplicateRunning = false;
            this.cacheRunning = false;
            this.wechatRunning = false;
            this.whatsAppRunning = false;
            this.lineRunning = false;
        }
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        // one count for each of the eight scan tasks
        this.scanLatch = new CountDownLatch(8);
        // super.onStart is what queues the intent for onHandleIntent. Once a full run has cleared
        // every flag, later starts are dropped and no new scan begins.
        if (isScanning()) {
            super.onStart(intent, startId);
        }
    }

    public void stopAllScans() {
        stopLargeScan();
        stopAPKScan();
        stopCacheScan();
        FileScanner.getInstance().stopScanning();
    }

    static {
        // Runs at class init, so libscan is loaded before any native method on this class is
        // called.
        System.loadLibrary("scan");
    }

    private boolean systemCacheRunning = true;
    private CountDownLatch scanLatch;
    private boolean largeRunning = true;
    private boolean apkRunning = true;
    private boolean duplicateRunning = true;
    private boolean cacheRunning = true;
    private boolean wechatRunning = true;
    private boolean whatsAppRunning = true;
    private boolean lineRunning = true;

    public boolean isScanning() {
        // True while any one of the eight scans has not published its result.
        return this.systemCacheRunning || this.largeRunning || this.apkRunning || this.duplicateRunning || this.cacheRunning || this.wechatRunning || this.whatsAppRunning || this.lineRunning;
    }
}
