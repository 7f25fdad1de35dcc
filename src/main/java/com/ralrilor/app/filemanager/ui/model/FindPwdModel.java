/*
 * Wraps two password-recovery network calls, one that sends an email code for a user name and one
 * that verifies a code, and turns each response into a FindPwdCallback result. Empty input sends
 * nothing and never calls back. Failures report state 0 in general, state 1 when sending fails
 * with error code 1024, and state 2 when verification fails with any nonzero error code.
 */
package com.ralrilor.app.filemanager.ui.model;

import android.text.TextUtils;
import android.util.Log;

import com.ralrilor.app.filemanager.net.BaseCallBack;
import com.ralrilor.app.filemanager.net.NetCenter;
import com.ralrilor.app.filemanager.net.response.BaseResponse;
import com.ralrilor.app.filemanager.net.response.entity.FindPwdSendEmailBean;
import com.ralrilor.app.filemanager.net.response.entity.FindPwdVertifyCodeBean;

import retrofit2.Call;
import retrofit2.Response;

public class FindPwdModel {

    public void sendEmailCode(String userName, final FindPwdCallback callback) {
        if (!TextUtils.isEmpty(userName)) {
            NetCenter.sendEmailVerifiCode(userName, new BaseCallBack() {

                @Override
                public void onSuccess(Call call, Response response, Object data) {
                    // The raw data object is cast to the send-email bean, and the typed
                    // handleSuccess does the checks.
                    handleSuccess(call, response, (FindPwdSendEmailBean) data);
                }

                public void handleSuccess(Call<BaseResponse<FindPwdSendEmailBean>> call,
                                          Response<BaseResponse<FindPwdSendEmailBean>> response, FindPwdSendEmailBean data) {
                    // Success needs both a bean and a non-empty token. If either is missing,
                    // control falls through to onFailed(0), so a successful response without a
                    // token still counts as a failure.
                    if (data != null) {
                        Log.d("hj", "FindPwdModel.onSuccess: 发送成功");
                        if (!TextUtils.isEmpty(data.getToken())) {
                            if (callback != null) {
                                callback.onSuccess(data.getToken());
                            }
                            return;
                        }
                    }
                    if (callback != null) {
                        callback.onFailed(0);
                    }
                    Log.d("hj", "FindPwdModel.onSuccess: 发送失败");
                }

                @Override
                public void onError(Call call, Response response, String error) {
                    Log.d("hj", "FindPwdModel.onSuccess: 发送失败");
                    // A non-null response with error code 1024 maps to state 1, and a null
                    // response or any other code maps to state 0.
                    if (response != null && ((BaseResponse) response.body()).getError_code() == 1024) {
                        if (callback != null) {
                            callback.onFailed(1);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailed(0);
                        }
                    }
                }
            });
        }
    }

    public void verifyEmailCode(String code, final FindPwdCallback callback) {
        if (!TextUtils.isEmpty(code)) {
            NetCenter.verifyEmailCode(code, new BaseCallBack() {

                @Override
                public void onSuccess(Call call, Response response, Object data) {
                    handleSuccess(call, response, (FindPwdVertifyCodeBean) data);
                }

                public void handleSuccess(Call<BaseResponse<FindPwdVertifyCodeBean>> call,
                                          Response<BaseResponse<FindPwdVertifyCodeBean>> response, FindPwdVertifyCodeBean data) {
                    // Any successful verification reports the fixed string "0", and no field of
                    // the response bean is read.
                    if (callback != null) {
                        callback.onSuccess("0");
                    }
                }

                @Override
                public void onError(Call call, Response response, String error) {
                    // When a response is present, any nonzero error code gives state 2. A null
                    // response, or error code 0, gives state 0.
                    if (response != null && ((BaseResponse) response.body()).getError_code() != 0) {
                        if (callback != null) {
                            callback.onFailed(2);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailed(0);
                        }
                    }
                }
            });
        }
    }
}
