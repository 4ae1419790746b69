/*
 * HTTP client contract in three steps: set up with an address and parameters, send requests that
 * return parsed results, close.
 */
package com.landevio.sdk.mpbasecore.net;

import java.util.HashMap;

/**
 * HTTP客户端接口
 */
public interface IMPHttpClient {
    void setupConnection(String serverAddress, HashMap<String, String> paramMap);

    MPNetParseResult sendRequest(HashMap<String, Object> paramMap);

    void closeConnection();
}
