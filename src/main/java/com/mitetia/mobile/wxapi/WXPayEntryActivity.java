package com.mitetia.mobile.wxapi;

/**
 * 生成微信回调WXPayEntryActivity。
 * <p/>
 * 并且指向到com.mitetia.mobile.paysdk.weixinpay.WXPayEntryActivity。
 */
public class WXPayEntryActivity extends com.mitetia.mobile.paysdk.weixinpay.WXPayEntryActivity {
}
