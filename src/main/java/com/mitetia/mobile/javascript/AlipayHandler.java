/*
 * Bridges a page payment request to Alipay: handle keeps the page callback, reads orderInfo from
 * the parameters parsed by getParm, and passes it to a new Alipay instance built with the
 * inherited payCallback.
 */
package com.mitetia.mobile.javascript;

import android.content.Context;

import com.mitetia.mobile.paysdk.alipay.Alipay;

import org.json.JSONException;

public class AlipayHandler extends PayHandler {

    public AlipayHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(String params, AbstractCallback callback) throws JSONException {
        this.callback = callback;
        String orderInfo = getParm(params).getString("orderInfo");
        Alipay alipay = new Alipay(context, payCallback);
        alipay.pay(orderInfo);
    }

}
