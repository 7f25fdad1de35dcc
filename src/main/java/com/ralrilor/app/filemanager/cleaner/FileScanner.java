package com.ralrilor.app.filemanager.cleaner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.ralrilor.app.filemanager.cleaner.core.ApkInfo;
import com.ralrilor.app.filemanager.cleaner.core.CacheInfo2;
import com.ralrilor.app.filemanager.cleaner.core.FileCleaner;
import com.ralrilor.app.filemanager.prefs.MediaStoreHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Multi-threaded scan of one directory tree that sorts file sizes into categories and collects
 * apks, large files and cache files.
 */
public class FileScanner
{
  private static int STATUS_INSTALLED = 0;
  private static int STATUS_NOT_INSTALLED = 1;
  private static int STATUS_UPDATABLE = 2;
  private long apkSpace;
  private ArrayList<ApkInfo> apkInfos = new ArrayList();
  private long cacheSpace;
  private ArrayList<CacheInfo2> cacheFiles = new ArrayList();
  private Context context;
  private long docSpace;
  private Handler handler;
  private long imageSpace;
  private long audioSpace;
  private long videoSpace;
  private long largeFileSpace;
  private ArrayList<FileCleaner> largeFiles = new ArrayList();
  private final Queue pendingFiles = new ConcurrentLinkedQueue();
  private long scannedBytes;
  private long totalSpace;
  private long usedSpace;
  // one slot per worker: -1 while running, the worker's file count once finished
  int[] workerStates;
  private long extraSpace = 0L;
  
  public FileScanner(Context paramContext, Handler paramHandler, int paramInt)
  {
    this.context = paramContext;
    this.workerStates = new int[paramInt];
    this.handler = paramHandler;
  }
  
