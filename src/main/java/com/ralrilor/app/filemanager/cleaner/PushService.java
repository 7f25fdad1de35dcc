/*
 * Service that, when created, schedules a repeating alarm which broadcasts to
 * ShowNotificationReceiver; it does not allow binding.
 */
package com.ralrilor.app.filemanager.cleaner;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;

public class PushService
    extends Service
{
  private void scheduleAlarm()
  {
    // "alarm" is the system service name for AlarmManager.
    AlarmManager alarmManager = (AlarmManager)getSystemService("alarm");
    Intent intent = new Intent(this, ShowNotificationReceiver.class);
    // Request code 0 makes every call yield the same pending intent.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    long now = SystemClock.elapsedRealtime();
    // First fires 28,800,000 ms (8 hours) from now, then every 8 hours.
    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 28800000L + now, 28800000L, pendingIntent);
  }
  
  @Nullable
  public IBinder onBind(Intent intent)
  {
    // Returning null means clients cannot bind to this service.
    return null;
  }
  
  public void onCreate()
  {
    super.onCreate();
    scheduleAlarm();
  }
}
