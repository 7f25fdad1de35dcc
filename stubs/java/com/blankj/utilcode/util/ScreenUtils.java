/*
 * Stand-in for com.blankj:utilcode's ScreenUtils (see Utils): screen size, and the adaptation that
 * scales an activity's density so that the screen width is the design width in dp.
 */
package com.blankj.utilcode.util;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static void adaptScreen4VerticalSlide(Activity activity, int designWidthInDp) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        metrics.density = metrics.widthPixels / (float) designWidthInDp;
        metrics.scaledDensity = metrics.density;
        metrics.densityDpi = (int) (160 * metrics.density);
    }
}
