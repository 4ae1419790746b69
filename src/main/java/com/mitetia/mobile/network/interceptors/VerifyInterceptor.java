package com.mitetia.mobile.network.interceptors;

import com.mitetia.mobile.network.internal.Interceptor;

import java.io.IOException;

import okhttp3.Response;

/**
 * Verifies the call's final answer: a status outside 2xx becomes an error naming status and URL.
 */
public class VerifyInterceptor implements Interceptor {

    @Override
    public Response onResponse(Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " " + response.message() + " from " + response.request().url());
        }
        return response;
    }
}
