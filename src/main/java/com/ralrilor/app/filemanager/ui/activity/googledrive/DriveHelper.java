package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.IOException;
import java.util.Arrays;

/**
 * Holds one Drive client shared by every task in this package. Tasks reach it only through
 * getService.
 */
public class DriveHelper {

    /**
     * Setting (default preferences) with the Drive API root URL. Its default is the real one; the
     * stand-in server of stubs/drive_server.py is reached by setting it to that server's address.
     */
    public static final String PREF_ROOT_URL = "drive_root_url";

    private static Drive service  = null;

    /**
     * Runs the wrapped initializer first, then sets 30-second connect and read timeouts, so these
     * values apply to every request.
     */
    private static HttpRequestInitializer withTimeouts(final HttpRequestInitializer initializer) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
                initializer.initialize(httpRequest);
                httpRequest.setConnectTimeout(30000);
                httpRequest.setReadTimeout(30000);
            }
        };
    }


    public static Drive getService() {
        // Throws until initialize has run with a non-null account name.
        if (service == null)
        throw new IllegalStateException("Service not initialized.");
        return service;
    }

    private static Drive createService(GoogleAccountCredential credential) {
        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), withTimeouts(credential))
                .setRootUrl(PreferenceManager.getDefaultSharedPreferences(credential.getContext())
                        .getString(PREF_ROOT_URL, Drive.DEFAULT_ROOT_URL))
                .setApplicationName("Sample Drive Browser")
                .build();
    }

    /**
     * Initialises the service.
     * This method must be called before calling getService
     *
     * @param context The application context
     * @param accountName The user's account name
     */
    public static void initialize(Context context, String accountName) {
        Log.i("SRLog", "accountName:" + accountName);
        // A null account name leaves the existing service untouched, so any earlier client stays
        // in use, or getService keeps throwing.
        if (accountName != null) {
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(context, Arrays.asList(DriveScopes.DRIVE));

            credential.setSelectedAccountName(accountName);

            service = createService(credential);

        }
    }
}
