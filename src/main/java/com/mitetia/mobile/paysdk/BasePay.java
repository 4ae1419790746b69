/*
 * Base for payment channels: it holds the Android context and an optional result callback.
 * Subclasses start a payment from an order string in pay() and report the outcome through
 * PayCallBack.
 */
package com.mitetia.mobile.paysdk;

import android.content.Context;

public abstract class BasePay {
    protected Context context;
    public PayCallBack callback;

    public BasePay(Context context) {
        this(context, null);
    }

    public BasePay(Context context, PayCallBack callback) {
        this.context = context;
        this.callback = callback;
    }

    public abstract void pay(String data);

    public interface PayCallBack {
        void onPaySuccess(String data);

        void onPayFailed(String code, String msg);
    }
}
