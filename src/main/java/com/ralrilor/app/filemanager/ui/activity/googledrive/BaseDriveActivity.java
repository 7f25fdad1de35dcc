package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;

import java.util.Arrays;

/**
 * An abstract activity that handles authorization and connection to the Drive
 * services.
 */
public abstract class BaseDriveActivity extends SelectActivity {
    /**
    * Handles high-level drive functions like sync
    */
    private DriveClient driveClient;

    /**
    * Handle access to Drive resources/files.
    */
    private DriveResourceClient driveResourceClient;

    /**
    * Task that will be resolved when the drive file has been opened.
    */
    private TaskCompletionSource<DriveId> openFileTask;

    public GoogleAccountCredential credential = null;
    public Drive driveService = null;


    /**
     * A new REST Drive service is built on each call, over the given credential.
     */
    private Drive createDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName("NoxFileManager")
                .build();
    }

    /**
     * Both clients are bound to the application context. onDriveReady runs only after both are
     * assigned, so subclasses can use them there.
     */
    private void initDriveClients(GoogleSignInAccount signInAccount) {
        driveClient = com.google.android.gms.drive.Drive.getDriveClient(getApplicationContext(), signInAccount);
        driveResourceClient = com.google.android.gms.drive.Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        onDriveReady(signInAccount);
    }

    /**
     * A null name leaves credential and driveService as they were, which is null if never set.
     */
    private void initCredential(String accountName) {
        if (accountName != null) {
            // Requests the full DriveScopes.DRIVE scope, wider than the SCOPE_FILE and
            // SCOPE_APPFOLDER used in signOut2.
            credential = GoogleAccountCredential.usingOAuth2(
                    this, Arrays.asList(DriveScopes.DRIVE));
            credential.setSelectedAccountName(accountName);
            driveService = createDriveService(credential);
        }
    }

    /**
    * Called after a successful sign-in. Initializes the Drive clients and then calls
    * [.onDriveReady].
    *
    * @param signInAccount The signed in account.
    */
    private void onSignInSuccess(GoogleSignInAccount signInAccount) {
        initDriveClients(signInAccount);
    }


    /**
    * Called once the Drive clients have been initialized for the signed-in account.
    *
    * @param signInAccount The signed-in account.
    */
    protected abstract void onDriveReady(GoogleSignInAccount signInAccount);

    /**
    * Called if sign-in fails.
    *
    * @param msg the error message
     */
    protected abstract void onError(String msg);


    /**
    * Handles resolution callbacks.
    */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the sign-in result and 1 is the file-open result. Any other code only
        // reaches super.
        switch (requestCode) {
            case 0:
                // onError runs before finish, so subclasses can react while the activity is still
                // alive.
                if (resultCode != RESULT_OK) {
                    Log.e("BaseDriveActivity", "Sign-in failed.");
                    onError("Sign-in failed.");
                    finish();
                    return;
                }

                Task<GoogleSignInAccount> getAccountTask =
                        GoogleSignIn.getSignedInAccountFromIntent(data);
                // The task is read synchronously. A failed or unfinished task counts as a failed
                // sign-in.
                if (getAccountTask.isSuccessful()) {
                    onSignInSuccess(getAccountTask.getResult());
                } else {
                    Log.e("BaseDriveActivity", "Sign-in failed.");
                    onError("Sign-in failed.");
                    finish();
                }
                break;
            case 1:
                if (openFileTask == null) {
                    break;
                }
                if (resultCode == RESULT_OK) {
                    // A completed TaskCompletionSource cannot be set again, so each open request
                    // needs a fresh one.
                    DriveId driveId = data.getParcelableExtra("response_drive_id");
                    openFileTask.setResult(driveId);
                } else {
                    // Failing the task releases anything waiting on the opened file.
                    openFileTask.setException(new RuntimeException("Unable to open file"));
                }
                break;
        }
    }

    /**
    * Sets up the Drive credential and service for a fixed account.
    */
    @Override
    protected void onStart() {
        // onStart runs each time the activity becomes visible, so the credential and service are
        // rebuilt each time.
        super.onStart();
        initCredential("drive-account@mail.example");
    }


    /**
     * signOut returns a Task that is not observed, so this method returns before the sign-out
     * completes.
     */
    public void signOut2(){
        GoogleSignInOptions gso = new GoogleSignInOptions.
                Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                requestScopes(com.google.android.gms.drive.Drive.SCOPE_FILE).
                requestScopes(com.google.android.gms.drive.Drive.SCOPE_APPFOLDER).
                build();
        GoogleSignInClient gsc = GoogleSignIn.getClient(this,gso);
        gsc.signOut();
    }
}
