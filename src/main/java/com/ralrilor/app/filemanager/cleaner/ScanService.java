/*
 * Service that runs a six-worker FileScanner over external storage and passes its handler messages
 * on. Both a start command and a rebind begin a new scan. Message 2 becomes a progress percentage
 * for the callback. Message 1 saves the space totals to shared preferences and then reports
 * completion.
 */
package com.ralrilor.app.filemanager.cleaner;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralrilor.app.filemanager.prefs.SharedPrefs;

public class ScanService
    extends Service
{
  private ScanCallback callback;
  /**
   * Built without a looper argument, so it handles messages on the thread that creates the
   * service.
   */
  Handler handler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);
      if (msg.what == 2)
      {
        if (callback != null)
        {
          // Scanned bytes over used bytes, so 2.5 GB scanned out of 10 GB used gives 25.
          int percent = (int)((double)scanner.getScannedBytes() / scanner.getUsedSpace() * 100.0D);
          callback.onProgress(percent);
        }
      }
      else if (msg.what == 1)
      {
        // The totals are saved even when no callback is set.
        saveSpaceStats();
        if (callback != null) {
          callback.onComplete();
        }
      }
    }
  };
  private FileScanner scanner;
  
  /**
   * Saves each total as a long under its own key; the "other" value is worked out by getOtherSpace
   * at the moment of saving.
   */
  private void saveSpaceStats()
  {
    SharedPrefs.setLong(this, "pre_key_total_space", Long.valueOf(this.scanner.getTotalSpace()));
    SharedPrefs.setLong(this, "pre_key_used_space", Long.valueOf(this.scanner.getUsedSpace()));
    SharedPrefs.setLong(this, "pre_key_image_space", Long.valueOf(this.scanner.getImageSpace()));
    SharedPrefs.setLong(this, "pre_key_audio_space", Long.valueOf(this.scanner.getAudioSpace()));
    SharedPrefs.setLong(this, "pre_key_video_space", Long.valueOf(this.scanner.getVideoSpace()));
    SharedPrefs.setLong(this, "pre_key_doc_space", Long.valueOf(this.scanner.getDocSpace()));
    SharedPrefs.setLong(this, "pre_key_apk_space", Long.valueOf(this.scanner.getApkSpace()));
    SharedPrefs.setLong(this, "pre_key_other_space", Long.valueOf(this.scanner.getOtherSpace()));
  }
  
  @Nullable
  public IBinder onBind(Intent intent)
  {
    Log.d("TTTAO", "onBind...");
    return new LocalBinder();
  }
  
  public void onCreate()
  {
    super.onCreate();
    // The 6 is the number of worker threads.
    this.scanner = new FileScanner(this, this.handler, 6);
  }
  
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  public void onRebind(Intent intent)
  {
    Log.d("TTTAO", "onRebind...");
    String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    // Every rebind and every start command calls scan, which resets the totals of any scan still
    // running.
    this.scanner.scan(rootPath);
    super.onRebind(intent);
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    this.scanner.scan(rootPath);
    return super.onStartCommand(intent, flags, startId);
  }
  
  public class LocalBinder
      extends Binder
  {
    public LocalBinder() {}
  }
  
  public static abstract interface ScanCallback
  {
    public abstract void onComplete();
    
    public abstract void onProgress(int percent);
  }
}
