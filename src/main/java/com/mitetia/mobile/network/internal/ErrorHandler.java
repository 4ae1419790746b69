package com.mitetia.mobile.network.internal;

import okhttp3.Request;

/**
 * Makes the error that a failed call reports through Response.getError().
 */
public interface ErrorHandler {
    Throwable handle(Request request, Throwable cause);
}
