package com.landevio.sdk.mpbasecore.net;

/**
 * HTTP连接配置
 */
public class MPHttpConfig {
    /** 0: JSON answer, otherwise XML */
    public int parseType = 0;
    /** connect and read timeout, ms */
    public int timeOut = 10 * 1000;
    public boolean keepAlive = false;
    public String boundary = "";
    public String contentType = "multipart/form-data";
    public String userAgent = "";
    /** one content type for every file part; empty: by the file's suffix */
    public String fileContentType = "";
    /** read chunk size, must be above 0 */
    public int cacheSize = 1024;
    /** 0: GET, otherwise POST */
    public int requestType = 1;
    public int retryTimes = 1;
}
