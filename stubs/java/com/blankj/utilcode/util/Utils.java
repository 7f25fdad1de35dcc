/*
 * Stand-in for com.blankj:utilcode's Utils: the served utilcode 1.30.7 is AndroidX-based and lacks
 * members this project calls, so this small replacement (support-library based) keeps the
 * application and the stack of live activities that the other stand-in utilities use.
 */
package com.blankj.utilcode.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;

public final class Utils {
    private static Application app;
    static final LinkedList<Activity> ACTIVITIES = new LinkedList<>();

    private Utils() {
    }

    public static void init(Application application) {
        if (app == application) {
            return;
        }
        // A new application (a new process, or a new test run) starts with no live activities.
        ACTIVITIES.clear();
        app = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { setTop(a); }
            @Override public void onActivityStarted(Activity a) { setTop(a); }
            @Override public void onActivityResumed(Activity a) { setTop(a); }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { ACTIVITIES.remove(a); }
        });
    }

    private static void setTop(Activity activity) {
        ACTIVITIES.remove(activity);
        ACTIVITIES.addLast(activity);
    }

    public static Application getApp() {
        return app;
    }
}
