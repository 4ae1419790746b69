package com.mitetia.mobile.util;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /** The app's external cache folder where there is one, else its internal cache folder. */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        return dir;
    }
}
