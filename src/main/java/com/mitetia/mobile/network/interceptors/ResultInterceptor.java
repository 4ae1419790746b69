package com.mitetia.mobile.network.interceptors;

import com.mitetia.mobile.network.internal.Interceptor;

import java.io.IOException;

import okhttp3.Response;

/**
 * Checks each network answer for a result: a 200 answer with an empty body is an error.
 */
public class ResultInterceptor implements Interceptor {

    @Override
    public Response onResponse(Response response) throws IOException {
        if (response.code() == 200 && response.body() != null && response.body().contentLength() == 0) {
            response.close();
            throw new IOException("empty result from " + response.request().url());
        }
        return response;
    }
}
