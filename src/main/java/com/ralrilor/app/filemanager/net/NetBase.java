package com.ralrilor.app.filemanager.net;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

/**
 * 联网请求基类
 */
public class NetBase {
    private static INetService netService;
    private static Retrofit retrofit = null;

    /**
     * The backend the app talks to. The setting (JVM system property filemanager.api.url, e.g.
     * http://localhost:8085) points the requests at another server, such as the stand-in in
     * stubs/backend; by default they go to the code's own address.
     */
    public static final String API_URL_SETTING = "filemanager.api.url";
    public static final String DEFAULT_API_URL = "https://api.example";

    /** The request's URL on the configured backend: scheme, host and port replaced. */
    static Request pointAtBackend(Request request) {
        HttpUrl base = HttpUrl.parse(System.getProperty(API_URL_SETTING, DEFAULT_API_URL));
        HttpUrl url = request.url();
        if (base == null || !"api.example".equals(url.host())) {
            return request;
        }
        HttpUrl target = url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
        return request.newBuilder().url(target).build();
    }

    static {
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(pointAtBackend(chain.request())))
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
