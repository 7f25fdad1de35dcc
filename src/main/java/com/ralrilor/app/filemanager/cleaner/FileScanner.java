/*
 * Walks a storage tree with several worker threads and adds up space by kind of file. scan resets
 * all totals, records the total and used space of the root's volume, puts the root on a shared
 * concurrent queue, and starts one ScanWorker per workerStates slot plus a watcher thread. Workers
 * take entries from the queue and push each directory's children back onto it. They sort plain
 * files by MIME type, APK suffix, size and cache path, adding to totals and lists while locked on
 * the scanner. Each processed file sends message 2 to the handler, and once every worker has
 * stored its file count the watcher sends message 1.
 */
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

public class FileScanner
{
  /**
   * Results of getInstallStatus: 0 when the same version is installed, 1 when the package is not
   * installed, 2 when an older version is installed.
   */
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
  /**
   * Shared queue of File entries still to visit; its concurrent type lets workers add and remove
   * without the scanner lock.
   */
  private final Queue pendingFiles = new ConcurrentLinkedQueue();
  /**
   * Bytes of all processed files, which ScanService divides by usedSpace for progress.
   */
  private long scannedBytes;
  private long totalSpace;
  private long usedSpace;
  // one slot per worker: -1 while running, the worker's file count once finished
  int[] workerStates;
  private long extraSpace = 0L;
  
  public FileScanner(Context context, Handler handler, int workerCount)
  {
    this.context = context;
    this.workerStates = new int[workerCount];
    this.handler = handler;
  }
  
