/*
 * Stand-in for Alipay's identity-verification SDK (a sign-in service, not rebuilt): the callback
 * that gets the service's answer.
 */
package com.alipay.mobile.android.verify.sdk.interfaces;

import java.util.Map;

public interface ICallback {
    void onResponse(Map<String, String> response);
}
