/*
 * Lays out an image above a horizontal progress bar with range 0 to 100 and starts gone. show()
 * and the posted hide runnable are the only code here that changes visibility. Each show cancels
 * the pending hide and posts a new one, so a stream of changes keeps the overlay on screen until a
 * second passes without one.
 */
package com.ralrilor.app.filemanager.view.exo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Brief overlay for a brightness or volume change: an icon over a 0 to 100 bar. show() makes it
 * visible and it hides itself a second after the last show.
 */
public class ShowChangeLayout extends LinearLayout {
    private static final long HIDE_DELAY_MS = 1000;
    private final ImageView imageView;
    private final ProgressBar progressBar;
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public ShowChangeLayout(Context context) {
        this(context, null);
    }

    public ShowChangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        addView(imageView);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, e.g. 130 becomes 100 and -5 becomes 0, so callers can
        // add deltas without checking bounds.
        progressBar.setProgress(Math.max(0, Math.min(100, progress)));
    }

    public int getProgress() {
        return progressBar.getProgress();
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    public void show() {
        setVisibility(VISIBLE);
        removeCallbacks(hide);
        postDelayed(hide, HIDE_DELAY_MS);
    }
}
