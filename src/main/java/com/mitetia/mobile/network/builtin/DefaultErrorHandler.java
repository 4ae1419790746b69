/*
 * Wraps any call failure in an IOException naming method and URL, keeping the original as cause.
 */
package com.mitetia.mobile.network.builtin;

import com.mitetia.mobile.network.internal.ErrorHandler;

import java.io.IOException;

import okhttp3.Request;

public class DefaultErrorHandler implements ErrorHandler {

    @Override
    public Throwable handle(Request request, Throwable cause) {
        return new IOException(request.method() + " " + request.url() + " failed: " + cause.getMessage(), cause);
    }
}
