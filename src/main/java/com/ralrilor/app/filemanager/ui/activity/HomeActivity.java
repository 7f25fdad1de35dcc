/*
 * Hosts the main screen: a three-page ViewPager, a side drawer of storage, tool and info entries,
 * and a title bar whose buttons open the drawer or settings. Setup in initTitleBars starts
 * PushService, FileObService and NativeScanService, watches the media store for image changes and
 * runs a photo load task on its own thread pool. Before NativeScanService starts, it clears
 * earlier cleaning results on a background thread. Drawer clicks go through onClick, while
 * CacheKey events carrying fileManageEvent are turned into navigation by fileManageOnclick.
 * Opening encrypted files first needs storage permission, and the grant callback then goes on to
 * the encrypt screen. The EventBus registration, the media observer and the executor are undone in
 * onDestroy.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.cleaner.PushService;
import com.ralrilor.app.filemanager.common.update.UpdateUtil;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.AppSettings;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.misc.MediaObserver;
import com.ralrilor.app.filemanager.misc.PermissionRequester;
import com.ralrilor.app.filemanager.misc.PhotoLoadTask;
import com.ralrilor.app.filemanager.misc.StorageUtils;
import com.ralrilor.app.filemanager.prefs.SharedPrefs;
import com.ralrilor.app.filemanager.ui.activity.googledrive.CloudActivity;
import com.ralrilor.app.filemanager.ui.adapter.PagerIndicatorFragmentAdapter;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;
import com.ralrilor.app.filemanager.ui.fragment.BaseFragment;
import com.ralrilor.app.filemanager.ui.fragment.FileCleanFragment;
import com.ralrilor.app.filemanager.ui.fragment.FileToolsFragment;
import com.ralrilor.app.filemanager.ui.fragment.HomeFragment;
import com.ralrilor.app.filemanager.ui.service.FileObService;
import com.ralrilor.app.filemanager.ui.service.NativeScanService;
import com.ralrilor.app.filemanager.view.ComnPagerIndicator;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@LayoutId(R.layout.activity_home)
public class HomeActivity extends ComnActivity implements View.OnClickListener {
    /**
     * Both keys are compared with CacheKey.key in the EventBus subscribers below. fileManageEvent
     * carries a view id as payload, and checkUpdateFinishEvent clears the manual update guard.
     */
    public static final String fileManageEvent = CacheKey.generate(HomeActivity.class, "EVENT_FILE_MANAGE_ONCLICK");
    public static final String checkUpdateFinishEvent = CacheKey.generate(HomeActivity.class, "EVENT_CHECK_UPDATE_FINISH");

    private DrawerLayout drawerLayout;
    private LinearLayout settingMenu;
    private PermissionDialog permissionDialog;
    private MediaObserver mediaObserver;

    /**
     * Guards against overlapping manual update checks: set when the drawer entry starts one,
     * cleared when checkUpdateFinishEvent arrives.
     */
    private boolean updateChecking;
    /**
     * Tracks whether pager position 0, the home page, is shown; starts true because a ViewPager
     * opens on its first item.
     */
    private boolean homePageSelected = true;
    /**
     * Time of the last back press that showed the exit toast. It is zero at start, so the first
     * press always shows the toast.
     */
    private long lastBackPressTime;

    /**
     * Runs PhotoLoadTask. With ten core threads and an unbounded queue, extra tasks wait in the
     * queue instead of creating threads beyond the core ten. Shut down in onDestroy.
     */
    public ThreadPoolExecutor scanExecutor = new ThreadPoolExecutor(10, 15, 2, TimeUnit.SECONDS, new LinkedBlockingDeque<>());

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // NO super
    }

    @SuppressLint("SetTextI18n")
    private void setSpaceText(TextView textView, long used, long total) {
        if (textView != null)
            textView.setText(FileUtils.convertToHumanReadableSize(this, used) + " / " + FileUtils.convertToHumanReadableSize(this, total));
    }

    private void clearList(List list) {
        if (list != null) {
            list.clear();
        }
    }

    /**
     * Schedules a close after delayMillis on the calling thread's looper, and skips it if the
     * drawer was closed in the meantime. onBackPressed passes 0 and uses the result to consume the
     * press. Drawer entries pass 200, so the drawer closes while the next screen opens.
     */
    private boolean closeDrawerDelayed(int delayMillis) {
        // the drawer state is read now, the runnable only runs after this method has returned
        final boolean drawerOpen = drawerLayout != null && drawerLayout.isDrawerOpen(settingMenu);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (drawerLayout != null && drawerLayout.isDrawerOpen(settingMenu)) {
                    drawerLayout.closeDrawers();
                }
            }
        }, delayMillis);
        return drawerOpen;
    }

    /**
     * An offscreen limit of 3 covers the two neighbours any page of a three-page pager can have,
     * so all three fragments stay alive while swiping.
     */
    private void initPager() {
        ComnPagerIndicator indicator = (ComnPagerIndicator) findViewById(R.id.pager_indicator);
        ViewPager vpPager = (ViewPager) findViewById(R.id.vp_pager);
        PagerIndicatorFragmentAdapter fragmentAdapter = new PagerIndicatorFragmentAdapter(getSupportFragmentManager(), buildPagerFragments());
        vpPager.setAdapter(fragmentAdapter);
        vpPager.setOffscreenPageLimit(3);
        indicator.setViewPager(vpPager);
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                homePageSelected = position == 0;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Opens password entry if an encryption password already exists, otherwise the screen for
     * setting one.
     */
    private void startEncryptPage() {
        if (EncryptFileManager.getInstance().hasPwd()) {
            ActivityUtils.startActivity(InputEncryptPwdActivity.class);
        } else {
            ActivityUtils.startActivity(EncryptFileSettingActivity.class);
        }
    }

    /**
     * Called from the permission grant callback. Where the storage provider is supported, it tells
     * the system that the document roots changed, then continues to the encrypt screen.
     */
    private void onStoragePermissionGranted() {
        if (StorageUtils.supportsStorageProvider()) {
            AppSettings.notifyRootsChanged(this, "com.ralrilor.app.filemanager.externalstorage.documents");
        }
        startEncryptPage();
    }

    /**
     * Empties the cached result lists held by DApp, skipping null lists, and zeroes each stored
     * space total. It runs before NativeScanService starts, so the new scan begins from empty
     * lists and zero totals.
     */
    private void resetSpaceStats() {
        DApp app = DApp.getInstance();
        clearList(app.systemCacheFiles);
        clearList(app.duplicateFiles);
        clearList(app.cacheFiles);
        clearList(app.largeFiles);
        clearList(app.wechatFiles);
        clearList(app.whatsAppFiles);
        clearList(app.lineFiles);

        SharedPrefs.setLong(this, "pre_key_systemcache_space", 0L);
        SharedPrefs.setLong(this, "pre_key_appuninstall_space", 0L);
        SharedPrefs.setLong(this, "pre_key_adtrash_space", 0L);
        SharedPrefs.setLong(this, "pre_key_repeat_space", 0L);
        SharedPrefs.setLong(this, "pre_key_cache_space", 0L);
        SharedPrefs.setLong(this, "pre_key_large_file_space", 0L);
        SharedPrefs.setLong(this, "pre_key_wechatapp_space", 0L);
        SharedPrefs.setLong(this, "pre_key_whatsapp_space", 0L);
        SharedPrefs.setLong(this, "pre_key_line_space", 0L);
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        // The 8-hour low-space check and the Downloads watcher run from the app's start.
        startService(new Intent(this, PushService.class));
        startService(new Intent(this, FileObService.class).setAction("com.svgs.ACTION_COMMAND_START"));

        // The reset and the service start run in that order on one thread, so the scan starts only
        // after the old results are cleared. From Android O, startForegroundService is needed to
        // start a service that may run while the app is in the background, and that service must
        // then call startForeground.
        new Thread(new Runnable() {
            @Override
            public void run() {
                resetSpaceStats();
                Intent i = new Intent(HomeActivity.this, NativeScanService.class);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(i);
                } else {
                    startService(i);
                }
            }
        }).start();
        // Observes the external images URI with notifyForDescendants false; the observer is
        // unregistered in onDestroy.
        mediaObserver = new MediaObserver(this, new Handler());
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);

        // Runs the photo loader on scanExecutor instead of AsyncTask's default serial executor.
        new PhotoLoadTask(this).executeOnExecutor(scanExecutor);

        // Lets fileManageOnclick and onCheckUpdateFinish receive CacheKey posts; matched by the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);


        // The startup check passes false where the drawer entry passes true, and it does not touch
        // updateChecking.
        UpdateUtil.checkUpdate(this, false, 1);

        findViewById(R.id.tv_phone_open).setOnClickListener(this);
        findViewById(R.id.tv_sd_open).setOnClickListener(this);
        findViewById(R.id.dtv_cloud_storage).setOnClickListener(this);
        findViewById(R.id.dtv_remote_manage).setOnClickListener(this);
        findViewById(R.id.dtv_encode_file).setOnClickListener(this);
        findViewById(R.id.dtv_check_update).setOnClickListener(this);
        findViewById(R.id.dtv_fb_focus).setOnClickListener(this);
        findViewById(R.id.dtv_feedback).setOnClickListener(this);
        findViewById(R.id.dtv_about).setOnClickListener(this);
        // Read by closeDrawerDelayed and the left title button; closeDrawerDelayed also
        // null-checks it, so clicks wired above stay harmless.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        settingMenu = (LinearLayout) findViewById(R.id.ll_setting_menu);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SIDEBAR_ENTER);
                drawerLayout.openDrawer(settingMenu);
            }
        });
        // The title bar's right button (the gear) opens the settings screen.
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.startActivity(SettingActivity.class);
            }
        });
        refreshStorageSpace();
        initPager();
    }

    /**
     * On grant, control goes to onStoragePermissionGranted, which opens the encrypt screen. On
     * denial, confirming the dialog asks again after a plain denial. After a permanent denial it
     * opens the app's system settings instead, since the system no longer prompts then.
     */
    public void requestStoragePermission(String... permissions) {
        PermissionRequester.request(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> permissionsGranted) {
                onStoragePermissionGranted();
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                // containsAll means a partial denial shows no dialog. For example, if one storage
                // permission is refused and another refused forever, neither list holds them all.
                boolean denied = permissionsDenied.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                boolean deniedForever = permissionsDeniedForever.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                if (denied | deniedForever) {
                    final boolean finalDeniedForever = deniedForever;
                    getPermissionDialog().show(finalDeniedForever, new PermissionDialog.PermissionDialogListener() {

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            getPermissionDialog().dismiss();
                            if (finalDeniedForever) {
                                AppUtils.launchAppDetailsSettings();
                            } else {
                                requestStoragePermission(PermissionConstants.STORAGE);
                            }
                        }
                    });
                }
            }
        }, permissions);
    }

    /**
     * Internal figures come from the external-storage helpers and SD figures from getUsedSpace and
     * getTotalSpace with true. The SD open entry is enabled only when writable removable storage
     * exists, and its label switches between sd_card and no_sd_card.
     */
    public void refreshStorageSpace() {
        TextView textView = (TextView) findViewById(R.id.tv_phone_space);
        setSpaceText(textView, FileHelper.getExternalUsedSpace(this), FileHelper.getExternalTotalSpace(this));
        textView = (TextView) findViewById(R.id.tv_sd_space);
        setSpaceText(textView, FileHelper.getUsedSpace(this, true), FileHelper.getTotalSpace(this, true));
        textView = (TextView) findViewById(R.id.tv_sd_state);
        textView.setText(FileHelper.hasWritableRemovableStorage(this) ? R.string.sd_card : R.string.no_sd_card);
        findViewById(R.id.tv_sd_open).setEnabled(FileHelper.hasWritableRemovableStorage(this));
    }

    /**
     * Order matters: index 0 is the home page that onPageSelected maps to homePageSelected,
     * followed by the clean and tools pages.
     */
    public List<Pair<String, ? extends BaseFragment>> buildPagerFragments() {
        List<Pair<String, ? extends BaseFragment>> fragments = new ArrayList<>(3);
        fragments.add(new Pair<>(getString(R.string.home_page), new HomeFragment()));
        fragments.add(new Pair<>(getString(R.string.clear), new FileCleanFragment()));
        fragments.add(new Pair<>(getString(R.string.tools), new FileToolsFragment()));
        return fragments;
    }

    /**
     * Tries the Facebook app's link scheme first. When no app handles it, startActivity throws and
     * the page opens as a web address through FileHelper.viewUri instead.
     */
    public void openFacebookPage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000000")));
        } catch (Exception e) {
            FileHelper.viewUri(this, "https://www.facebook.com/example-page-1000000000000000/");
        }
    }

    /**
     * Created on first use and reused, so repeated denials show the same dialog instance.
     */
    public PermissionDialog getPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = new PermissionDialog(this);
        }
        return permissionDialog;
    }


    /**
     * EventBus delivers every CacheKey post to both subscriber methods on the main thread, so each
     * one filters by key. The payload must be a non-null Integer view id, since the cast and the
     * switch's unboxing throw otherwise. Unknown ids do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void fileManageOnclick(CacheKey ck) {
        if (fileManageEvent.equals(ck.key)) {
            Integer id = (Integer) ck.payload;
            switch (id) {
                case R.id.ll_file_uncompress:
                    TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_UNZIP_ENTER);
                    Intent intent = new Intent(this, DocumentActivity.class);
                    intent.putExtra("rootdata", DApp.getAppSettings().getRootData());
                    startActivity(intent);
                    break;
                case R.id.ll_file_encrypt:
                    TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_ENCRYPT_FILE_ENTER);
                    // Without storage permission the request is made and this returns. The encrypt
                    // screen then opens from the grant callback instead of here.
                    if (!PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
                        requestStoragePermission(PermissionConstants.STORAGE);
                        return;
                    }
                    startEncryptPage();
                    break;
                case R.id.ll_photo_settle:
                    TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_PHOTO_SETTLE_FROM_HOME);
                    ActivityUtils.startActivity(SettlePhotoActivity.class);
                    break;
                case R.id.ll_cloud_storage:
                    TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_ENTER);
                    ActivityUtils.startActivity(CloudActivity.class);
                    break;
                case R.id.ll_remote_manage:
                    TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_ENTER);
                    ActivityUtils.startActivity(RemoteManageActivity.class);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (closeDrawerDelayed(0)) {
            return;
        }

        if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
            Toast.makeText(this, R.string.exit_program, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckUpdateFinish(CacheKey ck) {
        if (checkUpdateFinishEvent.equals(ck.key)) {
            updateChecking = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_phone_open: {
                closeDrawerDelayed(200);
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SIDEBAR_INTERNAL_ENTER);
                Intent intent = new Intent(this, StorageManageActivity.class);
                // StorageManageActivity receives storage_type 1 from the phone entry and 2 from
                // the SD entry.
                intent.putExtra("storage_type", 1);
                ActivityUtils.startActivity(intent);
            }
            break;
            case R.id.tv_sd_open: {
                closeDrawerDelayed(200);
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SIDEBAR_SDCARD_ENTER);
                Intent intent = new Intent(this, StorageManageActivity.class);
                intent.putExtra("storage_type", 2);
                ActivityUtils.startActivity(intent);
            }
            break;

            case R.id.dtv_cloud_storage: {
                closeDrawerDelayed(200);
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SIDEBAR_CLOUD_ENTER);
                ActivityUtils.startActivity(CloudActivity.class);
            }
            break;

            case R.id.dtv_check_update: {
                if (!updateChecking) {
                    updateChecking = true;
                    TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CHECK_UPDATE);
                    UpdateUtil.checkUpdate(this, true, 1);
                }
            }
            break;

            case R.id.dtv_remote_manage: {
                closeDrawerDelayed(200);
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SIDEBAR_FTP_ENTER);
                ActivityUtils.startActivity(RemoteManageActivity.class);
            }
            break;

            case R.id.dtv_fb_focus: {
                closeDrawerDelayed(200);
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_FACEBOOK);
                openFacebookPage();
            }
            break;

            case R.id.dtv_encode_file: {
                closeDrawerDelayed(200);
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SIDEBAR_ENCRYPT_ENTER);
                // The drawer close is scheduled before the permission check, so it still happens
                // when this returns to request permission.
                if (!PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
                    requestStoragePermission(PermissionConstants.STORAGE);
                    return;
                }
                startEncryptPage();
            }
            break;

            case R.id.dtv_about: {
                closeDrawerDelayed(200);
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_ABOUT);
                ActivityUtils.startActivity(AboutActivity.class);
            }
            break;

            case R.id.dtv_feedback: {
                closeDrawerDelayed(200);
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_FEEDBACK);
                ActivityUtils.startActivity(FeedbackActivity.class);
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mediaObserver != null) {
            getContentResolver().unregisterContentObserver(mediaObserver);
        }
        scanExecutor.shutdown();
    }
}