  /**
   * Returns at the first entry with the same name and the same or a lower version code, e.g.
   * archive version 5 against installed 4 gives 2. If no entry matches, the result is 1.
   */
  private int getInstallStatus(PackageManager packageManager, String packageName, int versionCode)
  {
    Iterator packageIterator = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES).iterator();
    while (packageIterator.hasNext())
    {
      PackageInfo installedInfo = (PackageInfo)packageIterator.next();
      String installedPackageName = installedInfo.packageName;
      int installedVersionCode = installedInfo.versionCode;
      // Exact match on the package name. An archive older than the installed version matches
      // neither branch, and the search goes on.
      if (packageName.equals(installedPackageName))
      {
        if (versionCode == installedVersionCode)
        {
          Log.i("test", "已经安装，不用更新，可以卸载该应用");
          return STATUS_INSTALLED;
        }
        if (versionCode > installedVersionCode)
        {
          Log.i("test", "已经安装，有更新");
          return STATUS_UPDATABLE;
        }
      }
    }
    Log.i("test", "未安装该应用，可以安装");
    return STATUS_NOT_INSTALLED;
  }
  
  /**
   * Reads the archive's manifest with getPackageArchiveInfo; a file that does not parse as a
   * package is skipped and adds nothing to apkSpace.
   */
  private void addApkInfo(File file)
  {
    ApkInfo apkInfo = new ApkInfo();
    String absolutePath = file.getAbsolutePath();
    PackageManager packageManager = this.context.getPackageManager();
    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(absolutePath, PackageManager.GET_ACTIVITIES);
    if (packageInfo != null)
    {
      ApplicationInfo applicationInfo = packageInfo.applicationInfo;
      // Pointing both source dirs at the archive lets getApplicationLabel read the label from this
      // uninstalled file.
      applicationInfo.sourceDir = absolutePath;
      applicationInfo.publicSourceDir = absolutePath;
      String packageName = packageInfo.packageName;
      apkInfo.setPackageName(packageName);
      apkInfo.setFilePath(file.getAbsolutePath());
      apkInfo.setVersionName(packageInfo.versionName);
      int versionCode = packageInfo.versionCode;
      apkInfo.setVersionCode(versionCode);
      apkInfo.setInstallStatus(getInstallStatus(packageManager, packageName, versionCode));
      apkInfo.setAppName(packageManager.getApplicationLabel(applicationInfo).toString());
      apkInfo.setFileSize(file.length());
      apkInfo.setFileName(file.getName());
      // Locked on the scanner because several workers append to the same list and total.
      synchronized (this) {
        this.apkInfos.add(apkInfo);
        this.apkSpace += file.length();
      }
    }
  }
  
  private void addCacheFile(File file)
  {
    CacheInfo2 cacheInfo = new CacheInfo2();
    cacheInfo.setFileName(file.getName());
    cacheInfo.setFilePath(file.getAbsolutePath());
    cacheInfo.setFileSize(file.length());
    cacheInfo.setChecked(false);
    // 14 is the length of "/Android/data/"
    String packageName = cacheInfo.getFilePath().substring(cacheInfo.getFilePath().indexOf("/Android/data/") + 14, cacheInfo.getFilePath().indexOf("/cache"));
    cacheInfo.setPackageName(packageName);
    synchronized (this) {
      this.cacheFiles.add(cacheInfo);
      this.cacheSpace += file.length();
    }
  }
  
  private void addLargeFile(File file)
  {
    FileCleaner fileCleaner = new FileCleaner();
    fileCleaner.setFileName(file.getName());
    fileCleaner.setFilePath(file.getAbsolutePath());
    fileCleaner.setFileSize(file.length());
    fileCleaner.setChecked(false);
    synchronized (this) {
      this.largeFiles.add(fileCleaner);
      this.largeFileSpace += file.length();
    }
  }
  
  private boolean isApk(File file)
  {
    return file.getAbsolutePath().endsWith(".apk");
  }
  
  private boolean isAudioMime(String mimeType)
  {
    return mimeType.startsWith("audio");
  }
  
  private boolean isCacheFile(File file)
  {
    // ".../Android/data/com.a.b/cache/x" matches, while ".../Android/data/app/cache/x" does not,
    // because the package folder needs at least one dot.
    return file.getAbsolutePath().matches(".*/Android/data/(\\w+\\.)+\\w+/cache.+");
  }
  
  private boolean isImageMime(String mimeType)
  {
    return mimeType.startsWith("image");
  }
  
  private boolean isLargeFile(File file)
  {
    // Strictly more than 10,000,000 bytes, so a file of exactly that size does not count as large.
    return file.length() > 10000000L;
  }
  
  private boolean isTextMime(String mimeType)
  {
    return mimeType.startsWith("text");
  }
  
  private boolean isVideoMime(String mimeType)
  {
    return mimeType.startsWith("video");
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
  
  /**
   * Used space left after the five kinds, e.g. 100 GB used with APK 10, image 20, doc 5, audio 5
   * and video 30 leaves 30.
   */
  public long getOtherSpace()
  {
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
  
  /**
   * Sets every worker slot to -1 (running) and clears all totals, lists and the queue. scan calls
   * it first, so the results of any earlier scan are lost.
   */
  public void reset()
  {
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
  
  public void scan(String rootPath)
  {
    reset();
    final long startTime = System.currentTimeMillis();
    File rootFile = new File(rootPath);
    // These totals come from the volume that holds rootPath, not from the files walked.
    this.totalSpace = rootFile.getTotalSpace();
    this.usedSpace = (this.totalSpace - rootFile.getFreeSpace());
    // The root must be queued before the workers start, because a worker that finds the queue
    // empty exits at once.
    this.pendingFiles.add(rootFile);
    for (int i = 0; i < this.workerStates.length; i++)
    {
      ScanWorker worker = new ScanWorker(i, this);
      new Thread(worker).start();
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
          synchronized (FileScanner.this) {
            // Stops at the first slot still at -1; k reaching the array length means every worker
            // has reported.
            while ((k < FileScanner.this.workerStates.length) && (FileScanner.this.workerStates[k] != -1)) {
              k++;
            }
          }
          pending = k < FileScanner.this.workerStates.length ? 1 : 0;
          try
          {
            // Polls the slots every 10 ms.
            Thread.sleep(10L);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }
        long elapsed = System.currentTimeMillis() - startTime;
        // ScanService treats message 1 as the end of the scan.
        FileScanner.this.handler.sendEmptyMessage(1);
        Log.d("TTTAO", "total time (ms) : " + elapsed);
      }
    }).start();
  }
  
  /**
   * Synchronized so that the watcher, which reads the slots under the same lock, sees the stored
   * count.
   */
  public synchronized void setWorkerState(int workerIndex, int fileCount)
  {
    this.workerStates[workerIndex] = fileCount;
  }
  
  class ScanWorker
    implements Runnable
  {
    /**
     * Files this worker processed; only its own thread writes it, and setWorkerState passes it on.
     */
    public int fileCount = 0;
    public FileScanner scanner;
    private int workerIndex;
    
    public ScanWorker(int workerIndex, FileScanner scanner)
    {
      this.workerIndex = workerIndex;
      this.scanner = scanner;
    }
    
    /**
     * The four MIME kinds are tested with else-if, so a file adds to at most one of them, and the
     * APK test runs only when none matched. The large-file and cache tests are separate, so one
     * file can also appear in those lists.
     */
    private void processFile(File file)
    {
      file.getName();
      long length = file.length();
      String mimeType = MediaStoreHelper.getMimeType(file.getName());
      if (FileScanner.this.isImageMime(mimeType)) {
        synchronized (FileScanner.this) {
          FileScanner.this.imageSpace = length + FileScanner.this.imageSpace;
        }
      } else if (FileScanner.this.isAudioMime(mimeType)) {
        synchronized (FileScanner.this) {
          FileScanner.this.audioSpace = length + FileScanner.this.audioSpace;
        }
      } else if (FileScanner.this.isVideoMime(mimeType)) {
        synchronized (FileScanner.this) {
          FileScanner.this.videoSpace = length + FileScanner.this.videoSpace;
        }
      } else if (FileScanner.this.isTextMime(mimeType)) {
        synchronized (FileScanner.this) {
          FileScanner.this.docSpace = length + FileScanner.this.docSpace;
        }
      } else if (FileScanner.this.isApk(file)) {
        FileScanner.this.addApkInfo(file);
      }
      if (FileScanner.this.isLargeFile(file)) {
        FileScanner.this.addLargeFile(file);
      }
      if (FileScanner.this.isCacheFile(file)) {
        FileScanner.this.addCacheFile(file);
      }
      this.fileCount += 1;
      synchronized (FileScanner.this) {
        FileScanner.this.scannedBytes = FileScanner.this.scannedBytes + file.length();
      }
      // One progress message per file, so the handler gets as many messages as there are files.
      FileScanner.this.handler.sendEmptyMessage(2);
    }
    
    public void run()
    {
      // A worker quits as soon as it finds the queue empty.
      while (!this.scanner.pendingFiles.isEmpty())
      {
        try
        {
          // Another worker can empty the queue between the isEmpty check and this call; remove
          // then throws NoSuchElementException, and the catch below takes it.
          File file = (File)this.scanner.pendingFiles.remove();
          if (file.exists())
          {
            if (!file.isDirectory())
            {
              processFile(file);
            }
            else
            {
              // listFiles gives null for a directory it cannot read, and such a directory is
              // skipped.
              File[] children = file.listFiles();
              if (children != null) {
                for (int i = 0; i < children.length; i++) {
                  this.scanner.pendingFiles.add(children[i]);
                }
              }
            }
          }
        }
        catch (Exception e)
        {
          // A failure on one entry is printed, and the loop goes on to the next entry.
          e.printStackTrace();
        }
        try
        {
          Thread.sleep(1L);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
      // Replaces this worker's -1 with its file count, which the watcher waits for.
      this.scanner.setWorkerState(this.workerIndex, this.fileCount);
      System.out.println("total of files : " + this.fileCount);
    }
  }
}
