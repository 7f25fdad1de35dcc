package com.ralrilor.app.filemanager.cleaner;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.prefs.SharedPrefs;

import java.io.File;

/**
 * Fired by PushService's alarm; warns when external storage runs low on free space.
 */
public class ShowNotificationReceiver
    extends BroadcastReceiver
{
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    Log.d("TTTAO", "ShowNotificationReceiver...");
    // User-controlled switch, on when never set.
    if (!SharedPrefs.getBoolean(paramContext, "lowSpaceNtf", true)) {
      return;
    }
    File localFile = Environment.getExternalStorageDirectory();
    double d1 = localFile.getFreeSpace();
    double d2 = localFile.getTotalSpace();
    // fraction of external storage that is still free
    double d3 = d1 / d2;
    if (!(d3 > 0.3D))
    {
      // Notifies only when the free fraction is at least 0.05 below the last stored one; a stored
      // 0.25 needs 0.20 or less.
      if (!(d3 > SharedPrefs.getFloat(paramContext, "pre_key_last_push_percent", 1.0F) - 0.05D))
      {
        PendingIntent localPendingIntent = PendingIntent.getBroadcast(paramContext, 0, new Intent(paramContext, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap largeIcon = BitmapFactory.decodeResource(paramContext.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(paramContext);
        // Shows the used percentage: a free fraction of 0.22 gives "78%".
        localBuilder.setContentTitle(paramContext.getString(R.string.push_analysis_title)).setContentIntent(localPendingIntent).setAutoCancel(true).setContentText(String.format(paramContext.getString(R.string.push_analysis_message),new Object[] { (int)((1.0D - d3) * 100.0D) + "%" })).setLargeIcon(largeIcon).setSmallIcon(R.mipmap.ic_launcher);
        ((NotificationManager)paramContext.getSystemService("notification")).notify(2, localBuilder.build());
        SharedPrefs.setFloat(paramContext, "pre_key_last_push_percent", (float)d3);
      }
    }
    else if (d3 > 0.5D) {
      // Above 50% free the stored level is cleared; between 30% and 50% it stays.
      SharedPrefs.setFloat(paramContext, "pre_key_last_push_percent", 1.0F);
    }
  }
}
