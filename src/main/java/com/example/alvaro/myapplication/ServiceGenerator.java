/*
 * A lazily created singleton holding the AppCalls that Retrofit builds with a Gson converter.
 * getAppCalls gives null until createService has run, and each later call replaces the calls.
 * Retrofit's builder throws if the base URL does not end in a slash.
 */
package com.example.alvaro.myapplication;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One instance for the app. createService builds the calls on Utils.URL_BASE as it stands then.
 */
public class ServiceGenerator {
    private static ServiceGenerator instance;
    private AppCalls appCalls;

    public static ServiceGenerator getInstance() {
        if (instance == null) {
            instance = new ServiceGenerator();
        }
        return instance;
    }

    public void createService(Context context) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Utils.URL_BASE)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        appCalls = retrofit.create(AppCalls.class);
    }

    public AppCalls getAppCalls() {
        return appCalls;
    }
}
