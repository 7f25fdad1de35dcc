package com.ralrilor.app.filemanager.net;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

/**
 * 联网请求基类
 */
public class NetBase {
    private static INetService netService;
    private static Retrofit retrofit = null;

    static {
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logInterceptor)
                .build();
        retrofit = new Retrofit.Builder()
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl("http://service.example")
                .client(client)
                .build();
    }

    protected static INetService getNetService() {
        if (netService != null) {
            return netService;
        }
        return retrofit.create(INetService.class);
    }
}
