/*
 * Handles the repeating alarm by checking free space on external storage and posting a low-space
 * notification. It does nothing when the lowSpaceNtf preference is off. The last free fraction it
 * notified about is stored, so a new notice waits until free space drops further.
 */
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

public class ShowNotificationReceiver
    extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    Log.d("TTTAO", "ShowNotificationReceiver...");
    if (!SharedPrefs.getBoolean(context, "lowSpaceNtf", true)) {
      return;
    }
    File storageDir = Environment.getExternalStorageDirectory();
    double free = storageDir.getFreeSpace();
    double total = storageDir.getTotalSpace();
    // fraction of external storage that is still free
    double freeFraction = free / total;
    if (!(freeFraction > 0.3D))
    {
      // Free space must be at least 0.05 below the last notified fraction, which defaults to 1.0.
      // With 0.25 stored, 0.22 stays silent, while 0.19 notifies and stores 0.19.
      if (!(freeFraction > SharedPrefs.getFloat(context, "pre_key_last_push_percent", 1.0F) - 0.05D))
      {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The message shows the used share, cut to a whole number, so a free fraction of 0.19
        // gives "81%".
        builder.setContentTitle(context.getString(R.string.push_analysis_title)).setContentIntent(pendingIntent).setAutoCancel(true).setContentText(String.format(context.getString(R.string.push_analysis_message),new Object[] { (int)((1.0D - freeFraction) * 100.0D) + "%" })).setLargeIcon(largeIcon).setSmallIcon(R.mipmap.ic_launcher);
        ((NotificationManager)context.getSystemService("notification")).notify(2, builder.build());
        SharedPrefs.setFloat(context, "pre_key_last_push_percent", (float)freeFraction);
      }
    }
    else if (freeFraction > 0.5D) {
      // Above half free, the stored value goes back to 1.0, so the next drop to 0.3 or below
      // notifies at once. Between 0.3 and 0.5, nothing is stored.
      SharedPrefs.setFloat(context, "pre_key_last_push_percent", 1.0F);
    }
  }
}
