/*
 * Adds one interceptor to the shared OkClient that sends requests for the code's fixed host to
 * plain HTTP at the host and port in server, leaving the path and query as they were. While server
 * is null, requests pass through unchanged.
 */
package com.mitetia.mobile;

import android.app.Application;

import com.mitetia.mobile.network.OkClient;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The host's application for tests: before FsClient is first used, it points the code's fixed
 * host (app.example) at a server on this machine, set in {@link #server}.
 */
public class TestApp extends Application {
    /**
     * Volatile so a value set by a test thread is seen by the OkHttp threads that run the
     * interceptor.
     */
    public static volatile HttpUrl server;
    private static boolean redirecting;

    @Override
    public void onCreate() {
        super.onCreate();
        // The flag, checked and set under the class lock, keeps a second interceptor from being
        // added when onCreate runs again in the same class loader.
        synchronized (TestApp.class) {
            if (!redirecting) {
                OkClient.getInstance().interceptors().add(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // server is read once, so a concurrent change cannot mix the host of one
                        // server with the port of another.
                        HttpUrl target = server;
                        if (target != null && "app.example".equals(request.url().host())) {
                            HttpUrl url = request.url().newBuilder().scheme("http")
                                    .host(target.host()).port(target.port()).build();
                            request = request.newBuilder().url(url).build();
                        }
                        return chain.proceed(request);
                    }
                });
                redirecting = true;
            }
        }
    }
}
