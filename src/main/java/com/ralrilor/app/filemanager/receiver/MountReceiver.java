/*
 * Reacts to storage mount and unmount broadcasts by refreshing the document roots for the external
 * storage authority and telling the home screen, through an EventBus CacheKey under
 * HomeFragment.SDCARD_MOUNT_TAG, whether a card is present. On unmount, if no removable storage is
 * left, it also asks the media scanner to rescan the parent of the primary external storage
 * directory.
 */
package com.ralrilor.app.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.ralrilor.app.filemanager.common.codec.StringCodecUtils;
import com.ralrilor.app.filemanager.misc.AppSettings;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.misc.StorageUtils;
import com.ralrilor.app.filemanager.ui.fragment.HomeFragment;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 监听sdcard中的卸载和挂载信息
 */
public class MountReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before the action is checked, so every action this receiver gets refreshes the
        // roots, not only mount and unmount.
        AppSettings.notifyRootsChanged(context, "com.ralrilor.app.filemanager.externalstorage.documents");

        String action = intent.getAction();
        if (StringCodecUtils.equals(action, Intent.ACTION_MEDIA_UNMOUNTED)) {
            Log.i("SRLog", "SDCard 移除");

            // The rescan is only requested once no removable storage is left.
            if (!StorageUtils.hasRemovableStorage()) {
                // 更新手机目录的媒体库
                Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()).getParentFile());

                // Reuses the intent parameter; the received intent is not read again after this
                // point.
                intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);

                context.sendBroadcast(intent);
            }

            // The unmounted event reaches subscribers 500 ms later, while the mounted event below
            // is posted at once; the Handler is bound to the looper of the thread running
            // onReceive.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new CacheKey(HomeFragment.SDCARD_MOUNT_TAG, false));
                }
            }, 500);

        } else if (StringCodecUtils.equals(action, Intent.ACTION_MEDIA_MOUNTED)) {
            Log.i("SRLog", "SDCard 挂载");
            // true marks the card as present, matching the false posted on unmount.
            EventBus.getDefault().post(new CacheKey(HomeFragment.SDCARD_MOUNT_TAG, true));
        }
    }
}
