/*
 * Logs the same tag-prefixed lines as MPLog, but every level, d included, logs without any check.
 */
package com.landevio.sdk.mpbasecore.util;

import android.util.Log;

/**
 * 调试日志
 */


public class MPLog2 {
    private static final String SDK_TAG="LandeVio";
    public static final boolean DEBUG=true;

    public static void d(String tag,String msg){
        Log.d(SDK_TAG,tag+"->"+msg);
    }
    public static void i(String tag,String msg){
        Log.i(SDK_TAG,tag+"->"+msg);
    }
    public static void w(String tag,String msg){
        Log.w(SDK_TAG,tag+"->"+msg);
    }
    public static void e(String tag,String msg){
        Log.e(SDK_TAG,tag+"->"+msg);
    }
}
