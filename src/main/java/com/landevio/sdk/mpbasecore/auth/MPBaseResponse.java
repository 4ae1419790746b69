/*
 * Plain holder for a server answer, every field a string; the shared static map pairs two negative
 * local codes with their message text, filled once when the class loads.
 */
package com.landevio.sdk.mpbasecore.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器返回结果
 */
public class MPBaseResponse {
    public static final Map<String, String> resultsMap = new HashMap<String, String>();

    static {
        resultsMap.put("-00001", "服务器无响应");
        resultsMap.put("-00002", "服务器返回数据格式错误");
    }

    public String code;
    public String msg;
    public String data;
    public String licFilePath;
    public String upVersionUrl;
    public String upVersionNum;
    public String upContent;
    public String deviceValidDay;
    public String deviceAvailableTime;
}
