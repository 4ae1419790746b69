/*
 * One HTTP request set up by a Builder: the builder fixes url, method and form body, makeCall
 * freezes them into a Request, and execute runs it synchronously and converts the body text into
 * the asked type. Any failure, whether network, body reading or conversion, comes back as a
 * failure Response rather than an exception.
 */
package com.mitetia.mobile.network;

import com.mitetia.mobile.network.internal.Converter;
import com.mitetia.mobile.network.internal.ErrorHandler;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One request made with FsClient: execute() runs it and converts the answer to the asked class.
 */
public class Call<T> {
    private final OkHttpClient client;
    private final Request request;
    private final Converter converter;
    private final ErrorHandler errorHandler;
    private final Class<T> type;

    private Call(Builder builder, Class<T> type) {
        this.client = builder.client;
        // The Request is built here, so later changes to the builder reach only calls made after
        // them.
        this.request = builder.requestBuilder.build();
        this.converter = builder.converter;
        this.errorHandler = builder.errorHandler;
        this.type = type;
    }

    public Response<T> execute() {
        // try-with-resources closes the OkHttp response even when conversion throws.
        try (okhttp3.Response response = client.newCall(request).execute()) {
            // A 404 or 500 body is still converted; status alone never makes a failure Response.
            return Response.success(converter.convert(response.body().string(), type));
        } catch (Exception e) {
            // When set, the error handler may replace the exception, for example with one that
            // names the request.
            return Response.failure(errorHandler == null ? e : errorHandler.handle(request, e));
        }
    }

    public static class Builder {
        private final OkHttpClient client;
        private final Converter converter;
        private final ErrorHandler errorHandler;
        private final Request.Builder requestBuilder;

        public Builder(OkHttpClient client, String url, Converter converter, ErrorHandler errorHandler) {
            this.client = client;
            this.converter = converter;
            this.errorHandler = errorHandler;
            // Request.Builder starts as GET, so get() matters only after post() was called.
            this.requestBuilder = new Request.Builder().url(url);
        }

        public Builder get() {
            requestBuilder.get();
            return this;
        }

        public Builder post(Map<String, String> params) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Null values are sent as empty strings, since the form builder does not take
                    // null.
                    form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            requestBuilder.post(form.build());
            return this;
        }

        public <T> Call<T> makeCall(Class<T> type) {
            return new Call<>(this, type);
        }
    }
}