  private int getInstallStatus(PackageManager paramPackageManager, String paramString, int paramInt)
  {
    Iterator localIterator = paramPackageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES).iterator();
    while (localIterator.hasNext())
    {
      PackageInfo localPackageInfo = (PackageInfo)localIterator.next();
      String str = localPackageInfo.packageName;
      int i = localPackageInfo.versionCode;
      // Exact match on the package name. An archive older than the installed version matches
      // neither branch, and the search goes on.
      if (paramString.equals(str))
      {
        if (paramInt == i)
        {
          Log.i("test", "已经安装，不用更新，可以卸载该应用");
          return STATUS_INSTALLED;
        }
        if (paramInt > i)
        {
          Log.i("test", "已经安装，有更新");
          return STATUS_UPDATABLE;
        }
      }
    }
    Log.i("test", "未安装该应用，可以安装");
    return STATUS_NOT_INSTALLED;
  }
  
  private void addApkInfo(File paramFile)
  {
    ApkInfo localApkInfo = new ApkInfo();
    String absolutePath = paramFile.getAbsolutePath();
    PackageManager localPackageManager = this.context.getPackageManager();
    PackageInfo localPackageInfo = localPackageManager.getPackageArchiveInfo(absolutePath, PackageManager.GET_ACTIVITIES);
    // Archives the package manager can't parse are skipped and not added to apkSpace.
    if (localPackageInfo != null)
    {
      ApplicationInfo localApplicationInfo = localPackageInfo.applicationInfo;
      // Pointing both source dirs at the archive lets getApplicationLabel read the label from it.
      localApplicationInfo.sourceDir = absolutePath;
      localApplicationInfo.publicSourceDir = absolutePath;
      String packageName = localPackageInfo.packageName;
      localApkInfo.setPackageName(packageName);
      localApkInfo.setFilePath(paramFile.getAbsolutePath());
      localApkInfo.setVersionName(localPackageInfo.versionName);
      int i = localPackageInfo.versionCode;
      localApkInfo.setVersionCode(i);
      localApkInfo.setInstallStatus(getInstallStatus(localPackageManager, packageName, i));
      localApkInfo.setAppName(localPackageManager.getApplicationLabel(localApplicationInfo).toString());
      localApkInfo.setFileSize(paramFile.length());
      localApkInfo.setFileName(paramFile.getName());
      synchronized (this) {
        this.apkInfos.add(localApkInfo);
        this.apkSpace += paramFile.length();
      }
    }
  }
  
  private void addCacheFile(File paramFile)
  {
    CacheInfo2 localCacheInfo2 = new CacheInfo2();
    localCacheInfo2.setFileName(paramFile.getName());
    localCacheInfo2.setFilePath(paramFile.getAbsolutePath());
    // Only regular files reach here, so this is one file's size, not a folder total.
    localCacheInfo2.setFileSize(paramFile.length());
    localCacheInfo2.setChecked(false);
    // 14 is the length of "/Android/data/"
    String packageName = localCacheInfo2.getFilePath().substring(localCacheInfo2.getFilePath().indexOf("/Android/data/") + 14, localCacheInfo2.getFilePath().indexOf("/cache"));
    localCacheInfo2.setPackageName(packageName);
    synchronized (this) {
      this.cacheFiles.add(localCacheInfo2);
      this.cacheSpace += paramFile.length();
    }
  }
  
  private void addLargeFile(File paramFile)
  {
    FileCleaner localFileCleaner = new FileCleaner();
    localFileCleaner.setFileName(paramFile.getName());
    localFileCleaner.setFilePath(paramFile.getAbsolutePath());
    localFileCleaner.setFileSize(paramFile.length());
    localFileCleaner.setChecked(false);
    synchronized (this) {
      this.largeFiles.add(localFileCleaner);
      this.largeFileSpace += paramFile.length();
    }
  }
  
  private boolean isApk(File paramFile)
  {
    return paramFile.getAbsolutePath().endsWith(".apk");
  }
  
  private boolean isAudioMime(String paramString)
  {
    return paramString.startsWith("audio");
  }
  
  private boolean isCacheFile(File paramFile)
  {
    // Needs a dotted package of word characters and at least one character after "/cache", e.g.
    // "/sdcard/Android/data/com.a.b/cache/f".
    return paramFile.getAbsolutePath().matches(".*/Android/data/(\\w+\\.)+\\w+/cache.+");
  }
  
  private boolean isImageMime(String paramString)
  {
    return paramString.startsWith("image");
  }
  
  private boolean isLargeFile(File paramFile)
  {
    // Strictly over 10,000,000 bytes.
    return paramFile.length() > 10000000L;
  }
  
  private boolean isTextMime(String paramString)
  {
    return paramString.startsWith("text");
  }
  
  private boolean isVideoMime(String paramString)
  {
    return paramString.startsWith("video");
  }
  
  public long getApkSpace()
  {
    return this.apkSpace;
  }
  
  public long getAudioSpace()
  {
    return this.audioSpace;
  }
  
  public long getDocSpace()
  {
    return this.docSpace;
  }
  
  public long getImageSpace()
  {
    return this.imageSpace;
  }
  
  public long getOtherSpace()
  {
    // Used space not in the five categories, including cache, other types and space the scan never
    // reached. Large and cache files aren't subtracted because they overlap the categories.
    return this.usedSpace - this.apkSpace - this.imageSpace - this.docSpace - this.audioSpace - this.videoSpace;
  }
  
  public long getScannedBytes()
  {
    return this.scannedBytes;
  }
  
  public long getTotalSpace()
  {
    return this.totalSpace;
  }
  
  public long getUsedSpace()
  {
    return this.usedSpace;
  }
  
  public long getVideoSpace()
  {
    return this.videoSpace;
  }
  
  public void reset()
  {
    // -1 marks a worker as running; the monitor thread waits until no slot holds -1.
    for (int i = 0; i < this.workerStates.length; i++) {
      this.workerStates[i] = -1;
    }
    this.apkSpace = 0L;
    this.cacheSpace = 0L;
    this.largeFileSpace = 0L;
    this.totalSpace = 0L;
    this.usedSpace = 0L;
    this.imageSpace = 0L;
    this.audioSpace = 0L;
    this.videoSpace = 0L;
    this.docSpace = 0L;
    this.extraSpace = 0L;
    this.scannedBytes = 0L;
    this.pendingFiles.clear();
    this.apkInfos.clear();
    this.largeFiles.clear();
    this.cacheFiles.clear();
  }
  
  public void scan(String paramString)
  {
    reset();
    final long startTime = System.currentTimeMillis();
    File rootFile = new File(paramString);
    this.totalSpace = rootFile.getTotalSpace();
    this.usedSpace = (this.totalSpace - rootFile.getFreeSpace());
    // The root must be queued before the workers start, since a worker stops as soon as it sees
    // the queue empty.
    this.pendingFiles.add(rootFile);
    for (int i = 0; i < this.workerStates.length; i++)
    {
      ScanWorker localScanWorker = new ScanWorker(i, this);
      new Thread(localScanWorker).start();
    }
    // waits until every worker has reported back, then tells the handler the scan is complete
    new Thread(new Runnable()
    {
      public void run()
      {
        int pending = 1;
        while (pending != 0)
        {
          int k = 0;
          // Stops at the first slot still -1; reaching the end means all workers finished.
          synchronized (FileScanner.this) {
            while ((k < FileScanner.this.workerStates.length) && (FileScanner.this.workerStates[k] != -1)) {
              k++;
            }
          }
          pending = k < FileScanner.this.workerStates.length ? 1 : 0;
          try
          {
            // Polls every 10 ms.
            Thread.sleep(10L);
          }
          catch (InterruptedException localInterruptedException)
          {
            localInterruptedException.printStackTrace();
          }
        }
        long l = System.currentTimeMillis() - startTime;
        FileScanner.this.handler.sendEmptyMessage(1);
        Log.d("TTTAO", "total time (ms) : " + l);
      }
    }).start();
  }
  
  public synchronized void setWorkerState(int paramInt1, int paramInt2)
  {
    // A finished worker with zero files stores 0, which still differs from -1.
    this.workerStates[paramInt1] = paramInt2;
  }
  
  class ScanWorker
    implements Runnable
  {
    public int fileCount = 0;
    public FileScanner scanner;
    private int workerIndex;
    
    public ScanWorker(int paramInt, FileScanner paramFileScanner)
    {
      this.workerIndex = paramInt;
      this.scanner = paramFileScanner;
    }
    
    private void processFile(File paramFile)
    {
      paramFile.getName();
      long l = paramFile.length();
      String str = MediaStoreHelper.getMimeType(paramFile.getName());
      // Categories are exclusive and tried in this order, by the MIME type of the name; apk
      // applies only if none matched. The large and cache checks are independent, so one file can
      // count in several lists.
      if (FileScanner.this.isImageMime(str)) {
        synchronized (FileScanner.this) {
          FileScanner.this.imageSpace = l + FileScanner.this.imageSpace;
        }
      } else if (FileScanner.this.isAudioMime(str)) {
        synchronized (FileScanner.this) {
          FileScanner.this.audioSpace = l + FileScanner.this.audioSpace;
        }
      } else if (FileScanner.this.isVideoMime(str)) {
        synchronized (FileScanner.this) {
          FileScanner.this.videoSpace = l + FileScanner.this.videoSpace;
        }
      } else if (FileScanner.this.isTextMime(str)) {
        synchronized (FileScanner.this) {
          FileScanner.this.docSpace = l + FileScanner.this.docSpace;
        }
      } else if (FileScanner.this.isApk(paramFile)) {
        FileScanner.this.addApkInfo(paramFile);
      }
      if (FileScanner.this.isLargeFile(paramFile)) {
        FileScanner.this.addLargeFile(paramFile);
      }
      if (FileScanner.this.isCacheFile(paramFile)) {
        FileScanner.this.addCacheFile(paramFile);
      }
      this.fileCount += 1;
      synchronized (FileScanner.this) {
        FileScanner.this.scannedBytes = FileScanner.this.scannedBytes + paramFile.length();
      }
      // One progress message per file; scannedBytes drives the percentage.
      FileScanner.this.handler.sendEmptyMessage(2);
    }
    
    public void run()
    {
      while (!this.scanner.pendingFiles.isEmpty())
      {
        try
        {
          // Another worker may empty the queue after the isEmpty check; remove() then throws
          // NoSuchElementException, caught below.
          File localFile = (File)this.scanner.pendingFiles.remove();
          if (localFile.exists())
          {
            if (!localFile.isDirectory())
            {
              processFile(localFile);
            }
            else
            {
              // listFiles returns null for unreadable directories, which are skipped.
              File[] children = localFile.listFiles();
              if (children != null) {
                for (int i = 0; i < children.length; i++) {
                  this.scanner.pendingFiles.add(children[i]);
                }
              }
            }
          }
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
        try
        {
          Thread.sleep(1L);
        }
        catch (InterruptedException localInterruptedException)
        {
          localInterruptedException.printStackTrace();
        }
      }
      // Publishing the count is what releases the monitor thread.
      this.scanner.setWorkerState(this.workerIndex, this.fileCount);
      System.out.println("total of files : " + this.fileCount);
    }
  }
}
