/*
 * Application class that keeps one process-wide instance and gives static access to the settings,
 * the document helper and a map of installed packages. It also holds lists of DocumentInfo results
 * that other screens share. At startup a background task loads the package map and starts an
 * encryption scan service, while the main thread sets up utilities, lifecycle callbacks, settings
 * and the helper. Lifecycle callbacks count started activities. When that count falls to zero the
 * app is marked as in background, and the next activity start opens the password screen if the
 * encryption screen is still on the stack.
 */
package com.ralrilor.app.filemanager;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.misc.AppSettings;
import com.ralrilor.app.filemanager.misc.ContentProviderUtils;
import com.ralrilor.app.filemanager.misc.DocumentHelper;
import com.ralrilor.app.filemanager.misc.ProviderAcquireException;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.EncryptFileActivity;
import com.ralrilor.app.filemanager.ui.activity.InputEncryptPwdActivity;
import com.ralrilor.app.filemanager.ui.service.ScanEncryptService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DApp extends Application {

    static {
        // Runs once when the class loads, before any activity inflates a layout, so vector
        // drawables can be used from resources everywhere in the app.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Static and filled by the background task in onCreate, so it stays null until that task has
     * finished loading packages.
     */
    public static HashMap<String, PackageInfo> packageInfos;
    public List<DocumentInfo> systemCacheFiles = new ArrayList<>();
    public List<DocumentInfo> largeFiles = new ArrayList<>();
    public List<DocumentInfo> cacheFiles = new ArrayList<>();
    public List<DocumentInfo> apkFiles = new ArrayList<>();
    public List<DocumentInfo> duplicateFiles = new ArrayList<>();
    public List<DocumentInfo> wechatFiles = new ArrayList<>();
    public List<DocumentInfo> whatsAppFiles = new ArrayList<>();
    public List<DocumentInfo> lineFiles = new ArrayList<>();

    private boolean needPassword;
    /**
     * Counts activities between onStart and onStop across the whole app, so a value of zero means
     * none is visible.
     */
    private int startedActivityCount;

    private static DApp instance;

    private AppSettings appSettings;
    private DocumentHelper documentHelper;
    public DApp() {
        // Set in the constructor, so getInstance() works before onCreate, but appSettings and
        // documentHelper stay null until onCreate runs.
        instance = this;
    }

    /**
     * Turns a null client from ContentProviderUtils into a ProviderAcquireException, so callers
     * get either a usable client or an exception. A timeout of 20000L is set on each client before
     * it is returned.
     */
    public static ContentProviderClient acquireProvider(ContentResolver resolver, String authority) throws ProviderAcquireException {
        final ContentProviderClient client = ContentProviderUtils.acquire(resolver, authority);
        if (client == null) {
            throw new ProviderAcquireException("Failed to acquire provider for " + authority);
        }

        ContentProviderUtils.setTimeout(client, 20000L);
        return client;
    }

    public static AppSettings getAppSettings() {
        return getInstance().appSettings;
    }

    /**
     * Clears the flag first, so a single return from background triggers at most one password
     * prompt. The extra justFinish is passed to InputEncryptPwdActivity.
     */
    private void lockIfNeeded(Activity activity) {

        needPassword = false;

        if (ActivityUtils.isActivityExistsInStack(EncryptFileActivity.class)) {
            Intent intent = new Intent(activity, InputEncryptPwdActivity.class);
            intent.putExtra("justFinish", true);
            activity.startActivity(intent);
        }
    }

    public static DocumentHelper getDocumentHelper() {
        return getInstance().documentHelper;
    }

    private void markInBackground(Activity activity) {
        needPassword = true;
    }

    public static DApp getInstance() {
        return instance;
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

                startedActivityCount += 1;

                if (needPassword) {
                    lockIfNeeded(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

                startedActivityCount -= 1;

                // Example: A starts (count 1), B starts (2), A stops (1) and nothing happens; B
                // stops (0) and needPassword is set, so the next onActivityStarted calls
                // lockIfNeeded.
                if (startedActivityCount == 0) {
                    markInBackground(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext, because MultiDex needs the base context attached
        // before it can load the extra dex files.
        MultiDex.install(this);
    }

    /**
     * Keys each PackageInfo by its package name, so a later entry with the same name replaces the
     * earlier one. Flags 0 asks for no extra package details.
     */
    public HashMap<String, PackageInfo> loadInstalledPackages() {
        List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(0);
        HashMap<String, PackageInfo> ret = new HashMap<>();
        for (PackageInfo packageInfo : packageInfos) {
            ret.put(packageInfo.packageName, packageInfo);
        }
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                packageInfos = loadInstalledPackages();
                Intent intent = new Intent(DApp.this, ScanEncryptService.class);
                // From Android O on, a service started while the app may be in background must be
                // started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                }else {
                    startService(intent);
                }

                TrackerHub.getInstance().notifyInit(getApplicationContext(), false);
            }
        });
        // These run on the main thread and may finish after the background task has begun, so that
        // task runs alongside this setup.
        Utils.init(DApp.this);
        registerLifecycleCallbacks();
        appSettings = new AppSettings(this);
        documentHelper = new DocumentHelper(this);
    }
}
