/*
 * Base for handlers that pay: subclasses set callback, and payCallback's two outcomes reach it as
 * one JSON object with success, code, msg and data.
 */
package com.mitetia.mobile.javascript;

import android.content.Context;

import com.mitetia.mobile.paysdk.BasePay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A handler that pays: the pay result goes back to the page as {"success", "code", "msg", "data"}.
 */
public abstract class PayHandler extends AbstractJavascriptHandler {
    protected AbstractCallback callback;

    protected BasePay.PayCallBack payCallback = new BasePay.PayCallBack() {
        @Override
        public void onPaySuccess(String data) {
            // Success always carries code "0" and an empty msg.
            answer(true, "0", "", data);
        }

        @Override
        public void onPayFailed(String code, String msg) {
            answer(false, code, msg, null);
        }
    };

    public PayHandler(Context context) {
        super(context);
    }

    protected JSONObject getParm(String params) throws JSONException {
        return new JSONObject(params);
    }

    private void answer(boolean success, String code, String msg, String data) {
        // With no callback set, the pay outcome is dropped without a trace.
        if (callback == null) return;
        try {
            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("code", code);
            result.put("msg", msg);
            // JSONObject.put with a null value removes the key, so a failure answer, or a null
            // msg, leaves that member out entirely.
            result.put("data", data);
            callback.callback(result.toString());
        } catch (JSONException ignore) {
        }
    }
}
