package com.ralrilor.app.filemanager.net;

import com.ralrilor.app.filemanager.net.response.BaseResponse;
import com.ralrilor.app.filemanager.net.response.entity.CheckUpdateInfo;
import com.ralrilor.app.filemanager.net.response.entity.FindPwdSendEmailBean;
import com.ralrilor.app.filemanager.net.response.entity.FindPwdVertifyCodeBean;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * 网络接口
 */
public interface INetService {

    /**
     * 检查更新
     */
    @POST
    Call<BaseResponse<CheckUpdateInfo>> checkUpdate(@Url String cmd, @Body() HashMap<String, Object> params);

    /**
     * 意见反馈提交
     */
    @POST
    Call<BaseResponse>feedback(@Url String cmd,@Body() HashMap<String, Object> params);


    /**
     * 查找密码界面发送邮箱验证码
     */
    @POST
    Call<BaseResponse<FindPwdSendEmailBean>>sendEmailVerifiCode(@Url String cmd, @Body() HashMap<String, Object> params);

    /**
     * 查找密码界面验证邮箱验证码是否正确
     */
    @POST
    Call<BaseResponse<FindPwdVertifyCodeBean>>verifyEmailCode(@Url String cmd,@Body()HashMap<String,Object>params);
}
