/*
 * Reads the system screen brightness setting through the context's content resolver, returning 255
 * when that setting cannot be read.
 */
package com.ralrilor.app.filemanager.view.exo;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * android 获取屏幕亮度
 */

public class BrightnessReader {

    private int defaultBrightness = 255;

    private ContentResolver resolver;

    public BrightnessReader(Context context) {
        resolver = context.getContentResolver();
    }

    public int getBrightness() {
        return android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, defaultBrightness);
    }
}
