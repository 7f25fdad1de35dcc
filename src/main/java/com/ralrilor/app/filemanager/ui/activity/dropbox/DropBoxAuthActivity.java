/*
 * Runs the Dropbox OAuth2 login and returns the account to the caller as an activity result.
 * onCreate opens the Dropbox authorization screen and starts a thread that sets canAuthorize after
 * 500 ms. Because of this, the onResume that follows launch right away is ignored, and only the
 * one after the user comes back from authorization reads the token. With a token, the shared
 * client is rebuilt and AccountInfoTask fetches the account. On success, the uid, the token and
 * the display name go back in the result intent and the activity finishes.
 */
package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dropbox.core.android.Auth;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.ui.activity.ComnActivity;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@LayoutId(R.layout.activity_drop_box_auth)
public class DropBoxAuthActivity extends ComnActivity {

    /**
     * Intent extra keys under which the caller reads the login result.
     */
    public static String EXTRA_UID = "extra_uid";
    public static String EXTRA_ACCESS_TOKEN = "extra_accesstoken";
    public static String EXTRA_DISPLAY_NAME = "extra_displayname";

    private String logTag = "DropBoxAuthActivity";

    /**
     * Set to true by a background thread 500 ms after onCreate and read in onResume.
     */
    private boolean canAuthorize = false;

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
    }

    protected void fetchAccountInfo(final String accessToken) {
        // Each call gets its own executor; the shutdown below still lets the already-submitted
        // task finish and then lets the pool's threads end.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2,
                TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        AccountInfoTask task = new AccountInfoTask(DropboxClientHolder.getClient(accessToken), new AccountInfoTask.AccountInfoCallback() {
            @Override
            public void onSuccess(com.dropbox.core.v2.users.FullAccount result) {
                hideLoading();
                Intent intent = new Intent();
                intent.putExtra(EXTRA_UID, Auth.getUid());
                intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
                intent.putExtra(EXTRA_DISPLAY_NAME, result.getName().getDisplayName());
                // The caller gets RESULT_OK only on this path; if the user finishes without a
                // token, the caller gets the default cancelled result with no data.
                setResult(RESULT_OK, intent);
                Log.i(logTag, "登录返回 Uid: "
                        + Auth.getUid() + " name: " + result.getName().getDisplayName());
                finish();
            }

            @Override
            public void onError(Exception e) {
                // On failure, only the spinner is hidden and the activity stays open.
                hideLoading();
                Log.i(logTag, "Failed to get account details.", e);
            }
        });
        task.executeOnExecutor(executor);
        executor.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(logTag, "onActivityResult");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Auth.startOAuth2Authentication(this, getString(R.string.dropbox_app_key));

        // Only resumes after the authentication screen has been opened should read the result
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    canAuthorize = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the user returns before 500 ms have passed, the token is not read on that resume.
        if(canAuthorize) {
            String accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                showLoading();
                // The holder's static client is cleared before initClient is called with the new
                // token.
                DropboxClientHolder.client = null;
                DropboxClientHolder.initClient(accessToken);
                fetchAccountInfo(accessToken);
            } else {
                // A null token means authorization did not complete, so the activity ends without
                // setting a result.
                Log.i(logTag, "登录DropBox授权失败");
                finish();
            }
        }

    }

}
