/*
 * Base screen that sets the content view from FileHelper.getLayoutId, styles the status bar, and
 * then calls initTitleBars. initTitleBars finds up to two title bar variants, makes each one
 * taller and pads it by the status bar height, and sets its left button to finish. Subclasses that
 * override initTitleBars call super so both bars are found. It also provides a lazily inflated
 * progress bar that blocks window touches while it is visible.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.view.ComnTitle;
import com.ralrilor.app.filemanager.view.ComnTitleNew;

public class ComnActivity extends FragmentActivity {
    /**
     * Null until showProgressBar first inflates it.
     */
    private ProgressBar progressBar;
    // 公用TitleBar
    public ComnTitle titleBar;
    public ComnTitleNew newTitleBar;

    protected void initTitleBars() {
        titleBar = findViewById(R.id.ct_title);
        newTitleBar = findViewById(R.id.ct_title_new);

        if (titleBar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The status bar height is added both to the height and to the top padding. For
                // example, a 144px title with a 72px status bar becomes 216px tall with 72px more
                // top padding, so its content sits below the status bar.
                titleBar.getLayoutParams().height = (int) getResources().getDimension(R.dimen.title_height) + FileHelper.getStatusBarHeight(this);
                titleBar.setPadding(titleBar.getPaddingLeft(),
                        titleBar.getPaddingTop() + FileHelper.getStatusBarHeight(this),
                        titleBar.getPaddingRight(), titleBar.getPaddingBottom());
            }
            titleBar.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (newTitleBar != null) {
            // Same status bar adjustment as for the older title bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                newTitleBar.getLayoutParams().height = (int) getResources().getDimension(R.dimen.title_height) + FileHelper.getStatusBarHeight(this);
                newTitleBar.setPadding(newTitleBar.getPaddingLeft(),
                        newTitleBar.getPaddingTop() + FileHelper.getStatusBarHeight(this),
                        newTitleBar.getPaddingRight(), newTitleBar.getPaddingBottom());
            }
            newTitleBar.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    public void showLoading() {
        showProgressBar();
    }

    public void showProgressBar() {
        // Does nothing when the bar is already showing, so repeated calls do not inflate it again.
        if (progressBar == null || !progressBar.isShown()) {
            if (progressBar == null) {
                // Inflated once into the content root, on top of the activity's own layout.
                View.inflate(this, R.layout.wrap_comnbar, (ViewGroup) findViewById(android.R.id.content));
                progressBar = findViewById(R.id.comn_bar);
            }
            progressBar.setVisibility(View.VISIBLE);
            // Block touches while loading
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public void hideLoading() {
        hideProgressBar();
    }

    public void hideProgressBar() {
        if (progressBar != null) {
            // Also lifts the touch block; does nothing if the bar was never shown.
            progressBar.setVisibility(View.INVISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public boolean isProgressBarShown() {
        return (progressBar != null && progressBar.getVisibility() == View.VISIBLE);
    }

    protected void setStatusBarStyle() {
        // From Android M the status bar is fully transparent with light-mode styling; older
        // versions get alpha 50.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BarUtils.setStatusBarAlpha(this, 0, true);
            BarUtils.setStatusBarLightMode(this, true);
        }else{
            BarUtils.setStatusBarAlpha(this, 50, true);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.adaptScreen4VerticalSlide(this, 375);
        // Removes the window background drawable.
        getWindow().setBackgroundDrawable(null);
        setStatusBarStyle();
        // Has to come before initTitleBars, because the title bars are looked up in this layout.
        setContentView(FileHelper.getLayoutId(this));
        initTitleBars();
    }

}
