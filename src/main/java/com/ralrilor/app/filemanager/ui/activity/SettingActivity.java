/*
 * Settings screen whose rows start an update check, open the help, feedback and about screens, or
 * open an external web page through a view intent. Each tap is first reported to TrackerHub. An
 * EventBus subscription, registered in initTitleBars and removed in onDestroy, signals the end of
 * an update check so that another one can start.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.update.UpdateUtil;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.misc.StorageUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@LayoutId(R.layout.activity_setting)
public class SettingActivity extends ComnActivity implements View.OnClickListener {
    /**
     * The key that onCheckUpdateFinish compares, which picks the update-finished post out of all
     * CacheKey events.
     */
    public static final String checkUpdateFinishEvent = CacheKey.generate(SettingActivity.class, "EVENT_CHECK_UPDATE_FINISH");
    /**
     * True from the tap that starts a check until the matching finish event arrives; taps in
     * between are ignored.
     */
    private boolean checkingUpdate;
    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        // Registers without an isRegistered check, and EventBus rejects a second registration, so
        // this must run once per instance; onDestroy undoes it.
        EventBus.getDefault().register(this);
        findViewById(R.id.dtv_check_update).setOnClickListener(this);
        findViewById(R.id.dtv_help).setOnClickListener(this);
        findViewById(R.id.dtv_fb_focus).setOnClickListener(this);
        findViewById(R.id.dtv_feedback).setOnClickListener(this);
        findViewById(R.id.dtv_about).setOnClickListener(this);
    }

    @Override
    protected void setStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Status bar alpha is 50 before Android M and 0 from M on, with light-mode icons;
            // below KitKat nothing changes.
            BarUtils.setStatusBarAlpha(this, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 50 : 0, true);
            BarUtils.setStatusBarLightMode(this, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckUpdateFinish(CacheKey cacheKey) {
        if (checkUpdateFinishEvent.equals(cacheKey.key)) {
            checkingUpdate = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dtv_check_update:
                if (!checkingUpdate) {
                    checkingUpdate = true;
                    TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CHECK_UPDATE);
                    UpdateUtil.checkUpdate(this, true, 1);
                }
                break;
            case R.id.dtv_help:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_HELP);
                ActivityUtils.startActivity(HelpActivity.class);
                break;
            case R.id.dtv_fb_focus:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_FACEBOOK);
                String url = "https://social.example/app-page/";
                Uri uri = Uri.parse(url);
                Intent it = new Intent();
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.setAction(Intent.ACTION_VIEW);
                it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                it.setData(uri);
                // The view intent starts only when some app can handle it, so without one the tap
                // records the tracking event and does nothing else.
                boolean canResolveIntent = StorageUtils.canResolveIntent(this, it);
                if(canResolveIntent) {
                    this.startActivity(it);
                }
                break;
            case R.id.dtv_feedback:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_FEEDBACK);
                ActivityUtils.startActivity(FeedbackActivity.class);
                break;
            case R.id.dtv_about:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_ABOUT);
                ActivityUtils.startActivity(AboutActivity.class);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops events from reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
    }


}
