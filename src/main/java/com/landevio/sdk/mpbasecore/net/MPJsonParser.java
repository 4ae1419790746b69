/*
 * Turns a response into a JSON result by reading the whole stream into bytes and decoding them
 * with the charset given at construction.
 */
package com.landevio.sdk.mpbasecore.net;

import com.landevio.sdk.mpbasecore.util.MPLog;

import java.io.IOException;

public class MPJsonParser implements IMPNetResponseParser {

    private static final String TAG = "MPJsonParser";

    private String mEncodeSetName;

    public MPJsonParser(String encodeSet)
    {
        mEncodeSetName = encodeSet;
    }

    @Override
    public MPNetParseResult parseResponse(MPNetResponse response) {

        if(response == null) {
            // no response, no result.
            return null;
        }

        byte []resultBuffer = response.getByteResponse();
        MPJsonParseResult result = null;
        try {
            // An unknown charset name raises UnsupportedEncodingException, an IOException, which
            // is logged and leaves the result null.
            String jsonString = new String(resultBuffer, mEncodeSetName);
            result = new MPJsonParseResult(jsonString);
        } catch (IOException e) {
            MPLog.e(TAG, "parseResponse->e:" + e);
        }

        return result;
    }
}
