/*
 * Shows the about screen: initTitleBars fills the version text from FileHelper.getVersionName()
 * and makes the privacy entry first log an analytics event and then open the privacy-policy page
 * through FileHelper.viewUri.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;

@LayoutId(value = R.layout.activity_about)
public class AboutActivity extends ComnActivity {


    @Override
    protected void initTitleBars() {
        // The superclass title-bar setup runs first, and the version string is then put into the
        // about_version_name format.
        super.initTitleBars();
        ((TextView) findViewById(R.id.tv_version))
                .setText(String.format(getString(R.string.about_version_name),
                        FileHelper.getVersionName()));

        findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent before the page opens, so each tap is counted even if opening
                // the page fails.
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_PRIVACY_POLICY_ENTER);
                FileHelper.viewUri(AboutActivity.this, "https://www.filemanager.example/privacy");
            }
        });
    }
}
