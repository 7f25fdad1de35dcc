/*
 * A scan row with an icon, a name and a status line: startLoading shows a loading icon and spins
 * it, and finishLoading swaps in a finish icon and stops the spin. Each setter returns this so
 * calls can be chained.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;

public class ScanItemView extends FrameLayout {
    ImageView iconView;
    TextView nameView;
    TextView statusView;

    Animation rotateAnimation;

    public ScanItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ScanItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Left and right padding both use the title_padding_top dimension; top and bottom padding
        // are 0.
        setPadding((int) getResources().getDimension(R.dimen.title_padding_top), 0, (int) getResources().getDimension(R.dimen.title_padding_top), 0);
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_round_rotate);
        // The linear interpolator keeps the rotation rate constant instead of easing in and out.
        rotateAnimation.setInterpolator(new LinearInterpolator());
        View.inflate(getContext(), R.layout.wrap_scan_item_view, this);
        iconView = (ImageView)findViewById(R.id.iv_scan);
        nameView = (TextView)findViewById(R.id.tv_scan_name);
        statusView = (TextView)findViewById(R.id.tv_scan_status);
    }

    /**
     * The same Animation object is reused on every start, so repeated calls restart one rotation
     * rather than stacking several.
     */
    public ScanItemView startLoading() {
        iconView.setImageResource(R.drawable.scan_loading);
        iconView.startAnimation(rotateAnimation);
        return this;
    }

    public ScanItemView setNameRes(@StringRes int nameId) {
        nameView.setText(nameId);
        return this;
    }

    public ScanItemView setStatus(String status) {
        statusView.setText(status);
        return this;
    }

    public ScanItemView finishLoading() {
        iconView.setImageResource(R.drawable.scan_finish);
        // After clearAnimation the icon is drawn without the rotation transform.
        iconView.clearAnimation();
        return this;
    }
}
