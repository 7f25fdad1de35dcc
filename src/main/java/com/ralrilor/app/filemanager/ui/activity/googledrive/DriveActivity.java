/*
 * Signs the user in to Google Drive and returns the chosen account name to the caller. onCreate
 * checks Play services and then opens the account picker. The picked account is used to build a
 * Drive client, and AccountCheckTask makes one test listing of the root. A successful listing, or
 * a granted authorization after a recoverable auth error, ends with RESULT_OK and a "DisplayName"
 * extra, while no network, a cancelled picker or a failed listing simply finishes the activity.
 * accountName, credential and driveService are filled in by these steps in that order.
 */
package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.blankj.utilcode.util.ToastUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.NetworkUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DriveActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
    private static final int REQUEST_ACCOUNT_PICKER = 1;
    private static final int REQUEST_AUTHORIZATION = 2;

    private String accountName;
    /**
     * Built once an account is picked. startAccountPicker opens the picker only while this is
     * null.
     */
    private Drive driveService = null;
    private GoogleAccountCredential credential = null;

    private FileList fileList = null;

    /**
     * Set by AccountCheckTask's background step when the listing throws anything other than a
     * recoverable auth error.
     */
    private Exception lastError;

    public LoadingDialog loadingDialog;

    /**
     * Runs AccountCheckTask. onDestroy shuts it down, so any task submitted after that is
     * rejected.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>());

    /**
     * Wraps the credential's initializer so that each request first gets the credential's setup
     * and then 10-second connect and read timeouts. Because the timeouts are applied last, they
     * override whatever the credential set.
     */
    private HttpRequestInitializer withTimeouts(
            final HttpRequestInitializer requestInitializer) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
                requestInitializer.initialize(httpRequest);
                httpRequest.setConnectTimeout(10000);
                httpRequest.setReadTimeout(10000);
            }
        };
    }

    /**
     * Builds the Drive client. The root URL comes from the default shared preferences under
     * DriveHelper.PREF_ROOT_URL and falls back to Drive.DEFAULT_ROOT_URL when it is unset.
     */
    private Drive buildDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                withTimeouts(credential))
                .setRootUrl(PreferenceManager.getDefaultSharedPreferences(this)
                        .getString(DriveHelper.PREF_ROOT_URL, Drive.DEFAULT_ROOT_URL))
                .setApplicationName("NoxFileManager")
                .build();
    }

    /**
     * Creates the loading dialog before the picker launches so that onActivityResult has one to
     * show. Request code 1 passed below equals REQUEST_ACCOUNT_PICKER.
     */
    private void startAccountPicker() {
        loadingDialog = new LoadingDialog(this);
        if (driveService == null) {
            // Asks for the full DRIVE scope.
            credential = GoogleAccountCredential.usingOAuth2(this,
                    Arrays.asList(DriveScopes.DRIVE));
            startActivityForResult(
                    credential.newChooseAccountIntent(),
                    1);
            Log.i("SRLog", "选择账号");
        }
    }

    /**
     * Starts the single check listing. The empty string passed to the task makes AccountCheckTask
     * list the root.
     */
    private void listFiles(String fileId) {
        AccountCheckTask task = new AccountCheckTask();
        task.executeOnExecutor(executor, "");
    }

    // 检查 Google Play 是否可用
    private boolean checkPlayServices(){
        // Returns true only when Play services report SUCCESS. A user-resolvable problem also
        // shows a dialog whose button finishes the activity.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(this);
        if(status!= ConnectionResult.SUCCESS) {
            if(apiAvailability.isUserResolvableError(status)) {
                showNoPlayServicesDialog(REQUEST_GOOGLE_PLAY_SERVICES);
            }
            return false;
        }
        return true;
    }

    private void dismissLoading(){
        // Dismissal is skipped when no dialog was ever created or the activity is already
        // finishing or destroyed.
        if (loadingDialog != null && !isDestroyed() && !isFinishing()){
            loadingDialog.dismiss();
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    void showNoPlayServicesDialog(final int requestCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(DriveActivity.this)
                        .setMessage(getString(R.string.hint_no_google_play))
                        .setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();
                dialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continues the flow after each launched screen returns: the account picker, the Play
        // services fix or the authorization screen.
        switch (requestCode){
            case REQUEST_ACCOUNT_PICKER:
                {
                    Log.i("SRLog", "REQUEST_ACCOUNT_PICKER");
                    // A result without data or extras counts as cancelled and finishes the
                    // activity.
                    if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                        // Connectivity is checked before anything is built, so picking an account
                        // while offline finishes at once with a message.
                        boolean isnetWork = NetworkUtils.isConnected(this);
                        if (!isnetWork) {
                            ToastUtils.showShort(getString(R.string.network_error));
                            finish();
                            return;
                        }
                        Log.i("SRLog", "RESULT_OK");
                        if (!isFinishing()) {
                            loadingDialog.show();
                        }
                        accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        Log.i("SRLog", "accountName:  " + accountName);
                        if (accountName != null) {
                            credential.setSelectedAccountName(accountName);
                            // The account is set on the credential before the client is built from
                            // it, because requests authorize with that account.
                            driveService = buildDriveService(credential);
                            Intent intent = new Intent();
                            intent.putExtra("OpenId", "");
                            intent.putExtra("DisplayName", accountName);
                            listFiles(accountName);
                        }
                    } else {
                        dismissLoading();
                        finish();
                    }
                }
                break;
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // After a successful Play services fix the picker opens. Otherwise availability is
                // checked again, which may show the dialog again.
                if (resultCode == RESULT_OK) {
                    startAccountPicker();
                } else {
                    checkPlayServices();
                }
                break;
            case REQUEST_AUTHORIZATION:
                // Authorization granted after a recoverable auth error reports the account back
                // without listing again.
                if (resultCode == RESULT_OK) {
                    Log.i("SRLog", "授权成功");
                    TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLOUD_ACCOUNT_AUTHORIZATION);
                    Intent intent = new Intent();
                    intent.putExtra("OpenId", "");
                    intent.putExtra("DisplayName", accountName);
                    setResult(RESULT_OK, intent);
                    dismissLoading();
                    ToastUtils.showShort(R.string.author_success);
                    finish();
                } else{
                    Log.i("SRLog", "授权失败");
                    ToastUtils.showShort(R.string.author_fail);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive);
        Log.i("SRLog", "onCreate()");
        if (checkPlayServices()){
            startAccountPicker();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        // Shutting down lets tasks that are already running finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Makes one listing with the Drive client to check that the account works.
     */
    class AccountCheckTask extends AsyncTask<String, Void, FileList>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected FileList doInBackground(String... strings) {
            FileList result = null;
            try {
                // A null or empty parameter lists the root; any other id is put into a parents
                // query, so "abc" gives "'abc' in parents".
                if (strings[0]==null ||strings[0].equals("")){
                    result = driveService.files().list().setQ("'root' in parents").execute();
                }else{
                    result = driveService.files().list().setQ("'" + strings[0] + "' in parents").execute();
                }

            } catch (UserRecoverableAuthIOException e) {
                // A recoverable auth error launches the consent screen with REQUEST_AUTHORIZATION.
                // result stays null and lastError unset, so onPostExecute neither finishes nor
                // reports anything, and onActivityResult carries on from there.
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            } catch (Exception e) {
                e.printStackTrace();
                lastError = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(FileList result) {
            super.onPostExecute(result);
            fileList = result;
            dismissLoading();
            Log.i("SRLog", "get fileList");
            // An error finishes the activity without setting a result.
            if (lastError != null) {
                ToastUtils.showShort(getString(R.string.network_error));
                finish();
            }
            // Any non-null listing, even an empty one, counts as a working account.
            if (result != null) {
                Log.i("SRLog", "fileList size:" + result.getFiles().size());
                Intent intent = new Intent();
                intent.putExtra("OpenId", "");
                intent.putExtra("DisplayName", accountName);
                setResult(RESULT_OK, intent);
                finish();
            }
        }


    }

    /**
     * A transparent, undimmed dialog that holds a progress bar. Touches outside it do not cancel
     * it, and back dismisses it and finishes the activity.
     */
    class LoadingDialog extends Dialog{

        private Context context;
        private ProgressBar progressBar;

        public LoadingDialog (@NonNull Context context) {
            super(context);
            this.context = context;
            setCanceledOnTouchOutside(false);
            setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismissLoading();
                        finish();
                        return true;
                    }
                    return false;
                }
            });
            showProgress();
        }
        private void showProgress(){
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getWindow().setDimAmount(0);
            // The bar layout is inflated into the dialog's content view only once; later calls
            // just make it visible.
            if (progressBar == null){
                ViewGroup parent = (ViewGroup)findViewById(android.R.id.content);
                View.inflate(context, R.layout.wrap_comnbar, parent);
                progressBar = (ProgressBar)findViewById(R.id.comn_bar);
            }
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
