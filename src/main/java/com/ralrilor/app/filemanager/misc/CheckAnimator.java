package com.ralrilor.app.filemanager.misc;

import android.view.View;

/** Shrinks a grid cell a little when it is checked and restores it when unchecked. */
public class CheckAnimator {
    private static final float CHECKED_SCALE = 0.85f;
    private static final long DURATION = 150;

    public static void animateChecked(View view) {
        view.animate().scaleX(CHECKED_SCALE).scaleY(CHECKED_SCALE).setDuration(DURATION).start();
    }

    public static void animateUnchecked(View view) {
        view.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).start();
    }
}
