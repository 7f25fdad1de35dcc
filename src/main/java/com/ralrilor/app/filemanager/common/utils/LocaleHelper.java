/*
 * Reports the app's current language and country codes from the application's resource
 * configuration. On API 24 and later it takes the first entry of the locale list, and before that
 * the single legacy locale field.
 */
package com.ralrilor.app.filemanager.common.utils;

import android.os.Build;

import com.ralrilor.app.filemanager.DApp;

import java.util.Locale;

public class LocaleHelper {

    public static LocaleInfo getCurrentLocale() {
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = DApp.getInstance().getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = DApp.getInstance().getResources().getConfiguration().locale;
        }
        // The codes come straight from Locale, and the country is an empty string when the locale
        // has none.
        return new LocaleInfo(locale.getLanguage(), locale.getCountry());
    }


    public static class LocaleInfo {
        private String language;

        private String country;

        public LocaleInfo(String language, String country) {
            this.language = language;
            this.country = country;
        }

        public String getLanguage() {
            return language;
        }

        public String getCountry() {
            return country;
        }
    }
}
