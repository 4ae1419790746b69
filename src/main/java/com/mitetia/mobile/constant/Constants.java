/*
 * Shared string constants: the web app base and host addresses, the portal home page built from
 * the base address, the update-check address, an app identifier, and a key string for privacy
 * agreement.
 */
package com.mitetia.mobile.constant;

public class Constants {
    public static final String BASE_APP = "https://app.yunnan.chinatax.gov.cn/app";
    public static final String HOST = "https://app.yunnan.chinatax.gov.cn";
    public static final String HOME_PAGE = BASE_APP + "/assets/portal/index.html";
    public static final String CHECK_UPDATE = "https://app.yunnan.chinatax.gov.cn/appres/apk/version.json";
    public static final String APP_ID ="";
    public static final String KEY_AGREE_PRIVACY = "agreePrivacy";
}
