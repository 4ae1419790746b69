package com.mitetia.mobile.paysdk.alipay;

import android.app.Activity;
import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.mitetia.mobile.paysdk.BasePay;
import com.mitetia.mobile.util.BackgroundExecutor;
import com.mitetia.mobile.util.MainThreadExecutor;

import java.util.Map;

/**
 * Pays an order through the Alipay SDK off the main thread; resultStatus 9000 is success.
 */
public class Alipay extends BasePay {

    public Alipay(Context context, PayCallBack callback) {
        super(context, callback);
    }

    @Override
    public void pay(final String orderInfo) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> result = new PayTask((Activity) context).payV2(orderInfo, true);
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) return;
                        if ("9000".equals(result.get("resultStatus"))) {
                            callback.onPaySuccess(result.get("result"));
                        } else {
                            callback.onPayFailed(result.get("resultStatus"), result.get("memo"));
                        }
                    }
                });
            }
        });
    }
}
