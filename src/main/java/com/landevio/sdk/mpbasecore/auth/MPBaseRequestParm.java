package com.landevio.sdk.mpbasecore.auth;

/**
 * 请求参数: the API type (MPBaseOperateTools.FLAG_API_*) and what it sends.
 */
public class MPBaseRequestParm {
    public int type;
    public String ip;
    public String port;
    public MPBaseDevice device;
    public MPBasePerson person;
    public String downLoadUrl;
    public String fileSavePath;
}
