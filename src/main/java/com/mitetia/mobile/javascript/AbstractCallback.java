package com.mitetia.mobile.javascript;

/**
 * How a handler answers the page: the answer is JSON text handed to the page's callback.
 */
public abstract class AbstractCallback {
    public abstract void callback(String result);
}
