package com.ralrilor.app.filemanager.misc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AppCompatDelegate;
import android.widget.Button;

import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.common.utils.AppPreferences;

import java.io.File;

/**
 * Platform and storage checks shared by the screens.
 */
public class StorageUtils {

    private StorageUtils() {
    }

    /**
     * Whether the platform has the storage access framework (Android 4.4+), so the app's own
     * storage documents provider serves roots.
     */
    public static boolean supportsStorageProvider() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Whether a removable volume (SD card, USB) other than the primary storage is mounted. */
    public static boolean hasRemovableStorage() {
        Context context = DApp.getInstance();
        if (context == null) {
            return false;
        }
        File[] dirs = context.getExternalFilesDirs(null);
        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            if (Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                return true;
            }
        }
        return false;
    }

    /** Whether some activity can handle the intent. */
    public static boolean canResolveIntent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        return intent.resolveActivity(pm) != null;
    }

    /** Day/night mode of the app's AppCompat screens from the theme setting ("1" light, "2" dark). */
    public static void applyStyle(AppCompatDelegate delegate) {
        String style = AppPreferences.getThemeStyle();
        delegate.setLocalNightMode("2".equals(style) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** Dialog buttons in the action bar colour. A missing button is skipped. */
    public static void applyStyle(Button button) {
        if (button == null) {
            return;
        }
        button.setTextColor(AppPreferences.getActionBarColor(button.getContext()));
    }
}
