package com.mitetia.mobile.network.internal;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's own interceptor: it may change the request on its way out (unchanged unless it says
 * otherwise) and the response on its way back. Interceptors.generateOkHttpInterceptor joins it to an OkHttp chain.
 */
public interface Interceptor {
    default Request onRequest(Request request) throws IOException {
        return request;
    }

    Response onResponse(Response response) throws IOException;
}
