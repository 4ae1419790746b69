/*
 * OkHttp interceptor helpers: an adapter running the app's own interceptor hooks around the chain,
 * a logger of each request and its answer's status, and a gzip unpacker for answers.
 */
package com.mitetia.mobile.network.builtin;

import com.mitetia.mobile.network.internal.Interceptor;
import com.mitetia.mobile.network.internal.Log;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.GzipSource;
import okio.Okio;

public class Interceptors {

    /**
     * Joins one of the app's interceptors to an OkHttp chain.
     */
    public static okhttp3.Interceptor generateOkHttpInterceptor(final Interceptor interceptor) {
        return new okhttp3.Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // onRequest may replace the request before it proceeds; onResponse then sees, and
                // may replace, the answer.
                return interceptor.onResponse(chain.proceed(interceptor.onRequest(chain.request())));
            }
        };
    }

    /**
     * Logs each request and the status of its answer.
     */
    public static class LogInterceptor implements okhttp3.Interceptor {
        private final Log log;

        public LogInterceptor(Log log) {
            this.log = log;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            log.d("--> " + request.method() + " " + request.url());
            try {
                Response response = chain.proceed(request);
                log.d("<-- " + response.code() + " " + request.url());
                return response;
            } catch (IOException e) {
                log.e("<-- failed " + request.url() + ": " + e.getMessage());
                // Rethrown after logging so the caller still sees the failure.
                throw e;
            }
        }
    }

    /**
     * Unzips a gzip body and drops its Content-Encoding, so the body is read as plain text.
     */
    public static class GzipResponseInterceptor implements Interceptor {

        @Override
        public Response onResponse(Response response) {
            // Only answers marked gzip and carrying a body are changed; others pass through
            // unchanged.
            if (!"gzip".equalsIgnoreCase(response.header("Content-Encoding")) || response.body() == null) {
                return response;
            }
            ResponseBody body = response.body();
            // Both headers are dropped because the unzipped body no longer has that encoding or
            // length; -1 marks the length unknown, and the body is inflated only as it is read.
            return response.newBuilder()
                    .removeHeader("Content-Encoding")
                    .removeHeader("Content-Length")
                    .body(ResponseBody.create(body.contentType(), -1L, Okio.buffer(new GzipSource(body.source()))))
                    .build();
        }
    }
}
