/*
 * Turns Retrofit callbacks for BaseResponse-wrapped replies into two hooks, onSuccess and onError.
 * Retrofit calls onResponse or onFailure, and both are dropped silently if a page was given and
 * has since been garbage-collected. Otherwise an error code of 0 passes the unwrapped data to
 * onSuccess, and every other outcome goes to onError with a message.
 */
package com.ralrilor.app.filemanager.net;

import com.ralrilor.app.filemanager.net.response.BaseResponse;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseCallBack<T> implements Callback<BaseResponse<T>> {

    /**
     * 使用弱引用保存当前页面的引用对象，页面已被回收时不再回调
     */
    private WeakReference<Object> curPage;

    /**
     * With this constructor curPage stays null, so replies are never suppressed.
     */
    public BaseCallBack() {
    }

    public BaseCallBack(Object page) {
        curPage = new WeakReference<>(page);
    }

    private void dispatchResponse(Call<BaseResponse<T>> call, Response<BaseResponse<T>> response) {
        // A null curPage means no page is tracked, so the return fires only once a given page has
        // been collected.
        if ((curPage != null && curPage.get() == null)) {
            return;
        }
        // Retrofit leaves body() null for non-2xx replies, so those reach onError with the HTTP
        // status message.
        if (response == null || response.body() == null) {
            onError(call, null, (response == null ? "" : response.message()));
            return;
        }
        if (response.body().getError_code() == 0) {
            onSuccess(call, response, response.body().getData());
        } else {
            onError(call, response, response.body().getError_message());
        }
    }

    @Override
    public void onFailure(Call<BaseResponse<T>> call, Throwable throwable) {
        if ((curPage != null && curPage.get() == null)) {
            return;
        }
        onError(call, null, (throwable == null ? "" : throwable.getMessage()));
    }

    @Override
    public void onResponse(Call<BaseResponse<T>> call, Response<BaseResponse<T>> response) {
        dispatchResponse(call, response);
    }

    public abstract void onError(Call<BaseResponse<T>> call, Response<BaseResponse<T>> response, String msg);

    public abstract void onSuccess(Call<BaseResponse<T>> call, Response<BaseResponse<T>> response, T data);
}
