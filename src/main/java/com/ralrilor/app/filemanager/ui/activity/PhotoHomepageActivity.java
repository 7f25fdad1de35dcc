/*
 * Hosts three pages in a ViewPager under the SelectActivity title bar: gallery at index 0, my
 * pictures at 1 and time axis at 2. Title-bar clicks, the back key, item removal, delete results
 * and bottom actions are each routed by currentPage to the fragment for that page. initTitleBars
 * builds the pager and then starts a background thread that seeds two default albums. On each page
 * change the mode is reset to NORMAL and the page's adapter, when it has one, replaces the base
 * class adapter. The three fragment fields are filled by createFragmentPairs and are read by every
 * handler below.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.AppPreferences;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.PagerIndicatorFragmentAdapter;
import com.ralrilor.app.filemanager.ui.fragment.BaseFragment;
import com.ralrilor.app.filemanager.ui.fragment.GalleryFragment;
import com.ralrilor.app.filemanager.ui.fragment.MyPictureFragment;
import com.ralrilor.app.filemanager.ui.fragment.TimeAxisFragment;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.ComnPagerIndicator;

import java.util.ArrayList;
import java.util.List;

@LayoutId(R.layout.activity_home_page)
public class PhotoHomepageActivity extends SelectActivity implements BottomActionView.ActionListener {

    private final String TAG = PhotoHomepageActivity.class.getSimpleName();

    /**
     * Index of the selected page (0 gallery, 1 my pictures, 2 time axis). It starts at 0, and
     * within this class only onPageSelected changes it.
     */
    public int currentPage;
    private GalleryFragment galleryFragment;
    private MyPictureFragment myPictureFragment;
    private TimeAxisFragment timeAxisFragment;


    /**
     * Runs on a plain thread because it both queries and inserts through the content resolver. The
     * preference flag gates the work, and the two albums are inserted only when no album name
     * exists yet. The flag is cleared only after those inserts, so when albums already exist the
     * check simply repeats on the next call. Both inserts reuse a single DocumentInfo and change
     * only albumName between them.
     */
    private void insertDefaultAlbums() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PhotoProvider provider = new PhotoProvider();
                if (AppPreferences.isInsertAlbum(PhotoHomepageActivity.this)) {
                    List<String> names = provider.loadDistinctColumn(PhotoHomepageActivity.this, "album_name");
                    if (names.size() <= 0) {
                        ContentResolver resolver = getContentResolver();
                        DocumentInfo info = new DocumentInfo();
                        info.albumName = "People";
                        resolver.insert(PhotoProvider.imageUri, PhotoProvider.toContentValues(info));
                        info.albumName = "Places";
                        resolver.insert(PhotoProvider.imageUri, PhotoProvider.toContentValues(info));
                        AppPreferences.setInsertAlbum(PhotoHomepageActivity.this, false);
                    }

                }
            }
        }).start();
    }

    private void initViewPager() {
        // A ViewStub can be inflated only once, so this method must run only once per activity
        // instance.
        View titleView = ((ViewStub) findViewById(R.id.vs_app)).inflate();
        ComnPagerIndicator indicator = titleView.findViewById(R.id.pager_indicator);
        ViewPager viewPager = titleView.findViewById(R.id.vp_pager);
        // Besides building the pairs, createFragmentPairs assigns galleryFragment,
        // myPictureFragment and timeAxisFragment, which the click and key handlers depend on.
        PagerIndicatorFragmentAdapter pagerAdapter = new PagerIndicatorFragmentAdapter(getSupportFragmentManager(),
                createFragmentPairs(new DocumentInfo()));
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);
        // With three pages, a limit of 3 means no page's fragment view is torn down when it
        // scrolls off screen.
        viewPager.setOffscreenPageLimit(3);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The mode is reset to NORMAL on every page change, before the base adapter is
                // replaced by the new page's adapter.
                currentPage = position;
                setMode(SelectActivity.NORMAL);
                ComnAdapter<DocumentInfo> adapter = null;
                switch (position) {
                    case 0:
                        // Pages 0 and 1 look up their fragment through the pager adapter, while
                        // page 2 uses the field directly. The gallery returns its adapter for the
                        // static GalleryFragment.mode, which createFragmentPairs set to 0.
                        GalleryFragment fragment = (GalleryFragment) pagerAdapter.getFragment(position);
                        adapter = fragment.getAdapter(GalleryFragment.mode);
                        break;
                    case 1:
                        //通知打点事件
                        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_PHOTO_MY);
                        MyPictureFragment myPictureFragment = (MyPictureFragment) pagerAdapter.getFragment(position);
                        adapter = myPictureFragment.getAdapter();
                        break;
                    case 2:
                        //通知打点事件
                        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_PHOTO_TIME);
                        timeAxisFragment.resetToImageMode();
                        adapter = timeAxisFragment.getAdapter();
                        break;

                }
                // A position that matches no case leaves adapter null, so the previous adapter
                // stays in place.
                if (adapter != null) setAdapter(adapter);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // On page 0 the gallery handles back navigation, and on page 2 the time-axis selection is
        // cancelled. On page 1 Glide's memory cache is cleared and the activity finishes.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "LeftClick");
                if (currentPage == 0) {
                    galleryFragment.handleBack();
                } else if (currentPage == 2) {
                    timeAxisFragment.cancelSelection();
                } else {
                    GlideUtils.getGlide(PhotoHomepageActivity.this).clearMemory();
                    finish();
                }
            }
        });
        // The right button acts only on pages 0 and 2; on page 1 a right click does nothing.
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "RightClick");
                if (currentPage == 0) {
                    galleryFragment.onTitleRightClick();
                } else if (currentPage == 2) {
                    timeAxisFragment.toggleSelectMode();
                }
            }
        });

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "LeftClick");
                if (currentPage == 0) {
                    galleryFragment.handleBack();
                } else if (currentPage == 2) {
                    timeAxisFragment.cancelSelection();
                } else {
                    GlideUtils.getGlide(PhotoHomepageActivity.this).clearMemory();
                    finish();
                }
            }
        });
        titleBar.setTitle(getTitleText());
        titleBar.setRightVisiable(false);
        titleBar.setRightSubVisiable(false);
    }

    /**
     * Called after every bottom action, but it changes the time axis only while that page is the
     * one showing.
     */
    private void refreshTimeAxis() {
        if (currentPage == 2)
            timeAxisFragment.resetToImageMode();
    }


    /**
     * The pager is built after the base title bar setup and before album seeding starts.
     */
    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        initViewPager();
        insertDefaultAlbums();
    }

    @Override
    public void removeItem(DocumentInfo item) {
        if (currentPage == 2)
            timeAxisFragment.updateItem(item);
        else
            super.removeItem(item);
    }

    @Override
    public void showDeleteResult(ArrayList<DocumentInfo> items, long extraSize) {
        if (currentPage == 0)
            super.showDeleteResult(items, extraSize);
        else if (currentPage == 2)
            timeAxisFragment.removeItems(items);

        ToastUtils.showShort(R.string.delete_success);
    }

    /**
     * Left empty, so calls meant to show or hide the right button have no effect in this activity.
     */
    @Override
    protected void setRightVisible(boolean visible) {
    }

    @Override
    public boolean onAction(View view, int item, List<DocumentInfo> selects) {
        switch (item) {
            case 0:
                refreshTimeAxis();
                break;
            case 1:
                refreshTimeAxis();
                break;
            case 2:
                refreshTimeAxis();
                break;
            case 3:
                refreshTimeAxis();
                break;
            case 4:
                refreshTimeAxis();
                break;
            case 5:
                refreshTimeAxis();
                break;
        }


        return false;
    }

    @Override
    protected BottomAction createBottomAction() {
        BottomAction action = BottomAction.create((SelectActivity) this);
        // The activity registers itself as the action listener, so onAction receives the
        // bottom-bar actions.
        action.setActions(new int[]{0, 1, 21, 2, 3, 4});
        action.setActionListener(this);
        return action.show();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.image);
    }

    /**
     * Does not call super, so neither the view hierarchy nor the fragment state is written to the
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * If the activity is destroyed without finishing, for example during recreation, Glide's
     * memory cache is cleared and finish is still called.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) {
            GlideUtils.getGlide(this).clearMemory();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The back key is always consumed. Pages 2 and 0 delegate to their fragments, and page 1 asks
     * its fragment to close the activity. All other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentPage == 2) {
                // A detached fragment only triggers a log line; handleBack is still called.
                if (timeAxisFragment.getContext() == null) {
                    Log.i(TAG, "onKeyDown: getActivity null");
                }
                timeAxisFragment.handleBack();
            } else if (currentPage == 1) {
                myPictureFragment.finishActivity();
            } else if (currentPage == 0) {
                galleryFragment.handleBack();
            }
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the title and fragment pairs in page order 0, 1, 2 and keeps each fragment in its
     * field; all three are created from the same DocumentInfo. Static GalleryFragment.mode is set
     * to 0, and onPageSelected later passes it back to the gallery.
     */
    public List<Pair<String, ? extends BaseFragment>> createFragmentPairs(DocumentInfo info) {
        List<Pair<String, ? extends BaseFragment>> pairs = new ArrayList<>(3);
        galleryFragment = GalleryFragment.newInstance(info);
        GalleryFragment.mode = 0;
        pairs.add(new Pair<>(getString(R.string.gallery), galleryFragment));
        myPictureFragment = MyPictureFragment.newInstance(info);
        pairs.add(new Pair<>(getString(R.string.my_picture), myPictureFragment));
        timeAxisFragment = TimeAxisFragment.newInstance(info);
        pairs.add(new Pair<>(getString(R.string.time_axis), timeAxisFragment));
        return pairs;
    }

    /**
     * In NORMAL mode the bottom selection is cleared, the arrow and image title are restored, both
     * right buttons are hidden and the base adapter is redrawn. Every other mode uses the base
     * class behaviour.
     */
    @Override
    protected void refreshActions() {
        if (getMode() == SelectActivity.NORMAL) {
            getBottomAction().clearSelection();
            if (titleBar != null) {
                titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow)).setLeftText(getString(R.string.image));
                titleBar.setRightSubVisiable(false);
                titleBar.setRightVisiable(false);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            super.refreshActions();
        }

    }

    @Override
    protected void onSelectAction() {
        super.onSelectAction();
    }


}
