/*
 * Keeps one process-wide Dropbox client, built on the first call with the given access token and
 * reused afterwards. When the API address saved in default preferences parses and differs from
 * DEFAULT_API_URL, an OkHttp interceptor redirects every request to that address.
 */
package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.preference.PreferenceManager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.ralrilor.app.filemanager.DApp;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class DropboxClientHolder {

    /**
     * Setting (default preferences) with the address of the Dropbox API. Its default is the real
     * host; any other address (e.g. the stand-in server of stubs/dropbox_server.py) receives the
     * API and content calls alike.
     */
    public static final String PREF_API_URL = "dropbox_api_url";
    public static final String DEFAULT_API_URL = "https://api.dropboxapi.com";

    /**
     * Shared by all callers; once it is set, tokens passed to later initClient or getClient calls
     * are ignored.
     */
    public static DbxClientV2 client;

    public static void initClient(String accessToken) {
        if (DropboxClientHolder.client == null) {
            OkHttpClient okHttpClient = OkHttp3Requestor.defaultOkHttpClient();
            // HttpUrl.parse returns null for a malformed value, and a null address leaves the
            // default OkHttp client unchanged.
            final HttpUrl apiUrl = HttpUrl.parse(PreferenceManager.getDefaultSharedPreferences(DApp.getInstance())
                    .getString(PREF_API_URL, DEFAULT_API_URL));
            if (apiUrl != null && !apiUrl.equals(HttpUrl.parse(DEFAULT_API_URL))) {
                okHttpClient = okHttpClient.newBuilder().addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Only scheme, host and port are replaced, so the path and query survive;
                        // a content download keeps its /2/files/download path.
                        HttpUrl url = chain.request().url().newBuilder().scheme(apiUrl.scheme())
                                .host(apiUrl.host()).port(apiUrl.port()).build();
                        return chain.proceed(chain.request().newBuilder().url(url).build());
                    }
                }).build();
            }
            DbxRequestConfig config = DbxRequestConfig.newBuilder("Sample Storage App")
                    .withHttpRequestor(new OkHttp3Requestor(okHttpClient))
                    .build();
            DropboxClientHolder.client = new DbxClientV2(config, accessToken);
        }
    }

    public static DbxClientV2 getClient(String accessToken) {
        if (DropboxClientHolder.client == null) {
            initClient(accessToken);
        }
        return DropboxClientHolder.client;
    }
}
