/*
 * Static helpers that read and write float, long and boolean values in the app's default
 * SharedPreferences, one key at a time. Each call fetches the preferences object again from the
 * given Context. Setters commit with apply(), which updates the in-memory copy at once and writes
 * to disk in the background.
 */
package com.ralrilor.app.filemanager.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefs {

    public static void setFloat(Context context, String key, float value) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        preference.edit().putFloat(key, value).apply();
    }

    /**
     * The boxed value is unboxed for putLong, so passing null throws NullPointerException.
     */
    public static void setLong(Context context, String key, Long value) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        preference.edit().putLong(key, value).apply();
    }


    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        preference.edit().putBoolean(key, value).apply();
    }

    /**
     * The default is returned only when the key is absent; a key stored under a different type
     * throws ClassCastException.
     */
    public static float getFloat(Context context, String key, float defaultValue) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getFloat(key, defaultValue);
    }


    /**
     * The boxed default is unboxed before the lookup, so a null default throws
     * NullPointerException. The result comes back boxed.
     */
    public static Long getLong(Context context, String key, Long defaultValue) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getLong(key, defaultValue);
    }


    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getBoolean(key, defaultValue);
    }
}
