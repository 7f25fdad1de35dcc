package com.ralrilor.app.filemanager.common.constants;

/**
 * App-wide constants.
 */
public class Constants {
    public static class Store {
        /** The app's page in the Play Store app, opened from the five-star prompt. */
        public static final String APP_URL = "market://details?id=com.ralrilor.app.filemanager";
    }
}
