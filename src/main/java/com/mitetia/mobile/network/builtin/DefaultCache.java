package com.mitetia.mobile.network.builtin;

import java.io.File;

import okhttp3.Cache;

/**
 * The HTTP disk cache. It is made before any context exists, so it lives in java.io.tmpdir.
 */
public class DefaultCache {
    private static final long SIZE = 10 * 1024 * 1024;
    private static Cache instance;

    public static synchronized Cache getInstance() {
        if (instance == null) {
            instance = new Cache(new File(System.getProperty("java.io.tmpdir"), "fsclient-cache"), SIZE);
        }
        return instance;
    }
}
