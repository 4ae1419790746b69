/*
 * Stand-in for Alipay's identity-verification SDK (a sign-in service, not rebuilt): the service
 * takes the request and always answers "not certified".
 */
package com.alipay.mobile.android.verify.sdk;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;

import java.util.HashMap;
import java.util.Map;

public class ServiceFactory {

    public static ServiceFactory build() {
        return new ServiceFactory();
    }

    public void startService(Activity activity, JSONObject bizParams, ICallback callback) {
        Map<String, String> response = new HashMap<>();
        response.put("resultStatus", "6001");
        response.put("certifyId", bizParams.getString("certifyId"));
        response.put("certified", "false");
        callback.onResponse(response);
    }
}
