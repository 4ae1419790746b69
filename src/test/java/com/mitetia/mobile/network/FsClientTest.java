/*
 * Exercises FsClient against a mock server through its builder chain: url, then get or post, then
 * makeCall with a target class and execute, which returns a Response holding either the converted
 * result or an error. Each test first points TestApp.server at the mock server, and the recorded
 * paths show a /app prefix added in front of each relative path. The cookie test also fills the
 * shared DefaultCookieJar that the client's requests draw on.
 */
package com.mitetia.mobile.network;

import com.mitetia.mobile.TestApp;
import com.mitetia.mobile.network.builtin.DefaultCookieJar;
import com.mitetia.mobile.network.internal.Interceptor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FsClientTest {

    @Rule
    public MockWebServer server = new MockWebServer();

    /**
     * Target class for conversion; the public fields are filled by name from the JSON body.
     */
    public static class Version {
        public String versionName;
        public int versionCode;
    }

    /**
     * Runs before each test, which also undoes the closed-port URL that failuresSayWhatFailed
     * sets.
     */
    @Before
    public void pointFixedHostHere() {
        TestApp.server = server.url("/");
    }

    @Test
    public void getIsConvertedToTheAskedClass() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"versionName\":\"2.1\",\"versionCode\":7}"));

        // The path is relative; the recorded request shows /app put in front of it.
        Response<Version> response = FsClient.getInstance().url("/appres/version.json").get().makeCall(Version.class).execute();

        assertTrue(response.isSuccess());
        assertEquals("2.1", response.getResult().versionName);
        assertEquals(7, response.getResult().versionCode);
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/app/appres/version.json", request.getPath());
    }

    @Test
    public void postSendsAFormAndConvertsToAMap() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"flag\":\"1\",\"errMsg\":\"bad\"}"));
        Map<String, String> form = new LinkedHashMap<>();
        form.put("certName", "张三");
        form.put("certNo", "110");

        // The raw Map class works as a target; the JSON body becomes its keys and values.
        Response<Map> response = FsClient.getInstance().url("/zfb/do").post(form).makeCall(Map.class).execute();

        // A reply with flag "1" still counts as success: conversion does not look at that field.
        assertTrue(response.isSuccess());
        assertEquals("bad", response.getResult().get("errMsg"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // The form keeps the map's insertion order, which LinkedHashMap provides, and sends the
        // non-ASCII value as percent-encoded UTF-8.
        assertEquals("certName=%E5%BC%A0%E4%B8%89&certNo=110", request.getBody().readUtf8());
    }

    @Test
    public void newBuilderKeepsTheBaseUrlAndAddsItsInterceptor() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"versionName\":\"4.0\",\"versionCode\":2}"));
        // newBuilder starts from the shared client; the added interceptor sets a header on each
        // outgoing request and passes responses through unchanged.
        FsClient tagged = FsClient.getInstance().newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Request onRequest(Request request) {
                return request.newBuilder().header("X-Tag", "own").build();
            }

            @Override
            public okhttp3.Response onResponse(okhttp3.Response response) {
                return response;
            }
        }).build();

        Response<Version> response = tagged.url("/own").get().makeCall(Version.class).execute();

        assertEquals("4.0", response.getResult().versionName);
        RecordedRequest request = server.takeRequest();
        // The copy keeps the base URL, since the path still gets the /app prefix.
        assertEquals("/app/own", request.getPath());
        assertEquals("own", request.getHeader("X-Tag"));
    }

    @Test
    public void savedCookiesGoWithTheNextRequest() throws Exception {
        // Cookies are saved against the server's own URL so they match the request below.
        HttpUrl here = server.url("/app");
        DefaultCookieJar.getInstance().saveFromResponse(here, Collections.singletonList(Cookie.parse(here, "JSESSIONID=old; Path=/")));
        // A second cookie with the same name, domain and path replaces the first, so only the
        // newer value is sent.
        DefaultCookieJar.getInstance().saveFromResponse(here, Collections.singletonList(Cookie.parse(here, "JSESSIONID=abc; Path=/")));
        server.enqueue(new MockResponse().setBody("\"ok\""));

        FsClient.getInstance().url("/x").get().makeCall(String.class).execute();

        assertEquals("JSESSIONID=abc", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void gzipBodyIsRead() throws Exception {
        Buffer zipped = new Buffer();
        // Closing the sink writes the gzip trailer; the body is read only after that.
        try (okio.BufferedSink sink = Okio.buffer(new GzipSink(zipped))) {
            sink.writeUtf8("{\"versionName\":\"3.0\",\"versionCode\":1}");
        }
        // The header makes the client inflate the body before converting it.
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(zipped));

        Response<Version> response = FsClient.getInstance().url("/v").get().makeCall(Version.class).execute();

        assertEquals("3.0", response.getResult().versionName);
    }

    @Test
    public void failuresSayWhatFailed() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        Response<Version> notFound = FsClient.getInstance().url("/missing").get().makeCall(Version.class).execute();
        assertFalse(notFound.isSuccess());
        assertTrue(notFound.getError().toString(), notFound.getError().toString().contains("404"));

        // An empty body is reported as an error, not as a null result.
        server.enqueue(new MockResponse().setBody(""));
        Response<Version> empty = FsClient.getInstance().url("/empty").get().makeCall(Version.class).execute();
        assertFalse(empty.isSuccess());
        assertTrue(empty.getError().toString(), empty.getError().toString().contains("empty result"));

        int closedPort;
        // Port 0 asks the system for a free port; closing the socket before use leaves nothing
        // listening there, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TestApp.server = HttpUrl.parse("http://127.0.0.1:" + closedPort + "/");
        Response<Version> refused = FsClient.getInstance().url("/v").get().makeCall(Version.class).execute();
        assertFalse(refused.isSuccess());
        // The error names the path of the request that failed.
        assertTrue(refused.getError().toString(), refused.getError().toString().contains("/app/v failed"));
    }
}
