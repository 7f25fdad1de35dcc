/*
 * Runs a scanning animation: a spinning icon plus a pager of six identical file images that moves
 * forward one page every second, scaling and fading pages by their distance from the centre.
 * startScan posts a task that starts both loops when the message queue runs it. The pager callback
 * reposts itself until stopScan removes it, together with the pending start task and the icon
 * animation, so the two calls must be paired. The view itself serves as both the page transformer
 * and the Runnable that drives the pager.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralrilor.app.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class StorageScanView extends FrameLayout implements ViewPager.PageTransformer, Runnable {
    ImageView iconView;
    NoScrollViewPager viewPager;

    Animation rotateAnimation;
    Runnable startTask;

    /**
     * Being static and not final, these are shared by every instance, so changing them alters
     * every pager's transform.
     */
    public static float minScale = 0.8f;
    public static float minAlpha = 0.5f;

    public StorageScanView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public StorageScanView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StorageScanView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_round_rotate);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        View.inflate(getContext(), R.layout.wrap_storage_scan_view, this);
        iconView = (ImageView)findViewById(R.id.iv_scan);
        viewPager = (NoScrollViewPager)findViewById(R.id.vp_scan_file);
        viewPager.setScrollDuration(500);
        viewPager.setPageMargin((int)getResources().getDimension(R.dimen.title_padding_top));
        // With a limit of 3, pages up to three away on each side of the current one stay attached;
        // run reads that count through getChildCount.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(false, this);
        // Destroyed ImageViews go into recycledViews and are reused first, keeping the drawable
        // already set, so every page shows the same image.
        viewPager.setAdapter(new PagerAdapter() {
            List<ImageView> recycledViews = new ArrayList<>();

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ImageView v = (ImageView)object;
                container.removeView(v);
                recycledViews.add(v);
            }

            @Override
            public int getCount() {
                return 6;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView v;
                if (recycledViews.size() == 0) {
                    v = new ImageView(getContext());
                    v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    v.setImageResource(R.drawable.storage_scan_file);

                } else {
                    v = recycledViews.remove(0);
                }

                // Index -1 appends the page after the container's existing children.
                container.addView(v, -1);
                return v;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
    }

    public StorageScanView startScan() {
        // Keeping the posted task in startTask lets stopScan cancel it if it has not run yet.
        post(startTask = new Runnable() {
            @Override
            public void run() {
                iconView.startAnimation(rotateAnimation);
                viewPager.post(StorageScanView.this);
            }
        });

        return this;
    }

    public StorageScanView stopScan() {
        removeCallbacks(startTask);
        iconView.clearAnimation();
        viewPager.removeCallbacks(this);
        return this;
    }

    /**
     * Compares the current index with the number of attached pages, not the adapter count; once it
     * passes childCount minus 2 it jumps to page 2 without animation, then moves one page forward
     * with animation. As all pages look alike, the jump does not show, and the 1000 ms repost
     * keeps the loop going.
     */
    @Override
    public void run() {
        if (viewPager.getCurrentItem() > viewPager.getChildCount() - 2) {
            viewPager.setCurrentItem(2, false);
        }
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        viewPager.postDelayed(this, 1000);
    }

    /**
     * Pages more than one page away get alpha 0.5 and scale 0.8. Nearer pages are scaled by 1
     * minus 0.2 times the distance, while alpha maps max(0.8, 1 - |position|) linearly from 0.8..1
     * onto 0.5..1; e.g. position 0.1 gives scale 0.98 and alpha 0.75, and position 0.5 gives scale
     * 0.9 and alpha 0.5.
     */
    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            page.setAlpha(minAlpha);
            page.setScaleX(minScale);
            page.setScaleY(minScale);
            Log.i("info", "缩放：position < -1 || position > 1");
        } else if (position <= 1) {
            float scale = Math.max(minScale, 1 - Math.abs(position));
            float alpha = minAlpha + (scale - minScale) / (1 - minScale) * (1 - minAlpha);
            if (position < 0) {
                float scaleX = 1 + 0.2f * position;
                Log.i("info", "缩放：position < 0");
                page.setScaleX(scaleX);
                page.setScaleY(scaleX);
            } else {
                float scaleX = 1 - 0.2f * position;
                Log.i("info", "缩放：position <= 1 >=0");
                page.setScaleX(scaleX);
                page.setScaleY(scaleX);
            }

            page.setAlpha(alpha);
        }
    }
}
