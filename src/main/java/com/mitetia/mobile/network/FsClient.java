/*
 * Wraps one configured OkHttpClient with a base URL, a response converter and an error handler,
 * and turns each request address into a Call.Builder through url(). The shared instance is built
 * once in the static initializer from a Builder that collects OkHttp settings plus these three
 * values. build() freezes the OkHttp settings into a client, and newBuilder() copies an existing
 * FsClient's settings so a variant can be derived. Interceptors of the package's own type are
 * wrapped into OkHttp interceptors before they are added.
 */
package com.mitetia.mobile.network;

import com.mitetia.mobile.network.builtin.DefaultCache;
import com.mitetia.mobile.network.builtin.DefaultConverter;
import com.mitetia.mobile.network.builtin.DefaultCookieJar;
import com.mitetia.mobile.network.builtin.DefaultErrorHandler;
import com.mitetia.mobile.network.builtin.DefaultLog;
import com.mitetia.mobile.network.builtin.Interceptors;
import com.mitetia.mobile.network.interceptors.ResultInterceptor;
import com.mitetia.mobile.network.interceptors.VerifyInterceptor;
import com.mitetia.mobile.network.internal.Converter;
import com.mitetia.mobile.network.internal.ErrorHandler;
import com.mitetia.mobile.network.internal.Interceptor;
import com.mitetia.mobile.network.internal.Log;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Cache;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

public class FsClient {
    private String baseUrl;
    private OkHttpClient client;
    private Converter converter;
    /**
     * Kept so that setLog can remove the earlier log interceptor before inserting a new one;
     * newBuilder carries it over for the same purpose.
     */
    private Interceptors.LogInterceptor logInterceptor;
    private ErrorHandler errorHandler;

    private static FsClient instance;

    static {
          // Application interceptors run in list order with the log interceptor at index 0 and
          // VerifyInterceptor after it. Network interceptors run ResultInterceptor, then the gzip
          // interceptor, and OkHttp runs all of them after the application interceptors.
          instance = new Builder().setBaseUrl("https://app.example/app")
                  .setLog(DefaultLog.getInstance())
                  .setCache(DefaultCache.getInstance())
                  .cookieJar(DefaultCookieJar.getInstance())
                  .setConnectionTimeOut(30, TimeUnit.SECONDS)
                  .setErrorHandler(new DefaultErrorHandler())
                  .setConverter(new DefaultConverter())
                  .addInterceptor(new VerifyInterceptor())
                  .addNetworkInterceptor(new ResultInterceptor())
                  .addNetworkInterceptor(new Interceptors.GzipResponseInterceptor())
                  .build();
    }

    public static FsClient getInstance() {
        return instance;
    }

    private FsClient(Builder builder) {
        baseUrl = builder.baseUrl;
        // The client is built once here, so Builder calls made after construction do not reach
        // this instance.
        client = builder.clientBuilder.build();
        converter = builder.converter;
        logInterceptor = builder.logInterceptor;
        errorHandler = builder.errorHandler;
    }

    /**
     * Static: the wrapped interceptor goes into the list that OkClient.getInstance() exposes, not
     * into the client field of any FsClient.
     */
    public static void addCommonInterceptor(Interceptor interceptor) {
        OkClient.getInstance().interceptors().add(Interceptors.generateOkHttpInterceptor(interceptor));
    }

    public static void addCommonNetworkInterceptor(Interceptor interceptor) {
        OkClient.getInstance().networkInterceptors().add(Interceptors.generateOkHttpInterceptor(interceptor));
    }

    public OkHttpClient client() {
        return client;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A null argument is ignored, so the converter set by build() is never cleared. The change
     * affects every later url() call on this shared object.
     */
    public FsClient setConverter(Converter converter) {
        if (converter != null) {
            this.converter = converter;
        }

        return this;
    }

    public Call.Builder url(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = baseUrl + url;
        }
        return new Call.Builder(client, url, converter, errorHandler);
    }

    public static class Builder {
        private String baseUrl;
        private OkHttpClient.Builder clientBuilder;
        private Converter converter;
        private Interceptors.LogInterceptor logInterceptor;
        private ErrorHandler errorHandler;

        /**
         * Starts from OkClient's builder, so its defaults apply before any setter runs.
         */
        public Builder() {
            clientBuilder = OkClient.newBuilder();
        }

        /**
         * Copies a built FsClient, so the converter is already non-null; the OkHttp settings come
         * through OkHttpClient.newBuilder().
         */
        Builder(FsClient client) {
            this.clientBuilder = client.client.newBuilder();
            this.converter = client.converter;
            this.logInterceptor = client.logInterceptor;
            this.errorHandler = client.errorHandler;
            this.baseUrl = client.baseUrl;
        }

        public Builder(OkHttpClient client) {
            clientBuilder = client.newBuilder();
        }

        public Builder addInterceptor(Interceptor interceptor) {
            clientBuilder.interceptors().add(Interceptors.generateOkHttpInterceptor(interceptor));
            return this;
        }

        public Builder addNetworkInterceptor(Interceptor interceptor) {
            clientBuilder.networkInterceptors().add(Interceptors.generateOkHttpInterceptor(interceptor));
            return this;
        }

        public Builder sslSocketFactory(SSLSocketFactory sslSocketFactory) {
            clientBuilder.sslSocketFactory(sslSocketFactory);
            return this;
        }

        public Builder hostnameVerifier(HostnameVerifier hostnameVerifier) {
            clientBuilder.hostnameVerifier(hostnameVerifier);
            return this;
        }

        /**
         * Only the converter gets a default; baseUrl and errorHandler stay as set, possibly null.
         */
        public FsClient build() {
            if (this.converter == null) {
                this.converter = new DefaultConverter();
            }
            return new FsClient(this);
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder cookieJar(CookieJar cookieJar) {
            clientBuilder.cookieJar(cookieJar);
            return this;
        }

        public Builder setCache(Cache cache) {
            clientBuilder.cache(cache);
            return this;
        }

        /**
         * Sets only the connect timeout; read and write timeouts keep their current values.
         */
        public Builder setConnectionTimeOut(long timeout, TimeUnit unit) {
            clientBuilder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder setConverter(Converter converter) {
            this.converter = converter;
            return this;
        }

        public Builder setErrorHandler(ErrorHandler errorHandler) {
            this.errorHandler=errorHandler;
            return this;
        }

        /**
         * On the first call logInterceptor is null and the remove does nothing. Later calls
         * replace the earlier log interceptor rather than stacking it. Index 0 makes it the
         * outermost application interceptor, so it sees the request before the others change it
         * and sees the response after them.
         */
        public Builder setLog(Log log) {
            List<okhttp3.Interceptor> interceptors = clientBuilder.interceptors();
            interceptors.remove(logInterceptor);
            logInterceptor = new Interceptors.LogInterceptor(log);
            interceptors.add(0, logInterceptor);
            return this;
        }
    }
}
