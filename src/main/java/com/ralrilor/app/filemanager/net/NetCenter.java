/*
 * Builds the request parameters for four HTTP calls (update check, feedback, sending an email
 * verification code, and checking that code) and enqueues each one asynchronously on the service
 * from NetBase, so the given callback receives the result. Every URL gets the query string from
 * FileHelper.buildSignedQuery for the app instance appended to it. The verify call reads a token
 * from KeyValueCache under "key_verifi_token", so it depends on that value having been stored
 * beforehand.
 */
package com.ralrilor.app.filemanager.net;

import com.blankj.utilcode.util.DeviceUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.KeyValueCache;
import com.ralrilor.app.filemanager.common.utils.LocaleHelper;
import com.ralrilor.app.filemanager.net.response.entity.CheckUpdateInfo;
import com.ralrilor.app.filemanager.net.response.entity.FindPwdSendEmailBean;
import com.ralrilor.app.filemanager.net.response.entity.FindPwdVertifyCodeBean;

import java.util.HashMap;

public class NetCenter {
    /**
     * Sends the version code, the device MAC address and the language, and the response is parsed
     * into CheckUpdateInfo for f.
     */
    public static void checkUpdate(BaseCallBack<CheckUpdateInfo> f) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("vcode", FileHelper.getVersionCode());
        params.put("mac", DeviceUtils.getMacAddress());
        params.put("language", FileHelper.getLanguage());
        NetBase.getNetService().checkUpdate("https://api.example/v1/version/filemanager/latest" + FileHelper.buildSignedQuery(DApp.getInstance()), params).enqueue(f);
    }

    /**
     * The callback is a raw BaseCallBack, so the response body is not bound to a specific entity
     * type here.
     */
    public static void feedback(String email, String content, BaseCallBack f) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("vcode", FileHelper.getVersionCode());
        params.put("vname", FileHelper.getVersionName());
        params.put("model", android.os.Build.MODEL);
        params.put("language", FileHelper.getLanguage());
        params.put("email", email);
        params.put("content", content);
        NetBase.getNetService().feedback("https://api.example/v1/feedback/filemanager" + FileHelper.buildSignedQuery(DApp.getInstance()), params).enqueue(f);
    }

    /**
     * Language and country come from LocaleHelper's current locale, unlike the other calls, which
     * use FileHelper.getLanguage; the address goes under the key "mail", not "email".
     */
    public static void sendEmailVerifiCode(String email, BaseCallBack<FindPwdSendEmailBean> f){
        HashMap<String, Object> params = new HashMap<>();
        LocaleHelper.LocaleInfo info = LocaleHelper.getCurrentLocale();
        params.put("language", info.getLanguage());
        params.put("country", info.getCountry());
        params.put("mail", email);
        NetBase.getNetService().sendEmailVerifiCode("https://api.example/mail/filemanager/send"+FileHelper.buildSignedQuery(DApp.getInstance()), params).enqueue(f);
    }

    public static void verifyEmailCode(String code, BaseCallBack<FindPwdVertifyCodeBean> f){
        // If nothing is stored under this key, whatever getStringValue returns is sent as the
        // token unchanged.
        String token = KeyValueCache.getInstance().getStringValue("key_verifi_token");
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("token", token);
        NetBase.getNetService().verifyEmailCode("https://api.example/mail/filemanager/code/verify"+FileHelper.buildSignedQuery(DApp.getInstance()), params).enqueue(f);
    }


}
