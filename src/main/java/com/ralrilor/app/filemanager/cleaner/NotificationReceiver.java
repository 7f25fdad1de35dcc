/*
 * Takes a broadcast and does nothing with it; the low-space notification targets it when tapped.
 */
package com.ralrilor.app.filemanager.cleaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver
    extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent) {}
}
