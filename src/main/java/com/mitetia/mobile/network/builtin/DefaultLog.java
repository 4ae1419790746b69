/*
 * One shared Log implementation sending debug and error messages straight to Logger, with no tag.
 */
package com.mitetia.mobile.network.builtin;

import com.mitetia.mobile.network.internal.Log;
import com.orhanobut.logger.Logger;

public class DefaultLog implements Log {
    private static final DefaultLog instance = new DefaultLog();

    public static DefaultLog getInstance() {
        return instance;
    }

    @Override
    public void d(String message) {
        Logger.d(message);
    }

    @Override
    public void e(String message) {
        Logger.e(message);
    }
}
