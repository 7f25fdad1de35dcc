package com.ralrilor.app.filemanager.common.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.net.BaseCallBack;
import com.ralrilor.app.filemanager.net.NetCenter;
import com.ralrilor.app.filemanager.net.response.BaseResponse;
import com.ralrilor.app.filemanager.net.response.entity.CheckUpdateInfo;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Asks the backend for the published version and acts on it: a newer version code than this
 * build's is offered for download (a forced update cannot be put off; a silent one of an
 * automatic check downloads without asking); otherwise a manual check says the app is up to
 * date. When the check ends, CacheKey(<caller>.checkUpdateFinishEvent) is posted so the caller's
 * button works again.
 */
public class UpdateUtil {

    private UpdateUtil() {
    }

    /**
     * @param manual the user asked (messages for "up to date" and failures are shown only then)
     * @param type   the kind of check; 1 is the app's own update
     */
    public static void checkUpdate(final Context context, final boolean manual, int type) {
        // The finish key of each screen is built the same way from its class (see
        // HomeActivity.checkUpdateFinishEvent and SettingActivity.checkUpdateFinishEvent).
        final String finishKey = CacheKey.generate(context.getClass(), "EVENT_CHECK_UPDATE_FINISH");
        NetCenter.checkUpdate(new BaseCallBack<CheckUpdateInfo>(context) {
            @Override
            public void onError(Call<BaseResponse<CheckUpdateInfo>> call, Response<BaseResponse<CheckUpdateInfo>> response, String msg) {
                if (manual) {
                    ToastUtils.showShort(R.string.update_check_failed);
                }
                EventBus.getDefault().post(new CacheKey(finishKey));
            }

            @Override
            public void onSuccess(Call<BaseResponse<CheckUpdateInfo>> call, Response<BaseResponse<CheckUpdateInfo>> response, CheckUpdateInfo data) {
                if (data != null && data.getVcode() > FileHelper.getVersionCode()) {
                    if (data.getSilent() && !manual && !data.getForce()) {
                        download(context, data);
                    } else {
                        showUpdateDialog(context, data);
                    }
                } else if (manual) {
                    ToastUtils.showShort(R.string.update_latest);
                }
                EventBus.getDefault().post(new CacheKey(finishKey));
            }
        });
    }

    private static void showUpdateDialog(final Context context, final CheckUpdateInfo info) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.update_new_version, info.getVname()))
                .setMessage(info.getNote())
                .setCancelable(!info.getForce())
                .setPositiveButton(R.string.update_now, (dialog, which) -> download(context, info));
        if (!info.getForce()) {
            builder.setNegativeButton(R.string.update_later, null);
        }
        builder.show();
    }

    /** Hands the package at info's url to the system download manager. */
    private static void download(Context context, CheckUpdateInfo info) {
        if (TextUtils.isEmpty(info.getUrl())) {
            return;
        }
        try {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.getUrl()))
                    .setTitle(context.getString(R.string.update_new_version, info.getVname()))
                    .setMimeType("application/vnd.android.package-archive")
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            "filemanager-" + info.getVname() + ".apk");
            manager.enqueue(request);
            ToastUtils.showShort(R.string.update_downloading);
        } catch (RuntimeException e) {
            ToastUtils.showShort(R.string.update_check_failed);
        }
    }
}
