/*
 * Holds a response body as JSON text without parsing it; getContentText returns that string, and
 * key lookup logs and always returns null.
 */
package com.landevio.sdk.mpbasecore.net;

import com.landevio.sdk.mpbasecore.util.MPLog;

import java.util.HashMap;
import java.util.Set;

public class MPJsonParseResult extends MPNetParseResult {

    private static final String TAG = "MPJsonParseResult";

    private String mJsonString;


    public MPJsonParseResult(String jsonString) {
        mJsonString = jsonString;
    }

    @Override
    public String getContentText() {

        return mJsonString;
    }

    @Override
    public HashMap<String, String> getValues(Set<String> keyList) {

        MPLog.e(TAG, "getValues->not support");

        return null;
    }


}
