/*
 * Plain data holder for a device authorization request: server ip and port, device and project
 * identifiers, all strings.
 */
package com.landevio.sdk.mpbasecore.auth;

/**
 * 设备授权请求
 */
public class MPAuthorityRequest {
    public String ip;
    public String port;
    public String businessCode;
    public String deviceCode;
    public String location;
    public String invalidDate;
    public String appPackageName;
    public String projectId;
}
