/*
 * Reads and writes app settings in the default SharedPreferences, one static method per key, and
 * each call opens the store again from the context it is given. Getters supply a default when a
 * key is absent: the tip, album and guide flags default to true, hidden files to false, the theme
 * style to "1", the SD card root to null, and the bar color to a resource color. A setter and its
 * getter share a key only through the same string literal, such as "insertAlbum".
 */
package com.ralrilor.app.filemanager.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.R;

public class AppPreferences {
    /**
     * Uses the application instance instead of a caller's context, so DApp.getInstance() must
     * already return a live application.
     */
    public static String getThemeStyle() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(DApp.getInstance().getBaseContext());
        // The theme is kept as a string, not an int, and reads "1" until something stores another
        // value.
        return preferences.getString("themeStyle", "1");
    }

    public static String getSdcardRootUri(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Returns null when no root URI has been saved, so callers must handle null.
        return preferences.getString("sdcard_root_uri", null);
    }

    public static void setSdcardRootUri(Context context, String sdcardUri) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // commit() writes synchronously on the calling thread, and the boolean it returns is
        // ignored here.
        preferences.edit().putString("sdcard_root_uri", sdcardUri).commit();
    }

    public static void setInsertAlbum(Context context, boolean insertAlbum) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("insertAlbum", insertAlbum).commit();
    }

    public static void setGuideFirst(Context context,boolean first){
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("guideFirst", first).commit();
    }

    public static boolean isCacheFileTips(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Defaults to true, so the tip counts as enabled until false is stored under this key.
        return preferences.getBoolean("cache_file_tips", true);
    }

    public static boolean isRepeatFileTips(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getBoolean("repeat_file_tips", true);
    }

    public static boolean isLargeFileTips(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getBoolean("large_file_tips", true);
    }

    public static boolean isInsertAlbum(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getBoolean("insertAlbum", true);
    }

    public static boolean isGuideFirst(Context context){
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getBoolean("guideFirst", true);
    }


    public static boolean isFileHidden(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Hidden files default to off.
        return preferences.getBoolean("fileHidden", false);
    }

    public static int getActionBarColor(Context context){
        // The default color is resolved from resources on every call, even when a stored color
        // exists.
        int primary = context.getResources().getColor(R.color.defaultColor);
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getInt("actionBarColor", primary);
    }
}
