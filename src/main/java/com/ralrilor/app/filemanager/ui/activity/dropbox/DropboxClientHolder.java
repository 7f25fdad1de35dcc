package com.ralrilor.app.filemanager.ui.activity.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds one Dropbox client for the whole process.
 */
public class DropboxClientHolder {

    public static DbxClientV2 client;

    /**
     * Only the first token builds a client. Later tokens are ignored until client is set back to
     * null.
     */
    public static void initClient(String accessToken) {
        if (DropboxClientHolder.client == null) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("Sample Storage App")
                    .withHttpRequestor(new com.dropbox.core.http.OkHttp3Requestor(com.dropbox.core.http.OkHttp3Requestor.defaultOkHttpClient()))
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
