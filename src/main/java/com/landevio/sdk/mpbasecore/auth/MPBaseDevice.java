/*
 * Plain data holder describing one device: identifiers, network addresses, validity, app package,
 * types and version, all kept as strings with no checks.
 */
package com.landevio.sdk.mpbasecore.auth;

/**
 * 设备信息
 */
public class MPBaseDevice {
    public String businessCode;
    public String deviceCode;
    public String location;
    public String macNo;
    public String deviceIp;
    public String invalidDate;
    public String appPackageName;
    public String macList;
    public String projectId;
    public String deviceType;
    public String softType;
    public String appVersion;
}
