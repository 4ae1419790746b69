/*
 * Writes every SDK log line under one shared tag, with the caller's tag and an arrow in front of
 * the message.
 */
package com.landevio.sdk.mpbasecore.util;

import android.util.Log;

/**
 * 调试日志
 */


public class MPLog {

    /**
     * This is public and mutable, and it silences only d; i, w and e always log.
     */
    public static boolean DEBUG=true;
    private static final String SDK_TAG="LandeVio";
    public static void d(String tag,String msg){
        if(DEBUG){
            Log.d(SDK_TAG,tag+"->"+msg);
        }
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
