package com.mitetia.mobile.network;

import okhttp3.OkHttpClient;

/**
 * The app's one shared OkHttp builder: interceptors added to it reach every client built after.
 */
public class OkClient {
    private static final OkHttpClient.Builder builder = new OkHttpClient.Builder();

    private OkClient() {
    }

    public static OkHttpClient.Builder getInstance() {
        return builder;
    }

    public static OkHttpClient.Builder newBuilder() {
        return builder.build().newBuilder();
    }
}
