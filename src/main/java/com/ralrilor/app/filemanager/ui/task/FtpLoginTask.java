/*
 * Logs in to an FTP server on a background thread and hands the resulting document list to a
 * LoginCallback on the main thread, with the activity's loading indicator shown in between. The
 * server settings come from the given FTPInfo when present. Otherwise they are read from the
 * saved-server provider by a "serverName:port" key. The list stays null when the activity is gone
 * before the lookup or when no saved row matches.
 */
package com.ralrilor.app.filemanager.ui.task;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.FTPInfo;
import com.ralrilor.app.filemanager.net.FtpClientService;
import com.ralrilor.app.filemanager.ui.activity.ComnActivity;
import com.ralrilor.app.filemanager.ui.provider.RemoteManagerProvider;

import java.lang.ref.WeakReference;
import java.util.List;

public class FtpLoginTask extends AsyncTask<Void, Integer, List<DocumentInfo>> {
    private String serverKey;
    private FTPInfo ftpInfo;
    private LoginCallback callback;
    private WeakReference<ComnActivity> activityRef;


    /**
     * Receives the login result, which may be null.
     */
    public interface LoginCallback {
        void onResult(List<DocumentInfo> list);
    }

    public FtpLoginTask(ComnActivity activity, String key, FTPInfo info, LoginCallback cb) {
        activityRef = new WeakReference<>(activity);
        serverKey = key;
        ftpInfo = info;
        callback = cb;
    }

    protected List<DocumentInfo> loadFtpList(Void... params) {
        List<DocumentInfo> list = null;
        // An FTPInfo passed in takes priority over serverKey. In both branches the last three
        // login arguments are empty strings.
        if (ftpInfo != null) {
            list = FtpClientService.getInstance().login(ftpInfo.connectMode, ftpInfo.serverName, ftpInfo.port,
                    ftpInfo.username, ftpInfo.password, ftpInfo.charset, ftpInfo.ftpmode, ftpInfo.anonymous, ftpInfo.remotePath, "", "", "");
        } else if (!TextUtils.isEmpty(serverKey)) {
            // the key has the form "serverName:port"
            String[] args = new String[0];
            // The port follows the last colon, so a server name with colons (IPv6) stays whole.
            if (serverKey.contains(":")) {
                args = new String[]{serverKey.substring(0, serverKey.lastIndexOf(':')), serverKey.substring(serverKey.lastIndexOf(':') + 1)};
            }
            ComnActivity activity = activityRef.get();
            // The provider lookup needs a live activity for its content resolver; without one the
            // method returns null.
            if (activity == null) {
                return list;
            }
            Cursor cursor = activity.getContentResolver().query(RemoteManagerProvider.getContentUri(), null, "serverName=? and port=?", args, null);
            if (cursor != null) {
                // This local FTPInfo shadows the field. Only the first matching row is read and
                // used to log in.
                FTPInfo ftpInfo = new FTPInfo();
                if (cursor.moveToNext()) {
                    ftpInfo.serverName = DocumentInfo.getCursorString(cursor, "serverName");
                    ftpInfo.port = DocumentInfo.getCursorString(cursor, "port");
                    ftpInfo.username = DocumentInfo.getCursorString(cursor, "username");
                    ftpInfo.password = DocumentInfo.getCursorString(cursor, "password");
                    ftpInfo.charset = DocumentInfo.getCursorString(cursor, "charset");
                    ftpInfo.ftpmode = DocumentInfo.getCursorString(cursor, "ftpmode");
                    ftpInfo.anonymous = DocumentInfo.getCursorString(cursor, "anonymous");
                    ftpInfo.remotePath = DocumentInfo.getCursorString(cursor, "remotePath");
                    ftpInfo.connectMode = DocumentInfo.getCursorString(cursor, "connectMode");
                    ftpInfo.ssl = DocumentInfo.getCursorString(cursor, "ssl");
                    ftpInfo.ftpsport = DocumentInfo.getCursorString(cursor, "ftpsport");
                    ftpInfo.trustmgr = DocumentInfo.getCursorString(cursor, "trustmgr");
                    ftpInfo.displayName = DocumentInfo.getCursorString(cursor, "displayName");
                    ftpInfo.lastModified = DocumentInfo.getCursorLong(cursor, "lastModified");
                    list = FtpClientService.getInstance().login(ftpInfo.connectMode, ftpInfo.serverName, ftpInfo.port,
                            ftpInfo.username, ftpInfo.password, ftpInfo.charset, ftpInfo.ftpmode, ftpInfo.anonymous, ftpInfo.remotePath, "", "", "");
                }
            }
            // The cursor is closed here whether or not a row matched.
            FileHelper.closeCursor(cursor);
        }
        return list;
    }

    /**
     * Runs on the main thread. It hides the loading indicator if the activity still exists, then
     * passes the list, null included, to any callback that was set.
     */
    protected void deliverResult(List<DocumentInfo> list) {
        if (activityRef.get() != null) {
            activityRef.get().hideLoading();
        }
        if (callback != null) {
            callback.onResult(list);
        }
    }

    @Override
    protected List<DocumentInfo> doInBackground(Void[] params) {
        return loadFtpList(params);
    }

    @Override
    protected void onPostExecute(List<DocumentInfo> result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The loading indicator is shown before the work starts and hidden again in deliverResult.
        if (activityRef.get() != null) {
            activityRef.get().showLoading();
        }
    }
}
