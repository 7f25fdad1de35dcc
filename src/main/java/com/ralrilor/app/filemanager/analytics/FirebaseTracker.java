/*
 * Sends tracked events to Firebase Analytics. Built and registered by TrackerHub, it logs nothing
 * until onInit stores the context and Firebase instance and tags the user with a country code;
 * events arriving earlier are dropped. Each event goes out under its EventPosition name with an
 * empty parameter bundle.
 */
package com.ralrilor.app.filemanager.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class FirebaseTracker extends TrackerListener {
    /**
     * Static, so shared by every instance; set only by onInit.
     */
    private static FirebaseAnalytics analytics;
    private static Context appContext;
    public FirebaseTracker(TrackerHub trackerHub) {
        this.hub = trackerHub;
        this.hub.addListener(this);
    }

    /**
     * Returns "UNKNOWN" only for a null context; otherwise the region of the first locale on API
     * 24 and later, or of the configuration's single locale before that.
     */
    private String getCountryCode(Context pContext) {
        String countryCode = "UNKNOWN";

        if (pContext != null) {
            Locale locale;

            locale = pContext.getResources().getConfiguration().locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = pContext.getResources().getConfiguration().getLocales();
                if (localeList != null && localeList.size() > 0) {
                    locale = localeList.get(0);
                }
            }
            countryCode = locale.getCountry();
        }

        return countryCode;
    }

    private boolean isReady() {
        return appContext != null && analytics != null;
    }

    @Override
    void onInit(Context context, boolean isOnline) {
        appContext = context;
        analytics = FirebaseAnalytics.getInstance(appContext);
        analytics.setUserProperty("CC", getCountryCode(appContext));
    }

    @Override
    void onEvent(EventPosition position) {
        if (!isReady() || position == null) {
            return;
        }

        Bundle params = new Bundle();
        analytics.logEvent(position.getEventName(), params);
    }
}
