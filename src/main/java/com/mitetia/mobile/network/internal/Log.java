package com.mitetia.mobile.network.internal;

public interface Log {
    void d(String message);

    void e(String message);
}
