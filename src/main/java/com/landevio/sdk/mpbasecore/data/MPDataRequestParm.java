/*
 * Extends the base request parameters with naming, system type and one record.
 */
package com.landevio.sdk.mpbasecore.data;

import com.landevio.sdk.mpbasecore.auth.MPBaseRequestParm;

/**
 * 记录上传请求参数
 */
public class MPDataRequestParm extends MPBaseRequestParm {
    public String customName;
    public String packageName;
    public String systemType;
    public MPDataInfo dataInfo;
}
