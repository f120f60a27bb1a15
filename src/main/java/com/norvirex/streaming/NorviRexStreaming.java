package com.norvirex.streaming;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import app.network.api.ApiResponseCallback;
import app.network.api.GzipRequestInterceptor;
import app.network.api.LiveStreamApi;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: holds the REST client of the app's backend.
 */
public class NorviRexStreaming extends Application {

    /** Setting that names the backend's base URL; it defaults to this machine's backend stand-in. */
    public static final String BACKEND_URL_PROPERTY = "norvirex.backend.url";
    public static final String DEFAULT_BACKEND_URL = "http://127.0.0.1:8088/";

    public static LiveStreamApi component;
    public static LiveStreamApi apiService;

    private static NorviRexStreaming instance;

    public static NorviRexStreaming getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new GzipRequestInterceptor()).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BACKEND_URL_PROPERTY, DEFAULT_BACKEND_URL))
                .client(client)
                // Results are handed to the main thread, as Retrofit does by itself on a device.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(ApiResponseCallback.gson))
                .build();
        component = apiService = retrofit.create(LiveStreamApi.class);
    }
}
